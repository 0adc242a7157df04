/*
 * Decides when a visit counts as a new session and emits the matching preset events.
 * onActivityPaused records the pause time and the paused screen's name. When
 * onActivityStateChanged gets state 1, it compares the current time with that pause time and, if
 * the gap reaches the session interval, opens a new session, sends $app_exit when a background
 * session exists, and then sends $app_start. The fields live on a process-wide object, so
 * previousScreen only holds a name once a pause has run before the next start.
 */
package com.oplus.nearx.track.lifecycle

import android.app.Activity
import com.oplus.nearx.track.AppTrackerRegistry
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.env.TrackJsonBuilder
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.identity.SessionController
import com.oplus.nearx.track.screen.ScreenInfo
import org.json.JSONObject
import kotlin.math.abs

internal object ClientVisitHelper {

    private var lastEventTime = 0L
    /**
     * Stays 0 until the first pause, so the first state-1 gap is the whole current time.
     */
    var lastPauseTime = 0L
        private set
    private var previousScreen: String? = null

    fun resetSession() {
        SessionState.reset()
    }

    fun onActivityStateChanged(state: Int, activity: Activity) {
        lastEventTime = System.currentTimeMillis()
        when (state) {
            1 -> {
                // 条件满足才 -> 创建
                if (abs(lastEventTime - lastPauseTime) >= AppContextProvider.sessionIntervalMillis) {
                    SessionController.newSession()
                    // The exit event is sent before the start event, so it is tracked first.
                    if (SessionState.hasBackgroundSession()){
                        sendAppExit()
                    }
                    sendAppStart(activity)
                }
            }
        }
    }

    fun onActivityPaused(activity: Activity) {
        lastPauseTime = System.currentTimeMillis()
        previousScreen = ScreenInfo.getScreenName(activity)
    }

    private fun sendAppExit() {
        // With no default tracker, nothing is built or tracked.
        AppTrackerRegistry.getDefault()?.let {
            LogContext.logger.debug("ClientVisitHelper", "client exit, create a track event")
            val currentObj = JSONObject()
            currentObj.put("\$backgroundSessionId", SessionState.getBackgroundSessionId())
            currentObj.put("\$backgroundSessionTime", SessionState.getBackgroundSessionTime())
            currentObj.put("\$ExitReaSon", SessionState.getExitReason())
            it.track("\$preset_event", "\$app_exit", currentObj)
        }
    }

    private fun sendAppStart(activity: Activity) {
        AppTrackerRegistry.getDefault()?.let {
            val currentScreen = ScreenInfo.getScreenName(activity)
            val currentScreenView = ScreenInfo.getScreenView(activity)
            LogContext.logger.debug("ClientVisitHelper", "client start, start a track event, currentScreen=[$currentScreen]")
            val currentObj = JSONObject()
            // Before any pause this is null, and JSONObject.put with null leaves the key out.
            currentObj.put("\$previousScreen", previousScreen)
            currentObj.put("\$currentScreen", currentScreen)
            currentObj.put("\$ExitReaSon", SessionState.getExitReason())
            TrackJsonBuilder.copyAnnotatedFields(currentScreenView, currentObj)
            it.track("\$preset_event", "\$app_start", currentObj)
        }
    }

}
