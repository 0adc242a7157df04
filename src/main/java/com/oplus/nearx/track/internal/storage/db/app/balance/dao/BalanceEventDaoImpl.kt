/*
 * Each DAO method is sent as one provider call, made of a method name, the app id and a Bundle of
 * extras. Rows come back as JSON text under "result". handle is the receiving side: it maps the
 * same method names onto the working process's DAO, so both sides must keep the names and keys
 * identical.
 */
package com.oplus.nearx.track.internal.storage.db.app.balance.dao

import android.content.Context
import android.os.Bundle
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness
import com.oplus.nearx.track.provider2.BalanceEventProviderUri
import com.oplus.nearx.track.provider2.ProviderCall
import org.json.JSONArray
import org.json.JSONObject

/**
 * Completeness rows of a process that does not do the work itself, through the provider of the
 * process that does; rows travel as JSON.
 */
internal class BalanceEventDaoImpl(private val appId: Long, private val context: Context) : BalanceEventDao {

    /**
     * The reply can be null, and query then returns a null list.
     */
    private fun call(method: String, extras: Bundle.() -> Unit = {}) =
        ProviderCall.call(context, BalanceEventProviderUri.getUri(), method, appId, extras)

    override fun insertCompleteness(minute: Long, count: Long, mode: Int) {
        call("insertCompleteness") { putRow(minute, count, mode) }
    }

    override fun insertRealtime(minute: Long, count: Long, mode: Int) {
        call("insertRealtime") { putRow(minute, count, mode) }
    }

    /**
     * The constructor takes, in order, _id, minute and count, matching what query reads.
     */
    override fun getCompleteness() = query("getCompleteness", ::BalanceCompleteness)

    override fun getRealtimeCompleteness() = query("getRealtimeCompleteness", ::BalanceRealtimeCompleteness)

    override fun getHashCompleteness() = query("getHashCompleteness", ::BalanceHashCompleteness)

    override fun delete(list: List<BalanceCompleteness>?) {
        // A null or empty list makes no call.
        if (list.isNullOrEmpty()) return
        call("deleteCompleteness") {
            // The kind is taken from the first row, so the whole list is deleted as that kind.
            putString("kind", kindOf(list.first()))
            putLongArray("ids", list.map { it._id }.toLongArray())
        }
    }

    /**
     * Example: a result of [{"_id":3,"minute":100,"count":5}] gives one row create(3, 100, 5). No
     * result gives null, and text that is not a JSON array throws JSONException.
     */
    private fun <T : BalanceCompleteness> query(method: String, create: (Long, Long, Long) -> T): List<T>? =
        call(method)?.getString("result")?.let { json ->
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                array.getJSONObject(i).let { create(it.getLong("_id"), it.getLong("minute"), it.getLong("count")) }
            }
        }

    companion object {
        private fun Bundle.putRow(minute: Long, count: Long, mode: Int) {
            putLong("minute", minute)
            putLong("count", count)
            putInt("mode", mode)
        }

        /**
         * The subclasses are tested before the fallback, so any other row counts as timing.
         */
        private fun kindOf(row: BalanceCompleteness) = when (row) {
            is BalanceRealtimeCompleteness -> "realtime"
            is BalanceHashCompleteness -> "hash"
            else -> "timing"
        }

        /**
         * A null list is sent as "[]", so the caller gets an empty list rather than null.
         */
        private fun toJson(list: List<BalanceCompleteness>?) = JSONArray().apply {
            list?.forEach { put(JSONObject().put("_id", it._id).put("minute", it.minute).put("count", it.count)) }
        }.toString()

        /**
         * The provider's side: runs a call of this class on the working process's DAO; null when
         * the method is not one of them.
         */
        fun handle(dao: BalanceEventDao, method: String, extras: Bundle): Bundle? = when (method) {
            "insertCompleteness" -> Bundle().also {
                dao.insertCompleteness(extras.getLong("minute"), extras.getLong("count"), extras.getInt("mode"))
            }
            "insertRealtime" -> Bundle().also {
                dao.insertRealtime(extras.getLong("minute"), extras.getLong("count"), extras.getInt("mode"))
            }
            "getCompleteness" -> Bundle().apply { putString("result", toJson(dao.getCompleteness())) }
            "getRealtimeCompleteness" -> Bundle().apply { putString("result", toJson(dao.getRealtimeCompleteness())) }
            "getHashCompleteness" -> Bundle().apply { putString("result", toJson(dao.getHashCompleteness())) }
            "deleteCompleteness" -> Bundle().also {
                // Missing ids become an empty list that is still handed to the DAO.
                val ids = extras.getLongArray("ids") ?: LongArray(0)
                dao.delete(ids.map { id ->
                    when (extras.getString("kind")) {
                        "realtime" -> BalanceRealtimeCompleteness(_id = id)
                        "hash" -> BalanceHashCompleteness(_id = id)
                        else -> BalanceCompleteness(_id = id)
                    }
                })
            }
            else -> null
        }
    }
}
