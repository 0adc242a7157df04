/*
 * Checks AES sealing and opening in both key modes, MurmurHash and the DUID bucket, IP address
 * checks and parsing, and Preconditions logging. The ctr helper redoes AES-CTR with the JDK
 * cipher, so AesUtils output is checked against an independent computation. The hash values are
 * fixed in advance and not derived here.
 */
package com.oplus.nearx.track.env

import android.util.Base64
import android.util.Log
import com.oplus.nearx.track.identity.AppContextProvider
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private fun ctr(mode: Int, key: String, iv: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CTR/NoPadding").run {
            // copyOf(16) truncates a longer key and pads a shorter one with zero bytes, giving the
            // 16-byte AES key.
            init(mode, SecretKeySpec(key.toByteArray().copyOf(16), "AES"), IvParameterSpec(iv))
            doFinal(data)
        }

    @Test
    fun aesModes() {
        val text = "{\"event\":\"ünïcode\"}"
        val longKey = "0123456789abcdefTAIL" // only the first 16 bytes count
        val sealed = AesUtils.encryptWithRandomIv(text, longKey)!!
        assertNotEquals(sealed, AesUtils.encryptWithRandomIv(text, longKey))
        // The sealed form is Base64 of a 16-byte random IV followed by the CTR ciphertext, which
        // is why two seals of one text differ.
        val raw = Base64.decode(sealed, Base64.NO_WRAP)
        val plain = ctr(Cipher.DECRYPT_MODE, "0123456789abcdef", raw.copyOf(16), raw.copyOfRange(16, raw.size))
        assertEquals(text, String(plain))
        assertEquals(text, AesUtils.decryptAuto(sealed, longKey, 1))

        val key = "k1" // zero padded to 16 bytes, also used as the IV
        val keyIv = key.toByteArray().copyOf(16)
        val keyAsIv = Base64.encodeToString(ctr(Cipher.ENCRYPT_MODE, key, keyIv, text.toByteArray()), Base64.NO_WRAP)
        // Type 0 is the key-as-IV form, and type 1 the random-IV form checked above.
        assertEquals(text, AesUtils.decryptAuto(keyAsIv, key, 0))

        // CTR keeps the length, so this is 11 bytes, short of even the 16-byte IV.
        val iso = String(ctr(Cipher.ENCRYPT_MODE, key, keyIv, "plain ascii".toByteArray()), Charsets.ISO_8859_1)
        // too short for an IV and a body as Base64, so it is read as ISO-8859-1 text
        assertEquals("plain ascii", AesUtils.decryptAuto(iso, key, 1))

        assertEquals(text, AesUtils.encryptWithRandomIv(text, ""))
        assertEquals(text, AesUtils.decryptAuto(text, "", 1))
    }

    @Test
    fun murmurHashOfAnIntAndDuidBucket() {
        // reference MurmurHash3 x86_32, seed 0, over the int's 4 little-endian bytes
        mapOf(0 to 593689054, 1 to -68075478, -1 to 1982413648, 42 to -1134849565).forEach { (input, hash) -> assertEquals(hash, Murmur3Hash(0).hash(input).value) }
        // Both expected buckets are the hash's absolute value modulo 100000: 74834163 gives 34163,
        // and -1772963022 gives 63022.
        assertEquals(34163, DuidHashBucket.getDuidBucket("abc")) // hash 74834163
        assertEquals(63022, DuidHashBucket.getDuidBucket("device-duid-123")) // hash -1772963022
    }

    @Test
    fun ipAddresses() {
        // Spaces around an IPv4 address are accepted, but a leading space on IPv6 is not; IPv6
        // with an IPv4 tail is accepted.
        listOf(" 10.0.0.255 ", "::1", "1:2:3:4:5:6:7:8", "2001:db8::8a2e:370:7334", "::ffff:192.168.1.1").forEach {
            assertTrue(it, IpAddressUtils.isValidIpv4Address(it) || IpAddressUtils.isValidIpv6Address(it))
        }
        listOf("256.1.1.1", "01.2.3.4", "1.2.3", null).forEach { assertFalse("$it", IpAddressUtils.isValidIpv4Address(it)) }
        listOf("1::2::3", "12345::", " ::1", "1.2.3.4", null).forEach { assertFalse("$it", IpAddressUtils.isValidIpv6Address(it)) }

        fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
        // Short forms put the last part into the low bytes: the 3 in 1.2.3 takes two bytes (0, 3),
        // 16777215 takes three, and 16909060 is 0x01020304 as one 32-bit value.
        assertArrayEquals(bytes(1, 2, 0, 3), IpAddressUtils.ipv4ToBytes("1.2.3"))
        assertArrayEquals(bytes(1, 255, 255, 255), IpAddressUtils.ipv4ToBytes("1.16777215"))
        assertArrayEquals(bytes(1, 2, 3, 4), IpAddressUtils.ipv4ToBytes("16909060"))
        // 16777216 needs 25 bits, more than the last of two parts can hold.
        listOf("", "1.16777216", "256.1.1.1", "1.2.3.4.5", "1.2.x").forEach { assertNull(it, IpAddressUtils.ipv4ToBytes(it)) }
    }

    @Test
    fun failedPreconditionIsLoggedNotThrown() {
        AppContextProvider.isDebugEnabled = true
        Preconditions.check(true, "fine")
        Preconditions.check(false, "bad value")
        // single() also proves that the passing check logged nothing.
        val log = ShadowLog.getLogsForTag("Preconditions").single()
        assertEquals(Log.ERROR, log.type)
        assertEquals("bad value", log.msg)
        assertTrue(log.throwable is IllegalArgumentException)
    }
}
