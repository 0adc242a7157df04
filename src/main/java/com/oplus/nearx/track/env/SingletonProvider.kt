/*
 * Lazily creates one Murmur3Hash seeded with 0 on first access, shared by all callers.
 */
package com.oplus.nearx.track.env

object SingletonProvider {

    fun getDelegate(): Murmur3Hash {
        return Holder.delegate
    }

    private object Holder {
        val delegate: Murmur3Hash = Murmur3Hash(0)
    }
}
