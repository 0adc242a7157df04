package com.oplus.nearx.track.lifecycle

import java.util.UUID

/**
 * The current app session and the one that ended before it (the background session).
 */
internal object SessionState {
    private var sessionId: String? = null
    private var sessionStart = 0L
    private var backgroundSessionId: String? = null
    private var backgroundSessionTime = 0L
    private var exitReason = ""

    /** The session that ends lasted from its start to its last pause. */
    @Synchronized
    fun startNew(now: Long, lastPause: Long) {
        backgroundSessionId = sessionId
        backgroundSessionTime = if (sessionId == null) 0L else lastPause - sessionStart
        exitReason = if (sessionId == null) "" else "session_timeout"
        sessionId = UUID.randomUUID().toString()
        sessionStart = now
    }

    @Synchronized
    fun reset() {
        sessionId = null
        sessionStart = 0L
        backgroundSessionId = null
        backgroundSessionTime = 0L
        exitReason = ""
    }

    fun hasBackgroundSession() = backgroundSessionId != null

    fun getBackgroundSessionId() = backgroundSessionId

    fun getBackgroundSessionTime() = backgroundSessionTime

    fun getExitReason() = exitReason
}
