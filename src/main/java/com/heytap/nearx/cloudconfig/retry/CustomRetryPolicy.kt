/*
 * Retries a config update on a timer after a tag change. Each tick reads network state and, if
 * connected with retries left, asks the controller to check for updates, spends one retry and
 * stops the timer. A tag change with no retries left instead refills the count and records a
 * failure event. init must run before any tag change, since context and params are read with !!.
 * The retry count is shared between the caller's thread and the scheduler thread.
 */
package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.oplus.nearx.track.env.NetworkUtil
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * @Desc  定时器实现重试机制
 */
class CustomRetryPolicy(maxRetries: Int, intervalSeconds: Long) : RetryPolicy {

    /**
     * Connectivity seen on the latest tick; it picks the report step, -10 when connected and -9
     * otherwise.
     */
    private var netConnected: Boolean = false

    private val connectedMessage = "网络处于连接状态....重试失败"

    private val closedMessage = "网络处于关闭状态....重试失败"

    private var scheduler: ScheduledExecutorService? = null

    private var retryFuture: ScheduledFuture<*>? = null

    /**
     * 最大重试次数
     */
    private var maxRetries: Int = maxRetries

    /**
     * 剩余重试次数
     */
    private var remainingRetries: Int = maxRetries
    private var context: Context? = null

    private var params: MutableMap<String, String>? = null


    private var intervalSeconds: Long = intervalSeconds

    private var cloudConfigCtrl: CloudConfigCtrl? = null

    private var tag: String = ""

    /**
     * Non-positive arguments fall back to defaults: maxRetries 0 and intervalSeconds -5 become 1
     * and 30, so getIntervalMillis then returns 30000.
     */
    init {
        if (maxRetries <= 0) {
            this.maxRetries = 1
        }

        if (intervalSeconds <= 0) {
            this.intervalSeconds = 30
        }

        // Set again after the clamp, because the property initializer used the raw argument, so 0
        // would otherwise leave no retries.
        this.remainingRetries = this.maxRetries
        scheduler = Executors.newScheduledThreadPool(1)
    }

    private fun cancelRetryTask() {
        if (retryFuture != null) {
            cloudConfigCtrl?.getLogger()?.debug("CustomPolicyTAG", "custom retry policy cancel Task")
            // The reference is cleared only when cancel succeeds; a future that is already done
            // stays set and is cancelled again later.
            val result = retryFuture?.cancel(true)
            if (result == true) {
                retryFuture = null
            }
        }
    }

    private fun reportStatus() {
        // Uses connectivity from the last tick, so before any tick it reports as not connected.
        cloudConfigCtrl?.recordCustomEvent(context!!, "10010", "10013", buildReportParams(if (netConnected) -10 else -9, "false", if (netConnected) connectedMessage else closedMessage))

    }

    private fun scheduleRetryTask(): ScheduledFuture<*> {
        val retry = object : Runnable {
            override fun run() {

                if (!scheduler!!.isShutdown) {
                    netConnected = NetworkUtil.isNetworkConnected(context!!)
                    if (!Thread.currentThread().isInterrupted) {
                        // A tick that is disconnected or out of retries refills the count and
                        // leaves the timer running, so retries resume once the network returns.
                        if (netConnected && remainingRetries > 0) {
                            performRetry()
                        } else {
                            remainingRetries = maxRetries
                        }
                    } else {
                        //线程被打断
                        cloudConfigCtrl?.getLogger()?.debug("CustomPolicyTAG", "custom retry policy exception")
                    }
                }
            }
        }
        // First run comes after one interval, then one run per interval, e.g. at 30, 60 and 90
        // seconds with the default.
        return scheduler!!.scheduleAtFixedRate(retry, intervalSeconds, intervalSeconds, TimeUnit.SECONDS)
    }


    /**
     * 调度重试任务
     */
    private fun scheduleRetry() {
        // Any pending timer is replaced, so repeated tag changes keep at most one timer.
        if (remainingRetries > 0) {
            //说明任务正在执行
            if (retryFuture != null) {
                cancelRetryTask()
            }
            retryFuture = scheduleRetryTask()
        } else {
            // Count used up: refill it so the next tag change starts retrying again, and record
            // the failure.
            remainingRetries = maxRetries
            // 上报信息失败
            this.reportStatus()
        }
    }


    /**
     * 执行重试任务
     */
    @Synchronized
    private fun performRetry() {
        cloudConfigCtrl?.getLogger()?.debug("CustomPolicyTAG", "custom retry policy netState:" + netConnected + " start")
        cloudConfigCtrl?.checkUpdate(true)
        // Each connected attempt ends the timer. With maxRetries 2 and connected ticks, the first
        // two tag changes each retry once, and the third reports failure and refills.
        remainingRetries--
        cancelRetryTask()
    }

    /**
     * Writes into the shared map, so keys from init persist and these four are overwritten on each
     * report; toMap returns a separate copy.
     */
    private fun buildReportParams(step: Int, isSuccess: String, errorMsg: String): Map<String, String> {
        params!!.put("time_stamp", System.currentTimeMillis().toString())
        params!!.put("step", step.toString())
        params!!.put("is_success", isSuccess)
        params!!.put("error_message", errorMsg)
        return params!!.toMap()
    }

    @Synchronized
    override fun onTagChanged(tag: String) {
        // Repeating the same tag does nothing; only a new tag schedules or reports.
        if (this.tag != tag) {
            this.tag = tag
            scheduleRetry()
        }
    }

    override fun init(ctrl: CloudConfigCtrl, context: Context, params: Map<String, String>) {
        this.context = context
        this.cloudConfigCtrl = ctrl
        this.params = params.toMutableMap()
        // Network type is captured once here, not at report time.
        this.params!!.put("net_type", NetworkUtil.getNetworkTypeName(context))
        this.params!!.put("client_version", "2.4.2.1")
    }


    /**
     * Restores the full count without touching a running timer.
     */
    override fun reset() {
        remainingRetries = maxRetries
    }

    override fun getIntervalMillis(): Long {
        return intervalSeconds * 1000
    }

}
