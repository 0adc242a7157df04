/*
 * Control for the global tracking configuration, under a fixed product id. It registers
 * GlobalConfigEntity under one config code, version 1, whose name depends on isTest.
 * subscribeGlobalConfig observes that config as an entity list and delivers it on a background
 * scheduler. release disposes the stored subscription after the base release.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.api.ConfigCodeProvider
import com.heytap.nearx.cloudconfig.observable.Disposable
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.GlobalConfigEntity

class GlobalConfigControl(id: Long, isTest: Boolean) : BaseCloudConfigControl(id, GLOBAL_CONFIG_PRODUCT_ID) {

    companion object {
        private const val GLOBAL_CONFIG_PRODUCT_ID = "YOUR_GLOBAL_CONFIG_PRODUCT_ID"
        private const val GLOBAL_CONFIG_3 = "TrackGlobalConfig3"
        private const val GLOBAL_CONFIG_3_TEST = "TrackGlobalConfig3_test"

    }

    /**
     * Set during construction; serviceProvider reads it only when the lazy control is built.
     */
    private val configName = if (isTest) GLOBAL_CONFIG_3_TEST else GLOBAL_CONFIG_3

    override val entityClasses: List<Class<*>>
        get() = listOf(GlobalConfigEntity::class.java)

    /**
     * Each access creates a new provider, and it maps every service class to the same name with
     * version 1.
     */
    override val serviceProvider: ConfigCodeProvider
        get() = object : ConfigCodeProvider {
            override fun configCode(service: Class<*>): Pair<String, Int> {
                return Pair(configName, 1)
            }

        }

    /**
     * Holds only the subscription from the most recent subscribeGlobalConfig call.
     */
    private var subscription: Disposable? = null

    override fun release() {
        super.release()
        // Runs after the base release; any exception from disposing is caught and ignored.
        try {
            subscription?.dispose()
            subscription = null
        } catch (e: Throwable) {
        }
    }

    /**
     * The subscriber receives an empty list as the default value, and later parsed
     * GlobalConfigEntity lists, on a background scheduler.
     */
    fun subscribeGlobalConfig(subscriber: (List<GlobalConfigEntity>) -> Unit) {
        subscription = control.observe(configName)
            .defaultValue(emptyList())
            .asEntityList(GlobalConfigEntity::class.java)
            .observeOn(Scheduler.background())
            .subscribe(subscriber, GlobalConfigErrorHandler)
    }

    /**
     * Logs only the error message; the subscriber is not notified.
     */
    private object GlobalConfigErrorHandler : (Throwable) -> Unit {

        override fun invoke(t: Throwable) {
            LogContext.logger.debug("GlobalConfigControl", "subscribe error: ${t.message}")
        }

    }


}
