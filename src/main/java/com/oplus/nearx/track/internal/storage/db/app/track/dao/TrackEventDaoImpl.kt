/*
 * Forwards each TrackEventDao call to the provider through ProviderCall, packing the arguments
 * into a Bundle and reading a "result" back. The companion's handle does the reverse on the
 * provider side, so both ends must agree on method names and extra keys. Entities cross as JSON
 * through EventEntityConverter. An entity class crosses as its net type and upload type and is
 * rebuilt on the far side. A failed call gives null from ProviderCall, which each method turns
 * into false, 0 or null.
 */
package com.oplus.nearx.track.internal.storage.db.app.track.dao

import android.content.Context
import android.os.Bundle
import com.oplus.nearx.track.env.EventEntityConverter
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventEntity
import com.oplus.nearx.track.provider2.ProviderCall
import com.oplus.nearx.track.provider2.TrackEventProviderUri
import org.json.JSONArray

/**
 * Stored events of a process that does not do the work itself: each call goes to the provider of
 * the process that does, with the events as JSON.
 */
internal class TrackEventDaoImpl(private val appId: Long, private val context: Context) : TrackEventDao {

    /**
     * ProviderCall adds the appId to every call's extras; the lambda adds only the method's own
     * arguments.
     */
    private fun call(method: String, extras: Bundle.() -> Unit) =
        ProviderCall.call(context, TrackEventProviderUri.getUri(), method, appId, extras)

    /**
     * Gives false both when the call fails and when the far side could not parse or insert the
     * event.
     */
    override fun insertTrackEvent(event: TrackEventEntity): Boolean =
        call("insertTrackEvent") { putString("event", EventEntityConverter.toJson(event).toString()) }
            ?.getBoolean("result") ?: false

    override fun queryTrackEventCount(clazz: Class<out TrackEventEntity>): Int =
        call("queryTrackEventCount") { putEventClass(clazz) }?.getInt("result") ?: 0

    /**
     * Gives null when the call fails; otherwise it gives the far side's list, rebuilt from a JSON
     * array string.
     */
    override fun loadEvents(startId: Long, limit: Int, dataType: Int, clazz: Class<out TrackEventEntity>): List<TrackEventEntity>? =
        call("loadEvents") {
            putLong("startId", startId)
            putInt("limit", limit)
            putInt("dataType", dataType)
            putEventClass(clazz)
        }?.getString("result")?.let { fromJsonArray(it) }

    override fun removeTrackEventList(list: List<TrackEventEntity>): Int =
        call("removeTrackEventList") { putString("events", toJsonArray(list)) }?.getInt("result") ?: 0

    companion object {
        /**
         * Sends the class as two ints, which getEventClass maps back to a class, so the converter
         * must map each pair to exactly one class.
         */
        private fun Bundle.putEventClass(clazz: Class<out TrackEventEntity>) {
            putInt("netType", EventEntityConverter.getNetType(clazz))
            putInt("uploadType", EventEntityConverter.getUploadType(clazz))
        }

        private fun Bundle.getEventClass() =
            EventEntityConverter.getEventClass(getInt("netType"), getInt("uploadType"))

        private fun toJsonArray(list: List<TrackEventEntity>) =
            JSONArray().apply { list.forEach { put(EventEntityConverter.toJson(it)) } }.toString()

        /**
         * Entries the converter cannot parse are dropped, so the list can be shorter than the
         * array.
         */
        private fun fromJsonArray(json: String): List<TrackEventEntity> = JSONArray(json).let { array ->
            (0 until array.length()).mapNotNull { EventEntityConverter.fromJson(array.getString(it)) }
        }

        /**
         * The provider's side: runs a call of this class on the working process's DAO; null when
         * the method is not one of them.
         */
        fun handle(dao: TrackEventDao, method: String, extras: Bundle): Bundle? = when (method) {
            "insertTrackEvent" -> Bundle().apply {
                // A missing event string is parsed as empty text; if that gives null, result is
                // false and the DAO is never called.
                val event = EventEntityConverter.fromJson(extras.getString("event") ?: "")
                putBoolean("result", event != null && dao.insertTrackEvent(event))
            }
            "queryTrackEventCount" -> Bundle().apply { putInt("result", dao.queryTrackEventCount(extras.getEventClass())) }
            "loadEvents" -> Bundle().apply {
                val events = dao.loadEvents(extras.getLong("startId"), extras.getInt("limit"), extras.getInt("dataType"), extras.getEventClass())
                // A null list from the DAO goes back as an empty array, so the caller receives an
                // empty list rather than null.
                putString("result", toJsonArray(events ?: emptyList()))
            }
            "removeTrackEventList" -> Bundle().apply {
                // A missing events string is read as an empty array, so the DAO gets an empty
                // list.
                putInt("result", dao.removeTrackEventList(fromJsonArray(extras.getString("events") ?: "[]")))
            }
            else -> null
        }
    }
}
