/*
 * Unit checks for the NTP pieces: TimeUtils timestamp conversion, TaskDispatcher.syncNtp against a
 * responder that never answers, and opening and closing NtpClient.
 */
package com.oplus.nearx.track.ntp

import com.oplus.nearx.track.identity.AppContextProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NtpRulesTest {
    @Test
    fun ntpTimestampsConvertToAndFromMillisAcrossEras() {
        assertEquals(2_208_988_800L shl 32, TimeUtils.fromMillis(0).ntpValue)
        assertEquals(0x80000000L, TimeUtils.fromMillis(1500).ntpValue and 0xFFFFFFFFL)
        // 2_085_978_496 s is 2^32 − 2_208_988_800, the Unix time at which the 32-bit NTP seconds
        // field wraps. 1.25 s later the seconds field reads 1, and toMillis must still return the
        // original value.
        val after2036 = 2_085_978_496_000L + 1_250L
        assertEquals(1L, TimeUtils.fromMillis(after2036).ntpValue ushr 32)
        listOf(0L, 1_700_000_000_123L, after2036).forEach { assertEquals(it, TimeUtils.fromMillis(it).toMillis()) }
    }

    @Test
    fun silentServerLeavesTheClockUnsynced() {
        AppContextProvider.ntpServerHost = "127.0.0.1"
        AppContextProvider.ntpServerPort = NtpResponder(0, silent = true).socket.localPort
        // With no reply, the sync is expected to return without recording a time, so
        // getLastNtpTime stays null.
        TaskDispatcher.syncNtp()
        assertNull(TaskDispatcher.getLastNtpTime())
    }

    @Test
    fun udpClientOpensAndCloses() {
        val client = NtpClient()
        client.timeout = 100
        client.open()
        assertTrue(client.isConnected)
        client.close()
        // A second close must not throw, and the client stays disconnected.
        client.close()
        assertFalse(client.isConnected)
    }
}
