/*
 * Checks that an upload syncs the clock against a local NtpResponder running 300 000 ms (five
 * minutes) ahead. Both the uploaded head's $post_time and TaskDispatcher's last NTP time must
 * follow the server's clock rather than the device's.
 */
package com.oplus.nearx.track.ntp

import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.AppTrackerRegistry
import com.oplus.nearx.track.TestSupport
import com.oplus.nearx.track.identity.AppContextProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NtpClockTest {
    @Test
    fun uploadSyncsTheClockAndPostTimeCarriesTheServerOffset() {
        val offset = 300_000L
        TestSupport.start()
        AppContextProvider.ntpServerHost = "127.0.0.1"
        // The responder bound port 0, so localPort is the port the system actually assigned.
        AppContextProvider.ntpServerPort = NtpResponder(offset).socket.localPort
        val server = TestSupport.server("{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        AppTrackerRegistry.getTracker(2501L).track("g", "e", JSONObject())

        AppSession.getAppSession(2501L).trackUploader.flushAll()

        val head = JSONArray(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()).getJSONObject(0).getJSONObject("head")
        // The tolerances of 2000 ms and 1000 ms absorb the round trip and the time between the
        // sync and these checks.
        assertEquals((System.currentTimeMillis() + offset).toDouble(), head.getLong("\$post_time").toDouble(), 2000.0)
        assertEquals((System.currentTimeMillis() + offset).toDouble(), TaskDispatcher.getLastNtpTime()!!.toDouble(), 1000.0)
    }
}
