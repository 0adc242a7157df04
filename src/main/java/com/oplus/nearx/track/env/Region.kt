package com.oplus.nearx.track.env

/**
 * The areas that the cloud config and upload services are split into.
 */
enum class Region(val value: String) {
    CN("CN"),
    SA("SA"),
    RU("RU"),
    US("US"),
    EU("EU"),
    SEA("SEA")
}
