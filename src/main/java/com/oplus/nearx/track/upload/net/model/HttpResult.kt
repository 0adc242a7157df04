/*
 * Holds the outcome of one HTTP call: status code, reason text, flattened headers, raw body bytes,
 * content length and the configs of the request that produced it. equals, hashCode and toString
 * are written by hand so the body array is compared, hashed and printed by its bytes rather than
 * by reference, and all six fields take part in each of the three.
 */
package com.oplus.nearx.track.upload.net.model

import java.util.Arrays

class HttpResult(
    val code: Int,
    val message: String,
    val header: Map<String, String>,
    val body: ByteArray,
    val contentLength: Long,
    private val configs: Map<String, Any>
) {

    /**
     * Only exactly 200 counts as success, so other 2xx codes such as 204 report false.
     */
    val isSuccessful: Boolean get() = code == 200

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HttpResult

        if (code != other.code) return false
        if (message != other.message) return false
        if (header != other.header) return false
        if (!body.contentEquals(other.body)) return false
        if (contentLength != other.contentLength) return false
        if (configs != other.configs) return false

        return true
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + header.hashCode()
        result = 31 * result + body.contentHashCode()
        result = 31 * result + contentLength.hashCode()
        result = 31 * result + configs.hashCode()
        return result
    }

    override fun toString(): String {
        return "TrackResponse(code=$code, message=$message, header=$header, body=${body.contentToString()}, contentLength=$contentLength, configs=$configs)"
    }


}
