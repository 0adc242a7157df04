/*
 * Drains stored track events of one data type and entity class from the database and uploads them
 * in pages of up to 100. startUpload picks the global domain for the data type, checks the remote
 * config gates and the NTP state, and calls uploadAll. uploadAll repeatedly loads a page after the
 * lastUploadedId cursor, decrypts and reshapes each event in packEvents, and posts the array
 * through uploadBatch, falling back to the backup domain. Each uploaded page is deleted, reported
 * to the balance tracker for non-TECH data, and followed by a flush check on the remaining count.
 * uploadHost, lastUploadedId and retryCount are instance state shared across these calls.
 */
package com.oplus.nearx.track.upload2

import android.os.SystemClock
import androidx.annotation.VisibleForTesting
import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.balance.BalanceEvent
import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.internal.common.JsonUtils
import com.oplus.nearx.track.core.common.NetType
import com.oplus.nearx.track.ntp.TaskDispatcher
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigHolder
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.internal.storage.db.app.track.dao.TrackEventDao
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventEntity
import com.oplus.nearx.track.upload.net.model.HttpResult
import com.oplus.nearx.track.upload.request.TrackUploadRequest
import com.oplus.nearx.track.env.AesUtils
import com.oplus.nearx.track.env.EventEntityConverter
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.env.TrackJsonBuilder
import org.json.JSONArray
import org.json.JSONObject

class TrackEventUploadTask(
    private val appId: Long,
    private val uploadType: Int,
    private val dataType: Int,
    netType: NetType,
    private val trackEventDao: TrackEventDao,
    private val remoteConfigManager: RemoteConfigManager
) {

    /**
     * Created on first use; in PUBLICATION mode concurrent first calls may each build a request,
     * but only one instance is kept.
     */
    private val trackUploadRequest by lazy(LazyThreadSafetyMode.PUBLICATION) {
        TrackUploadRequest(appId)
    }


    /**
     * Global domain for the data type, filled in by startUpload; uploadBatch reads it, so
     * startUpload must run first.
     */
    private var uploadHost = ""

    private val eventRecorder =
        AppSession.getAppSession(appId)
            .getBalanceTracker()
    /**
     * Entity subclass chosen from the network type value and the upload type; it is passed to
     * every DAO load and count.
     */
    private val eventClass: Class<out TrackEventEntity> =
        EventEntityConverter.getEventClass(netType.value, uploadType)
    private var retryCount = 0
    /**
     * Cursor passed to loadEvents; it moves only after a successful batch, so a failed batch is
     * loaded again on the next attempt.
     */
    private var lastUploadedId: Long = 0
    /**
     * BIZ data uses the biz backup domain and every other data type uses the tech one; the value
     * is read from RemoteConfigHolder on each call.
     */
    private fun getBackupHost(): String {
        return if (dataType == DataType.BIZ.value) {
            RemoteConfigHolder.getBizBackupDomain()
        } else {
            RemoteConfigHolder.getTechBackupDomain()
        }

    }

    /**
     * Loads at most UPLOAD_TRACK_RECORD_MAX_COUNT (100) events of this data type and class,
     * starting from lastUploadedId; the result may be null.
     */
    private fun loadPendingEvents(): List<TrackEventEntity>? {
        return trackEventDao.loadEvents(
            lastUploadedId,
            UPLOAD_TRACK_RECORD_MAX_COUNT,
            dataType,
            eventClass
        )
    }

    /**
     * Counts the removal as successful when the DAO reports at least one removed entry.
     */
    private fun removeTrackEvents(list: List<TrackEventEntity>): Boolean {
        val removeSuccess = trackEventDao.removeTrackEventList(list) > 0
        LogContext.logger.debug(
            TAG,
            "appId[$appId] removeTrackEventList removeSuccess=$removeSuccess"
        )
        return removeSuccess
    }

    /**
     * Returns true only when the HTTP result succeeds and the body is JSON with code 200; a parse
     * error is logged and counts as failure.
     */
    private fun uploadBatch(
        list: List<TrackEventEntity>
    ): Boolean {
        var timeOffset = 0L
        // packEvents reads timeOffset once, just below; if the callback has not run by then, every
        // event in the batch gets 0.
        TaskDispatcher.addTimeSetter { offset, _ ->
            timeOffset = offset
        }
        val dataArray = packEvents(timeOffset, list)
        // Every branch below assigns it before it is read.
        lateinit var resultEntity: HttpResult
        var uploadUrl = uploadHost
        // Without a global domain, or when it fails, the backup domain is used
        if (uploadUrl.isBlank()) {
            if (dataType == DataType.BIZ.value) {
                LogContext.logger.debug(
                    TAG,
                    "appId=[$appId] bizGlobalDomain is not configured, use bizBackupDomain uploadHost=${getBackupHost()}"
                )
            } else {
                LogContext.logger.debug(
                    TAG,
                    "appId=[$appId] techGlobalDomain is not configured, use techBackupDomain uploadHost=${getBackupHost()}"
                )
            }
            uploadUrl = getBackupHost()
            resultEntity = trackUploadRequest.sendRequest(uploadUrl, dataArray.toString())
        } else {
            resultEntity = trackUploadRequest.sendRequest(uploadUrl, dataArray.toString())
            if (!resultEntity.isSuccessful) {
                if (dataType == DataType.BIZ.value) {
                    LogContext.logger.debug(
                        TAG,
                        "appId=[$appId] bizGlobalDomain uploadHost=${uploadHost} " +
                                "request error ${resultEntity.message}," +
                                " use bizBackupDomain uploadHost=${getBackupHost()}"
                    )
                } else {
                    LogContext.logger.debug(
                        TAG,
                        "appId=[$appId] techGlobalDomain uploadHost=${uploadHost} " +
                                "request error =${resultEntity.message}," +
                                " use techBackupDomain uploadHost=${getBackupHost()}"
                    )
                }
                // The backup domain is tried at most once; if it is blank, the failed primary
                // result stands.
                if (getBackupHost().isNotBlank()) {
                    uploadUrl = getBackupHost()
                    resultEntity =
                        trackUploadRequest.sendRequest(uploadUrl, dataArray.toString())
                }
            }
        }
        
        val body = String(resultEntity.body)
        var isSuccessful: Boolean = false
        try {
            isSuccessful =
                (resultEntity.isSuccessful && JsonUtils.parseObject(body).optInt("code") == 200)
        } catch (e: Exception) {
            LogContext.logger.error("UploadTask", LogContext.stackTraceOf(e))
        }
        LogContext.logger.info(
            TAG,
            "appId=[$appId] dataType[${dataType}], classType=[${eventClass.simpleName}], " +
                    "size=[${list.size}], result=[code:${resultEntity.code}, msg:\"${resultEntity.message}\"] uploadHost=[${uploadUrl}]"
        )
        return isSuccessful
    }

    /**
     * Builds one balance event for the whole batch, carrying each event's eventTime in list order;
     * skipped when balance tracking is disabled.
     */
    private fun reportUploadedEvents(
        list: List<TrackEventEntity>,
        mode: Int
    ) {
        if (!remoteConfigManager.isBalanceEnabled()) {
            return
        }
        val balanceEvent = BalanceEvent.obtain()
        balanceEvent.mode = mode
        val extraTime = ArrayList<Long>()
        for (trackItem in list) {
            extraTime.add(trackItem.eventTime)
        }
        balanceEvent.extraTimestamps = extraTime
        eventRecorder.record(balanceEvent)
    }
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun ensureInitialized() {
        if (TaskDispatcher.getLastNtpTime() == null) {
            TaskDispatcher.syncNtp()
        }
    }

    /**
     * Moves a non-empty $event_access from body to head, keeping any value the head already has.
     * Only when head_switch is present does it append the switched head fields and drop
     * head_switch from the body. Example: body {"$event_access":"1","head_switch":3} with an empty
     * head ends with the head holding $event_access "1" plus the switched fields, and the body
     * holding neither key. Errors are logged and give null.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun parseTrackData(
        trackData: String, timeOffset: Long
    ): JSONObject? {
        try {
            val trackJson = JSONObject(trackData)
            val headJson = trackJson.optJSONObject("head")
            val bodyJson = trackJson.optJSONObject("body")
            if (headJson != null && bodyJson != null) {
                // The event access flag belongs in the head, not the body
                val eventAccess = bodyJson.optString("\$event_access")
                if (eventAccess.isNotEmpty()) {
                    bodyJson.remove("\$event_access")
                }
                if (!headJson.has("\$event_access") && eventAccess.isNotEmpty()) {
                    headJson.put(
                        "\$event_access",
                        eventAccess
                    )
                }

                if (bodyJson.has("head_switch")) {
                    val headSwitch = bodyJson.optLong("head_switch")
                    TrackJsonBuilder.appendSwitchedFields(
                        appId,
                        headJson,
                        timeOffset,
                        headSwitch
                    )
                    bodyJson.remove("head_switch")
                }
            }
            LogContext.logger.debug(
                TAG,
                "appId=[$appId] dataType[${dataType}], classType=[${eventClass.simpleName}] " +
                        "dataJson=${EventEntityConverter.stripClientId(trackJson)}"
            )
            return trackJson
        } catch (t: Throwable) {
            LogContext.logger.error("UploadTask", LogContext.stackTraceOf(t))
        }
        return null
    }


    /**
     * Decrypts the stored payload with the app secret and the item's own encryptType and logs the
     * time spent; a null or empty result is logged and returned as is.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun decryptEventData(item: TrackEventEntity): String? {
        val decryptStart = SystemClock.elapsedRealtime()
        val decryptData = AesUtils.decryptAuto(
            item.data,
            AppSession.getAppSession(appId).getAppSecret(),
            item.encryptType
        )
        LogContext.logger.debug(
            TAG,
            "appId=[$appId] dataType[${dataType}], classType=[${eventClass.simpleName}] " +
                    "event data do AES Decode spends time=${(SystemClock.elapsedRealtime() - decryptStart)}"
        )
        if (decryptData.isNullOrEmpty()) {
            LogContext.logger.debug(
                TAG,
                "appId=[$appId] dataType[${dataType}], classType=[${eventClass.simpleName}]" +
                        " decryptData is null}"
            )
        }
        return decryptData
    }

    /**
     * Skips events whose decryption gives nothing or whose JSON cannot be parsed, so the array can
     * be shorter than the list.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun packEvents(
        timeOffset: Long,
        listData: List<TrackEventEntity>
    ): JSONArray {
        val uploadData = JSONArray()
        listData.forEach { item ->
            val data = decryptEventData(item)
            if (data.isNullOrEmpty()) {
                return@forEach
            }
            try {
                val trackJson = parseTrackData(data, timeOffset)
                if (trackJson != null) {
                    uploadData.put(trackJson)
                }
            } catch (e: Exception) {
                LogContext.logger.error("UploadTask", LogContext.stackTraceOf(e))
            }
        }
        return uploadData
    }

    fun startUpload() {
        // Resolved before the enable check, so the host is refreshed on every call.
        uploadHost = if (dataType == DataType.BIZ.value) {
            remoteConfigManager.getBizGlobalDomain()
        } else {
            remoteConfigManager.getTechGlobalDomain()
        }
        if (!remoteConfigManager.isUploadEnabled()) {
            LogContext.logger.debug("UploadTask", "appId[$appId] dataType[$dataType] enableUploadTrack is false")
            return
        }
        // When both the global domain and the backup domain for this data type are blank,
        // uploading is turned off remotely and nothing is sent.
        if (uploadHost.isBlank() && getBackupHost().isBlank()) {
            LogContext.logger.error(
                TAG,
                "appId[$appId] dataType[$dataType] uploadHost is null or blank"
            )
            remoteConfigManager.disableUploadTrack()
            return
        }
        ensureInitialized()
        uploadAll()
    }

    /**
     * Loops over pages until the database is empty, a page holds fewer than 100 events, or three
     * uploads in a row fail; a success resets retryCount, so only consecutive failures count.
     * Example: 250 pending events upload as 100, 100 and 50, and the 50-event page ends the loop;
     * with exactly 200, the third load returns nothing and the loop ends there.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    fun uploadAll() {
        retryCount = 0
        while (retryCount < UPLOAD_TRACK_RECORD_MAX_TRY) {
            val listData = loadPendingEvents()
            if (listData.isNullOrEmpty()) {
                LogContext.logger.debug("UploadTask", "埋点数据库为空")
                break
            }
            val result = uploadBatch(listData)
            if (result) {
                retryCount = 0
                // Moves the cursor past the last entity of the page; for example, a page ending at
                // _id 250 makes the next load start from 251.
                lastUploadedId = listData.last()._id + 1
                val removeResult = removeTrackEvents(listData)
                // TECH data is never reported to the balance tracker, and other data is reported
                // only once its rows were removed.
                if (dataType != DataType.TECH.value && removeResult) {
                    reportUploadedEvents(listData, uploadType)
                }

                // After each successful page, passes the number of events still stored for this
                // entity class to the uploader's flush check.
                AppSession.getAppSession(appId).trackUploader
                    .flushChecked(trackEventDao.queryTrackEventCount(eventClass), uploadType, dataType)

                if (listData.size < UPLOAD_TRACK_RECORD_MAX_COUNT) {
                    LogContext.logger.debug(
                        TAG,
                        "appId[$appId] upload success, but size less than $UPLOAD_TRACK_RECORD_MAX_COUNT, upload end!"
                    )
                    break
                }
                continue
            }
            // The cursor does not move, so the next iteration reloads and resends the same page.
            retryCount += 1
            LogContext.logger.debug(
                TAG,
                "appId[$appId] dataIndex[$lastUploadedId] uploadTryCount[$retryCount] upload fail, and go on to upload"
            )
        }
    }

    companion object {
        private const val TAG = "TrackUpload"
        private const val UPLOAD_TRACK_RECORD_MAX_COUNT = 100
        private const val UPLOAD_TRACK_RECORD_MAX_TRY = 3
    }

}
