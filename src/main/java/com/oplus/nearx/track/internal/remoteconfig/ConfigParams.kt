package com.oplus.nearx.track.internal.remoteconfig

/**
 * The params that the cloud config hands its retry policy: the app id.
 */
class ConfigParams(appId: Long) : HashMap<String, String>(mapOf("app_id" to appId.toString()))
