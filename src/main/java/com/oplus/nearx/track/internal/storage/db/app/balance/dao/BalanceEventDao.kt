package com.oplus.nearx.track.internal.storage.db.app.balance.dao

import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness

/**
 * Per-minute counts of uploaded events, for completeness reports.
 */
interface BalanceEventDao {
    /** Adds count to the minute's row of the mode (hash, else timing). */
    fun insertCompleteness(minute: Long, count: Long, mode: Int)

    /** Stores a row of its own for one realtime upload. */
    fun insertRealtime(minute: Long, count: Long, mode: Int)

    fun getCompleteness(): List<BalanceCompleteness>?

    fun getRealtimeCompleteness(): List<BalanceRealtimeCompleteness>?

    fun getHashCompleteness(): List<BalanceHashCompleteness>?

    fun delete(list: List<BalanceCompleteness>?)
}
