/*
 * Looks up whether any of the given bar codes appears as line text on a stock document of the
 * given type, using one IN clause with a placeholder per code. The codes are bound in order,
 * followed by the type.
 */
@file:JvmName("RecyclerMonitoringUtils")

package pl.sellero.sfa.fragments

import java.util.Arrays

import pl.sellero.sfa.SFARuntime
import pl.sellero.sfa.utils.sql.Bpower2Logs

fun validateAcceptedVouchers(barCode: Array<String>, docType: String): String {
    var result = ""
    val escaped = makePlaceholders(barCode.size)
    // The type goes last because its placeholder comes after the IN list in the query.
    val param = barCode + docType

    val query = "select DMP_TXT from DOKUMENT_MAG_POZ join DOKUMENT_MAG on DMG_ID = DMP_ID_DOK_MAG " +
            "where DMP_TXT IN ($escaped) and DMP_FIELD_NUM = 106 and DMG_SLO_DOK_TYP = ? and DMG_FLAGA1 = 3"
    val database = SFARuntime.getInstance().sfaDb
    val cursor = database.readableDatabase.rawQuery(query, param)

    // Only the first matching row is read; with no match the result stays empty.
    if (cursor.moveToFirst())
        result = cursor.getString(0)

    Bpower2Logs.i("recyclerMonitoringUtils", "Voucher query: $query, params: ${Arrays.toString(param)}")
    cursor.close()
    return result
}

private fun makePlaceholders(len: Int): String {
    if (len == 0) return ""
    // The capacity is exact, since three codes give "?,?,?", which is 5 characters.
    val sb = StringBuilder(len * 2 - 1)
    sb.append("?")
    for (i in 1 until len) {
        sb.append(",?")
    }
    return sb.toString()
}
