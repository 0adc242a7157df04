/*
 * Error callback for flexible app-config subscriptions; it logs only the throwable's message, at
 * info level, under the AppConfigControl tag.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.oplus.nearx.track.env.LogContext

internal object AppFlexibleConfigErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LogContext.logger.info(
            "AppConfigControl",
            "appFlexibleConfig subscribe error: ${error.message}"
        )
    }
}
