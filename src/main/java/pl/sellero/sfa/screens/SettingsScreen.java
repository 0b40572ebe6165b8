/*
 * Settings screen that shows the app's preferences and writes edits of locally-sourced help
 * settings back to the USER_REGISTRY table, queuing each change as an upload_update row in
 * scn_upload. It also offers maintenance actions: back up the database, optionally with recent
 * pdata files, into an AES-encrypted zip; copy or zip log files; and deliver either by an email
 * intent or by FTP/FTPS upload. A click becomes a request code derived from the preference key's
 * hash. The action runs once external-storage permission is confirmed, or later from the
 * permission callback with the same code. A database backup goes through a date dialog, then
 * DBCopyTask, then an email or FTP task. The activity's progressDialog and attachmentPath fields
 * pass state between these tasks.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamAdapter;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.SynchronizationTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Serves as both the preference-change listener and the click listener for its own preferences.
 * The change listener is only registered while the activity is resumed.
 */
public class SettingsScreen extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Reference to this activity that the inner tasks and dialog listeners use for context and for
	 * isFinishing checks.
	 */
	public final Activity act = this;
	private Preference sendDbPreference; // wysylka bazy za pomoca emala
	private Preference sendDbToFtpPref; // wysylka bazy za pomoca ftp
	private Preference copyDbPreference;
	private Preference sendLogbookpreference;
	private Preference sendVisperaLogpreference;
	private Preference saveLogbookpreference;
	private Preference saveVisperaLogpreference;
	private Preference sendLogbookToFtpPref;
	private Preference sendVisperaLogToFtpPref;
	private Preference showSqlLogPref;

	/**
	 * Log files live under SFA/sfa_log on external storage, for example SFA/sfa_log/logcat.tmp and
	 * SFA/sfa_log/sfa_syslog.txt.
	 */
	public static final String LOG_DIRECTORY = "sfa_log";
	public static final String LOG_COPY_FILENAME = "sfa_syslog.txt";
	private final String LOG_NAME = "sfa_syslog";
	/**
	 * The system log is zipped to sfa_syslog.zip, and the single entry inside is named
	 * sfa_syslog.txt.
	 */
	private final String LOG_ZIPNAME = LOG_NAME + ".zip";
	private final String LOGBOOK_ZIP_ENTRY = LOG_NAME + ".txt";

	private static final String TAG = "SettingsScreen";

	/**
	 * Shared progress dialog shown by the log-email actions and by DBCopyTask. For a database
	 * email it stays open until the email task's onPostExecute dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Path of the zip to attach. The email task's constructor sets it in DB mode and
	 * doInBackground sets it in the log modes, and onPostExecute reads it.
	 */
	private String attachmentPath;
	public static final int SEND_EMAIL_REQUEST = 1;

	/**
	 * Post-backup modes passed from doPreferenceAction through prepareBackup to DBCopyTask, which
	 * uses them to choose between a toast, an email, or an FTP upload.
	 */
	private static final int MODE_NO_SENT = 10;
	private static final int MODE_SENT_VIA_EMAIL = 11;
	private static final int MODE_SENT_TO_FTP = 12;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_settings);
		// Runs before setDefaultPreferenceState, which sets the password summary again when the
		// stored value is a String.
		showOrHideFTPPassword();
		// Each help setting becomes editable only when its companion "<key>_source" int is 1.
		// Otherwise it is shown read-only with its stored value as the summary.
		setDefaultPreferenceState("main_settings_help_ftp_host");
		setDefaultPreferenceState("main_settings_help_ftp_port");
		setDefaultPreferenceState("main_settings_help_ftp_user");
		setDefaultPreferenceState("main_settings_help_ftp_password");
		setDefaultPreferenceState("main_settings_help_launch_after_synch");
		setDefaultPreferenceState("main_settings_help_ftp_log_directory");
		setDefaultPreferenceState("main_settings_help_ftp_send_directory");
		setDefaultPreferenceState("main_settings_help_ftp_root_directory");
		setDefaultPreferenceState("main_settings_help_ftp_check_certificate_validity");
		setDefaultPreferenceState("main_settings_help_ftp_active_mode");

		copyDbPreference = findPreference("main_settings_db_copy");
		copyDbPreference.setOnPreferenceClickListener(this);
		sendDbPreference = findPreference("send_db_via_email");
		sendDbPreference.setOnPreferenceClickListener(this);
		sendLogbookpreference = findPreference("email_logbook_preference");
		sendLogbookpreference.setOnPreferenceClickListener(this);
		saveLogbookpreference = findPreference("save_logbook_preference");
		saveLogbookpreference.setOnPreferenceClickListener(this);
		sendDbToFtpPref = findPreference("send_db_to_ftp_server");
		sendDbToFtpPref.setOnPreferenceClickListener(this);
		sendLogbookToFtpPref = findPreference("send_logbook_to_ftp_server");
		sendLogbookToFtpPref.setOnPreferenceClickListener(this);
		saveVisperaLogpreference = findPreference("save_shark_blue_log_preference");
		saveVisperaLogpreference.setOnPreferenceClickListener(this);
		sendVisperaLogpreference = findPreference("email_shark_blue_log_preference");
		sendVisperaLogpreference.setOnPreferenceClickListener(this);
		sendVisperaLogToFtpPref = findPreference("send_shark_blue_log_to_ftp_server");
		sendVisperaLogToFtpPref.setOnPreferenceClickListener(this);
		showSqlLogPref = findPreference("show_sql_log");
		showSqlLogPref.setOnPreferenceClickListener(this);

		// The log category is removed from the root screen unless the persisted show_sfa_sql_log
		// flag is true, so those entries are normally hidden.
		boolean showLog = SFARuntime.getInstance().getSfaPersistence()
				.getBoolean("show_sfa_sql_log", false);
		if (!showLog) {
			PreferenceCategory logCategory = (PreferenceCategory) findPreference("settings_log_category");
			PreferenceScreen root = (PreferenceScreen) findPreference("main_settings_root");
			root.removePreference(logCategory);
		}
		// Copying is disabled when this context resolves the database to a different path, because
		// DBCopyTask always zips the file under SfaDatabase.DATABASE_PATH.
		if(!SfaDatabase.DATABASE_PATH
				.equals(SfaDatabase.getDbPath(this))) {
			copyDbPreference.setEnabled(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Bpower2Logs.Companion.i(TAG, "onResume()");
		// Registered here and unregistered in onPause, so preference edits are mirrored to the
		// database only while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Bpower2Logs.Companion.i(TAG, "onPause()");
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a still-visible progress dialog so it does not outlive the activity when a task
		// is still running.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * The email chooser is started with SEND_EMAIL_REQUEST, but its result is not used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only help settings are mirrored. Any other key changes only the local SharedPreferences.
		if (key.startsWith("main_settings_help")) {
			String value = "";
			boolean needSummaryRefresh = false;
			// getString throws ClassCastException for boolean preferences. The catch turns
			// checkbox values into "1" or "0", and for those the summary is left unchanged.
			try {
				String strVal = prefs.getString(key, "");
				value = strVal;
				needSummaryRefresh = true;
			} catch (Exception e) {
				if (prefs.getBoolean(key, false) == true)
					value = "1";
				else
					value = "0";
			}

			// Only values whose "<key>_source" is 1 are pushed. These are the same ones
			// setDefaultPreferenceState enables, so read-only settings never reach the database.
			int source = prefs.getInt(key + "_source", 0);
			if (source != 1) {
				return;
			}

			// Maps the preference key to its registry name. For example,
			// main_settings_help_ftp_host becomes updater_ftp_host, and
			// main_settings_help_ftp_send_directory becomes updater_ftp_upload_directory.
			String updaterKey = key.replace("main_settings_help", "updater").replace("ftp_send_directory", "ftp_upload_directory");
			ContentValues values = new ContentValues();
			values.put("REU_ENTRY_VALUE", value);
			SQLiteDatabase sfaDatabase = SFARuntime.getInstance().getSfaDb()
					.getWritableDatabase();
			// Opened before the update and closed unconditionally below, whether or not a request
			// row gets written.
			DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(sfaDatabase,
					"scn_upload");
			// Updates the existing registry row only. A result of zero means no row has that name,
			// so nothing is queued and the cache is not refreshed.
			long result = SFARuntime
					.getInstance()
					.getSfaDb()
					.updateRowQuery(
							"USER_REGISTRY",
							values,
							"REU_ENTRY_NAME = '"
									+ updaterKey + "'");
			if (result > 0) {
				// upload_update reguestu
				String rowStr = SFARuntime
						.getInstance()
						.getSfaDb()
						.selectRowQueryAsString(
								"select * from USER_REGISTRY where REU_ENTRY_NAME = '"
										+ updaterKey + "'");

				// The full updated row, re-read as a string, becomes the payload of an
				// upload_update request for USER_REGISTRY. replace() performs an INSERT OR REPLACE
				// into scn_upload.
				ContentValues valuesUpdateRequest = new ContentValues();
				valuesUpdateRequest.put(
						"table_name",
						"USER_REGISTRY");
				valuesUpdateRequest
						.put("fields", rowStr);
				valuesUpdateRequest.put("type",
						"upload_update");
				valuesUpdateRequest.put(
						"is_main_table", "0");
				insertHelper.replace(valuesUpdateRequest);
				// Keeps the in-memory registry cache in step with the new database value, so later
				// reads such as the FTP settings see the edit.
				SysRegistryUtils.getInstance().refreshRegValueFromDb(updaterKey, value);
			}
			insertHelper.close();

			// Text settings show their new value as the summary. The FTP password is shown as
			// asterisks instead.
			if (needSummaryRefresh) {
				Preference refPref = getPreferenceScreen()
						.findPreference(key);
				refPref.setSummary(maskIfPassword(key, value));
			}
		}
	}

	/**
	 * used to override primary values and preference summary with users local
	 * changes if they exist
	 * 
	 * @param key
	 */
	private void setDefaultPreferenceState(String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Uses the same "<key>_source" == 1 rule as onSharedPreferenceChanged to decide whether
		// the user may edit the setting.
		int source = prefs.getInt(key + "_source", 0);
		if (source == 1) {
			getPreferenceScreen().findPreference(key).setEnabled(true);
		} else {
			getPreferenceScreen().findPreference(key).setEnabled(false);
		}

		// The summary can only be set for String preferences. A boolean preference throws here,
		// and it keeps its summary from the XML.
		try {
			getPreferenceScreen().findPreference(key).setSummary(
					maskIfPassword(key, prefs.getString(key, "")));
		} catch (Exception e) {

		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Bpower2Logs.Companion.i(TAG, "onPreferenceClick: " + preference.getKey());
		if(preference.getKey() != null)  {
			// The absolute key hash serves as both the permission request code and the action
			// identifier. If permission has to be requested first, onRequestPermissionsResult
			// replays the same code.
			int requestCode = Math.abs(preference.getKey().hashCode());
			if(PermissionManager.checkExternalStoragePermission(this, requestCode)) {
				doPreferenceAction(requestCode);
			}
		}
		// Returning false leaves default click handling in place, for example opening nested
		// screens.
		return false;
	}
	
	/**
	 * Finds the action by comparing the request code with each preference key's absolute hash in
	 * turn. The first match wins and unknown codes do nothing.
	 */
	public void doPreferenceAction(int requestCode) {
		if (Math.abs(sendDbPreference.getKey().hashCode()) == requestCode) {
			prepareBackup(MODE_SENT_VIA_EMAIL);
		} else if (Math.abs(copyDbPreference.getKey().hashCode()) == requestCode) {
			Bpower2Logs.Companion.i(TAG, "coping db to sdcard");
			prepareBackup(MODE_NO_SENT);
		} //FTP
		else if(Math.abs(sendDbToFtpPref.getKey().hashCode()) == requestCode) {
			prepareBackup(MODE_SENT_TO_FTP);
		}
		else if (Math.abs(sendLogbookpreference.getKey().hashCode()) == requestCode) {
			Bpower2Logs.Companion.i(TAG, "sending LogBook");
			// This dialog is dismissed by the email task's onPostExecute once zipping finishes.
			progressDialog = ProgressDialog
					.show(this,
							"",
							SFARuntime.getInstance().getAppContext()
									.getString(R.string.message_please_wait),
							true);
			new SentEmailWhithAttachmentTask(SentEmailWhithAttachmentTask.LOG_EMAIL_MODE)
					.execute();
		} else if (Math.abs(saveLogbookpreference.getKey().hashCode()) == requestCode) {
			// Copies SFA/sfa_log/logcat.tmp to SFA/sfa_log/sfa_syslog.txt, replacing any earlier
			// copy, after making sure the directory exists. A toast reports the result.
			Bpower2Logs.Companion.i(TAG, "coping logbook");
			File log_dir = new File(Environment.getExternalStorageDirectory(),
					"SFA/" + LOG_DIRECTORY);
			if (!log_dir.exists())
				log_dir.mkdirs();

			String logcopyfilename = "SFA/"
					+ LOG_DIRECTORY + "/" + LOG_COPY_FILENAME;
			File sourceFile = new File(
					Environment.getExternalStorageDirectory(),
					"SFA/" + LOG_DIRECTORY
							+ "/logcat.tmp");
			File destFile = new File(Environment.getExternalStorageDirectory(),
					logcopyfilename);

			if (copyFile(sourceFile, destFile)) {
				Toast.makeText(
						SFARuntime.getInstance().getAppContext(),
						SFARuntime.getInstance().getAppContext()
								.getString(R.string.message_syslog_copy_success),
								Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						SFARuntime.getInstance().getAppContext(),
						SFARuntime.getInstance().getAppContext()
								.getString(R.string.message_syslog_copy_fail),
								Toast.LENGTH_SHORT).show();
			}

		}
		// FTP logbooks sent
		else if(Math.abs(sendLogbookToFtpPref.getKey().hashCode()) == requestCode) {
			Bpower2Logs.Companion.i(TAG, "send logbook to ftp");
			// The FTP tasks show their own horizontal progress dialog, so the shared
			// progressDialog is not used here.
			new SentDataToFtpTask(SentDataToFtpTask.SENT_LOG).execute();
		}
		else if(Math.abs(sendVisperaLogToFtpPref.getKey().hashCode()) == requestCode) {
			new SentDataToFtpTask(SentDataToFtpTask.SEND_SHARKBLUE_LOG).execute();
		} else if (Math.abs(saveVisperaLogpreference.getKey().hashCode()) == requestCode) {
			Bpower2Logs.Companion.i(TAG, "coping sharkblue");
			File log_dir = new File(Environment.getExternalStorageDirectory(),
					"SFA/");
			if (!log_dir.exists())
				log_dir.mkdirs();

			// java.io.File normalizes the doubled separator, so the copy lands at
			// SFA/sfa_log/sfa_applog.tmp next to the source sfa_applog.log.
			String logcopyfilename = "SFA/"
					+ "/" + LOG_DIRECTORY + "/" + "sfa_applog" + ".tmp";
			File sourceFile = new File(
					Environment.getExternalStorageDirectory(),
					"SFA/" + LOG_DIRECTORY
							+ "/sfa_applog.log");
			File destFile = new File(Environment.getExternalStorageDirectory(),
					logcopyfilename);

			if (copyFile(sourceFile, destFile)) {
				Toast.makeText(
						SFARuntime.getInstance().getAppContext(),
						SFARuntime.getInstance().getAppContext()
								.getString(R.string.message_syslog_copy_success),
								Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						SFARuntime.getInstance().getAppContext(),
						SFARuntime.getInstance().getAppContext()
								.getString(R.string.message_syslog_copy_fail),
								Toast.LENGTH_SHORT).show();
			}
		} else if (Math.abs(sendVisperaLogpreference.getKey().hashCode()) == requestCode) {
			Bpower2Logs.Companion.i(TAG, "sending SharkLogBook");
			progressDialog = ProgressDialog
					.show(this,
							"",
							SFARuntime.getInstance().getAppContext()
									.getString(R.string.message_please_wait),
							true);
			new SentEmailWhithAttachmentTask(SentEmailWhithAttachmentTask.SHARK_LOG_EMAIL_MODE)
					.execute();
		}
	}

	/**
	 * Copies in 1 KB chunks and overwrites destFile. It returns true only if the whole loop and
	 * both closes succeed. Any exception, such as a missing source, is logged and gives false.
	 */
	public boolean copyFile(File sourceFile, File destFile) {
		boolean copied = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);
			byte[] buf = new byte[1024];
			int len;
			out = new FileOutputStream(destFile);
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			copied = true;
			in.close();
			out.close();
		} catch (Exception ex) {
			Bpower2Logs.Companion.i(TAG, "copyFile exception " + ex.getMessage());
		} finally {
			// Closing again in finally covers the exception path. After a successful close,
			// closeQuietly has nothing left to do.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		return copied;
	}

	/**
	 * Returns one asterisk per character for the FTP password key, for example "abc" becomes
	 * "***". Other keys, and a null value, are returned unchanged.
	 */
	private String maskIfPassword(String key, String value) {
		if ("main_settings_help_ftp_password".equals(key) && value != null) {
			return new String(new char[value.length()]).replace("\0", "*");
		}
		return value;
	}

	/**
	 * Asks whether recent local files should go into the backup. Yes passes the picked date so
	 * that files modified from that day on are included. No backs up the database alone. Either
	 * way sentMode is carried into DBCopyTask.
	 */
	private void prepareBackup(final int sentMode) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = act.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.report_date, null);

		TextView dateDialogTitle = (TextView) dialogView.findViewById(R.id.date_dialog_title);
		dateDialogTitle.setText(getString(R.string.zip_local_files_for_backup_question));
		dateDialogTitle.setVisibility(View.VISIBLE);

		final DatePicker datePickerFrom = (DatePicker) dialogView.findViewById(R.id.reportDialogDatePicker);
		// The picker starts one week back. For example, on the 10th of a month it shows the 3rd.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -7);
		datePickerFrom.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		dialogBuilder.setView(dialogView).setPositiveButton(R.string.button_yes_label, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// DatePicker months are zero-based like Calendar's, so they pass straight through.
				// The resulting Date is local midnight of the chosen day.
				Date pickerDate = new GregorianCalendar(datePickerFrom.getYear(), datePickerFrom.getMonth(), datePickerFrom.getDayOfMonth()).getTime();
				dialog.dismiss();
				// This is the only path that sets copyFiles to true, and it always supplies a
				// non-null date for the age filter in doInBackground.
				new DBCopyTask(sentMode, true, pickerDate).execute();
			}
		}).setNegativeButton(R.string.button_no_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new DBCopyTask(sentMode, false, null).execute();
			}
		});

		AlertDialog dialogCancel = dialogBuilder.create();
		dialogCancel.show();
	}

	/**
	 * Writes a new zip at zipFile holding a single entry named zipEntryFilePath with the contents
	 * of fileToZip. It returns false if anything throws, for example when the source does not
	 * exist.
	 */
	private boolean zipFile(File fileToZip, File zipFile, String zipEntryFilePath) {
		ZipOutputStream zipOutputStream = null;
		FileInputStream fileInputStream = null;
		try {
			zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
			ZipEntry ze = new ZipEntry(zipEntryFilePath);
			zipOutputStream.putNextEntry(ze);

			fileInputStream = new FileInputStream(fileToZip);
			int byteSize = 0;
			byte[] buffer = new byte[1024];
			while ((byteSize = fileInputStream.read(buffer)) > 0) {
				zipOutputStream.write(buffer, 0, byteSize);
			}
			zipOutputStream.closeEntry();
			zipOutputStream.close();
			fileInputStream.close();
			Bpower2Logs.Companion.i(TAG, "zipFile success, input size:" + fileToZip.length() + " output size:" + zipFile.length());
		} catch (Exception e) {
			Bpower2Logs.Companion.i(TAG, "zipFile exception " + e.getMessage());
			return false;
		} finally {
			IOUtils.closeQuietly(fileInputStream);
			IOUtils.closeQuietly(zipOutputStream);
		}
		return true;
	}

	/**
	 * Returns the name of the scn_remote row with the highest remote_id, or "" if the table is
	 * empty. It prefixes email subjects and FTP file names, and the tasks call it from background
	 * threads.
	 */
	public String getDbRemoteId() {
		String dbName = "";
		Cursor cursor = SFARuntime
				.getInstance()
				.getSfaDb()
				.getReadableDatabase()
				.rawQuery("SELECT name FROM scn_remote WHERE remote_id=(SELECT max(remote_id) FROM scn_remote)",
						null);

		if (cursor.moveToFirst()) {
			dbName = cursor.getString(0);
		}
		cursor.close();
		return dbName;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Zero is PackageManager.PERMISSION_GRANTED. On a grant, the click action tied to this
		// request code runs. A denial does nothing.
		if (grantResults.length > 0 && grantResults[0] == 0) {
			doPreferenceAction(requestCode);
		}
	}

	private class DBCopyTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set only at the end of a backup that raised no exception. onPostExecute reads it on the
		 * UI thread.
		 */
		private boolean res = false;
		private int sentMode;
		private boolean copyFiles;
		private Date from;

		public DBCopyTask(int sentMode, boolean copyFiles, Date from) {
			this.sentMode = sentMode;
			this.copyFiles = copyFiles;
			this.from = from;
		}

		@Override
		protected void onPreExecute() {
			// Reuses the shared progressDialog field. Later steps dismiss it, or for email mode
			// the email task does.
			if (act != null && !act.isFinishing()) {
				progressDialog = ProgressDialog.show(
						SettingsScreen.this,
						"",
						SFARuntime.getInstance().getAppContext()
								.getString(R.string.message_please_wait), true);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				String path;
				File f;
				File exportDir = Environment.getExternalStorageDirectory();
				path = exportDir + "/SFA/sfa_db_bak";
				f = new File(path);
				if (!f.isDirectory())
					f.mkdirs();

				File zipFile = new File(exportDir,
						"SFA/sfa_db_bak/sfa_db.zip");
				// Removes the previous archive so the zip library creates a new file instead of
				// adding to the old one.
				if (zipFile.exists())
					zipFile.delete();

				// The archive password is read from persistence and used for every entry. The DB
				// file and the pdata files use AES-256 alike.
				String password = SFARuntime.getInstance().getSfaPersistence().getString("password","");
				ZipParameters zipParameters = new ZipParameters();
				zipParameters.setEncryptFiles(true);
				// Set the encryption method to AES Zip Encryption
				zipParameters.setEncryptionMethod(EncryptionMethod.AES);
				zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
				
				String zipFilePath = Environment.getExternalStorageDirectory()
						+ "/SFA/sfa_db_bak/sfa_db.zip";

				ZipFile zipf = new ZipFile(zipFilePath, password.toCharArray());
				// Walks SFA/pdata through SynchronizationTask.getFileList and takes each entry's
				// index 1 as a file path.
				if(copyFiles) {
					//pdata & temp from local
					Set<String> tempDirs = new HashSet<>();
					String pdatapath = Environment.getExternalStorageDirectory() + "/SFA/pdata/";
					File pdataDir = new File(pdatapath);
					if(pdataDir.exists()) {
						ArrayList<String[]> fileList = SynchronizationTask.getFileList(pdataDir);
						if(fileList != null && fileList.size() > 0) {
							ZipParameters parameters = new ZipParameters();
							for(String[] value : fileList) {
								File tmpfile = new File(value[1]);
								Date fileDate = new Date(tmpfile.lastModified());
								// Skips directories and files last modified before local midnight
								// of the picked day. It also skips files whose parent folder is
								// named temp.
								if(tmpfile.isDirectory() || fileDate.before(from))
									continue;
								String zipDir = tmpfile.getParentFile().getName();
								if(zipDir.equals("temp"))
									continue;
								if(!tempDirs.contains(zipDir))
									tempDirs.add(zipDir);
								// Entries keep only their immediate folder. For example,
								// SFA/pdata/orders/a.xml is stored as orders/a.xml, and deeper
								// parents are dropped.
								parameters.setFileNameInZip(zipDir + "/" + tmpfile.getName());
								parameters.setEncryptFiles(true);
								parameters.setEncryptionMethod(EncryptionMethod.AES);
								parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
								zipf.addFile(new File(value[1]), parameters);
							}
						}
					}
				}
				// The database file is always added last, with or without pdata files. Any
				// exception above leaves res false and the failure toast is shown.
				zipf.addFile(new File(SfaDatabase.DATABASE_PATH + "sfa_db"),
						zipParameters);
				res = true;
			} catch (Exception e) {
				Bpower2Logs.Companion.e(TAG, "DB backup exception " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (act != null && !act.isFinishing()) {				
				if (res) {
					// In email mode the progress dialog stays open, and the email task dismisses
					// it after starting. In FTP mode it is closed here because the FTP task brings
					// its own dialog.
					if (sentMode == MODE_SENT_VIA_EMAIL) {
						new SentEmailWhithAttachmentTask(SentEmailWhithAttachmentTask.DB_EMAIL_MODE).execute();
					} // FTP db sent
					else if (sentMode == MODE_SENT_TO_FTP) {
						progressDialog.dismiss();
						new SentDataToFtpTask(SentDataToFtpTask.SENT_DB).execute();
					} else {
						progressDialog.dismiss();
						Toast.makeText(
								SFARuntime.getInstance().getAppContext(),
								SFARuntime.getInstance().getAppContext()
										.getString(R.string.message_db_copy_success),
								Toast.LENGTH_LONG).show();
					}

				} else {
					progressDialog.dismiss();
					Toast.makeText(
							SFARuntime.getInstance().getAppContext(),
							SFARuntime.getInstance().getAppContext()
									.getString(R.string.message_db_copy_fail),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Collects an address, subject and zip path for one of three modes, then opens an email
	 * chooser with the zip attached. In DB mode it relies on the archive DBCopyTask has just
	 * written.
	 */
	private class SentEmailWhithAttachmentTask extends
			AsyncTask<Void, Void, Void> {
		private boolean res;
		private String pathToDb;
		private String emailSubject;
		public static final int DB_EMAIL_MODE = 0;
		public static final int LOG_EMAIL_MODE = 1;
		public static final int SHARK_LOG_EMAIL_MODE = 2;
		int emailMode;
		String emailAdress;

		public SentEmailWhithAttachmentTask(int emailMode) {
			this.emailMode = emailMode;
			// Mode 0 is DB_EMAIL_MODE. The attachment path points at the encrypted backup zip
			// written by DBCopyTask.
			if (emailMode == 0) {
				attachmentPath = Environment.getExternalStorageDirectory()
						+ "/SFA/sfa_db_bak/sfa_db.zip";
				Bpower2Logs.Companion.i(TAG,
						"SentEmailWhithDbTask pathToDb " + pathToDb
								+ " zipFilePath " + attachmentPath);
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			res = false;
			// There is nothing to compress in DB mode, so the task succeeds and only fills in the
			// subject and the helpdesk address from the registry.
			if (emailMode == DB_EMAIL_MODE) {
				res = true;

				emailSubject = getDbRemoteId() + " - baza danych";
				emailAdress = SysRegistryUtils.getInstance()
						.getStringRegistryValue("helpdesk_email_address", "");
			} else if (emailMode == LOG_EMAIL_MODE) {
				String dirPath = Environment.getExternalStorageDirectory()
						+ "/SFA/" + LOG_DIRECTORY;
				File tmp = new File(dirPath);
				if (!tmp.exists()) {
					tmp.mkdirs();
				}
				// Zips SFA/sfa_log/logcat.tmp into sfa_syslog.zip. If the log is missing, res
				// stays false and the address and subject are left unset.
				attachmentPath = dirPath + "/" + LOG_ZIPNAME;
				res = zipFile(
						new File(Environment.getExternalStorageDirectory(),
								"SFA/" + LOG_DIRECTORY
										+ "/logcat.tmp"), new File(
								attachmentPath), LOGBOOK_ZIP_ENTRY);

				if (res) {
					emailAdress = SysRegistryUtils.getInstance()
							.getStringRegistryValue("helpdesk_email_address", "");
					emailSubject = getDbRemoteId() + " - dziennik systemowy";
				}
			} else if (emailMode == SHARK_LOG_EMAIL_MODE) {
				String dirPath = Environment.getExternalStorageDirectory()
						+ "/SFA";
				File tmp = new File(dirPath);
				if (!tmp.exists()) {
					tmp.mkdirs();
				}
				// Zips SFA/sfa_log/sfa_applog.log into SFA/sfa_log/sfa_applog.zip, keeping the
				// entry name sfa_applog.log.
				attachmentPath = dirPath + "/" +LOG_DIRECTORY + "/" + "sfa_applog" + ".zip";
				res = zipFile(
						new File(Environment.getExternalStorageDirectory(),
								"SFA/"
										+ LOG_DIRECTORY
										+ "/sfa_applog.log"), new File(
								attachmentPath), "sfa_applog.log");

				if (res) {
					emailAdress = SysRegistryUtils.getInstance()
							.getStringRegistryValue("helpdesk_email_address",
									"");
					emailSubject = getDbRemoteId() + " - dziennik aplikacji";
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Closes the dialog opened by doPreferenceAction or left open by DBCopyTask.
			if (act != null && !act.isFinishing()) {
				progressDialog.dismiss();

			}
			// On a failed zip the user gets a compression-error toast and no email is started.
			if (!res) {
				Toast.makeText(
						SFARuntime.getInstance().getAppContext(),
						SFARuntime.getInstance().getAppContext()
								.getString(R.string.compressing_error),
						Toast.LENGTH_LONG).show();
				return;
			}
			// Builds an ACTION_SEND intent with the helpdesk address as recipient, the remote-id
			// subject and the zip as an application/zip stream.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
					emailAdress, "" });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			Uri uri = Uri.parse("file://" + attachmentPath);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.setType("application/zip");
			startActivityForResult(
					Intent.createChooser(
							emailIntent,
							SFARuntime
									.getInstance()
									.getAppContext()
									.getString(
											R.string.send_email_choose_provider)),
					SEND_EMAIL_REQUEST);
		}
	}

	/**
	 * Reads updater_ftp_password from USER_REGISTRY. Only when nothing non-empty was found,
	 * including after a failed query, does it mask a non-empty text already held by the
	 * preference.
	 */
	private void showOrHideFTPPassword() {
		EditTextPreference pref = (EditTextPreference) findPreference("main_settings_help_ftp_password");
		String password = "";
		try {
			Cursor c = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select REU_ENTRY_VALUE from USER_REGISTRY where REU_ENTRY_NAME = 'updater_ftp_password'",
							null);
			if (c.moveToFirst())
				password = c.getString(0);
			c.close();
		} catch (Exception e) {
			Bpower2Logs.Companion.i(TAG, e.getMessage());
		}

		if (password.equals("")) {
			if (pref != null && pref.getText() != null && !pref.getText().isEmpty()) {
				// mask the stored password with asterisks
				int length = pref.getText().length();
				// Produces one asterisk per character, the same masking that maskIfPassword uses.
				pref.setSummary(new String(new char[length]).replace("\0", "*"));
			}
		}
	}
	
	//FTP sentData
	private class SentDataToFtpTask extends AsyncTask<Void, Long, Void> {
		/**
		 * Mode constants choose what to upload: the backup zip built by DBCopyTask, a freshly
		 * zipped system log, or a freshly zipped application log.
		 */
		public static final int SENT_DB = 1;
		public static final int SENT_LOG = 2;
		public static final int SEND_SHARKBLUE_LOG = 3;

		private FTPClient ftpClient;
		private int mode;
		private ProgressDialog ftpProgressDlg;
		/**
		 * Set by the Cancel button on the UI thread. The copy-stream listener checks it on every
		 * transfer callback during storeFile.
		 */
		private boolean abortFlag = false;
		private String uploadFileName;
		/**
		 * Size of the local zip, used as the denominator when progress is turned into a
		 * percentage.
		 */
		private long totalBytes;
		private boolean result = false;


		public SentDataToFtpTask(int mode) {
			this.mode = mode;
		}
		@Override
		protected void onPreExecute() {
			// A 0–100 horizontal dialog whose Cancel button only raises abortFlag. The transfer
			// itself stops on the next listener callback.
			if (act != null && !act.isFinishing()) {	
				ftpProgressDlg = new ProgressDialog(act);
				ftpProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				ftpProgressDlg.setIndeterminate(false);		
				ftpProgressDlg.setProgress(0);
				ftpProgressDlg.setMax(100);
				ftpProgressDlg.setTitle(R.string.sending_data_to_ftp_in_progress);
				ftpProgressDlg.setProgressNumberFormat("100%%");
				ftpProgressDlg.setButton(DialogInterface.BUTTON_NEUTRAL, act.getString(R.string.button_cancel_label), new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ftpProgressDlg.dismiss();
						abortFlag = true;
					}
				});							
				ftpProgressDlg.show();		
				// Being non-cancelable means Back cannot close the dialog, so Cancel is the only
				// way to request an abort.
				ftpProgressDlg.setCancelable(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean isSafeFtp = false;
			String path = "";
			File localFile = null;
			InputStream instream = null;
			// All connection settings come from the registry cache, which
			// onSharedPreferenceChanged keeps current. A non-numeric port makes parseInt throw,
			// and the task then ends in the catch with result false.
			String ftpHost = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_host", "");
			String ftpPort = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_port", "");
			String ftpUsername = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_user", "");
			String ftpPassword = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_password", "");

			// A value of 1 selects active mode after login, and any other value selects passive
			// mode.
			int isTLS =  SysRegistryUtils.getInstance().getRegistryValue("updater_ftp_active_mode", 0);
			
			try {
				// Any host string containing "ftps" selects FTPSClient. Everything else uses plain
				// FTPClient.
				if(ftpHost.indexOf("ftps") != -1) {
					isSafeFtp = true;
					Bpower2Logs.Companion.i(TAG, "sendUpdateLog using FTPS connection");	
					// The default of 1 keeps the plain FTPSClient. Only a stored 0 builds the
					// client on the custom SSLContext below.
					int certValidity = SysRegistryUtils.getInstance().getRegistryValue("updater_ftp_check_certificate_validity", 1);
					if(certValidity == 0) {
						//bypass certificate validation
						SSLContext sslContext = SSLContext.getInstance("SSL");
				        sslContext.init(null, new TrustManager[] { new X509TrustManager() {
							public void checkClientTrusted(X509Certificate[] chain, String authType) {
								
							}
							public void checkServerTrusted(X509Certificate[] chain, String authType) {
								
							}
							public X509Certificate[] getAcceptedIssuers() {
								return null;
							}
				        } }, new SecureRandom());
				        ftpClient = new FTPSClient(sslContext);	
					}
					else {
						 ftpClient = new FTPSClient();
					}
		            ftpHost = ftpHost.substring(7);
				}
				else {
					Bpower2Logs.Companion.i(TAG, "sendUpdateLog using FTP connection");	
					ftpClient = new FTPClient();	
					if(ftpHost.indexOf("ftp://") == 0) {
						ftpHost = ftpHost.substring(6);
					}
				}
				
				// The reply code is read right after connect. For FTPS, PBSZ 0 and PROT with the
				// configured level, default "C", are sent before that code is checked.
				ftpClient.connect(ftpHost, Integer.parseInt(ftpPort));
				int ftpCode = ftpClient.getReplyCode();
				

				if(isSafeFtp) {
					String protectionLevel = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_data_channel_protection_level", "C");
					((FTPSClient)ftpClient).execPBSZ(0);
					((FTPSClient)ftpClient).execPROT(protectionLevel);
				}
				
				Bpower2Logs.Companion.i(TAG, "sendUpdateLog ftpCode " + ftpCode);
			
				// A negative connect reply skips login and upload, so result stays false and the
				// failure dialog is shown.
				if (!FTPReply.isPositiveCompletion(ftpCode)) {
					Bpower2Logs.Companion.i(TAG, "couldn't connect with FTP");	
				} else {
					
					if (ftpClient.login(ftpUsername, ftpPassword)) {
						
						// Binary type keeps the zip bytes unaltered during transfer.
						ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
						if (isTLS == 1)
							ftpClient.enterLocalActiveMode();
						else
							ftpClient.enterLocalPassiveMode();
					
						// The upload goes into the directory from updater_ftp_upload_directory,
						// relative to the login directory.
						String ftpUploadDir = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_upload_directory", "");
						ftpClient.changeWorkingDirectory(ftpUploadDir);
						
						//DB
						boolean prepareToLoad = true;
						// DB mode uploads the existing backup zip as it is, while the log modes
						// build their zip just before upload.
						if(mode == SENT_DB) {
							
							path = Environment.getExternalStorageDirectory() + "/SFA/sfa_db_bak/sfa_db.zip";
							
						}
						//logbook
						else if(mode == SENT_LOG) {
							String log_dir = Environment
									.getExternalStorageDirectory()
									+ "/SFA/" + LOG_DIRECTORY;
							File source_dir = new File(log_dir);
							if (!source_dir.exists()) {
								source_dir.mkdirs();
							}
							// Rebuilds SFA/sfa_log/sfa_syslog.zip from logcat.tmp, with the entry
							// named sfa_syslog.txt.
							path = log_dir + "/sfa_syslog.zip";
							zipFile(new File(Environment.getExternalStorageDirectory(), "SFA/"
									+ LOG_DIRECTORY + "/logcat.tmp"), new File(path), "sfa_syslog.txt");	
						} //shark blue log
						else if(mode == SEND_SHARKBLUE_LOG) {
							
							String dirPath = Environment.getExternalStorageDirectory()
									+ "/SFA";
							File dir = new File(dirPath);
							if (!dir.exists()) {
								dir.mkdirs();
							}
							path = dirPath +"/"+ LOG_DIRECTORY + "/" + "sfa_applog" + ".zip";
							File logFile = new File(Environment.getExternalStorageDirectory(),
									"SFA/"
											+ LOG_DIRECTORY
											+ "/sfa_applog.log");
							// When the application log is missing, nothing is uploaded and result
							// stays false.
							if(logFile.exists()) {
								zipFile(logFile, new File(
										path), "sfa_applog.log");
							}
							else {
								prepareToLoad = false;
							}
						}
						
						// Opens the zip for streaming and records its size for the progress
						// percentage.
						if(prepareToLoad) {
							localFile = new File(path);
							instream = new FileInputStream(path);
							totalBytes = localFile.length();
							
							final InputStream finalInstream = instream;
							final File finalLocalFile = localFile; 
							// storeFile calls this as bytes go out. Once abortFlag is set it
							// aborts the transfer, deletes the partial remote file, closes the
							// stream, disconnects and deletes the local zip. It then still
							// publishes progress.
							ftpClient.setCopyStreamListener(new CopyStreamAdapter() {
								@Override
								public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
									if (abortFlag) {
										try {
											ftpClient.abort();
											System.err.println("after transfer abort");
											ftpClient.deleteFile(uploadFileName);
											finalInstream.close();
											ftpClient.logout();
											ftpClient.disconnect();
											finalLocalFile.delete();
										} catch (IOException e) {
											Bpower2Logs.Companion.e(TAG, "abortDataTransfer ex " + e.getMessage());
										}
									}  
									publishProgress(totalBytesTransferred);		
								}
							});
							
							// Remote name is remote id, an underscore, a kind, a 14-digit
							// timestamp and .zip. For example, R1_sfa_syslog_<timestamp>.zip,
							// where "yyy" still prints a four-digit year in full.
							uploadFileName = getDbRemoteId() + "_";
							if(mode == SENT_DB) {
								uploadFileName += "sfa_db";
							}
							else if(mode == SENT_LOG) {
								uploadFileName += "sfa_syslog";
							}
							else if(mode == SEND_SHARKBLUE_LOG) {
								// Takes the first ten characters, so the kind becomes
								// "sfa_applog".
								uploadFileName += "sfa_applog.log".substring(0, 10);	
							}
							SimpleDateFormat formater = new SimpleDateFormat("yyyMMddHHmmss");
							uploadFileName += "_" + formater.format(new Date());
							uploadFileName += ".zip";
							// result holds storeFile's success flag and decides both the local
							// cleanup and the final message.
							result = ftpClient.storeFile(uploadFileName, instream);
							
							// The local zip is deleted only after a successful upload. On failure
							// it stays on the device.
							instream.close();
							//remove temporary zip
							if(result) {
								localFile.delete();
							}
							ftpClient.logout();
						}							
					} else {
						Bpower2Logs.Companion.i(TAG, "sendUpdateLog couldn't login to FTP");	
					}
					// Disconnects after a successful connect, whether or not login succeeded.
					ftpClient.disconnect();
				}
	        }	
	        catch (Exception ex) {
	        	// On any exception, the task closes the local stream, disconnects if still
	        	// connected and closes the progress dialog. result keeps its last value.
	        	Bpower2Logs.Companion.e(TAG, "FTP connection error:" + ex.getMessage());	
	        	ex.printStackTrace();
	        	IOUtils.closeQuietly(instream);
	        	if (ftpClient != null && ftpClient.isConnected()) {
	        		try {
	        			ftpClient.disconnect();
	        		} catch (IOException e) {
	        			Bpower2Logs.Companion.e(TAG, "FTP disconnect error:" + e.getMessage());
	        		}
	        	}
	        	ftpProgressDlg.dismiss();
	        }	
			return null;
		}
		@Override
		protected void onProgressUpdate(Long ... values) {
			long totalBytesTransferred = values[0];
	        // Converts bytes sent into a percentage. For example, 512000 of 2048000 bytes gives
	        // 25.
	        int percent = (int)(totalBytesTransferred * 100 / totalBytes);
	        ftpProgressDlg.setProgress(percent);    	
	    } 
		/**
		 * Reports success or failure from the task's result field, not from the Void parameter
		 * that shares its name.
		 */
		@Override
			protected void onPostExecute(Void result) {
				if (act != null && !act.isFinishing()) {	
					ftpProgressDlg.dismiss();				
					String msg = null;		
					if (this.result) {	
						msg = act.getString(R.string.send_data_to_ftp_res_ok);
					}
					else {
						msg = act.getString(R.string.send_data_to_ftp_res_fail);
					}
					AlertDialog dialog = DialogFactory.getAlertDialog(act, msg);
					dialog.show();
			     }
			}
	}
}
