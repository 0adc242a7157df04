/*
 * Decrypts and encrypts strings with AES in CTR mode without padding, using a 16-byte key built
 * from the UTF-8 bytes of the key string, zero-padded or truncated. Encryption puts a fresh random
 * IV in front of the ciphertext and Base64-encodes the result. decryptAuto first tries the Base64
 * path and, if that gives null or an empty string, retries by treating the input as ISO-8859-1
 * bytes with the key bytes as IV. Every method returns the input unchanged when the source or key
 * is empty, and logs and returns null on any Throwable.
 */
package com.oplus.nearx.track.env

import android.util.Base64
import androidx.annotation.VisibleForTesting
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AesUtils {

    private val charsetUtf8 = Charsets.UTF_8

    private val charsetIso88591 = Charsets.ISO_8859_1

    /**
     * A successful Base64 decryption whose plaintext is "" cannot be told apart from a failure
     * here, so it also triggers the ISO-8859-1 retry.
     */
    internal fun decryptAuto(source: String, key: String, encryptType: Int): String? {
        val decryptContent: String? = decryptWithBase64(source, key, encryptType)
        if (decryptContent.isNullOrEmpty()) {
            return decryptWithIso8859(source, key)
        }
        return decryptContent
    }

    @VisibleForTesting
    internal fun decryptWithBase64(source: String?, key: String, encryptType: Int): String? {
        // A null or empty source, or an empty key, returns source itself without decrypting, so
        // null input gives null back.
        return if (source.isNullOrEmpty() || key.isEmpty()) source else try {
            val keyBytes = ByteArray(16)
            val sourceBytes = key.toByteArray(charsetUtf8)
            val keyLen = sourceBytes.size
            // Key "abc" gives 3 bytes followed by 13 zeros, and a 20-byte UTF-8 key keeps only its
            // first 16 bytes, so keys that share a 16-byte prefix decrypt the same way.
            if (keyLen <= 16) System.arraycopy(sourceBytes, 0, keyBytes, 0, keyLen)
            else System.arraycopy(sourceBytes, 0, keyBytes, 0, 16)
            var decodeContent = Base64.decode(source, Base64.NO_WRAP)
            val keySpec = SecretKeySpec(keyBytes, "AES")
            var iv = keyBytes
            // With encryptType 1, decoded data shorter than 16 bytes makes copyOfRange throw,
            // which lands in the catch and returns null.
            if (encryptType == 1) {
                // encryptType 为 1 时 iv 取密文前 16 位，否则 iv 与 key 相同
                iv = decodeContent.copyOfRange(0, 16)
                decodeContent = decodeContent.copyOfRange(16, decodeContent.size)
            }
            val ivspec = IvParameterSpec(iv)
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivspec)
            // CTR without padding gives output the same length as the input, so the data does not
            // need to be block-aligned.
            val original = cipher.doFinal(decodeContent)
            String(original, charsetUtf8)
        } catch (throwable: Throwable) {
            LogContext.logger.error(
                "AESUtils",
                "decryptWithBase64: error=${LogContext.stackTraceOf(throwable)}"
            )
            null
        }
    }

    @VisibleForTesting
    internal fun decryptWithIso8859(source: String, key: String): String? {
        return if (source.isEmpty() || key.isEmpty()) source else try {
            // ISO-8859-1 maps each character to one byte, which lets raw ciphertext bytes travel
            // as a String; the plaintext is decoded with the same charset, not UTF-8.
            val decodeContent = source.toByteArray(charsetIso88591)
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            val keyBytes = ByteArray(16)
            val b = key.toByteArray(charsetUtf8)
            val len = b.size
            // 如果源字符串长度小于16，先将所有的已经填到keyBytes里，其他的自动补0
            if (len <= 16) System.arraycopy(b, 0, keyBytes, 0, len)
            else System.arraycopy(b, 0, keyBytes, 0, 16)
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivSpec = IvParameterSpec(keyBytes)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            val original = cipher.doFinal(decodeContent)
            String(original, charsetIso88591)
        } catch (throwable: Throwable) {
            LogContext.logger.error(
                "AESUtils",
                "decryptWithISO8859: error=${LogContext.stackTraceOf(throwable)}"
            )
            null
        }
    }

    internal fun encryptWithRandomIv(source: String, key: String): String? {
        // Each call draws a new IV, so encrypting the same text twice gives different output.
        return encryptWithIv(source, key, generateIv())
    }

    @VisibleForTesting
    internal fun encryptWithIv(source: String, key: String, iv: ByteArray): String? {
        return if (source.isEmpty() || key.isEmpty()) source else try {
            val keyBytes = ByteArray(16)
            val b = key.toByteArray(charsetUtf8)
            val len = b.size
            // 如果源字符串长度小于16，先将所有的已经填到keyBytes里，其他的自动补0
            if (len <= 16) System.arraycopy(b, 0, keyBytes, 0, len)
            else System.arraycopy(b, 0, keyBytes, 0, 16)
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivSpec = IvParameterSpec(iv)
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            val encode = cipher.doFinal(source.toByteArray(charsetUtf8))
            // The output is the IV followed by the ciphertext, the layout decryptWithBase64
            // expects when encryptType is 1; a 5-byte plaintext with a 16-byte IV gives 21 bytes,
            // or 28 Base64 characters.
            val byteBuffer = ByteBuffer.allocate(iv.size + encode.size)
            byteBuffer.put(iv)
            byteBuffer.put(encode)
            Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP)
        } catch (throwable: Throwable) {
            LogContext.logger.error(
                "AESUtils",
                "encryptWithBase64: error=${LogContext.stackTraceOf(throwable)}"
            )
            null
        }
    }

    @VisibleForTesting
    internal fun generateIv(): ByteArray {
        val ivx = ByteArray(16)
        val random = SecureRandom()
        random.nextBytes(ivx)
        return ivx
    }
}
