package com.oplus.nearx.track.core.common

/**
 * How an event is uploaded: at once, in timed batches, or in batches spread over devices.
 */
enum class UploadPolicy(val value: Int) {
    REALTIME(1),
    TIMING(2),
    HASH(3)
}
