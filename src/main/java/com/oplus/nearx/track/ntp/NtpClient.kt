package com.oplus.nearx.track.ntp

import java.io.IOException
import java.net.InetAddress

/**
 * Provides a simple interface to get an NTP time stamp from an NTP server.
 *
 * Create an NtpClient instance and call query() with the server address to query the NTP server.
 *
 */
/*
 * NtpClient extends UdpClient and adds NTP-specific behavior.
 *
 * Note that the methods and state variables in the parent class are used in this class as well.
 */
class NtpClient : UdpClient() {

    /**
     * NTP version written into every request.
     */
    private var version = 3

    /**
     * Queries the NTP server on the default NTP port.
     *
     * @param server
     * The NTP server address
     * @return An NtpResult instance.
     * @throws IOException
     */
    @Throws(IOException::class)
    fun query(server: InetAddress): NtpResult {
        // 123 is the standard NTP port.
        return query(server, NtpPacket.PORT)
    }

    /**
     * Gets an NtpResult object representing the network I/O results of querying an
     * NTP server
     *
     * @param server
     * The NTP server address
     * @param port
     * The NTP server port
     * @return An NtpResult instance.
     * @throws IOException
     */
    @Throws(IOException::class)
    fun query(server: InetAddress, port: Int): NtpResult {

        // Open the socket if it isn't open yet
        if (!isConnected) {
            // The socket stays open after the query returns, so the caller must close() it.
            // receive() blocks for at most timeout milliseconds, or indefinitely when timeout is
            // 0.
            open()
        }

        // Create a request NtpPacket from the packet implementation
        val request: NtpPacket = NtpPacketImpl()

        // This method provides a convenient way to set the request NtpPacket's mode.
        request.setMode(NtpPacket.MODE_CLIENT)
        request.setVersion(version)

        // Return a DatagramPacket from the request NtpPacket
        val requestPacket = request.getPacket()
        requestPacket?.address = server
        requestPacket?.port = port


        // Create an response NtpPacket from the packet implementation
        val response: NtpPacket = NtpPacketImpl()

        // Return a DatagramPacket from the response NtpPacket
        val responsePacket = response.getPacket()

        // Set the origin timestamp in the request packet to the current time
        request.originTime = TimeUtils.getCurrentTime()

        // Send the request packet.
        socket!!.send(requestPacket)
        // Wait for a response
        socket!!.receive(responsePacket)
        // Read immediately after receive, so it reflects when the reply arrived rather than any
        // later processing.
        val returnTime = System.currentTimeMillis()
        return NtpResult(response, returnTime, false)
    }
}
