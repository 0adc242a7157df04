/*
 * Chooses the Context used for storage: on Android N or later with file-based encryption
 * (ro.crypto.type equal to "file") it returns the device-protected storage context, otherwise the
 * given one. It also reports whether the ClientIdUtils library is present.
 */
package com.oplus.nearx.track.env

import android.content.Context
import android.os.Build
import com.heytap.baselib.utils.ClientIdUtils

/**
 * 工具类
 */
object CommonUtil {
    private var tag = "CommonUtil"
    private var cryptoTypeProperty = "ro.crypto.type"
    private var fileCryptoType = "file"

    /**
     * 获取 ClientIdUtils，没有依赖 ClientId SDK 时返回 null
     */
    fun getClientIdUtils(): ClientIdUtils? {
        // A missing library shows up as an Error when the object is first touched, which is why
        // Throwable rather than Exception is caught.
        return try {
            ClientIdUtils
        } catch (e: Throwable) {
            LogContext.logger.debug("TrackRecord", "No dependency on ClientId SDK")
            return null
        }
    }

    fun getDeviceProtectedContext(context: Context): Context {
        val currentBuildVersion = Build.VERSION.SDK_INT
        LogContext.logger.debug(tag, "currentBuildVersion is $currentBuildVersion, isFBEVersion:${isFileBasedEncryption()}")
        return if (currentBuildVersion >= Build.VERSION_CODES.N && isFileBasedEncryption()) {
            context.createDeviceProtectedStorageContext()
        } else {
            context
        }
    }

    fun isFileBasedEncryption(): Boolean {
        return fileCryptoType == SystemPropertyReader.get(cryptoTypeProperty)
    }
}
