/*
 * Sets up process-wide services when the app process starts: Firebase, then logging, then
 * Crashlytics user tagging, then settings, the runtime and three performance monitors. Firebase is
 * initialised first because FirebaseCrashlytics.getInstance() needs a FirebaseApp to exist.
 */
package pl.sellero.sfa

import android.preference.PreferenceManager

import androidx.multidex.MultiDexApplication

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

import pl.sellero.sfa.common.firebaseperfmonitoring.SfaFirebasePerformanceMonitor
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor
import pl.sellero.sfa.common.perfmonitoring.monitor.AndroidPerformanceMonitor
import pl.sellero.sfa.data.SettingsManager
import pl.sellero.sfa.utils.sql.Bpower2Logs

class SFAApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        FirebaseApp.initializeApp(this)
        Bpower2Logs.init()
        // The id is set only when the preference holds a value; a missing key leaves crash reports
        // without a user id.
        val id = PreferenceManager.getDefaultSharedPreferences(this).getString("crashlytics_id", null)
        id?.let { FirebaseCrashlytics.getInstance().setUserId(id) }

        SettingsManager.init(this)

        SFARuntime.init(this)

        SfaFirebasePerformanceMonitor.init(this)
        SfaPerformanceMonitor.init(this)
        AndroidPerformanceMonitor.init(this)
    }

    private inner class LastChanceHandler : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            Bpower2Logs.e(javaClass.simpleName, "${e.message} Error occurred on thread: ${t.name}")
        }
    }

    companion object {
        const val DEBUG_TAG = "DEBUG_TAG"
    }
}
