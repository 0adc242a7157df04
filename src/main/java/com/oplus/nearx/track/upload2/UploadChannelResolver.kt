/*
 * Maps a data type to domain names for event uploads, taking the global domain from
 * RemoteConfigManager and the backup domain from RemoteConfigHolder.
 */
package com.oplus.nearx.track.upload2

import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigHolder
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager

/**
 * 解析上传通道名。
 */
internal object UploadChannelResolver {
    /**
     * Only BIZ and TECH have a backup domain; any other data type yields an empty string, as in
     * resolveConfigName.
     */
    fun resolveDefaultName(dataType: Int): String = when (dataType) {
        DataType.BIZ.value -> {
            RemoteConfigHolder.getBizBackupDomain()
        }
        DataType.TECH.value -> {
            RemoteConfigHolder.getTechBackupDomain()
        }
        else -> {
            ""
        }
    }

    /**
     * TrackUploadManager passes this name and the default name together to TrackBeanUploadTask.
     */
    fun resolveConfigName(dataType: Int, remoteConfigManager: RemoteConfigManager): String = when (dataType) {
        DataType.BIZ.value -> {
            remoteConfigManager.getBizGlobalDomain()
        }
        DataType.TECH.value -> {
            remoteConfigManager.getTechGlobalDomain()
        }
        else -> {
            ""
        }
    }
}
