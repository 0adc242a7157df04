/*
 * Converts tracking events between JSON and five TrackEventEntity subclasses, where the class
 * itself encodes the upload policy and the network type. fromJson reads uploadType and netType and
 * builds the matching subclass, and toJson writes an entity back out. getEventClass, getNetType
 * and getUploadType translate between a (netType, uploadType) pair and a class in both directions.
 * Realtime events have a single class whatever the network, while timing and hash events split
 * into all-net and wifi variants. stripClientId returns a copy of an event payload with the client
 * id removed from its head.
 */
package com.oplus.nearx.track.env

import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.core.common.NetType
import com.oplus.nearx.track.core.common.UploadPolicy
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventEntity
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashWifi
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventRealTime
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventWifi
import org.json.JSONException
import org.json.JSONObject

object EventEntityConverter {
    /**
     * Missing keys fall back to 0 for _id, eventTime and encryptType, and to an empty string for
     * data. netType falls back to all-net, uploadType to TIMING and dataType to BIZ. netType is
     * not passed to the entity; it is carried only by which class is chosen. Malformed JSON, any
     * other exception, or an unknown uploadType all give null.
     */
    fun fromJson(jsonString: String): TrackEventEntity? {
        return try {
            val jsonObject = JSONObject(jsonString)
            val id = jsonObject.optLong("_id")
            val data = jsonObject.optString("data")
            val eventTime = jsonObject.optLong("eventTime")
            val netType = jsonObject.optInt("netType", NetType.NET_TYPE_ALL_NET.value)
            val uploadType = jsonObject.optInt("uploadType", UploadPolicy.TIMING.value)
            val encryptType = jsonObject.optInt("encryptType")
            val dataType = jsonObject.optInt("dataType", DataType.BIZ.value)
            // Any netType other than the all-net value selects a wifi class, not only the wifi
            // value itself.
            val isAllNetType = netType == NetType.NET_TYPE_ALL_NET.value
            when (uploadType) {
                UploadPolicy.REALTIME.value -> {
                    //即时上传类型才会用到
                    TrackEventRealTime(_id = id, data = data, eventTime = eventTime, encryptType = encryptType, dataType = dataType)
                }
                UploadPolicy.TIMING.value -> {
                    if (isAllNetType)
                        TrackEventAllNet(_id = id, data = data, eventTime = eventTime, encryptType = encryptType, dataType = dataType)
                    else TrackEventWifi(_id = id, data = data, eventTime = eventTime, encryptType = encryptType, dataType = dataType)
                }
                UploadPolicy.HASH.value -> {
                    if (isAllNetType)
                        TrackEventHashAllNet(_id = id, data = data, eventTime = eventTime, encryptType = encryptType, dataType = dataType)
                    else TrackEventHashWifi(_id = id, data = data, eventTime = eventTime, encryptType = encryptType, dataType = dataType)
                }
                else -> {
                    LogContext.logger.warn("TrackExt", "return null uploadType=[$uploadType] is wrong")
                    null
                }
            }
        } catch (t: Throwable) {
            null
        }
    }


    @Throws(JSONException::class)
    fun toJson(event: TrackEventEntity): JSONObject {
        return JSONObject().also {
            it.put("_id", event._id)
            it.put("data", event.data)
            it.put("eventTime", event.eventTime)
            it.put("netType", event.netType)
            it.put("isRealTime", event.isRealTime)
            it.put("uploadType", event.uploadType)
            it.put("encryptType", event.encryptType)
            it.put("dataType", event.dataType)
        }
    }

    /**
     * Unlike fromJson, an unknown uploadType does not give null; it logs a warning and falls back
     * to the timing classes. For example, uploadType 99 with the all-net value returns
     * TrackEventAllNet.
     */
    fun getEventClass(netType: Int, uploadType: Int): Class<out TrackEventEntity> {
        val isAllNetType = netType == NetType.NET_TYPE_ALL_NET.value
        return when (uploadType) {
            UploadPolicy.REALTIME.value -> {
                TrackEventRealTime::class.java
            }
            UploadPolicy.HASH.value -> {
                if (isAllNetType) TrackEventHashAllNet::class.java else TrackEventHashWifi::class.java
            }
            else -> {
                if (uploadType != UploadPolicy.TIMING.value) {
                    LogContext.logger.warn(
                        "TrackExt",
                        "return TrackEventAllNet or TrackEventWifi when uploadType=[$uploadType] is wrong"
                    )
                }
                if (isAllNetType) TrackEventAllNet::class.java else TrackEventWifi::class.java
            }
        }
    }

    /**
     * Reverses getEventClass for the net type. TrackEventRealTime reports all-net because realtime
     * events have no wifi variant, and an unrecognised class also gets all-net after a warning.
     */
    fun getNetType(clazz: Class<out TrackEventEntity>): Int {
        return when (clazz) {
            TrackEventRealTime::class.java -> {
                NetType.NET_TYPE_ALL_NET
            }
            TrackEventHashWifi::class.java -> {
                NetType.NET_TYPE_WIFI
            }
            TrackEventHashAllNet::class.java -> {
                NetType.NET_TYPE_ALL_NET
            }
            TrackEventWifi::class.java -> {
                NetType.NET_TYPE_WIFI
            }
            TrackEventAllNet::class.java -> {
                NetType.NET_TYPE_ALL_NET
            }
            else -> {
                LogContext.logger.warn("TrackExt", "return all_net when clazz=[$clazz] is wrong")
                NetType.NET_TYPE_ALL_NET
            }
        }.value

    }

    /**
     * Reverses getEventClass for the upload policy; a class outside the five listed ones is
     * reported as TIMING with a warning.
     */
    fun getUploadType(clazz: Class<out TrackEventEntity>): Int {
        return when (clazz) {
            TrackEventRealTime::class.java -> UploadPolicy.REALTIME
            TrackEventHashAllNet::class.java -> UploadPolicy.HASH
            TrackEventHashWifi::class.java -> UploadPolicy.HASH
            TrackEventAllNet::class.java -> UploadPolicy.TIMING
            TrackEventWifi::class.java -> UploadPolicy.TIMING
            else -> {
                LogContext.logger.warn("TrackExt", "return TIMING when clazz=[$clazz] is wrong")
                UploadPolicy.TIMING
            }
        }.value
    }

    /**
     * 清洗网络数据里面的 client_id 字段
     */
    fun stripClientId(dataJson: JSONObject): JSONObject {
        // Going through toString makes a copy, so removing the key leaves the caller's object
        // untouched.
        val trackJsonData = JSONObject(dataJson.toString()) //copy
        // A payload without a head object comes back as an unchanged copy; the removed key is the
        // literal "$client_id".
        trackJsonData.optJSONObject("head")?.also {
            it.remove("\$client_id")
        }
        return trackJsonData
    }
}
