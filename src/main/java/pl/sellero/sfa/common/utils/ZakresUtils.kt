/*
 * Reads and stores the ZAK_MIN and ZAK_MAX range kept per table id and user id in ZAKRES. It also
 * queues the stored row as an "upload_update" entry in scn_upload. It flattens that row with the
 * cursor helpers from SynchronizationUtils.
 */
@file:JvmName("ZakresUtils")

package pl.sellero.sfa.common.utils

import android.content.ContentValues

import pl.sellero.sfa.data.SfaDatabase
import pl.sellero.sfa.utils.sql.Bpower2Logs

fun SfaDatabase.getZakresRange(tableId: String, userId: String): Pair<Int, Int>? {
    val query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_TABELA = $tableId AND ZAK_ID_REP = $userId"
    var result: Pair<Int, Int>? = null
    val hashtable = selectRowQuery(query, null)
    // The row map is read with lower-case keys. A missing bound gives null, and a value that is
    // not an integer makes parseInt throw.
    if (hashtable["zak_min"] != null && hashtable["zak_max"] != null) {
        val min = Integer.parseInt(hashtable["zak_min"].toString())
        val max = Integer.parseInt(hashtable["zak_max"].toString())
        result = Pair(min, max)
    }
    return result
}

fun SfaDatabase.updateZakresRange(tableId: String, userId: String, min: Int, max: Int): Long {
    val row = ContentValues()
    row.put("ZAK_TABELA", tableId)
    row.put("ZAK_ID_REP", userId)
    row.put("ZAK_MIN", min)
    row.put("ZAK_MAX", max)
    return try {
        // replace returns the new row id, or -1 when it fails. Any throwable is logged and also
        // mapped to -1.
        writableDatabase.replace("ZAKRES",  null, row)
    } catch (e: Throwable) {
        Bpower2Logs.e("zakresUtils","Range could not be updated!")
        -1L
    }
}

fun SfaDatabase.synchronizeZakresChanges(tableId: String, userId: String): Long {
    val cursor = selectAll("ZAKRES", "ZAK_TABELA = $tableId", "ZAK_ID_REP = $userId")

    // asString closes the cursor. The !! throws if selectAll returned null.
    val fields = cursor!!.asString(this.defaultScnSeparator)
    val row = ContentValues()
    row.put("table_name", "ZAKRES")
    row.put("fields", fields)
    row.put("type", "upload_update")
    return writableDatabase.replace("scn_upload",  null, row)
}
