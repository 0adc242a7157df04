/*
 * Uploads all stored balance rows in one request and deletes them once the server accepts it. run
 * resolves the primary and backup hosts. uploadIfReady then checks the consent and upload-process
 * flags, reads the completeness, realtime and hash rows, and builds the body. uploadBalanceData
 * sends that body, falling back to the backup host when needed. Rows are deleted only when the
 * upload succeeds, so a failed upload leaves them for the next task run.
 */
package com.oplus.nearx.track.balance

import com.oplus.nearx.track.internal.common.JsonUtils
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.core.env.BalanceJsonBuilder
import com.oplus.nearx.track.env.EventEntityConverter
import com.oplus.nearx.track.env.TrackJsonBuilder
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.upload.net.model.HttpResult
import com.oplus.nearx.track.upload.request.BalanceUploadRequest
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigHolder
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventDao
import org.json.JSONObject

/**
 * @Description 完整度上报
 *
 */
class BalanceUploadTask(
    private val appId: Long,
    private val balanceEventDao: BalanceEventDao,
    private val remoteConfigManager: RemoteConfigManager,
    private val balanceUploadRequest: BalanceUploadRequest
) :
    Runnable {

    private var uploadHost = ""
    private var backUploadHost = ""

    /**
     * Places the body under "body" and a head built from appId and the current switch flags under
     * "head".
     */
    private fun uploadBalanceData(appId: Long, body: JSONObject): Boolean {
        //compose json

        val configJson =
            TrackJsonBuilder.buildConfigJson(appId, remoteConfigManager.getSwitchFlags())

        val data = JSONObject()
        data.put("head", configJson)
        data.put("body", body)

        var result: HttpResult? = null
        var finalHost = uploadHost

        // With no primary host, the backup is used directly. After a failed primary request, the
        // backup is tried only when it is not blank; otherwise the failed primary result is kept.
        if (uploadHost.isBlank()) {
            LogContext.logger.info(
                "TrackBalance",
                "appId=[$appId] globalDomain is not configured, use backUploadHost=$backUploadHost"
            )
            finalHost = backUploadHost
            result = balanceUploadRequest.sendRequest(finalHost, data.toString())
        } else {
            result = balanceUploadRequest.sendRequest(finalHost, data.toString())
            if (!result.isSuccessful) {
                LogContext.logger.info(
                    "TrackBalance",
                    "appId[$appId] balance uploadHost=$uploadHost request error ${result.message}, use backUploadHost=$backUploadHost"
                )
                if (backUploadHost.isNotBlank()) {
                    finalHost = backUploadHost
                    result = balanceUploadRequest.sendRequest(finalHost, data.toString())
                }
            }
        }

        LogContext.logger.info("TrackBalance", "appId[$appId] balance upload success\t $body")
        LogContext.logger.info(
            "TrackBalance",
            "appId[$appId] balance upload data:\n ${EventEntityConverter.stripClientId(
                data
            )}"
        )

        //check response
        val responseByteArray = result.body
        // The response bytes are decoded with the platform default charset. The text is logged
        // together with the host that was last used.
        val responseResult = String(responseByteArray)
        val responseMsg =
            "code=[${result.code}], msg=[${result.message}], body=[${responseResult}], uploadHost = [${finalHost}]"

        var isSuccess = false
        try {
            // Success needs both a successful HTTP result and a JSON body whose code field is 200.
            // A body that is not JSON, or that lacks code, throws; the exception is logged and
            // isSuccess stays false.
            isSuccess =
                result.isSuccessful && JsonUtils
                    .parseObject(responseResult).getInt("code") == 200
        } catch (e: Exception) {
            LogContext.logger.error("TrackBalance", LogContext.stackTraceOf(e))
        }

        LogContext.logger.info(
            "TrackBalance",
            "appId[$appId] balance data upload success:$isSuccess    responseContent:$responseMsg"
        )

        return isSuccess
    }

    private fun uploadIfReady() {
        // Both gates return before the database is touched, so nothing is read or deleted while
        // consent is off or outside the upload process.
        if (!AppContextProvider.isCtaOpen) {
            LogContext.logger.info("TrackBalance", "appId[$appId] isCtaOpen(): false")
            return
        }
        if (!AppContextProvider.isUploadProcessEnabled) {
            LogContext.logger.info(
                "TrackBalance",
                "upload: appId[$appId] current process isn't upload process"
            )
            return
        }
        val timingList = balanceEventDao.getCompleteness()
        val realTimeList = balanceEventDao.getRealtimeCompleteness()
        val hashList = balanceEventDao.getHashCompleteness()

        // The request is sent when any one of the three lists has rows. Null or empty lists go to
        // BalanceJsonBuilder unchanged.
        if ((timingList.isNullOrEmpty() && realTimeList.isNullOrEmpty() && hashList.isNullOrEmpty())) {
            LogContext.logger.error(
                "TrackBalance",
                "appId[$appId] balance data is null, don't upload"
            )
            return
        }
        val data = BalanceJsonBuilder.build(timingList, realTimeList, hashList)
        // Deletion uses the same lists that were read before the upload, not a fresh query.
        if (uploadBalanceData(appId, data)) {
            //delete data if upload success.
            balanceEventDao.delete(timingList)
            balanceEventDao.delete(realTimeList)
            balanceEventDao.delete(hashList)

            LogContext.logger.info(
                "TrackBalance",
                "appId[$appId] balance upload&&clear success\t $data"
            )
        }
    }


    override fun run() {

        uploadHost =
            remoteConfigManager.getBizGlobalDomain()
        backUploadHost = RemoteConfigHolder.getBizBackupDomain()

        // When neither host is configured, the host cache is cleared and nothing is read or sent.
        if (uploadHost.isBlank() && backUploadHost.isBlank()) {
            remoteConfigManager.clearHostCache()
            LogContext.logger.error(
                "TrackBalance",
                "appId[$appId] uploadHost and backUploadHost is blank"
            )
            return
        }
        uploadIfReady()
    }
}
