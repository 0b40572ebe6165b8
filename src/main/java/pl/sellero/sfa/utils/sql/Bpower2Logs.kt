package pl.sellero.sfa.utils.sql

import android.util.Log

import timber.log.Timber

/**
 * The app's log. Entries go to logcat under the caller's tag; LogbookService dumps this app's
 * logcat (debug level and above) into SFA/sfa_log/logcat.tmp, the system log that SettingsScreen
 * sends by e-mail or FTP. Messages are often exception messages, so null is accepted and logged as
 * "null".
 */
class Bpower2Logs {

    companion object {

        /**
         * Plants a logcat tree for Timber, so the entries of the classes that log through Timber
         * reach the same log. Called once from SFAApplication.onCreate.
         */
        fun init() {
            if (Timber.treeCount() == 0) {
                Timber.plant(Timber.DebugTree())
            }
        }

        fun i(tag: String?, msg: String?) {
            Log.i(tag, msg.toString())
        }

        fun e(tag: String?, msg: String?) {
            Log.e(tag, msg.toString())
        }

        fun d(tag: String?, msg: String?) {
            Log.d(tag, msg.toString())
        }
    }
}
