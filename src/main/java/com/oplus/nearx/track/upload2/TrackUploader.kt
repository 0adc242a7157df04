/*
 * Upload operations that TrackUploadManager implements: direct single-event upload, queued upload,
 * count-checked flush, batch flush, full flush and flush by type.
 */
package com.oplus.nearx.track.upload2

import com.oplus.nearx.track.internal.record.TrackBean

internal interface TrackUploader {
    fun uploadWithTrackBean(trackBean: TrackBean)

    fun flushChecked(count: Int, uploadType: Int, dataType: Int)

    fun uploadTrackBean(trackBean: TrackBean)

    fun flushBatch()

    fun flushAll()

    fun flush(uploadType: Int, dataType: Int)
}
