package com.oplus.nearx.track.provider

import android.content.ContentProvider
import com.oplus.nearx.track.internal.common.identity.GlobalConfigHelper

abstract class TrackProvider : ContentProvider() {
    /**
     * Android creates providers before Application.onCreate, so global config is ready early.
     */
    override fun onCreate(): Boolean {
        context?.let {
            if (!GlobalConfigHelper.isInitialized()) {
                val realContext = if (it.applicationContext != null) it.applicationContext else it
                GlobalConfigHelper.init(realContext)
            }
        }
        // Reports success even when context is null.
        return true
    }

}
