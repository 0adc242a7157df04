/*
 * Stand-in for the TapDatabase library's database callback.
 */
package d.c.a.a.j

import androidx.sqlite.db.SupportSQLiteDatabase

open class a {
    /** Runs when the file's version is newer than the config's; by default nothing changes. */
    open fun a(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
