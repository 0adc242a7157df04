package com.oplus.nearx.track.ntp

import java.net.DatagramSocket
import java.net.SocketException

/**
 * Interface to a factory for UDP socket objects. The UdpClient class uses it to setup a socket.
 */
interface SocketFactory {
    /**
     * Creates a UDP socket.
     *
     * @return A DatagramSocket.
     *
     * @throws SocketException if the socket can't be created.
     */
    @Throws(SocketException::class)
    fun createSocket(): DatagramSocket?
}
