/*
 * Stand-in for the ClientId SDK (not served by any registry): a local id and a client id, each made
 * once on the device and kept in the SDK's preferences.
 */
package com.heytap.baselib.utils

import android.content.Context
import java.util.UUID

object ClientIdUtils {

    @Synchronized
    private fun keptId(context: Context, key: String): String {
        val prefs = context.getSharedPreferences("client_id_sdk", Context.MODE_PRIVATE)
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(key, it).apply()
        }
    }

    fun buildIdMap(context: Context): Map<String, Any?> = mapOf("localId" to keptId(context, "localId"))

    fun getClientId(context: Context): String = keptId(context, "clientId")
}
