/*
 * Works out which track types are active as a bit mask, one bit per entry of trackTypeArray, and
 * renders it as a fixed-width binary string. Bits backed by a ROM setting come from
 * Settings.Global or Settings.System. Where a stored mask marks a bit as initialized by the user,
 * that bit comes from a stored user value instead. init must run first so padding knows the width;
 * checkTrackType and getTrackTypeBinary both store the result in trackTypeBinary, which
 * parseTrackTypeList turns back into type values.
 */
package com.oplus.nearx.track.env

import android.provider.Settings
import android.text.TextUtils
import com.oplus.nearx.track.TrackTypeBean
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.storage.sp.SharedPrefsManager
import java.util.concurrent.atomic.AtomicBoolean

class TrackTypeHelper internal constructor() {
    companion object {
        /**
         * Stays true until the first system read on devices where isOsVersion11_3 is false; after
         * that, checkTrackType reuses the cached systemTrackType there.
         */
        private val trackTypeRefreshFlag = AtomicBoolean(true)
        @JvmField
        var TRACK_TYPES_DECIMAL_DEFAULT = 0
        @JvmField
        var TRACK_TYPES_MAX_BINARY_FIGURES = 0
        /**
         * Each bean's trackType is a distinct single bit (1, 2, 4). The array order fixes the bit
         * positions, and its size fixes the width of the binary string.
         */
        private val trackTypeArray: Array<TrackTypeBean> = arrayOf(
                TrackTypeBean(1),
                TrackTypeBean(2, "oplus_customize_cta_user_experience"),
                TrackTypeBean(4, "oplus_customize_system_stable_plan_switch")
        )
        @JvmField
        var trackTypeBinary: String = ""
        @JvmField
        var systemTrackType: Int = -1
        @JvmField
        var userTrackTypeDecimal: Int = -1
        /**
         * -1 marks the stored mask as not loaded; once loaded, it is cached for the life of the
         * process.
         */
        @JvmField
        var userHasInitTrackType: Int = -1

        fun init() {
            initTrackTypeDefaultParams()
        }

        /**
         * 计算默认 trackType 的十进制值及二进制位数
         */
        private fun initTrackTypeDefaultParams() {
            val defaultTrackTypeBinary = StringBuffer()
            var defaultDecimal = 0
            for (bean in trackTypeArray) {
                defaultTrackTypeBinary.append(1)
                defaultDecimal = defaultDecimal.or(bean.trackType)
            }

            // With the three beans this gives 1|2|4 = 7 and a width of 3 digits.
            TRACK_TYPES_DECIMAL_DEFAULT = defaultDecimal
            TRACK_TYPES_MAX_BINARY_FIGURES = trackTypeArray.size

            LogContext.logger.debug("TrackTypeHelper", "initTrackTypeDefaultParams TRACK_TYPES_DECIMAL_DEFAULT[$TRACK_TYPES_DECIMAL_DEFAULT], " +
                    "TRACK_TYPES_MAX_BINARY_FIGURES[$TRACK_TYPES_MAX_BINARY_FIGURES]")
        }

        private fun setTrackTypeBinary(value: String) {
            trackTypeBinary = value
        }

        fun checkTrackType() {
            // Where isOsVersion11_3 holds, system settings are re-read on every call; elsewhere
            // they are read only on the first call.
            if (isOsVersion11_3) {
                systemTrackType = getSystemTrackTypeDecimal()
            } else if (trackTypeRefreshFlag.get()) {
                systemTrackType = getSystemTrackTypeDecimal()
                trackTypeRefreshFlag.set(false)
            }

            LogContext.logger.debug("TrackTypeHelper", "checkTrackType systemTrackType[$systemTrackType]")

            // Bits set in the user-init mask are cleared from the system value and replaced by the
            // user's own bits. Example: system 6, mask 1, user 1 gives (6 and not 1) or 1 = 7,
            // binary 111.
            val decimal = systemTrackType.and(getUserHasInitTrackType().inv()).or(getUserTrackTypeDecimal())
            val binary = Integer.toBinaryString(decimal)
            setTrackTypeBinary(padTrackTypeBinary(binary))

            LogContext.logger.debug(
                    "TrackTypeHelper",
                    "checkTrackType trackTypeBinary[$trackTypeBinary]"
            )
        }

        /**
         * Unlike checkTrackType, this always re-reads the system settings and the user value, then
         * overwrites trackTypeBinary.
         */
        fun getTrackTypeBinary(): String {
            return computeTrackTypeBinary()
        }

        /**
         * @param base 转换的二进制
         * @return 参与的 TrackType list
         */
        fun parseTrackTypeList(base: String): MutableList<Int> {
            val trackTypeList = mutableListOf<Int>()

            // A string of any other width, such as an unpadded one produced before init, yields an
            // empty list.
            if (base.length != trackTypeArray.size) {
                LogContext.logger.debug("TrackTypeHelper", "parasTrackTypeList() sp binary length not match trackTypeArray size")

                return trackTypeList
            }

            for (i in base.length - 1 downTo 0) {

                // The rightmost character maps to trackTypeArray[0]; for example "101" yields [1,
                // 4].
                val trackTypeMember = trackTypeArray[base.length - 1 - i]
                if (base[i].toString() == "1") {
                    trackTypeList.add(trackTypeMember.trackType)
                }
            }

            LogContext.logger.debug("TrackTypeHelper", "parasTrackTypeList() trackTypes=$trackTypeList")

            return trackTypeList
        }

        /**
         * 对于 trackType 系统赋值合并：-3 或 1 时开启，0 时关闭，其他值时清零
         */
        private fun combineTrackType(property: Int, result: Int, defaultTrackType: Int): Int {
            // Example: starting from 0, property 1 on the bit-2 bean gives 2, then property 0 on
            // the bit-4 bean gives 2 and not 4 = 2. Any other value, such as 5, drops all bits set
            // by earlier beans.
            return when (property) {
                -3, 1 -> result.or(defaultTrackType)
                0 -> result.and(defaultTrackType.inv())
                else -> 0
            }
        }

        /**
         * PUBLICATION mode may run the check on several threads at once, but only one result is
         * published.
         */
        private val isOsVersion11_3 by lazy(LazyThreadSafetyMode.PUBLICATION) { PhoneInfo.isOplusOs() }

        private fun getUserHasInitTrackType(): Int {
            if (userHasInitTrackType == -1) {
                var result = 0
                for (bean in trackTypeArray) {
                    if (bean.systemProperty.isNullOrEmpty()) {
                        result = result.or(bean.trackType)
                    }
                }
                // The default is the OR of bits that have no system property, so those bits are
                // user-controlled unless a stored mask says otherwise.
                userHasInitTrackType = SharedPrefsManager.getInstance().getInt("TRACK_TYPES_USER_HAS_INIT", result)
            }
            return userHasInitTrackType
        }

        private fun getUserTrackTypeDecimal(): Int {
            var result = 0
            for (bean in trackTypeArray) {
                if (bean.systemProperty.isNullOrEmpty()) {
                    result = result.or(bean.trackType)
                }
            }
            // Not cached: every call reads the stored value again, defaulting to the same
            // property-less bits.
            userTrackTypeDecimal = SharedPrefsManager.getInstance().getInt("TRACK_TYPES_USER_DECIMAL", result)
            return userTrackTypeDecimal
        }

        /*
         * 读取 ROM 配置的 trackType
         */
        private fun getSystemTrackTypeDecimal(): Int {
            var trackTypeDecimal = 0

            for (bean in trackTypeArray) {
                // Beans without a system property add nothing here; their bits come only from the
                // user value.
                if (bean.systemProperty.isNotEmpty()) {
                    val property = readTrackTypeProperty(bean.systemProperty)
                    trackTypeDecimal = combineTrackType(property, trackTypeDecimal, bean.trackType)
                    LogContext.logger.debug("TrackTypeHelper", "getSystemTrackTypeDecimalRealTime systemProperty=[${bean.systemProperty}] trackType=[${bean.trackType}] property=[$property]")
                }
                LogContext.logger.debug("TrackTypeHelper", "getSystemTrackTypeDecimalRealTime trackTypeDecimal=[$trackTypeDecimal]")
            }
            LogContext.logger.debug("TrackTypeHelper", "getSystemTrackTypeDecimalRealTime trackTypeDecimal is $trackTypeDecimal")
            return trackTypeDecimal
        }

        private fun computeTrackTypeBinary(): String {

            val systemTrackTypeDecimal = getSystemTrackTypeDecimal()
            val userTrackTypeDecimal = getUserTrackTypeDecimal()
            val userHasInitTrackType = getUserHasInitTrackType()
            val decimal = systemTrackTypeDecimal.and(userHasInitTrackType.inv()).or(userTrackTypeDecimal)
            val binary = Integer.toBinaryString(decimal)

            TrackTypeHelper.trackTypeBinary = padTrackTypeBinary(binary)
            LogContext.logger.debug("TrackTypeHelper", "getTrackTypeBinary trackTypeBinary[$trackTypeBinary]")
            return trackTypeBinary
        }

        private fun padTrackTypeBinary(trackTypeBinaryLocal: String): String {
            // Only pads, never trims: a value wider than TRACK_TYPES_MAX_BINARY_FIGURES is
            // returned as is. Before init the width is 0, so nothing is padded.
            if (trackTypeBinaryLocal.length >= TRACK_TYPES_MAX_BINARY_FIGURES) {
                return trackTypeBinaryLocal
            }
            var sb = StringBuffer(trackTypeBinaryLocal)
            while (sb.length < TRACK_TYPES_MAX_BINARY_FIGURES) {
                sb.insert(0, "0")
            }
            LogContext.logger.debug("TrackTypeHelper", "appendTrackTypeToMaxFigures : $sb")
            return sb.toString()
        }

        /**
         * 读取 ROM 的 trackType 轨迹类型配置
         *
         * 先读 Global，未配置时再读 System；未配置或读取失败时返回 -3
         */
        private fun readTrackTypeProperty(systemProperty: String): Int {
            if (TextUtils.isEmpty(systemProperty)) {
                return -3
            }
            try {
                var property = Settings.Global.getInt(AppContextProvider.context.contentResolver, systemProperty, -3)
                // -3 is both the default and the unset marker, so a Global value of exactly -3
                // also falls through to System. Because combineTrackType treats -3 as enabled, an
                // unset setting turns its bit on.
                if (property == -3) {
                    property = Settings.System.getInt(AppContextProvider.context.contentResolver, systemProperty, -3)
                }
                return property
            } catch (e: Exception) {
                LogContext.logger.error("TrackTypeHelper", e.toString())
            }
            return -3
        }
    }
}
