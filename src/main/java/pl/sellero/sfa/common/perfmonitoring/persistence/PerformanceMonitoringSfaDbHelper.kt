/*
 * Stores performance-monitoring tasks and their timed milestones in the local SQLite database, and
 * queues each new row for upload by writing a serialized copy into the scn_upload table.
 * createMonitoring takes the next id from ZAKRES range "172" for the current rep, then advances
 * and syncs that range. It inserts a PERFMON_TASK row and returns the id only if that row can be
 * found afterwards. startTrace and endTrace both go through saveMilestone, which appends a
 * PERFMON_TRACE row with the next sequence number and an uptime timestamp. The id returned by
 * createMonitoring is the key that every later trace and update call must pass.
 */
package pl.sellero.sfa.common.perfmonitoring.persistence

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.sellero.sfa.SFARuntime
import pl.sellero.sfa.common.perfmonitoring.persistence.PerformanceMonitoringSfaDbHelper.MonitoringContract.Task
import pl.sellero.sfa.common.perfmonitoring.persistence.PerformanceMonitoringSfaDbHelper.MonitoringContract.Trace
import pl.sellero.sfa.common.utils.asString
import pl.sellero.sfa.common.utils.asStringArray
import pl.sellero.sfa.common.utils.getZakresRange
import pl.sellero.sfa.common.utils.synchronizeZakresChanges
import pl.sellero.sfa.common.utils.updateZakresRange
import pl.sellero.sfa.common.utils.selectAll
import pl.sellero.sfa.data.SfaDatabase
import pl.sellero.sfa.utils.sql.Bpower2Logs
import timber.log.Timber

/**
 * dbPath is used only to check that the database file exists; all reads and writes go through
 * sfaDb.
 */
class PerformanceMonitoringSfaDbHelper constructor(
    private val context: Context,
    private val sfaDb: SfaDatabase,
    private val dbPath: String
) : PerformanceMonitoringPersistence {

    override fun createMonitoring(monitoringName: String, data: Map<String, Any>?): Long {
        // The file is checked on disk first, so a missing database returns -1 before the database
        // is ever opened.
        if (!context.getDatabasePath(dbPath).exists()) {
            Bpower2Logs.e(javaClass.simpleName, "Database does not exist!")
            return -1
        }

        Bpower2Logs.i(javaClass.simpleName, "Create performance monitoring with name: $monitoringName")

        val db = sfaDb.writableDatabase
        if (!db.isOpen) {
            return -1
        }

        // The transaction covers the range read, range update, task insert and scn_upload write,
        // and every return after this point calls commitTransaction, so the transaction is never
        // left open.
        db.beginTransaction()

        val repId =
            SFARuntime.getInstance().sfaPersistence.getString("rep_id", null)
        if (repId.isNullOrEmpty()) {
            Bpower2Logs.e(javaClass.simpleName, "User id missing!")
            try {
                db.commitTransaction()
            } catch (e: Exception) {
                e.message?.let { Bpower2Logs.e(javaClass.simpleName, it) }
            }
            return -1
        }

        // "172" is the ZAKRES id reserved for performance monitoring ids
        val range = sfaDb.getZakresRange("172", repId)
        if (range == null) {
            Bpower2Logs.e(javaClass.simpleName, "Invalid range!")
            try {
                db.commitTransaction()
            } catch (e: Exception) {
                e.message?.let { Bpower2Logs.e(javaClass.simpleName, it) }
            }
            return -1
        }
        val (zakresMinId, zakresMaxId) = range

        // For example, range (100, 100) is used up and returns -1, while range (100, 200) reserves
        // id 101 and stores (101, 200) as the new range.
        if (zakresMinId >= zakresMaxId) {
            Bpower2Logs.e(javaClass.simpleName, "Range is out of bounds, contact support!")
            db.commitTransaction()
            return -1
        }
        val newMin = zakresMinId + 1

        updateAndSyncZakres(repId, newMin, zakresMaxId)
        // The id is added to the task name, so "login" with id 101 becomes "login_101".
        createAndSyncMonitoring("${monitoringName}_$newMin", newMin, repId, data)
        // createAndSyncMonitoring returns nothing, so success is judged by querying the task table
        // again for the reserved id.
        val taskInserted = DatabaseUtils.queryNumEntries(
            db, Task.TABLE_NAME, "${Task.COLUMN_PMT_ID} = ?", arrayOf("$newMin")
        ) > 0
        // The also block commits after the result is chosen, so the commit happens for both the id
        // and -1.
        return (if (taskInserted) newMin.toLong() else -1L).also {
            db.commitTransaction()
        }
    }

    /**
     * Marks the current transaction as successful and ends it.
     */
    private fun SQLiteDatabase.commitTransaction() {
        // setTransactionSuccessful has to come before endTransaction, or endTransaction rolls the
        // changes back.
        setTransactionSuccessful()
        endTransaction()
    }

    /**
     * Data entries are added after the fixed columns, so a key equal to a fixed column overrides
     * it. Each key must name a PERFMON_TASK column, or the insert returns -1 and nothing is queued
     * for upload.
     */
    private fun createAndSyncMonitoring(
        monitoringName: String,
        id: Int,
        userId: String,
        data: Map<String, Any>?
    ) {
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val startTime = simpleDateFormat.format(Date())

        val task = ContentValues().apply {
            put(Task.COLUMN_PMT_ID, id)
            put(Task.COLUMN_PMT_ID_REP, userId)
            put(Task.COLUMN_PMT_NAME, monitoringName)
            put(Task.COLUMN_PMT_START_TIME, startTime)
            data?.forEach {
                Timber.tag("DEBUG_TAG").d("Putting %s to %s", it.value, it.key)
                put(it.key, it.value.toString())
            }
        }
        val result = sfaDb.writableDatabase.insert(Task.TABLE_NAME, null, task)
        if (result != -1L) {
            syncMonitoring(id)
        }
    }

    /**
     * The sync is queued only if the range update reports success; a failure is only logged and
     * createMonitoring carries on.
     */
    private fun updateAndSyncZakres(userId: String, zakresMinId: Int, zakresMaxId: Int) {
        val id = sfaDb.updateZakresRange(
            "172",
            userId,
            zakresMinId,
            zakresMaxId
        )
        if (id != -1L) {
            sfaDb.synchronizeZakresChanges(
                "172",
                userId
            )
        } else {
            Bpower2Logs.e(javaClass.simpleName, "Error while updating ZAKRES range!")
        }
    }

    @Suppress("DuplicatedCode")
    private fun syncMonitoring(
        newMin: Int
    ) {
        // The new task row is read back and serialized with the database's scn separator; the !!
        // throws if selectAll returns null.
        val cursor = sfaDb.selectAll(Task.TABLE_NAME, "${Task.COLUMN_PMT_ID} = $newMin")

        val scnValues =
            cursor!!.asString(sfaDb.defaultScnSeparator)
        val sfaScn = ContentValues().apply {
            put("table_name", Task.TABLE_NAME)
            put("fields", scnValues)
            put("type", "upload_insert")
            put("is_main_table", "0")
        }

        // replace overwrites any existing scn_upload row that conflicts with this one.
        sfaDb.writableDatabase
            .replace("scn_upload", null, sfaScn)
    }

    /**
     * Each value is stored as its toString() in the column named by its key. The result is the
     * number of rows changed, which is 0 when no task has that id. This change is not queued in
     * scn_upload.
     */
    override fun updateTraceData(monitoringId: Long, data: Map<String, Any>): Int {
        val update = ContentValues()
        data.forEach {
            update.put(it.key, it.value.toString())
        }
        return sfaDb.writableDatabase
            .update(Task.TABLE_NAME, update, "${Task.COLUMN_PMT_ID} = ?", arrayOf("$monitoringId"))
    }

    override fun startTrace(monitoringId: Long) {
        saveMilestone(monitoringId, "START_TRACE")
    }

    @Suppress("DuplicatedCode")
    override fun saveMilestone(monitoringId: Long, name: String) {
        val db = sfaDb.writableDatabase
        db.beginTransaction()

        // Uptime is counted since boot and is not wall-clock time, so only the differences between
        // milestones of one trace carry meaning.
        val mTimeStamp = SystemClock.uptimeMillis()

        val trace = ContentValues().apply {
            put(Trace.COLUMN_PMR_ID_TASK, monitoringId)
            put(Trace.COLUMN_PMR_ACTION, name)
            put(Trace.COLUMN_PMR_TIME, mTimeStamp)
        }

        // The sequence comes from the last row the query returns, not from MAX(). With no rows it
        // stays 0, so the first milestone gets 1, and after rows 1, 2 and 3 the next one gets 4.
        var maxSequence = 0
        val query =
            "SELECT ${Trace.COLUMN_PMR_SEQUENCE} FROM ${Trace.TABLE_NAME} WHERE ${Trace.COLUMN_PMR_ID_TASK} = ?"
        val cursor = sfaDb.readableDatabase.rawQuery(query, arrayOf("$monitoringId"))
        cursor?.let {
            if (it.moveToLast()) {
                maxSequence = cursor.getInt(cursor.getColumnIndex(Trace.COLUMN_PMR_SEQUENCE))
            }
            it.close()
        }

        trace.put(Trace.COLUMN_PMR_SEQUENCE, ++maxSequence)

        val result = db.insert(Trace.TABLE_NAME, null, trace)
        if (result != -1L) {
            val cursorTrace =
                sfaDb.selectAll(Trace.TABLE_NAME, "${Trace.COLUMN_PMR_ID_TASK} = $monitoringId")

            // Every trace row of the task is serialized, but only the last element, taken as the
            // row just inserted, is queued for upload.
            val scnValues =
                cursorTrace!!.asStringArray(sfaDb.defaultScnSeparator)
            val sfaScn = ContentValues().apply {
                put("table_name", Trace.TABLE_NAME)
                put("fields", scnValues[scnValues.size - 1])
                put("type", "upload_insert")
                put("is_main_table", "0")
            }

            db.replace("scn_upload", null, sfaScn)
        }

        // The commit runs even when the insert failed, so the transaction always ends here.
        db.commitTransaction()
    }

    override fun endTrace(monitoringId: Long, interrupt: Boolean) {
        // The interrupt flag only picks which closing action name is stored.
        saveMilestone(monitoringId, if (interrupt) "END_TRACE_INTERRUPT" else "END_TRACE")
    }

    /**
     * These are the table and column names used above; a trace row refers to its task through
     * PMR_ID_TASK, which holds that task's PMT_ID.
     */
    object MonitoringContract {

        @Suppress("unused")
        object Task {
            const val TABLE_NAME = "PERFMON_TASK"
            const val COLUMN_PMT_ID = "PMT_ID"
            const val COLUMN_PMT_ID_REP = "PMT_ID_REP"
            const val COLUMN_PMT_NAME = "PMT_NAME"
            const val COLUMN_PMT_START_TIME = "PMT_START_TIME"
            const val COLUMN_PMT_DURATION = "PMT_DURATION"
            const val COLUMN_PMT_TIMESTAMP = "PMT_TIMESTAMP"
            const val COLUMN_PMT_NUM1 = "PMT_NUM1"
            const val COLUMN_PMT_NUM2 = "PMT_NUM2"
            const val COLUMN_PMT_TXT1 = "PMT_TXT1"
            const val COLUMN_PMT_TXT2 = "PMT_TXT2"
        }

        @Suppress("unused")
        object Trace {
            const val TABLE_NAME = "PERFMON_TRACE"
            const val COLUMN_PMR_ID_TASK = "PMR_ID_TASK"
            const val COLUMN_PMR_SEQUENCE = "PMR_SEQUENCE"
            const val COLUMN_PMR_ACTION = "PMR_ACTION"
            const val COLUMN_PMR_TIME = "PMR_TIME"
            const val COLUMN_PMR_NUM1 = "PMR_NUM1"
            const val COLUMN_PMR_NUM2 = "PMR_NUM2"
            const val COLUMN_PMR_TXT1 = "PMR_TXT1"
            const val COLUMN_PMR_TXT2 = "PMR_TXT2"
            const val COLUMN_PMR_TIMESTAMP = "PMR_TIMESTAMP"
            const val COLUMN_PMR_ID_REF = "PMR_ID_REF"
            const val COLUMN_PMR_ENUM_REF = "PMR_ENUM_REF"
        }
    }
}
