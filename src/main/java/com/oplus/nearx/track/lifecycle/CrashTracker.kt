/*
 * Sets up crash reporting. ExceptionRecorder turns each CrashEntity into a $app_crash preset event
 * on the tracker for that entity's module. register also gives the default tracker a listener that
 * accepts every crash, but only if it has none yet. It hands TaskScheduler a filter that only
 * handles throwables whose stack trace text names the track package.
 */
package com.oplus.nearx.track.lifecycle

import com.oplus.nearx.track.AppTrackerRegistry
import com.oplus.nearx.track.CrashInterceptor
import com.oplus.nearx.track.CrashListener
import com.oplus.nearx.track.TaskScheduler
import com.oplus.nearx.track.crash.CrashEntity
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.env.PhoneInfo
import com.oplus.nearx.track.env.TrackJsonBuilder
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.visulization_assist.ScreenView
import org.json.JSONObject

internal object CrashTracker {

    fun register() {
        CrashInterceptor.register(ExceptionRecorder())
        AppTrackerRegistry.getDefault()?.let {
            // A listener that is already set is kept, not replaced.
            if (it.getCrashListener() == null) {
                it.setCrashListener(DefaultCrashListener())
            }
        }
        TaskScheduler.get(AppContextProvider.context, 30388L)
            .setCrashListener(SdkCrashFilter())
    }

    class ExceptionRecorder : CrashInterceptor() {
        override fun onCrash(entity: CrashEntity): Boolean {
            val appTracker = AppTrackerRegistry.getTracker(entity.moduleId)
            val currentObj = JSONObject()
            TrackJsonBuilder.copyAnnotatedFields(entity, currentObj)
            appTracker.track("\$preset_event", "\$app_crash", currentObj)
            LogContext.logger.debug("TrackCrash", "recordException----->${entity.exception}")
            return true
        }
    }

    class SdkCrashFilter : CrashListener {
        override fun shouldHandle(t: Thread, e: Throwable): Boolean {
            // Plain substring match on the full stack trace text.
            return LogContext.stackTraceOf(e).contains("com.oplus.nearx.track")
        }

        override fun getScreenView(): ScreenView? = null

        override fun getSdkVersion(): String = "3.4.13"
    }

    class DefaultCrashListener : CrashListener {
        /**
         * Accepts every thread and throwable, and reports the app's versionCode as its version.
         */
        override fun shouldHandle(t: Thread?, e: Throwable?): Boolean = true
        override fun getScreenView(): ScreenView? = null
        override fun getSdkVersion(): String = PhoneInfo.versionCode.toString()
    }
}
