/*
 * Declares an IHttpDelegate implementation that adds no members of its own.
 */
package com.oplus.nearx.track.upload

import com.oplus.log.uploader.IHttpDelegate

class UploadHttpDelegate : IHttpDelegate
