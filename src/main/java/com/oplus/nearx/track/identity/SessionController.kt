package com.oplus.nearx.track.identity

import com.oplus.nearx.track.lifecycle.ClientVisitHelper
import com.oplus.nearx.track.lifecycle.SessionState

/**
 * Starts app sessions; the session that ends becomes the background session.
 */
internal object SessionController {
    fun newSession() {
        SessionState.startNew(System.currentTimeMillis(), ClientVisitHelper.lastPauseTime)
    }
}
