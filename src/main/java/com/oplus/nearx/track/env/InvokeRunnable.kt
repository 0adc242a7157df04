package com.oplus.nearx.track.env

/**
 * Runnable that invokes the given function.
 *
 */
internal class InvokeRunnable(private val action: () -> Any?) : Runnable {

    /**
     * The action's return value is discarded, and any exception it throws reaches the thread
     * running this.
     */
    override fun run() {
        action.invoke()
    }
}
