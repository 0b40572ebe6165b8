/*
 * Runs and monitors one synchronization pass on screen. The caller's intent extras set the sync
 * type, whether the screen closes by itself, and whether companion apps are synced or updated;
 * onStart then starts the work once per intent. For first or post-login syncs it first asks the
 * server through Retrofit whether the user works on behalf of subordinates and lets them pick one;
 * only then does it run SynchronizationTask, which reports back through the listener callbacks for
 * text, progress and the final result. On success it can hand off to the app named by
 * bp2AppPackage, which is launched with extras this class itself reads, offer application updates,
 * and finish with a result for the caller. The flags synchSuccess, synchError, isWorking and
 * blockScreenClosing are shared across these paths and decide whether leaving asks for
 * confirmation, cancels the task or closes the screen at once.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.common.utils.Bpower2Utils;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.data.SyncNoticeManager;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.pojo.RepItem;
import pl.sellero.sfa.data.pojo.RmsItem;
import pl.sellero.sfa.data.pojo.SubordinateList;
import pl.sellero.sfa.data.pojo.WorkOnBehalfPojo;
import pl.sellero.sfa.functions.Bp2AppPackageReader;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.MainStructureTask;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.RetrofitCreator;
import pl.sellero.sfa.system.RmsInterface;
import pl.sellero.sfa.system.SynchronizationAlarmManager;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.system.SynchronizationTask;
import pl.sellero.sfa.system.SynchronizationTaskListener;
import pl.sellero.sfa.system.VisitSynchronization;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Synchronization monitor screen
 *
 */

public class SynchExchangeScreen extends BaseActivity implements
        SynchronizationTaskListener, View.OnClickListener {

    private static final String TAG = SynchExchangeScreen.class.getSimpleName();
    private static final String GET_RMS_LIST_ACTION = "get_rms_list";
    private static final String SET_WORK_ON_BEHALF_ACTION = "set_work_on_behalf";

    /**
     * Request codes passed to PermissionManager; onRequestPermissionsResult switches on them to
     * resume the step that asked for the permission.
     */
    private static final int REQST_EXTERNAL_STORAGE_FOR_SYNCH = 101;
    private static final int REQST_EXTERNAL_STORAGE_FOR_FTP = 102;
    private static final int REQUEST_BPOWER2_PERMISSION_CODE = 24;
    public static final String SYNCH_TYPE = "synch_type";
    public static final String CLOSE_SCREEN_ON_FINISH = "close_screen_on_finish";
    /**
     * Values of the CLOSE_SCREEN_ON_FINISH extra; a caller that omits it gets 0, so the screen
     * stays open until the user closes it.
     */
    private static final int CLOSE_SCREEN_NEVER = 0;
    private static final int CLOSE_SCREEN_ALWAYS = 1;
    private static final int CLOSE_SCREEN_ON_SUCCESS = 2;

    public static final String IS_SYNCH_AFTER_LOGIN = "is_synch_after_login";

    private TextView techInfo;
    private TextView systemInfo;
    private Button actionButton;
    private ProgressBar synchProgress;
    /**
     * When synchSuccess and synchError are both false a run is still in progress, so the back key
     * and action button ask before breaking it instead of leaving straight away.
     */
    private boolean synchSuccess = false;
    private boolean synchError = false;
    /**
     * Cleared once the user decides to leave; synchronizationResult then only dismisses the
     * waiting dialog and finishes instead of showing the result.
     */
    private boolean isWorking = true;
    private SynchronizationTask synchTask;
    /**
     * Passed unchanged to SynchronizationTask and to the external sync launcher; type 3 is used
     * for the file download started from the update question.
     */
    private int synchType;
    private boolean isFirstSynch = false;
    private boolean isSynchAfterLogin = false;
    /**
     * Forwarded as the make_data_rebuild extra; onCreate turns it off for sync type 1.
     */
    private boolean isRebuildNeeded = true;
    private boolean isScheduledSync = false;
    /**
     * One of the CLOSE_SCREEN_* values, read from the intent with 0 as the default.
     */
    private Integer closeScreenWhenSyncFinished;
    /**
     * Shown while a cancelled task winds down; synchronizationResult dismisses it and finishes the
     * screen when the task reports in.
     */
    private ProgressDialog finishingSynchDialog = null;
    private Boolean synchExternalApp = true;
    private Boolean updateApps = true;
    /**
     * Set by the update and install dialogs so that isSafeToCloseScreen keeps the screen open
     * while they wait for an answer.
     */
    private Boolean blockScreenClosing = false;

    private final static String EMPTY_VALUE = "";
    public final static String IS_SCHEDULED_SYNC = "synch_exchange_screen_is_scheduled_sync";
    public final static String SYNCH_EXTERNAL_APP = "synch_external_app";
    public final static String UPDATE_APPS = "update_apps";

    private static final String SFA_TECHNICAL_MESSAGE = "sfaTechnicalMessage";

    /**
     * Extra keys shared with the screen launched in the app named by bp2AppPackage; onCreate reads
     * the same keys, so this class both sends and receives the hand-off extras.
     */
    private static final String SYNCHRONIZATION_BP2_BY_SFA = "synchronizationBp2BySfa";
    private static final String IS_UPDATE_APP_AVAILABLE = "isUpdateAppAvailable";
    private static final String BP2_SYNCHRONIZE_SUCCESS = "bp2SynchronizeSuccess";
    /**
     * Fully qualified name of this very class, used as the component class inside the other
     * package.
     */
    private static final String BP2_SYNCH_EXCHANGE_SCREEN_PACKAGE_NAME = "pl.sellero.sfa.screens.SynchExchangeScreen";

    public static final String IS_SYNCHRONIZE_END_DAY_OF_WORK = "isSynchronizeEndDayOfWork";
    public static final String IS_FIRST_START = "is_first_start";
    public static final String IS_FIRST_SYNCH = "is_first_synch";

    /**
     * Kept so startSynchronizeBp2BySfa can dismiss it if launching the other app fails.
     */
    private AlertDialog synchronizeBp2AlertDialog;
    private String bp2AppPackage;
    private boolean synchronizeBp2BySfa;
    private boolean isSynchronizeEndOfWorkDay;
    private boolean isUpdateAppAvailable;
    private boolean bp2SynchronizeSuccess;
    /**
     * Collects every technical line followed by a newline, so the whole log can be sent to the
     * other app as one string.
     */
    private StringBuilder technicalMessage;

    /**
     * Lifecycle event. Initializes the screen.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        final String PROCESS_SYNCHRONIZATION = getString(R.string.app_name)
                + " - " + getString(R.string.sync_screen_title);

        getSupportActionBar().setTitle(PROCESS_SYNCHRONIZATION);

        // Lets the screen appear over the lock screen, wake the display and stay lit while a sync
        // runs; onDestroy clears the same flags.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.synch_exchange);

        // Must exist before any listener callback, since messageTechnical appends to it.
        technicalMessage = new StringBuilder();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
        }
        synchronizeBp2BySfa = getIntent().getBooleanExtra(SYNCHRONIZATION_BP2_BY_SFA, false);
        isUpdateAppAvailable = getIntent().getBooleanExtra(IS_UPDATE_APP_AVAILABLE, false);
        bp2SynchronizeSuccess = getIntent().getBooleanExtra(BP2_SYNCHRONIZE_SUCCESS, false);
        isSynchronizeEndOfWorkDay = getIntent().getBooleanExtra(IS_SYNCHRONIZE_END_DAY_OF_WORK, false);

        isFirstSynch = getIntent().getBooleanExtra(IS_FIRST_SYNCH, false);
        isSynchAfterLogin = getIntent().getBooleanExtra(IS_SYNCH_AFTER_LOGIN, false);

        closeScreenWhenSyncFinished = getIntent().getIntExtra(CLOSE_SCREEN_ON_FINISH, 0);
        // These two extras are ints, not booleans; only the value 1, which is also the default,
        // enables syncing or updating the external apps.
        synchExternalApp = getIntent().getIntExtra(SYNCH_EXTERNAL_APP, 1) == 1;
        updateApps = getIntent().getIntExtra(UPDATE_APPS, 1) == 1;
        techInfo = (TextView) findViewById(R.id.synchExchangeTechInfoTextView);
        techInfo.setMovementMethod(new ScrollingMovementMethod());
        systemInfo = (TextView) findViewById(R.id.synchExchangeSystemInfoTextView);

        synchProgress = (ProgressBar) findViewById(R.id.synchExchangeProgressBar);

        synchProgress.setMax(100);
        synchProgress.setProgress(0);

        actionButton = (Button) findViewById(R.id.synchExchangeActionButton);
        actionButton.setOnClickListener(this);
        // Sync type 1 skips the data rebuild on MainScreen.
        synchType = getIntent().getIntExtra(SYNCH_TYPE, 0);
        if(synchType == 1) {
            isRebuildNeeded = false;
        }
        isScheduledSync = getIntent().getBooleanExtra(IS_SCHEDULED_SYNC, false);
        // The package name may be empty; synchronizeBp2App checks for that before any hand-off.
        bp2AppPackage = Bp2AppPackageReader.getBp2AppPackage(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // IS_FIRST_START is written back into the activity's intent as false, so later onStart
        // calls, for example when the installer or another activity returns, don't start the work
        // again. This first branch runs when the screen was opened with SYNCHRONIZATION_BP2_BY_SFA
        // set: it shows the passed technical log, marks success without running a task, and either
        // warns that the other sync failed or goes on with the normal success handling.
        if (synchronizeBp2BySfa && getIntent().getBooleanExtra(IS_FIRST_START, true)) {
            getIntent().putExtra(IS_FIRST_START, false);
            isSynchAfterLogin = true;
            techInfo.setText(getTechnicalMessage());

            setSynchronizeSuccess();
            if (!bp2SynchronizeSuccess) {
                showNotSuccessfulSynchronizeBp2AppAlertDialog();
            } else {
                synchronizeResultOk(isUpdateAppAvailable);
            }
        } else if (getIntent().getBooleanExtra(IS_FIRST_START, true)) {
            Bpower2Logs.Companion.i(SynchExchangeScreen.class.getSimpleName(), "onStart() - synch start");
            getIntent().putExtra(IS_FIRST_START, false);
            // Both permission checks must pass here; if either has to ask the user,
            // onRequestPermissionsResult restarts startSynchronization from the matching request
            // code.
            if (PermissionManager.checkExternalStoragePermission(this, REQST_EXTERNAL_STORAGE_FOR_SYNCH)
                    && PermissionManager.checkPhoneStatePermission(this, PermissionManager.REQUEST_PHONE_STATE_PERMISSION)) {
                startSynchronization();
            }
        }
    }

    /**
     * Opened after a successful end-of-workday sync; the extra tells MainScreen the sync was for
     * the end of the day.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, MainScreen.class);
        intent.putExtra(IS_SYNCHRONIZE_END_DAY_OF_WORK, true);
        startActivity(intent);
    }

    /**
     * Drops the last character, which is the newline messageTechnical appends after every line,
     * e.g. "a\nb\n" gives "a\nb"; a missing extra or the literal text "null" yields an empty
     * string.
     */
    private String getTechnicalMessage() {
        String technicalMessage = getIntent().getStringExtra(SFA_TECHNICAL_MESSAGE);
        return technicalMessage != null && !technicalMessage.equals("null") ?
                technicalMessage.substring(0, technicalMessage.length() - 1) : EMPTY_VALUE;
    }

    /**
     * First syncs and syncs after login go through the subordinate check in sendRmsRequest, which
     * starts the task itself once the user is settled; all other syncs start the task directly.
     */
    private void startSynchronization() {
        if (isFirstSynch || isSynchAfterLogin) {
            sendRmsRequest();
        } else {
            startSyncTask(synchType);
        }
    }

    /**
     * Starts synchronization task (generic for synchronization and ftp download)
     */
    private void startSyncTask(int type) {
        // The screen is the task's listener, so progress, messages and the final result arrive
        // through messageInfo, messageTechnical, setCurrentProgress and synchronizationResult.
        // Each call creates a new task and replaces the reference that closeScreen and exitScreen
        // cancel.
        Bpower2Logs.Companion.i(SynchExchangeScreen.class.getSimpleName(), "startSyncTask");

        synchTask = new SynchronizationTask(getApplicationContext(), this, type);
        synchTask.execute();
    }

    private void initBpowerSynchronization(int synchType) {
        Bpower2Logs.Companion.i(SynchExchangeScreen.class.getSimpleName(), "Launch bpower2 synchronization");
        Bpower2Utils.startBpowerSynchronization(this, synchType);
    }

    @Override
    protected void onDestroy() {
        // Removes the window flags added in onCreate before the activity goes away.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // While a run is active the button asks whether to break the sync; after success or error
        // it leaves through exitScreen.
        if (v == actionButton) {
            if (!synchSuccess && !synchError) {
                showBreakSynchQuestionDialog();
            } else {
                isWorking = false;
                exitScreen();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back mirrors the action button and returns true, so the default back handling never
        // finishes the activity while a sync runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!synchSuccess && !synchError) {
                showBreakSynchQuestionDialog();
            } else {
                isWorking = false;
                exitScreen();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void reloadDataFromDb() {
        // Reloads the main structure in the background and then finishes. If registry value
        // new_objects_show_info_after_synch is 1 and new items came in, the notice dialog is shown
        // first and finishing waits until it closes.
        new MainStructureTask(this, (task) -> {
            if (SysRegistryUtils.getInstance()
                    .getRegistryValue("new_objects_show_info_after_synch", 0) == 1) {
                if (SyncNoticeManager.getInstance().areNewItems()) {
                    SyncNoticeDlg methodSyncNoticeDlg = new SyncNoticeDlg(this,
                            false, this::finish);
                    methodSyncNoticeDlg.show();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }).execute(0);
    }

    /**
     * Closes the screen and terminates synchronization task.
     */
    private void closeScreen() {
        // After an error only finish runs; otherwise a waiting dialog is shown and the task is
        // asked to cancel before the activity finishes.
        if (!synchError) {
            finishingSynchDialog = ProgressDialog.show(SynchExchangeScreen.this, EMPTY_VALUE,
                    getString(R.string.wait_for_synchronization_to_end), true);

            synchTask.cancel(true);
        }
        finish();
    }

    /**
     * Handles leaving a scheduled sync that did not succeed. Registry autosync_mode 1 counts
     * visits and any other value uses repeating alarms; each mode has its own check for too many
     * missed runs and its own reset.
     */
    private void processScheduledSyncFailure() {
        final SysRegistryUtils sysRegistryUtils = SysRegistryUtils.getInstance();
        final int timerMode = sysRegistryUtils.getRegistryValue("autosync_mode", 0);

        final boolean reachedMaxNoSynchRepeats;
        final SynchronizationSchedule.NoSyncReasonSavedListener afterSaveAction;

        if (timerMode == 1) {
            reachedMaxNoSynchRepeats = !VisitSynchronization.checkVisitSyncCounter(this);
            afterSaveAction = () -> {
                VisitSynchronization.resetVisitCounter();
                closeScreen();
            };
        } else {
            reachedMaxNoSynchRepeats = SynchronizationSchedule.isMaxRepeat();
            afterSaveAction = () -> {
                SynchronizationAlarmManager.resetAlarms();
                closeScreen();
            };
        }

        // At the limit the user must give a reason for not syncing, and only after it is saved is
        // the counter or alarm reset and the screen closed; below the limit the next repeat is
        // scheduled and the screen finishes.
        if (reachedMaxNoSynchRepeats) {
            SynchronizationSchedule.showSyncReasonDlg(this, afterSaveAction);
        } else {
            SynchronizationSchedule.setupNextRepeatingAlarm(this);
            finish();
        }
    }

    /**
     * Closes the screen and terminates synchronization task.
     */
    private void exitScreen() {
        // Order matters. A success first resets the visit counter or alarms so the schedule
        // restarts, and a scheduled success reloads data and returns RESULT_OK. A scheduled
        // failure goes to processScheduledSyncFailure. For other runs, MainScreen may be opened,
        // the caller gets RESULT_OK with make_data_rebuild or RESULT_CANCELED, and a still-running
        // task is cancelled behind a waiting dialog so that synchronizationResult finishes the
        // screen once the task stops.
        if (synchSuccess) {
            SyncNoticeManager.getInstance().setHasDataToShow(true);
            final SysRegistryUtils sysRegistryUtils = SysRegistryUtils.getInstance();
            final int timerMode = sysRegistryUtils.getRegistryValue("autosync_mode", 0);
            System.err.println("test timermode " + timerMode);
            if(timerMode == 1) {
                VisitSynchronization.resetVisitCounter();
            } else {
                SynchronizationAlarmManager.resetAlarms();
            }
            // setResult after reloadDataFromDb still takes effect, because finishing waits for the
            // background reload.
            if (isScheduledSync) {
                reloadDataFromDb();
                setResult(RESULT_OK, new Intent());
                return;
            }
        }
        if (isScheduledSync) {
            processScheduledSyncFailure();
            return;
        }
        // After login MainScreen is opened even when the sync failed or was broken off.
        if ((synchSuccess && isFirstSynch) || isSynchAfterLogin) {
            final Intent mainScreenIntent = new Intent(this, MainScreen.class);
            mainScreenIntent.putExtra("make_data_rebuild", isRebuildNeeded);
            mainScreenIntent.putExtra(IS_FIRST_SYNCH, isFirstSynch);
            startActivity(mainScreenIntent);
        }
        if (synchSuccess) {
            final Intent intent = new Intent();
            intent.putExtra("make_data_rebuild", isRebuildNeeded);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        if (!synchSuccess && !synchError) {
            finishingSynchDialog = ProgressDialog.show(SynchExchangeScreen.this, EMPTY_VALUE,
                    getString(R.string.wait_for_synchronization_to_end), true);
            // With no task, e.g. while the subordinate request is still pending, nothing will call
            // back, so the screen finishes here.
            if (synchTask != null) {
                synchTask.cancel(true);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /* (non-Javadoc)
     * @see pl.sellero.sfa.system.SynchronizationTaskListener#messageInfo(java.lang.String)
     */
    @Override
    public void messageInfo(String message) {
        // Shows only the latest status line, replacing the previous one.
        systemInfo.setText(message);
    }

    /* (non-Javadoc)
     * @see pl.sellero.sfa.system.SynchronizationTaskListener#messageTechnical(java.lang.String)
     */
    @Override
    public void messageTechnical(String message) {
        // Lines are joined with newlines on screen; the same text is also kept in
        // technicalMessage, with a newline after each line, for the hand-off intent.
        String oldMessage = techInfo.getText().toString();
        if (!oldMessage.equals(EMPTY_VALUE)) {
            oldMessage += "\n";
        }
        techInfo.setText(oldMessage + message);
        technicalMessage.append(message).append("\n");
    }

    /* (non-Javadoc)
     * @see pl.sellero.sfa.system.SynchronizationTaskListener#synchronizationResult(int, java.util.Vector, boolean)
     */
    @Override
    public void synchronizationResult(int result, Vector<String> feedbackMessagesEntries, boolean showMessageFromSync) {
        // The outcome is saved to private preferences first, so it is recorded even when the user
        // already chose to leave. A result of 0 means success; any other value is treated as a
        // failure.
        final SharedPreferences prefs = getSharedPreferences(
                "synchronization_preferences_name", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("last_sync_result_pref_id", result == 0);
        editor.apply();
        if (isWorking) {
            if (result == 0) {
                boolean isUpdateAppAvailable = false;
                if (feedbackMessagesEntries != null) {
                    // An update is offered only when the task returned at least one feedback entry
                    // and the UPDATE_APPS extra enables updating; a null vector means no update.
                    isUpdateAppAvailable = feedbackMessagesEntries.size() > 0 && isUpdateAvailable();
                }
                setSynchronizeSuccess();
                // When the other app's installed version is recent enough, that app is opened to
                // take over, and synchronizeResultOk runs here only if the launch fails. Otherwise
                // its sync is started through Bpower2Utils, if enabled, and the result is handled
                // here. Both hand-offs are skipped when showMessageFromSync is true.
                if (synchronizeBp2ByOpenBp2App() && !showMessageFromSync) {
                    startSynchronizeBp2BySfa(isUpdateAppAvailable);
                } else {
                    if (synchronizeBp2App() && !showMessageFromSync) {
                        initBpowerSynchronization(synchType);
                    }
                    synchronizeResultOk(isUpdateAppAvailable);
                }
            } else {
                synchProgress.setIndeterminate(false);
                synchProgress.setProgress(0);
                systemInfo.setText(R.string.synch_m_i_result_failed);
                actionButton.setText(R.string.button_close_label);

                synchError = true;
                // Only CLOSE_SCREEN_ALWAYS closes after a failure; CLOSE_SCREEN_ON_SUCCESS leaves
                // the error on screen.
                if (closeScreenWhenSyncFinished == CLOSE_SCREEN_ALWAYS) {
                    closeScreen();
                }
            }
        } else {
            // The user already chose to leave: the waiting dialog from exitScreen or closeScreen
            // is dismissed and the screen finishes, unless it is already finishing.
            if (finishingSynchDialog != null && !isFinishing()) {
                finishingSynchDialog.dismiss();
                finish();
            }
        }
    }

    /**
     * The parameter carries the update-available flag from synchronizationResult into the launch
     * intent. The dialog can't be cancelled, and its only button launches the other app again and
     * reopens the same dialog, so this screen stays behind it.
     */
    private void showSynchronizeBp2AppAlertDialog(final boolean showMessageFromSync) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.synchronize_bp2_is_in_progress_label))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok_label), (dialog, id) -> {
                    startActivity(getSynchronizeBp2Intent(showMessageFromSync));
                    showSynchronizeBp2AppAlertDialog(showMessageFromSync);
                });
        synchronizeBp2AlertDialog = builder.create();
        synchronizeBp2AlertDialog.show();

    }

    /**
     * Shown on the return trip when the other app reports a failed sync; the local sync already
     * succeeded, so OK continues with the normal success handling.
     */
    private void showNotSuccessfulSynchronizeBp2AppAlertDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.not_successfully_synchronize_bp2_app))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok_label), (dialog, id) -> {
                    synchronizeResultOk(isUpdateAppAvailable);
                    dialog.cancel();
                });
        builder.create().show();
    }

    /**
     * All four must hold: registry synch_bpower2_after_standard_synch is 1, the SYNCH_EXTERNAL_APP
     * extra allows it, this screen was not itself opened with SYNCHRONIZATION_BP2_BY_SFA, and a
     * package name was found.
     */
    private boolean synchronizeBp2App() {
        return SysRegistryUtils.getInstance().getRegistryValue("synch_bpower2_after_standard_synch", 0) == 1
                && isExternalAppSynchAvailable() && !synchronizeBp2BySfa && !bp2AppPackage.isEmpty();
    }

    /**
     * Adds the version check on top of synchronizeBp2App; it selects the hand-off that launches
     * the other app instead of the Bpower2Utils route.
     */
    private boolean synchronizeBp2ByOpenBp2App() {
        return synchronizeBp2App() && !synchronizeBp2BySfa && isVersionOfBp2AppAppropriate();
    }

    /**
     * Compares the registry's required version with the installed versionName as artifact versions
     * and returns true when required <= installed. For example, required 2.3 and installed 2.10
     * gives true, because the parts are compared as numbers, not text. A package that is not
     * installed gives false.
     */
    private boolean isVersionOfBp2AppAppropriate() {
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(bp2AppPackage, 0);
            final String version = SysRegistryUtils.getInstance().getStringRegistryValue("bpower2_application_required_version", EMPTY_VALUE);
            final DefaultArtifactVersion minVersion = new DefaultArtifactVersion(version);
            final DefaultArtifactVersion maxVersion = new DefaultArtifactVersion(packageInfo.versionName);
            return minVersion.compareTo(maxVersion) < 0 || minVersion.compareTo(maxVersion) == 0;
        } catch (PackageManager.NameNotFoundException e){
            Bpower2Logs.Companion.i(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * The blocking dialog is shown before the launch; if the launch throws, e.g. because the
     * component is missing, the dialog is dismissed and the normal success handling runs here
     * instead.
     */
    private void startSynchronizeBp2BySfa(final boolean showMessageFromSync) {
        showSynchronizeBp2AppAlertDialog(showMessageFromSync);
        try {
            startActivity(getSynchronizeBp2Intent(showMessageFromSync));
        } catch (Exception e) {
            synchronizeResultOk(showMessageFromSync);
            synchronizeBp2AlertDialog.dismiss();
            Bpower2Logs.Companion.e(TAG, e.getMessage());
        }
    }

    /**
     * Targets the component named by bp2AppPackage and this class's name. It carries the hand-off
     * extras: the sync flag, the update flag, the collected technical log and the end-of-workday
     * flag from this screen's own intent. FLAG_ACTIVITY_NEW_TASK is needed because the target
     * belongs to another package.
     */
    private Intent getSynchronizeBp2Intent(final boolean showMessageFromSync) {
        final Intent launchIntent = new Intent("android.intent.action.MAIN", null);
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        launchIntent.setComponent(new ComponentName(bp2AppPackage, BP2_SYNCH_EXCHANGE_SCREEN_PACKAGE_NAME));
        launchIntent.putExtra(SYNCHRONIZATION_BP2_BY_SFA, true);
        launchIntent.putExtra(IS_UPDATE_APP_AVAILABLE, showMessageFromSync);
        launchIntent.putExtra(SFA_TECHNICAL_MESSAGE, technicalMessage.toString());
        launchIntent.putExtra(IS_SYNCHRONIZE_END_DAY_OF_WORK, getIntent().getBooleanExtra(IS_SYNCHRONIZE_END_DAY_OF_WORK, false));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return launchIntent;
    }

    /**
     * Fills the bar, shows success and switches the button to OK; setting synchSuccess makes
     * leaving go through exitScreen without the break question.
     */
    private void setSynchronizeSuccess() {
        synchProgress.setIndeterminate(false);
        synchProgress.setProgress(synchProgress.getMax());
        systemInfo.setText(R.string.synch_m_i_result_success);
        actionButton.setText(R.string.button_ok_label);
        synchSuccess = true;
    }

    /**
     * An update found in this sync asks whether to download it. Otherwise an install prompt
     * appears only if an earlier download left an update flag set and updating is allowed. Either
     * dialog sets blockScreenClosing before the close check below, so an auto-closing screen stays
     * open for the answer.
     */
    private void synchronizeResultOk(boolean isUpdateAppAvailable) {
        if (isUpdateAppAvailable) {
            showUpdateQuestionDialog();
        } else {
            final SFAPersistence persistence = SFARuntime.getInstance().getSfaPersistence();
            if ((persistence.getRedfuxUpdateStatus() ||
                    persistence.getBpower2UpdateStatus() ||
                    persistence.getDevMonUpdateStatus()) &&
                    isUpdateAvailable()) {
                showInstallMessageDialog();
            }
        }

        // End-of-workday syncs also open MainScreen, whatever the close decision is.
        if (isSynchronizeEndOfWorkDay) {
            openMainScreen();
        }

        if (isSafeToCloseScreen()) {
            closeScreen();
        }
    }


    /**
     * True for CLOSE_SCREEN_ALWAYS or CLOSE_SCREEN_ON_SUCCESS unless a dialog set
     * blockScreenClosing; CLOSE_SCREEN_NEVER, the default, keeps the screen open.
     */
    private boolean isSafeToCloseScreen() {
        return (closeScreenWhenSyncFinished == CLOSE_SCREEN_ALWAYS || closeScreenWhenSyncFinished == CLOSE_SCREEN_ON_SUCCESS) && !blockScreenClosing;
    }

    private boolean isExternalAppSynchAvailable() {
        return synchExternalApp;
    }

    private boolean isUpdateAvailable() {
        return updateApps;
    }

    /* (non-Javadoc)
     * @see pl.sellero.sfa.system.SynchronizationTaskListener#setCurrentProgress(int, int)
     */
    @Override
    public void setCurrentProgress(int maxValue, int currentValue) {
        // Converts the task's counts to a percentage for the 0..100 bar, e.g. 37 of 50 gives 0.74
        // * 100 = 74; the cast truncates, so 1 of 3 gives 33. Any exception from updating the bar
        // is logged and dropped.
        int progress = (int) (((float) currentValue / maxValue) * 100);
        try {
            synchProgress.setIndeterminate(false);
            synchProgress.setProgress(progress);
        } catch (Exception ex) {
            Bpower2Logs.Companion.e(SynchExchangeScreen.class.getSimpleName(), ex.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see pl.sellero.sfa.system.SynchronizationTaskListener#setIndeterminateProgress(boolean)
     */
    @Override
    public void setIndeterminateProgress(boolean isIndeterminate) {
        synchProgress.setIndeterminate(isIndeterminate);
    }

    /**
     * Starts ftp download If there is no external permissions then the permission is requested
     * from user.
     */
    private void startFtpDownload() {
        // Clearing synchSuccess makes the back key and button ask before breaking the download;
        // type 3 runs the download through the same task and callbacks. If storage permission must
        // be requested first, onRequestPermissionsResult starts the download later.
        synchSuccess = false;
        actionButton.setText(R.string.button_cancel_label);
        if (PermissionManager.checkExternalStoragePermission(this, REQST_EXTERNAL_STORAGE_FOR_FTP)) {
            startSyncTask(3);
        }
    }

    /**
     * Installs new application version.
     */
    private void startAppInstall() {

        // All three update checks run regardless of each other's result, each opening an installer
        // for its flagged apk. Only the "SFA" update matters afterwards: its stored version file
        // entry is cleared and RESULT_CANCELED is set.
        boolean redfuxUpdating = updateRedFux();
        updateBpower2();
        updateDevMon();

        if (redfuxUpdating) {
            SFARuntime.getInstance().getSfaPersistence().setString("redfux_new_app_version_file", EMPTY_VALUE);
            setResult(RESULT_CANCELED);
        }
    }

    private boolean updateBpower2() {
        try {
            boolean isBpower2AppUpdate = false;
            // Unlike the other two updates, this one catches any exception from the install, logs
            // it and returns false.
            if (SFARuntime.getInstance().getSfaPersistence().getBpower2UpdateStatus()) {
                installApk("Bpower2");
                isBpower2AppUpdate = true;
            }
            return isBpower2AppUpdate;
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "An error occurred while Bpower2 app update.\n" + e.getMessage());
            return false;
        }
    }

    private boolean updateRedFux() {
        // The persisted update flag decides whether this apk is handed to the installer; true
        // means an installer was launched.
        if (SFARuntime.getInstance().getSfaPersistence().getRedfuxUpdateStatus()) {
            installApk("SFA");
            return true;
        }
        return false;
    }

    private boolean updateDevMon() {
        // The persisted update flag decides whether this apk is handed to the installer; true
        // means an installer was launched.
        if (SFARuntime.getInstance().getSfaPersistence().getDevMonUpdateStatus()) {
            installApk("DevMon");
            return true;
        }
        return false;
    }

    private void installApk(String appName) {
        // The apk is expected at SFA/<appName>.apk under external storage, e.g.
        // installApk("DevMon") opens SFA/DevMon.apk.
        final String apkPath = Environment.getExternalStorageDirectory().getPath() + "/SFA/";
        final String apkFileName = apkPath + appName + ".apk";
        final File rmsUpdateFile = new File(apkFileName);
        final Intent intent;
        // From Android N on, file URIs may not be passed to other apps, so a FileProvider content
        // URI with read permission is used; older versions use a plain file URI with the package
        // MIME type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(this, "pl.sellero.sfa.provider", rmsUpdateFile);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setData(contentUri);
        } else {
            Uri installerUri = Uri.fromFile(rmsUpdateFile);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(installerUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(intent);
        // The flag is cleared as soon as the installer opens, not after the install succeeds, so
        // the same prompt won't come back on the next sync.
        SFARuntime.getInstance().getSfaPersistence().setApkUpdateStatus(appName, false);
    }

    /**
     * Shows the question if new application should be installed.
     */
    private void showUpdateQuestionDialog() {
        // Yes starts the file download of the new versions; No only closes the dialog and leaves
        // the screen open, since blockScreenClosing stays set.
        blockScreenClosing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_new_versions_available)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_yes_label),
                        (dialog, id) -> {
                            dialog.cancel();
                            startFtpDownload();
                        })
                .setNegativeButton(getString(R.string.button_no_label),
                        (dialog, id) -> dialog.cancel());
        builder.create().show();
    }

    /**
     * Shows message about new application version.
     */
    private void showInstallMessageDialog() {
        // OK launches an installer for each flagged apk. The dialog is shown only if the activity
        // is not destroyed, since this call can arrive after the screen is gone.
        blockScreenClosing = true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_new_app_version_install)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok_label),
                        (dialog, id) -> {
                            dialog.cancel();
                            startAppInstall();
                        });
        final AlertDialog alertDialog = builder.create();
        if (!isDestroyed()) {
            alertDialog.show();
        }
    }

    /**
     * Shows the question if synchronization should be broken
     */
    private void showBreakSynchQuestionDialog() {
        // Yes marks the screen as no longer working and leaves through exitScreen, which cancels a
        // running task; No keeps waiting.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_synch_break_question)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_yes_label),
                        (dialog, id) -> {
                            dialog.cancel();
                            isWorking = false;
                            exitScreen();
                        })
                .setNegativeButton(getString(R.string.button_no_label),
                        (dialog, id) -> dialog.cancel());
        builder.create().show();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. A granted storage request for sync goes on to
        // the phone-state check, and a granted phone-state request starts the sync. Any denial
        // finishes the screen, except for code 24, which is ignored.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_BPOWER2_PERMISSION_CODE:
                    Bpower2Utils.startBpowerSynchronization(this, synchType);
                    break;
                case REQST_EXTERNAL_STORAGE_FOR_SYNCH: {
                    if (PermissionManager.checkPhoneStatePermission(this, PermissionManager.REQUEST_PHONE_STATE_PERMISSION)) {
                        startSynchronization();
                    }
                    break;
                }
                case PermissionManager.REQUEST_PHONE_STATE_PERMISSION: {
                    startSynchronization();
                    break;
                }
                case REQST_EXTERNAL_STORAGE_FOR_FTP: {
                    // start the download do not ask for new permission again
                    startSyncTask(3);
                    break;
                }
            }
        } else {
            if (requestCode != REQUEST_BPOWER2_PERMISSION_CODE) {
                finish();
            }
        }
    }

    /**
     * DialogFactory builds a yes/no dialog; BUTTON1 leads to the subordinate list, and any other
     * answer syncs as the current user.
     */
    private void showChangeRmsUserQuestion(final RmsItem rmsItem) {
        final AlertDialog dlg = DialogFactory
                .getYesNoAlertDialog(
                        this,
                        getString(R.string.change_rms_user_question),
                        1, (dialog, whichButton) -> {
                            if (whichButton == DialogInterface.BUTTON1) {
                                showRmsSelection(rmsItem);
                            } else {
                                startSyncTask(synchType);
                            }
                        });
        dlg.show();
    }

    private void sendRmsRequest() {
        // Spins the bar while waiting for the server.
        setIndeterminateProgress(true);
        RmsInterface service = null;
        // An exception while building the Retrofit client leaves service null, which ends in the
        // data-error message below.
        try {
            service = RetrofitCreator.createRetrofit().create(RmsInterface.class);
        } catch (Exception e) {
        }

        if (service != null) {
            final Map<String, String> serverParamMap = prepareServerParamMap();
            serverParamMap.put("rms_action", GET_RMS_LIST_ACTION);
            // Asks with action get_rms_list plus the stored login parameters; the answer arrives
            // later in the callback, so nothing after enqueue may depend on it.
            Call<RmsItem> call = service.subordinateList(serverParamMap);
            call.enqueue(new Callback<RmsItem>() {

                @Override
                public void onResponse(Call<RmsItem> call, Response<RmsItem> response) {
                    RmsItem rmsItem = response.body();
                    if (rmsItem != null) {
                        // Result 1 means the list is valid; any other code is shown after the
                        // error prefix. An empty body is not treated as an error: the normal sync
                        // runs.
                        if (rmsItem.getResult() == 1) {
                            checkRms(rmsItem);
                        } else {
                            showSyncFailure(getString(R.string.synch_error_message_prefix)
                                    + " "
                                    + rmsItem.getResult());
                        }
                    } else {
                        startSyncTask(synchType);
                    }
                }

                @Override
                public void onFailure(Call<RmsItem> call, Throwable t) {
                    Bpower2Logs.Companion.e(SynchExchangeScreen.class.getSimpleName(), t.getMessage() + " Sync failure");
                    showSyncFailure(getString(R.string.synch_m_t_net_error));
                }
            });
        } else {
            showSyncFailure(getString(R.string.synch_data_error));
        }
    }

    /**
     * Shows a failed state without starting a task; setting synchError lets the button or back key
     * leave right away.
     */
    private void showSyncFailure(final String errorMessage) {
        stopSyncBar();
        messageTechnical(errorMessage);

        synchError = true;
        systemInfo.setText(R.string.synch_m_i_result_failed);
        actionButton.setText(R.string.button_close_label);
    }

    public void checkRms(RmsItem rmsItem) {
        // dont show the dialog if not a rms user
        System.err.println("test checkRms isRms " + rmsItem.isIsRms());
        // Users without RMS rights sync directly. On a first sync the subordinate list opens at
        // once; otherwise the user is first asked whether to change the user.
        if (rmsItem.isIsRms()) {
            if (isFirstSynch) {
                showRmsSelection(rmsItem);
            } else {
                showChangeRmsUserQuestion(rmsItem);
            }
        } else {
            startSyncTask(synchType);
        }
    }

    private void showRmsSelection(RmsItem rmsItem) {
        // The picked rep id and the RMS id go to sendWorkOnBehalfRequest.
        Bpower2Logs.Companion.i(SynchExchangeScreen.class.getSimpleName(), "replist size "
                + rmsItem.getSubordinateList().getRepItems().size() + " repId " + rmsItem.getRmsId());
        final RmsDialog rmsDialog = new RmsDialog(rmsItem, this, SynchExchangeScreen.this::sendWorkOnBehalfRequest);
        rmsDialog.show();
    }

    private void sendWorkOnBehalfRequest(final int repId, final int rmsId) {
        // Sends the choice with action set_work_on_behalf, the rep id as kosid and the RMS id as
        // rmsid. Only a body whose flag is true counts as accepted; any other reply shows error
        // 110.
        Bpower2Logs.Companion.i(SynchExchangeScreen.class.getSimpleName(), "sendWorkOnBehalfRequest");
        final Map<String, String> serverParamMap = prepareServerParamMap();
        serverParamMap.put("rms_action", SET_WORK_ON_BEHALF_ACTION);
        serverParamMap.put("kosid", "" + repId);
        serverParamMap.put("rmsid", "" + rmsId);

        RmsInterface service = RetrofitCreator.createRetrofit().create(RmsInterface.class);
        Call<WorkOnBehalfPojo> call = service.workOnBehalf(serverParamMap);
        call.enqueue(new Callback<WorkOnBehalfPojo>() {

            @Override
            public void onResponse(Call<WorkOnBehalfPojo> call, Response<WorkOnBehalfPojo> response) {
                WorkOnBehalfPojo workOnBehalfRes = response.body();
                if (workOnBehalfRes != null && workOnBehalfRes.isWorkOnBehalfRes()) {
                    // The choice is stored so RmsDialog can preselect it next time. When switching
                    // users after an earlier sync, the local database and user data are wiped
                    // first.
                    SFARuntime.getInstance().getSfaPersistence().setInt("rms_selected_user", repId);
                    if (!isFirstSynch) {
                        cleanDatabase();
                    }
                    startSyncTask(synchType);
                } else {
                    showSyncFailure(getString(R.string.synch_error_message_prefix)
                            + " 110");
                }
            }

            @Override
            public void onFailure(Call<WorkOnBehalfPojo> call, Throwable t) {
                showSyncFailure(getString(R.string.synch_m_t_net_error));
            }
        });
    }

    /**
     * Deletes the sfa_db file under SfaDatabase.DATABASE_PATH and clears stored per-user data. It
     * then treats the following run as a first sync, which also changes the MainScreen extras and
     * the RmsDialog preselection.
     */
    private void cleanDatabase() {
        String dbName = SfaDatabase.DATABASE_PATH
                + "sfa_db";
        File db = new File(dbName);
        boolean removed = db.delete();
        System.err.println("db removed " + removed);
        SFARuntime.getInstance().getSfaPersistence().clearKosData();
        isFirstSynch = true;
    }

    /**
     * Each server call carries the stored publication name, remote name, login and password, each
     * empty when nothing is stored. A fresh map is returned on every call so callers can add their
     * own action keys.
     */
    private Map<String, String> prepareServerParamMap() {
        Map<String, String> serverParamMap = new HashMap<>();
        serverParamMap.put("publication_name",
                SFARuntime.getInstance().getSfaPersistence().getString("publication_name", EMPTY_VALUE));

        serverParamMap.put("remote_name",
                SFARuntime.getInstance().getSfaPersistence().getString("remote_name", EMPTY_VALUE));

        serverParamMap.put("user_name",
                SFARuntime.getInstance().getSfaPersistence().getString("login", EMPTY_VALUE));

        serverParamMap.put("user_pass",
                SFARuntime.getInstance().getSfaPersistence().getString("password", EMPTY_VALUE));
        return serverParamMap;
    }

    /**
     * Callback from RmsDialog with the chosen rep id and the RMS id of the list.
     */
    public interface SubordinateSelectionListener {
        void onSubordinateSelected(int repId, int rmsId);
    }

    /**
     * An inner class, so it reads isFirstSynch and calls startSyncTask and showSyncFailure of the
     * enclosing screen directly.
     */
    private class RmsDialog {
        private SubordinateSelectionListener listener;
        private RmsItem rmsItem;
        private Context ctx;

        public RmsDialog(RmsItem rmsItem, Context ctx,
                         SubordinateSelectionListener listener) {
            super();
            this.listener = listener;
            this.rmsItem = rmsItem;
            this.ctx = ctx;
        }

        public void show() {
            // On later syncs the index of the previously chosen rep is preselected; -1 means
            // nothing is checked. With duplicate ids the last match wins.
            int selectedRep = -1;
            if (!isFirstSynch) {
                int repId = SFARuntime.getInstance().getSfaPersistence().getInt("rms_selected_user", 0);
                List<RepItem> repList = rmsItem.getSubordinateList().getRepItems();
                for(int i = 0; i < repList.size(); ++i) {
                    if(repList.get(i).getRepId() == repId) {
                        selectedRep = i;
                    }
                }
            }
            final SubordinateList subordinateList = rmsItem.getSubordinateList();

            // Each entry is the name followed by the first name, in list order, so item indexes
            // map straight back to getRepItems.
            final String[] subordinateArray = new String[subordinateList.getRepItems().size()];
            for (int i = 0; i < subordinateArray.length; i++) {
                RepItem kosItem = subordinateList.getRepItems().get(i);
                subordinateArray[i] = kosItem.getName() + " "
                        + kosItem.getFirstName();
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            final int finalSelectedRep = selectedRep;
            builder.setSingleChoiceItems(subordinateArray, selectedRep,
                    (dialog, item) -> {
                        dialog.dismiss();
                        // Picking the rep that is already active skips the server call and syncs
                        // right away; any other pick goes through the listener.
                        if(item == finalSelectedRep) {
                            startSyncTask(synchType);
                        } else {
                            listener.onSubordinateSelected(subordinateList.getRepItems().get(item).getRepId(), rmsItem.getRmsId());
                        }
                    });
            builder.setTitle(R.string.choose_rep_rms_dlg_title);
            // Dismissing without a choice keeps the current user on later syncs; on a first sync
            // there is no user yet, so it is reported as a failure.
            builder.setOnCancelListener(dialog -> {
                        if (!isFirstSynch) {
                            startSyncTask(synchType);
                        } else {
                            showSyncFailure(ctx.getString(R.string.no_rms_user_selected));
                        }
                    }
            );
            builder.create().show();
        }

    }

    private void stopSyncBar() {
        // Stops the spinner and empties the bar.
        synchProgress.setIndeterminate(false);
        synchProgress.setProgress(0);
    }

}
