/*
 * Routes track event uploads for one appId, running them in this process or forwarding them to the
 * upload process through content resolver calls on the track event provider. Most entry points
 * check AppContextProvider.isUploadProcessEnabled; when it is false, the request is packed into a
 * Bundle and sent as flush, flushCheck or flushWithTrackBean. Queued events go to the realtime
 * worker or the UploadWorker, whose immediate or delayed notifications depend on comparing pending
 * counts with remote config thresholds. Explicit flushes build one TrackEventUploadTask per upload
 * policy and network type, adding the Wi-Fi tasks only when the device is on Wi-Fi.
 */
package com.oplus.nearx.track.upload2

import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.core.common.NetType
import com.oplus.nearx.track.core.common.UploadPolicy
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.env.NetworkUtil
import com.oplus.nearx.track.env.ProcessInfo
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.provider2.TrackEventProviderUri
import com.oplus.nearx.track.core.upload.worker.RealtimeUploadWorker
import com.oplus.nearx.track.upload.worker.UploadWorker
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.internal.storage.db.app.track.dao.TrackEventDao

/**
 * appId scopes every task, log line and remote call; trackEventDao and remoteConfigManager are
 * only passed through to the upload tasks.
 */
internal class TrackUploadManager(
    private val appId: Long,
    private val trackEventDao: TrackEventDao,
    private val remoteConfigManager: RemoteConfigManager
) : TrackUploader {
    /**
     * Both workers receive this manager as their TrackUploader.
     */
    val batchUploader: UploadWorker = UploadWorker(appId, this)
    private val realtimeUploader: RealtimeUploadWorker = RealtimeUploadWorker(appId, this)
    private val context = AppContextProvider.context

    /**
     * Returns true when uploads may run in this process; otherwise it forwards a plain flush
     * through the provider and returns false, so the caller stops without uploading locally.
     */
    private fun checkUploadProcess(): Boolean {
        if (!AppContextProvider.isUploadProcessEnabled) {
            LogContext.logger.info(
                "TrackUploadManager",
                "appId=[$appId] not allow upload in this process, it will be execute in main process"
            )
            //执行跨进程 flushRemote
            flushRemote(appId)
            return false
        }
        return true
    }

    /**
     * Flushes one data type: realtime first, then timing and hash tasks for any network; the
     * Wi-Fi-only timing and hash tasks are skipped on other networks.
     */
    private fun flushByType(dataType: Int) {
        realtimeUploader.flushRealtime(dataType)
        uploadTimingAllNet(dataType)
        uploadHashAllNet(dataType)
        if (NetworkUtil.isWifiNetwork(AppContextProvider.context)) {
            uploadTimingWifi(dataType)
            uploadHashWifi(dataType)
        }
    }

    /**
     * Each upload helper builds a new TrackEventUploadTask for one policy and network type and
     * starts it at once; the helpers differ only in those two arguments.
     */
    private fun uploadHashAllNet(dataType: Int) {
        TrackEventUploadTask(
            appId = appId,
            uploadType = UploadPolicy.HASH.value,
            dataType = dataType,
            netType = NetType.NET_TYPE_ALL_NET,
            trackEventDao = trackEventDao,
            remoteConfigManager = remoteConfigManager
        ).startUpload()
    }

    private fun uploadHashWifi(dataType: Int) {
        TrackEventUploadTask(
            appId = appId,
            uploadType = UploadPolicy.HASH.value,
            dataType = dataType,
            netType = NetType.NET_TYPE_WIFI,
            trackEventDao = trackEventDao,
            remoteConfigManager = remoteConfigManager
        ).startUpload()
    }

    /**
     * Realtime has only an all-network task, used by flush; the other flush paths empty realtime
     * through the realtime worker instead.
     */
    private fun uploadRealtimeAllNet(dataType: Int) {
        TrackEventUploadTask(
            appId = appId,
            uploadType = UploadPolicy.REALTIME.value,
            dataType = dataType,
            netType = NetType.NET_TYPE_ALL_NET,
            trackEventDao = trackEventDao,
            remoteConfigManager = remoteConfigManager
        ).startUpload()
    }

    private fun uploadTimingAllNet(dataType: Int) {
        TrackEventUploadTask(
            appId = appId,
            uploadType = UploadPolicy.TIMING.value,
            dataType = dataType,
            netType = NetType.NET_TYPE_ALL_NET,
            trackEventDao = trackEventDao,
            remoteConfigManager = remoteConfigManager
        ).startUpload()
    }

    private fun uploadTimingWifi(dataType: Int) {
        TrackEventUploadTask(
            appId = appId,
            uploadType = UploadPolicy.TIMING.value,
            dataType = dataType,
            netType = NetType.NET_TYPE_WIFI,
            trackEventDao = trackEventDao,
            remoteConfigManager = remoteConfigManager
        ).startUpload()
    }

    /**
     * Sends one event as JSON under the method name flushWithTrackBean; any exception from the
     * provider call is caught and logged, the returned Bundle is ignored, and nothing is retried
     * here.
     */
    private fun flushWithTrackBeanRemote(appId: Long, trackBean: TrackBean) {
        LogContext.logger.info(
            "TrackUploadManager",
            "appId=[$appId] flushWithTrackBeanRemote trackBean=$trackBean enableUploadProcess=${AppContextProvider.isUploadProcessEnabled}"
        )
        kotlin.runCatching {
            context.contentResolver
                .call(
                    TrackEventProviderUri.getUri(),
                    "flushWithTrackBean",
                    null,
                    Bundle().apply {
                        putLong("appId", appId)
                        putString("trackBean", TrackBean.toJsonObject(trackBean).toString())
                    }
                )
        }.onFailure {
            LogContext.logger.error(
                "TrackUploadManager",
                "appId=[$appId] trackBean=[$trackBean] flushWithTrackBeanRemote: error=$it"
            )
        }
    }

    /**
     * Uploads need AppContextProvider initialized and a connected network; if either fails, the
     * calling entry point returns without forwarding anything to another process.
     */
    private fun isCanUpload(): Boolean {
        val isCanUpload =
            AppContextProvider.isInitialized && NetworkUtil.isNetworkConnected(AppContextProvider.context)
        if (!isCanUpload) {
            LogContext.logger.info("UploadTaskStart", "appId=[$appId], flush isCanUpload:$isCanUpload")
        }
        return isCanUpload
    }

    /**
     * Uploads a single event at once through a TrackBeanUploadTask, with no check of
     * isUploadProcessEnabled, unlike the queued and flush paths.
     */
    override fun uploadWithTrackBean(trackBean: TrackBean) {
        LogContext.logger.info(
            "TrackUploadManager",
            "appId=[$appId] trackBean=[$trackBean] uploadWithTrackBean isMainProcess=${ProcessInfo.isMainProcess}, enableUploadProcess =${AppContextProvider.isUploadProcessEnabled}"
        )
        if (!isCanUpload()) return
        trackBean.run {
            // Example: a BIZ event gets the global domain from remote config plus the BIZ backup
            // domain; an unknown data type gets empty strings for both.
            val configName = UploadChannelResolver.resolveConfigName(data_type, remoteConfigManager)
            val defaultName = UploadChannelResolver.resolveDefaultName(data_type)
            TrackBeanUploadTask(appId, configName, defaultName, this, remoteConfigManager).startUpload()
        }
    }

    /**
     * Decides whether a batch upload runs now or after a delay, based on how many events were
     * counted.
     */
    override fun flushChecked(count: Int, uploadType: Int, dataType: Int) {
        LogContext.logger.info(
            "TrackUploadManager",
            "appId=[$appId] flushChecked count=$count, uploadType=$uploadType, dataType=$dataType, enableUploadProcess=${AppContextProvider.isUploadProcessEnabled}"
        )
        if (AppContextProvider.isUploadProcessEnabled) {
            when (uploadType) {
                UploadPolicy.REALTIME.value -> {
                    realtimeUploader.flushRealtime(dataType)
                }
                UploadPolicy.HASH.value -> {
                    // Example: if hashUploadCount returns 10, a count of 10 or more notifies the
                    // batch worker now, while a count of 3 schedules the notify after
                    // hashUploadDelay.
                    if (count >= remoteConfigManager.hashUploadCount()) {
                        batchUploader.sendNotify(dataType)
                    } else {
                        batchUploader.scheduleNotify(remoteConfigManager.hashUploadDelay(), dataType)
                    }
                }
                else -> {
                    if (count >= remoteConfigManager.timingUploadCount()) {
                        batchUploader.sendUpload(dataType)
                    } else {
                        batchUploader.scheduleUpload(remoteConfigManager.timingUploadDelay(), dataType)
                    }
                }
            }
        } else {
            // Outside the upload process, count and both types are forwarded unchanged, the count
            // under the key num.
            flushCheckRemote(appId, count, uploadType, dataType)
        }
    }

    /**
     * Unlike uploadWithTrackBean, this hands the event to a worker queue; realtime events go to
     * the realtime worker, all other upload types to the batch worker.
     */
    override fun uploadTrackBean(trackBean: TrackBean) {
        if (AppContextProvider.isUploadProcessEnabled) {
            if (trackBean.upload_type == UploadPolicy.REALTIME.value) {
                realtimeUploader.uploadRealtimeTrackBean(trackBean)
            } else {
                batchUploader.sendTrackBean(trackBean)
            }
        } else {
            flushWithTrackBeanRemote(appId, trackBean)
        }
    }

    /**
     * Signals the batch worker with no process, network or init check.
     */
    override fun flushBatch() {
        batchUploader.sendFlush()
    }

    override fun flushAll() {
        LogContext.logger.info(
            "TrackUploadManager",
            "appId=[$appId] flushAll isMainProcess=${ProcessInfo.isMainProcess}, enableUploadProcess =${AppContextProvider.isUploadProcessEnabled}"
        )
        // The network check comes before the process check, so without a network nothing is
        // forwarded remotely either; business data is then flushed before technical data.
        if (!isCanUpload()) return
        if (!checkUploadProcess()) return
        flushByType(DataType.BIZ.value)
        flushByType(DataType.TECH.value)
    }

    override fun flush(uploadType: Int, dataType: Int) {
        LogContext.logger.info(
            "TrackUploadManager",
            "appId=[$appId] dataType=[$dataType] flush isMainProcess=${ProcessInfo.isMainProcess}, enableUploadProcess =${AppContextProvider.isUploadProcessEnabled}, uploadType=$uploadType"
        )
        if (!isCanUpload()) return
        if (!checkUploadProcess()) return
        when (uploadType) {
            // REALTIME runs its task directly without flushRealtime, whereas HASH and TIMING first
            // flush the realtime worker and then start their own tasks.
            UploadPolicy.REALTIME.value -> {
                uploadRealtimeAllNet(dataType)
            }
            UploadPolicy.HASH.value -> {
                realtimeUploader.flushRealtime(dataType)
                uploadHashAllNet(dataType)
                if (NetworkUtil.isWifiNetwork(AppContextProvider.context)) {
                    uploadHashWifi(dataType)
                }
            }
            UploadPolicy.TIMING.value -> {
                realtimeUploader.flushRealtime(dataType)
                uploadTimingAllNet(dataType)
                if (NetworkUtil.isWifiNetwork(AppContextProvider.context)) {
                    uploadTimingWifi(dataType)
                }
            }
            else -> {
                // The process check has already passed here, so an unknown upload type is only
                // logged; nothing is uploaded or forwarded.
                LogContext.logger.warn("TrackUploadManager", "uploadType=[$uploadType] is error")
            }
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun flushCheckRemote(appId: Long, count: Int, uploadType: Int, dataType: Int) {
        LogContext.logger.info(
            "TrackUploadManager",
            "appId=[$appId] flushCheckRemote count=$count, uploadType=$uploadType, dataType=$dataType enableUploadProcess=${AppContextProvider.isUploadProcessEnabled}"
        )
        kotlin.runCatching {
            context.contentResolver
                .call(
                    TrackEventProviderUri.getUri(),
                    "flushCheck",
                    null,
                    Bundle().apply {
                        putLong("appId", appId)
                        putInt("num", count)
                        putInt("uploadType", uploadType)
                        putInt("dataType", dataType)
                    }
                )
        }.onFailure {
            LogContext.logger.info("TrackUploadManager", "appId=[$appId] dataType=[$dataType] flushCheckRemote: error=$it")
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun flushRemote(appId: Long) {
        LogContext.logger.info("TrackUploadManager", "appId=[$appId] flushRemote")
        kotlin.runCatching {
            context.contentResolver
                .call(
                    TrackEventProviderUri.getUri(), "flush", null, Bundle().apply {
                        putLong("appId", appId)
                    }
                )
        }.onFailure {
            LogContext.logger.info("TrackUploadManager", "appId=[$appId] flushRemote: error=$it")
        }
    }
}
