/*
 * Turns BalanceEvent batches into stored per-minute counts and starts uploads. record hands each
 * event to a single-thread record executor, so events are stored in the order they are submitted.
 * Merged-event times are bucketed into minute counts and saved as completeness rows, and then a
 * BalanceUploadTask is queued on a separate single-thread upload executor. Each plain timestamp
 * becomes a realtime row with count 1. The event is recycled at the end, so callers must not touch
 * it after passing it to record.
 */
package com.oplus.nearx.track.balance

import com.oplus.nearx.track.ntp.TaskDispatcher
import com.oplus.nearx.track.upload.request.BalanceUploadRequest
import com.oplus.nearx.track.internal.remoteconfig.RemoteConfigManager
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventDao
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * @Description 用户完整率数据上报
 *
 */
class BalanceTracker(
    val appId: Long,
    private val balanceEventDao: BalanceEventDao,
    private val remoteConfigManager: RemoteConfigManager
) {
    private val recordExecutor: Executor =
        Executors.newSingleThreadExecutor {
            Thread(it, "track_balance_record_task_$appId")
        }

    private val uploadExecutor: Executor =
        Executors.newSingleThreadExecutor {
            Thread(it, "track_balance_upload_task_$appId")
        }

    /**
     * 桶化
     */
    private fun bucketize(currentEventTimestamps: List<Long>?): ConcurrentHashMap<Long, Long> {
        val map = ConcurrentHashMap<Long, Long>()
        // Counts are filled inside the callback, which receives the current time as its first
        // argument. Times 604800000 ms or more older than that are skipped. The map is returned
        // once addTimeSetter returns.
        TaskDispatcher.addTimeSetter { currentTimes, _ ->
            currentEventTimestamps?.forEach { time ->
                if (currentTimes - time < 604800000L) {
                    // All times in the same minute share one key. For example, 120500 and 179999
                    // both truncate to 120000, so that bucket ends with count 2.
                    val truncateMinute = truncateToMinute(time)
                    if (map.containsKey(truncateMinute)) {
                        map[truncateMinute]?.let {
                            map.replace(truncateMinute, it + 1L)
                        }
                    } else {
                        map.putIfAbsent(truncateMinute, 1L)
                    }
                }
            }
        }

        return map
    }

    private fun truncateToMinute(time: Long): Long {
        return time / 60000 * 60000
    }

    fun record(event: BalanceEvent) {
        recordExecutor.execute {
            // 对数据做汇总  计算桶化时间戳
            if (!event.extraTimestamps.isNullOrEmpty()) {
                val buckets = bucketize(event.extraTimestamps)
                // 存储数据
                for ((k, v) in buckets.entries) {
                    balanceEventDao.insertCompleteness(k, v, event.mode)
                }
                // 任务上报
                uploadExecutor.execute(
                    BalanceUploadTask(
                        appId,
                        balanceEventDao,
                        remoteConfigManager,
                        BalanceUploadRequest(appId)
                    )
                )
            }

            event.timestamps?.forEach {
                // 实时数据数据记录
                val truncateMinute = truncateToMinute(it)
                // Each timestamp gets its own insert with count 1, even when several fall in the
                // same minute.
                balanceEventDao.insertRealtime(truncateMinute, 1L, event.mode)
            }

            //任务结束，回收数据
            event.recycle()

        }
    }
}
