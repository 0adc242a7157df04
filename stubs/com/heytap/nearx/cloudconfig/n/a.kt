/*
 * Stand-in for the cloud config SDK's area params: the region code and extra params.
 */
package com.heytap.nearx.cloudconfig.n

class a(val k: String, val x: Map<String, String> = emptyMap())
