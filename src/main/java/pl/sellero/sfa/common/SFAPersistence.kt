package pl.sellero.sfa.common

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment

import com.squareup.tape2.ObjectQueue
import com.squareup.tape2.QueueFile

import java.io.File

import pl.sellero.sfa.SFARuntime
import pl.sellero.sfa.common.data.UnreadMessage
import pl.sellero.sfa.utils.sql.Bpower2Logs

/**
 * The app's stored settings (login, password, rememberme, server_address, server_port,
 * remote_name, publication_name, rep_id, token, ...), kept in the "SFASettings" preferences that
 * SettingsManager opens.
 *
 * KOS mode: the logged rep supervises others, i.e. has the X_REP entry 207 that names the login
 * whose subordinates SubordinateList offers. The subordinate chosen there is kept together with
 * the work day (DZIENPRACY row) it was chosen for, and counts only on that day.
 */
class SFAPersistence(context: Context, private val settings: SharedPreferences) {

    fun getString(key: String, defValue: String?): String? = settings.getString(key, defValue)

    fun setString(key: String, value: String?) {
        settings.edit().putString(key, value).apply()
    }

    fun getInt(key: String, defValue: Int): Int = settings.getInt(key, defValue)

    fun setInt(key: String, value: Int) {
        settings.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = settings.getBoolean(key, defValue)

    fun setBoolean(key: String, value: Boolean) {
        settings.edit().putBoolean(key, value).apply()
    }

    val isKosMode: Boolean
        get() = try {
            SFARuntime.getInstance().sfaDb.readableDatabase.rawQuery(
                "select XR_TXT from X_REP where XR_ID_REP = ? and XR_NR_UIO = 207 and XR_TXT <> ''",
                arrayOf(getString(REP_ID, ""))
            ).use { it.moveToFirst() }
        } catch (e: Exception) {
            Bpower2Logs.e(TAG, e.message)
            false
        }

    /**
     * The logged rep's id, or with kos in KOS mode the subordinate chosen for today when there is
     * one.
     */
    fun getRepId(kos: Boolean): String {
        val subRepId = if (kos && isKosMode) getSubRepId(pl.sellero.sfa.data.PresenceHandler()) else ""
        return if (subRepId.isNotEmpty()) subRepId else getString(REP_ID, "").orEmpty()
    }

    fun getSubRepId(presenceHandler: PresenceHandler): String =
        if (isSubRepOfDay(presenceHandler)) getString(SUB_REP_ID, "").orEmpty() else ""

    fun getSubRepName(presenceHandler: PresenceHandler): String =
        if (isSubRepOfDay(presenceHandler)) getString(SUB_REP_NAME, "").orEmpty() else ""

    fun setSubRep(presenceHandler: PresenceHandler, id: String, name: String) {
        settings.edit().putString(SUB_REP_ID, id).putString(SUB_REP_NAME, name)
            .putString(SUB_REP_DAY, dayId(presenceHandler)).apply()
    }

    fun clearKosData() {
        settings.edit().remove(SUB_REP_ID).remove(SUB_REP_NAME).remove(SUB_REP_DAY).apply()
    }

    private fun isSubRepOfDay(presenceHandler: PresenceHandler) =
        settings.contains(SUB_REP_ID) && getString(SUB_REP_DAY, "") == dayId(presenceHandler)

    // id of today's DZIENPRACY row, "" while the day is not registered
    private fun dayId(presenceHandler: PresenceHandler): String {
        val day: Array<String>? = presenceHandler.getCurrentDay()
        return day?.firstOrNull().orEmpty()
    }

    /**
     * Marks an application ("SFA", "Bpower2", "DevMon") whose apk was downloaded to SFA/ and
     * waits to be installed.
     */
    fun setApkUpdateStatus(appName: String, status: Boolean) {
        setBoolean(APK_UPDATE_STATUS + appName, status)
    }

    fun getRedfuxUpdateStatus(): Boolean = getBoolean(APK_UPDATE_STATUS + "SFA", false)

    fun getBpower2UpdateStatus(): Boolean = getBoolean(APK_UPDATE_STATUS + "Bpower2", false)

    fun getDevMonUpdateStatus(): Boolean = getBoolean(APK_UPDATE_STATUS + "DevMon", false)

    companion object {
        private val TAG = SFAPersistence::class.java.simpleName
        private const val REP_ID = "rep_id"
        private const val SUB_REP_ID = "sub_rep_id"
        private const val SUB_REP_NAME = "sub_rep_name"
        private const val SUB_REP_DAY = "sub_rep_day"
        private const val APK_UPDATE_STATUS = "apk_update_status_"

        /**
         * Queue of UnreadMessage entries (tape2 QueueFile, Moshi JSON); every synchronization
         * deletes it.
         */
        @JvmStatic
        fun getUnreadMessagesFile(): File = File(Environment.getExternalStorageDirectory(), "SFA/unread_messages")

        @JvmStatic
        fun getNumberOfUnreadMessages(currentUser: String?): Int {
            val file = getUnreadMessagesFile()
            if (!file.exists()) {
                return 0
            }
            return try {
                ObjectQueue.create(
                    QueueFile.Builder(file).build(),
                    MoshiConverter.getDefaultMoshiConverter(UnreadMessage::class.java)
                ).use { queue -> queue.count { it.currentUser == currentUser } }
            } catch (e: Exception) {
                Bpower2Logs.e(TAG, e.message)
                0
            }
        }
    }
}
