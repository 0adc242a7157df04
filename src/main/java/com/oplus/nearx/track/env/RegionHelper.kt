package com.oplus.nearx.track.env

import com.oplus.nearx.track.core.common.RegionPropertyKeys

/**
 * Class used to obtain country information.
 *
 */
object RegionHelper {

    private var TAG = "Track.RegionUtil"

    /**
     * Get region or fallback region
     * @return region in system properties
     */
    fun getSystemRegion(): String {
        // The fallback key is read only when the first key is empty or unreadable. Returns "" when
        // both are empty.
        var value = SystemPropertyReader.getString(RegionPropertyKeys.systemRegionKey(), "")
        if (value.isEmpty()) {
            value = SystemPropertyReader.getString(RegionPropertyKeys.systemRegionFallbackKey(), "")
        }
        return value
    }

    /**
     * Reads the region properties in order and returns the first non-empty value.
     * @return 地区
     */
    fun getRegion(): String {
        var region: String = SystemPropertyReader.getString(RegionPropertyKeys.propRegion(), "")
        if (region.isNotEmpty()) {
            return region
        }
        region = SystemPropertyReader.getString(RegionPropertyKeys.propRegionOverseas(), "")
        if (region.isNotEmpty()) {
            return region
        }
        region = SystemPropertyReader.getString(RegionPropertyKeys.propRegionSecondary(), "")
        if (region.isNotEmpty()) {
            return region
        }
        // The empty default means the method returns "" when none of the four keys is set or
        // properties cannot be read.
        return SystemPropertyReader.getString(RegionPropertyKeys.propRegionDefault(), "")
    }
}
