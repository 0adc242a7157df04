/*
 * Resolves the name of the current process and caches it, trying four sources in turn until one
 * gives a non-empty name. The order is Application.getProcessName on API 28 and above,
 * ActivityThread.currentProcessName by reflection, /proc/<pid>/cmdline, and then the
 * ActivityManager list of running processes, which falls back to the package name. Each source
 * catches its own errors, so a failure only moves the lookup on to the next source. isMainProcess
 * and getSimpleProcessName both build on getProcessName.
 */
package com.oplus.nearx.track.env

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import com.heytap.common.util.default
import com.oplus.nearx.track.identity.AppContextProvider
import java.io.BufferedReader
import java.io.FileReader

/**
 * The helper of process info.
 */
object ProcessInfo {

    /** 缓存主进程状态 */
    val isMainProcess: Boolean by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Secondary processes are named like "com.app:push", so only the process whose name equals
        // the package name counts as main. PUBLICATION lets concurrent first reads each compute
        // the value, and the first stored result is kept.
        AppContextProvider.context.packageName == getProcessName()
    }

    /** 当前运行的进程名称 */
    @Volatile
    private var processName: String = ""

    private fun queryRunningProcessName(): String {
        // 默认返回应用包名
        try {
            val pid = android.os.Process.myPid()
            val am = AppContextProvider.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.runningAppProcesses.forEach {
                if (it.pid == pid) {
                    return it.processName
                }
            }
        } catch (t: Throwable) {
        }
        // Reached when the process list call throws or when no entry matches this pid.
        return AppContextProvider.context.packageName
    }

    private fun getProcessNameFromActivityThread(): String {
        var processName = ""
        try {
            // 通过 ActivityThread 获取
            val clazz = Class.forName("android.app.ActivityThread", false, Application::class.java.classLoader)
            val method = clazz.getDeclaredMethod("currentProcessName")
            method.isAccessible = true
            val result = method.invoke(null)
            if (result is String) {
                processName = result
            }
        } catch (t: Throwable) {
        }
        if (processName.isEmpty()) {
            LogContext.logger.info("TrackExt", "ProcessName get by Cmd is $processName")
        }
        return processName
    }

    private fun getProcessNameFromApplication(): String? {
        // 通过 Application 方式获取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = Application.getProcessName()
            if (null != processName) {
                LogContext.logger.info("TrackExt", "ProcessName get by Application is $processName")
                return processName
            }
        }
        return null
    }

    private fun getProcessNameFromCmdline(): String {
        var processName = ""
        try {
            val pid = android.os.Process.myPid().toString()
            processName = BufferedReader(FileReader("/proc/$pid/cmdline")).use {
                it.readLine()?.trim { it <= ' ' }
            } ?: ""
        } catch (e: Exception) {
        }
        if (processName.isEmpty()) {
            LogContext.logger.info("TrackExt", "ProcessName get by Cmd is $processName")
        }
        return processName
    }

    fun getSimpleProcessName(): String {
        val processName = getProcessName()
        return try {
            val index = processName.indexOf(":").default()
            // For example, "com.app:push:a" has its first colon at index 7, which gives "push:a"
            // and then "push_a". A name with no colon (index -1) or with a leading colon is
            // returned whole.
            if (index > 0) {
                val substring = processName.substring(index + 1)
                substring.replace(":".toRegex(), "_")
            } else {
                processName
            }
        } catch (t: Throwable) {
            processName
        }
    }

    fun getProcessName(): String {
        if (processName.isNotEmpty()) {
            return processName
        }
        processName = getProcessNameFromApplication() ?: ""
        if (processName.isEmpty()) {
            processName = getProcessNameFromActivityThread()
        }
        if (processName.isEmpty()) {
            processName = getProcessNameFromCmdline()
        }
        if (processName.isEmpty()) {
            val runningProcessName = queryRunningProcessName()
            LogContext.logger.info("TrackExt", "get ProcessName by runningAppProcesses is $runningProcessName")
            processName = runningProcessName
        }
        return processName
    }
}
