/*
 * Runs startup tasks off the main thread: recording a Crashlytics ID with Crashlytics and in
 * preferences, and querying registry keys so later reads are warm. Both methods return at once
 * while the work finishes later.
 */
package pl.sellero.sfa.presentation.main

import android.content.SharedPreferences
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.sellero.sfa.common.utils.CrashlyticsUtils
import pl.sellero.sfa.data.SysRegistryUtils
import pl.sellero.sfa.presentation.base.BaseViewModel
import kotlin.coroutines.CoroutineContext

class MainViewModel(private val registry: SysRegistryUtils,
                    private val preferences: SharedPreferences
) : BaseViewModel(), CoroutineScope {

    /**
     * Each read builds a new Job with the IO dispatcher, so launched work runs on background
     * threads.
     */
    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.IO

    /**
     * Sets the Crashlytics ID and stores it in the preferences
     */
    fun setCrashlyticsId() {
        launch(coroutineContext) {
            val crashlyticsId = CrashlyticsUtils.getCrashlyticsId().await()
            // A null ID skips both updates; apply writes the preference asynchronously.
            crashlyticsId?.let {
                FirebaseCrashlytics.getInstance().setUserId(crashlyticsId)
                preferences.edit().putString(
                    "crashlytics_id",
                    crashlyticsId
                ).apply()
            }
        }
    }

    /**
     * Pre-load some registry values to warm it up
     */
    fun warmUpRegistry() {
        // GlobalScope keeps these lookups outside the view model's lifetime; they run in order and
        // their results are discarded.
        GlobalScope.launch {
            registry.getRegistryValue(
                "visit_default_tab_from_orders_list", 3)
            registry.getRegistryValue(
                "visit_default_tab_from_customers_list", 1)
            registry.getRegistryValue(
                "visit_screen_hide_show_score", 0)
        }
    }

}
