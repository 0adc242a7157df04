package com.yandex.metrica.impl.telephony

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Calls a system service without letting a missing service or a failing call escape.
 */
object SafeServiceCaller {

    /** The block's result on the named service, or null on any failure. */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T, R> call(block: (T) -> R, context: Context, serviceName: String, description: String, typeName: String): R? = try {
        (context.getSystemService(serviceName) as T?)?.let(block)
    } catch (t: Throwable) {
        Log.w("SafeServiceCaller", "$description with $typeName failed: $t")
        null
    }

    @JvmStatic
    fun isApiAchieved(api: Int) = Build.VERSION.SDK_INT >= api
}
