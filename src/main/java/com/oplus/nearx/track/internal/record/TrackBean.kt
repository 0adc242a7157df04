/*
 * Carries an event between the tracker, the uploader and other processes. toJsonObject and
 * fromJsonObject use the same keys, so a bean survives the trip through JSON.
 */
package com.oplus.nearx.track.internal.record

import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.core.common.UploadPolicy
import org.json.JSONObject

/**
 * One tracked event, as it is built, uploaded at once, or handed to another process.
 */
class TrackBean(
    val event_group: String,
    val event_id: String,
    val properties: JSONObject = JSONObject(),
    val event_time: Long = System.currentTimeMillis(),
    val upload_type: Int = UploadPolicy.TIMING.value,
    val data_type: Int = DataType.BIZ.value,
    val track_type: Int = 1,
    val head_switch: Long = 0L,
    val event_access: String = ""
) {
    /**
     * Leaves out properties, head_switch and event_access.
     */
    override fun toString() = "TrackBean(group=$event_group, id=$event_id, event_time=$event_time, upload_type=$upload_type, data_type=$data_type)"

    companion object {
        /** The event body; the upload tasks move $event_access to the head and expand head_switch. */
        fun toJsonObject(bean: TrackBean): JSONObject = JSONObject().apply {
            put("event_group", bean.event_group)
            put("event_id", bean.event_id)
            put("event_info", bean.properties)
            put("event_time", bean.event_time)
            put("upload_type", bean.upload_type)
            put("data_type", bean.data_type)
            put("track_type", bean.track_type)
            put("head_switch", bean.head_switch)
            put("\$event_access", bean.event_access)
        }

        /**
         * A missing event_group or event_id throws JSONException. Other missing keys fall back to
         * defaults, but event_time becomes 0 rather than the current time, and event_access
         * becomes "".
         */
        fun fromJsonObject(json: JSONObject) = TrackBean(
            json.getString("event_group"),
            json.getString("event_id"),
            json.optJSONObject("event_info") ?: JSONObject(),
            json.optLong("event_time"),
            json.optInt("upload_type", UploadPolicy.TIMING.value),
            json.optInt("data_type", DataType.BIZ.value),
            json.optInt("track_type", 1),
            json.optLong("head_switch"),
            json.optString("\$event_access")
        )
    }
}
