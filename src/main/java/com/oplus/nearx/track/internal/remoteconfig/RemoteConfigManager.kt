package com.oplus.nearx.track.internal.remoteconfig

import com.oplus.nearx.track.core.common.RunMode
import com.oplus.nearx.track.env.DuidHashBucket
import com.oplus.nearx.track.env.PhoneInfo
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.GlobalConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.control.CloudConfigControl
import com.oplus.nearx.track.internal.remoteconfig.control.GlobalConfigControl
import com.oplus.nearx.track.internal.remoteconfig.control.GlobalDomainControl
import com.oplus.nearx.track.internal.remoteconfig.core.RemoteConfigStore

/**
 * The remote config of one app id: app config, black list and event rules, global switches and the
 * upload domains, each subscribed into a store that the library reads.
 */
class RemoteConfigManager(private val appId: Long) {

    private val store = RemoteConfigStore()

    @Volatile
    private var globalConfig = GlobalConfigEntity()

    private val isTest = AppContextProvider.runMode == RunMode.TEST

    private val cloudConfigControl = CloudConfigControl(appId, isTest)

    private val globalConfigControl = GlobalConfigControl(appId, isTest)

    private val globalDomainControl = GlobalDomainControl(appId, isTest)

    private val controls = listOf(cloudConfigControl, globalConfigControl, globalDomainControl)

    init {
        cloudConfigControl.subscribeAppConfig { store.appConfig = it }
        cloudConfigControl.subscribeAppFlexibleConfig { store.appConfigFlexible = it }
        cloudConfigControl.subscribeBlackList { store.updateEventBlackList(it) }
        cloudConfigControl.subscribeEventRules { store.updateEventRuleList(it) }
        globalConfigControl.subscribeGlobalConfig { list -> list.firstOrNull()?.let { globalConfig = it } }
        globalDomainControl.subscribeDomain { store.updateGlobalDomains(it) }
    }

    /** The version of this app's own config product. */
    val productVersion: Int
        get() = cloudConfigControl.getConfigVersion().second

    fun getBizGlobalDomain(): String = store.bizDomain

    fun getTechGlobalDomain(): String = store.techDomain

    /** Asks the domain config for its hosts again. */
    fun clearHostCache() {
        globalDomainControl.checkUpdate()
    }

    fun isUploadEnabled() = store.appConfig.enableUploadTrack && globalConfig.enableUploadTrack

    /** Switches uploading off until the next app config arrives. */
    fun disableUploadTrack() {
        store.appConfig.enableUploadTrack = false
    }

    fun isBalanceEnabled() = store.appConfig.enableBalance && globalConfig.enableBalance

    fun getSwitchFlags(): Long = store.appConfig.balanceHeadSwitch

    fun timingUploadCount(): Int = store.appConfig.uploadIntervalCount

    fun timingUploadDelay(): Long = store.appConfig.uploadIntervalTime

    fun hashUploadCount(): Int = store.appConfig.hashUploadIntervalCount

    /**
     * A delay in the hash window that depends on the device's duid, so that devices spread their
     * uploads over the window.
     */
    fun hashUploadDelay(): Long {
        val from = store.appConfig.hashTimeFrom
        val until = maxOf(from, store.appConfig.hashTimeUntil)
        return from + (until - from) * DuidHashBucket.getDuidBucket(PhoneInfo.appKey) / 100000
    }

    fun isEventBlocked(eventType: String, eventId: String) = store.eventBlackMap.containsKey("${eventType}_$eventId")

    fun getEventRule(eventType: String, eventId: String): EventRuleEntity? = store.eventRuleMap["${eventType}_$eventId"]

    fun getProductVersions(): List<Pair<String, Int>> = controls.map { it.getConfigVersion() }

    /** A newer version of one of this app's products makes that product check for an update. */
    fun updateProductVersion(productId: String, version: Int) {
        controls.forEach { control ->
            val (product, current) = control.getConfigVersion()
            if (product == productId && version > current) control.checkUpdate()
        }
    }
}
