/*
 * Wraps the hidden android.os.SystemProperties class through reflection, resolving the class once
 * when the object is first used. If the class cannot be found, as on a plain JVM, or a reflective
 * call throws, the error is logged. In that case get returns null, while getString and getBoolean
 * return the caller's default.
 */
package com.oplus.nearx.track.env

import android.util.Log

/**
 * Reads Android system properties through reflection.
 */
object SystemPropertyReader {

    private var systemPropertiesClass: Class<*>? = findClass("android.os.SystemProperties")

    private fun findClass(name: String): Class<*>? {
        var clazz: Class<*>? = null
        try {
            clazz = Class.forName(name)
        } catch (e: ClassNotFoundException) {
            Log.e("SystemProperty", e.message ?: "findClassError")
        }

        return clazz
    }

    /**
     * The method is looked up again on every call, and a null result here comes only from a
     * missing class or a failed call.
     */
    operator fun get(key: String): String? {
        var ret: String? = null
        try {
            val systemProperties = systemPropertiesClass
            if (systemProperties != null) {
                val get = systemProperties.getMethod("get", String::class.java)
                ret = get.invoke(null, key) as String
            }
        } catch (t: Throwable) {
            Log.e("SystemProperty", t.message ?: "getError")
        }

        return ret
    }

    fun getString(key: String, def: String): String {
        var ret: String = def
        try {
            val systemProperties = systemPropertiesClass
            if (systemProperties != null) {
                val get = systemProperties.getMethod("get", String::class.java, String::class.java)
                ret = get.invoke(null, key, def) as String
            }
        } catch (t: Throwable) {
            Log.e("SystemProperty", t.message ?: "getError")
        }

        return ret
    }

    fun getBoolean(key: String, def: Boolean): Boolean {
        // Starts at def, so def comes back when the class is missing or the call throws.
        var ret = def
        try {
            val systemProperties = systemPropertiesClass
            if (systemProperties != null) {
                // javaPrimitiveType matches the boolean parameter of getBoolean(String, boolean);
                // the boxed class would not be found, so def would always be returned.
                val get = systemProperties.getMethod("getBoolean", String::class.java, Boolean::class.javaPrimitiveType)
                ret = get.invoke(null, key, def) as Boolean
            }
        } catch (t: Throwable) {
            Log.e("SystemProperty", t.message ?: "getBooleanError")
        }

        return ret
    }
}
