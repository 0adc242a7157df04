package com.oplus.nearx.track.internal.remoteconfig.control

import com.oplus.nearx.track.env.LogContext

/**
 * Logs event rule subscription errors at info level and rethrows nothing.
 */
internal object EventRuleErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        LogContext.logger.info(
            "AppConfigControl",
            "eventRuleEntity subscribe error: ${error.message}"
        )
    }
}
