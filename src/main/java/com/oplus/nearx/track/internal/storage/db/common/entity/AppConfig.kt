package com.oplus.nearx.track.internal.storage.db.common.entity

/**
 * An app's channel and custom head, sent in its events' heads.
 */
class AppConfig(var _id: Long = 0, var appId: Long = 0, var channel: String = "", var customHead: String = "")
