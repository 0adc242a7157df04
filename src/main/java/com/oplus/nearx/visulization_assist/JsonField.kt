package com.oplus.nearx.visulization_assist

/**
 * Marks a field that is copied into an event's properties under the given key (or its name).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class JsonField(val value: String = "")
