package com.oplus.nearx.track.core.common

/**
 * The networks an event class may upload on.
 */
enum class NetType(val value: Int) {
    NET_TYPE_ALL_NET(1),
    NET_TYPE_WIFI(2)
}
