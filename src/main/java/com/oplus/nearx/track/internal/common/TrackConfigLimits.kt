package com.oplus.nearx.track.internal.common

/**
 * The ranges that remote app config values are clamped to; times in milliseconds.
 */
object TrackConfigLimits {
    fun minUploadIntervalCount() = 1
    fun maxUploadIntervalCount() = 100

    fun minUploadIntervalTime() = 1_000L
    fun maxUploadIntervalTime() = 3_600_000L

    fun minHashTime() = 0L
    fun maxHashTime() = 86_400_000L

    fun minHashUploadIntervalCount() = 1
    fun maxHashUploadIntervalCount() = 100
}
