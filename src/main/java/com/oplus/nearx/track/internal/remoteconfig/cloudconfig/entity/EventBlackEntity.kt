package com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity

/**
 * An event (group and id) that is not to be stored.
 */
data class EventBlackEntity(var eventType: String = "", var eventId: String = "")
