package com.oplus.nearx.track.internal.common

import org.json.JSONObject

object JsonUtils {
    /** Throws JSONException when the text is not a JSON object. */
    fun parseObject(text: String): JSONObject = JSONObject(text)
}
