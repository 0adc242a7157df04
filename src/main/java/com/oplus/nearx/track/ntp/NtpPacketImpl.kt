package com.oplus.nearx.track.ntp

import java.net.DatagramPacket

/**
 * The 48-byte NTP packet: byte 0 holds leap indicator, version and mode; the origin, receive and
 * transmit timestamps stand at bytes 24, 32 and 40. A reply is received into the same buffer.
 */
class NtpPacketImpl : NtpPacket {

    private val buffer = ByteArray(48)

    private val packet = DatagramPacket(buffer, buffer.size)

    override fun getPacket(): DatagramPacket = packet

    /** Setting it also sets the transmit time, which a server copies into its reply's origin. */
    override var originTime: TimeUtils
        get() = read(24)
        set(value) {
            write(24, value)
            write(40, value)
        }

    override val receiveTime: TimeUtils
        get() = read(32)

    override val transmitTime: TimeUtils
        get() = read(40)

    override fun setMode(mode: Int) {
        buffer[0] = ((buffer[0].toInt() and 0xF8) or (mode and 0x7)).toByte()
    }

    override fun setVersion(version: Int) {
        buffer[0] = ((buffer[0].toInt() and 0xC7) or ((version and 0x7) shl 3)).toByte()
    }

    private fun read(offset: Int) =
        TimeUtils((0 until 8).fold(0L) { value, i -> (value shl 8) or (buffer[offset + i].toLong() and 0xFF) })

    private fun write(offset: Int, time: TimeUtils) {
        for (i in 0 until 8) buffer[offset + i] = (time.ntpValue ushr (56 - 8 * i)).toByte()
    }
}
