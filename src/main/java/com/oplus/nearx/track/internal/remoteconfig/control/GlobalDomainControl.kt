package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.k.f_2
import com.heytap.nearx.cloudconfig.q.g_2
import com.oplus.nearx.track.core.utils.LogManager

class GlobalDomainControl(id: Long, isTest: Boolean) : BaseCloudConfigControl(id, GLOBAL_DOMAIN_CONFIG_PRODUCT_ID) {
    companion object {
        private const val GLOBAL_DOMAIN_CONFIG_PRODUCT_ID = "YOUR_GLOBAL_DOMAIN_PRODUCT_ID"
    }

    /**
     * The id is embedded in the name, e.g. id 42 gives "BUSINESS_42_DOMAIN", or
     * "BUSINESS_42_DOMAIN_TEST" in test.
     */
    private val domainName = if (isTest) String.format("BUSINESS_%s_DOMAIN_TEST", id) else String.format("BUSINESS_%s_DOMAIN", id)

    override val entityClasses: List<Class<*>>
        get() = listOf(com.heytap.nearx.cloudconfig.a::class.java)
    override val serviceProvider: f_2
        get() = object : f_2 {
            override fun a(service: Class<*>): Pair<String, Int> {
                return Pair(domainName, 1)
            }
        }

    /**
     * Errors are only logged and never reach the subscriber.
     */
    private object GlobalDomainErrorHandler : (Throwable) -> Unit {
        override fun invoke(t: Throwable) {
            LogManager.getLogger().debug("GlobalDomainControl", "subscribe error: ${t.message}")
        }
    }

    private var subscription: com.heytap.nearx.cloudconfig.q.a? = null

    /**
     * Each call replaces the stored subscription.
     */
    fun subscribeDomain(subscriber: (List<com.heytap.nearx.cloudconfig.a>) -> Unit) {
        subscription = control.w(com.heytap.nearx.cloudconfig.b_2::class.java, domainName, 1).a()
            .l(g_2.d.b())
            .j(subscriber, GlobalDomainErrorHandler)
    }

}
