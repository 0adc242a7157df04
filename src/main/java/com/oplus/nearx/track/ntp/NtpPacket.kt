package com.oplus.nearx.track.ntp

import java.net.DatagramPacket

/**
 * Used for both request and response. The client sets mode, version and origin time, while receive
 * and transmit times are read-only and come from the server's reply.
 */
interface NtpPacket {


    /**
     * Constants that provide default values for NTP parameters.
     */
    companion object {
        /**
         * Mode 3 is the NTP client request mode.
         */
        const val MODE_CLIENT = 3

        // Default port
        const val PORT = 123
    }

    /**
     * Gets an reference to a DatagramPacket object, which can be sent or received using
     * a DatagramSocket object
     *
     * @return A DatagramPacket instance.
     */
    fun getPacket(): DatagramPacket?


    /**
     * Gets the current origin time stamp.
     *
     * @return The origin time stamp, a TimeStamp object.
     */
    /**
     * Sets the origin time-stamp field in the datagram packet
     *
     * @param time New origin time stamp, an TimeStamp object.
     */
    var originTime: TimeUtils


    /**
     * Gets the current receive time stamp.
     *
     * @return The receive time stamp, a TimeStamp object.
     */
    val receiveTime: TimeUtils


    /**
     * Gets the current transmit time stamp.
     *
     * @return The transmit time stamp, a TimeStamp object.
     */
    val transmitTime: TimeUtils

    /**
     * Sets the mode field in the packet. This method is convenient for creating instances of the
     * packet class with properly-assigned values.
     *
     * @param mode A mode value.
     */
    fun setMode(mode: Int)

    /**
     * Sets the version field in the packet. This method is convenient for creating instances of
     * NtpPacket with the properly assigned values.
     *
     * @param version New version number
     */
    fun setVersion(version: Int)

}
