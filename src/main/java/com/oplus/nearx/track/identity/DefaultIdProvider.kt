/*
 * Supplies device identifiers: the local and client ids are fetched from the client-id utility on
 * each call and fall back to empty strings, while the StdId pair is built once from StdIDSDK and
 * cached. getStdId only reads the cache; getStdIdLazy fills it on first use.
 */
package com.oplus.nearx.track.identity

import android.content.Context
import android.os.SystemClock
import com.oplus.nearx.track.StdId
import com.oplus.nearx.track.env.CommonUtil
import com.oplus.nearx.track.env.LogContext
import stdid.sdk.StdIDSDK

/**
 * @description 获取各类id
 */
internal class DefaultIdProvider(private val context: Context) : IdProvider {

    private val tag = "DefaultApkBuildInfo"

    private var stdId: StdId? = null

    //    底座local id
    override fun getLocalId(): String =
        CommonUtil.getClientIdUtils()?.buildIdMap(context)?.get("localId") as String?
            ?: ""

    //    底座client id
    override fun getClientId(): String =
        CommonUtil.getClientIdUtils()?.getClientId(context) ?: ""

    override fun getStdId(): StdId? = stdId

    /**
     * The unlocked null check skips the lock once the id is built, and buildStdId checks again
     * under the lock. If the SDK is unsupported, stdId stays null, so every later call retries.
     */
    override fun getStdIdLazy(): StdId? = stdId ?: run { buildStdId();getStdId() }

    private fun buildStdId() {
        synchronized(this) {
            if (stdId != null) {
                LogContext.logger.debug(tag, "StdIDSDK buildStdId but stdId is not null")
            } else {
                val startTime = SystemClock.elapsedRealtime()
                StdIDSDK.init(context)
                if (StdIDSDK.isSupported()) {
                    var ouid = ""
                    val duid = StdIDSDK.getDuid(context)
                    // Without the OUID status, ouid stays an empty string while duid is still
                    // kept.
                    if (StdIDSDK.getOUIDStatus(context)) {
                        ouid = StdIDSDK.getOuid(context)
                    } else {
                        LogContext.logger.debug(tag, "getOUIDStatus is [${StdIDSDK.getOUIDStatus(context)}]")
                    }

                    stdId = StdId(duid, ouid)
                    if (AppContextProvider.isDebugEnabled) LogContext.logger.debug(tag, "stdId=[$stdId]")
                } else {
                    LogContext.logger.warn(tag, "StdIDSDK isSupported[${StdIDSDK.isSupported()}]")
                }
                // Released on both branches once the ids are read.
                StdIDSDK.release(context)
                LogContext.logger.debug(tag,
                    "StdIDSDK get time=[${SystemClock.elapsedRealtime() - startTime}]")
            }
        }
    }
}
