package com.oplus.nearx.track.internal.storage.db.app.balance.entity

/**
 * How many uploaded events happened in one minute: timing uploads here, realtime and hash uploads
 * in the classes below (one table each).
 */
open class BalanceCompleteness(var _id: Long = 0, var minute: Long = 0, var count: Long = 0)

class BalanceRealtimeCompleteness(_id: Long = 0, minute: Long = 0, count: Long = 0) : BalanceCompleteness(_id, minute, count)

class BalanceHashCompleteness(_id: Long = 0, minute: Long = 0, count: Long = 0) : BalanceCompleteness(_id, minute, count)
