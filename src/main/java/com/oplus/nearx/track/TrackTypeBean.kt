/*
 * Immutable value pairing an integer track type with a system property string.
 */
package com.oplus.nearx.track

data class TrackTypeBean(val trackType: Int, val systemProperty: String = "")
