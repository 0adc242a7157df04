/*
 * Uploads one TrackBean to the tracking server as a one-element JSON array and retries up to three
 * times. startUpload checks the remote config gates and starts an NTP sync if none has happened
 * yet. It then calls uploadWithRetry, which calls uploadTrackBean; that method builds the payload
 * through buildUploadArray and parseTrackJson and posts it to the primary host, falling back to
 * the backup host. A successful upload is recorded once as a balance event when balance tracking
 * is enabled. The retry counter is instance state that is reset each time uploadWithRetry starts.
 */
package com.oplus.nearx.track.upload2

import androidx.annotation.VisibleForTesting
import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.balance.BalanceEvent
import com.oplus.nearx.track.internal.common.JsonUtils
import com.oplus.nearx.track.ntp.TaskDispatcher
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.upload.net.model.HttpResult
import com.oplus.nearx.track.upload.request.TrackUploadRequest
import com.oplus.nearx.track.env.EventEntityConverter
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.env.TrackJsonBuilder
import org.json.JSONArray
import org.json.JSONObject

class TrackBeanUploadTask(
    private val appId: Long,
    private val uploadHost: String,
    private val backupHost: String,
    private val trackBean: TrackBean,
    private val remoteConfigManager: RemoteConfigManager
) {

    /**
     * Balance tracker of this app's session, which recordUpload feeds after a successful upload.
     */
    private val eventRecorder =
        AppSession.getAppSession(appId)
            .getBalanceTracker()
    private val uploadRequest = TrackUploadRequest(appId)
    /**
     * Number of attempts in the current uploadWithRetry run; it is set to zero on entry and again
     * on success.
     */
    private var retryCount = 0

    /**
     * Returns true only when the HTTP result is successful and the response body parses as JSON
     * whose "code" field is 200; a body that fails to parse is logged and counts as a failure.
     */
    private fun uploadTrackBean(
        trackBean: TrackBean
    ): Boolean {
        var timeOffset = 0L
        // buildUploadArray reads timeOffset once on the next line; if the callback has not run by
        // then, 0 is used.
        TaskDispatcher.addTimeSetter { offset, _ ->
            timeOffset = offset
        }
        val dataArray = buildUploadArray(timeOffset, trackBean)
        var uploadUrl = uploadHost
        var resultEntity: HttpResult
        // Without an upload host, or when it fails, the backup host is used
        if (uploadUrl.isBlank()) {
            uploadUrl = backupHost
            resultEntity = uploadRequest.sendRequest(uploadUrl, dataArray.toString())
        } else {
            resultEntity = uploadRequest.sendRequest(uploadUrl, dataArray.toString())
            // The backup host is tried at most once per call, and only when it is non-blank; its
            // result replaces the primary one, so the logged host is the one that answered last.
            if (!resultEntity.isSuccessful && backupHost.isNotBlank()) {
                uploadUrl = backupHost
                resultEntity = uploadRequest.sendRequest(uploadUrl, dataArray.toString())
            }
        }
        val body = String(resultEntity.body)
        var isSuccessful: Boolean = false
        try {
            isSuccessful =
                (resultEntity.isSuccessful && JsonUtils.parseObject(body).optInt("code") == 200)
        } catch (e: Exception) {
            LogContext.logger.error(
                "TrackUploadWithTrackBeanTask",
                LogContext.stackTraceOf(e)
            )
        }
        LogContext.logger.info(
            TAG,
            "appId=[$appId], trackBean=[$trackBean], result=[code:${resultEntity.code}," +
                    " msg:\"${resultEntity.message}\"] uploadHost=[${uploadUrl}]"
        )
        return isSuccessful
    }

    /**
     * Records one balance event whose mode is the task's upload_type and whose only extra
     * timestamp is the bean's event_time; does nothing when balance tracking is disabled remotely.
     */
    private fun recordUpload(trackBean: TrackBean) {
        if (!remoteConfigManager.isBalanceEnabled()) {
            return
        }
        val balanceEvent = BalanceEvent.obtain()
        balanceEvent.mode = this.trackBean.upload_type
        val extraTime = ArrayList<Long>()
        extraTime.add(trackBean.event_time)
        balanceEvent.extraTimestamps = extraTime
        eventRecorder.record(balanceEvent)
    }
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun ensureInitialized() {
        // Syncs NTP only when no NTP time has been obtained yet, so repeated uploads do not sync
        // again.
        if (TaskDispatcher.getLastNtpTime() == null) {
            TaskDispatcher.syncNtp()
        }
    }

    /**
     * When the event JSON has both a head and a body object, adds the fields selected by the
     * body's head_switch to the head, using timeOffset; a missing head_switch reads as 0. Any
     * Throwable, including malformed JSON, is logged and yields null.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun parseTrackJson(
        trackData: String, timeOffset: Long
    ): JSONObject? {
        try {
            val trackJson = JSONObject(trackData)
            val headJson = trackJson.optJSONObject("head")
            val bodyJson = trackJson.optJSONObject("body")
            if (headJson != null && bodyJson != null) {
                val headSwitch = bodyJson.optLong("head_switch")
                TrackJsonBuilder.appendSwitchedFields(
                    appId,
                    headJson,
                    timeOffset,
                    headSwitch
                )
            }
            LogContext.logger.debug(
                TAG,
                "appId=[$appId], dataType=[${trackBean.data_type}] " +
                        "dataJson=${EventEntityConverter.stripClientId(trackJson)}"
            )
            return trackJson
        } catch (t: Throwable) {
            LogContext.logger.error(
                "TrackUploadWithTrackBeanTask",
                LogContext.stackTraceOf(t)
            )
        }
        return null
    }


    /**
     * Serialises the bean with TrackJsonBuilder for this appId and returns an array holding that
     * single parsed event, or an empty array when parsing fails or throws.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun buildUploadArray(
        timeOffset: Long,
        trackBean: TrackBean
    ): JSONArray {
        val uploadData = JSONArray()
        val trackDataContent = TrackJsonBuilder.buildEventJson(trackBean, appId).toString()
        try {
            val trackJson = parseTrackJson(trackDataContent, timeOffset)
            if (trackJson != null) {
                uploadData.put(trackJson)
            }
        } catch (e: Exception) {
            LogContext.logger.error(
                "TrackUploadWithTrackBeanTask",
                LogContext.stackTraceOf(e)
            )
        }
        return uploadData
    }

    fun startUpload() {
        // Returns without any request when uploads are disabled remotely.
        if (!remoteConfigManager.isUploadEnabled()) {
            LogContext.logger.debug(
                "TrackUploadWithTrackBeanTask",
                "appId[$appId] dataType[${trackBean.data_type}] enableUploadTrack is false"
            )
            return
        }
        // With neither host usable, the task turns uploading off in the remote config and returns
        // without sending.
        if (uploadHost.isBlank() && backupHost.isBlank()) {
            LogContext.logger.error(
                TAG,
                "appId[$appId] dataType[${trackBean.data_type}]" +
                        " uploadHost&&backupHost is null or blank"
            )
            remoteConfigManager.disableUploadTrack()
            return
        }
        ensureInitialized()
        uploadWithRetry()
    }

    /**
     * Makes up to UPLOAD_TRACK_RECORD_MAX_TRY (3) attempts and rebuilds the payload on each one.
     * For example, fail, fail, success sends three requests and records one balance event, while
     * three failures end the loop with retryCount at 3 and nothing recorded.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun uploadWithRetry() {
        retryCount = 0
        while (retryCount < UPLOAD_TRACK_RECORD_MAX_TRY) {
            if (uploadTrackBean(trackBean)) {
                recordUpload(trackBean)
                retryCount = 0
                break
            }
            retryCount += 1
            LogContext.logger.debug(
                TAG,
                "appId[$appId] uploadTryCount[$retryCount] upload fail, and go on to upload"
            )
        }
    }

    companion object {
        private const val TAG = "TrackUpload"
        private const val UPLOAD_TRACK_RECORD_MAX_TRY = 3
    }

}
