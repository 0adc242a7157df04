/*
 * Stores, counts, pages and deletes events directly in the TapDatabase, with one table for each
 * entity class. The file is used only to log the database size after each insert.
 */
package com.oplus.nearx.track.internal.storage.db.app.track.dao

import com.heytap.baselib.database.TapDatabase
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventEntity
import java.io.File

/**
 * Stored events in this process's database.
 */
internal class TrackEventTapDao(
    private val appId: Long,
    private val tapDatabase: TapDatabase,
    private val dbFile: File
) : TrackEventDao {

    override fun insertTrackEvent(event: TrackEventEntity): Boolean {
        // Success means the database reported more than zero rows inserted.
        val inserted = tapDatabase.insert(listOf(event)) > 0
        LogContext.logger.debug("TrackEventTapDao", "appId=[$appId] insert ${event.javaClass.simpleName}=$inserted, db size=${dbFile.length()}")
        return inserted
    }

    override fun queryTrackEventCount(clazz: Class<out TrackEventEntity>): Int = tapDatabase.count(clazz)

    /**
     * Pages by id: rows whose _id is at least startId and whose dataType matches, in ascending _id
     * order, at most limit of them; a caller can continue from the last id plus one.
     */
    override fun loadEvents(startId: Long, limit: Int, dataType: Int, clazz: Class<out TrackEventEntity>): List<TrackEventEntity> =
        tapDatabase.query(clazz, "_id >= ? AND dataType = ?", arrayOf(startId, dataType), "_id ASC", limit)

    override fun removeTrackEventList(list: List<TrackEventEntity>): Int = tapDatabase.delete(list)
}
