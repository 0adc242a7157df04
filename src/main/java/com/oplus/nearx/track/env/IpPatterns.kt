package com.oplus.nearx.track.env

import java.util.regex.Pattern

/**
 * Patterns of textual IPv4 (dotted decimal) and IPv6 (full, compressed or IPv4-suffixed)
 * addresses.
 */
object IpPatterns {
    /**
     * Matches 0 to 255 with no leading zero: "7", "99" and "255" match, while "256" and "025" do
     * not.
     */
    private const val OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)"
    private const val IPV4 = "$OCTET(\\.$OCTET){3}"
    private const val H = "[0-9a-fA-F]{1,4}"

    private val ipv4Pattern: Pattern = Pattern.compile("^$IPV4$")

    private val ipv6Pattern: Pattern = Pattern.compile(
        "^(($H:){7}$H" +
            "|($H:){1,7}:" +
            "|($H:){1,6}:$H" +
            "|($H:){1,5}(:$H){1,2}" +
            "|($H:){1,4}(:$H){1,3}" +
            "|($H:){1,3}(:$H){1,4}" +
            "|($H:){1,2}(:$H){1,5}" +
            "|$H:(:$H){1,6}" +
            "|:((:$H){1,7}|:)" +
            "|($H:){6}$IPV4" +
            "|::(ffff(:0{1,4})?:)?$IPV4" +
            "|($H:){1,5}:$IPV4)$"
    )

    fun getIpv4Pattern(): Pattern = ipv4Pattern

    fun getIpv6Pattern(): Pattern = ipv6Pattern
}
