/*
 * Sends one TrackRequest through a single OkHttp client shared by every instance and turns the
 * reply into an HttpResult. performRequest adds the request headers plus a sign header, builds a
 * POST or GET, executes it synchronously and reads the body, length and headers, while any
 * exception becomes a result with code 400. The companion init builds the shared client once at
 * class load. It probes whether the HttpDns and SnakeHost classes can be loaded and applies TLS
 * settings only when TrustManagerProvider supplies a trust manager. It uses HttpDnsResolver only
 * when both probes pass, and sets 10-second timeouts and a CloudCtrlInterceptor.
 */
package com.oplus.nearx.track.upload.net.okhttp

import android.content.Context
import android.net.SSLSessionCache
import com.heytap.httpdns.webkit.extension.api.HttpDnsNearX
import com.heytap.taphttp.env.SnakeHost
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.internal.remoteconfig.core.CloudCtrlInterceptor
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.upload.net.model.HttpResult
import com.oplus.nearx.track.upload.net.model.TrackRequest
import com.oplus.nearx.track.upload.net.HttpDnsResolver
import com.oplus.nearx.track.upload.net.TrustManagerProvider
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class OkHttpNetwork(requestId: Long, trackRequest: TrackRequest) : BaseNetwork(requestId, trackRequest) {

    /**
     * Per-instance builder: applyHeaders appends to it, then performRequest sets the URL and
     * method and builds from it.
     */
    private val requestBuilder = Request.Builder()

    override fun performRequest(): HttpResult {
        var response: Response? = null

        return try {
            val requestUrl = url
            LogContext.logger.info(
                "RequestNet_OKHttp",
                "requestUrl=[$requestUrl]"
            )
            applyHeaders()
            // The match is exact, so any other value, including lowercase "post", is sent as GET.
            val isPost = trackRequest.method == "POST"
            val request = if (isPost) {
                val okHttp3Request = requestBuilder.url(requestUrl)
                // With a null body post() is never called, so the builder keeps OkHttp's default
                // GET method even for a POST request.
                trackRequest.body?.run {
                    // A null media type means the body adds no Content-Type, so one can only come
                    // from trackRequest.headers.
                    okHttp3Request.post(RequestBody.create(null, this))
                }
                okHttp3Request.build()
            } else {
                requestBuilder.url(requestUrl).get().build()
            }

            response = client.newCall(request).execute()
            // bytes() reads the whole body into memory; contentLength comes from the response
            // header and is -1 when the server declares none.
            val bodyBytes = response.body()?.bytes()
            val contentLength = response.body()?.contentLength()

            // Multi-valued headers are joined into one comma-separated value; empty ones are dropped
            val header = response.headers().toMultimap()
                .filterValues { it.isNullOrEmpty().not() }
                .mapValues { it.value.joinToString() }.toMap()
            // A missing body becomes an empty array with length 0.
            HttpResult(response.code(), response.message(),
                header,
                bodyBytes ?: ByteArray(0),
                contentLength
                    ?: 0, trackRequest.configs)

        } catch (t: Exception) {
            LogContext.logger.error("OkHttpClientNetwork","Request error $t, url = ${trackRequest.url}")

            // 400 is produced locally, not by the server, so isSuccessful is false; the message is
            // empty when the exception has none.
            HttpResult(400, t.message ?: "", mutableMapOf(), ByteArray(0), 0, trackRequest.configs)
        }
    }

    protected fun applyHeaders() {
        trackRequest.headers.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
        // The sign header is always sent, as an empty value when sign is null.
        requestBuilder.addHeader("sign", trackRequest.sign ?: "")

    }

    companion object {
        private var httpDnsAvailable: Boolean
        private val client: OkHttpClient
        private var snakeHostAvailable: Boolean
        init {
            // Merely referencing the class fails with a Throwable such as NoClassDefFoundError
            // when the library is absent, which marks it unavailable.
            httpDnsAvailable = try {
                HttpDnsNearX::class.java
                true
            } catch (ignore: Throwable) {
                false
            }
            snakeHostAvailable = try {
                SnakeHost.HOST_RLS
                true
            } catch (ignore: Throwable) {
                false
            }
            var socketFactory: SSLSocketFactory?
            val clientBuilder = OkHttpClient.Builder()
            var x509TrustManager: X509TrustManager? = TrustManagerProvider.trustManager()
            if (x509TrustManager != null) {
                socketFactory =
                    TrustManagerProvider.createSocketFactory(x509TrustManager, createSessionCache())
            } else {
                socketFactory = null
            }

            // This default TLS context only supplies a fallback socket factory when
            // createSocketFactory returned null; without a trust manager, OkHttp's own TLS
            // defaults stay in place.
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, null, null)
            if (x509TrustManager != null) {
                if (socketFactory == null) {
                    socketFactory = sslContext.socketFactory
                }
                if (socketFactory != null) {
                    clientBuilder.sslSocketFactory(socketFactory, x509TrustManager)
                }
            }
            // HttpDns is only used when both the HttpDns and SnakeHost libraries are present
            if (OkHttpNetwork.httpDnsAvailable && OkHttpNetwork.snakeHostAvailable) {
                clientBuilder.dns(HttpDnsResolver())
            }
            // Timeouts are 10000 ms each for write, read and connect, and the interceptor runs on
            // every call through this shared client.
            client = clientBuilder
                .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L,TimeUnit.MILLISECONDS)
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .addInterceptor(CloudCtrlInterceptor())
                .build()
        }

        /**
         * The cache lives in the app-private track_sslcache directory so TLS sessions can be
         * reused across connections.
         */
        private fun createSessionCache(): SSLSessionCache? {
            return try {
                // On any failure this returns null, and the factory then has no session cache.
                SSLSessionCache(AppContextProvider.context.getDir("track_sslcache", Context.MODE_PRIVATE))
            } catch (e: Throwable) {
                null
            }
        }

    }
}
