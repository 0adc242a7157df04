/*
 * Stand-in for the device-id service SDK (not served by any registry): always supported, with a
 * duid and an ouid each made once on the device and kept.
 */
package stdid.sdk

import android.content.Context
import java.util.UUID

object StdIDSDK {

    fun init(context: Context) {}

    fun isSupported() = true

    fun getDuid(context: Context) = keptId(context, "duid")

    fun getOUIDStatus(context: Context) = true

    fun getOuid(context: Context) = keptId(context, "ouid")

    fun release(context: Context) {}

    @Synchronized
    private fun keptId(context: Context, key: String): String {
        val prefs = context.getSharedPreferences("std_id_sdk", Context.MODE_PRIVATE)
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString(key, it).apply()
        }
    }
}
