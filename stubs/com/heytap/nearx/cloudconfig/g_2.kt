/*
 * Stand-in for the cloud config SDK's environments.
 */
package com.heytap.nearx.cloudconfig

enum class g_2 {
    TEST,
    RELEASE
}
