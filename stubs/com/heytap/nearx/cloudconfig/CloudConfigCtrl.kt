/*
 * Stand-in for the cloud config SDK, which no registry serves. Its config source stands in for the
 * config server: the local asset files given to g(), each a JSON object of config code to value
 * (and an optional "version" of the product), of which only the codes that the entity classes given
 * to e() are registered under are fetched: the product's configs from the moment it is built,
 * as bundled defaults are, and read again on each update. When an update cannot be had, the retry
 * policy given to p() is told.
 */
package com.heytap.nearx.cloudconfig

import android.content.Context
import android.util.Log
import com.heytap.nearx.cloudconfig.api.ConfigCodeProvider
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.cloudconfig.observable.Disposable
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.cloudconfig.retry.RetryPolicy
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class CloudConfigCtrl private constructor(private val builder: Builder, private val context: Context) {

    @Volatile
    private var configs: Map<String, Any> = emptyMap()

    @Volatile
    private var version = 0

    private var failures = 0

    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    private val logger = Logger()

    private val codes = builder.entityClasses.mapNotNull { builder.provider?.configCode(it)?.first }.toSet()

    init {
        load()?.let { keep(it) }
        builder.retryPolicy?.init(this, context, builder.params + ("region" to (builder.area?.k ?: "")))
        if (builder.autoUpdate) checkUpdate()
    }

    fun getLogger() = logger

    /** Sets the level from which this product's logs are written (see d.c.b.a). */
    fun X(level: Int) {
        logger.level = level
    }

    fun d0(): Pair<String, Int> = builder.productId to version

    fun recordCustomEvent(context: Context, category: String, eventId: String, map: Map<String, String>) {
        builder.handler?.recordCustomEvent(context, category, eventId, map)
    }

    /**
     * Reads the product's configs again; subscribers hear of them when they changed, or always when
     * forced. Returns false, and tells the retry policy, when they cannot be had.
     */
    @Synchronized
    fun checkUpdate(force: Boolean = false): Boolean {
        val loaded = if (builder.checker?.a() == false) null else load()
        if (loaded == null) {
            failures++
            logger.debug("CloudConfig", "[${builder.productId}] update failed $failures times")
            // A failed request is reported later, as the network answer would be.
            val tag = "${builder.productId}#$failures"
            Scheduler.background().execute { builder.retryPolicy?.onTagChanged(tag) }
            return false
        }
        builder.retryPolicy?.reset()
        val changed = loaded != configs
        keep(loaded)
        if (changed || force) listeners.forEach { it() }
        return true
    }

    private fun keep(loaded: Map<String, Any>) {
        configs = loaded
        version = (loaded["version"] as? Number)?.toInt() ?: version
    }

    /** Ends every subscription. */
    fun z() {
        listeners.clear()
    }

    fun observe(key: String) = ConfigObservable(key)

    private fun load(): Map<String, Any>? {
        val result = HashMap<String, Any>()
        builder.assets.forEach { path ->
            try {
                val json = JSONObject(context.assets.open(path).bufferedReader().use { it.readText() })
                json.keys().forEach { if (it == "version" || it in codes) result[it] = json.get(it) }
            } catch (e: Exception) {
                logger.debug("CloudConfig", "[${builder.productId}] asset $path not read: $e")
            }
        }
        return if (result.isEmpty()) null else result
    }

    inner class ConfigObservable internal constructor(private val key: String) {
        private var default: Any? = null

        fun defaultValue(value: Any) = apply { default = value }

        fun defaultValue(value: List<Any?>) = apply { default = value }

        @Suppress("UNCHECKED_CAST")
        fun <T> asEntity(clazz: Class<T>): Observable<T> =
            observable { configs[key]?.let { builder.converter.toEntity(it, clazz) } ?: default as T }

        @Suppress("UNCHECKED_CAST")
        fun <T> asEntityList(clazz: Class<T>): Observable<List<T>> =
            observable { configs[key]?.let { builder.converter.toEntityList(it, clazz) } ?: default as List<T> }

        private fun <T> observable(read: () -> T) = Observable(read) { publish ->
            listeners.add(publish)
            object : Disposable {
                override fun dispose() {
                    listeners.remove(publish)
                }
            }
        }
    }

    class Logger {
        var level = d.c.b.a.LEVEL_VERBOSE.ordinal
        var enabled = false

        fun debug(tag: String, msg: String) {
            if (enabled && level <= d.c.b.a.LEVEL_DEBUG.ordinal) Log.d(tag, msg)
        }
    }

    class Builder internal constructor() {
        internal var environment = g_2.RELEASE
        internal var handler: StatisticHandler? = null
        internal var productId = ""
        internal var converter = e_2()
        internal var provider: ConfigCodeProvider? = null
        internal var entityClasses: List<Class<*>> = emptyList()
        internal var area: com.heytap.nearx.cloudconfig.n.a? = null
        internal var assets: List<String> = emptyList()
        internal var retryPolicy: RetryPolicy? = null
        internal var checker: d.c.c.a.b_2? = null
        internal var autoUpdate = false
        internal var params: Map<String, String> = emptyMap()
        private val logger = Logger()

        fun a(environment: g_2) = apply { this.environment = environment }
        fun i(level: d.c.b.a) = apply { logger.level = level.ordinal }
        fun h(handler: StatisticHandler) = apply { this.handler = handler }
        fun l(productId: String) = apply { this.productId = productId }
        fun b(converter: e_2) = apply { this.converter = converter }
        fun e(provider: ConfigCodeProvider, vararg entityClasses: Class<*>) = apply {
            this.provider = provider
            this.entityClasses = entityClasses.toList()
        }
        fun m(area: com.heytap.nearx.cloudconfig.n.a) = apply { this.area = area }
        fun g(vararg assets: String) = apply { this.assets = assets.toList() }
        fun p(retryPolicy: RetryPolicy) = apply { this.retryPolicy = retryPolicy }
        fun k(checker: d.c.c.a.b_2) = apply { this.checker = checker }
        fun f(autoUpdate: Boolean) = apply { this.autoUpdate = autoUpdate }
        /** Debug mode: this product's logs are written. */
        fun n() = apply { logger.enabled = true }
        fun o(params: Map<String, String>) = apply { this.params = params }
        fun c(context: Context): CloudConfigCtrl = CloudConfigCtrl(this, context).also {
            it.logger.level = logger.level
            it.logger.enabled = logger.enabled
        }
    }

    companion object {
        fun a() = Builder()
    }
}
