/*
 * Tests the path used when this process does not do the storage and upload work itself. With
 * isUploadProcessEnabled false, events, counts and flushes are expected to go through content
 * providers registered under "<package>.Track.<name>". One test runs the real TrackDataProvider
 * end to end, one records the method names and Bundle keys the uploader sends, and one checks the
 * results when the method is unknown or no provider answers.
 */
package com.oplus.nearx.track.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.AppTrackerRegistry
import com.oplus.nearx.track.TestSupport
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.storage.db.app.track.dao.TrackEventDaoImpl
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.upload2.TrackUploadManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProviderTest {

    private val packageName get() = AppContextProvider.context.packageName

    @Before
    fun start() {
        TestSupport.start()
        // Every test here runs with this process not doing the upload work itself.
        AppContextProvider.isUploadProcessEnabled = false
    }

    @Test
    fun processThatDoesNotDoTheWorkStoresAndUploadsThroughTheProvider() {
        listOf("TrackEventProvider", "BalanceEventProvider", "TrackCommonProvider").forEach {
            // The same provider class serves all three authorities, and each one is built and
            // created separately.
            Robolectric.buildContentProvider(TrackDataProvider::class.java).create("$packageName.Track.$it")
        }
        val server = TestSupport.server("{\"code\":200}")
        AppContextProvider.bizBackupHost = server.url("/").toString()
        AppTrackerRegistry.getTracker(2401L).track("g", "e", JSONObject())
        val dao = AppSession.getAppSession(2401L).trackDbManager.getTrackDataDao()
        // The count is read through the DAO, which is expected to reach storage through the
        // provider in this mode.
        assertEquals(1, dao.queryTrackEventCount(TrackEventAllNet::class.java))

        AppSession.getAppSession(2401L).trackUploader.flushAll()

        val events = JSONArray(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        assertEquals("e", events.getJSONObject(0).getJSONObject("body").getString("event_id"))
        // A successful upload removes the row.
        assertEquals(0, dao.queryTrackEventCount(TrackEventAllNet::class.java))
    }

    @Test
    fun handedOverCallsCarryTheirKeys() {
        val calls = CopyOnWriteArrayList<Pair<String, Bundle>>()
        // Only the TrackEventProvider authority is registered here. calls is assigned after
        // create, so only calls made after this line are recorded.
        Robolectric.buildContentProvider(RecordingProvider::class.java).create("$packageName.Track.TrackEventProvider").get().calls = calls
        val uploader = AppSession.getAppSession(2402L).trackUploader as TrackUploadManager

        // The arguments are num 5, uploadType 2 and dataType 1, as the key check below confirms.
        uploader.flushChecked(5, 2, 1)
        uploader.flushAll()
        uploader.uploadTrackBean(TrackBean("g", "e"))

        assertEquals(listOf("flushCheck", "flush", "flushWithTrackBean"), calls.map { it.first })
        // The first call carries all four values under their own keys: appId as a Long and the
        // others as Ints, since equality here depends on the boxed type.
        assertEquals(listOf<Any>(2402L, 5, 2, 1), listOf("appId", "num", "uploadType", "dataType").map { calls[0].second.get(it) })
        // flush carries only appId.
        assertEquals(setOf("appId"), calls[1].second.keySet())
        // The bean travels as a JSON string under the trackBean key.
        assertEquals("e", JSONObject(calls[2].second.getString("trackBean")!!).getString("event_id"))
    }

    @Test
    fun unknownMethodAndMissingProviderGiveNothing() {
        // The provider is created without an authority, so only the direct call is exercised; an
        // unknown method name returns null.
        val provider = Robolectric.buildContentProvider(TrackDataProvider::class.java).create().get()
        assertNull(provider.call("nope", null, Bundle().apply { putLong("appId", 2403L) }))

        // With no provider registered at the track authority in this test, insert reports false
        // and loadEvents returns null rather than an empty list.
        val dao = TrackEventDaoImpl(2404L, AppContextProvider.context)
        assertFalse(dao.insertTrackEvent(TrackEventAllNet(data = "x")))
        assertNull(dao.loadEvents(0, 10, 1, TrackEventAllNet::class.java))
    }

    class RecordingProvider : ContentProvider() {
        /**
         * Null until a test assigns a list; calls made before that are dropped.
         */
        var calls: MutableList<Pair<String, Bundle>>? = null
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
            // Records each method name with its extras; the !! assumes every recorded call passes
            // a Bundle.
            calls?.add(method to extras!!)
            return null
        }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
