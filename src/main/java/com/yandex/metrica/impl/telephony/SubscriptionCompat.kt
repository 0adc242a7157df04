package com.yandex.metrica.impl.telephony

import android.annotation.TargetApi
import android.os.Build
import android.telephony.SubscriptionInfo
import com.yandex.metrica.DoNotInline

/**
 * The MCC and MNC of a subscription from the strings that Android Q added.
 */
@TargetApi(Build.VERSION_CODES.Q)
@DoNotInline
object SubscriptionCompat {
    @JvmStatic
    fun getMcc(info: SubscriptionInfo): Int? = info.mccString?.toIntOrNull()

    @JvmStatic
    fun getMnc(info: SubscriptionInfo): Int? = info.mncString?.toIntOrNull()
}
