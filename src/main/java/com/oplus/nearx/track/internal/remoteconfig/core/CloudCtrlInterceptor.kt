/*
 * Attaches the locally known config product versions to every outgoing HTTP request and reacts
 * when the gateway answers with its own version list. intercept builds the TAP-APP-CONF-VER header
 * from all cached app sessions and sends the request. It then passes any same-named response
 * header to handleGatewayUpdate. There, compass products update the version in each session's
 * remote config manager. Other products schedule a remote-config upload through the current
 * session's batch uploader after a random delay.
 */
package com.oplus.nearx.track.internal.remoteconfig.core

import com.oplus.nearx.track.AppSession
import com.oplus.nearx.track.identity.AppSessionCache
import com.oplus.nearx.track.env.LogContext
import com.oplus.nearx.track.upload2.TrackUploadManager
import okhttp3.Interceptor
import okhttp3.Response
import kotlin.random.Random

class CloudCtrlInterceptor : Interceptor {
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request()
            .newBuilder()
            .header("TAP-APP-CONF-VER", buildConfigVersionHeader())
            .build()
        
        val response = chain.proceed(newRequest)
        
        response.header("TAP-APP-CONF-VER")?.let(::handleGatewayUpdate)
        
        return response
    }
    
    /**
     * Merges the product versions of all cached app ids into one name:version list. A name seen
     * again for a later app id overwrites the earlier value, and insertion order is kept. Example:
     * the pairs (compass_42, 3) and (50351, 2) give "compass_42:3,50351:2", and no products give
     * an empty header value.
     */
    private fun buildConfigVersionHeader(): String {
        val productVersionMap = mutableMapOf<String, String>()
        AppSessionCache.getAppIds().forEach { appId ->
            AppSession.getAppSession(appId).let { session ->
                session.remoteConfigManager.getProductVersions().forEach { product ->
                    LogContext.logger.info(
                        "CloudCtrlUpdateInterceptor",
                        "appId=[$appId] productVersion=$product"
                    )
                    productVersionMap[product.first] = product.second.toString()
                }
            }
        }
        
        return productVersionMap.entries.joinToString(",") { "${it.key}:${it.value}" }
    }
    
    fun handleGatewayUpdate(value: String) {
        LogContext.logger.info(
            "GatewayUpdate",
            "gateway exists update, result=[$value]"
        )
        
        // Entries without a colon are skipped, and a non-numeric version becomes 0. For example,
        // "compass_42:x" updates compass_42 to version 0 in every cached session.
        value.split(",").forEach { productItem ->
            val productDetail = productItem.split(":")
            if (productDetail.size < 2) return@forEach
            
            val productName = productDetail.first()
            val version = productDetail[1].toIntOrNull() ?: 0
            
            if (productName.startsWith("compass_")) {
                // A failure while updating the sessions is logged, and the loop moves on to the
                // next entry.
                try {
                    AppSessionCache.getAppIds().forEach { appId ->
                        AppSession.getAppSession(appId)
                            .remoteConfigManager.updateProductVersion(productName, version)
                    }
                } catch (throwable: Throwable) {
                    LogContext.logger.error(
                        "CloudCtrlUpdateInterceptor",
                        "Throwable error=[$throwable]"
                    )
                }
                return@forEach
            }
            
            val session = AppSession.currentSession()
            if (session != null) {
                val trackUploadManager = session.trackUploader as TrackUploadManager
                // The delay is drawn from 0 inclusive to 600000 exclusive and passed to the upload
                // call.
                val excuteDelay = Random.nextLong(0L, 600000L)
                
                // Product "50351" passes its own number as the first argument, and every other
                // product passes 1281.
                if (productName == "50351") {
                    trackUploadManager.batchUploader.uploadRemoteConfig(
                        50351,
                        excuteDelay,
                        productName,
                        version
                    )
                } else {
                    trackUploadManager.batchUploader.uploadRemoteConfig(
                        1281,
                        excuteDelay,
                        productName,
                        version
                    )
                }
            } else {
                // With no current session, the entry is only logged and then dropped.
                LogContext.logger.warn(
                    "CloudCtrlUpdateInterceptor",
                    "trackApi for app is null"
                )
            }
        }
    }
}
