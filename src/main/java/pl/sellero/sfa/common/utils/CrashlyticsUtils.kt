/*
 * Looks up the value used as the Crashlytics id by reading the "name" column of the first row in
 * the scn_remote table. The work runs in GlobalScope.async, which uses the default dispatcher, and
 * callers await the returned Deferred. The result is null when the table is missing, when the
 * query returns no cursor or when the table has no rows.
 */
package pl.sellero.sfa.common.utils

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import pl.sellero.sfa.SFARuntime
import pl.sellero.sfa.utils.sql.Bpower2Logs

object CrashlyticsUtils {

    @JvmStatic
    fun getCrashlyticsId(): Deferred<String?> =
        GlobalScope.async {
            when {
                // Checking existence first avoids a query error when scn_remote has never been
                // created.
                isTableExists("scn_remote") -> {
                    val cursor =
                        SFARuntime.getInstance().sfaDb.readableDatabase.query(
                            "scn_remote",
                            arrayOf("name"),
                            null,
                            null,
                            null,
                            null,
                            null
                        )

                    cursor?.let {
                        if (cursor.moveToNext()) {
                            val remoteId = cursor.getString(cursor.getColumnIndex("name"))
                            Bpower2Logs.i(cursor.javaClass.simpleName, "Setting crashlytics remote id: $remoteId")
                            remoteId
                        } else {
                            Bpower2Logs.i(cursor.javaClass.simpleName, "No remote id")
                            // The also block closes the cursor in both branches, after the value
                            // has been chosen.
                            null
                        }.also { cursor.close() }
                    }
                }
                else -> {
                    Bpower2Logs.i(this::class.java.simpleName, "scn_remote table does not exist")
                    null
                }
            }
        }
}
