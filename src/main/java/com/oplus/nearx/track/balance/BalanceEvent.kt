/*
 * Pooled holder for one batch of balance data. obtain reuses a queued instance or allocates one.
 * recycle clears both timestamp lists and puts the object back in the pool, so a reused instance
 * starts with null lists until the caller fills them.
 */
package com.oplus.nearx.track.balance

import com.oplus.nearx.track.core.common.UploadPolicy
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * @Description 完整度数据
 *
 */
class BalanceEvent {

    private var inUse = false


    //最外层的事件发生事件
    var timestamps: List<Long>? = emptyList()
    //合并事件的假象事件时间
    var extraTimestamps: List<Long>? = emptyList()

    var mode: Int = UploadPolicy.TIMING.value


    @Synchronized
    fun recycle() {
        inUse = false
        timestamps = null
        extraTimestamps = null
        offerToPool(this)
    }

    companion object {

        private val pool: ConcurrentLinkedQueue<BalanceEvent> by lazy(LazyThreadSafetyMode.PUBLICATION) {
            ConcurrentLinkedQueue<BalanceEvent>()
        }

        fun obtain(): BalanceEvent {
            // The pool is a shared concurrent queue with no size limit, so any thread may obtain
            // or recycle.
            return takeFromPool() ?: BalanceEvent()
        }

        private fun takeFromPool() = pool.poll()

        private fun offerToPool(balanceEvent: BalanceEvent) = pool.offer(balanceEvent)
    }

}
