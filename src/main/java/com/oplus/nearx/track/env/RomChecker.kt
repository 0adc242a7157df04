package com.oplus.nearx.track.env

import android.os.Build
import com.oplus.nearx.track.core.common.RegionPropertyKeys

/**
 * Tells the ROM type from the device brand: 1, 2 or 3 for the three known brands, 0 otherwise.
 */
object RomChecker {
    fun getRomType(): Int = when {
        RegionPropertyKeys.BRAND_ONE.equals(Build.BRAND, true) -> 1
        RegionPropertyKeys.BRAND_TWO.equals(Build.BRAND, true) -> 2
        RegionPropertyKeys.BRAND_THREE.equals(Build.BRAND, true) -> 3
        else -> 0
    }
}
