/*
 * Hands out one shared TrackCommonDao per process, built lazily on the first getCommonDao call.
 * The upload flag from AppContextProvider picks the DAO. With the flag set, it is a
 * CommonDaoTapImpl over a TapDatabase named from commonDbName; without it, a CommonDaoImpl over
 * the context. The context, the database and the DAO each sit behind a PUBLICATION lazy, so none
 * of them is read or built until the DAO or the database is first asked for. commonDbName itself
 * is fixed when the object initializes.
 */
package com.oplus.nearx.track.provider.db

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import com.heytap.baselib.database.TapDatabase
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.env.ProcessInfo
import com.oplus.nearx.track.internal.storage.db.common.dao.CommonDaoImpl
import com.oplus.nearx.track.internal.storage.db.common.dao.CommonDaoTapImpl
import com.oplus.nearx.track.internal.storage.db.common.dao.TrackCommonDao
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.internal.storage.db.common.entity.AppIds
import d.c.a.a.a

object CommonDbManager {
    /**
     * PUBLICATION lets racing first callers each run the initializer, but every caller then sees
     * the first value stored.
     */
    private val contextLazy = lazy(LazyThreadSafetyMode.PUBLICATION) { AppContextProvider.context }

    // A sub-process gets its own database file, suffixed with the process name
    private val commonDbName =
        if (!ProcessInfo.isMainProcess && AppContextProvider.isUploadProcessEnabled) {
            "track_sqlite_common_" + ProcessInfo.getSimpleProcessName()
        } else {
            "track_sqlite_common"
        }

    /**
     * Concurrent first callers may each run this block and construct a TapDatabase, but only the
     * first result is kept; the log line records which thread ran it.
     */
    private val tapDatabaseLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
        val tapDatabase = TapDatabase(getContextInstance(), a(commonDbName,
            1, arrayOf(AppConfig::class.java, AppIds::class.java),
            CommonDbCallback()))
        LogContext.logger.debug("TrackCommonDbManager", "tapDatabase create in threadId=${Thread.currentThread().id}")
        tapDatabase
    }

    /**
     * Handed to the database setup; its override only logs the old and new version numbers it
     * receives.
     */
    class CommonDbCallback : d.c.a.a.j.a() {
        override fun a(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
            LogContext.logger.debug("TrackCommonDbManager", "downgrade database from version $oldVersion to $newVersion")
        }
    }

    /**
     * Only in the upload process is the TapDatabase opened; other
     * processes get CommonDaoImpl over the context and never touch tapDatabaseLazy.
     */
    private val commonDaoLazy: Lazy<TrackCommonDao> = lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Checked once, on first build. The chosen DAO is then kept for the rest of the process.
        if (AppContextProvider.isUploadProcessEnabled) {
            CommonDaoTapImpl(getTapDatabaseInstance())
        } else CommonDaoImpl(getContextInstance())
    }

    private fun getCommonDaoInstance(): TrackCommonDao {
        return commonDaoLazy.value
    }

    /**
     * Calling this in a process without the upload flag still creates the TapDatabase, although
     * the DAO there never uses it.
     */
    internal fun getTapDatabaseInstance(): TapDatabase {
        return tapDatabaseLazy.value
    }

    private fun getContextInstance(): Context {
        return contextLazy.value
    }

    /**
     * The first call builds the DAO and, in the upload process, the database too.
     */
    fun getCommonDao() = getCommonDaoInstance()
}
