/*
 * Reads and writes app ids and app configs in the common database. Both inserts check before
 * writing and are synchronized on the instance, so calls through one instance keep at most one row
 * per appId.
 */
package com.oplus.nearx.track.internal.storage.db.common.dao

import com.heytap.baselib.database.TapDatabase
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.db.common.entity.AppIds

/**
 * App ids and app configs in this process's common database.
 */
internal class CommonDaoTapImpl(private val tapDatabase: TapDatabase) : TrackCommonDao {

    override fun queryAppIds(): Array<Long> =
        tapDatabase.query(AppIds::class.java).map { it.appId }.toTypedArray()

    @Synchronized
    override fun insertAppId(appId: Long) {
        // Inserts only when no row has this appId, so repeated calls leave a single row.
        if (tapDatabase.count(AppIds::class.java, "appId = ?", arrayOf(appId)) == 0) {
            tapDatabase.insert(listOf(AppIds(appId = appId)))
        }
    }

    override fun queryAppConfig(appId: Long): AppConfig? =
        tapDatabase.query(AppConfig::class.java, "appId = ?", arrayOf(appId)).firstOrNull()

    @Synchronized
    override fun insertAppConfig(appConfig: AppConfig) {
        val stored = queryAppConfig(appConfig.appId)
        if (stored == null) {
            tapDatabase.insert(listOf(appConfig))
        } else {
            // Copies the stored row's _id so that update overwrites that row; this changes the
            // caller's object.
            appConfig._id = stored._id
            tapDatabase.update(appConfig)
        }
    }
}
