/*
 * Checks text against the shared IPv4 and IPv6 patterns and converts dotted IPv4 text into four
 * bytes. The converter also accepts forms with fewer than three dots, where the final number fills
 * all remaining bytes.
 */
package com.oplus.nearx.track.env

object IpAddressUtils {
    /**
     * 判断是否是合格的 IPv4 地址
     * @param ipAddress IPv4 地址
     * @return true 时是合格的IPv4地址，false 时是不合格的IPv4地址。
     */
    @JvmStatic
    fun isValidIpv4Address(ipAddress: String?): Boolean {
        // Whitespace anywhere is removed before the IPv4 match, whereas IPv6 text is matched
        // unchanged.
        return if (null == ipAddress) false else IpPatterns.getIpv4Pattern().matcher(ipAddress.replace("\\s".toRegex(), "")).matches()
    }

    /**
     * 判断是否是合格的 IPv6 地址
     * @param ipAddress IPv6 地址
     * @return true 时是合格的IPv6地址，false 时是不合格的IPv6地址。
     */
    @JvmStatic
    fun isValidIpv6Address(ipAddress: String?): Boolean {
        return if (null == ipAddress) false else IpPatterns.getIpv6Pattern().matcher(ipAddress).matches()
    }

    @JvmStatic
    fun ipv4ToBytes(src: String): ByteArray? {
        val dst = ByteArray(4)
        var octet = 0
        var result: Long = 0
        val len = src.length
        if (len == 0 || len > 15 || src.endsWith('.')) return null
        for (i in 0 until len) {
            val c = src[i]
            if (c == '.') {
                // Each dot closes a byte-sized part; a fourth dot or a part over 255 returns null.
                if (result >= 0 && result <= 0xFF && ++octet < 4) {
                    dst[octet - 1] = (result and 0xFF).toByte()
                    result = 0
                } else {
                    return null
                }
            } else {
                val value = Character.digit(c, 10)
                if (value < 0) {
                    return null
                }
                result = result * 10 + value
            }
        }
        if (result < 0L || result >= 1L shl (4 - octet) * 8) return null
        // 最后一段的值填满剩余的字节
        when (octet) {
            0 -> {
                dst[0] = (result shr 24 and 0xFF).toByte()
                dst[1] = (result shr 16 and 0xFF).toByte()
                dst[2] = (result shr 8 and 0xFF).toByte()
                dst[3] = (result shr 0 and 0xFF).toByte()
            }
            1 -> {
                dst[1] = (result shr 16 and 0xFF).toByte()
                dst[2] = (result shr 8 and 0xFF).toByte()
                dst[3] = (result shr 0 and 0xFF).toByte()
            }
            2 -> {
                dst[2] = (result shr 8 and 0xFF).toByte()
                dst[3] = (result shr 0 and 0xFF).toByte()
            }
            3 -> dst[3] = (result shr 0 and 0xFF).toByte()
        }
        return dst
    }
}
