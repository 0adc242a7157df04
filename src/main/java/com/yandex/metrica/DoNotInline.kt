package com.yandex.metrica

/**
 * Marks code that reaches newer platform APIs, so that it stays out of line in older runtimes.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class DoNotInline
