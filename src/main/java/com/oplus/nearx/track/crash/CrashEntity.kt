package com.oplus.nearx.track.crash

import com.oplus.nearx.visulization_assist.JsonField

/**
 * One uncaught exception of a module; the @JsonField fields become the crash event's properties.
 */
class CrashEntity(
    val moduleId: Long,
    @JsonField("\$exception") val exception: String,
    @JsonField("\$sdk_version") val sdkVersion: String?,
    @JsonField("\$current_screen") val screen: String?
)
