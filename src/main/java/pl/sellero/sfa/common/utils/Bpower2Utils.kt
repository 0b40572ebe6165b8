/*
 * Opens screens of a companion app from this app and asks that app to synchronize, using explicit
 * intents whose package comes from Bp2AppPackageReader. The public start methods first check that
 * the package is installed, then turn a 1-based number into a BpowerScreenType. That type selects
 * an action filter and activity class, and the intent is built with the screen id and credentials.
 * Each screen intent carries the login and a SHA-256 hex hash of the password, both read from the
 * "SFASettings" preferences.
 */
package pl.sellero.sfa.common.utils

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import pl.sellero.sfa.R
import pl.sellero.sfa.common.BpowerScreenType
import pl.sellero.sfa.common.IntentLauncher
import pl.sellero.sfa.functions.Bp2AppPackageReader
import pl.sellero.sfa.utils.sql.Bpower2Logs
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Bpower2Utils {

    private const val BPOWER2_MESSAGES_MAIN_FILTER = "pl.sellero.filter.BPOWER2_MESSAGES_MAIN"
    private const val BPOWER2_MESSAGES_LIST_FILTER = "pl.sellero.filter.BPOWER2_MESSAGES_LIST"
    private const val MESSAGES_MAIN_ACTIVITY_NAME =
        "pl.sellero.presentation.messagemain.MessageMainActivity"
    private const val MESSAGES_LIST_ACTIVITY_NAME =
        "pl.sellero.presentation.messagelist.MessageListActivity"
    private const val LOGIN_ACTIVITY_NAME = "pl.sellero.sfa.screens.LoginScreen"
    private const val APK_FILENAME = "Bpower2.apk"
    private const val VERSION_FILENAME = "Bpower2.ver"

    private val PROCESSES: Array<BpowerScreenType> = arrayOf(
        BpowerScreenType.PROCESSES_MAIN,
        BpowerScreenType.PROCESSES_GROUP_LIST,
        BpowerScreenType.PROCESSES_GROUP_CURRENT_TASKS,
        BpowerScreenType.PROCESSES_GROUP_COMPLETED_TASKS
    )

    private val MESSAGES: Array<BpowerScreenType> = arrayOf(
        BpowerScreenType.MESSAGES_ALL,
        BpowerScreenType.MESSAGES_MAIN,
        BpowerScreenType.MESSAGES_RECEIVED,
        BpowerScreenType.MESSAGES_SENT,
        BpowerScreenType.MESSAGES_WORK
    )

    // SHA-256 digest rendered as a zero-padded 64-character hex string
    private fun hashPassword(passwordToHash: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(passwordToHash.toByteArray())
            // Signum 1 makes BigInteger read the digest as positive even when its first bit is
            // set, so the hex output has no minus sign.
            String.format("%064x", BigInteger(1, bytes))
        } catch (e: NoSuchAlgorithmException) {
            // On failure the password extra becomes an empty string rather than the call throwing.
            Bpower2Logs.e(javaClass.simpleName, "${e.message}Algorithm SHA-256 not found.")
            ""
        }
    }

    @JvmStatic
    private fun isBpower2Installed(context: Context): Boolean {
        val pm = context.packageManager
        // The target package name is looked up again for every installed package inside the
        // lambda.
        val packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)
        return packages
            .any { it.packageName == Bp2AppPackageReader.getBp2AppPackage(context) }
    }

    @JvmStatic
    fun startBpowerProcess(context: Context, processId: Int, clientId: String? = null): Boolean {
        return if (isBpower2Installed(context)) {
            // processId is 1-based: 1 gives PROCESSES_MAIN and 4 gives
            // PROCESSES_GROUP_COMPLETED_TASKS; other values throw ArrayIndexOutOfBoundsException.
            val intent = getBpowerMessagesIntent(context, PROCESSES[processId - 1])
            if (clientId != null && intent != null) {
                intent.putExtra("client_id", clientId)
            }
            IntentLauncher.startActivity(context, intent)
            // True means the package was found and the intent was passed to IntentLauncher, not
            // that the screen actually opened.
            true
        } else {
            false
        }
    }

    @JvmStatic
    fun startBpowerMessage(context: Context, messageId: Int): Boolean {
        return if (isBpower2Installed(context)) {
            // messageId is 1-based in array order, so 2 gives MESSAGES_MAIN and the main filter,
            // while 5 gives MESSAGES_WORK and the list filter.
            IntentLauncher.startActivity(context, getBpowerMessagesIntent(context, MESSAGES[messageId - 1]))
            return true
        } else {
            false
        }
    }

    /**
     * Both MAIN types go to the main activity and every group or list type goes to the list
     * activity. Any other type, such as LOGIN, yields null.
     */
    private fun getBpowerMessagesIntent(context: Context, bpowerScreenType: BpowerScreenType): Intent? {
        return when (bpowerScreenType) {
            BpowerScreenType.MESSAGES_MAIN, BpowerScreenType.PROCESSES_MAIN ->
                getBpowerMessagesIntent(
                    context,
                    bpowerScreenType,
                    BPOWER2_MESSAGES_MAIN_FILTER,
                    MESSAGES_MAIN_ACTIVITY_NAME
                )
            BpowerScreenType.MESSAGES_ALL,
            BpowerScreenType.MESSAGES_SENT,
            BpowerScreenType.MESSAGES_WORK,
            BpowerScreenType.MESSAGES_RECEIVED,
            BpowerScreenType.PROCESSES_GROUP_LIST,
            BpowerScreenType.PROCESSES_GROUP_CURRENT_TASKS,
            BpowerScreenType.PROCESSES_GROUP_COMPLETED_TASKS ->
                getBpowerMessagesIntent(
                    context,
                    bpowerScreenType,
                    BPOWER2_MESSAGES_LIST_FILTER,
                    MESSAGES_LIST_ACTIVITY_NAME
                )
            else -> null
        }
    }

    /**
     * Calls the four-argument builder directly with its own filter and activity, so LOGIN never
     * reaches the null branch above.
     */
    fun getLoginIntent(context: Context): Intent {
        val intent = getBpowerMessagesIntent(
            context,
            BpowerScreenType.LOGIN,
            "pl.sellero.filter.BPOWER2_LOGIN",
            LOGIN_ACTIVITY_NAME
        )

        // NEW_TASK together with CLEAR_TASK starts the login screen in a fresh task and clears any
        // existing activities of that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        addLoginAndPassword(context, intent)

        return intent
    }

    /**
     * Missing preferences fall back to empty strings. The login is sent as stored, while the
     * password is always hashed before it leaves this app.
     */
    private fun addLoginAndPassword(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("SFASettings", Context.MODE_PRIVATE)
        val login = prefs.getString("login", "")
        val password = prefs.getString("password", "")

        intent.putExtra("login", login)
        // orEmpty covers a null returned by getString, so hashPassword always receives a non-null
        // string.
        intent.putExtra("password", hashPassword(password.orEmpty()))
    }

    private fun getBpowerMessagesIntent(
        context: Context,
        bpowerScreenType: BpowerScreenType,
        filter: String,
        activityName: String
    ): Intent {
        // The filter string is the intent action, and the component makes the intent explicit to
        // the companion package.
        val intent = Intent(filter)
        intent.component = ComponentName(Bp2AppPackageReader.getBp2AppPackage(context), activityName)
        intent.putExtra("sfa_id", bpowerScreenType.id)
        addLoginAndPassword(context, intent)
        // Only PROCESSES_MAIN adds open.account=1. MESSAGES_MAIN shares the same activity but is
        // sent without it.
        if (bpowerScreenType == BpowerScreenType.PROCESSES_MAIN) {
            intent.putExtra("open.account", 1)
        }
        return intent
    }

    /**
     * Does not check that the companion app is installed. The int type is put under the
     * "synchronization_type_name" key.
     */
    @JvmStatic
    fun startBpowerSynchronization(context: Context, type: Int) {
        val intent = Intent("pl.sellero.bpower2.SYNCHRONIZE")
        intent.component = ComponentName(
            Bp2AppPackageReader.getBp2AppPackage(context),
            "pl.sellero.presentation.base.SynchronizationBroadcastReceiver"
        )
        intent.putExtra("synchronization_type_name", type)
        context.sendBroadcast(intent)
    }

    /**
     * The positive button has a null listener, so tapping it only dismisses the dialog.
     */
    @JvmStatic
    fun showBpower2NotInstalledDialog(context: Context) {
        AlertDialog.Builder(context)
            .setMessage(R.string.bpower2_not_installed_body)
            .setPositiveButton(context.getString(R.string.dialog_button_yes), null)
            .show()
    }
}
