/*
 * Tests how a session's remote configuration shapes tracking. It covers the thresholds and
 * blacklist taken from configuration the session loads by itself, the version header that decides
 * whether CloudConfigControl checks for an update, a flexible-config subscription, the throttle on
 * update checks and the clamping rules of RemoteConfigStore. Most tests point bizBackupHost at a
 * mock server and read what it receives. AppContextProvider fields are shared global state, so
 * tests set the flags they rely on before creating a session.
 */
package com.oplus.nearx.track.internal.remoteconfig

import com.heytap.nearx.cloudconfig.GlobalDomain
import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.AppTrackerRegistry
import com.oplus.nearx.track.TestSupport
import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.core.common.RunMode
import com.oplus.nearx.track.core.common.UploadPolicy
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigFlexibleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.remoteconfig.control.CloudConfigControl
import com.oplus.nearx.track.internal.remoteconfig.core.RemoteConfigStore
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    @Before
    fun start() = TestSupport.start()

    @Test
    fun assetConfigSetsTheCountThresholdBlackListVersionHeaderAndGlobalSwitch() {
        AppContextProvider.isCtaOpen = true
        val server = TestSupport.server("{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        val tracker = AppTrackerRegistry.getTracker(2201L)
        val remoteConfig = AppSession.getAppSession(2201L).remoteConfigManager
        // The threshold of 2 and the delay of 1000 ms are not set here, so they come from
        // configuration the session loads itself. waitUntil polls until that configuration has
        // been applied.
        assertTrue(TestSupport.waitUntil { remoteConfig.timingUploadCount() == 2 })
        assertEquals(1_000L, remoteConfig.timingUploadDelay())

        // Three events against a threshold of 2: "banned" is expected to be dropped by the
        // blacklist, so only "a" and "b" count. Together they reach the threshold and trigger one
        // upload without an explicit flush.
        tracker.track("g", "banned", JSONObject())
        tracker.track("g", "a", JSONObject())
        tracker.track("g", "b", JSONObject())

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals(2, JSONArray(request.body.readUtf8()).length())
        // The header is a comma-separated list of name:version entries, and this app's entry must
        // carry version 3.
        assertTrue(request.getHeader("TAP-APP-CONF-VER")!!.split(",").contains("compass_2201:3"))
        // Rows are removed after a successful upload; waitUntil allows for that to finish after
        // the request has arrived.
        assertTrue(TestSupport.waitUntil { TestSupport.stored(2201L, TrackEventAllNet::class.java).isEmpty() })

        // In TEST run mode the configuration for app 2203 is expected to turn the global upload
        // switch off. The finally block restores RELEASE even if the assertion fails, because
        // runMode is seen by every later test.
        AppContextProvider.runMode = RunMode.TEST
        try {
            val testConfig = AppSession.getAppSession(2203L).remoteConfigManager
            assertTrue(TestSupport.waitUntil { !testConfig.isUploadEnabled() })
        } finally {
            AppContextProvider.runMode = RunMode.RELEASE
        }
    }

    @Test
    fun newerGatewayVersionMakesTheProductCheckForAnUpdate() {
        AppContextProvider.isCtaOpen = true
        AppContextProvider.isDebugEnabled = true
        val tracker = AppTrackerRegistry.getTracker(2202L)
        val remoteConfig = AppSession.getAppSession(2202L).remoteConfigManager
        assertEquals(1, remoteConfig.productVersion)
        // With a threshold of 7, the two events tracked below never reach it, so each of the two
        // requests comes from an explicit flush.
        assertTrue(TestSupport.waitUntil { remoteConfig.timingUploadCount() == 7 })
        val server = TestSupport.server()
        // The first response's unparseable "junk" entry must be skipped, and its version 1 equals
        // the current one, so no check runs. The second response's version 2 is newer, so exactly
        // one check runs.
        server.enqueue(MockResponse().setBody("{\"code\":200}").setHeader("TAP-APP-CONF-VER", "junk,compass_2202:1"))
        server.enqueue(MockResponse().setBody("{\"code\":200}").setHeader("TAP-APP-CONF-VER", "compass_2202:2"))
        AppContextProvider.bizBackupHost = server.url("/").toString()
        // checkUpdate is observed only through its log line under tag BaseControl; the lambda
        // recounts the log on every call.
        val checks = { ShadowLog.getLogsForTag("BaseControl").count { it.msg.contains("[compass_2202] [CloudConfigControl] checkUpdate productId") } }

        val uploader = AppSession.getAppSession(2202L).trackUploader
        tracker.track("g", "a", JSONObject())
        uploader.flush(UploadPolicy.TIMING.value, DataType.BIZ.value)
        assertEquals(0, checks())
        tracker.track("g", "b", JSONObject())
        uploader.flush(UploadPolicy.TIMING.value, DataType.BIZ.value)

        assertEquals(2, server.requestCount)
        assertEquals(1, checks())
        // The check itself does not raise productVersion, which stays 1.
        assertEquals(1, remoteConfig.productVersion)
    }

    @Test
    fun flexibleConfigReachesItsSubscriber() {
        val flexible = LinkedBlockingQueue<AppConfigFlexibleEntity>()
        CloudConfigControl(2201L, false).subscribeAppFlexibleConfig { flexible.add(it) }
        // poll waits up to 5 seconds and returns null if nothing arrives, which makes the !! fail
        // the test.
        assertEquals("on", flexible.poll(5, TimeUnit.SECONDS)!!.content)
    }

    @Test
    fun checkUpdateRunsAtMostOnceIn30Seconds() {
        AppContextProvider.isCtaOpen = true
        val control = CloudConfigControl(2201L, false)
        // The first call runs a check; an immediate second call on the same control is refused.
        assertTrue(control.checkUpdate())
        assertFalse(control.checkUpdate())
    }

    @Test
    fun storeClampsAndKeepsWhatEmptyOrUnknownConfigsDoNotReplace() {
        val store = RemoteConfigStore()
        // Every field is out of range. The values 500, 1, −5, Long.MAX_VALUE and 0 are expected
        // back as 100, 1000, 0, 86_400_000 (one day in ms) and 1.
        store.appConfig = AppConfigEntity(uploadIntervalCount = 500, uploadIntervalTime = 1, hashTimeFrom = -5, hashTimeUntil = Long.MAX_VALUE, hashUploadIntervalCount = 0)
        assertEquals(AppConfigEntity(100, 1_000L, 0L, 86_400_000L, 1), store.appConfig)

        // Blacklist keys join group and event with an underscore, so group g with event e gives
        // g_e. The later empty blacklist and empty rule list must leave that entry in place.
        store.updateEventBlackList(listOf(EventBlackEntity("g", "e")))
        store.updateEventBlackList(emptyList())
        store.updateEventRuleList(emptyList())
        assertEquals(setOf("g_e"), store.eventBlackMap.keys)

        // Only the BIZ entry sets a domain; OTHER sets nothing. A list holding only an UNKNOWN
        // type replaces neither domain, so bizDomain keeps its first value and techDomain was
        // never set.
        store.updateGlobalDomains(listOf(GlobalDomain("BIZ", "http://biz"), GlobalDomain("OTHER", "http://other")))
        store.updateGlobalDomains(listOf(GlobalDomain("UNKNOWN", "http://unknown")))
        assertEquals("http://biz", store.bizDomain)
        assertEquals("", store.techDomain)
    }
}
