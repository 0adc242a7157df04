/*
 * Checks that one track call for app 1001 stores exactly one TrackEventAllNet row, whose decrypted
 * body holds the event id and, under event_info, the given properties.
 */
package com.oplus.nearx.track

import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun trackedEventIsStoredInTheAppDatabase() {
        AppContextProvider.init(RuntimeEnvironment.getApplication())
        AppTrackerRegistry.getTracker(1001L).track("group", "event", JSONObject().put("k", "v"))

        // The row is read with no wait, so it must already be stored when track returns.
        val stored = TestSupport.stored(1001L, TrackEventAllNet::class.java)
        assertEquals(1, stored.size)
        val body = TestSupport.decrypt(1001L, stored[0]).getJSONObject("body")
        assertEquals("event", body.getString("event_id"))
        assertEquals("v", body.getJSONObject("event_info").getString("k"))
    }
}
