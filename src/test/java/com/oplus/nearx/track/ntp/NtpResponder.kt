/*
 * Answers each NTP request on a loopback UDP socket from a daemon thread, stamping replies with
 * the local time shifted by offsetMillis. The thread exits once the socket is closed and receive
 * fails.
 */
package com.oplus.nearx.track.ntp

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer

/** A local NTP server on 127.0.0.1 whose clock is offsetMillis ahead; silent ones never answer. */
class NtpResponder(private val offsetMillis: Long, silent: Boolean = false) {
    /**
     * Port 0 lets the system pick a free port, which callers read from socket.localPort.
     */
    val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))

    init {
        if (!silent) Thread {
            val buffer = ByteArray(48)
            while (!socket.isClosed) {
                val request = DatagramPacket(buffer, buffer.size)
                runCatching { socket.receive(request) }.onFailure { return@Thread }
                val reply = ByteBuffer.allocate(48)
                // Byte 0 packs leap indicator 0, version 3 and mode 4 (server); byte 1 sets
                // stratum 1.
                reply.put(0, ((3 shl 3) or 4).toByte())
                reply.put(1, 1)
                // Copies the request's transmit timestamp into the reply's originate field so the
                // client can match the reply to its request. The receive and transmit timestamps
                // follow at offsets 32 and 40.
                reply.put(24, buffer, 40, 8)
                val now = ntp(System.currentTimeMillis() + offsetMillis)
                reply.putLong(32, now)
                reply.putLong(40, now)
                socket.send(DatagramPacket(reply.array(), 48, request.socketAddress))
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Converts Unix milliseconds to a 64-bit NTP timestamp. The high 32 bits hold seconds since
     * 1900 (2 208 988 800 s separate the two epochs) and the low 32 bits hold the fraction of a
     * second. For example, 1500 ms gives a fraction of 500 × 2^32 / 1000 = 0x80000000.
     */
    private fun ntp(millis: Long): Long {
        val seconds = millis / 1000 + 2_208_988_800L
        return (seconds shl 32) or ((millis % 1000) * 0x100000000L / 1000)
    }
}
