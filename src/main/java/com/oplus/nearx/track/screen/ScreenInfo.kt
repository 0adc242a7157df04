/*
 * Names an activity's screen by its fully qualified class name and pairs that name with its title,
 * using an empty string when the title is null.
 */
package com.oplus.nearx.track.screen

import android.app.Activity
import com.oplus.nearx.visulization_assist.ScreenView

/**
 * Names the screens that activities show.
 */
internal object ScreenInfo {
    fun getScreenName(activity: Activity): String = activity.javaClass.name

    fun getScreenView(activity: Activity) = ScreenView(getScreenName(activity), activity.title?.toString() ?: "")
}
