package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.k.f_2
import com.heytap.nearx.cloudconfig.q.g_2
import com.oplus.nearx.track.core.utils.LogManager
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.GlobalConfigEntity

class GlobalConfigControl(id: Long, isTest: Boolean) : BaseCloudConfigControl(id, GLOBAL_CONFIG_PRODUCT_ID) {

    companion object {
        private const val GLOBAL_CONFIG_PRODUCT_ID = "YOUR_GLOBAL_CONFIG_PRODUCT_ID"
        private const val GLOBAL_CONFIG_3 = "TrackGlobalConfig3"
        private const val GLOBAL_CONFIG_3_TEST = "TrackGlobalConfig3_test"

    }

    /**
     * The same name is returned with version 1 for every service class asked for.
     */
    private val configName = if (isTest) GLOBAL_CONFIG_3_TEST else GLOBAL_CONFIG_3

    override val entityClasses: List<Class<*>>
        get() = listOf(GlobalConfigEntity::class.java)

    override val serviceProvider: f_2
        get() = object : f_2 {
            override fun a(service: Class<*>): Pair<String, Int> {
                return Pair(configName, 1)
            }

        }

    private var subscription: com.heytap.nearx.cloudconfig.q.a? = null

    /**
     * The base release runs first. Errors from dispose are swallowed so release does not throw.
     */
    override fun release() {
        super.release()
        try {
            subscription?.dispose()
            subscription = null
        } catch (e: Throwable) {
        }
    }

    /**
     * Each call replaces the stored subscription; only the latest one is disposed by release.
     */
    fun subscribeGlobalConfig(subscriber: (List<GlobalConfigEntity>) -> Unit) {
        subscription = control.E(configName)
            .b(emptyList())
            .d(GlobalConfigEntity::class.java)
            .l(g_2.d.b())
            .j(subscriber, GlobalConfigErrorHandler)
    }

    /**
     * Errors are only logged and never reach the subscriber.
     */
    private object GlobalConfigErrorHandler : (Throwable) -> Unit {

        override fun invoke(t: Throwable) {
            LogManager.getLogger().debug("GlobalConfigControl", "subscribe error: ${t.message}")
        }

    }


}
