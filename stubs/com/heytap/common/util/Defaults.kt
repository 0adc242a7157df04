/*
 * Stand-in for the common utilities library: a null Int reads as 0.
 */
package com.heytap.common.util

fun Int?.default(): Int = this ?: 0
