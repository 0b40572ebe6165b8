/*
 * Holds SQLite helpers that work on the app's shared SFARuntime database.
 */
@file:JvmName("SqlUtils")

package pl.sellero.sfa.common.utils

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import pl.sellero.sfa.SFARuntime

fun isTableExists(tableName: String): Boolean {
    val db = SFARuntime.getInstance().sfaDb.readableDatabase
    // The table name is passed as a bound argument, so it is matched by value. DISTINCT collapses
    // the rows that an index on that table adds.
    val cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", arrayOf(tableName))
    var result = false

    cursor?.let {
        // Any matching row means the table exists. A null cursor leaves the result false.
        result = cursor.count > 0
        cursor.close()
    }

    return result
}

/**
 * Joins the given conditions with AND and inserts them and the table name verbatim. For example,
 * ("t", "a=1", "b=2") builds "SELECT * FROM t WHERE a=1 AND b=2".
 */
fun SQLiteOpenHelper.selectAll(tableName: String, vararg where: String): Cursor? {
    val db = readableDatabase

    val elements = StringBuilder("SELECT * FROM $tableName WHERE ")
    // Calling it with no conditions throws here rather than running an SQL statement that ends in
    // "WHERE ".
    if (where.size == 0) throw UnsupportedOperationException("Empty array can't be reduced.")
    var accumulator: String = where[0]
    // With one condition the range 1..0 is empty, so only where[0] is used.
    for (i in 1..where.lastIndex) {
        accumulator += " AND "
        accumulator += where[i]
    }
    elements.append(accumulator)

    return db.rawQuery(elements.toString(), null)
}
