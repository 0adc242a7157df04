package com.oplus.nearx.track.ntp

import java.net.DatagramSocket
import java.net.SocketException

/**
 * A base class for implementing a simple NTP client. This class provides only very limited
 * functionality.
 * It is used as the parent class of NtpClient.
 */
abstract class UdpClient {
    /**
     * Returns true if the object is currently open.
     *
     * @return true if the object is currently open.
     */
    /*
     * The connected variable reflects the state of the connection.
     */
    var isConnected = false
        /**
         * Gets the connected status of the client.
         *
         * @return true if connected.
         */
        get() = field

    /*
     * The timeout value set in the socket.
     */
    /**
     * Sets the socket timeout
     *
     * @param timeout in milliseconds
     */
    var timeout: Int = 0
    /**
     * The default factory is shared by all instances. Every open() creates its socket through it.
     */
    private var socketFactory: SocketFactory =
        defaultFactory
    /*
     * A DatagramSocket used by this object. The DatagramSocket API implements UDP transport.
     */
    protected var socket: DatagramSocket? = null

    /**
     * Opens a UDP socket to use for network I/O
     *
     * @throws SocketException if the socket couldn't be created.
     */
    @Throws(SocketException::class)
    fun open() {

        // Create a socket with the timeout
        socket = socketFactory.createSocket()
        // The timeout is applied only here. Set timeout before open(), because changing it later
        // does not affect an already open socket. 0 means receive waits without limit.
        socket!!.soTimeout = timeout
        // Marks that open() has run. UDP has no real connection, and close() clears this flag.
        isConnected = true
    }

    /**
     * Closes the socket and sets the socket instance to null
     */
    fun close() {

        // If the socket is not null
        if (null != socket) {

            // Close the socket
            socket!!.close()

            // Set the instance to null
            socket = null
        }
        // Reset the state variable
        isConnected = false
    }

    companion object {
        /*
         * Factory used to create the sockets
         */
        private val defaultFactory: SocketFactory = DefaultSocketFactory()
    }

}
