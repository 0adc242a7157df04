package com.oplus.nearx.track

import com.oplus.nearx.track.env.AesUtils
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

        val session = AppSession.getAppSession(1001L)
        val stored = session.trackDbManager.getTrackDataDao().loadEvents(0, 10, 1, TrackEventAllNet::class.java)!!
        assertEquals(1, stored.size)
        val json = JSONObject(AesUtils.decryptAuto(stored[0].data, session.getAppSecret(), stored[0].encryptType)!!)
        assertEquals("event", json.getJSONObject("body").getString("event_id"))
        assertEquals("v", json.getJSONObject("body").getJSONObject("event_info").getString("k"))
    }
}
