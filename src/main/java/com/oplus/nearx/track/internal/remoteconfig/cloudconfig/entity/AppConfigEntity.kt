package com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity

/**
 * An app's remote config: when batches upload (count reached, or after a time), the window that
 * hash uploads spread over, and the switches. Times in milliseconds.
 */
data class AppConfigEntity(
    var uploadIntervalCount: Int = 20,
    var uploadIntervalTime: Long = 60_000L,
    var hashTimeFrom: Long = 0L,
    var hashTimeUntil: Long = 600_000L,
    var hashUploadIntervalCount: Int = 20,
    var enableUploadTrack: Boolean = true,
    var enableBalance: Boolean = false,
    /** Bits that blank head fields of the completeness report. */
    var balanceHeadSwitch: Long = 0L
)
