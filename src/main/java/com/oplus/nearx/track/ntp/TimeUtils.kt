package com.oplus.nearx.track.ntp

/**
 * A 64-bit NTP timestamp: seconds since 1900-01-01 UTC in the high 32 bits, the fraction of a
 * second in the low 32. Seconds with the highest bit clear count from 2036-02-07 06:28:16 UTC (the
 * next era), so the times 1968 to 2104 are all covered.
 */
class TimeUtils(val ntpValue: Long) {

    fun toMillis(): Long {
        val seconds = ntpValue ushr 32
        val fraction = ntpValue and 0xFFFFFFFFL
        val base = if (seconds and 0x80000000L != 0L) ERA_0_MILLIS else ERA_1_MILLIS
        return base + seconds * 1000 + Math.round(fraction * 1000.0 / 0x100000000L)
    }

    override fun toString() = "TimeUtils(${toMillis()})"

    companion object {
        /** 1900-01-01 00:00:00 UTC in Java time. */
        private const val ERA_0_MILLIS = -2_208_988_800_000L

        /** 2^32 seconds after ERA_0: 2036-02-07 06:28:16 UTC. */
        private const val ERA_1_MILLIS = 2_085_978_496_000L

        fun fromMillis(millis: Long): TimeUtils {
            val sinceBase = if (millis < ERA_1_MILLIS) millis - ERA_0_MILLIS else millis - ERA_1_MILLIS
            val seconds = sinceBase / 1000
            val fraction = (sinceBase % 1000) * 0x100000000L / 1000
            return TimeUtils((seconds shl 32) or fraction)
        }

        fun getCurrentTime() = fromMillis(System.currentTimeMillis())
    }
}
