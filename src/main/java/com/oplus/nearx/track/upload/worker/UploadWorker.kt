/*
 * Runs one app's upload work on a daemon thread of its own, each action wrapped by
 * AppContextProvider.carryHandedOver and InvokeRunnable before it is scheduled. The send methods
 * post at once. The schedule methods go through postOnce, keyed by policy and data type, so a
 * repeat while the earlier task still waits or runs is dropped. Tasks call TrackUploadManager with
 * the timing or hash policy, upload one bean or flush everything, or, after a delay, ask the app's
 * remote config to update a product version.
 */
package com.oplus.nearx.track.upload.worker

import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.core.common.UploadPolicy
import com.oplus.nearx.track.env.InvokeRunnable
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.upload2.TrackUploadManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs one app's batch uploads on a background thread of its own, now or after a delay; a delayed
 * upload of a kind is scheduled once until it has run.
 */
internal class UploadWorker(private val appId: Long, private val uploader: TrackUploadManager) {

    /**
     * A single thread, so this app's tasks never run at the same time; a daemon, so it does not
     * hold the process open.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "track_upload_worker_$appId").apply { isDaemon = true }
    }

    private val pending = ConcurrentHashMap<String, ScheduledFuture<*>>()

    private fun post(delayMillis: Long = 0L, action: () -> Any?): ScheduledFuture<*> =
        executor.schedule(InvokeRunnable(AppContextProvider.carryHandedOver(action)), delayMillis, TimeUnit.MILLISECONDS)

    private fun postOnce(key: String, delayMillis: Long, action: () -> Any?) {
        // compute is atomic per key, so concurrent calls still post one task, and a future that is
        // done gets replaced. Example: scheduleUpload(5000, 1) called twice within five seconds
        // gives one flush.
        pending.compute(key) { _, future -> if (future != null && !future.isDone) future else post(delayMillis, action) }
    }

    fun sendUpload(dataType: Int) {
        post { uploader.flush(UploadPolicy.TIMING.value, dataType) }
    }

    fun scheduleUpload(delayMillis: Long, dataType: Int) {
        // The key prefixes differ, so a pending timing flush does not block a hash flush of the
        // same data type.
        postOnce("timing_$dataType", delayMillis) { uploader.flush(UploadPolicy.TIMING.value, dataType) }
    }

    fun sendNotify(dataType: Int) {
        post { uploader.flush(UploadPolicy.HASH.value, dataType) }
    }

    fun scheduleNotify(delayMillis: Long, dataType: Int) {
        postOnce("hash_$dataType", delayMillis) { uploader.flush(UploadPolicy.HASH.value, dataType) }
    }

    fun sendTrackBean(trackBean: TrackBean) {
        post { uploader.uploadWithTrackBean(trackBean) }
    }

    fun sendFlush() {
        post { uploader.flushAll() }
    }

    /**
     * After the delay, the app's remote config checks the product for an update to the version the
     * gateway reported.
     */
    fun uploadRemoteConfig(code: Int, delayMillis: Long, productId: String, version: Int) {
        post(delayMillis) {
            LogContext.logger.info("UploadWorker", "appId=[$appId] code=[$code] product=[$productId] version=[$version] check update")
            AppSession.getAppSession(appId).remoteConfigManager.updateProductVersion(productId, version)
        }
    }
}
