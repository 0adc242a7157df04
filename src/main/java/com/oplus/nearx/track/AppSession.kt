package com.oplus.nearx.track

import com.oplus.nearx.track.balance.BalanceTracker
import com.oplus.nearx.track.identity.AppSessionCache
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.sp.SharedPrefsManager
import com.oplus.nearx.track.provider.db.CommonDbManager
import com.oplus.nearx.track.provider.db.TrackDbManager
import com.oplus.nearx.track.upload2.TrackUploadManager
import com.oplus.nearx.track.upload2.TrackUploader
import java.security.SecureRandom

/**
 * Everything one app id owns: its database, remote config, uploader and completeness tracker.
 */
class AppSession(val appId: Long) {

    val remoteConfigManager = RemoteConfigManager(appId)

    internal val trackDbManager = TrackDbManager(appId)

    internal val trackUploader: TrackUploader =
        TrackUploadManager(appId, trackDbManager.getTrackDataDao(), remoteConfigManager)

    private val balanceTrackerLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
        BalanceTracker(appId, trackDbManager.getBalanceDataDao(), remoteConfigManager)
    }

    fun getBalanceTracker() = balanceTrackerLazy.value

    /**
     * The AES key of this app's stored events, made once and kept.
     */
    @Synchronized
    fun getAppSecret(): String {
        val key = "app_secret_$appId"
        return SharedPrefsManager.getInstance().getString(key, null)
            ?: ByteArray(8).also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
                .also { SharedPrefsManager.getInstance().putString(key, it) }
    }

    /**
     * Hands the callback this app's config, created on first use.
     */
    fun getAppConfig(callback: (AppConfig) -> Unit) {
        val dao = CommonDbManager.getCommonDao()
        val appConfig = dao.queryAppConfig(appId)
            ?: AppConfig(appId = appId).also { dao.insertAppConfig(it) }
        callback(appConfig)
    }

    companion object {
        fun getAppSession(appId: Long): AppSession = AppSessionCache.getSession(appId)

        /** The session of the default tracker, if there is one. */
        fun currentSession(): AppSession? = AppTrackerRegistry.getDefault()?.let { getAppSession(it.appId) }
    }
}
