/*
 * Supplies the platform's default X509 trust manager and a TLS socket factory that uses it; each
 * returns null if it fails.
 */
package com.oplus.nearx.track.upload.net

import android.net.SSLCertificateSocketFactory
import android.net.SSLSessionCache
import java.security.KeyStore
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * The platform's trust manager, and a TLS socket factory that keeps sessions in a cache.
 */
object TrustManagerProvider {

    fun trustManager(): X509TrustManager? = try {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default trust store.
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
    } catch (e: Exception) {
        null
    }

    /**
     * Uses the deprecated SSLCertificateSocketFactory with a 10000 ms handshake timeout and the
     * given session cache, which may be null.
     */
    @Suppress("DEPRECATION")
    fun createSocketFactory(trustManager: X509TrustManager, sessionCache: SSLSessionCache?): SSLSocketFactory? = try {
        (SSLCertificateSocketFactory.getDefault(10000, sessionCache) as SSLCertificateSocketFactory).apply {
            // Replaces the factory's trust managers with only the given one.
            setTrustManagers(arrayOf(trustManager))
        }
    } catch (e: Throwable) {
        null
    }
}
