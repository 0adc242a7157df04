/*
 * Binds one app id to a cloud-config product and turns four config keys into typed subscriptions.
 * The constructor derives the product name from the app id and adds a _test suffix for test
 * setups. Each config key embeds the same id. serviceProvider and entityClasses tell the base
 * control which entity class belongs to which key. The subscribe methods attach a caller's
 * callback, delivered on a background scheduler, and keep the returned Disposable. Call release to
 * dispose all four subscriptions and clear their handles.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.api.ConfigCodeProvider
import com.heytap.nearx.cloudconfig.observable.Disposable
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigFlexibleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity

//AppId维度控制
class CloudConfigControl(private val appId: Long, isTest: Boolean) :
    BaseCloudConfigControl(
        appId,
        if (isTest) {
            /**
             * For appId 42 the product name is "compass_42_test" here and "compass_42" in the
             * branch below.
             */
            String.format("compass_%s_test", appId)
        } else {
            String.format("compass_%s", appId)
        },
        !isTest
    ) {
    
    // Config keys embed the app id, so appId 42 gives BUSINESS_42_CONFIG and
    // BUSINESS_42_BanList_V3. Each subscribe method observes one of these keys, and
    // serviceProvider maps entity classes back to the same strings.
    private val appConfigKey = String.format("BUSINESS_%s_CONFIG", appId)
    private val appFlexibleConfigKey = String.format("BUSINESS_%s_CONFIG_FLEXIBLE", appId)
    private val blackListKey = String.format("BUSINESS_%s_BanList_V3", appId)
    private val eventRuleKey = String.format("BUSINESS_%s_EventRule_V3", appId)
    // Handles of the active subscriptions. Each subscribe call overwrites its own handle, and
    // release disposes all four and sets them to null.
    private var appConfigSubscription: Disposable? = null
    private var appFlexibleSubscription: Disposable? = null
    private var blackListSubscription: Disposable? = null
    private var eventRuleSubscription: Disposable? = null
    
    // A new provider is built on every read. It must map each class in entityClasses to the same
    // key that the matching subscribe method observes, and every mapping uses version 1.
    override val serviceProvider: ConfigCodeProvider get() {
        return object : ConfigCodeProvider {
            /**
             * Maps each entity class to its config code and version.
             */
            override fun configCode(service: Class<*>): Pair<String, Int> {
                return when (service) {
                    EventRuleEntity::class.java -> {
                        Pair(eventRuleKey, 1)
                    }
                    EventBlackEntity::class.java -> {
                        Pair(blackListKey, 1)
                    }
                    AppConfigEntity::class.java -> {
                        Pair(appConfigKey, 1)
                    }
                    AppConfigFlexibleEntity::class.java -> {
                        Pair(appFlexibleConfigKey, 1)
                    }
                    else -> Pair("", 1)
                }
            }
        }
    }
    
    // These are the four entity types registered here, and each one has a key in serviceProvider.
    override val entityClasses: List<Class<*>> get() {
        return listOf(EventRuleEntity::class.java, AppConfigEntity::class.java, EventBlackEntity::class.java, AppConfigFlexibleEntity::class.java)
    }
    
    // The base release runs first, outside the try. Any throwable from disposing or clearing is
    // caught and dropped, so these steps never throw to the caller.
    override fun release() {
        super.release()
        try {
            appConfigSubscription?.dispose()
            appFlexibleSubscription?.dispose()
            blackListSubscription?.dispose()
            eventRuleSubscription?.dispose()
            appConfigSubscription = null
            appFlexibleSubscription = null
            blackListSubscription = null
            eventRuleSubscription = null
        } catch (tr: Throwable) {
        }
    }
    
    fun subscribeAppConfig(subscriber: (AppConfigEntity) -> Unit) {
        // Observes the app-config key with an empty AppConfigEntity as the default value and
        // converts the data to that entity. Results are delivered on a background scheduler, and
        // errors go to AppConfigErrorHandler, which only logs them.
        appConfigSubscription = control
            .observe(appConfigKey)
            .defaultValue(AppConfigEntity())
            .asEntity(AppConfigEntity::class.java)
            .observeOn(Scheduler.background())
            .subscribe(subscriber, AppConfigErrorHandler)
    }
    
    fun subscribeAppFlexibleConfig(subscriber: (AppConfigFlexibleEntity) -> Unit) {
        appFlexibleSubscription = control
            .observe(appFlexibleConfigKey)
            .defaultValue(AppConfigFlexibleEntity())
            .asEntity(AppConfigFlexibleEntity::class.java)
            .observeOn(Scheduler.background())
            .subscribe(subscriber, AppFlexibleConfigErrorHandler)
    }
    
    // Works like subscribeAppConfig, but parses a list of entries and uses an empty list as the
    // default.
    fun subscribeBlackList(subscriber: (List<EventBlackEntity>) -> Unit) {
        blackListSubscription = control
            .observe(blackListKey)
            .defaultValue(emptyList())
            .asEntityList(EventBlackEntity::class.java)
            .observeOn(Scheduler.background())
            .subscribe(subscriber, BlackListErrorHandler)
    }
    
    fun subscribeEventRules(subscriber: (List<EventRuleEntity>) -> Unit) {
        eventRuleSubscription = control
            .observe(eventRuleKey)
            .defaultValue(emptyList())
            .asEntityList(EventRuleEntity::class.java)
            .observeOn(Scheduler.background())
            .subscribe(subscriber, EventRuleErrorHandler)
    }
}
