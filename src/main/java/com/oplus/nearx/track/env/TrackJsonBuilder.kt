/*
 * Builds the JSON the tracker sends: an event object with a "head" of device and app fields plus a
 * "body" from TrackBean, and a flat config object. Both start from commonParams, a map filled once
 * when the object is first used and copied into a new JSONObject on each call. A bitmask switch
 * then decides each field. In the event head a set bit replaces the value with an empty string. In
 * the config object a set bit puts null, which org.json treats as removing the key.
 * appendSwitchedFields later rewrites the fields that need values read at send time, and
 * copyAnnotatedFields copies JsonField-annotated fields by reflection.
 */
package com.oplus.nearx.track.env

import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.identity.AppSessionCache
import com.oplus.nearx.track.ntp.TaskDispatcher
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.AppTrackerRegistry
import com.oplus.nearx.visulization_assist.JsonField
import org.json.JSONObject

/**
 * desc   : 负责创建EventJson 和ConfigJson
 */
internal object TrackJsonBuilder {
    /**
     * 公共头部
     */
    private val commonParams = java.util.HashMap<String, Any?>().apply {
        // This runs once, when the object is initialised, so every value here, region and operator
        // included, is captured at that moment and reused by all later event and config JSON.
        val context = AppContextProvider.context
        put("\$client_id", PhoneInfo.getAppId())
        put("\$client_type", PhoneInfo.isAppIdChanged())
        put("\$ouid", PhoneInfo.appSecret)
        put("\$duid", PhoneInfo.appKey)
        put("\$brand", PhoneInfo.brand)
        put("\$model", PhoneInfo.model)
        put("\$platform", PhoneInfo.chipType)
        put("\$os_version", PhoneInfo.osVersion)
        put("\$rom_version", PhoneInfo.displayId)
        put("\$android_version", PhoneInfo.osRelease)
        put("\$sdk_package_name", AppContextProvider.getSdkPackageName())
        put("\$sdk_version", 30413) // int
        put("\$carrier", PhoneInfo.getOperatorId(context))
        put("\$region", AppContextProvider.region)
        put("\$region_mark", PhoneInfo.romName)
        put("\$multi_user_id", PhoneInfo.multiDeviceSn)
        put("\$app_uuid", PhoneInfo.appUuid)
        put("\$app_package", context.packageName)
        put("\$app_version", PhoneInfo.versionName)
        put("\$region_code", PhoneInfo.romVersion)
        put("\$app_version_code", PhoneInfo.versionCode.toString())
    }

    /**
     * With field 0b101 (5), bits 0 and 2 are set and bit 1 is not; because field is a Long, bits
     * up to 63 can be tested.
     */
    private fun isBitSet(field: Long, bit: Int): Boolean {
        return ((field shr bit) and 1L) != 0L
    }

    fun buildEventJson(eventData: TrackBean, appId: Long): JSONObject {
        var appConfig: AppConfig? = null
        // appConfig is assigned only inside this callback; if the callback has not run when the
        // fields below are read, $channel is left out and $custom_head becomes an empty object.
        AppSessionCache.fetchAppConfig(appId) { v: AppConfig? ->
            appConfig = v
        }

        val json = JSONObject()
        // Each bit n of head_switch blanks one head field; for example, head_switch 5 sets bits 0
        // and 2, so $client_id and $custom_client_id become empty strings while the other fields
        // keep their commonParams values.
        val eventSwitch: Long = eventData.head_switch
        // Copying the shared map means per-event edits never reach commonParams.
        val head = JSONObject(commonParams)
        /**
         * 根据开关判断是否取空值
         */
        // track_type 不为 1 时总是清空 client_id
        if (eventData.track_type != 1 || isBitSet(eventSwitch, 0)) {
            head.put("\$client_id", "")
        }
        if (isBitSet(eventSwitch, 1)) {
            head.put("\$client_type", "")
        }
        if (isBitSet(eventSwitch, 2)) {
            head.put("\$custom_client_id", "")
        } else {
            // Keys missing from commonParams, like this one, are set in both branches so the
            // switch chooses between "" and a live value; a null live value leaves the key out,
            // because org.json put removes a key given null.
            head.put("\$custom_client_id", AppTrackerRegistry.getTracker(appId).customClientId)
        }
        if (isBitSet(eventSwitch, 3)) {
            head.put("\$ouid", "")
        }
        if (isBitSet(eventSwitch, 4)) {
            head.put("\$duid", "")
        }
        if (isBitSet(eventSwitch, 5)) {
            head.put("\$brand", "")
        }
        if (isBitSet(eventSwitch, 6)) {
            head.put("\$model", "")
        }
        if (isBitSet(eventSwitch, 7)) {
            head.put("\$platform", "")
        }
        if (isBitSet(eventSwitch, 8)) {
            head.put("\$os_version", "")
        }
        if (isBitSet(eventSwitch, 9)) {
            head.put("\$rom_version", "")
        }
        if (isBitSet(eventSwitch, 10)) {
            head.put("\$android_version", "")
        }
        if (isBitSet(eventSwitch, 11)) {
            head.put("\$sdk_package_name", "")
        }
        if (isBitSet(eventSwitch, 12)) {
            head.put("\$sdk_version", "")
        }
        if (isBitSet(eventSwitch, 13)) {
            head.put("\$channel", "")
        } else {
            head.put("\$channel", appConfig?.channel)
        }
        if (isBitSet(eventSwitch, 14)) {
            head.put("\$carrier", "")
        }
        // 15 单独处理，见 appendSwitchedFields
        if (isBitSet(eventSwitch, 16)) {
            head.put("\$region", "")
        }
        if (isBitSet(eventSwitch, 17)) {
            head.put("\$region_mark", "")
        }
        if (isBitSet(eventSwitch, 18)) {
            head.put("\$multi_user_id", "")
        }
        if (isBitSet(eventSwitch, 19)) {
            head.put("\$app_id", "")
        } else {
            head.put("\$app_id", appId.toString())
        }
        // 20 单独处理，见 appendSwitchedFields
        if (isBitSet(eventSwitch, 21)) {
            head.put("\$app_uuid", "")
        }
        // 22 未使用
        if (isBitSet(eventSwitch, 23)) {
            head.put("\$app_package", "")
        }
        if (isBitSet(eventSwitch, 24)) {
            head.put("\$app_version", "")
        }
        if (isBitSet(eventSwitch, 25)) {
            head.put("\$user_id", "")
        } else {
            head.put("\$user_id", AppTrackerRegistry.getTracker(appId).userId)
        }
        if (isBitSet(eventSwitch, 26)) {
            head.put("\$cloud_config_product_version", "")
        } else {
            // The product version is read from the app's session on every call, not from the
            // cached commonParams.
            val session = AppSessionCache.getSession(appId)
            head.put("\$cloud_config_product_version", session.remoteConfigManager.productVersion)
        }
        if (isBitSet(eventSwitch, 27)) {
            head.put("\$custom_head", JSONObject())
        } else {
            // customHead must parse as a JSON object; malformed text or a missing appConfig gives
            // an empty object instead of failing the whole event.
            head.put("\$custom_head", try {
                appConfig?.run { JSONObject(customHead) } ?: JSONObject()
            } catch (e: java.lang.Exception) {
                JSONObject()
            })
        }
        if (isBitSet(eventSwitch, 28)) {
            head.put("\$region_code", "")
        }
        if (isBitSet(eventSwitch, 29)) {
            head.put("\$app_version_code", "")
        }
        if (isBitSet(eventSwitch, 30)) {
            // Unlike the other bits, bit 30 does not blank its field; it forces $track_type to 1
            // whatever eventData carries.
            head.put("\$track_type", 1)
        } else {
            head.put("\$track_type", eventData.track_type)
        }
        if (isBitSet(eventSwitch, 31)) {
            head.put("\$event_access", "")
        } else {
            head.put("\$event_access", eventData.event_access)
        }
        // The body comes straight from TrackBean and is not affected by the switch.
        val body: JSONObject = TrackBean.toJsonObject(eventData)
        json.put("head", head)
        json.put("body", body)
        return json
    }

    /**
     * 按开关向 eventJson 写入需实时取值的字段，开关打开时写入空值
     */
    fun appendSwitchedFields(
        appId: Long, eventJson: JSONObject?,
        postTime: Long,
        eventSwitch: Long
    ): JSONObject? {
        // Writes at the top level of whatever object is passed, overwriting earlier values, and
        // returns the same instance; a null eventJson passes straight through as null. Cleared
        // values are "" except $post_time, which becomes 0L. For example, eventSwitch 1 shl 20
        // writes $post_time 0 and fresh values for the other six keys.
        if (eventJson != null) {
            //2
            eventJson.put(
                "\$custom_client_id",
                TrackJsonBuilder.pickByBit(eventSwitch, 2, AppTrackerRegistry.getTracker(appId).customClientId, "")
            )
        }
        if (eventJson != null) {
            //3
            eventJson.put(
                "\$ouid",
                TrackJsonBuilder.pickByBit(eventSwitch, 3, PhoneInfo.appSecret, "")
            )
        }
        if (eventJson != null) {
            //4
            eventJson.put(
                "\$duid",
                TrackJsonBuilder.pickByBit(eventSwitch, 4, PhoneInfo.appKey, "")
            )
        }
        if (eventJson != null) {
            //15
            eventJson.put(
                "\$access",
                TrackJsonBuilder.pickByBit(
                    eventSwitch, 15, NetworkUtil.getNetworkTypeName(AppContextProvider.context), ""
                )
            )
        }
        // Region is read again here, so it can differ from the $region captured in commonParams.
        if (eventJson != null) {
            //16
            eventJson.put(
                "\$region",
                TrackJsonBuilder.pickByBit(
                    eventSwitch, 16, AppContextProvider.region, ""
                )
            )
        }
        if (eventJson != null) {
            //20
            eventJson.put("\$post_time", TrackJsonBuilder.pickByBit(eventSwitch, 20, postTime, 0L))
        }
        if (eventJson != null) {
            //25
            eventJson.put("\$user_id", TrackJsonBuilder.pickByBit(eventSwitch, 25, AppTrackerRegistry.getTracker(appId).userId, ""))
        }
        return eventJson
    }

    /**
     * This is the same test as isBitSet but returns cleared when the bit is set and normal
     * otherwise; both arguments are evaluated before the call, so the normal value is read even
     * when it is thrown away.
     */
    private fun <T> pickByBit(value: Long, bit: Int, normal: T, cleared: T): T {
        return if (((value shr bit) and 1L) != 0L) cleared else normal
    }

    // 沿继承链把带 JsonField 注解的字段写入 dest
    fun copyAnnotatedFields(src: Any?, dest: JSONObject) {
        if(src == null) {
            return
        }
        // Walks from the runtime class up through its superclasses and stops before Any.
        var clazz: Class<*> = src::class.java

        do {
            for (field in clazz.declaredFields) {
                val jsonField = field.getAnnotation(JsonField::class.java)
                if (jsonField != null) {
                    val key = if (jsonField.value.isEmpty()) field.name else jsonField.value
                    field.isAccessible = true
                    // put replaces an existing key and a null field value removes it; subclass
                    // fields are visited first, so when a superclass field maps to the same key,
                    // its value, written later, wins.
                    dest.put(key, field.get(src))
                }
            }
            clazz = clazz.superclass
        } while (clazz != Any::class.java)
    }

    /**
     * 公共头部, 只有以下字段才有开关
     */
    fun buildConfigJson(appId: Long, configSwitch: Long): JSONObject {
        // Bit numbering differs from buildEventJson: here bit 3 drops $duid and bit 16 drops
        // $ouid, while the event switch uses bit 3 for $ouid and bit 4 for $duid. A set bit puts
        // null, which removes the key entirely instead of leaving an empty string.
        val json = JSONObject(commonParams)
        // Every field below is written inside this callback into the json returned at the end, so
        // the fields appear only as far as the callback has run by then.
        AppSessionCache.fetchAppConfig(appId) { appConfig: AppConfig? ->
            var postTime = 0L
            // postTime stays 0 unless this setter is invoked before $post_time is written at bit
            // 12.
            TaskDispatcher.addTimeSetter { ts: Long, offset: Int ->
                postTime = ts
            }
            /**
             * 根据开关判断是否取空值
             */
            val context = AppContextProvider.context
            //0
            if (isBitSet(configSwitch, 0)) {
                json.put("\$client_id", null)
            }
            //1
            if (isBitSet(configSwitch, 1)) {
                json.put("\$client_type", null)
            }
            //2
            if (isBitSet(configSwitch, 2)) {
                json.put("\$custom_client_id", null)
            } else {
                json.put("\$custom_client_id", AppTrackerRegistry.getTracker(appId).customClientId)
            }
            //3
            if (isBitSet(configSwitch, 3)) {
                json.put("\$duid", null)
            }
            //4
            if (isBitSet(configSwitch, 4)) {
                json.put("\$brand", null)
            }
            //5
            if (isBitSet(configSwitch, 5)) {
                json.put("\$model", null)
            }
            //6
            if (isBitSet(configSwitch, 6)) {
                json.put("\$platform", null)
            }
            //7
            if (isBitSet(configSwitch, 7)) {
                json.put("\$os_version", null)
            }
            //8
            if (isBitSet(configSwitch, 8)) {
                json.put("\$rom_version", null)
            }
            //9
            if (isBitSet(configSwitch, 9)) {
                json.put("\$android_version", null)
            }
            //10
            if (isBitSet(configSwitch, 10)) {
                json.put("\$sdk_version", null)
            }
            //11
            if (isBitSet(configSwitch, 11)) {
                json.put("\$app_id", null)
            } else {
                json.put("\$app_id", appId.toString())
            }
            //12
            if (isBitSet(configSwitch, 12)) {
                json.put("\$post_time", null)
            } else {
                json.put("\$post_time", postTime)
            }
            //13
            if (isBitSet(configSwitch, 13)) {
                json.put("\$app_package", null)
            }

            //14
            if (isBitSet(configSwitch, 14)) {
                json.put("\$app_version", null)
            }

            //15
            if (isBitSet(configSwitch, 15)) {
                json.put("\$region_code", null)
            }

            //16
            if (isBitSet(configSwitch, 16)) {
                json.put("\$ouid", null)
            }
            //17
            if (isBitSet(configSwitch, 17)) {
                json.put("\$sdk_package_name", null)
            }
            //18
            if (isBitSet(configSwitch, 18)) {
                json.put("\$channel", null)
            } else {
                json.put("\$channel", appConfig?.channel)
            }
            //19
            if (isBitSet(configSwitch, 19)) {
                json.put("\$carrier", null)
            }
            //20
            if (isBitSet(configSwitch, 20)) {
                json.put("\$access", null)
            } else {
                // $access is written only here and in appendSwitchedFields; the event head never
                // carries it.
                json.put("\$access", NetworkUtil.getNetworkTypeName(context))
            }
            //21
            if (isBitSet(configSwitch, 21)) {
                json.put("\$region", null)
            }
            //22
            if (isBitSet(configSwitch, 22)) {
                json.put("\$region_mark", null)
            }
            //23
            if (isBitSet(configSwitch, 23)) {
                json.put("\$multi_user_id", null)
            }

            //24
            if (isBitSet(configSwitch, 24)) {
                json.put("\$app_uuid", null)
            }
            //25
            if (isBitSet(configSwitch, 25)) {
                json.put("\$app_name", null)
            } else {
                // $app_name exists only in the config object.
                json.put("\$app_name", PhoneInfo.appLabel)
            }
            //26
            if (isBitSet(configSwitch, 26)) {
                json.put("\$user_id", null)
            } else {
                json.put("\$user_id", AppTrackerRegistry.getTracker(appId).userId)
            }
            //27
            if (isBitSet(configSwitch, 27)) {
                json.put("\$cloud_config_product_version", null)
            } else {
                val session = AppSessionCache.getSession(appId)
                json.put("\$cloud_config_product_version", session.remoteConfigManager.productVersion)
            }
            //28
            if (isBitSet(configSwitch, 28)) {
                json.put("\$app_version_code", null)
            }
        }
        return json
    }
}
