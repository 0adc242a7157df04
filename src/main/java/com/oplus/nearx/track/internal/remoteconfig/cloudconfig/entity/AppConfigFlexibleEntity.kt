package com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity

/**
 * An app's free-form remote config, kept as its JSON text.
 */
data class AppConfigFlexibleEntity(var content: String = "")
