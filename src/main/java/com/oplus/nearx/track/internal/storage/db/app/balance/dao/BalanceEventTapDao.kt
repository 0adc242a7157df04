/*
 * Keeps per-minute event counts in this process's database, with one table for each upload mode.
 * insertCompleteness adds to an existing row for the minute, or creates one. The getters read
 * whole tables, and delete removes the rows the caller hands back. insertCompleteness and delete
 * are synchronized on the instance, so only calls through the same DAO object are serialized.
 */
package com.oplus.nearx.track.internal.storage.db.app.balance.dao

import com.heytap.baselib.database.TapDatabase
import com.oplus.nearx.track.core.common.UploadPolicy
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness

/**
 * Completeness rows in this process's database.
 */
internal class BalanceEventTapDao(private val appId: Long, private val tapDatabase: TapDatabase) : BalanceEventDao {

    @Synchronized
    override fun insertCompleteness(minute: Long, count: Long, mode: Int) {
        // The mode picks the table: the HASH and REALTIME values get their own classes, and any
        // other value falls back to the base class's table.
        val clazz = when (mode) {
            UploadPolicy.HASH.value -> BalanceHashCompleteness::class.java
            UploadPolicy.REALTIME.value -> BalanceRealtimeCompleteness::class.java
            else -> BalanceCompleteness::class.java
        }
        // Read then write under the lock, so a minute that is already stored gets its count raised
        // instead of a second row; adding 3 and then 5 for one minute leaves one row of 8.
        val row = tapDatabase.query(clazz, "minute = ?", arrayOf(minute)).firstOrNull()
        if (row == null) {
            // New rows are built by reflection, so each completeness class needs a no-argument
            // constructor, which Kotlin generates because every parameter has a default.
            tapDatabase.insert(listOf(clazz.getDeclaredConstructor().newInstance().also { it.minute = minute; it.count = count }))
        } else {
            row.count += count
            tapDatabase.update(row)
        }
    }

    /**
     * Unlike insertCompleteness, this appends a realtime row without merging and ignores mode, so
     * one minute can end up with several rows.
     */
    override fun insertRealtime(minute: Long, count: Long, mode: Int) {
        tapDatabase.insert(listOf(BalanceRealtimeCompleteness(minute = minute, count = count)))
    }

    override fun getCompleteness(): List<BalanceCompleteness> = tapDatabase.query(BalanceCompleteness::class.java)

    override fun getRealtimeCompleteness(): List<BalanceRealtimeCompleteness> = tapDatabase.query(BalanceRealtimeCompleteness::class.java)

    override fun getHashCompleteness(): List<BalanceHashCompleteness> = tapDatabase.query(BalanceHashCompleteness::class.java)

    @Synchronized
    override fun delete(list: List<BalanceCompleteness>?) {
        // A null or empty list skips the database call.
        if (!list.isNullOrEmpty()) tapDatabase.delete(list)
    }
}
