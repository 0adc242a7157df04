/*
 * Reports the device's network state from ConnectivityManager and tells a listener when the
 * default network changes. getNetworkTypeName reads the active network and encodes Wi-Fi as -101
 * or mobile as its TelephonyManager subtype. toGeneration then turns that code into a generation
 * number, which becomes a text label. isWifiNetwork works separately, matching the active
 * network's type name through getTransportType. registerNetworkListener uses a NetworkCallback on
 * API 24 and later or a CONNECTIVITY_ACTION receiver before that, and keeps whichever it creates
 * in a field so it is registered only once per process.
 */
package com.oplus.nearx.track.env

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import androidx.annotation.RequiresApi

object NetworkUtil {

    interface NetworkChangeListener {
        fun onNetworkChanged()
    }


    /**
     * Set by the first registerNetworkListener call on API 24 and later; while it is non-null,
     * later calls register nothing, so their listeners are never notified.
     */
    private var defaultCallback: DefaultNetworkCallback? = null
    /**
     * The pre-API-24 counterpart of defaultCallback, with the same register-once rule.
     */
    private var connectivityReceiver: ConnectivityReceiver? = null

    /**
     * Returns the name of the current network type: WIFI, 2G, 3G, 4G, 5G or UNKNOWN.
     */
    fun getNetworkTypeName(context: Context): String {
        // No active network, or one that is neither available nor connected, returns early before
        // the type lookup.
        if (!isNetworkConnected(context)) {
            return "UNKNOWN"
        }
        // Stays 0, which equals TelephonyManager.NETWORK_TYPE_UNKNOWN, when the active network is
        // neither Wi-Fi nor mobile or when the lookup throws, so the result falls through to
        // UNKNOWN.
        var type: Int = 0
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connectivityManager.activeNetworkInfo
            val networkType = networkInfo?.type
            LogContext.logger.debug("NetworkUtil", "getNetworkType type=[${networkInfo?.type}], subtype=[${networkInfo?.subtype}], =[${networkInfo?.subtypeName}]")
            when (networkType) {
                // -101 lies outside the mobile subtype codes; toGeneration passes it through
                // unchanged, so it misses the 1 to 4 branches below and the else branch labels it
                // WIFI.
                ConnectivityManager.TYPE_WIFI -> type = -101   // -101 marks Wi-Fi
                ConnectivityManager.TYPE_MOBILE -> {
                    // For example, an LTE subtype goes through toGeneration to 3 and is labelled
                    // 4G.
                    type = networkInfo?.subtype ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
                }
                else -> {
                }
            }

        } catch (e: Exception) {
            LogContext.logger.warn("NetworkUtil", "getNetworkType error=[${LogContext.stackTraceOf(e)}]")
        }

        return when (toGeneration(type)) {
            1 -> "2G"
            2 -> "3G"
            3 -> "4G"
            4 -> "5G"
            else -> if (type == -101) "WIFI" else "UNKNOWN"
        }
    }


    /**
     * 2 for Wi-Fi, 1 for mobile, 0 otherwise.
     */
    @SuppressLint("MissingPermission")
    private fun getTransportType(context: Context?): Int {
        // Compares the active network's typeName without regard to case; a null context, a missing
        // service or no active network all leave 0.
        var transportType = 0
        context?.let {
            val networkInfo = (it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo
            if (networkInfo != null) {
                val typeName = networkInfo.typeName
                when {
                    "WIFI".equals(typeName, true) -> transportType = 2
                    "MOBILE".equals(typeName, true) -> transportType = 1
                }
            }
        }
        return transportType
    }

    @SuppressLint("MissingPermission")
    fun isNetworkConnected(context: Context): Boolean {
        return try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val netType = connectivityManager?.activeNetworkInfo
            // A network that is available but not yet connected still counts as connected here,
            // and any exception reports false.
            netType != null && (netType.isAvailable || netType.isConnected)
        } catch (e: Exception) {
            LogContext.logger.warn("NetworkUtil", "isNetworkConnected exception")
            false
        }
    }

    fun isWifiNetwork(context: Context?): Boolean {
        return if (context == null) {
            LogContext.logger.warn("NetworkUtil", "isWifiNetwork, context is null, return it.")
            false
        } else {
            NetworkUtil.getTransportType(context) == 2
        }
    }

    fun registerNetworkListener(context: Context, connectListener: NetworkChangeListener) {
        // registerDefaultNetworkCallback exists from API 24, so older releases fall back to the
        // CONNECTIVITY_ACTION broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (defaultCallback == null) {
                defaultCallback = DefaultNetworkCallback(connectListener)
                connectivityManager?.registerDefaultNetworkCallback(defaultCallback!!)
                LogContext.logger.debug("TrackUpload", "Register ConnectivityManager")
            }
        } else {
            if (connectivityReceiver == null) {
                connectivityReceiver = ConnectivityReceiver(connectListener)
                val intentFilter = IntentFilter()
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                context.registerReceiver(connectivityReceiver, intentFilter)
                LogContext.logger.debug("TrackUpload", "Register BroadcastReceiver")
            }
        }
    }


    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    class DefaultNetworkCallback(private val listener: NetworkChangeListener?) :
        ConnectivityManager.NetworkCallback() {

        /**
         * Only a newly available default network reaches the listener; onCapabilitiesChanged and
         * onLost just log.
         */
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            LogContext.logger.debug("TrackUpload", "onAvailable is calling, The network status changes, upload data.")
            listener?.onNetworkChanged()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            LogContext.logger.debug("TrackUpload", "onCapabilitiesChanged is calling.")
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            LogContext.logger.debug("TrackUpload", "onLost is calling.")
        }
    }

    class ConnectivityReceiver constructor(private val listener: NetworkChangeListener?) :
        BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // A null context is ignored, since the isNetworkConnected call in the log below needs
            // one.
            if (context == null) {
                return
            }
            // The broadcast fires when connectivity is lost as well as when it is gained, so the
            // listener may be called while offline; the logged status shows which case it is.
            if (ConnectivityManager.CONNECTIVITY_ACTION == intent?.action) {
                LogContext.logger.debug(
                    "TrackUpload",
                    "The network status changes, upload data. NetworkConnectedStatus = ${isNetworkConnected(context)}"
                )
                listener?.onNetworkChanged()
            }
        }
    }

    /**
     * NetWork Value
     * -101 :WIFI
     * 1  :2G
     * 2  :3G
     * 3  :4G
     * 4  :5G
     * 0  :UNKNOWN
     * get generation for data NetWork type.
     */
    private fun toGeneration(type: Int): Int {
        // Local codes: Wi-Fi keeps its -101 marker and mobile generations run from 1 to 4,
        // matching the branches in getNetworkTypeName.
        val NETWORK_TYPE_WIFI = -101
        val NETWORK_TYPE_2G = 1
        val NETWORK_TYPE_3G = 2
        val NETWORK_TYPE_4G = 3
        val NETWORK_TYPE_5G = 4
        // Any subtype not listed here, and NETWORK_TYPE_UNKNOWN itself, yields 0, which
        // getNetworkTypeName labels UNKNOWN.
        return when (type) {
            NETWORK_TYPE_WIFI -> NETWORK_TYPE_WIFI
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> 0
            TelephonyManager.NETWORK_TYPE_GPRS -> NETWORK_TYPE_2G
            TelephonyManager.NETWORK_TYPE_EDGE -> NETWORK_TYPE_2G
            TelephonyManager.NETWORK_TYPE_CDMA -> NETWORK_TYPE_2G
            TelephonyManager.NETWORK_TYPE_1xRTT -> NETWORK_TYPE_2G
            TelephonyManager.NETWORK_TYPE_IDEN -> NETWORK_TYPE_2G
            TelephonyManager.NETWORK_TYPE_UMTS -> NETWORK_TYPE_3G
            TelephonyManager.NETWORK_TYPE_EVDO_0 -> NETWORK_TYPE_3G
            TelephonyManager.NETWORK_TYPE_EVDO_A -> NETWORK_TYPE_3G
            TelephonyManager.NETWORK_TYPE_HSDPA -> NETWORK_TYPE_3G
            TelephonyManager.NETWORK_TYPE_HSUPA -> NETWORK_TYPE_3G
            TelephonyManager.NETWORK_TYPE_HSPA -> NETWORK_TYPE_3G
            TelephonyManager.NETWORK_TYPE_EVDO_B -> NETWORK_TYPE_3G
            TelephonyManager.NETWORK_TYPE_HSPAP -> NETWORK_TYPE_3G
            TelephonyManager.NETWORK_TYPE_LTE -> NETWORK_TYPE_4G
            // when compares exact values, so EHRPD coming after LTE has no effect on the order of
            // matching; it maps to 3G.
            TelephonyManager.NETWORK_TYPE_EHRPD -> NETWORK_TYPE_3G
            TelephonyManager.NETWORK_TYPE_NR -> NETWORK_TYPE_5G  // 对应5g
            else -> 0
        }
    }
}
