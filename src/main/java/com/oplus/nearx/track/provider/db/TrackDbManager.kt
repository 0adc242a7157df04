/*
 * Builds the storage for one appId: a TapDatabase created in the constructor from a per-process
 * name and eight entity classes, plus lazily built DAOs for track and balance events. The upload
 * flag is read once at construction and picks both DAOs. In the upload process they wrap the
 * shared tapDatabase; elsewhere they take the appId and the application context. The database
 * object is created in every process whichever DAOs are chosen, and each DAO is fixed once it is
 * first requested.
 */
package com.oplus.nearx.track.provider.db

import androidx.sqlite.db.SupportSQLiteDatabase
import com.heytap.baselib.database.TapDatabase
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.env.ProcessInfo
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventDao
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventDaoImpl
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventTapDao
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness
import com.oplus.nearx.track.internal.storage.db.app.track.dao.TrackEventDao
import com.oplus.nearx.track.internal.storage.db.app.track.dao.TrackEventDaoImpl
import com.oplus.nearx.track.internal.storage.db.app.track.dao.TrackEventTapDao
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashWifi
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventRealTime
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventWifi
import d.c.a.a.a
import java.io.File

class TrackDbManager(private val appId: Long) {

    /**
     * Captured once, so the database name and both DAO choices all use the same value.
     */
    private val isUploadProcess = AppContextProvider.isUploadProcessEnabled

    // A sub-process gets its own database file, suffixed with the process name
    private val dbNameLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
        LogContext.logger.debug("TrackDbManager", "dbName: ${ProcessInfo.isMainProcess}, ${isUploadProcess}")
        // With appId 20, the main process gets track_sqlite_20. A non-main process with the upload
        // flag and a simple process name of sync gets track_sqlite_sync_20. A non-main process
        // without the flag shares track_sqlite_20.
        if (!ProcessInfo.isMainProcess && isUploadProcess) {
            "track_sqlite_" + ProcessInfo.getSimpleProcessName() + "_" + appId
        } else {
            "track_sqlite_" + appId
        }
    }

    /**
     * Assigned in init rather than lazily, so every construction of a TrackDbManager creates this
     * TapDatabase.
     */
    private val tapDatabase: TapDatabase

    private val dbFile: File

    private val trackDataDaoLazy: Lazy<TrackEventDao>

    private val balanceDataDaoLazy: Lazy<BalanceEventDao>


    /**
     * Property initializers and init blocks run in source order, so this block depends on
     * dbNameLazy being declared above it; placed earlier, dbNameLazy would still be null here.
     */
    init {
        tapDatabase = TapDatabase(AppContextProvider.context,
            a(getDbNameInstance(),
                4, trackEventClasses,
                TrackDbCallback()))
        LogContext.logger.debug("TrackDbManager", "tapDatabase create in threadId=${Thread.currentThread().id}")
        // Calls setWriteAheadLoggingEnabled(false) on the result of k() right after construction,
        // before any DAO can reach the database.
        tapDatabase.k().setWriteAheadLoggingEnabled(false)

        // Resolved from the same name as the database. Only the upload process's track DAO receives
        // it.
        dbFile = AppContextProvider.context.getDatabasePath(getDbNameInstance())
        // Both DAOs are lazy, so only the ones actually requested get built. Under PUBLICATION,
        // racing first callers may each build one, but all of them share the first DAO stored.
        trackDataDaoLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
            LogContext.logger.debug("TrackDbManager", "appId=$appId"
                + ",  trackDataDao isMainProcess=" + ProcessInfo.isMainProcess)
            // The upload process writes through the shared tapDatabase; other processes use
            // TrackEventDaoImpl with the context instead.
            if (isUploadProcess) {
                TrackEventTapDao(appId, tapDatabase, dbFile)

            } else {
                TrackEventDaoImpl(appId, AppContextProvider.context)

            }
        }
        // Follows the same flag as the track DAO, but BalanceEventTapDao receives no dbFile.
        balanceDataDaoLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
            LogContext.logger.debug("TrackDbManager", "appId=$appId"
                + ", balanceDataDao isMainProcess=" + ProcessInfo.isMainProcess)
            if (isUploadProcess) {
                BalanceEventTapDao(appId, tapDatabase)

            } else {
                BalanceEventDaoImpl(appId, AppContextProvider.context)

            }
        }

    }

    private fun getTrackDataDaoInstance(): TrackEventDao {
        return trackDataDaoLazy.value
    }

    private fun getDbNameInstance(): String {
        return dbNameLazy.value
    }

    private fun getBalanceDataDaoInstance(): BalanceEventDao {
        return balanceDataDaoLazy.value
    }

    /**
     * Returns the database even in processes whose DAOs work through the context instead.
     */
    fun getTapDatabase() = tapDatabase


    fun getTrackDataDao(): TrackEventDao = getTrackDataDaoInstance()

    fun getBalanceDataDao(): BalanceEventDao = getBalanceDataDaoInstance()

    /**
     * Handed to the database setup for each appId; its override only logs the two version numbers
     * it receives.
     */
    inner class TrackDbCallback : d.c.a.a.j.a() {
        override fun a(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
            LogContext.logger.debug("TrackDbManager", "downgrade database from version $oldVersion to $newVersion")
        }
    }


    companion object {

        /**
         * Five classes come from the track entity package and three from the balance one, and all
         * of them go into each appId's single database.
         */
        private val trackEventClasses = arrayOf<Class<out Any>>(TrackEventAllNet::class.java, TrackEventWifi::class.java, TrackEventRealTime::class.java,
            TrackEventHashWifi::class.java, TrackEventHashAllNet::class.java, BalanceCompleteness::class.java, BalanceRealtimeCompleteness::class.java,
            BalanceHashCompleteness::class.java)

    }

}
