/*
 * Stand-in for the cloud config SDK's domain entity: a host and the tag (BIZ or TECH) it serves.
 */
package com.heytap.nearx.cloudconfig

class GlobalDomain(var tag: String = "", var host: String = "")
