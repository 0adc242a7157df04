package com.oplus.nearx.track.ntp

import java.net.DatagramSocket
import java.net.SocketException

/**
 * Default socket factory for UDP sockets. This factory is the factory used by UdpClient to create
 * sockets.
 *
 */
class DefaultSocketFactory : SocketFactory {

    @Throws(SocketException::class)
    override fun createSocket(): DatagramSocket {
        // Bound to an ephemeral local port chosen by the system, not to a fixed port.
        return DatagramSocket()
    }

}
