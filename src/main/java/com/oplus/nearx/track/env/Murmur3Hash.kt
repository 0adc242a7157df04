/*
 * Hashes a single int with a seed in the MurmurHash3 pattern: mixBlock scrambles the input,
 * mixHash folds it into the seeded state, and finalizeHash spreads the bits before passing them to
 * TrackValue.create. All arithmetic is 32-bit and wraps on overflow, so for a given seed each
 * input always gives the same result.
 */
package com.oplus.nearx.track.env

/**
 * 32-bit MurmurHash3 of a single int value.
 */
class Murmur3Hash(private val seed: Int) {

    fun hash(input: Int): TrackValue {

        var h1 = seed
        val k1 = Mixer.mixBlock(input)
        h1 = Mixer.mixHash(h1, k1)
        // 4 is the byte length of one Int, and finalizeHash xors it into the state first.
        return Mixer.finalizeHash(h1, 4)
    }


    companion object Mixer {
        fun mixHash(hash: Int, block: Int): Int {
            var hash = hash
            var block = block
            block = block xor hash
            block = block.rotateLeft(13)
            hash = block * 5 - 430675100
            return hash
        }

        fun mixBlock(block: Int): Int {
            var block = block
            block = block * -862048943
            block = block.rotateLeft(15)
            return block * 461845907
        }

        fun finalizeHash(hash: Int, length: Int): TrackValue {
            var hash = hash
            hash = hash xor length
            hash = hash xor (hash ushr 16)
            hash *= -2048144789
            hash = hash xor (hash ushr 13)
            hash *= -1028477387
            hash = hash xor (hash ushr 16)
            return TrackValue.create(hash)
        }
    }
}
