package com.oplus.nearx.track.core.common

/**
 * System property keys that describe the device's region and OS version, and the brand names that
 * the ROM types report.
 */
object RegionPropertyKeys {
    const val PRIMARY_OS_VERSION_KEY = "ro.build.os.version"
    const val FALLBACK_OS_VERSION_KEY = "ro.build.os.version.fallback"

    const val BRAND_ONE = "BrandOne"
    const val BRAND_TWO = "BrandTwo"
    const val BRAND_THREE = "BrandThree"

    fun systemRegionKey() = "persist.sys.region"

    fun systemRegionFallbackKey() = "ro.system.region"

    fun propRegion() = "ro.region"

    fun propRegionOverseas() = "ro.region.overseas"

    fun propRegionSecondary() = "ro.region.secondary"

    fun propRegionDefault() = "ro.region.default"
}
