/*
 * Stand-in for the TapDatabase library (not served by any registry): an entity-per-table store over
 * androidx.sqlite's framework helper, with the few generic calls the project's DAOs make.
 */
package com.heytap.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteQueryBuilder
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * One table per entity class, named after the class, with a column per field; a field named _id is
 * the autoincrement key. An upgrade recreates the tables; a downgrade is handed to the callback.
 */
class TapDatabase(context: Context, private val config: d.c.a.a.a) {

    private val helper: SupportSQLiteOpenHelper = FrameworkSQLiteOpenHelperFactory().create(
        SupportSQLiteOpenHelper.Configuration.builder(context)
            .name(config.name)
            .callback(object : SupportSQLiteOpenHelper.Callback(config.version) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    config.entities.forEach { db.execSQL(createSql(it)) }
                }

                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    config.entities.forEach { db.execSQL("DROP TABLE IF EXISTS ${it.simpleName}") }
                    onCreate(db)
                }

                override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    config.callback?.a(db, oldVersion, newVersion)
                }
            })
            .build()
    )

    fun k(): SupportSQLiteOpenHelper = helper

    /** Inserts each entity into its class's table and sets its _id; returns the rows written. */
    fun insert(entities: List<Any>): Int {
        val db = helper.writableDatabase
        var written = 0
        entities.forEach { entity ->
            val values = ContentValues()
            fields(entity.javaClass).forEach { field ->
                if (field.name != ID) putValue(values, field.name, field.get(entity))
            }
            val id = db.insert(entity.javaClass.simpleName, SQLiteDatabase.CONFLICT_NONE, values)
            if (id >= 0) {
                written++
                fields(entity.javaClass).firstOrNull { it.name == ID }?.set(entity, id)
            }
        }
        return written
    }

    /** Writes every field of the entity into the row with its _id. */
    fun update(entity: Any): Int {
        val values = ContentValues()
        val all = fields(entity.javaClass)
        all.forEach { if (it.name != ID) putValue(values, it.name, it.get(entity)) }
        val id = all.first { it.name == ID }.get(entity)
        return helper.writableDatabase.update(entity.javaClass.simpleName, SQLiteDatabase.CONFLICT_NONE, values, "$ID = ?", arrayOf(id))
    }

    fun <T> query(clazz: Class<T>, where: String? = null, args: Array<Any?>? = null, orderBy: String? = null, limit: Int? = null): List<T> {
        val query = SupportSQLiteQueryBuilder.builder(clazz.simpleName)
            .selection(where, args)
            .orderBy(orderBy)
            .apply { if (limit != null) limit(limit.toString()) }
            .create()
        val result = ArrayList<T>()
        helper.readableDatabase.query(query).use { cursor ->
            val all = fields(clazz)
            while (cursor.moveToNext()) {
                val entity = clazz.getDeclaredConstructor().newInstance()
                all.forEach { field -> field.set(entity, readValue(cursor, cursor.getColumnIndexOrThrow(field.name), field.type)) }
                result.add(entity)
            }
        }
        return result
    }

    fun count(clazz: Class<*>, where: String? = null, args: Array<Any?>? = null): Int {
        val query = SupportSQLiteQueryBuilder.builder(clazz.simpleName)
            .columns(arrayOf("COUNT(*)"))
            .selection(where, args)
            .create()
        return helper.readableDatabase.query(query).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    fun delete(clazz: Class<*>, where: String?, args: Array<Any?>?): Int =
        helper.writableDatabase.delete(clazz.simpleName, where, args)

    /** Deletes the rows of these entities, by _id; returns the rows deleted. */
    fun delete(entities: List<Any>): Int = entities.groupBy { it.javaClass }.entries.sumOf { (clazz, items) ->
        val id = fields(clazz).first { it.name == ID }
        delete(clazz, "$ID IN (${items.joinToString(",") { "?" }})", items.map { id.get(it) }.toTypedArray())
    }

    private fun createSql(clazz: Class<*>): String = fields(clazz).joinToString(
        prefix = "CREATE TABLE IF NOT EXISTS ${clazz.simpleName} (", postfix = ")"
    ) { field ->
        if (field.name == ID) "$ID INTEGER PRIMARY KEY AUTOINCREMENT" else "${field.name} ${columnType(field.type)}"
    }

    private fun columnType(type: Class<*>) = when (type) {
        String::class.java -> "TEXT"
        java.lang.Double::class.java, java.lang.Double.TYPE, java.lang.Float::class.java, java.lang.Float.TYPE -> "REAL"
        else -> "INTEGER"
    }

    private fun putValue(values: ContentValues, key: String, value: Any?) {
        when (value) {
            null -> values.putNull(key)
            is String -> values.put(key, value)
            is Long -> values.put(key, value)
            is Int -> values.put(key, value)
            is Boolean -> values.put(key, if (value) 1 else 0)
            is Double -> values.put(key, value)
            is Float -> values.put(key, value)
            else -> values.put(key, value.toString())
        }
    }

    private fun readValue(cursor: Cursor, index: Int, type: Class<*>): Any? = when {
        cursor.isNull(index) && !type.isPrimitive -> null
        type == String::class.java -> cursor.getString(index)
        type == java.lang.Long.TYPE || type == java.lang.Long::class.java -> cursor.getLong(index)
        type == Integer.TYPE || type == Integer::class.java -> cursor.getInt(index)
        type == java.lang.Boolean.TYPE || type == java.lang.Boolean::class.java -> cursor.getInt(index) != 0
        type == java.lang.Float.TYPE || type == java.lang.Float::class.java -> cursor.getFloat(index)
        else -> cursor.getDouble(index)
    }

    private fun fields(clazz: Class<*>): List<Field> =
        generateSequence<Class<*>>(clazz) { it.superclass }
            .takeWhile { it != Any::class.java }
            .toList().asReversed()
            .flatMap { it.declaredFields.toList() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }

    private companion object {
        const val ID = "_id"
    }
}
