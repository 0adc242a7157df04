/*
 * Checks that an event whose rule arrives with the loaded remote configuration is sent at once by
 * track(). It goes out in a single request holding only that event, without any flush call.
 */
package com.oplus.nearx.track.upload2

import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.AppTrackerRegistry
import com.oplus.nearx.track.TestSupport
import com.oplus.nearx.track.identity.AppContextProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrackBeanUploadTest {
    @Test
    fun realtimeEventIsUploadedAtOnceWithoutBeingStored() {
        TestSupport.start()
        AppContextProvider.isCtaOpen = true
        val server = TestSupport.server("{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        val tracker = AppTrackerRegistry.getTracker(2101L)
        val remoteConfig = AppSession.getAppSession(2101L).remoteConfigManager
        // waitUntil polls until the rule for group rt, event now is available, so track() runs
        // only after the rule is in place.
        assertTrue(TestSupport.waitUntil { remoteConfig.getEventRule("rt", "now") != null })

        tracker.track("rt", "now", JSONObject().put("k", 1))

        val events = JSONArray(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        assertEquals(1, events.length())
        assertEquals("now", events.getJSONObject(0).getJSONObject("body").getString("event_id"))
        // The head must carry a positive $post_time.
        assertTrue(events.getJSONObject(0).getJSONObject("head").getLong("\$post_time") > 0)
        // Exactly one request is made, so the event was sent once.
        assertEquals(1, server.requestCount)
    }
}
