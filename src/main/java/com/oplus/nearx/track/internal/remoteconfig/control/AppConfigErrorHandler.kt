/*
 * Error callback for app-config subscriptions; it logs only the throwable's message, at info
 * level, under the AppConfigControl tag.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.oplus.nearx.track.env.LogContext

internal object AppConfigErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LogContext.logger.info(
            "AppConfigControl",
            "appConfig subscribe error: ${error.message}"
        )
    }
}
