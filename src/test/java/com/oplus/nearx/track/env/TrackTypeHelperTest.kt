package com.oplus.nearx.track.env

import android.content.Context
import android.provider.Settings.Global
import android.provider.Settings.System
import com.oplus.nearx.track.identity.AppContextProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackTypeHelperTest {
    @Test
    fun binaryCombinesRomSettingsWithTheUsersMask() {
        val cta = "oplus_customize_cta_user_experience" // bit 2
        val stable = "oplus_customize_system_stable_plan_switch" // bit 4
        fun bin() = TrackTypeHelper.getTrackTypeBinary()
        val app = RuntimeEnvironment.getApplication()
        val cr = app.contentResolver
        val prefs = app.getSharedPreferences("track_sdk_prefs", Context.MODE_PRIVATE)
        prefs.edit() // the user has set bits 1 (off) and 4 (on)
            .putInt("TRACK_TYPES_USER_HAS_INIT", 5).putInt("TRACK_TYPES_USER_DECIMAL", 4).commit()
        AppContextProvider.init(app) // runs TrackTypeHelper.init()
        assertEquals(7, TrackTypeHelper.TRACK_TYPES_DECIMAL_DEFAULT)

        assertEquals("110", bin()) // unset settings count as on
        Global.putInt(cr, stable, 0) // bit 4 is the user's
        assertEquals("110", bin())
        System.putInt(cr, cta, 0)
        assertEquals("100", bin())
        Global.putInt(cr, cta, 1) // Global wins over System
        assertEquals("110", bin())
        Global.putInt(cr, cta, -3) // counts as unset in Global
        assertEquals("100", bin())
        Global.putInt(cr, cta, 1)
        Global.putInt(cr, stable, 5) // another value clears the bits before it
        assertEquals("100", bin())
        Global.putInt(cr, stable, 1)
        prefs.edit().putInt("TRACK_TYPES_USER_DECIMAL", 0).commit()
        assertEquals("010", bin())

        // off the newer OS checkTrackType reads the ROM settings once, the user's mask each time
        TrackTypeHelper.checkTrackType()
        assertEquals("010", TrackTypeHelper.trackTypeBinary)
        Global.putInt(cr, cta, 0)
        prefs.edit().putInt("TRACK_TYPES_USER_DECIMAL", 5).commit()
        TrackTypeHelper.checkTrackType()
        assertEquals("111", TrackTypeHelper.trackTypeBinary)
        assertEquals("101", bin())
    }

    @Test
    fun parseTrackTypeList() {
        assertEquals(listOf(1, 4), TrackTypeHelper.parseTrackTypeList("101"))
        assertEquals(listOf(2), TrackTypeHelper.parseTrackTypeList("010"))
        assertEquals(emptyList<Int>(), TrackTypeHelper.parseTrackTypeList("11"))
    }
}
