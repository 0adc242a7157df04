package com.oplus.nearx.track.core.common

/**
 * TEST reads the test configs of the cloud config service, RELEASE the released ones.
 */
enum class RunMode {
    RELEASE,
    TEST
}
