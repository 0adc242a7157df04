/*
 * Tests completeness reporting against a mock backup host. Tracked events are counted per minute
 * and reported, and the reported rows are then deleted. Closed consent, a process not allowed to
 * upload, or an answer that is not JSON keep the rows, and a failing domain gives way to the
 * backup host.
 */
package com.oplus.nearx.track.balance

import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.AppTrackerRegistry
import com.oplus.nearx.track.TestSupport
import com.oplus.nearx.track.core.common.UploadPolicy
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.upload.request.BalanceUploadRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BalanceTest {

    /**
     * The current time floored to the minute; for example, 1700000123456 ms gives 1700000100000.
     */
    private val minute = System.currentTimeMillis() / 60000 * 60000

    @Before
    fun start() {
        TestSupport.start()
        AppContextProvider.isCtaOpen = true
    }

    private fun dao(appId: Long) = AppSession.getAppSession(appId).trackDbManager.getBalanceDataDao()

    private fun runUpload(appId: Long) {
        val session = AppSession.getAppSession(appId)
        // Runs the task on the test thread, so server.requestCount can be checked right after it.
        BalanceUploadTask(appId, dao(appId), session.remoteConfigManager, BalanceUploadRequest(appId)).run()
    }

    @Test
    fun uploadedEventsAreReportedPerMinuteAndTheReportedRowsDeleted() {
        val server = TestSupport.server("{\"code\":200}", "{\"code\":200}", "{\"code\":200}", "{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        AppContextProvider.techBackupHost = server.url("/").toString()
        val tracker = AppTrackerRegistry.getTracker(2102L)
        val session = AppSession.getAppSession(2102L)
        assertTrue(TestSupport.waitUntil { session.remoteConfigManager.isBalanceEnabled() })
        tracker.track("g", "a", JSONObject())
        tracker.track("g", "b", JSONObject())

        session.trackUploader.flushAll()

        // The first request is the event upload; the second is the completeness report.
        server.takeRequest(5, TimeUnit.SECONDS)
        val report = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        assertEquals("2102", report.getJSONObject("head").getString("\$app_id"))
        val timing = report.getJSONObject("body").getJSONArray("timing")
        // The counts are summed because the two events may fall into different minutes.
        assertEquals(2L, (0 until timing.length()).sumOf { timing.getJSONObject(it).getLong("count") })
        assertTrue(TestSupport.waitUntil { dao(2102L).getCompleteness()!!.isEmpty() })

        tracker.track("g", "rt", JSONObject())
        server.takeRequest(5, TimeUnit.SECONDS)
        val realtime = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).getJSONObject("body")
        // The timing rows were deleted after the last report, so this report carries only the new
        // event, under realtime.
        assertEquals(listOf(0, 1), listOf("timing", "realtime").map { realtime.getJSONArray(it).length() })
    }

    @Test
    fun timesAreBucketedByMinuteOlderThanSevenDaysDroppedRealtimeKeptOneRowEach() {
        AppContextProvider.isCtaOpen = false
        AppContextProvider.bizBackupHost = ""
        val tracker = AppSession.getAppSession(2104L).getBalanceTracker()
        tracker.record(BalanceEvent.obtain().apply {
            mode = UploadPolicy.TIMING.value
            // Of these five times only the one eight days back is old; the test expects one row
            // for this minute with count 2, and two realtime rows.
            extraTimestamps = listOf(minute + 1000, minute + 2000, minute - 8L * 24 * 3600 * 1000)
            timestamps = listOf(minute, minute + 500)
        })

        assertTrue(TestSupport.waitUntil { dao(2104L).getRealtimeCompleteness()!!.size == 2 })
        val rows = dao(2104L).getCompleteness()!!
        assertEquals(listOf(minute to 2L), rows.map { it.minute to it.count })
    }

    @Test
    fun rowsStayWithConsentClosedOutsideTheUploadProcessOrOnAFailedReport() {
        val server = TestSupport.server("not json")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        // Three events for this minute are waiting before any upload runs.
        dao(2105L).insertCompleteness(minute, 3L, 2)

        AppContextProvider.isCtaOpen = false
        runUpload(2105L)
        AppContextProvider.isCtaOpen = true
        AppContextProvider.isUploadProcessEnabled = false
        runUpload(2105L)
        AppContextProvider.isUploadProcessEnabled = true
        // Neither closed consent nor a disabled upload process sends anything.
        assertEquals(0, server.requestCount)

        runUpload(2105L)
        assertEquals(1, server.requestCount)
        // The server answered with text that is not JSON, so the row stays with its count.
        assertEquals(3L, dao(2105L).getCompleteness()!!.single().count)
    }

    @Test
    fun failingDomainFallsBackToTheBackUploadHost() {
        val server = TestSupport.server("{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        val remoteConfig = AppSession.getAppSession(2103L).remoteConfigManager
        // Waits until remote config has a global domain, so the task has a domain to try before
        // the backup.
        assertTrue(TestSupport.waitUntil { remoteConfig.getBizGlobalDomain().isNotEmpty() })
        dao(2103L).insertCompleteness(minute, 1L, 2)

        runUpload(2103L)

        assertEquals(1, server.requestCount)
        // The single request reached the mock backup host, and its success deletes the row.
        assertTrue(dao(2103L).getCompleteness()!!.isEmpty())
    }
}
