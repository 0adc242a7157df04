package com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity

import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.core.common.NetType
import com.oplus.nearx.track.core.common.UploadPolicy

/**
 * How one event (group and id) is uploaded: its upload type, data type, networks and head
 * switches.
 */
data class EventRuleEntity(
    var eventType: String = "",
    var eventId: String = "",
    var uploadType: Int = UploadPolicy.TIMING.value,
    var dataType: Int = DataType.BIZ.value,
    var netType: Int = NetType.NET_TYPE_ALL_NET.value,
    var headSwitch: Long = 0L
)
