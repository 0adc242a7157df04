/*
 * Checks the environment readers under Robolectric shadows. The process name falls back to the
 * running-process list when no other source has it, and it is kept once read. Region and system
 * properties are read in a fixed precedence, region codes are mapped to regions, and the
 * device-protected context depends on the crypto type.
 */
package com.oplus.nearx.track.env

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import com.oplus.nearx.track.identity.AppContextProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemProperties.override

@RunWith(RobolectricTestRunner::class)
class EnvTest {
    @Test
    fun processNameFallsBackToRunningProcessesAndIsKept() {
        val app = RuntimeEnvironment.getApplication()
        ShadowApplication.setProcessName(null) // no Application nor ActivityThread name
        ShadowProcess.setPid(Int.MAX_VALUE) // no /proc entry
        val name = app.packageName + ":remote:x"
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
            listOf(RunningAppProcessInfo("other", 7, null), RunningAppProcessInfo(name, Int.MAX_VALUE, null))
        )
        AppContextProvider.init(app)
        assertEquals(name, ProcessInfo.getProcessName())
        // The package prefix and its colon are dropped and the remaining colon becomes an
        // underscore: pkg:remote:x gives remote_x.
        assertEquals("remote_x", ProcessInfo.getSimpleProcessName())
        ShadowApplication.setProcessName("later")
        // The first name read is kept, so a later process name does not replace it.
        assertEquals(name, ProcessInfo.getProcessName())
    }

    @Test
    fun regionAndPropertiesAreReadInOrder() {
        // Each property set later wins over those set before it, so ro.region ranks first, then
        // overseas, secondary and default.
        override("ro.region.default", "US")
        assertEquals("US", RegionHelper.getRegion())
        override("ro.region.secondary", "IN")
        assertEquals("IN", RegionHelper.getRegion())
        override("ro.region.overseas", "GB")
        assertEquals("GB", RegionHelper.getRegion())
        override("ro.region", "CN")
        assertEquals("CN", RegionHelper.getRegion())
        override("ro.system.region", "RU")
        assertEquals("RU", RegionHelper.getSystemRegion())
        // persist.sys.region wins over ro.system.region.
        override("persist.sys.region", "TR")
        assertEquals("TR", RegionHelper.getSystemRegion())

        mapOf("OC" to Region.CN, "IN" to Region.SA, "RU" to Region.RU, "US" to Region.US, "GB" to Region.EU, "cn" to Region.SEA)
            .forEach { (code, region) -> assertEquals(code, region, mapRegion(code)) }
        // With no argument, mapRegion maps AppContextProvider.region.
        AppContextProvider.region = "NO"
        assertEquals(Region.EU, mapRegion())

        override("x.flag", "true")
        assertEquals("true", SystemPropertyReader["x.flag"])
        assertEquals("dflt", SystemPropertyReader.getString("x.unset", "dflt"))
        assertTrue(SystemPropertyReader.getBoolean("x.flag", false))
        // An unset key gives the default, true here.
        assertTrue(SystemPropertyReader.getBoolean("x.unset", true))
    }

    @Test
    fun deviceProtectedContextOnlyWithFileEncryption() {
        val app = RuntimeEnvironment.getApplication()
        override("ro.crypto.type", "block")
        assertFalse(CommonUtil.isFileBasedEncryption())
        assertSame(app, CommonUtil.getDeviceProtectedContext(app))
        override("ro.crypto.type", "file")
        assertTrue(CommonUtil.isFileBasedEncryption())
        // Only ro.crypto.type file yields a separate device-protected context; block gives back
        // the app itself.
        assertTrue(CommonUtil.getDeviceProtectedContext(app).isDeviceProtectedStorage)
    }
}
