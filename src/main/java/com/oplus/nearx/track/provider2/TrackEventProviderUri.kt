/*
 * Builds the track event provider URI that TrackUploadManager uses for its content resolver calls
 * to the upload process; the app context must exist first.
 */
package com.oplus.nearx.track.provider2

import android.net.Uri
import com.oplus.nearx.track.identity.AppContextProvider

internal class TrackEventProviderUri {
    companion object {
        private val packageName: String = AppContextProvider.context.packageName
        private val authority: String = "$packageName.Track.TrackEventProvider"
        private val uri: Uri = Uri.parse("content://$authority")

        @JvmStatic
        fun getUri(): Uri {
            return uri
        }
    }
}
