package com.oplus.nearx.track.provider2

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.oplus.nearx.track.env.LogContext

/**
 * Hands a call to the library's provider in the process that does the work. A missing provider or
 * a failed call is only logged, and gives null.
 */
internal object ProviderCall {
    fun call(context: Context, uri: Uri, method: String, appId: Long, extras: Bundle.() -> Unit = {}): Bundle? = try {
        context.contentResolver.call(uri, method, null, Bundle().apply {
            putLong("appId", appId)
            extras()
        })
    } catch (t: Throwable) {
        LogContext.logger.error("TrackProvider", "appId=[$appId] call $method on $uri failed: $t")
        null
    }
}
