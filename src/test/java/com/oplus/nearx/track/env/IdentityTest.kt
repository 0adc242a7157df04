/*
 * Fakes a device through Robolectric shadows and checks what the identity and phone-info readers
 * report. Ids are compared with what was stored in shared preferences, and repeated reads must
 * return the same instances. Model, version code, user serial, brand, OS version, operator id and
 * the client-id change flag are each traced from their inputs.
 */
package com.oplus.nearx.track.env

import android.Manifest
import android.content.Context
import android.os.Process
import android.os.UserManager
import android.telephony.TelephonyManager
import com.oplus.nearx.track.StdId
import com.oplus.nearx.track.core.common.RegionPropertyKeys.BRAND_TWO
import com.oplus.nearx.track.core.common.RegionPropertyKeys.FALLBACK_OS_VERSION_KEY as FALLBACK
import com.oplus.nearx.track.core.common.RegionPropertyKeys.PRIMARY_OS_VERSION_KEY as PRIMARY
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.identity.DefaultIdProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties.override

@RunWith(RobolectricTestRunner::class)
class IdentityTest {
    @Test
    fun idsAndPhoneInfoComeFromTheDevice() {
        val app = RuntimeEnvironment.getApplication()
        ShadowBuild.setModel("pixel x")
        ShadowBuild.setHardware("mt6765")
        ShadowBuild.setVersionRelease("15b")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            // Only the low 32 bits count: 4294967296 + 77 gives versionCode 77.
            longVersionCode = (1L shl 32) + 77
        }
        shadowOf(app.getSystemService(UserManager::class.java)).setSerialNumberForUser(Process.myUserHandle(), 42L)
        ShadowApplication.setProcessName(app.packageName + ":push:core")
        AppContextProvider.init(app)
        // pkg:push:core gives push_core, and this process is not the main one.
        assertEquals("push_core", ProcessInfo.getSimpleProcessName())
        assertFalse(ProcessInfo.isMainProcess)

        val ids = DefaultIdProvider(app)
        val clientPrefs = app.getSharedPreferences("client_id_sdk", Context.MODE_PRIVATE)
        val localAndClient = listOf(ids.getLocalId(), ids.getClientId())
        // Both ids equal the ones stored in client_id_sdk under localId and clientId.
        assertEquals(listOf(clientPrefs.getString("localId", null), clientPrefs.getString("clientId", null)), localAndClient)
        assertNull(ids.getStdId())
        val std = ids.getStdIdLazy()
        val stdPrefs = app.getSharedPreferences("std_id_sdk", Context.MODE_PRIVATE)
        assertEquals(StdId(stdPrefs.getString("duid", null), stdPrefs.getString("ouid", null)), std)
        // getStdId is null until getStdIdLazy creates the id, stores duid and ouid in std_id_sdk,
        // and then returns the same instance on later calls.
        assertSame(std, ids.getStdIdLazy())
        assertEquals(std!!.duid, PhoneInfo.appKey)

        // The model is upper-cased.
        assertEquals("PIXEL X", PhoneInfo.model)
        assertEquals(1, PhoneInfo.chipType)
        assertEquals(77, PhoneInfo.versionCode)
        assertEquals("42", PhoneInfo.multiDeviceSn)
        ShadowBuild.setBrand("brandtwo")
        assertEquals(BRAND_TWO, PhoneInfo.brand)
        ShadowBuild.setBrand("Pixel")
        // brandtwo maps to the BRAND_TWO constant; other brands are returned as set.
        assertEquals("Pixel", PhoneInfo.brand)

        override(PRIMARY, "V14")
        override(FALLBACK, "F2")
        assertEquals("V14", PhoneInfo.osVersion)
        override(PRIMARY, " ")
        // A blank primary gives the fallback key, and a fallback of 0 gives the release,
        // upper-cased: 15b becomes 15B.
        assertEquals("F2", PhoneInfo.osVersion)
        override(FALLBACK, "0")
        assertEquals("15B", PhoneInfo.osVersion)

        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        tm.setNetworkOperatorName("China Mobile")
        assertEquals(99, PhoneInfo.getOperatorId(app)) // no READ_PHONE_STATE
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // With the permission, the operator name decides first; with another name the SIM operator
        // code is used, 46011 giving 2 and 310260 giving 99.
        assertEquals(0, PhoneInfo.getOperatorId(app))
        tm.setNetworkOperatorName("Other")
        tm.setSimOperator("46011")
        assertEquals(2, PhoneInfo.getOperatorId(app))
        tm.setSimOperator("310260")
        assertEquals(99, PhoneInfo.getOperatorId(app))

        val uuid = PhoneInfo.appUuid
        assertEquals(uuid, app.getSharedPreferences("track_sdk_prefs", Context.MODE_PRIVATE).getString("app_uuid", null))
        // The UUID is stored under app_uuid, and the same instance is returned afterwards.
        assertSame(uuid, PhoneInfo.appUuid)

        assertEquals(0, PhoneInfo.isAppIdChanged())
        clientPrefs.edit().putString("clientId", "changed").commit()
        // Changing the stored clientId flips the flag from 0 to 1.
        assertEquals(1, PhoneInfo.isAppIdChanged())
    }
}
