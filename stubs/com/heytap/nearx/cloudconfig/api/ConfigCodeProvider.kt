/*
 * Stand-in for the cloud config SDK's service provider: the config code and version of an entity
 * class.
 */
package com.heytap.nearx.cloudconfig.api

interface ConfigCodeProvider {
    fun configCode(service: Class<*>): Pair<String, Int>
}
