package com.oplus.nearx.visulization_assist

/**
 * The screen an activity shows.
 */
class ScreenView(
    @JsonField("\$screen_name") val screenName: String,
    @JsonField("\$screen_title") val screenTitle: String
)
