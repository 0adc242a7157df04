/*
 * Keeps one instance per module id in a concurrent map. get creates the instance on first use and
 * ignores the context; all() lets the crash handler visit every module.
 */
package com.oplus.nearx.track

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the crash listener of one module (app id); CrashInterceptor asks every module's listener.
 */
class TaskScheduler private constructor(val moduleId: Long) {

    /**
     * Volatile, so the crashing thread sees the latest listener set.
     */
    @Volatile
    var crashListener: CrashListener? = null
        private set

    fun setCrashListener(listener: CrashListener?) {
        crashListener = listener
    }

    companion object {
        private val schedulers = ConcurrentHashMap<Long, TaskScheduler>()

        @Suppress("UNUSED_PARAMETER")
        fun get(context: Context, moduleId: Long): TaskScheduler =
            schedulers.getOrPut(moduleId) { TaskScheduler(moduleId) }

        internal fun all(): Collection<TaskScheduler> = schedulers.values
    }
}
