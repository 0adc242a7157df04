package com.oplus.nearx.track.internal.storage.db.common.dao

import android.content.Context
import android.os.Bundle
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.provider2.ProviderCall
import com.oplus.nearx.track.provider2.TrackCommonProviderUri
import org.json.JSONObject

/**
 * App ids and app configs of a process that does not do the work itself, through the provider of
 * the process that does; app configs travel as JSON.
 */
internal class CommonDaoImpl(private val context: Context) : TrackCommonDao {

    private fun call(method: String, appId: Long = 0, extras: Bundle.() -> Unit = {}) =
        ProviderCall.call(context, TrackCommonProviderUri.getUri(), method, appId, extras)

    override fun queryAppIds(): Array<Long> =
        call("queryAppIds")?.getLongArray("result")?.toTypedArray() ?: emptyArray()

    override fun insertAppId(appId: Long) {
        call("insertAppId", appId)
    }

    override fun queryAppConfig(appId: Long): AppConfig? =
        call("queryAppConfig", appId)?.getString("result")?.let { fromJson(JSONObject(it)) }

    override fun insertAppConfig(appConfig: AppConfig) {
        call("insertAppConfig", appConfig.appId) { putString("appConfig", toJson(appConfig).toString()) }
    }

    companion object {
        private fun toJson(config: AppConfig) = JSONObject()
            .put("_id", config._id)
            .put("appId", config.appId)
            .put("channel", config.channel)
            .put("customHead", config.customHead)

        private fun fromJson(json: JSONObject) =
            AppConfig(json.optLong("_id"), json.optLong("appId"), json.optString("channel"), json.optString("customHead"))

        /**
         * The provider's side: runs a call of this class on the working process's DAO; null when
         * the method is not one of them.
         */
        fun handle(dao: TrackCommonDao, method: String, extras: Bundle): Bundle? = when (method) {
            "queryAppIds" -> Bundle().apply { putLongArray("result", dao.queryAppIds().toLongArray()) }
            "insertAppId" -> Bundle().also { dao.insertAppId(extras.getLong("appId")) }
            "queryAppConfig" -> Bundle().apply {
                dao.queryAppConfig(extras.getLong("appId"))?.let { putString("result", toJson(it).toString()) }
            }
            "insertAppConfig" -> Bundle().also {
                dao.insertAppConfig(fromJson(JSONObject(extras.getString("appConfig") ?: "{}")))
            }
            else -> null
        }
    }
}
