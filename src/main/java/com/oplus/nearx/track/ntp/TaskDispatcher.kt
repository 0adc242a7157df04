package com.oplus.nearx.track.ntp

import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.identity.AppContextProvider
import java.net.InetAddress

/**
 * The library's NTP-corrected clock: the system time plus the offset of the last NTP sync, or the
 * system time until a sync succeeds.
 */
object TaskDispatcher {

    private const val TIMEOUT_MILLIS = 3000

    @Volatile
    private var offset: Long? = null

    /** The corrected time now, or null when no sync has succeeded yet. */
    fun getLastNtpTime(): Long? = offset?.let { System.currentTimeMillis() + it }

    /** Queries the NTP server of the settings; a failure leaves the clock as it was. */
    @Synchronized
    fun syncNtp() {
        val host = AppContextProvider.ntpServerHost
        if (host.isBlank()) {
            LogContext.logger.debug("TrackNtp", "no NTP server set, system time in use")
            return
        }
        val client = NtpClient()
        client.timeout = TIMEOUT_MILLIS
        try {
            val result = client.query(InetAddress.getByName(host), AppContextProvider.ntpServerPort)
            offset = result.offset
            LogContext.logger.info("TrackNtp", "NTP offset=${result.offset} delay=${result.delay}")
        } catch (e: Exception) {
            LogContext.logger.warn("TrackNtp", "NTP sync with $host failed, system time in use: $e")
        } finally {
            client.close()
        }
    }

    /** Hands the block the corrected time now and the clock's offset. */
    fun addTimeSetter(block: (now: Long, offset: Int) -> Unit) {
        val currentOffset = offset ?: 0L
        block(System.currentTimeMillis() + currentOffset, currentOffset.toInt())
    }
}
