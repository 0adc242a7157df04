/*
 * Builds a cloud-config controller with CustomRetryPolicy(3, 1L) and a b_2 object whose a()
 * records each call time and answers with the ready flag. A failed update must be retried three
 * times about a second apart and then reported once through the statistic handler. After that the
 * retry count is whole again, and the next update succeeds once the flag turns true.
 */
package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.api.ConfigCodeProvider
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.oplus.nearx.track.TestSupport
import com.oplus.nearx.track.identity.AppContextProvider
import d.c.c.a.b_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class RetryPolicyTest {

    /**
     * The test reads these lists while the controller may still be adding to them, hence
     * copy-on-write lists.
     */
    private val reports = CopyOnWriteArrayList<Map<String, String>>()

    /**
     * Volatile, so the switch to true is seen by whatever thread calls a().
     */
    @Volatile
    private var ready = false

    private val checks = CopyOnWriteArrayList<Long>()

    private fun ctrl(policy: RetryPolicy): CloudConfigCtrl = CloudConfigCtrl.a()
        .l("compass_2201")
        .h(object : StatisticHandler {
            override fun recordCustomEvent(context: Context, category: String, eventId: String, map: Map<String, String>) {
                reports.add(map)
            }
        })
        .g("track_default/2201.json")
        .e(object : ConfigCodeProvider {
            override fun configCode(service: Class<*>) = Pair("BUSINESS_2201_CONFIG", 1)
        }, Any::class.java)
        .p(policy)
        .k(object : b_2 {
            override fun a(): Boolean {
                checks.add(System.currentTimeMillis())
                return ready
            }
        })
        .o(mapOf("app_id" to "2201"))
        .c(AppContextProvider.context)

    @Test
    fun eachFailedUpdateIsRetriedOnScheduleThenReportedAndTheCountRefills() {
        TestSupport.start()
        val ctrl = ctrl(CustomRetryPolicy(3, 1L))
        assertEquals(3, ctrl.d0().second)

        assertFalse(ctrl.checkUpdate())
        assertTrue(TestSupport.waitUntil(8000) { reports.isNotEmpty() })
        // One check for the first attempt plus one for each retry; every gap between consecutive
        // checks must fall between 900 and 2500 ms.
        assertEquals(4, checks.size)
        (1 until 4).forEach { assertTrue(checks[it] - checks[it - 1] in 900L..2500L) }
        assertEquals(listOf("-10", "WIFI", "2201"), listOf("step", "net_type", "app_id").map { reports[0][it] })

        val notified = AtomicInteger()
        ctrl.observe("BUSINESS_2201_CONFIG").asEntity(Any::class.java).subscribe({ notified.incrementAndGet() }, {})
        assertFalse(ctrl.checkUpdate())
        ready = true
        assertTrue(TestSupport.waitUntil(3000) { notified.get() == 2 })
        Thread.sleep(1500)
        // Two more checks: one that still saw false and a retry that found ready, with no new
        // report.
        assertEquals(6, checks.size)
        assertEquals(1, reports.size)
    }
}
