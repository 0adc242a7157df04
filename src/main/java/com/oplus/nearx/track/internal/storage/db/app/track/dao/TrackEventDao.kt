package com.oplus.nearx.track.internal.storage.db.app.track.dao

import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventEntity

/**
 * The stored events of one app id.
 */
interface TrackEventDao {
    fun insertTrackEvent(event: TrackEventEntity): Boolean

    fun queryTrackEventCount(clazz: Class<out TrackEventEntity>): Int

    /** Up to limit events of the class and data type whose _id is at least startId, oldest first. */
    fun loadEvents(startId: Long, limit: Int, dataType: Int, clazz: Class<out TrackEventEntity>): List<TrackEventEntity>?

    fun removeTrackEventList(list: List<TrackEventEntity>): Int
}
