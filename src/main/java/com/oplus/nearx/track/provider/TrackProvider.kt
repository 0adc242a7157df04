/*
 * Seeds AppContextProvider from the provider's own context when the provider is created, using the
 * application context when it exists and skipping the call if AppContextProvider reports it is
 * already initialized.
 */
package com.oplus.nearx.track.provider

import android.content.ContentProvider
import com.oplus.nearx.track.identity.AppContextProvider

abstract class TrackProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        context?.let {
            if (!AppContextProvider.isInitialized) {
                val realContext = if (it.applicationContext != null) it.applicationContext else it
                AppContextProvider.init(realContext)
            }
        }
        // Returns true even when context is null and nothing was initialized.
        return true
    }

}
