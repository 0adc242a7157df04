package com.oplus.nearx.track.upload.net.okhttp

import com.oplus.nearx.track.upload.net.model.HttpResult
import com.oplus.nearx.track.upload.net.model.TrackRequest

/**
 * Runs one request and gives its result; a failure is a result too.
 */
abstract class BaseNetwork(protected val requestId: Long, protected val trackRequest: TrackRequest) {

    protected val url: String
        get() = trackRequest.url

    abstract fun performRequest(): HttpResult
}
