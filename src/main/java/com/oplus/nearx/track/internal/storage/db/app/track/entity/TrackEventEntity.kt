/*
 * Defines the stored event rows: the base holds the row id, payload, event time, encryption type
 * and data type, and each concrete subclass is its own table. netType and uploadType are not
 * stored fields. They are derived from the runtime class through EventEntityConverter, so moving
 * an event to another upload mode means using a different subclass, not setting a value.
 */
package com.oplus.nearx.track.internal.storage.db.app.track.entity

import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.core.common.UploadPolicy
import com.oplus.nearx.track.env.EventEntityConverter

/**
 * A stored event: its encrypted JSON and when it happened. The class (one table each) tells the
 * upload type and the networks it may upload on.
 */
abstract class TrackEventEntity(
    var _id: Long = 0,
    var data: String = "",
    var eventTime: Long = 0,
    var encryptType: Int = 0,
    var dataType: Int = DataType.BIZ.value
) {
    /**
     * Computed from the class on every read, not kept in the row.
     */
    val netType: Int
        get() = EventEntityConverter.getNetType(javaClass)

    val uploadType: Int
        get() = EventEntityConverter.getUploadType(javaClass)

    /**
     * True only for classes that the converter maps to the REALTIME policy value.
     */
    val isRealTime: Boolean
        get() = uploadType == UploadPolicy.REALTIME.value
}

/**
 * The five subclasses add no fields; they differ only by class, which picks the table and the net
 * and upload types.
 */
class TrackEventAllNet(_id: Long = 0, data: String = "", eventTime: Long = 0, encryptType: Int = 0, dataType: Int = DataType.BIZ.value) :
    TrackEventEntity(_id, data, eventTime, encryptType, dataType)

class TrackEventWifi(_id: Long = 0, data: String = "", eventTime: Long = 0, encryptType: Int = 0, dataType: Int = DataType.BIZ.value) :
    TrackEventEntity(_id, data, eventTime, encryptType, dataType)

class TrackEventRealTime(_id: Long = 0, data: String = "", eventTime: Long = 0, encryptType: Int = 0, dataType: Int = DataType.BIZ.value) :
    TrackEventEntity(_id, data, eventTime, encryptType, dataType)

class TrackEventHashAllNet(_id: Long = 0, data: String = "", eventTime: Long = 0, encryptType: Int = 0, dataType: Int = DataType.BIZ.value) :
    TrackEventEntity(_id, data, eventTime, encryptType, dataType)

class TrackEventHashWifi(_id: Long = 0, data: String = "", eventTime: Long = 0, encryptType: Int = 0, dataType: Int = DataType.BIZ.value) :
    TrackEventEntity(_id, data, eventTime, encryptType, dataType)
