package pl.sellero.sfa.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import pl.sellero.sfa.utils.sql.Bpower2Logs

/**
 * Starts an activity of another app. No intent starts nothing; an activity that the installed
 * app lacks is logged.
 */
object IntentLauncher {

    fun startActivity(context: Context, intent: Intent?) {
        if (intent == null) {
            return
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Bpower2Logs.e(javaClass.simpleName, e.message)
        }
    }
}
