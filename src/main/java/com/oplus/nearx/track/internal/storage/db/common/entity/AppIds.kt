package com.oplus.nearx.track.internal.storage.db.common.entity

/**
 * An app id that has a tracker on this device.
 */
class AppIds(var _id: Long = 0, var appId: Long = 0)
