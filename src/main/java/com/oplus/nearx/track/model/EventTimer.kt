/*
 * Holds a fixed start time and a settable end time, both defaulting to zero.
 */
package com.oplus.nearx.track.model

data class EventTimer(val startTime: Long =0,var endTime: Long =0 )
