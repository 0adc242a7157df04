/*
 * Each app gets its own single-thread executor, so that app's realtime uploads run one at a time
 * in submission order. The threads are daemons.
 */
package com.oplus.nearx.track.core.upload.worker

import com.oplus.nearx.track.core.common.UploadPolicy
import com.oplus.nearx.track.env.InvokeRunnable
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.upload2.TrackUploadManager
import java.util.concurrent.Executors

/**
 * Runs one app's realtime uploads on a background thread of its own.
 */
internal class RealtimeUploadWorker(appId: Long, private val uploader: TrackUploadManager) {

    private val executor = Executors.newSingleThreadExecutor {
        Thread(it, "track_realtime_worker_$appId").apply { isDaemon = true }
    }

    fun flushRealtime(dataType: Int) {
        // carryHandedOver keeps the caller's handed-over state on the worker thread, so the upload
        // sees the same isUploadProcessEnabled value that the caller did.
        executor.execute(InvokeRunnable(AppContextProvider.carryHandedOver { uploader.flush(UploadPolicy.REALTIME.value, dataType) }))
    }

    fun uploadRealtimeTrackBean(trackBean: TrackBean) {
        executor.execute(InvokeRunnable(AppContextProvider.carryHandedOver { uploader.uploadWithTrackBean(trackBean) }))
    }
}
