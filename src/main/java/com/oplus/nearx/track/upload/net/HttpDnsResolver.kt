package com.oplus.nearx.track.upload.net

import com.heytap.httpdns.webkit.extension.api.HttpDnsNearX
import okhttp3.Dns
import java.net.InetAddress

/**
 * Looks upload hosts up through HttpDns.
 */
class HttpDnsResolver : Dns {
    override fun lookup(hostname: String): List<InetAddress> = HttpDnsNearX.lookup(hostname)
}
