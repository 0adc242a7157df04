/*
 * Tests call start before anything else, so the library has an application and an active network
 * of the chosen type. server gives a mock host that answers with scripted bodies, and stored with
 * decrypt read back what an app saved, using that app's secret. waitUntil lets tests wait for
 * results that appear later.
 */
package com.oplus.nearx.track

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.oplus.nearx.track.env.AesUtils
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventEntity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The start as a host app makes it, on a connected network, and the upload server on 127.0.0.1. */
object TestSupport {
    fun start(type: Int = ConnectivityManager.TYPE_WIFI) {
        AppContextProvider.init(RuntimeEnvironment.getApplication())
        setNetwork(type)
    }

    fun setNetwork(type: Int) {
        val cm = AppContextProvider.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
        // The shadow factory leaves the type name unset, so it is set by reflection; the retry
        // test expects it as net_type WIFI.
        NetworkInfo::class.java.getDeclaredField("mTypeName").apply { isAccessible = true }
            .set(info, if (type == ConnectivityManager.TYPE_WIFI) "WIFI" else "MOBILE")
        shadowOf(cm).setActiveNetworkInfo(info)
    }

    /**
     * Each body becomes one queued response with the same code, served in the order given.
     */
    fun server(vararg bodies: String, code: Int = 200) = MockWebServer().apply {
        bodies.forEach { enqueue(MockResponse().setResponseCode(code).setBody(it)) }
        start()
    }

    fun stored(appId: Long, clazz: Class<out TrackEventEntity>): List<TrackEventEntity> =
        AppSession.getAppSession(appId).trackDbManager.getTrackDataDao().loadEvents(0, 1000, 1, clazz)!!

    fun decrypt(appId: Long, entity: TrackEventEntity) =
        JSONObject(AesUtils.decryptAuto(entity.data, AppSession.getAppSession(appId).getAppSecret(), entity.encryptType)!!)

    /**
     * Polls every 20 ms and tests the condition at least once, even with a zero timeout. It
     * returns false only after the deadline has passed; for example, 5000 ms allows about 250
     * polls.
     */
    fun waitUntil(timeoutMillis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
        return true
    }
}
