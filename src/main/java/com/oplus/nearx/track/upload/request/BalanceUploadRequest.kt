package com.oplus.nearx.track.upload.request

/**
 * POSTs one app's completeness report to a host.
 */
class BalanceUploadRequest(appId: Long) : TrackUploadRequest(appId)
