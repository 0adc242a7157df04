/*
 * Stand-in for the cloud config SDK's statistics handler, which receives its own reports.
 */
package com.heytap.nearx.cloudconfig.api

import android.content.Context

interface StatisticHandler {
    fun recordCustomEvent(context: Context, category: String, eventId: String, map: Map<String, String>)
}
