package com.oplus.nearx.track.upload.net.model

/**
 * One HTTP request of the library.
 */
class TrackRequest(
    val url: String,
    val method: String,
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray? = null,
    val sign: String? = null,
    val configs: Map<String, Any> = emptyMap()
)
