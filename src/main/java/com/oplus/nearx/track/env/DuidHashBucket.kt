/*
 * Maps a DUID string to a bucket from 0 to 99999: its hashCode is hashed, and the remainder's
 * absolute value is taken. Any exception gives bucket 0.
 */
package com.oplus.nearx.track.env

import kotlin.math.absoluteValue

object DuidHashBucket {

    /**
     * 获取 DUID 哈希取模的值
     *
     * @param duid
     *
     * @return
     * 0 - 99999
     */
    fun getDuidBucket(duid: String): Int {
        return try {
            SingletonProvider.getDelegate()
                .hash(duid.hashCode()).value % 100000
        } catch (ex: Exception) {
            0
        }.absoluteValue
    }


}
