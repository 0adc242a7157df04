/*
 * Reads the device's active SIM subscriptions through SafeServiceCaller and maps each one to
 * SubscriptionData with country code, network code, roaming flag and carrier name.
 */
package com.yandex.metrica.impl.telephony

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.telephony.SubscriptionManager
import com.yandex.metrica.DoNotInline

@TargetApi(Build.VERSION_CODES.M)
@DoNotInline
object SubscriptionInfoReader {

    /**
     * Получает список активных подписок
     */
    @JvmStatic
    fun getActiveSubscriptions(context: Context): List<SubscriptionData> {
        // The lambda receives the SubscriptionManager for the given service name; the remaining
        // strings go to SafeServiceCaller.call.
        val activeSubscriptionInfo = SafeServiceCaller.call(
            { subscriptionManager: SubscriptionManager -> subscriptionManager.activeSubscriptionInfoList },
            context,
            "telephony_subscription_service",
            "getting active subcription info list",
            "SubscriptionManager"
        )

        // A null result becomes an empty list, so callers never get null.
        return if (activeSubscriptionInfo == null) emptyList() else {
            // When isApiAchieved(Q) holds, MCC and MNC come from SubscriptionCompat, otherwise
            // from the int getters; only a dataRoaming value of 1 counts as roaming.
            activeSubscriptionInfo.map { info ->
                SubscriptionData(
                    if (SafeServiceCaller.isApiAchieved(Build.VERSION_CODES.Q)) SubscriptionCompat.getMcc(info)
                    else info.mcc,
                    if (SafeServiceCaller.isApiAchieved(Build.VERSION_CODES.Q)) SubscriptionCompat.getMnc(info)
                    else info.mnc,
                    info.dataRoaming == 1,
                    info.carrierName?.toString()
                )
            }
        }
    }
}
