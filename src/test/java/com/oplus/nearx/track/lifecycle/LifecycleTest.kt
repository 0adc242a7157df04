/*
 * Drives the tracker's app-lifecycle and crash handling through Robolectric activities and the
 * default uncaught-exception handler, then reads the events the tracker stored. The session test
 * decrypts each stored TrackEventAllNet row and compares the event_id and event_info of its body.
 * The crash tests rely on a handler installed in @BeforeClass, before any tracker registers, so
 * the tracker's handler wraps it and the test can see which throwables are passed on.
 */
package com.oplus.nearx.track.lifecycle

import android.app.Activity
import com.oplus.nearx.track.AppTrackerRegistry
import com.oplus.nearx.track.CrashListener
import com.oplus.nearx.track.TestSupport
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.visulization_assist.ScreenView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecycleTest {

    /**
     * Decrypts every stored row of an app with TestSupport.decrypt and returns only the body
     * objects, in the order storage returns them.
     */
    private fun events(appId: Long) = TestSupport.stored(appId, TrackEventAllNet::class.java)
        .map { TestSupport.decrypt(appId, it).getJSONObject("body") }

    @Test
    fun resumeAfterTheIntervalEndsTheSessionAndStartsANewOne() {
        TestSupport.start()
        // The session interval is 300 ms. The quick resumes and pauses below stay well inside it,
        // while the 400 ms sleep exceeds it.
        AppContextProvider.sessionIntervalMillis = 300L
        AppTrackerRegistry.getTracker(2301L)
        val activity = Robolectric.buildActivity(Activity::class.java).create().start()
        val started = System.currentTimeMillis()
        // Resume, pause and resume in quick succession count as one session, so only the first
        // resume yields $app_start.
        activity.resume().pause().resume()
        activity.pause()
        // length is the longest time the app could have spent in the background, and it serves as
        // the upper bound for $backgroundSessionTime.
        val length = System.currentTimeMillis() - started
        Thread.sleep(400)
        // Resuming after 400 ms, which is longer than the interval, yields $app_exit for the old
        // session followed by a new $app_start.
        activity.resume()

        val bodies = events(2301L)
        assertEquals(listOf("\$app_start", "\$app_exit", "\$app_start"), bodies.map { it.getString("event_id") })
        val exit = bodies[1].getJSONObject("event_info")
        assertTrue(exit.getLong("\$backgroundSessionTime") in 0..length)
        assertEquals(Activity::class.java.name, bodies[2].getJSONObject("event_info").getString("\$previousScreen"))
    }

    @Test
    fun uncaughtExceptionsAreTrackedOnceAndThePreviousHandlerRuns() {
        TestSupport.start()
        AppTrackerRegistry.getTracker(2303L)
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // An exception thrown from TrackBean.fromJsonObject has library frames in its stack,
        // unlike appCrash, whose only frame is an application class.
        val crash = runCatching { TrackBean.fromJsonObject(JSONObject()) }.exceptionOrNull()!!
        val appCrash = RuntimeException("app").apply { stackTrace = arrayOf(StackTraceElement("com.example.App", "run", "App.kt", 1)) }

        // The library crash is expected to be recorded once under app id 30388 and the app crash
        // once under the default tracker. previous holds the last throwable the wrapped handler
        // received.
        handler.uncaughtException(Thread.currentThread(), crash)
        handler.uncaughtException(Thread.currentThread(), appCrash)

        assertSame(appCrash, previous)
        val crashes = crashes(30388L)
        assertEquals(1, crashes.size)
        assertTrue(crashes[0].contains("TrackBean\$Companion.fromJsonObject"))
        assertEquals(1, crashes(AppTrackerRegistry.getDefault()!!.appId).count { it.contains("com.example.App.run") })
    }

    private fun crashes(appId: Long) = events(appId).filter { it.getString("event_id") == "\$app_crash" }
        .map { it.getJSONObject("event_info").getString("\$exception") }

    @Test
    fun sdkFilterPassesOnlyLibraryFramesAndAListenerAlreadySetIsKept() {
        TestSupport.start()
        val appCrash = RuntimeException("app").apply { stackTrace = arrayOf(StackTraceElement("com.example.App", "run", "App.kt", 1)) }
        // A stack with no library frames is rejected by the filter.
        assertFalse(CrashTracker.SdkCrashFilter().shouldHandle(Thread.currentThread(), appCrash))

        val tracker = AppTrackerRegistry.getTracker(2302L)
        val installed = Thread.getDefaultUncaughtExceptionHandler()
        // Registering the tracker installs DefaultCrashListener on the default tracker.
        assertTrue(AppTrackerRegistry.getDefault()!!.getCrashListener() is CrashTracker.DefaultCrashListener)
        val own = object : CrashListener {
            override fun shouldHandle(thread: Thread, throwable: Throwable) = false
            override fun getScreenView(): ScreenView? = null
            override fun getSdkVersion() = "1"
        }
        AppTrackerRegistry.getDefault()!!.setCrashListener(own)
        // register() runs again after a custom listener was set and must keep that listener
        // instead of reinstalling the default.
        CrashTracker.register()
        assertSame(own, AppTrackerRegistry.getDefault()!!.getCrashListener())
        // Restores the default listener and the handler captured earlier, so later tests in this
        // process start from the same state.
        AppTrackerRegistry.getDefault()!!.setCrashListener(CrashTracker.DefaultCrashListener())
        Thread.setDefaultUncaughtExceptionHandler(installed)
        assertTrue(tracker.appId > 0)
    }

    companion object {
        @Volatile
        var previous: Throwable? = null

        @BeforeClass
        @JvmStatic
        fun installPreviousHandler() {
            // Records the throwable instead of ending the process, which lets the crash test check
            // what the tracker's handler forwards.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> previous = e }
        }
    }
}
