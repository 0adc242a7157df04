package com.oplus.nearx.track.upload2

import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigDefaults
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager

/**
 * 解析上传通道名。
 */
internal object UploadChannelResolver {
    /**
     * BIZ maps to the upload host and TECH to the backup host. Any other data type gives an empty
     * name.
     */
    fun resolveDefaultName(dataType: Int): String = when (dataType) {
        DataType.BIZ.code -> {
            RemoteConfigDefaults.defaultUploadHost()
        }
        DataType.TECH.code -> {
            RemoteConfigDefaults.defaultBackupHost()
        }
        else -> {
            ""
        }
    }

    /**
     * This is the same mapping as resolveDefaultName, but the values come from remote config.
     */
    fun resolveConfigName(dataType: Int, remoteConfigManager: RemoteConfigManager): String = when (dataType) {
        DataType.BIZ.code -> {
            remoteConfigManager.uploadHost()
        }
        DataType.TECH.code -> {
            remoteConfigManager.backupHost()
        }
        else -> {
            ""
        }
    }
}
