package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.oplus.nearx.track.TestSupport
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RetryPolicyTest {

    private val reports = CopyOnWriteArrayList<Map<String, String>>()

    private fun ctrl(policy: RetryPolicy): CloudConfigCtrl = CloudConfigCtrl.a()
        .l("compass_2201")
        .h(object : StatisticHandler {
            override fun recordCustomEvent(context: Context, category: String, eventId: String, map: Map<String, String>) {
                reports.add(map)
            }
        })
        .g("track_default/2201.json")
        .p(policy)
        .o(mapOf("app_id" to "2201"))
        .c(AppContextProvider.context)

    @Test
    fun retryChecksForAnUpdateAndAnExhaustedBudgetIsReported() {
        TestSupport.start()
        val policy = CustomRetryPolicy(1, 1L)
        val ctrl = ctrl(policy)
        assertEquals(3, ctrl.d0().second)
        val notified = AtomicInteger()
        ctrl.observe("BUSINESS_2201_CONFIG").asEntity(AppConfigEntity::class.java).subscribe({ notified.incrementAndGet() }, {})

        policy.onTagChanged("first")
        assertTrue(TestSupport.waitUntil { notified.get() == 2 })
        policy.onTagChanged("first")
        assertTrue(reports.isEmpty())
        policy.onTagChanged("second")

        assertEquals(1, reports.size)
        assertEquals(listOf("-10", "WIFI", "2201"), listOf("step", "net_type", "app_id").map { reports[0][it] })
    }
}
