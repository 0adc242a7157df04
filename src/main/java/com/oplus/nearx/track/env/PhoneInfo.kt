/*
 * Collects device, OS, app-package and carrier details into one singleton for the tracking code to
 * read. The eager fields are computed once, in declaration order, the first time the object is
 * touched. Their sources are Build constants, system properties, the region helper and the app's
 * own PackageInfo. Missing build values and package-lookup failures are logged and replaced with
 * "", "0" or 0 rather than thrown. Values that can change while running, such as app key, brand
 * and operator, are getters recomputed on every read. The UUID and user serial are computed lazily
 * once.
 */
package com.oplus.nearx.track.env

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.os.UserManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.oplus.nearx.track.core.common.RegionPropertyKeys
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.storage.sp.SharedPrefsManager
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

@SuppressLint("DefaultLocale")
object PhoneInfo {

    /**
     * Deferred so the context is fetched only when a member first needs it; with PUBLICATION,
     * concurrent first readers may each run the initializer, but all see the first stored value.
     */
    private val context: Context by lazy(LazyThreadSafetyMode.PUBLICATION) { AppContextProvider.context }

    private val modelPattern: Pattern = Pattern.compile("^[MT]{2}[a-zA-Z0-9]{0,10}$")
    /**
     * Uppercased with the default locale; an empty build value becomes the placeholder "0".
     */
    val model: String = if (Build.MODEL.isNotEmpty()) {
        Build.MODEL.uppercase(Locale.getDefault())
    } else {
        LogContext.logger.warn("PhoneMsgUtil", "No MODEL.")
        "0"
    }

    /**
     * Unlike model and hardware, an empty board falls back to "" rather than "0".
     */
    private val board: String = if (Build.BOARD.isNotEmpty()) {
        Build.BOARD.uppercase(Locale.getDefault())
    } else {
        LogContext.logger.warn("PhoneMsgUtil", "No BOARD.")
        ""
    }

    /**
     * Feeds chipType below, so the "0" placeholder for empty hardware yields chip type 0.
     */
    private val hardware: String = if (Build.HARDWARE.isNotEmpty()) {
        Build.HARDWARE.uppercase(Locale.getDefault())
    } else {
        LogContext.logger.warn(
            "PhoneMsgUtil",
            "No HARDWARE INFO."
        )
        "0"
    }

    // 2 for QCOM hardware, 1 for hardware names matching the MT pattern, 0 otherwise
    val chipType: Int = when {
        "QCOM" == hardware -> 2
        else -> if (modelPattern.matcher(hardware).find()) 1 else 0
    }

    private val sdkVersion: Int = Build.VERSION.SDK_INT

    val displayId: String =
        SystemPropertyReader.getString("ro.build.display.id", "")

    val osRelease: String = Build.VERSION.RELEASE

    val romName: String = RegionHelper.getRegion()

    val romVersion: String = RegionHelper.getSystemRegion()

    /**
     * Looked up once for the app's own package; any failure leaves it null, and versionCode,
     * versionName and appLabel then use 0 or "".
     */
    private val packageInfo: PackageInfo? = try {
        val packageManager = context.packageManager
        packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: Exception) {
        LogContext.logger.error(
            "PhoneMsgUtil",
            LogContext.stackTraceOf(e)
        )

        null
    }

    /**
     * From API 28 the long code is narrowed with toInt, keeping only its low 32 bits; older
     * releases read the int field directly.
     */
    val versionCode: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo?.longVersionCode?.toInt() ?: 0
    } else {
        packageInfo?.versionCode ?: 0
    }

    val versionName: String = packageInfo?.versionName ?: ""
    /**
     * The label is resolved through the package manager, so it reflects the label as loaded, not a
     * raw resource id.
     */
    val appLabel: String = packageInfo?.applicationInfo?.loadLabel(context.packageManager)?.toString() ?: ""

    /**
     * Captured once when the object initializes, so isAppIdChanged compares it against the live
     * value from getAppId.
     */
    private val appId: String = AppContextProvider.getAppInfo().appIdAtInit

    // 1 when the app id captured at startup is missing or differs from the current one, else 0
    fun isAppIdChanged(): Int = if (appId.isNullOrEmpty() || appId != getAppId()) 1 else 0

    /**
     * Read from shared preferences on first use; when absent, a random UUID is generated and
     * stored, so later runs reuse it.
     */
    val appUuid: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        SharedPrefsManager.getInstance().getString("app_uuid", null)
                ?: UUID.randomUUID().toString().apply {
                    SharedPrefsManager.getInstance().putString("app_uuid", this)
                }
    }

    fun getAppId(): String = AppContextProvider.getAppInfo().getCurrentAppId()

    /**
     * A getter, so every read reflects the current stdId; gives "" when stdId or its duid is null.
     */
    val appKey: String
        get() = if (AppContextProvider.getAppInfo().stdId != null) {
            AppContextProvider.getAppInfo().stdId?.duid ?: ""
        } else {
            ""
        }

    /**
     * Same pattern as appKey but reads ouid.
     */
    val appSecret: String
        get() = if (AppContextProvider.getAppInfo().stdId != null) {
            AppContextProvider.getAppInfo().stdId?.ouid ?: ""
        } else {
            ""
        }

    /**
     * Serial number of the user running this process, as a decimal string. Gives "" if the service
     * is not a UserManager or the call throws.
     */
    val multiDeviceSn: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        try {
            val userManager: UserManager =
                context.getSystemService(Context.USER_SERVICE) as? UserManager ?: return@lazy ""

            userManager.getSerialNumberForUser(Process.myUserHandle()).toString()
        } catch (e: Exception) {
            LogContext.logger.error(
                "PhoneMsgUtil",
                LogContext.stackTraceOf(e)
            )
            ""
        }
    }

    /**
     * Returns the operator display name only when READ_PHONE_STATE is granted to the caller or
     * this app; otherwise, or on any exception, "".
     */
    private fun getNetworkOperatorName(context: Context): String = try {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.networkOperatorName
                ?: ""
        } else {
            ""
        }
    } catch (e: Exception) {
        LogContext.logger.error(
            "PhoneMsgUtil",
            LogContext.stackTraceOf(e)
        )
        ""
    }

    // Operator ids: 0 mobile, 1 unicom, 2 telecom, 99 unknown
    private fun mapOperatorId(mccMnc: String): Int {
        LogContext.logger.debug(
            "PhoneMsgUtil",
            "getOperatorIdBySim operator=$mccMnc"
        )
        return when (mccMnc) {
            "46000" -> 0
            "46001" -> 1
            "46002" -> 0
            "46003" -> 2
            "46004" -> 0
            "46005" -> 2
            "46006" -> 1
            "46007" -> 0
            "46008" -> 0
            "46009" -> 1
            "46011" -> 2
            else -> 99
        }
    }

    @Suppress("DEPRECATION")
    private fun getSimOperator(context: Context): String = try {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?)?.simOperator
                ?: ""
        } else {
            ""
        }
    } catch (e: Exception) {
        LogContext.logger.error(
            "PhoneMsgUtil",
            LogContext.stackTraceOf(e)
        )
        ""
    }

    /**
     * Checks the permission for this package through the package manager and catches Throwable, so
     * even errors thrown while resolving give "".
     */
    @Suppress("DEPRECATION")
    val networkOperator: String
        get() = try {
            if (context.packageManager
                    .checkPermission(
                        Manifest.permission.READ_PHONE_STATE,
                        context.packageName
                    ) == PackageManager.PERMISSION_GRANTED
            ) {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                tm?.networkOperator ?: ""
            } else {
                ""
            }
        } catch (e: Throwable) {
            LogContext.logger.error(
                "PhoneMsgUtil",
                "operation obtain error=[${LogContext.stackTraceOf(e)}]"
            )
            ""
        }

    /**
     * Matches the lowercased display name first. For example, "China Mobile" gives 0. Only when
     * the name gives 99, such as an empty name, does it fall back to the SIM operator code table,
     * which can itself give 99.
     */
    fun getOperatorId(context: Context): Int {
        val operator = getNetworkOperatorName(context)
        LogContext.logger.debug(
            "PhoneMsgUtil",
            "getOperatorId operator=$operator"
        )
        val result = when (operator.lowercase(Locale.getDefault())) {
            "中国移动",
            "china mobile",
            "cmcc",
            "chinamobile" -> 0
            "中国联通",
            "china unicom",
            "chinaunicom" -> 1
            "中国电信",
            "china net",
            "chn-ct",
            "chinanet" -> 2
            else -> 99
        }
        if (result != 99) {
            return result
        }
        return mapOperatorId(getSimOperator(context))
    }

    val osVersion: String?
        get() {
            // Tries the primary property, then the fallback when the first is null or blank.
            var version: String? = SystemPropertyReader.get(RegionPropertyKeys.PRIMARY_OS_VERSION_KEY)
            if (version.isNullOrBlank()) {
                version = SystemPropertyReader.get(RegionPropertyKeys.FALLBACK_OS_VERSION_KEY)
            }
            // A null result is returned unchanged. An empty value or "0", in any case, is replaced
            // by the uppercased release string, or by "0" if the release is empty too.
            if (version != null) {
                if (TextUtils.isEmpty(version) || "0".equals(version, ignoreCase = true)) {
                    val osVersion = Build.VERSION.RELEASE
                    if (osVersion.isNotEmpty()) {
                        version = osVersion.uppercase(Locale.getDefault())
                    } else {
                        LogContext.logger.warn(
                            "PhoneMsgUtil",
                            "No OS VERSION."
                        )
                        version = "0"
                    }
                }
            }
            return version
        }

    /**
     * Recomputed on each read from the ROM type; types other than 1–3 use the raw Build.BRAND.
     */
    val brand: String
        get() = when (RomChecker.getRomType()) {
            1 -> RegionPropertyKeys.BRAND_ONE
            2 -> RegionPropertyKeys.BRAND_TWO
            3 -> RegionPropertyKeys.BRAND_THREE
            else -> Build.BRAND
        }

    /**
     * Uses the same ROM-type switch as brand, so the two always agree for a given type.
     */
    val deviceTypeTag: String
        get() = when (RomChecker.getRomType()) {
            1 -> "o"
            2 -> "rm"
            3 -> "op"
            else -> "other"
        }

    /**
     * Uses reflection so it runs on builds without the OplusBuild class. A missing class, field or
     * method, or a failed cast, gives false. Otherwise it reports whether the value from
     * getOplusOSVERSION is at least OplusOS_11_3.
     */
    fun isOplusOs(): Boolean {
        return try {
            val oplusBuildClass = Class.forName("com.oplus.os.OplusBuild")
            val fieldOs1130 = oplusBuildClass.getField("OplusOS_11_3").get(null) as Int
            val method = oplusBuildClass.getMethod("getOplusOSVERSION")
            val osVersion = method.invoke(null) as Int
            osVersion >= fieldOs1130
        } catch (t: Throwable) {
            false
        }
    }
}
