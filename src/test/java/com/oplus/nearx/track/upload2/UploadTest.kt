/*
 * Exercises the uploader against a mock server set as bizBackupHost. It covers batching, the count
 * threshold, domain fallback, retries, batch size, Wi-Fi-only tables, entity JSON mapping and
 * head_switch bits. Most tests fill storage through store(), which writes encrypted rows directly,
 * so the uploader sees data without track() starting uploads of its own. The tests then flush and
 * compare the requests sent and the rows left.
 */
package com.oplus.nearx.track.upload2

import android.net.ConnectivityManager
import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.AppTrackerRegistry
import com.oplus.nearx.track.TestSupport
import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.core.common.NetType
import com.oplus.nearx.track.core.common.UploadPolicy
import com.oplus.nearx.track.env.AesUtils
import com.oplus.nearx.track.env.EventEntityConverter
import com.oplus.nearx.track.env.TrackJsonBuilder
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventEntity
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashWifi
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventRealTime
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventWifi
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    @Before
    fun start() = TestSupport.start()

    /** Stores events as track() does, without track()'s own flush checks. */
    private fun store(appId: Long, count: Int, clazz: Class<out TrackEventEntity> = TrackEventAllNet::class.java, headSwitch: Long = 0L) {
        val session = AppSession.getAppSession(appId)
        repeat(count) {
            // Each row gets event id e0, e1 and so on, and is built with the same JSON builder
            // track() uses, carrying headSwitch in the bean.
            val json = TrackJsonBuilder.buildEventJson(TrackBean("g", "e$it", head_switch = headSwitch), appId).toString()
            // clazz must have a no-argument constructor, and the row goes into that class's table,
            // for example TrackEventWifi for the Wi-Fi test. The JSON is encrypted with the app
            // secret under a random IV.
            session.trackDbManager.getTrackDataDao().insertTrackEvent(clazz.getDeclaredConstructor().newInstance().apply {
                data = AesUtils.encryptWithRandomIv(json, session.getAppSecret())!!
                encryptType = 1
            })
        }
    }

    @Test
    fun trackedEventsUploadInOneBatchAndLeaveStorage() {
        val server = TestSupport.server("{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        // userId is set on the tracker before tracking and must appear as $user_id in the head.
        val tracker = AppTrackerRegistry.getTracker(2001L).apply { userId = "user-1" }
        tracker.track("groupA", "e1", JSONObject().put("a", 1))
        tracker.track("groupB", "e2", JSONObject())

        AppSession.getAppSession(2001L).trackUploader.flushAll()

        val events = JSONArray(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        // Two events from two groups arrive in one request, in the order they were tracked.
        assertEquals(2, events.length())
        val groups = (0 until 2).map { events.getJSONObject(it).getJSONObject("body").getString("event_group") }
        assertEquals(listOf("groupA", "groupB"), groups)
        val head = events.getJSONObject(0).getJSONObject("head")
        assertEquals("2001", head.getString("\$app_id"))
        assertEquals("user-1", head.getString("\$user_id"))
        assertEquals("WIFI", head.getString("\$event_access"))
        assertTrue(head.getLong("\$post_time") > 0)
        // head_switch must not appear in the uploaded body.
        assertTrue(!events.getJSONObject(0).getJSONObject("body").has("head_switch"))
        // The successful upload leaves no rows behind.
        assertEquals(0, TestSupport.stored(2001L, TrackEventAllNet::class.java).size)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun countAtThresholdUploadsAtOnceBelowItWaitsForTheDelay() {
        val server = TestSupport.server("{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        store(2002L, 1)
        val uploader = AppSession.getAppSession(2002L).trackUploader
        // The first argument is the count. 19 stays below the threshold of 20 and sends nothing
        // within a second; 20 reaches it and uploads the single stored row at once.
        uploader.flushChecked(19, UploadPolicy.TIMING.value, DataType.BIZ.value)
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        uploader.flushChecked(20, UploadPolicy.TIMING.value, DataType.BIZ.value)
        assertEquals(1, JSONArray(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).length())
    }

    @Test
    fun failingDomainFallsBackToTheBackupHost() {
        val server = TestSupport.server("{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        val session = AppSession.getAppSession(2003L)
        // Waits until the remote configuration supplies a business domain. The mock server is only
        // the backup host, and it is expected to receive exactly one request, after which the row
        // is gone.
        assertTrue(TestSupport.waitUntil { session.remoteConfigManager.getBizGlobalDomain().isNotEmpty() })
        store(2003L, 1)

        session.trackUploader.flushAll()

        assertEquals(1, server.requestCount)
        assertEquals(0, TestSupport.stored(2003L, TrackEventAllNet::class.java).size)
    }

    @Test
    fun failedUploadKeepsRowsAfterThreeTries() {
        // The responses arrive in order: a body with code 500, a body that is not JSON, an HTTP
        // 500, then success. The first three each count as a failed try, and after three the
        // uploader stops, so the success is never taken and both rows remain.
        val server = TestSupport.server("{\"code\":500}", "not json")
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("{\"code\":200}"))
        AppContextProvider.bizBackupHost = server.url("/").toString()
        store(2004L, 2)

        AppSession.getAppSession(2004L).trackUploader.flush(UploadPolicy.TIMING.value, DataType.BIZ.value)

        assertEquals(3, server.requestCount)
        assertEquals(2, TestSupport.stored(2004L, TrackEventAllNet::class.java).size)
    }

    @Test
    fun fullBatchesGoOnAndAShortBatchEndsTheLoop() {
        val server = TestSupport.server("{\"code\":200}", "{\"code\":200}", "{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        // 101 rows with a batch size of 100: the first request carries 100 and the second carries
        // the last one. A batch shorter than 100 ends the loop, so the third queued response is
        // never used.
        store(2005L, 101)

        AppSession.getAppSession(2005L).trackUploader.flush(UploadPolicy.TIMING.value, DataType.BIZ.value)

        assertEquals(100, JSONArray(server.takeRequest()!!.body.readUtf8()).length())
        assertEquals(1, JSONArray(server.takeRequest()!!.body.readUtf8()).length())
        assertEquals(2, server.requestCount)
    }

    @Test
    fun wifiOnlyEventsWaitForWifi() {
        val server = TestSupport.server("{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        store(2006L, 1, TrackEventWifi::class.java)
        val uploader = AppSession.getAppSession(2006L).trackUploader

        // On a mobile network the Wi-Fi-only table is skipped and no request is made.
        TestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE)
        uploader.flush(UploadPolicy.TIMING.value, DataType.BIZ.value)
        assertEquals(0, server.requestCount)
        // After switching to Wi-Fi, the same flush uploads the row and clears the table.
        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI)
        uploader.flush(UploadPolicy.TIMING.value, DataType.BIZ.value)
        assertEquals(1, server.requestCount)
        assertEquals(0, TestSupport.stored(2006L, TrackEventWifi::class.java).size)
    }

    @Test
    fun eventClassesAndTheirJsonMapBothWays() {
        // Wi-Fi with HASH maps to TrackEventHashWifi, and Wi-Fi with REALTIME maps to
        // TrackEventRealTime. The unknown upload type 99 on all networks falls back to
        // TrackEventAllNet.
        assertEquals(TrackEventHashWifi::class.java, EventEntityConverter.getEventClass(NetType.NET_TYPE_WIFI.value, UploadPolicy.HASH.value))
        assertEquals(TrackEventRealTime::class.java, EventEntityConverter.getEventClass(NetType.NET_TYPE_WIFI.value, UploadPolicy.REALTIME.value))
        assertEquals(TrackEventAllNet::class.java, EventEntityConverter.getEventClass(NetType.NET_TYPE_ALL_NET.value, 99))
        // A round trip through JSON must keep the concrete class and all five fields: _id 5, data
        // x, eventTime 7, encryptType 1 and dataType 2.
        val back = EventEntityConverter.fromJson(EventEntityConverter.toJson(TrackEventHashWifi(5, "x", 7, 1, 2)).toString())!!
        assertEquals(listOf(TrackEventHashWifi::class.java, 5L, "x", 7L, 1, 2), listOf(back.javaClass, back._id, back.data, back.eventTime, back.encryptType, back.dataType))
        // An upload type that maps to no class, or text that is not JSON, gives null instead of
        // throwing.
        assertNull(EventEntityConverter.fromJson("{\"uploadType\":99}"))
        assertNull(EventEntityConverter.fromJson("not json"))
    }

    @Test
    fun switchBitsClearHeadFields() {
        val server = TestSupport.server("{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        AppTrackerRegistry.getTracker(2007L).userId = "user-7"
        // Sets bits 6, 20 and 25, that is 64, 1 048 576 and 33 554 432. The test expects $model,
        // $post_time and $user_id to come back empty or 0, while $app_id keeps its value.
        store(2007L, 1, headSwitch = (1L shl 6) or (1L shl 20) or (1L shl 25))

        AppSession.getAppSession(2007L).trackUploader.flushAll()

        val head = JSONArray(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).getJSONObject(0).getJSONObject("head")
        assertEquals("", head.getString("\$model"))
        assertEquals(0L, head.getLong("\$post_time"))
        assertEquals("", head.getString("\$user_id"))
        assertEquals("2007", head.getString("\$app_id"))
    }
}
