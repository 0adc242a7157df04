package com.yandex.metrica.impl.telephony

/**
 * One active SIM subscription.
 */
data class SubscriptionData(
    val mcc: Int?,
    val mnc: Int?,
    val isDataRoaming: Boolean,
    val carrierName: String?
)
