/*
 * Holds the latest remote configuration: app config, flexible config, business and technical
 * hosts, and event rule and black-list lookups. Callers push new data through the appConfig setter
 * and the update methods. App config values are clamped to TrackConfigLimits on assignment. The
 * list updates build fresh maps keyed by event type and id, then swap each map in whole, so
 * readers see either the old map or the new one.
 */
package com.oplus.nearx.track.internal.remoteconfig.core

import com.heytap.nearx.cloudconfig.GlobalDomain
import com.oplus.nearx.track.internal.common.TrackConfigLimits
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigFlexibleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity
import java.util.concurrent.ConcurrentHashMap

class RemoteConfigStore {
    
    /**
     * The initial default bypasses the setter, so only assigned values are clamped. The setter
     * changes the given object in place before storing it.
     */
    var appConfig: AppConfigEntity = AppConfigEntity()
        set(value) {
            clampAppConfig(value)
            field = value
        }
    
    var appConfigFlexible: AppConfigFlexibleEntity = AppConfigFlexibleEntity()
    
    var bizDomain: String = ""
        private set
    
    var techDomain: String = ""
        private set
    
    private var globalDomains: List<GlobalDomain> = emptyList()
    
    var eventRuleMap: Map<String, EventRuleEntity> = emptyMap()
        private set
    
    var eventBlackMap: Map<String, EventBlackEntity> = emptyMap()
        private set
    
    /**
     * Clamps each field on its own into the min and max from TrackConfigLimits. For example, if
     * the max upload interval count were 100, a value of 500 would become 100. The returned object
     * is the same instance that was passed in.
     */
    private fun clampAppConfig(appConfig: AppConfigEntity): AppConfigEntity {
        appConfig.apply {
            if (appConfig.uploadIntervalCount > TrackConfigLimits.maxUploadIntervalCount()) {
                appConfig.uploadIntervalCount = TrackConfigLimits.maxUploadIntervalCount()
            }
            if (appConfig.uploadIntervalCount < TrackConfigLimits.minUploadIntervalCount()) {
                appConfig.uploadIntervalCount = TrackConfigLimits.minUploadIntervalCount()
            }
            if (appConfig.uploadIntervalTime > TrackConfigLimits.maxUploadIntervalTime()) {
                appConfig.uploadIntervalTime = TrackConfigLimits.maxUploadIntervalTime()
            }
            if (appConfig.uploadIntervalTime < TrackConfigLimits.minUploadIntervalTime()) {
                appConfig.uploadIntervalTime = TrackConfigLimits.minUploadIntervalTime()
            }
            if (appConfig.hashTimeFrom > TrackConfigLimits.maxHashTime()) {
                appConfig.hashTimeFrom = TrackConfigLimits.maxHashTime()
            }
            if (appConfig.hashTimeFrom < TrackConfigLimits.minHashTime()) {
                appConfig.hashTimeFrom = TrackConfigLimits.minHashTime()
            }
            if (appConfig.hashTimeUntil > TrackConfigLimits.maxHashTime()) {
                appConfig.hashTimeUntil = TrackConfigLimits.maxHashTime()
            }
            if (appConfig.hashTimeUntil < TrackConfigLimits.minHashTime()) {
                appConfig.hashTimeUntil = TrackConfigLimits.minHashTime()
            }
            if (appConfig.hashUploadIntervalCount > TrackConfigLimits.maxHashUploadIntervalCount()) {
                appConfig.hashUploadIntervalCount = TrackConfigLimits.maxHashUploadIntervalCount()
            }
            if (appConfig.hashUploadIntervalCount < TrackConfigLimits.minHashUploadIntervalCount()) {
                appConfig.hashUploadIntervalCount = TrackConfigLimits.minHashUploadIntervalCount()
            }
        }
        return appConfig
    }
    
    /**
     * An empty list returns early and keeps the previous map. Entries are keyed
     * "eventType_eventId", so eventType 1 with eventId abc gives "1_abc", and a later duplicate
     * key replaces an earlier one.
     */
    fun updateEventBlackList(blackEventList: List<EventBlackEntity>) {
        if (blackEventList.isNullOrEmpty()) {
            return
        }
        val tempMap = ConcurrentHashMap<String, EventBlackEntity>()
        blackEventList.forEach {
            tempMap["${it.eventType}_${it.eventId}"] = it
        }
        eventBlackMap = tempMap
    }
    
    /**
     * Follows the same rules as updateEventBlackList: empty input is ignored, and the later of two
     * entries with the same type_id key wins.
     */
    fun updateEventRuleList(eventRuleList: List<EventRuleEntity>) {
        if (eventRuleList.isNullOrEmpty()) {
            return
        }
        val tempMap = ConcurrentHashMap<String, EventRuleEntity>()
        eventRuleList.forEach {
            tempMap["${it.eventType}_${it.eventId}"] = it
        }
        eventRuleMap = tempMap
    }
    
    /**
     * Assigns hosts by tag. If a tag appears twice, the last host wins, and a tag missing from the
     * list keeps its previous host. Unknown tags are logged as errors, and the list itself is
     * stored even when it is empty.
     */
    fun updateGlobalDomains(globalDomains: List<GlobalDomain>) {
        globalDomains.forEach { domain ->
            when (domain.tag) {
                "TECH" -> {
                    techDomain = domain.host
                }
                "BIZ" -> {
                    bizDomain = domain.host
                }
                else -> {
                    LogContext.logger.error(
                        "AppGlobalCloudConfig",
                        "globalDomain tag not in [BIZ,TECH]"
                    )
                }
            }
        }
        this.globalDomains = globalDomains
    }
}
