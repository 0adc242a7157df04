/*
 * Contract a retry strategy meets: initialized with controller, context and parameters, told of
 * tag changes, reset, and asked for its interval.
 */
package com.heytap.nearx.cloudconfig.retry

import android.content.Context
import com.heytap.nearx.cloudconfig.CloudConfigCtrl

interface RetryPolicy {

    fun onTagChanged(tag: String)

    fun init(ctrl: CloudConfigCtrl, context: Context, params: Map<String, String>)

    fun reset()

    fun getIntervalMillis(): Long
}
