/*
 * Receives cross-process call requests and dispatches them in order: common-database methods
 * first, then per-app flush commands, then the per-app track-event and balance DAO methods. It
 * answers null for unknown methods. Work runs inside AppContextProvider.runHandedOver. Each
 * dispatch builds fresh DAO objects over the app's database. The query, insert, update, delete and
 * getType entry points return null or 0.
 */
package com.oplus.nearx.track.provider

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventDaoImpl
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventTapDao
import com.oplus.nearx.track.internal.storage.db.app.track.dao.TrackEventDaoImpl
import com.oplus.nearx.track.internal.storage.db.app.track.dao.TrackEventTapDao
import com.oplus.nearx.track.internal.storage.db.common.dao.CommonDaoImpl
import com.oplus.nearx.track.internal.storage.db.common.dao.CommonDaoTapImpl
import com.oplus.nearx.track.provider.db.CommonDbManager
import org.json.JSONObject

/**
 * The receiving end of the work that other processes hand over (declared under the authorities of
 * TrackEventProviderUri, BalanceEventProviderUri and TrackCommonProviderUri): flushes, uploads and
 * the DAO calls run here, in the process that does the work.
 */
class TrackDataProvider : TrackProvider() {

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Callers always send at least the appId, so a call without extras is answered with null.
        if (extras == null) return null
        return AppContextProvider.runHandedOver { handle(method, extras) }
    }

    private fun handle(method: String, extras: Bundle): Bundle? {
        // Tried first for every method, before appId is read; a non-null Bundle means the method
        // was a common one.
        CommonDaoImpl.handle(CommonDaoTapImpl(CommonDbManager.getTapDatabaseInstance()), method, extras)?.let { return it }
        // A missing appId reads as 0.
        val appId = extras.getLong("appId")
        val session = AppSession.getAppSession(appId)
        // The three flush methods fall through to an empty Bundle, which callers can tell apart
        // from the null given for an unknown method.
        when (method) {
            "flush" -> session.trackUploader.flushAll()
            "flushCheck" -> session.trackUploader.flushChecked(extras.getInt("num"), extras.getInt("uploadType"), extras.getInt("dataType"))
            "flushWithTrackBean" -> session.trackUploader.uploadTrackBean(TrackBean.fromJsonObject(JSONObject(extras.getString("trackBean") ?: "{}")))
            else -> {
                val tapDatabase = session.trackDbManager.getTapDatabase()
                // Resolves the database file from the name that tapDatabase.k() reports; the file
                // is used only for the size logged after inserts.
                val dbFile = AppContextProvider.context.getDatabasePath(tapDatabase.k().databaseName)
                // Track-event methods are tried before balance methods, so a name that both handle
                // goes to the track DAO.
                return TrackEventDaoImpl.handle(TrackEventTapDao(appId, tapDatabase, dbFile), method, extras)
                    ?: BalanceEventDaoImpl.handle(BalanceEventTapDao(appId, tapDatabase), method, extras)
                    ?: null.also { LogContext.logger.warn("TrackDataProvider", "appId=[$appId] unknown method [$method]") }
            }
        }
        // Reached only after one of the flush methods.
        return Bundle()
    }

    /**
     * Returns null; this provider serves only through call.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
