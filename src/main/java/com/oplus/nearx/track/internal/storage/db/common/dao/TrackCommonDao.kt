package com.oplus.nearx.track.internal.storage.db.common.dao

import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig

/**
 * The app ids with trackers on this device, and their app configs.
 */
interface TrackCommonDao {
    fun queryAppIds(): Array<Long>

    /** Records the app id once. */
    fun insertAppId(appId: Long)

    fun queryAppConfig(appId: Long): AppConfig?

    fun insertAppConfig(appConfig: AppConfig)
}
