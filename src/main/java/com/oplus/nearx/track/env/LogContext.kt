package com.oplus.nearx.track.env

import android.util.Log
import com.oplus.nearx.track.identity.AppContextProvider

/**
 * The library's logger over android.util.Log. A level is written when debug logging is on or when
 * the gate allows it; the default gate, NoOpLogger, allows nothing.
 */
class LogContext(private val gate: LogGate = NoOpLogger.instance) {

    fun debug(tag: String, msg: String, t: Throwable? = null) {
        if (AppContextProvider.isDebugEnabled || gate.isLoggableDebug(tag, msg, t)) Log.d(tag, msg, t)
    }

    fun info(tag: String, msg: String, t: Throwable? = null) {
        if (AppContextProvider.isDebugEnabled || gate.isLoggableInfo(tag, msg, t)) Log.i(tag, msg, t)
    }

    fun warn(tag: String, msg: String, t: Throwable? = null) {
        if (AppContextProvider.isDebugEnabled || gate.isLoggableWarn(tag, msg, t)) Log.w(tag, msg, t)
    }

    fun error(tag: String, msg: String, t: Throwable? = null) {
        if (AppContextProvider.isDebugEnabled || gate.isLoggableError(tag, msg, t)) Log.e(tag, msg, t)
    }

    companion object {
        val logger = LogContext()

        fun stackTraceOf(t: Throwable): String = Log.getStackTraceString(t)
    }
}
