package com.oplus.nearx.track

/**
 * StdId: Holds the standard ID pair (duid, ouid).
 */
data class StdId(
    val duid: String?,
    val ouid: String?
)
