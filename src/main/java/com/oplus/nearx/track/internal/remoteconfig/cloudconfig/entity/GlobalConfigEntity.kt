package com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity

/**
 * Switches that hold for every app on the device.
 */
data class GlobalConfigEntity(var enableUploadTrack: Boolean = true, var enableBalance: Boolean = true)
