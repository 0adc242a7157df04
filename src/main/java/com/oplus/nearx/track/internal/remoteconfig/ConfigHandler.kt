package com.oplus.nearx.track.internal.remoteconfig

import android.content.Context
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.oplus.nearx.track.AppTrackerRegistry
import org.json.JSONObject

/**
 * Tracks the cloud config's own reports as events of the library's module.
 */
class ConfigHandler : StatisticHandler {
    override fun recordCustomEvent(context: Context, category: String, eventId: String, map: Map<String, String>) {
        AppTrackerRegistry.getTracker(30388L).track(category, eventId, JSONObject(map))
    }
}
