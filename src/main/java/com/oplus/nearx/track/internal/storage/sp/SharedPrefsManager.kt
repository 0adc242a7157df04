/*
 * Wraps a single lazily created preferences file, track_sdk_prefs, opened through CommonUtil's
 * device-protected context. AppContextProvider.context is read only on the first getInstance call.
 */
package com.oplus.nearx.track.internal.storage.sp

import android.content.Context
import android.content.SharedPreferences
import com.oplus.nearx.track.env.CommonUtil
import com.oplus.nearx.track.identity.AppContextProvider

/**
 * The library's preferences, in device-protected storage where the device encrypts per file.
 */
class SharedPrefsManager private constructor(private val prefs: SharedPreferences) {

    fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)

    fun putString(key: String, value: String) {
        // apply writes asynchronously: getString sees the value at once, but it may reach disk
        // later.
        prefs.edit().putString(key, value).apply()
    }

    fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)

    companion object {
        // The synchronized lazy makes concurrent first calls build only one instance.
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SharedPrefsManager(
                CommonUtil.getDeviceProtectedContext(AppContextProvider.context)
                    .getSharedPreferences("track_sdk_prefs", Context.MODE_PRIVATE)
            )
        }

        fun getInstance(): SharedPrefsManager = instanceLazy.value
    }
}
