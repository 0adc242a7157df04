/*
 * Stand-in for the optional HttpDns library: looks host names up through the system's DNS.
 */
package com.heytap.httpdns.webkit.extension.api

import java.net.InetAddress

object HttpDnsNearX {
    fun lookup(hostname: String): List<InetAddress> = InetAddress.getAllByName(hostname).toList()
}
