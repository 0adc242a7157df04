/*
 * Hands out one AppSession per app id, built lazily and shared process-wide, and routes config
 * fetches through it; the list of app ids is read from the common database.
 */
package com.oplus.nearx.track.identity

import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.internal.storage.db.common.entity.AppConfig
import com.oplus.nearx.track.provider.db.CommonDbManager
import java.util.concurrent.ConcurrentHashMap

object AppSessionCache {

    private val cache: ConcurrentHashMap<Long, AppSession> = ConcurrentHashMap()

    @Synchronized
    private fun getOrCreateSession(appId: Long): AppSession {
        if (cache[appId] == null) {
            val appSession = AppSession(appId)
            cache.putIfAbsent(appId, appSession)
        }
        return cache[appId]!!
    }

    /**
     * Lock-free read first; only a miss takes the synchronized path, which returns whichever
     * session ended up stored.
     */
    fun getSession(appId: Long): AppSession = cache[appId] ?: getOrCreateSession(appId)

    fun fetchAppConfig(appId: Long,callback:(AppConfig) -> Unit){
        getSession(appId).getAppConfig {
            callback(it)
        }
    }

    fun getAppIds(): Array<Long> = CommonDbManager.getCommonDao().queryAppIds()
}
