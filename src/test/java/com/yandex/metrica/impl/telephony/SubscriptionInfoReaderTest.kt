/*
 * Checks SubscriptionInfoReader.getActiveSubscriptions against Robolectric's shadow
 * SubscriptionManager. Each active subscription becomes a SubscriptionData. A null list, a missing
 * service and a service lookup that throws all give an empty list instead of an error.
 */
package com.yandex.metrica.impl.telephony

import android.content.ContextWrapper
import android.telephony.SubscriptionManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SubscriptionInfoReaderTest {
    @Test
    fun readsEachActiveSubscription() {
        val app = RuntimeEnvironment.getApplication()
        val sm = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        // MCC and MNC strings become ints, so "01" reads as 1. Data roaming 1 maps to true and 0
        // maps to false, and a subscription without a carrier name gives null.
        sm.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("460").setMnc("01").setDataRoaming(1)
                .setCarrierName("Carrier A").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setMcc("310").setMnc("260").setDataRoaming(0)
                .buildSubscriptionInfo()
        )
        assertEquals(
            listOf(SubscriptionData(460, 1, true, "Carrier A"), SubscriptionData(310, 260, false, null)),
            SubscriptionInfoReader.getActiveSubscriptions(app)
        )

        sm.setActiveSubscriptionInfoList(null)
        assertEquals(emptyList<SubscriptionData>(), SubscriptionInfoReader.getActiveSubscriptions(app))
        listOf(null, SecurityException("denied")).forEach { service -> // missing, then failing
            val context = object : ContextWrapper(app) {
                // Overrides every service lookup: a null entry returns no service, while the
                // exception entry is thrown from the lookup itself.
                override fun getSystemService(name: String): Any? = service?.let { throw it }
            }
            assertEquals(emptyList<SubscriptionData>(), SubscriptionInfoReader.getActiveSubscriptions(context))
        }
    }
}
