/*
 * Logs an IllegalArgumentException built from the message when the condition is false, without
 * throwing it, so callers continue.
 */
package com.oplus.nearx.track.env

internal object Preconditions {
    fun check(value: Boolean, message: Any) {
        if (!value) {
            val throwable = IllegalArgumentException(message.toString())
            LogContext.logger.error(
                "Preconditions",
                throwable.localizedMessage,
                throwable
            )
        }
    }
}
