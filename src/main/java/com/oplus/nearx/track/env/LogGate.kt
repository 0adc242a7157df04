/*
 * Declares one yes/no check per log level, each given the tag, format string, optional throwable
 * and format arguments of the message being considered.
 */
package com.oplus.nearx.track.env

interface LogGate {
    fun isLoggableVerbose(tag: String, format: String, exception: Throwable?, vararg `object`: Any?): Boolean
    fun isLoggableDebug(tag: String, format: String, exception: Throwable?, vararg `object`: Any?): Boolean
    fun isLoggableInfo(tag: String, format: String, exception: Throwable?, vararg `object`: Any?): Boolean
    fun isLoggableWarn(tag: String, format: String, exception: Throwable?, vararg `object`: Any?): Boolean
    fun isLoggableError(tag: String, format: String, exception: Throwable?, vararg `object`: Any?): Boolean
}
