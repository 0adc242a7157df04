/*
 * Stand-in for the cloud config SDK's schedulers: where subscribers hear of values.
 */
package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class Scheduler private constructor(private val executor: Executor) {

    fun execute(task: Runnable) = executor.execute(task)

    companion object {
        private val background = Scheduler(Executors.newSingleThreadExecutor { Thread(it, "cloud_config_background").apply { isDaemon = true } })

        internal val immediate = Scheduler { it.run() }

        fun background() = background
    }
}
