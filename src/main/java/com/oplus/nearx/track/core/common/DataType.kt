package com.oplus.nearx.track.core.common

/**
 * Business events go to the BIZ domain, the library's own technical events to the TECH domain.
 */
enum class DataType(val value: Int) {
    BIZ(1),
    TECH(2)
}
