/*
 * Identifies an event by its group and its id. Two instances are equal, and hash alike, only when
 * both strings match, so either string alone never tells events apart.
 */
package com.oplus.nearx.track.model

class TrackEvent(private val eventGroup: String, private val eventId: String)  {

    override fun equals(other: Any?): Boolean {

        if (this === other)
            return true
        // Compares exact runtime classes, so null or any other type returns false before the cast
        // below.
        if (javaClass != other?.javaClass)
            return false

        other as TrackEvent

        if (eventGroup != other.eventGroup)
            return false
        if (eventId != other.eventId)
            return false

        return true
    }

    override fun hashCode(): Int {
        var result = eventGroup.hashCode()
        result = 31 * result + eventId.hashCode()
        return result
    }

    override fun toString(): String {
        return "TrackEvent(eventGroup=$eventGroup, eventId=$eventId)"
    }

}
