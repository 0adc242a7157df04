/*
 * Identifier source: local and client id strings plus a nullable StdId, fetched two ways.
 */
package com.oplus.nearx.track.identity

import com.oplus.nearx.track.StdId

interface IdProvider {

    fun getLocalId(): String

    fun getClientId(): String

    fun getStdId(): StdId?

    fun getStdIdLazy(): StdId?
}
