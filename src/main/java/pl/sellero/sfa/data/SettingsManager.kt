/*
 * Wraps the private "SFASettings" shared preferences and delegates every SharedPreferences call to
 * them. init must run before instance is read, or lateinit throws.
 */
package pl.sellero.sfa.data

import android.content.Context
import android.content.SharedPreferences

class SettingsManager(sharedPreferences: SharedPreferences) :
    SharedPreferences by sharedPreferences {

    var sharedPreferences: SharedPreferences = sharedPreferences

    companion object {

        private const val SETTINGS_NAME = "SFASettings"
        lateinit var instance: SettingsManager
            private set

        fun init(context: Context) {
            val sharedPreferences = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE)
            instance = SettingsManager(sharedPreferences)
        }
    }
}
