/*
 * Keeps its only implementation private; create wraps an Int in a serializable subclass.
 */
package com.oplus.nearx.track.env

import java.io.Serializable

abstract class TrackValue {
    abstract val value: Int

    companion object {
        fun create(value: Int): TrackValue = Value(value)
    }

    private class Value(override val value: Int) : TrackValue(), Serializable
}
