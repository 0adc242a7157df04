/*
 * Stand-in for the cloud config SDK's value converter: a config value (a JSON object, or an array of
 * them) becomes entities whose fields take the JSON values of the same names.
 */
package com.heytap.nearx.cloudconfig

import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Modifier

open class e_2 {

    fun <T> toEntity(value: Any, clazz: Class<T>): T {
        val json = value as? JSONObject ?: JSONObject(value.toString())
        val entity = clazz.getDeclaredConstructor().newInstance()
        generateSequence<Class<*>>(clazz) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && json.has(it.name) }
            .forEach { field ->
                field.isAccessible = true
                field.set(entity, coerce(json.get(field.name), field.type))
            }
        return entity
    }

    fun <T> toEntityList(value: Any, clazz: Class<T>): List<T> {
        val array = value as? JSONArray ?: JSONArray(value.toString())
        return (0 until array.length()).map { toEntity(array.get(it), clazz) }
    }

    private fun coerce(value: Any, type: Class<*>): Any? = when (type) {
        String::class.java -> value.toString()
        Integer.TYPE, Integer::class.java -> (value as? Number)?.toInt() ?: value.toString().toInt()
        java.lang.Long.TYPE, java.lang.Long::class.java -> (value as? Number)?.toLong() ?: value.toString().toLong()
        java.lang.Double.TYPE, java.lang.Double::class.java -> (value as? Number)?.toDouble() ?: value.toString().toDouble()
        java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value as? Boolean ?: value.toString().toBoolean()
        else -> value
    }
}
