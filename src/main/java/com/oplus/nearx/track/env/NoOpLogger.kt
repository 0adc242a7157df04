/*
 * A LogGate that gives the same answer for all five levels and ignores every argument. Its
 * constructor is private, so the companion's instance is the only way to get one.
 */
package com.oplus.nearx.track.env

class NoOpLogger private constructor() : LogGate {
    /**
     * Private and never reassigned within the class, so every check returns false.
     */
    private var enabled = false

    override fun isLoggableVerbose(tag: String, format: String, exception: Throwable?, vararg obj: Any?): Boolean {
        return enabled
    }

    override fun isLoggableDebug(tag: String, format: String, exception: Throwable?, vararg obj: Any?): Boolean {
        return enabled
    }

    override fun isLoggableInfo(tag: String, format: String, exception: Throwable?, vararg obj: Any?): Boolean {
        return enabled
    }

    override fun isLoggableWarn(tag: String, format: String, exception: Throwable?, vararg obj: Any?): Boolean {
        return enabled
    }

    override fun isLoggableError(tag: String, format: String, exception: Throwable?, vararg obj: Any?): Boolean {
        return enabled
    }

    companion object {
        val instance = NoOpLogger()
    }
}
