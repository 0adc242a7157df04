/*
 * Sends the body's UTF-8 bytes as a POST to the host, with an appId header, through OkHttpNetwork
 * and returns its result.
 */
package com.oplus.nearx.track.upload.request

import com.oplus.nearx.track.upload.net.model.HttpResult
import com.oplus.nearx.track.upload.net.model.TrackRequest
import com.oplus.nearx.track.upload.net.okhttp.OkHttpNetwork
import java.util.concurrent.atomic.AtomicLong

/**
 * POSTs one app's upload body to a host.
 */
open class TrackUploadRequest(private val appId: Long) {

    fun sendRequest(host: String, body: String): HttpResult = OkHttpNetwork(
        requestIds.incrementAndGet(),
        TrackRequest(host, "POST", mapOf("appId" to appId.toString()), body.toByteArray())
    ).performRequest()

    private companion object {
        // One counter shared by every instance, so request ids rise across the whole process, the
        // first being 1.
        val requestIds = AtomicLong()
    }
}
