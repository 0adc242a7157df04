package com.oplus.nearx.track.identity

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.StdId
import com.oplus.nearx.track.core.common.RunMode
import com.oplus.nearx.track.env.NetworkUtil
import com.oplus.nearx.track.env.ProcessInfo
import com.oplus.nearx.track.env.RegionHelper
import com.oplus.nearx.track.env.TrackTypeHelper
import com.oplus.nearx.track.env.mapRegion
import com.oplus.nearx.track.lifecycle.ClientVisitHelper
import com.oplus.nearx.track.ntp.NtpPacket

/**
 * The library's global state: the application context, the settings a host app may change, and
 * the start, init(context).
 */
object AppContextProvider {

    lateinit var context: Context
        private set

    @Volatile
    var isInitialized = false
        private set

    /** Region code of the device, e.g. "CN"; defaults to the system's region properties. */
    var region: String = RegionHelper.getRegion()

    var runMode: RunMode = RunMode.RELEASE

    var isDebugEnabled = false

    /** A resume at least this long after the last pause starts a new app session. */
    var sessionIntervalMillis = 30_000L

    /** The user's consent to data collection; closed until the host app opens it. */
    var isCtaOpen = false

    /** Upload host of BIZ events when remote config gives no domain. */
    var bizBackupHost = ""

    /** Upload host of TECH events when remote config gives no domain. */
    var techBackupHost = ""

    /** NTP server of the corrected clock; blank leaves the system time in use. */
    var ntpServerHost = ""

    var ntpServerPort = NtpPacket.PORT

    private var uploadProcess: Boolean? = null

    /** Work that another process hands over through the provider runs in this process. */
    private val handedOver = ThreadLocal<Boolean>()

    /**
     * Whether this process stores and uploads itself. By default only the app's main process does;
     * another process set to do it gets its own database files.
     */
    var isUploadProcessEnabled: Boolean
        get() = handedOver.get() == true || (uploadProcess ?: ProcessInfo.isMainProcess)
        set(value) {
            uploadProcess = value
        }

    private val appInfoLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { AppInfo(DefaultIdProvider(context)) }

    @Synchronized
    fun init(context: Context) {
        if (isInitialized) return
        this.context = context
        isInitialized = true
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(ActivityCallbacks)
        TrackTypeHelper.init()
        NetworkUtil.registerNetworkListener(context, object : NetworkUtil.NetworkChangeListener {
            override fun onNetworkChanged() {
                AppSessionCache.getAppIds().forEach { AppSession.getAppSession(it).trackUploader.flushBatch() }
            }
        })
    }

    internal fun <T> runHandedOver(block: () -> T): T {
        val outer = handedOver.get()
        handedOver.set(true)
        try {
            return block()
        } finally {
            handedOver.set(outer)
        }
    }

    /** Work that moves to another thread stays handed over. */
    internal fun <T> carryHandedOver(block: () -> T): () -> T =
        if (handedOver.get() == true) ({ runHandedOver(block) }) else block

    fun getSdkPackageName() = "com.oplus.nearx.track"

    fun isEnvironmentReady() = isInitialized && isCtaOpen

    fun getCloudRegion() = mapRegion(region).value

    fun getAppInfo() = appInfoLazy.value

    class AppInfo(private val idProvider: IdProvider) {
        val appIdAtInit: String = idProvider.getClientId()

        val stdId: StdId?
            get() = idProvider.getStdIdLazy()

        fun getCurrentAppId() = idProvider.getClientId()
    }

    private object ActivityCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) = ClientVisitHelper.onActivityStateChanged(1, activity)
        override fun onActivityPaused(activity: Activity) = ClientVisitHelper.onActivityPaused(activity)
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
