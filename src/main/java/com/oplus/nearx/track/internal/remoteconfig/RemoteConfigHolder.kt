package com.oplus.nearx.track.internal.remoteconfig

import com.oplus.nearx.track.identity.AppContextProvider

/**
 * The upload hosts used when remote config gives no domain: the host app's settings.
 */
object RemoteConfigHolder {
    fun getBizBackupDomain(): String = AppContextProvider.bizBackupHost

    fun getTechBackupDomain(): String = AppContextProvider.techBackupHost
}
