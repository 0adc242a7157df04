/*
 * Stand-in for the optional host-environment library that goes with HttpDns.
 */
package com.heytap.taphttp.env

object SnakeHost {
    const val HOST_RLS = "release"
}
