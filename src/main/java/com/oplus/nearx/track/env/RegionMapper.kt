package com.oplus.nearx.track.env

import com.oplus.nearx.track.identity.AppContextProvider

/**
 * Get area code entity class, systemRegion
 */
fun mapRegion(region: String = AppContextProvider.region): Region {

    // Matching is exact and case-sensitive. Any unlisted code, including "" or lowercase input,
    // falls to SEA. "OC" maps with CN, "IN" with SA, and non-EU European codes such as CH, GB, NO,
    // RS and TR map with EU. When no argument is given, the default reads
    // AppContextProvider.region at each call.
    val trackArea =
            //CN
            when (region) {
                "CN" -> { Region.CN }
                "OC" -> { Region.CN }
                //IN
                "IN" -> { Region.SA }
                "SA" -> { Region.SA }
                //RU
                "RU" -> { Region.RU }
                //US
                "US" -> { Region.US }
                //EU
                "EUEX" -> { Region.EU }
                "AT" -> { Region.EU }
                "BA" -> { Region.EU }
                "BE" -> { Region.EU }
                "BG" -> { Region.EU }
                "CH" -> { Region.EU }
                "CY" -> { Region.EU }
                "CZ" -> { Region.EU }
                "DE" -> { Region.EU }
                "DK" -> { Region.EU }
                "EE" -> { Region.EU }
                "ES" -> { Region.EU }
                "FI" -> { Region.EU }
                "FR" -> { Region.EU }
                "GB" -> { Region.EU }
                "GR" -> { Region.EU }
                "HR" -> { Region.EU }
                "HU" -> { Region.EU }
                "IE" -> { Region.EU }
                "IS" -> { Region.EU }
                "IT" -> { Region.EU }
                "LI" -> { Region.EU }
                "LT" -> { Region.EU }
                "LU" -> { Region.EU }
                "LV" -> { Region.EU }
                "MT" -> { Region.EU }
                "NL" -> { Region.EU }
                "NO" -> { Region.EU }
                "PL" -> { Region.EU }
                "PT" -> { Region.EU }
                "RO" -> { Region.EU }
                "RS" -> { Region.EU }
                "SE" -> { Region.EU }
                "SI" -> { Region.EU }
                "SK" -> { Region.EU }
                "TR" -> { Region.EU }
                else -> { Region.SEA }
            }
    LogContext.logger.debug("Region", "track area code=[${trackArea.value}]")
    return trackArea
}
