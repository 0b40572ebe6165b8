/*
 * Turns database cursor rows into flat text: each column becomes an upper-cased column name, the
 * caller's separator and the value, and entries are joined with "|". asString merges every
 * remaining row into one string and closes the cursor. asStringArray gives one string per row.
 * Both start reading at the cursor's current position.
 */
@file:JvmName("SynchronizationUtils")

package pl.sellero.sfa.common.utils

import android.database.Cursor
import android.database.sqlite.SQLiteDatabaseCorruptException

import java.util.Locale

import pl.sellero.sfa.utils.sql.Bpower2Logs

/**
 * Reads every row left in the cursor and then closes it. Columns id and name with separator "="
 * and rows (1, A) and (2, B) give "ID=1|NAME=A|ID=2|NAME=B". An exhausted cursor gives "".
 */
fun Cursor.asString(valueSeparator: String): String {
    val result = StringBuilder()
    while (moveToNext()) {
        convertRow(result, valueSeparator)
    }
    close()
    return result.toString()
}

// Appends the current row as "|"-separated COLUMN<separator>value entries
private fun Cursor.convertRow(result: StringBuilder, valueSeparator: String): StringBuilder {
    for (col in 0 until columnCount) {
        // The check looks at the whole builder, so asString joins rows with the same "|" it puts
        // between columns.
        if (result.isNotEmpty())
            result.append("|")
        result.append(
            StringBuilder().append(
                getColumnName(
                    col
                ).uppercase(Locale.getDefault())
            ).append(valueSeparator).append(getString(col))
                .toString()
        )
    }
    return result
}

fun Cursor.asStringArray(valueSeparator: String): Array<String> {
    try {
        if (moveToNext()) {
            var idx = 0
            // Sized from count only after a first row exists, so an empty cursor falls through to
            // the empty array below.
            val result = Array(count) { "" }
            // A fresh builder for each row keeps each entry to exactly one row with no leading
            // "|".
            result[idx++] = convertRow(StringBuilder(), valueSeparator).toString()
            while (moveToNext()) {
                result[idx++] =
                    convertRow(StringBuilder(), valueSeparator).toString()
            }
            return result
        }
    } catch (sqlCorrupt: SQLiteDatabaseCorruptException) {
        // On corruption it logs and returns an empty array, even if some rows were already
        // converted.
        Bpower2Logs.e("synchronizationUtils",sqlCorrupt.localizedMessage)
    }

    return arrayOf<String>()
}
