/*
 * Runs the sign-in screen. On creation it checks for root, leaves if it is not the first activity
 * of its task, and needs storage and camera permissions before it fills the form and starts the
 * log service. OK (on API 23+ only once the battery-optimization question is settled) saves the
 * credentials and the launch time, then runs an AuthorizationTask whose outcome comes back through
 * autorizationResult. Success goes through a GPS permission check, an optional location-settings
 * prompt and an optional synchronization question before the main menu; failure results open
 * yes/no dialogs that lead to the synchronization screen or close this one. Debuggable builds, or
 * a persisted flag, add a menu that restores the database from an external backup.
 */
package pl.sellero.sfa.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.data.LogBook;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.AuthorizationTask;
import pl.sellero.sfa.system.AutorizationTaskListener;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.LogbookService;
import pl.sellero.sfa.system.MainStructureTask;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.SynchronizationAlarmManager;
import pl.sellero.sfa.system.synch.ServerDataUpdateCallback;
import pl.sellero.sfa.system.synch.ServerDataUpdateWorker;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class LoginScreen extends BaseActivity implements
		View.OnClickListener, AutorizationTaskListener,
                ServerDataUpdateCallback {

	private static final String TAG = "LoginScreen";

	/**
	 * Compared with the second argument that copyDbListener receives; only this value starts the
	 * database restore.
	 */
	private static final int RESULT_ALLOW = -1;
	private static final int RESULT_DISMISS = 0;
                /**
                 * Request code for the battery-optimization settings screen, matched in
                 * onActivityResult.
                 */
                private static final int POWER_MANAGER_REQUEST_CODE = 10;

	private TextView username;
	private TextView password;
	private CheckBox rememberMe;
	private Button okButton;
	private Button cancelButton;
    /**
     * Created in login() and dismissed in autorizationResult, so a result must not arrive before
     * login() has run.
     */
    private ProgressDialog progressDialog;

	/**
	 * Request code for the launch permission request, matched in onRequestPermissionsResult.
	 */
	private static final int REQEST_EXTERNAL_STORAGE_APP_LAUNCH = 201;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Runs before the task-root check; the dialog cannot be cancelled and its only button ends
        // the process.
        if (new RootBeer(getApplicationContext()).isRooted()) {
            showRootAlertDialog();
        }

		// If other activities sit below this one in its task, this instance finishes at once
		// without inflating the layout.
		if (!isTaskRoot()) {
			finish();
			return;
		}

		setContentView(R.layout.login);

		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);

		String welcomeText = getString(R.string.login_welcome_text);
		TextView welcomeView = findViewById(R.id.loginWelcomeTextView);
		welcomeView.setText(welcomeText);

		String versionText = getString(R.string.app_version, getString(R.string.app_name), "3.181.0");
		TextView versionView = findViewById(R.id.textView2);
		versionView.setText(versionText);

		rememberMe = findViewById(R.id.loginRememberCheckBox);
		username = findViewById(R.id.loginUsernameTextView);
		password = findViewById(R.id.loginPasswordTextView);

		okButton = findViewById(R.id.loginOkButton);
		okButton.setOnClickListener(this);

		cancelButton = findViewById(R.id.loginCancelButton);
		cancelButton.setOnClickListener(this);


        // Runs before the permission branch, so it happens even when the launch is later
        // abandoned.
        PresenceHandler.ErrorHandler.createInstance(this);
		// checking 'dangerous' permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Reached only when both permissions are already granted; otherwise proccedLaunch runs
            // later from onRequestPermissionsResult, once both are granted.
            proccedLaunch();
        } else {
            final Activity activity = LoginScreen.this;
            // show permissions explanation
            AlertDialog permissionsExplanationDialog = DialogFactory.getAlertDialog(LoginScreen.this,
                    getString(R.string.no_permissions_warning), 1, new DialogFactoryListener() {
                        @Override
                        public void dialogButtonPressed(int buttonType, int selectedItem) {
                            // Any button of the explanation dialog fires the request, since
                            // buttonType is not checked; both permissions are asked for together,
                            // in this array order.
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                                    REQEST_EXTERNAL_STORAGE_APP_LAUNCH);
                        }
                    });
            permissionsExplanationDialog.show();
        }
	}

    private void showRootAlertDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.root_detection_alert_dialog_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok_label), (dialog, id) -> {
                    // Finishes the activity and then ends the whole process.
                    finish();
                    System.exit(0);
                    dialog.cancel();
                })
                .create()
                .show();
    }

    /**
     * Prefills the form only when "rememberme" was stored as true, then starts the log service;
     * the sync alarm is checked only when the database already exists.
     */
    private void proccedLaunch(){
        SFAPersistence sfaPersistence = SFARuntime.getInstance().getSfaPersistence();

        if (sfaPersistence.getBoolean("rememberme", false)) {
            rememberMe.setChecked(true);
            username.setText(sfaPersistence.getString("login", ""));
            password.setText(sfaPersistence.getString("password", ""));
        }

        startLogBookService();

        if (SFARuntime.getInstance().getSfaDb().isDatabaseExists()) {
            SynchronizationAlarmManager.checkSyncAlarmOnAppStart(this);
        }
    }

	/**
	 * starting LogBook service.
	 */
	private void startLogBookService() {
		// initializing LogBook
		LogBook.getInstance();

		// evaluating max_log_size in bytes
        String maxLogLimitMb = SFARuntime.getInstance().getSfaDb().isDatabaseExists()
                ? SysRegistryUtils.getInstance().getStringRegistryValue("helpdesk_syslog_limit_mb", "0.75")
                : "0.75";

		// The limit comes from the registry only when the database exists, otherwise it is "0.75";
		// with a null value no service is started. Example: "0.75" gives 0.75 × 1,000,000 = 750000
		// bytes, using decimal megabytes.
		if (maxLogLimitMb != null) {
			// The int cast drops any fraction of a byte.
			int maxLogSize = (int) (Double.parseDouble(maxLogLimitMb) * 1000000);

			// starting service with max_log_size passed as intent extra
			Intent logbookIntent = new Intent(LoginScreen.this,
	                LogbookService.class);
			logbookIntent.putExtra("max_log_size", maxLogSize);
			startService(logbookIntent);
		}
    }

	/**
	 * On API 23+ OK goes through the battery check, which calls login() itself or leaves it to
	 * onActivityResult.
	 */
	public void onClick(View view) {
		if (view == okButton) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkIgnoreBatteryOptimizations();
            } else {
                login();
            }
		} else if (view == cancelButton) {
			closeScreen();
		}
	   }

    /**
     * Asks the user to exempt the app from battery optimizations on Marshmallow+ devices.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkIgnoreBatteryOptimizations(){
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // If the app is already exempt, login runs at once; otherwise the system request opens and
        // login resumes in onActivityResult with POWER_MANAGER_REQUEST_CODE.
        if(!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, POWER_MANAGER_REQUEST_CODE);
        }else {
            login();
        }
    }

    /**
     * The emptiness check uses the raw text, so a field holding only spaces passes it and is sent
     * as an empty string after cleaning below.
     */
    private void login() {
        if (!username.getText().toString().equals("")
                && !password.getText().toString().equals("")) {
            // ProgressDialog.show both builds and shows the dialog; the field keeps it for
            // autorizationResult to dismiss.
            progressDialog = ProgressDialog.show(this,
                    "", getString(R.string.login_progress_dialog_text), true);
            progressDialog.show();

                            // Every space is removed, not only the ones at the ends: " ab c "
                            // becomes "abc".
                            String user = username.getText().toString().trim().replace(" ", "");
                            String pass = password.getText().toString().trim().replace(" ", "");

                            // The cleaned values are stored before the task runs, whatever the
                            // result turns out to be.
                            SFARuntime.getInstance().getSfaPersistence()
                                    .setString("login", user);
                            SFARuntime.getInstance().getSfaPersistence()
                                    .setString("password", pass);

                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // Device-local time to the second, stored as the app launch time on
                            // each login attempt.
                            String appStartTime = simpleDateFormat.format(calendar.getTime());

                            SFARuntime.getInstance().getSfaPersistence()
                                    .setString("app_launch_time", appStartTime);

                            // Stored on each attempt, so unchecking the box stops the prefill on
                            // the next launch, while login and password stay stored.
                            if (rememberMe.isChecked()) {
                                SFARuntime.getInstance().getSfaPersistence()
                                        .setBoolean("rememberme", true);
                            } else {
                                SFARuntime.getInstance().getSfaPersistence()
                                        .setBoolean("rememberme", false);
                            }

                            // This activity is both context and listener; the outcome returns
                            // through autorizationResult.
                            new AuthorizationTask(this, this, user, pass).execute();
        } else {
            Toast.makeText(this, R.string.login_empty_fields_text,
                    Toast.LENGTH_LONG).show();
        }
        // Runs on every call, including the empty-field branch, and removes the backup file that
        // the options menu restores from.
        deleteSfaDbFile();
    }

    /**
     * Same path that copyBackupDb reads; a missing file leaves nothing to do.
     */
    private void deleteSfaDbFile(){
        File file = new File(Environment.getExternalStorageDirectory()  +"/SFA/sfa_db_bak/", "sfa_db");
        if (file.exists()){
            file.delete();
        }
    }

	/**
	 * The restore menu is offered only in debuggable builds or when "show_sfa_sql_log" is stored
	 * as true; returning false shows no menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				|| SFARuntime.getInstance().getSfaPersistence()
						.getBoolean("show_sfa_sql_log", false)) {
			getMenuInflater().inflate(R.menu.copy_db_from_backup, menu);
			return true;
		}
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.copy_db_from_backup) {
			// The chosen button reaches copyDbListener.
			DialogFactory.getYesNoAlertDialog(this, getString(R.string.copy_db_question), 1, copyDbListener).show();

			return true;
		}
		return false;
	}

        /**
         * Restores only on RESULT_ALLOW (-1). copyBackupDb starts an AsyncTask and returns, so
         * cleanData runs while the copy may still be in progress.
         */
        private final DialogFactoryListener copyDbListener = new DialogFactoryListener() {

                @Override
                public void dialogButtonPressed(int buttonId, int which) {
                        if (which == RESULT_ALLOW) {
                                copyBackupDb();
                                MainStructureTask.cleanData();
                        }
                }
    };

	/**
	 * Copies the external backup over the app database on a background thread, then reports
	 * success or failure in a toast.
	 */
	private void copyBackupDb() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, "",
				getString(R.string.message_please_wait));
		AsyncTask<Void, Void, Void> copyDbTask = new AsyncTask<Void, Void, Void>() {
			// Written on the background thread and read in onPostExecute on the UI thread.
			boolean copied = false;

			@Override
			protected Void doInBackground(Void... params) {
				File backupDB = new File(Environment.getExternalStorageDirectory(),
						"SFA/sfa_db_bak/sfa_db"); // backup file path
				try {
					InputStream myInput = new FileInputStream(backupDB);
                                        // If the database path does not exist, mkdirs creates it
                                        // as a directory.
                                        File currentDB = new File(SfaDatabase.getDbPath(LoginScreen.this));
                                        if (!currentDB.exists()) {
                                            currentDB.mkdirs();
                                        }

                                        // "sfa_db" is appended directly to the path string; no
                                        // separator is added.
                                        OutputStream myOutput = new FileOutputStream(SfaDatabase.getDbPath(LoginScreen.this) +
                                            "sfa_db");
					byte[] buffer = new byte[1024];
					int length;

					// Copies 1024-byte chunks until read reports the end of the stream.
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					// Set only once every byte has been written.
					copied = true;
					myOutput.flush();
					myInput.close();
					myOutput.close();
				} catch (Exception e) {
					// Any exception, including a missing backup file, leaves copied false, so the
					// error toast is shown.
					System.err.println("copyBackupDb error " + e.getMessage());
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Dismisses the wait dialog before the result toast.
				progressDialog.dismiss();
				String msg = copied ? (SFARuntime.getInstance()
						.getAppContext().getString(R.string.db_copied_msg))
						: SFARuntime
								.getInstance()
								.getAppContext()
								.getString(R.string.import_db_error);

				Toast.makeText(LoginScreen.this, msg, Toast.LENGTH_SHORT).show();

			}

		};
		copyDbTask.execute();

	}

	/**
	 * Process results of authorization task.
	 */
	public void autorizationResult(int result) {

		// Logs every result code before the finishing check.
		Bpower2Logs.Companion.i("AAA", "autorizationResult:" + result);

		// While the screen is finishing, the result is ignored and the progress dialog is left as
		// it is.
		if (!isFinishing()) {
			progressDialog.dismiss();
			// A code with no case only dismisses the progress dialog.
			switch (result) {
			case AuthorizationTask.AT_RESULT_OK:
				// When this returns false, this branch stops; onRequestPermissionsResult handles
				// the same request code and calls proceedAutorization whether or not permission
				// was granted.
				if (PermissionManager.checkGpsPermission(this, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)) {
					SFARuntime.getInstance().getSfaLocationManager()
							.restartSfaLocationManager(this);
					proceedAutorization();
				}
				break;

			case AuthorizationTask.AT_RESULT_NO_SYNCH:
				showResultDialogNoSynch();
				break;

			case AuthorizationTask.AT_RESULT_FAIL:
				showResultDialogWrongLogin();
				break;

			case AuthorizationTask.AT_RESULT_NO_DB:
				showResultDialogNoDb();
				break;
			case AuthorizationTask.AT_RESULT_DB_ERROR:
				showResultDialogDbError();
				break;

			}
		}
	}

	/**
	 * The location prompt appears only when all three hold: the registry tip flag (default 1) is
	 * 1, location is needed, and the location tool is off; otherwise the sync check follows.
	 */
	private void proceedAutorization() {
		int needTipOnStart = SysRegistryUtils.getInstance()
				.getRegistryValue("gps_location_show_tip_on_start",
						1);

		// Called before isLocationNeeded is read below.
		SFARuntime.getInstance().getSfaLocationManager().checkLocationNeeded();

		if (needTipOnStart == 1
				&& SFARuntime.getInstance().getSfaLocationManager()
						.isLocationNeeded()
				&& !SFARuntime.getInstance().getSfaLocationManager()
						.isLocationToolEnabled(this)) {
			// When the GPS permission check returns false, nothing more happens here.
			if (PermissionManager.checkGpsPermission(this, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)) {
				showLocationEnableQuestion();
			}

		} else {
			checkIfSynchronizationNeeded();
		}
	}

	/**
	 * Asks about synchronization if either the registry value "startup_synch_after_login" is 1 or
	 * the scheduled-synchronization preference is true. Example: registry 0 and preference false
	 * go straight to the main menu.
	 */
	private void checkIfSynchronizationNeeded() {
		SharedPreferences synchPreferences = getSharedPreferences(
				"synchronization_preferences_name",
				Context.MODE_PRIVATE);
		boolean useAutomaticSynch = synchPreferences.getBoolean(
				"make_scheduled_synchronization", false);

		int startupAutSynch = SysRegistryUtils.getInstance().getRegistryValue(
				"startup_synch_after_login", 0);
		if (startupAutSynch == 1 || useAutomaticSynch) {
			showResultDialogSynchQuestion();
		} else {
			goToMainMenuScreen();
		}
	}

	/**
	 * Close screen
	 */
	private void closeScreen() {
		finish();
	}

	/**
	 * Go to synchronization screen with appropriate parameter.
	 */
	private void goToSynchScreen(boolean isSynchAfterLogin) {
		// Exactly one of the two extras is set; finishing afterwards keeps this screen off the
		// back stack.
		Intent data = new Intent(this, SynchParamsScreen.class);
		if (isSynchAfterLogin) {
			data.putExtra("is_synch_after_login", true);
		} else {
			data.putExtra("is_first_synch", true);
		}
		startActivity(data);
		finish();
	}

	/**
	 * Go to main menu screen.
	 */
	private void goToMainMenuScreen() {
		Intent data = new Intent(this, MainScreen.class);
		// The main menu is not started while finishing, but finish() is called in both cases.
		if(!isFinishing()){
		startActivity(data);
		}
		finish();
	}

	/**
	 * Go to location source settings
	 */
	private void goToLocationSettingsScreen() {
		// This screen stays open underneath the system location settings.
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(intent);
	}

	/**
	 * Dialog wrong login or password
	 */
	private void showResultDialogWrongLogin() {
		// Yes only closes the dialog so the user can try again; No closes the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_login_wrong_username_password)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label),
                        (dialog, id) -> {
                                                                dialog.cancel();
                                });
		builder.setNegativeButton(getString(R.string.button_no_label),
                (dialog, id) -> {
                                                dialog.cancel();
                                                closeScreen();
                                });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Dialog no database materials
	 */
	private void showResultDialogNoDb() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_no_db_go_to_synch)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label),
                        (dialog, id) -> {
                                                        // Yes removes the external SFA/pdata directory
                                                        // before opening the first-synchronization screen.
                                                        dialog.cancel();
                                                        Bpower2Logs.Companion.i(
                                                                LoginScreen.class.getSimpleName(),"Removing pData");
                                                        removeDirectory(new File(
                                                                Environment
                                                                        .getExternalStorageDirectory(),
                                                                "SFA/pdata/"));
                                                        goToSynchScreen(false);
                                });
		builder.setNegativeButton(getString(R.string.button_no_label),
                (dialog, id) -> {
                                                dialog.cancel();
                                                closeScreen();
                                });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Dialog error in database
	 */
	private void showResultDialogDbError() {
		// Yes leads to a second confirmation before synchronization; No closes the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_db_error)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label),
                        (dialog, id) -> {
                                                        dialog.cancel();
                                                        showResultDialogDbErrorQuestion();
                                });
		builder.setNegativeButton(getString(R.string.button_no_label),
                (dialog, id) -> {
                                                dialog.cancel();
                                                closeScreen();
                                });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Dialog error in database ("are you sure ...?")
	 */
	private void showResultDialogDbErrorQuestion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_db_error_confirmation)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label),
                        (dialog, id) -> {
                                                        dialog.cancel();
                                                        goToSynchScreen(false);
                                });
		builder.setNegativeButton(getString(R.string.button_no_label),
                (dialog, id) -> {
                                                dialog.cancel();
                                                closeScreen();
                                });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Dialog no information about synchronization
	 */
	private void showResultDialogNoSynch() {
		// Yes opens the first-synchronization screen; No closes this screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_no_synch).setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label),
                        (dialog, id) -> {
                                                        dialog.cancel();
                                                        goToSynchScreen(false);
                                });
		builder.setNegativeButton(getString(R.string.button_no_label),
                (dialog, id) -> {
                                                dialog.cancel();
                                                closeScreen();
                                });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Dialog question about synchronization
	 */
	private void showResultDialogSynchQuestion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_want_synch)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label),
                        (dialog, id) -> {
                                                        dialog.cancel();

                                                        // This activity serves as the worker's callback, so
                                                        // showSynchScreen may open synchronization with the
                                                        // after-login flag.
                                                        new ServerDataUpdateWorker(LoginScreen.this)
                                                                .config(SFARuntime.getInstance().getSfaPersistence(), LoginScreen.this);
                                });
		builder.setNegativeButton(getString(R.string.button_no_label),
                (dialog, id) -> {
                                                dialog.cancel();
                                                goToMainMenuScreen();
                                });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Dialog asks user about enable location sources
	 */
	private void showLocationEnableQuestion() {
		// Yes opens the system location settings; No continues with the synchronization check.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_location_enable)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label),
                        (dialog, id) -> {
                                                        dialog.cancel();
                                                        goToLocationSettingsScreen();
                                });
		builder.setNegativeButton(getString(R.string.button_no_label),
                (dialog, id) -> {
                                                dialog.cancel();
                                                checkIfSynchronizationNeeded();
                                });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Recursively removes the given file or directory with its contents.
	 */
	private void removeDirectory(File file) {
		// Depth-first: children are removed before their parent; listFiles returns null for a
		// plain file, which is then deleted directly.
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files == null || files.length == 0) {
				file.delete();
			} else {
				for (File f : files) {
					removeDirectory(f);
				}
			}
			file.delete();
		}
	}

                public void onRequestPermissionsResult(int requestCode,
                        String permissions[], int[] grantResults) {
                switch (requestCode) {
                        case REQEST_EXTERNAL_STORAGE_APP_LAUNCH:
                                // Both results must be granted, index 0 for storage and 1 for
                                // camera in request order; a denial, or an empty result array,
                                // finishes the activity.
                                if (grantResults.length > 0
                                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                                        && grantResults.length > 1
                                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                                    proccedLaunch();
                                } else {
                                    finish();
                                }
                                break;
			// The location manager restarts only when permission is granted, but authorization
			// continues either way.
			case SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					SFARuntime.getInstance().getSfaLocationManager()
							.restartSfaLocationManager(this);
				}
				proceedAutorization();
				break;
			}
		}
	}

	/**
	 * Copies the application database to the external backup directory.
	 */
	private void copyDB() {
		try {
                        // Reads the live database from the same path and name that copyBackupDb
                        // writes to.
                        InputStream myInput = new FileInputStream(SfaDatabase.getDbPath(this) + "sfa_db");
			File backupDir = Environment.getExternalStorageDirectory();
			File f = new File(backupDir + "/SFA/sfa_db_bak");
			if (!f.isDirectory()) {
				f.mkdirs();
			}
			File backupDB = new File(backupDir, "SFA/sfa_db_bak/sfa_db"); // backup file path
			OutputStream myOutput = new FileOutputStream(backupDB);
			byte[] buffer = new byte[1024];
			int length;

			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (Exception e) {

			Bpower2Logs.Companion.e(TAG, "DBCopyTask error:" + e.getMessage());

		}
		// Printed after the try block whatever its outcome.
		System.err.println("test db copied");
	}

	@Override
        public void showSynchScreen() {
		goToSynchScreen(true);

        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // RESULT_OK logs in; RESULT_CANCELED shows the refusal dialog; any other result code
            // does nothing.
            if(requestCode == POWER_MANAGER_REQUEST_CODE){
                if(resultCode == RESULT_OK){
                    login();
                }else if(resultCode == RESULT_CANCELED){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRefusePermissionAlertDialog();
                    }
                }
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        private void showRefusePermissionAlertDialog(){
            new AlertDialog.Builder(LoginScreen.this)
                    .setTitle(getString(R.string.alert_dialog_attention_title))
                    .setIcon(R.drawable.ic_exclamation_mark)
                    .setMessage(getString(R.string.alert_dialog_attention_refuse_permission_text))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.alert_dialog_yes_label),
                            (dialog, id) -> login())
                    .setNegativeButton(getString(R.string.alert_dialog_no_label),
                            (dialog, id) -> checkIgnoreBatteryOptimizations())
                    .create()
                    .show();
        }
}
