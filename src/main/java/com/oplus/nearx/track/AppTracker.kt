/*
 * Stores and uploads the events of one app id, and keeps the registry of trackers. A tracked event
 * passes the remote black list, takes its upload rule (or defaults), and becomes a TrackBean. A
 * realtime bean goes straight to the session's uploader; any other is turned into JSON, encrypted
 * with the app secret, and stored in the entity class that its net type and upload type select,
 * after which the uploader gets the stored count. The registry keeps trackers in creation order,
 * so the first one made is the default, and creating that first one registers the crash tracker.
 */
package com.oplus.nearx.track

import com.oplus.nearx.track.core.common.DataType
import com.oplus.nearx.track.core.common.NetType
import com.oplus.nearx.track.core.common.UploadPolicy
import com.oplus.nearx.track.env.AesUtils
import com.oplus.nearx.track.env.EventEntityConverter
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.env.NetworkUtil
import com.oplus.nearx.track.env.TrackJsonBuilder
import com.oplus.nearx.track.identity.AppContextProvider
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.lifecycle.CrashTracker
import com.oplus.nearx.track.ntp.TaskDispatcher
import com.oplus.nearx.track.provider.db.CommonDbManager
import org.json.JSONObject

/**
 * Tracks the events of one app id: builds, encrypts and stores each one, then lets the uploader
 * decide when to send.
 */
class AppTracker internal constructor(val appId: Long) {

    var customClientId: String = ""

    var userId: String = ""

    /**
     * The listener lives in this module's TaskScheduler, which is where the crash handler looks
     * for it.
     */
    fun getCrashListener(): CrashListener? = TaskScheduler.get(AppContextProvider.context, appId).crashListener

    fun setCrashListener(listener: CrashListener?) {
        TaskScheduler.get(AppContextProvider.context, appId).setCrashListener(listener)
    }

    fun track(eventGroup: String, eventId: String, properties: JSONObject) {
        val session = AppSession.getAppSession(appId)
        val remoteConfig = session.remoteConfigManager
        if (remoteConfig.isEventBlocked(eventGroup, eventId)) {
            LogContext.logger.info("TrackRecord", "appId=[$appId] event [$eventGroup, $eventId] is in the black list")
            return
        }
        // With no rule, the event gets the defaults: timing upload, BIZ data, head switch 0 and
        // all networks.
        val rule = remoteConfig.getEventRule(eventGroup, eventId)
        // Starts at 0 and is set from the time the dispatcher hands its callback.
        var eventTime = 0L
        TaskDispatcher.addTimeSetter { now, _ -> eventTime = now }
        val bean = TrackBean(
            eventGroup, eventId, properties,
            event_time = eventTime,
            upload_type = rule?.uploadType ?: UploadPolicy.TIMING.value,
            data_type = rule?.dataType ?: DataType.BIZ.value,
            head_switch = rule?.headSwitch ?: 0L,
            event_access = NetworkUtil.getNetworkTypeName(AppContextProvider.context)
        )
        // Realtime beans are not encrypted or stored here; the uploader gets the bean itself.
        if (bean.upload_type == UploadPolicy.REALTIME.value) {
            session.trackUploader.uploadTrackBean(bean)
            return
        }
        // The key is the app secret, which is made once per app id and then read back from shared
        // prefs. A null result means nothing is stored for this event.
        val data = AesUtils.encryptWithRandomIv(TrackJsonBuilder.buildEventJson(bean, appId).toString(), session.getAppSecret())
        if (data == null) {
            LogContext.logger.error("TrackRecord", "appId=[$appId] event [$eventGroup, $eventId] not encrypted, dropped")
            return
        }
        val netType = rule?.netType ?: NetType.NET_TYPE_ALL_NET.value
        // Each pair of net type and upload type has its own entity class. The count below is
        // queried for that class only.
        val clazz = EventEntityConverter.getEventClass(netType, bean.upload_type)
        // Built by reflection, so every class it can return needs a no-argument constructor.
        val entity = clazz.getDeclaredConstructor().newInstance().apply {
            this.data = data
            this.eventTime = bean.event_time
            this.encryptType = 1
            this.dataType = bean.data_type
        }
        val dao = session.trackDbManager.getTrackDataDao()
        // The flush check runs only after a successful insert. It passes the class's stored count
        // with the upload type and data type.
        if (dao.insertTrackEvent(entity)) {
            session.trackUploader.flushChecked(dao.queryTrackEventCount(clazz), bean.upload_type, bean.data_type)
        }
    }
}

/**
 * The trackers of all app ids; the first one made is the default tracker.
 */
object AppTrackerRegistry {
    /**
     * Insertion order matters: getDefault returns the first tracker made, because nothing here
     * removes one.
     */
    private val trackers = LinkedHashMap<Long, AppTracker>()

    /** The first tracker made installs the crash handler, so that it gets the default listener. */
    @Synchronized
    fun getTracker(appId: Long): AppTracker {
        // Read before getOrPut, because the map is never empty afterwards. Only the call that
        // creates the first tracker registers the crash tracker.
        val first = trackers.isEmpty()
        return trackers.getOrPut(appId) {
            // Runs only when this app id gets its tracker.
            CommonDbManager.getCommonDao().insertAppId(appId)
            AppTracker(appId)
        }.also { if (first) CrashTracker.register() }
    }

    /**
     * Locks the same monitor as getTracker, so it never reads the map while a tracker is being
     * added.
     */
    @Synchronized
    fun getDefault(): AppTracker? = trackers.values.firstOrNull()
}
