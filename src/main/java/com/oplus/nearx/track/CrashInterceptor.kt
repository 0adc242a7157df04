/*
 * Links uncaught exceptions to the modules that track them. register wraps the default handler. On
 * each uncaught exception it asks every TaskScheduler's crash listener, hands the interceptor a
 * CrashEntity for each module that accepts, then passes the exception on to the handler that was
 * installed before.
 */
package com.oplus.nearx.track

import com.oplus.nearx.track.crash.CrashEntity
import com.oplus.nearx.track.env.LogContext

/**
 * Receives the uncaught exceptions that a module's crash listener accepts.
 */
abstract class CrashInterceptor {

    abstract fun onCrash(entity: CrashEntity): Boolean

    companion object {
        /**
         * Installs the default uncaught-exception handler; the handler that was there before still
         * runs after it.
         */
        fun register(interceptor: CrashInterceptor) {
            // Read at registration, so each call to register chains onto whatever handler is
            // current then.
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                TaskScheduler.all().forEach { scheduler ->
                    try {
                        val listener = scheduler.crashListener
                        if (listener != null && listener.shouldHandle(thread, throwable)) {
                            interceptor.onCrash(
                                CrashEntity(
                                    scheduler.moduleId,
                                    LogContext.stackTraceOf(throwable),
                                    listener.sdkVersion,
                                    listener.screenView?.screenName
                                )
                            )
                        }
                    } catch (t: Throwable) {
                        LogContext.logger.error("TrackCrash", "module ${scheduler.moduleId} crash not recorded: $t")
                    }
                }
                // Runs after every module has been asked, whether or not any of them accepted the
                // exception.
                previous?.uncaughtException(thread, throwable)
            }
        }
    }
}
