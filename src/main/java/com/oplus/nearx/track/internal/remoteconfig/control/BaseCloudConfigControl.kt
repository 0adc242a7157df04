/*
 * Base class for remote configuration controls. Each subclass supplies a config-code provider and
 * entity classes. From these, plus the run mode, cloud region, OS version and any bundled default
 * assets that match the product id, the base builds one CloudConfigCtrl. The control is built
 * lazily on first access, so release, checkUpdate, getConfigVersion and setLogLevel each build it
 * if no earlier call did. checkUpdate throttles manual update requests per instance through
 * lastCheckTime.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.g_2
import com.heytap.nearx.cloudconfig.api.ConfigCodeProvider
import com.heytap.nearx.cloudconfig.retry.CustomRetryPolicy
import com.oplus.nearx.track.core.common.RunMode
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.env.PhoneInfo
import com.oplus.nearx.track.internal.remoteconfig.ConfigHandler
import com.oplus.nearx.track.internal.remoteconfig.ConfigParams
import d.c.c.a.b_2
import java.io.File
import kotlin.math.abs

abstract class BaseCloudConfigControl(id: Long, private val productId: String, private val autoUpdate: Boolean = false) {
    /**
     * Starts at 0, so the first checkUpdate call passes the 30-second throttle on any realistic
     * clock.
     */
    private var lastCheckTime = 0L

    /**
     * Lazy, so the abstract serviceProvider and entityClasses are read only after the subclass
     * constructor has set its own fields. PUBLICATION mode lets concurrent first accesses each run
     * the initializer, but every caller gets the first stored value.
     */
    protected val control: CloudConfigCtrl by lazy(LazyThreadSafetyMode.PUBLICATION) {
        newCloudConfigCtrl(AppContextProvider.context, productId, ConfigParams(id), serviceProvider, *entityClasses.toTypedArray())
    }

    abstract val serviceProvider: ConfigCodeProvider
    abstract val entityClasses: List<Class<*>>

    open fun release() {
        control.z()
    }

    /**
     * The TEST run mode selects the test environment; every other run mode selects release.
     */
    private fun getCloudEnvironment(): g_2 {
        return when (AppContextProvider.runMode) {
            RunMode.TEST -> g_2.TEST
            else -> g_2.RELEASE
        }
    }

    /**
     * Lists the asset folder "track_default", prefixes each name with that folder, and keeps the
     * paths that contain the product id minus a leading "compass_", compared case-sensitively. For
     * example, "compass_abc" keeps "track_default/abc_cfg.json". It returns null if the folder
     * listing is null.
     */
    private fun findLocalAssets(context: Context, productId: String): Array<String>? {
        return context.assets.list("track_default")?.mapNotNull { fileName ->
            "track_default${File.separator}${fileName}"
        }?.filter {
            it.contains(productId.removePrefix("compass_"), false)
        }?.toTypedArray()
    }

    /**
     * Passed to the builder; its check reports whether AppContextProvider says the environment is
     * ready.
     */
    class EnvironmentChecker : b_2 {
        override fun a(): Boolean {
            return AppContextProvider.isEnvironmentReady()
        }
    }

    /**
     * A null PhoneInfo.osVersion is sent as an empty string under "C_OS_VERSION".
     */
    private fun newCloudConfigCtrl(context: Context, productId: String, configParams: ConfigParams, provider: ConfigCodeProvider, vararg entityClass: Class<*>): CloudConfigCtrl {
        val builder = CloudConfigCtrl.a()
            .a(getCloudEnvironment())
            .i(d.c.b.a.LEVEL_VERBOSE)
            .h(ConfigHandler())
            .l(productId)
            .b(com.heytap.nearx.cloudconfig.e_2())
            .e(provider, *entityClass)
            .m(com.heytap.nearx.cloudconfig.n.a(k = AppContextProvider.getCloudRegion(), x = mapOf("C_OS_VERSION" to (PhoneInfo.osVersion ?: ""))))
        val localAssets = findLocalAssets(context, productId)
        // Bundled assets are attached only when at least one file matched.
        if (!localAssets.isNullOrEmpty()) {
            LogContext.logger.debug("BaseControl", "productId of [${productId}], localAssets is [${localAssets.contentToString()}]!")
            builder.g(*localAssets)
        }
        val ctrlBuilder = builder.p(CustomRetryPolicy(3, 30L))
            .k(EnvironmentChecker())
            .f(autoUpdate)

        // This extra builder step is taken only in debug mode.
        if (AppContextProvider.isDebugEnabled) {
            ctrlBuilder.n()
        }
        // configParams and the context are applied last, and the final call yields the
        // CloudConfigCtrl.
        return ctrlBuilder
            .o(configParams)
            .c(context)
    }

    /**
     * check update manual
     * @return true 说明该产品的配置更新成功了
     */
    fun checkUpdate(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        // Because of abs, a clock moved backwards by more than 30 s also counts as due. For
        // example, last=10000 and now=35000 gives 25000, which is not over 30000, so the call
        // returns false without contacting the control.
        val isTimeToUpdate = abs((currentTimeMillis - lastCheckTime)) > 30 * 1000
        LogContext.logger.debug("BaseControl", "[${productId}] [${this::class.java.simpleName}] checkUpdate lastCheckTime=$lastCheckTime, interval =${abs(currentTimeMillis - lastCheckTime)}, isTimeToUpdate=${isTimeToUpdate}")
        if (isTimeToUpdate) {
            // Recorded before the update attempt, so a failed attempt also starts a new 30-second
            // window.
            lastCheckTime = currentTimeMillis
            if (control.checkUpdate()) {
                LogContext.logger.debug("BaseControl", "[${productId}] [${this::class.java.simpleName}] checkUpdate productId of [${productId}], checkUpdate success!")
                return true
            } else {
                LogContext.logger.debug("BaseControl", "[${productId}] [${this::class.java.simpleName}] checkUpdate productId of [${productId}], checkUpdate fail!")
            }
        }
        // A false result covers both a throttled call and a failed update.
        return false
    }

    fun getConfigVersion(): Pair<String, Int> {
        return control.d0()
    }

    fun setLogLevel(productId: String, level: Int) {
        // Callers may send any product id; only the control whose own id matches applies the
        // level.
        if (this.productId == productId) {
            control.X(level)
        }
    }
}
