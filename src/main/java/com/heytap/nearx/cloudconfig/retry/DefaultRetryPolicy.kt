/*
 * Retry policy that never retries: it keeps only the controller, logs each tag change and gives a
 * fixed 30-second interval.
 */
package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl

class DefaultRetryPolicy() : RetryPolicy {
    private var cloudConfigCtrl: CloudConfigCtrl? = null

    override fun onTagChanged(tag: String) {
        cloudConfigCtrl?.getLogger()?.debug("DefaultRetryPolicyTAG", "request failed.....default policy catch")
    }

    override fun init(ctrl: CloudConfigCtrl, context: Context, params: Map<String, String>) {
        this.cloudConfigCtrl = ctrl
    }


    /**
     * Nothing to reset, since no retry count is kept.
     */
    override fun reset() {
    }

    override fun getIntervalMillis(): Long {
        return 30_000
    }


}
