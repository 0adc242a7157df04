package com.oplus.nearx.track.ntp

/**
 * The clock offset and round-trip delay of one NTP exchange, from the reply's origin, receive and
 * transmit times and the time the reply came back; computed at once or on first use.
 */
class NtpResult(val packet: NtpPacket, val returnTime: Long, computeNow: Boolean) {

    private val originMillis by lazy { packet.originTime.toMillis() }
    private val receiveMillis by lazy { packet.receiveTime.toMillis() }
    private val transmitMillis by lazy { packet.transmitTime.toMillis() }

    /** How far the server's clock is ahead of this one, in milliseconds. */
    val offset: Long by lazy { ((receiveMillis - originMillis) + (transmitMillis - returnTime)) / 2 }

    /** The round trip less the server's processing time, in milliseconds. */
    val delay: Long by lazy { (returnTime - originMillis) - (transmitMillis - receiveMillis) }

    init {
        if (computeNow) {
            offset
            delay
        }
    }
}
