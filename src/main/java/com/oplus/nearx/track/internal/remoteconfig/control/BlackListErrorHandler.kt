/*
 * Error callback for black-list subscriptions; it logs only the throwable's message, at info
 * level, under the AppConfigControl tag.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.oplus.nearx.track.env.LogContext

internal object BlackListErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LogContext.logger.info(
            "AppConfigControl",
            "blackEntity subscribe error: ${error.message}"
        )
    }
}
