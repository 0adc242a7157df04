/*
 * Checks NetworkUtil against a shadowed ConnectivityManager. setActive installs an active network
 * with a chosen type, subtype, availability and state. The tests cover type names, when a network
 * counts as connected or Wi-Fi, and that only the first network listener gets registered.
 */
package com.oplus.nearx.track.env

import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.telephony.TelephonyManager as T
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NetworkUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * The detailed state is always IDLE, so only availability and state vary between cases.
     */
    private fun setActive(type: Int, subtype: Int = 0, available: Boolean = true, state: State = State.CONNECTED) =
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.IDLE, type, subtype, available, state).apply {
            // the framework's type name, which the shadow's factory leaves out
            ReflectionHelpers.setField(this, "mTypeName", if (type == TYPE_WIFI) "WIFI" else "MOBILE")
        })

    @Test
    fun typeNameConnectionAndWifi() {
        setActive(TYPE_WIFI)
        // The name comes from the mTypeName set in setActive.
        assertEquals("WIFI", NetworkUtil.getNetworkTypeName(app))
        assertTrue(NetworkUtil.isNetworkConnected(app))
        assertTrue(NetworkUtil.isWifiNetwork(app))

        // Mobile subtypes map to a generation; IWLAN has none and gives UNKNOWN.
        mapOf(T.NETWORK_TYPE_EDGE to "2G", T.NETWORK_TYPE_EHRPD to "3G", T.NETWORK_TYPE_LTE to "4G",
            T.NETWORK_TYPE_NR to "5G", T.NETWORK_TYPE_IWLAN to "UNKNOWN").forEach { (subtype, name) ->
            setActive(TYPE_MOBILE, subtype)
            assertEquals(name, NetworkUtil.getNetworkTypeName(app))
        }
        // After the loop the active network is mobile, so it is not Wi-Fi.
        assertFalse(NetworkUtil.isWifiNetwork(app))

        setActive(TYPE_MOBILE, T.NETWORK_TYPE_LTE, state = State.CONNECTING)
        assertTrue(NetworkUtil.isNetworkConnected(app)) // available is enough
        setActive(TYPE_MOBILE, T.NETWORK_TYPE_LTE, available = false, state = State.DISCONNECTED)
        assertFalse(NetworkUtil.isNetworkConnected(app))
        // A disconnected network gives UNKNOWN even with an LTE subtype.
        assertEquals("UNKNOWN", NetworkUtil.getNetworkTypeName(app))
        cm.setActiveNetworkInfo(null)
        assertFalse(NetworkUtil.isNetworkConnected(app))
        // With no active network, it is neither connected nor Wi-Fi.
        assertFalse(NetworkUtil.isWifiNetwork(app))
    }

    @Test
    fun listenerIsRegisteredOnceAndToldOfNewNetworks() {
        val calls = mutableListOf<String>()
        fun listener(name: String) = object : NetworkUtil.NetworkChangeListener {
            override fun onNetworkChanged() { calls += name }
        }
        NetworkUtil.registerNetworkListener(app, listener("first"))
        // The second registration is ignored: one callback is registered, and a new network
        // reaches only the first listener.
        NetworkUtil.registerNetworkListener(app, listener("second"))
        cm.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        assertEquals(listOf("first"), calls)
    }
}
