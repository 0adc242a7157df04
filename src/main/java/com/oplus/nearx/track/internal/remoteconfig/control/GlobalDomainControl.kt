/*
 * Control for a business domain list, under a fixed product id. The config name is derived from
 * the numeric id and the test flag, and is registered with version 1 for GlobalDomain entities.
 * subscribeDomain observes that config as a list and delivers it on a background scheduler. Errors
 * are only logged.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.api.ConfigCodeProvider
import com.heytap.nearx.cloudconfig.observable.Disposable
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.heytap.nearx.cloudconfig.GlobalDomain
import com.oplus.nearx.track.env.LogContext

class GlobalDomainControl(id: Long, isTest: Boolean) : BaseCloudConfigControl(id, GLOBAL_DOMAIN_CONFIG_PRODUCT_ID) {
    companion object {
        private const val GLOBAL_DOMAIN_CONFIG_PRODUCT_ID = "YOUR_GLOBAL_DOMAIN_PRODUCT_ID"
    }

    /**
     * For example, id 42 gives "BUSINESS_42_DOMAIN_TEST" when isTest is true and
     * "BUSINESS_42_DOMAIN" otherwise.
     */
    private val domainName = if (isTest) String.format("BUSINESS_%s_DOMAIN_TEST", id) else String.format("BUSINESS_%s_DOMAIN", id)

    override val entityClasses: List<Class<*>>
        get() = listOf(GlobalDomain::class.java)
    /**
     * Each access creates a new provider that answers every service class with domainName and
     * version 1.
     */
    override val serviceProvider: ConfigCodeProvider
        get() = object : ConfigCodeProvider {
            override fun configCode(service: Class<*>): Pair<String, Int> {
                return Pair(domainName, 1)
            }
        }

    /**
     * Logs only the error message; the subscriber is not notified.
     */
    private object GlobalDomainErrorHandler : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            LogContext.logger.debug("GlobalDomainControl", "subscribe error: ${t.message}")
        }
    }

    /**
     * Holds only the subscription from the latest subscribeDomain call.
     */
    private var subscription: Disposable? = null

    /**
     * The subscriber first receives an empty list, then parsed domain lists, on a background
     * scheduler.
     */
    fun subscribeDomain(subscriber: (List<GlobalDomain>) -> Unit) {
        subscription = control.observe(domainName)
            .defaultValue(emptyList())
            .asEntityList(GlobalDomain::class.java)
            .observeOn(Scheduler.background())
            .subscribe(subscriber, GlobalDomainErrorHandler)
    }

}
