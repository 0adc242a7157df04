/*
 * Example: {"timing":[{"minute":m,"count":c}],"realtime":[],"hash":[]}.
 */
package com.oplus.nearx.track.core.env

import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import org.json.JSONArray
import org.json.JSONObject

/**
 * The body of a completeness report: per-minute counts of timing, realtime and hash uploads.
 */
object BalanceJsonBuilder {
    fun build(
        timingList: List<BalanceCompleteness>?,
        realtimeList: List<BalanceCompleteness>?,
        hashList: List<BalanceCompleteness>?
    ): JSONObject = JSONObject()
        .put("timing", toJson(timingList))
        .put("realtime", toJson(realtimeList))
        .put("hash", toJson(hashList))

    /**
     * A null or empty list gives an empty array, so all three keys are always present.
     */
    private fun toJson(list: List<BalanceCompleteness>?) = JSONArray().apply {
        list?.forEach { put(JSONObject().put("minute", it.minute).put("count", it.count)) }
    }
}
