/*
 * Runs one synchronization of the local SQLite database with the server as an AsyncTask, in one of
 * four modes picked by synchType. In the full flow it creates the database on first start. It then
 * uploads pending scn_upload rows as a zipped JSON file and downloads and parses the server data
 * zip. After that it confirms the download, runs the SQL update scripts assigned to the user, and
 * may ship log files and check an FTP server for newer application or zip files. Background steps
 * report to the listener through publishProgress arrays that onProgressUpdate sends to the main
 * thread. A partial wake lock is taken in onPreExecute and released either in onPostExecute or,
 * after cancellation, in finishSynchTask once isDoInBackgroundWorking drops to false. Most steps
 * read credentials, the server address and the remote and publication names from SFAPersistence,
 * and FTP settings from the system registry.
 */
package pl.sellero.sfa.system;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.DataParser;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.LogBook;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.Bp2AppPackageReader;
import pl.sellero.sfa.functions.DatabaseCompactChecker;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import timber.log.Timber;

/*
 * Synchronization process definition and execution
 */
public class SynchronizationTask extends AsyncTask<Void, String, Integer> {

	private static final String TAG = "SynchronizationTask";

	public static final String SYNCH_PREF_NAME = "synchronization_preferences_name";
	/**
	 * Base name of the zip whose SFA subfolder is deleted by downloadZipAndUnzip before the new
	 * archive is unpacked, so stale files from the old archive do not remain.
	 */
	public static final String HELP_FILE = "help";
	public static final String ASK_FOR_SCHEDULED_SYNCHRONIZATION = "make_scheduled_synchronization";
	public static final String NEXT_SCHEDULED_SYNCHRONIZATION = "next_scheduled_synchronization";

	/**
	 * Server error codes are kept as strings because they are compared with the "error" text field
	 * of the JSON responses; only the concurrent-requests code is matched in the shown code, where
	 * it selects a dedicated message.
	 */
	public static final String ERROR_DOWNLOAD_NOT_ALLOWED = "111";
	public static final String ERROR_NO_MORE_CONCURRENT_REQUESTS_ALLOWED = "113";

	/**
	 * SYNCH_ALL uploads then downloads, SYNCH_SEND only uploads, SYNCH_GET only downloads, and
	 * SYNCH_FTP_DOWNLOAD skips the database entirely and only fetches newer FTP files.
	 */
	public static final int SYNCH_ALL = 0;
	public static final int SYNCH_SEND = 1;
	public static final int SYNCH_GET = 2;
	public static final int SYNCH_FTP_DOWNLOAD = 3;
	/**
	 * The two results are also the values databaseUpdateTask returns (0 or 1), which lets its
	 * return value be assigned to result directly.
	 */
	public static final int ST_RESULT_OK = 0;
	public static final int ST_RESULT_FAIL = 1;
	public static final String LAST_SYNC_RESULT = "last_sync_result_pref_id";
	/**
	 * Values of the scn_upload "type" column; addDataArrays compares the lowercased type with
	 * UPLOAD_DELETE to decide whether a DANE_TRANS_BLOB row carries file content.
	 */
	public static final String UPLOAD_INSERT = "upload_insert";
	public static final String UPLOAD_UPDATE = "upload_update";
	public static final String UPLOAD_DELETE = "upload_delete";
	
	private Context context;
	/**
	 * Keys used as the first element of each publishProgress array; onProgressUpdate switches on
	 * them, and PROGRESS_MESSAGE falls through to its default branch.
	 */
	private static final String PROGRESS_MESSAGE = "progress_message";
	private static final String INFO_MESSAGE = "info_message";
	private static final String TECH_MESSAGE = "tech_message";
	
	/**
	 * Local error numbers appended to the synch_error_message_prefix string in technical messages,
	 * so the user sees which step failed.
	 */
	private static final int ERROR_FTP_CONNECTION_FAIL = 100;
	private static final int ERROR_FTP_LOGIN_ERROR = 101;
	private static final int ERROR_NEW_DB_SUBSCRYPTION_FAIL = 102;	
	private static final int ERROR_UPLOAD_WRITE_DENIED = 103;
	private static final int ERROR_UPLOAD_WRITE_FAIL = 104;
	private static final int ERROR_UNZIP_DOWNLOADED_DATA_FAIL = 105;
	private static final int ERROR_DOWNLOADED_DATA_FAIL = 106;
	private static final int ERROR_DOWNLOADED_DATA_PROCESSING_FAIL = 107;
	private static final int ERROR_ZIP_UPLOADED_DATA_FAIL = 108;
	private static final int ERROR_DOWNLOADED_DATA_PROCESSING_SQL = 114;
	/**
	 * Classifies remote FTP files by extension: APK and ZIP entries are downloadable, and VACANT
	 * marks anything else, which is never put into the download map. The extension is appended to
	 * the base name when a newer file is only reported.
	 */
	enum FileStatus{ZIP(".zip"),APK(".apk"),VACANT(".ver");
		
		final String extension;
		FileStatus(String extesion){
			this.extension = extesion;
		}

		
	};

	private SynchronizationTaskListener listener;
	private int synchType;
	
	/**
	 * Runnable reposted every 2000 ms after cancellation until the background work has finished.
	 */
	private FinalizeThread finalizeThread = new FinalizeThread();
	/**
	 * Written by the background thread at the start and end of doInBackground and polled on the
	 * handler's thread by FinalizeThread.
	 */
	private boolean isDoInBackgroundWorking;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the task.
	 */
	private Handler delayHandler = new Handler();
	/**
	 * Stays null until doInBackground returns; finishSynchTask reports it only when it is set.
	 */
	private Integer onCancelResult;
	/**
	 * Partial wake lock that keeps the CPU running while the screen may be off; it must be
	 * released exactly once, either in onPostExecute or in finishSynchTask.
	 */
	private PowerManager.WakeLock wl;
	/**
	 * Collects {stage, timestamp} pairs that saveSynchronizationReports writes to LogBook; it is
	 * created only in the database branch of doInBackground.
	 */
	private Vector<String[]> synchronizationReport;
	/**
	 * Names of newer FTP files that were only reported or failed to download; it stays null unless
	 * an FTP check ran, and the listener receives it as it is.
	 */
	private Vector<String> newFilesVersions;
	private PerformanceTrace trace;
	
	/**
	 * The trace is built here rather than in onPreExecute so that it already exists when
	 * onPreExecute starts it.
	 */
	public SynchronizationTask(Context context, SynchronizationTaskListener listener, int synchType) {
		this.listener = listener;
		this.synchType = synchType;		
		this.context = context;
		
		initTrace(synchType);
	}
	
	/**
	 * Records the synchronization type under the PMT_NUM1 parameter so trace timings can be split
	 * by mode.
	 */
	private void initTrace(int synchType) {
        Map traceParams = new HashMap<>();
        traceParams.put("PMT_NUM1", synchType);
        trace = SfaPerformanceMonitor.getInstance().getTrace(Traces.SYNC_TIME, traceParams, true);
	}

	/**
	 * Runs on the main thread before doInBackground: starts the timing trace, takes the wake lock
	 * and shuts down the SharkBlue background service if it holds visit data.
	 */
	@Override
	protected void onPreExecute() {
		trace.start();

        // The wake lock is created from the application context so that it does not depend on the
        // lifetime of the context passed to this task.
        PowerManager pm = (PowerManager) SFARuntime.getInstance().getAppContext().getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, SynchronizationTask.class.getSimpleName());
		wl.acquire();
		
		//stop running SharkBlue background service
		SharkBlueRunningServiceSharedData sharedData =  SharkBlueRunningServiceSharedData.getInstance();
		// The customer, visit, form and start date are copied into the extras before setEmpty is
		// called, because the close request carries them and setEmpty would lose them.
		if (!sharedData.isEmpty()){
			Timber.i("Stoping shark blue ST - 153");
			Bundle extras = new Bundle();
			extras.putString("customer_id", sharedData.getCustomerId());
			extras.putString("visit_id",sharedData.getVisitId());
			extras.putString("form_to_open",sharedData.getFormId());
			extras.putString("startDate",sharedData.getStartDate());
			sharedData.setEmpty();
			
			SharkBlueRunningServiceSharedData.manageSharkBlueBackgroundService(context, "CLOSE", extras);
		}
	}
	
	/**
	 * Runs on the worker thread. For SYNCH_FTP_DOWNLOAD it only checks and downloads FTP files and
	 * then sends logs. Otherwise it ensures the database exists, records versions and system data,
	 * confirms a pending download, uploads, downloads and parses data, runs update scripts, and
	 * finally runs the optional FTP check, compaction and file cleanup. Each later stage runs only
	 * when result is still ST_RESULT_OK.
	 */
	@Override
	protected Integer doInBackground(Void... argv) {

		int result = ST_RESULT_OK;
		// unread messages are no longer valid, remove the file
		File file = SFAPersistence.getUnreadMessagesFile();
		// The outcome of the delete is only logged; a missing file simply yields false and does
		// not stop synchronization.
		boolean deleteOk = file.delete();		
		Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "Remove unread messages file, success: " + deleteOk);
		
		//on cancel we have to wait for the end of doInBackground method
		isDoInBackgroundWorking = true;
		
		if (synchType == SYNCH_FTP_DOWNLOAD) {
			
			makeInfoMessage(context.getString(R.string.synch_m_i_ftp));
			makeProgressIndeterminate(true);
			
			newFilesVersions = new Vector<String>();
			// checkNewFtpVersions(true) writes a ctu_ log while downloading, and sendUpdateLog
			// then ships that log; the send result does not affect the returned value.
			if (checkNewFtpVersions(true)) {
				sendUpdateLog();
				result = ST_RESULT_OK;
			} else {
				result = ST_RESULT_FAIL;
			}
			
			makeProgressIndeterminate(true);
			
		} else {
			makeInfoMessage(context.getString(R.string.synch_m_i_stage_previous));

			makeProgressIndeterminate(true);

			// A false result means the database was missing and could not be created, for example
			// when internal memory is below the limit, and the whole synchronization fails.
			if (checkFirstStart()) {

				// saving current versions
				setAppVersion(context.getPackageName(), "/SFA.ver");
				setAppVersion(Bp2AppPackageReader.getBp2AppPackage(context), "/Bpower2.ver");
				setAppVersion("com.bpower2.sysmonitor", "/DevMon.ver");

				saveSystemData();

				synchronizationReport = new Vector<String[]>();
				makeTechMessage(context.getString(R.string.synch_m_t_old_file));
				
				// Leftover download archives are removed first; the result of deleting the zip is
				// ignored, and only a failed delete of sfa.dat blocks the synchronization.
				File oldFile = new File(Environment.getExternalStorageDirectory(), "SFA/sfa_dat.zip");
				boolean deleteResult = true;
				if (oldFile.exists()) {
					oldFile.delete();
				}
				
				File oldFile2 = new File(Environment.getExternalStorageDirectory(), "SFA/sfa.dat");
				if (oldFile2.exists()) {
					makeTechMessage(context.getString(R.string.synch_m_t_old_file_yes));
					deleteResult = oldFile2.delete();
				} else {
					makeTechMessage(context.getString(R.string.synch_m_t_old_file_no));
				}
				
				boolean confirmResult = true;
				
				//no confirmation for the first download
				String lastDownloadConfirmTime = SFARuntime.getInstance().getSfaPersistence().getString("last_download_time", "");
				// An empty last_download_time, which is what confirmDownload leaves behind after a
				// successful confirmation, skips this step. Otherwise the earlier download is
				// confirmed first, and a failed confirmation stops the synchronization.
				if (deleteResult && !lastDownloadConfirmTime.equals("")) {
					confirmResult = confirmDownload();
				}
				
				if (deleteResult && confirmResult) {
					// The start stage is stored at once and the list is cleared, so the later save
					// only adds the stop stage and does not write start twice.
					makeSynchronizationReport("start");
					saveSynchronizationReports();
					synchronizationReport.clear();
					
					updateDeviceSNo();
					
					boolean uploadResult = true;
					// For SYNCH_GET the result is preset to FAIL but uploadResult stays true, so
					// the download branch still runs and overwrites result with its own outcome.
					if (synchType == SYNCH_ALL || synchType == SYNCH_SEND) {
						makeInfoMessage(context.getString(R.string.synch_m_i_stage_upload));
						makeProgressIndeterminate(true);
						if (synchronizationUploadTask()) {
							result = ST_RESULT_OK;
						} else {
							result = ST_RESULT_FAIL;
							uploadResult = false;
						}
					} else {
						result = ST_RESULT_FAIL;
						uploadResult = true;
					}
					
					// Download only follows a successful upload, so data still waiting in
					// scn_upload is never overwritten by server data before it has been sent.
					if ((synchType == SYNCH_ALL || synchType == SYNCH_GET) && uploadResult) {
						
						if (synchronizationDownloadTask()) {

							makeTechMessage(context.getString(R.string.synch_m_t_data_process));
							if (processDownloadFile()) {
								// The download has already been parsed at this point, so a failed
								// confirmation here does not change the result; the stored confirm
								// time is then used again by the check at the start of the next
								// run.
								confirmDownload();
								result = ST_RESULT_OK;
							} else {
								result = ST_RESULT_FAIL;
							}
						} else {
							result = ST_RESULT_FAIL;
						}
						
						makeSynchronizationReport("stop");
						if (result == ST_RESULT_OK) {
							
							// When no rep id is stored yet, it is looked up from the REP table by
							// the stored login and password, both escaped with sqlEscapeString,
							// and cached in persistence for the following steps.
							String repId = (SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""));
							if (repId.equals("")) {
								
								String getIdQuery = "select REP_ID as user_id from REP where REP_LOGIN="
										+ android.database.DatabaseUtils.sqlEscapeString(
												SFARuntime.getInstance().getSfaPersistence().getString("login", ""))
										+ " and REP_HASLO="
										+ android.database.DatabaseUtils.sqlEscapeString(
												SFARuntime.getInstance().getSfaPersistence().getString("password", ""));
								
								Hashtable row =
										SFARuntime.getInstance().getSfaDb().selectRowQuery(getIdQuery, null);
								
								Bpower2Logs.Companion.i(TAG, "rep id:" + (String) row.get("user_id"));
								SFARuntime.getInstance().getSfaPersistence().setString("rep_id", (String) row.get("user_id"));
								repId = (String) row.get("user_id");
								Bpower2Logs.Companion.i(TAG, "Rep ID set:" + repId);
							}
							
							String currentLogin = SFARuntime.getInstance().getSfaPersistence().getString("login", "");

							String repPassword = "";
							// Both password lookups use LIKE with the login as the pattern, and an
							// absent row leaves the password as an empty string.
							Cursor repPasswordCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
								.rawQuery("select REP_HASLO from REP where REP_LOGIN like ?", new String[] { currentLogin });
							if (repPasswordCursor.moveToFirst()) {
								repPassword = repPasswordCursor.getString(0);
							}
							repPasswordCursor.close();

							String scnPassword = "";
							Cursor scnPasswordCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
								.rawQuery("select password from scn_user where name like ?", new String[] { currentLogin });
							if (scnPasswordCursor.moveToFirst()) {
								scnPassword = scnPasswordCursor.getString(0);
							}
							scnPasswordCursor.close();

							Bpower2Logs.Companion.i(TAG, "repPass equals scnPass: " + repPassword.equals(scnPassword));
							
							// odswiezenie hasla w SCN_USER z aktualnym haslem z REP
							if (!repPassword.equals(scnPassword)) {
								//wylogowanie i ustawienie flagi resetu hasla 
								SFARuntime.getInstance().getSfaPersistence().setString("rep_id", "");
								ContentValues updateValues = new ContentValues();
								updateValues.put("password", repPassword);
								SFARuntime.getInstance().getSfaDb().getWritableDatabase()
									.update("scn_user", updateValues, "name = ?", new String[] { currentLogin });

							}
							// The update scripts run only after a fully successful download, and
							// their 0/1 result becomes the synchronization result.
							result = databaseUpdateTask();
							// Ships the dbu_ log files that databaseUpdateTask may have just
							// written; a send failure is not part of the result.
							if (sendUpdateLog()) {
								makeTechMessage(context.getString(R.string.synch_m_t_db_log_send));
							}
						}
					} else {
						// Reached when only SYNCH_SEND was requested or the upload failed, so the
						// report still gets a stop entry.
						makeSynchronizationReport("stop");
					}
				} else {
					result = ST_RESULT_FAIL;
				}
				
				// Writes the stop entry, or nothing when the list was cleared and no later stage
				// was added.
				saveSynchronizationReports();
				
				//FTP synchronization
				if (result == ST_RESULT_OK) {
					// The registry flag updater_launch_after_synch must equal 1; the FTP check
					// then only reports newer files through newFilesVersions and downloads
					// nothing.
					int launch = Integer.valueOf(SysRegistryUtils.getInstance().getRegistryValue("updater_launch_after_synch", 0));
					if (launch == 1) {
						makeInfoMessage(context.getString(R.string.synch_m_i_ftp));
						makeProgressIndeterminate(true);
						
						newFilesVersions = new Vector<String>();
						checkNewFtpVersions(false);
					}
				}
				
				//database compaction
				if (result == ST_RESULT_OK && DatabaseCompactChecker.isCompactNeeded()) {
					int launch = Integer.valueOf(SysRegistryUtils.getInstance().getRegistryValue("database_compact_after_synch", 0));
					if (launch == 1) {
						makeInfoMessage(context.getString(R.string.synch_m_db_compact));
						makeProgressIndeterminate(true);
						SFARuntime.getInstance().getSfaDb().compactDb();
					}
				}

				//old files removal
				if (result == ST_RESULT_OK && (synchType == SYNCH_ALL || synchType == SYNCH_SEND)) {
					Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "Deleting old files");
					deleteOldFilesFromPdata();
					File rootDirectory = new File(Environment.getExternalStorageDirectory() + "/SFA/pdata/");
					if (rootDirectory.exists()) {
						ArrayList<String[]> result1 = getFileList(rootDirectory);
						if (result1 != null) {
							deleteFilesAbsentInDb(result1,
									new String[] { "DANE_TRANS_BLOB", "DANE_PODST_BLOB" },
									new String[] { "DTB_PLIK_NAZWA", "DPB_PLIK_NAZWA" });
						}
					}
				}

				// Report files are removed whenever the database exists, whatever the result.
				deleteReports();
			} else {
				result = ST_RESULT_FAIL;
			}
		}

		// onCancelResult keeps the final value so that finishSynchTask can report it when the task
		// was cancelled and onPostExecute does not run.
		isDoInBackgroundWorking = false;
		onCancelResult = result;
		return result;
	}
	
	/**
	 * Stores device identity values in the user registry, saving each only when it differs from
	 * the stored value. The serial number comes from the system property sys.serialnumber, then
	 * ril.serialnumber, then Build.SERIAL; the model comes from ro.product.model; and the IMEIs
	 * come from one or two SIM slots. Nothing is done without a rep id, and any exception is
	 * logged and ends the method, so values saved before it are kept.
	 */
	private void updateDeviceSNo() {
		
		String repId = (SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""));
		
		if (repId == null || repId.length() <=0) {
			return;
		}
		
		try {
			String oldDeviceSNo = SysRegistryUtils.getInstance().getStringRegistryValue("system_info_serial_number", "");
			
			String newDeviceSNo = null;
			String newDeviceModelNo = null;
			
			Class<?> systemProperties = null;
			Method getMethod = null;
			try {
				// android.os.SystemProperties is reached by reflection; if the class or its
				// get(String, String) method cannot be found, getMethod stays null and only the
				// Build.SERIAL fallback is used.
				systemProperties = Class.forName("android.os.SystemProperties");
				getMethod = systemProperties.getMethod("get", new Class[] { String.class, String.class });
			} catch (Exception e) {
				
			}
			
			if (getMethod != null) {
				try {
					// "Error" is passed as the default value of the property lookup, so getting
					// "Error" back means the property gave nothing and the next source is tried.
					newDeviceSNo = (String) getMethod.invoke(systemProperties, "sys.serialnumber", "Error");
					
					try {
						if (newDeviceSNo.equals("Error")) {
							newDeviceSNo = (String) getMethod.invoke(systemProperties, "ril.serialnumber", "Error");
						}
					} catch (Exception e) {
						
					}
				} catch (Exception e) {
					
				}
				
				try {
					newDeviceModelNo = (String) getMethod.invoke(systemProperties, "ro.product.model", "Error");
				} catch (Exception e) {
					
				}
			}
			
			//fall back to Build.SERIAL when no serial number property is available
			if (newDeviceSNo == null || newDeviceSNo.equals("Error")) {
				newDeviceSNo = Build.SERIAL;
			}

			if (!oldDeviceSNo.equals(newDeviceSNo)) {
				Bpower2Logs.Companion.i(TAG, "New device serial no " + newDeviceSNo);
				DatabaseUtils.getInstance().saveUserRegistryData("system_info_serial_number", newDeviceSNo);
			}
			
			if (newDeviceModelNo != null && !newDeviceModelNo.equals("Error")) {
				String oldDeviceModel = SysRegistryUtils.getInstance().getStringRegistryValue("system_info_model_number", "");
				if (!oldDeviceModel.equals(newDeviceModelNo)) {
					Bpower2Logs.Companion.i(TAG, "update modelId" + newDeviceModelNo);
					DatabaseUtils.getInstance().saveUserRegistryData("system_info_model_number", newDeviceModelNo);
				}				
			}
			
			// From API level 22 getImeis tries per-slot methods; older systems read the single
			// device id, leaving the second slot null.
			String imeis[] = null;
			if (Build.VERSION.SDK_INT >= 22) {
				imeis = getImeis(context);
			}
			else {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String imei = telephonyManager.getDeviceId();
				
				imeis = new String[]{imei, null};
			}
			
			// The second IMEI is saved only when present and different from the first, so a
			// single-SIM device that returns the same id for both slots stores one entry.
			updateImei(1, imeis[0]);
			if (imeis[1] != null && !imeis[1].equals(imeis[0])) {
				updateImei(2, imeis[1]);
			}
			
		} catch (Exception e) {
			Bpower2Logs.Companion.e(TAG, "updateDeviceSNo exception " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The registry key gets the SIM number as a suffix, so slot 2 is stored under
	 * system_info_imei_number2; a null IMEI is ignored.
	 */
	private void updateImei(int simNumber, String newImei) {
		if(newImei != null) {
			String oldImei = SysRegistryUtils.getInstance().getStringRegistryValue("system_info_imei_number" + simNumber, "");
			if(!oldImei.equals(newImei)) {
				Bpower2Logs.Companion.i(TAG, "update imei" + simNumber + "value" + newImei);
				DatabaseUtils.getInstance().saveUserRegistryData("system_info_imei_number" + simNumber, newImei);				
			}
		}
	}
	
	/**
	 * Tries the method names in order, each taking an int slot, and calls it for slots 0 and 1.
	 * The first name for which both calls succeed ends the loop. If slot 0 succeeds but slot 1
	 * throws, imeis[0] keeps its value while the next name is tried. When no name works, {null,
	 * null} is returned.
	 */
	public String[] getImeis(Context context){
		String[] imeis = {null, null};
		String[] methodNames = {"getDeviceId", "getDeviceIdDs", "getDeviceIdGemini"};
		Class[] parTypes = new Class[1];
        parTypes[0] = Integer.TYPE;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		for(String methodName : methodNames) {
			try {
	            Method method = TelephonyManager.class.getMethod(methodName, parTypes);
	            Bpower2Logs.Companion.i(TAG, method.toString());
	            Object[] params = new Object[1];
	            params[0] = Integer.valueOf(0);
	            imeis[0] = (String)method.invoke(telephonyManager, params);
	            params[0] = Integer.valueOf(1);
	            imeis[1] = (String)method.invoke(telephonyManager, params);
	            break;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return imeis;
	}
	
	/**
	 * Runs on the main thread with the arrays built by the make* helpers. A two-element progress
	 * array carries the indeterminate flag, and a three-element one carries current and max, so
	 * makeProgressMessage(3, 0) arrives as setCurrentProgress(3, 0).
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		
		switch(values[0]) {
			case TECH_MESSAGE:
				listener.messageTechnical(values[1]);
				break;
				
			case INFO_MESSAGE:
				listener.messageInfo(values[1]);
				break;
				
			default:
				if(values.length == 2) {
					listener.setIndeterminateProgress(Boolean.parseBoolean(values[1]));
				} else {
					listener.setCurrentProgress(Integer.parseInt(values[1]), Integer.parseInt(values[2]));
				}
				break;
		}
	}
	
	/**
	 * Only the FTP-only mode finishes the trace here; the wake lock is released before the
	 * listener runs, and the last argument tells the listener whether this was an FTP-only run.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		
		if (synchType == SYNCH_FTP_DOWNLOAD) {
			trace.finish(false);
		}
		wl.release();		
		listener.synchronizationResult(result, newFilesVersions, (synchType == SYNCH_FTP_DOWNLOAD ? true : false));
	}

	/**
	 * Both cancellation overloads do the same thing: finish the trace as cancelled and hand the
	 * release of the wake lock to FinalizeThread.
	 */
	@Override
	protected void onCancelled() {
		
		trace.finish(true);
		
		//doInBackground method is still running, prevent access violation
		delayHandler.post(finalizeThread);
	}
	
	@Override
	protected void onCancelled(Integer result) {

		trace.finish(true);
		
		//doInBackground method is still running, prevent access violation
		delayHandler.post(finalizeThread);
	}
	
	/**
	 * Polls isDoInBackgroundWorking every 2000 ms and calls finishSynchTask only once the
	 * background method has left its work, so the wake lock is not released and the listener is
	 * not called while background steps still run.
	 */
	private class FinalizeThread implements Runnable {

		@Override
		public void run() {

			if(!isDoInBackgroundWorking) {
				finishSynchTask();
			} else {
				delayHandler.postDelayed(finalizeThread, 2000);
			}
		}
		
	}
	

	/**
	 * Release WakeLock and pass the stored result to the listener
	 * */
	private void finishSynchTask() {

		// Releases the wake lock taken in onPreExecute; this path replaces onPostExecute for
		// cancelled tasks.
		wl.release();
		if(onCancelResult != null) {
			listener.synchronizationResult(onCancelResult, newFilesVersions, (synchType==SYNCH_FTP_DOWNLOAD?true:false));
		}
	}
	
	/**
	 * These helpers are called from the background thread and only build arrays for
	 * publishProgress; the listener is reached in onProgressUpdate.
	 */
	public void makeInfoMessage(String infoMessage) {
		
		publishProgress(new String[]{INFO_MESSAGE, infoMessage});
	}
	
	/**
	 * The three-element array is read as current and max by onProgressUpdate.
	 */
	public void makeProgressMessage(int currentProgress, int progressMax) {
		
		publishProgress(new String[]{PROGRESS_MESSAGE, String.valueOf(currentProgress), String.valueOf(progressMax)});
	}
	
	/**
	 * The boolean is sent as text and parsed back with Boolean.parseBoolean.
	 */
	public void makeProgressIndeterminate(boolean value) {
		
		publishProgress(new String[]{PROGRESS_MESSAGE, String.valueOf(value)});
	}

	public void makeTechMessage(String techMessage) {
		
		publishProgress(new String[]{TECH_MESSAGE, techMessage});
	}
	
	/**
	 * SFA database install
	 * */
	private boolean checkFirstStart() {

		// sprawdzenie czy jest baza, jesli nie to tworzenie

		if (!SFARuntime.getInstance().getSfaDb().isDatabaseExists()) {
			
			float memoryAvailable = SFARuntime.getInstance().getInternalMemoryAvailable();
			
			if(memoryAvailable < 150.0F) {
				// The threshold replaces the VALUE placeholder of the localized message.
				makeTechMessage(context.getString(R.string.synch_m_t_db_no_space).replace("VALUE", String.valueOf(150.0F)));
				return false;
			}
			
			makeTechMessage(context.getString(R.string.synch_m_t_db_import));
			
			SFARuntime.getInstance().getSfaDb().importCleanDatabase();
			makeTechMessage(context.getString(R.string.synch_m_t_user_import));
					
			// ustaw nazwe i haslo w scn_user
			// zapytaj o nazwe publikacji i zadefiniuj scn_remote
			// utworz subskrypcje w scn_subscription

			Vector<Class> klasy = new Vector<Class>();
			klasy.add(Integer.class);
			klasy.add(String.class);

			// klasy gives the column types of the two selected values, publication_id as Integer
			// and name as String.
			Hashtable scnData = SFARuntime.getInstance().getSfaDb().selectRowQuery(
					"select publication_id, name from scn_publication limit 1", klasy);

			// Each date part is padded to two digits, so month 3 becomes "03" and minute 7 becomes
			// "07", giving a remote name of the form login_yyyyMMdd_HHmmss.
			Calendar calendar = Calendar.getInstance();
			Date date = new Date(System.currentTimeMillis());
			calendar.setTime(date);
			String month = String.valueOf((calendar.get(Calendar.MONTH)+1));
			if(month.length() == 1) month = "0" + month;
			String day = String.valueOf((calendar.get(Calendar.DAY_OF_MONTH)));
			if(day.length() == 1) day = "0" + day;
			String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
			if(hour.length() == 1) hour = "0" + hour;
			String minutes = String.valueOf(calendar.get(Calendar.MINUTE));
			if(minutes.length() == 1) minutes = "0" + minutes;
			String seconds = String.valueOf(calendar.get(Calendar.SECOND));
			if(seconds.length() == 1) seconds = "0" + seconds;

            String removeName = SFARuntime.getInstance().getSfaPersistence().getString("login", "") + "_"
                    + calendar.get(Calendar.YEAR) + month + day + "_" + hour + minutes + seconds;
			Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(),"remote name:" + removeName + " publication name:" + scnData.get("name"));
			
			ContentValues scnRemoteData = new ContentValues();
			scnRemoteData.put("name", removeName);
			long remoteId = SFARuntime.getInstance().getSfaDb().insertRowQuery("scn_remote", scnRemoteData);
			
			ContentValues scnUserData = new ContentValues();
			scnUserData.put("name", SFARuntime.getInstance().getSfaPersistence().getString("login", ""));
			scnUserData.put("password", SFARuntime.getInstance().getSfaPersistence().getString("password", ""));
			long userId = SFARuntime.getInstance().getSfaDb().insertRowQuery("scn_user", scnUserData);
			
			ContentValues scnSubscriptionData = new ContentValues();
			scnSubscriptionData.put("user_id", userId);
			scnSubscriptionData.put("remote_id", remoteId);
			
			// A publication id that is not numeric, including a missing value turned into "null"
			// by String.valueOf, falls back to 0.
			try {
				int publicationId = Integer.parseInt(String.valueOf(scnData.get("publication_id")));
				scnSubscriptionData.put("publication_id", publicationId);
			} catch (NumberFormatException e) {
				scnSubscriptionData.put("publication_id", 0);
			}
			
			long subscriptionId = SFARuntime.getInstance().getSfaDb().insertRowQuery("scn_subscription", scnSubscriptionData);
			// A negative id is treated as a failed insert; the remote and user rows inserted above
			// are left in place.
			if(subscriptionId < 0) {
				
				makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + ERROR_NEW_DB_SUBSCRYPTION_FAIL);
				return false;
			}
			
			// The names are stored only after the subscription exists, so they are written only by
			// a creation that reached this point.
			SFARuntime.getInstance().getSfaPersistence().setString("remote_name", removeName);
			SFARuntime.getInstance().getSfaPersistence().setString("publication_name", String.valueOf(scnData.get("name")));
		}
		
		return true;
	}
	
	/**
	 * SFA data download
	 * */
	private boolean synchronizationDownloadTask() {

		boolean resultChecker = false;
		makeInfoMessage(context.getString(R.string.synch_m_i_stage_download));
		makeProgressIndeterminate(true);
		
		if (!isCancelled()) {
			
			float memoryAvailable = SFARuntime.getInstance().getExternalMemoryAvailable();
			
			if(memoryAvailable < 50.0F) {
				makeTechMessage(context.getString(R.string.synch_m_t_data_no_space).replace("VALUE", String.valueOf(50.0F)));
				return false;
			}

            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("publication_name", SFARuntime.getInstance().getSfaPersistence().getString("publication_name", ""));
            params.put("remote_name", SFARuntime.getInstance().getSfaPersistence().getString("remote_name", ""));
            params.put("user_name", SFARuntime.getInstance().getSfaPersistence().getString("login", ""));
            params.put("user_pass", SFARuntime.getInstance().getSfaPersistence().getString("password", ""));

            if(synchType == SYNCH_GET) {
                params.put("action", "downloadzipsingle");
            }
            else{
                params.put("action", "downloadzip");
            }

            // The same address:port/SERVER_PATH URL is built in confirmDownload and
            // synchronizationUploadTask; all three must stay identical.
            String url = SFARuntime.getInstance().getSfaPersistence().getString("server_address", "")
                    + ":" + SFARuntime.getInstance().getSfaPersistence().getString("server_port", "")
                    + "/" + context.getString(R.string.SERVER_PATH);
            // The third argument is the same relative path that processDownloadFile later passes
            // to DataParser, so the two must change together.
            ServerRequest sr = new ServerRequest(url, params, "SFA/sfa_dat.zip");

            makeTechMessage(context.getString(R.string.synch_m_t_download_get));

            // The SFA directory must exist before the response is written into it.
            createSyncDir();

            String returned = sr.connect();

            if (returned != null) {
                resultChecker = true;
                Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "data downloaded");
                makeTechMessage(context.getString(R.string.synch_m_t_download_saved));
            } else {
            	Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "data download error");
            	
            	//data file may be incomplete after a failed download
            	File previousFile = new File(Environment.getExternalStorageDirectory() + "/SFA/sfa.dat");
            	if(previousFile.exists()) {
            		boolean delete = previousFile.delete();
            		Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "deleting data downloaded before error with result:" + delete);
            	}
            	
                makeTechMessage(context.getString(R.string.synch_m_t_net_error));
            }
        }
		return resultChecker;
	}

	/**
	 * SFA data process
	 * */
	private boolean processDownloadFile() {
		
		boolean resultChecker = false;
		
		if (!isCancelled()) {
		
			DataParser dp = new DataParser(this, "SFA/sfa_dat.zip");
	
			if (dp.isDataCorrect()) {
				
				makeInfoMessage(context.getString(R.string.synch_m_i_stage_saving));
				// The progress bar switches to determinate mode before parsing starts, so
				// determinate progress can be shown while the file is processed.
				makeProgressIndeterminate(false);
				
				Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "Data has no errors");
				
				int processResult = dp.processFile();
				
				if(processResult == DataParser.PROCESS_FAILED) {
					makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + ERROR_DOWNLOADED_DATA_PROCESSING_FAIL);
				} else if (processResult == DataParser.SQL_ERROR) {		
					makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + ERROR_DOWNLOADED_DATA_PROCESSING_SQL);
				} else if (processResult == DataParser.PROCESS_SUCCEDED) {
					resultChecker = true;
				}
			} else {
				makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + ERROR_DOWNLOADED_DATA_FAIL);
			}
		}
		
		return resultChecker;
	}
	
	/**
	 * Posts download_confirm_new with the stored last_download_time as confirm_time. On a true
	 * "result" it clears the stored time and stamps scn_subscription.last_download_time with the
	 * current local time for this device's remote. A network error, a false result or malformed
	 * JSON, including a missing "result" key, returns false.
	 */
	private boolean confirmDownload() {

		boolean resultChecker = false;
		makeProgressIndeterminate(true);
		
		String confirmTime = SFARuntime.getInstance().getSfaPersistence().getString("last_download_time", "");

        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("publication_name", SFARuntime.getInstance().getSfaPersistence().getString("publication_name", ""));
        params.put("remote_name", SFARuntime.getInstance().getSfaPersistence().getString("remote_name", ""));
        params.put("user_name", SFARuntime.getInstance().getSfaPersistence().getString("login", ""));
        params.put("user_pass", SFARuntime.getInstance().getSfaPersistence().getString("password", ""));
        
        params.put("confirm_time", confirmTime);
        
        params.put("action", "download_confirm_new");

        String url = SFARuntime.getInstance().getSfaPersistence().getString("server_address", "")
                + ":" + SFARuntime.getInstance().getSfaPersistence().getString("server_port", "")
                + "/" + context.getString(R.string.SERVER_PATH);
        ServerRequest sr = new ServerRequest(url, params);

        String returned = sr.connect();

        if (returned != null) {
            try {
                JSONObject object = new JSONObject(returned);

                if(object.getBoolean("result")) {
                    makeTechMessage(context.getString(R.string.synch_m_t_download_confirm_success));
                    resultChecker = true;

                    //download confirmed, clear the stored confirm time
                    SFARuntime.getInstance().getSfaPersistence().setString("last_download_time", "");

                    ContentValues updateValues = new ContentValues();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar newLastDownloadTimeCalendar = Calendar.getInstance();
                    String lastDownloadTime = sdf.format(newLastDownloadTimeCalendar.getTime());
                    updateValues.put("last_download_time", lastDownloadTime);

                    // The subquery selects the subscription whose remote has the stored remote
                    // name; the updated row count is only logged.
                    long sciId = SFARuntime.getInstance().getSfaDb().updateRowQuery("scn_subscription", updateValues,
                            "remote_id = (select remote_id from scn_remote where name = "
                            + android.database.DatabaseUtils.sqlEscapeString(SFARuntime.getInstance().getSfaPersistence().getString("remote_name", "")) + ")");

                    Bpower2Logs.Companion.i(TAG, "updatedRows:" + sciId);
                    resultChecker = true;

                } else {
                    makeTechMessage(context.getString(R.string.synch_m_t_download_confirm_failed));
                }
            } catch (JSONException e) {
                Bpower2Logs.Companion.e(TAG, "confirmDownload error:" + e.getMessage());
            }
        } else {
            makeTechMessage(context.getString(R.string.synch_m_t_net_error));
        }
		
        return resultChecker;
    }
	
	/**
	 * Upload of data
	 * */
	private boolean synchronizationUploadTask() {
		
		boolean resultChecker = false;
		
		if (SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_upload", "1") > 0) {
		
			makeTechMessage(context.getString(R.string.synch_m_t_upload_update_save));
			
			createSyncDir();

            String url = SFARuntime.getInstance().getSfaPersistence().getString("server_address", "")
                    + ":" + SFARuntime.getInstance().getSfaPersistence().getString("server_port", "")
                    + "/" + context.getString(R.string.SERVER_PATH);

            // Set to true only by a successful reconciliation below; a network failure, a server
            // error, malformed JSON or cancellation leaves it false and skips the upload.
            boolean checkLastUploadRequestResult = false;

            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("publication_name", SFARuntime.getInstance().getSfaPersistence().getString("publication_name", ""));
            params.put("remote_name", SFARuntime.getInstance().getSfaPersistence().getString("remote_name", ""));
            params.put("user_name", SFARuntime.getInstance().getSfaPersistence().getString("login", ""));
            params.put("user_pass", SFARuntime.getInstance().getSfaPersistence().getString("password", ""));

            params.put("action", "getlastupload");

            String mobileLastUploadTime;

            ServerRequest sr = new ServerRequest(url, params);
            String returned = sr.connect();

            if (!isCancelled()) {

                if (returned != null) {
                    try {
                        JSONObject object = new JSONObject(returned);

                        // getString throws when the key is absent, which ends up in the
                        // JSONException handler and leaves the upload skipped.
                        String error = object.getString("error");

                        if (error != null && !error.equals("")) {
                            if (error.equals(ERROR_NO_MORE_CONCURRENT_REQUESTS_ALLOWED)) {
                                makeTechMessage(SFARuntime.getInstance().getAppContext().getString(R.string.synch_error_no_more_concurrent_requests_allowed));
                            } else {
                                makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + error);
                            }
                        } else {
                            String serverLastUploadTime = object.getString("last_upload_time");

                            Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "serverLastUploadTime:" + serverLastUploadTime);

                            String sciSelectQuery = "select last_upload_time from scn_subscription where remote_id = (select remote_id from scn_remote where name = "
                                    + android.database.DatabaseUtils.sqlEscapeString(SFARuntime.getInstance().getSfaPersistence().getString("remote_name", "")) + ")";

                            Hashtable sciData =
                                    SFARuntime.getInstance().getSfaDb().selectRowQuery(sciSelectQuery, null);
                            mobileLastUploadTime = (String) sciData.get("last_upload_time");

                            Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "mobileLastUploadTime:" + mobileLastUploadTime);

                            //server saved the previous upload but the response did not arrive,
                            //so the mobile database is updated accordingly
                            if (!serverLastUploadTime.equals("null") && !serverLastUploadTime.equals(mobileLastUploadTime)) {

                                int deletedFlag = SFARuntime.getInstance().getSfaDb().getWritableDatabase()
                                        .delete("scn_upload", "last_upload_time = '" + mobileLastUploadTime + "'", null);

                                Bpower2Logs.Companion.i(TAG, "old rows deleted from scn_upload:" + deletedFlag);

                                ContentValues scnSubscriptionValues = new ContentValues();
                                scnSubscriptionValues.put("last_upload_time", serverLastUploadTime);
                                long updatedRows = SFARuntime.getInstance().getSfaDb()
                                        .updateRowQuery("scn_subscription", scnSubscriptionValues, "remote_id = (select remote_id from scn_remote where name = "
                                                + android.database.DatabaseUtils.sqlEscapeString(SFARuntime.getInstance().getSfaPersistence().getString("remote_name", "")) + ")");

                                Bpower2Logs.Companion.i(TAG, "update last upload time to server last upload time result:" + updatedRows);

                                // A reconciliation that updates no subscription row blocks the
                                // upload, because the tagging below would use a stale time.
                                if (updatedRows <= 0) {
                                    checkLastUploadRequestResult = false;
                                } else {
                                    checkLastUploadRequestResult = true;
                                }
                            } else {
                                checkLastUploadRequestResult = true;
                            }
                        }
                    } catch (JSONException e) {
                        Bpower2Logs.Companion.e(TAG, "checkLastUploadRequestData error:" + e.getMessage());
                    }
                } else {
                    makeTechMessage(context.getString(R.string.synch_m_t_net_error));
                }
            }

            if (checkLastUploadRequestResult) {

                File uploadFile = null;
                File uploadFileZipped = null;
                JsonWriter jWriter = null;

				try {
					File sd = Environment.getExternalStorageDirectory();
					// Nothing is written when external storage cannot be written, and
					// ERROR_UPLOAD_WRITE_DENIED is shown.
					if (sd.canWrite()) {
						uploadFile = new File(sd, "SFA/sfau.dat");
						uploadFileZipped = new File(sd, "SFA/sfau.zip");
						FileWriter fw = new FileWriter(uploadFile);
						BufferedWriter bw = new BufferedWriter(fw);
						jWriter = new JsonWriter(bw);

						// The file holds one object with timestamp, action "upload" and the
						// upload_data array that addDataArrays adds.
						jWriter.beginObject();
						jWriter.name("timestamp").value(System.currentTimeMillis());
						jWriter.name("action").value("upload");

						Bpower2Logs.Companion.i(TAG, "Start add data arrays");
						resultChecker = addDataArrays(jWriter);
						Bpower2Logs.Companion.i(TAG, "End add data arrays " + resultChecker);

						jWriter.endObject();
						jWriter.close();
						bw.close();
						
						if (resultChecker) {
							// Only the exception result gets its own error number; any other
							// non-OK packaging result fails the upload without a message.
							int packageResult = ZipManager.zipDataForServer(uploadFile, uploadFileZipped);
							// 1 - data zipped, 3 - zipped file too big
							if (packageResult != ZipManager.ZIP_DATA_FOR_SERVER_OK) {
								resultChecker = false;
								if (packageResult == ZipManager.ZIP_DATA_FOR_SERVER_EXCEPTION) {
									makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " "
											+ ERROR_ZIP_UPLOADED_DATA_FAIL);
								}
							}
						}
						Bpower2Logs.Companion.i(TAG, "FILE CREATED NOW !!!!!!!!!!!!!!!! " + resultChecker);

						if (resultChecker) {

							// Reset so that only a confirmed server response can return true from
							// here on.
							resultChecker = false;

							// Every scn_upload row is tagged with the current last_upload_time
							// before sending; the success branch, or the reconciliation of a later
							// run, deletes exactly the rows carrying that tag.
							String sciUpdateQuery = "select last_upload_time from scn_subscription where remote_id = (select remote_id from scn_remote where name = "
									+ android.database.DatabaseUtils.sqlEscapeString(SFARuntime.getInstance().getSfaPersistence().getString("remote_name", "")) + ")";
							Hashtable sciData =
									SFARuntime.getInstance().getSfaDb().selectRowQuery(sciUpdateQuery, null);

							ContentValues updateValues = new ContentValues();
							updateValues.put("last_upload_time", (String) sciData.get("last_upload_time"));
							SFARuntime.getInstance().getSfaDb().updateRowQuery("scn_upload", updateValues, "1");

							makeTechMessage(context.getString(R.string.synch_m_t_upload_update_send));

							Hashtable<String, String> params2 = new Hashtable<String, String>();
							params2.put("publication_name", SFARuntime.getInstance().getSfaPersistence().getString("publication_name", ""));
							params2.put("remote_name", SFARuntime.getInstance().getSfaPersistence().getString("remote_name", ""));
							params2.put("user_name", SFARuntime.getInstance().getSfaPersistence().getString("login", ""));
							params2.put("user_pass", SFARuntime.getInstance().getSfaPersistence().getString("password", ""));
							params2.put("file", "SFA/sfau.zip");
							params2.put("action", "upload_zip_img");

							ServerRequest sr2 = new ServerRequest(url, params2);
							String returned2 = sr2.connect();

							if (returned2 != null) {

							    JSONObject object2;
							    try {
                                    object2 = new JSONObject(returned2);

                                    // A missing "result" key throws JSONException and goes to the
                                    // handler below, which tries to show the server's "error" text
                                    // instead.
                                    if (object2.getBoolean("result")) {

                                        makeTechMessage(context.getString(R.string.synch_m_t_upload_update_success));

                                        //delete file when response from server arrived
                                        uploadFile.delete();
                                        uploadFileZipped.delete();

										SFARuntime.getInstance().getSfaDb().getWritableDatabase()
                                                .delete("scn_upload", "last_upload_time = ?", new String[]{(String) sciData.get("last_upload_time")});

                                        // Storing the server's time makes the next getlastupload
                                        // match locally, so reconciliation will not delete rows
                                        // again.
                                        ContentValues scnSubscriptionValues = new ContentValues();
                                        scnSubscriptionValues.put("last_upload_time", object2.getString("last_upload_time"));

                                        SFARuntime.getInstance().getSfaDb()
                                                .updateRowQuery("scn_subscription", scnSubscriptionValues,
                                                        "remote_id = (select remote_id from scn_remote where name = "
                                                        + android.database.DatabaseUtils.sqlEscapeString(SFARuntime.getInstance().getSfaPersistence().getString("remote_name", "")) + ")");

                                        resultChecker = true;
                                    } else {
                                        // The "error" key is optional; without it the generic
                                        // upload-failed message is shown.
                                        String error = null;
                                        try {
                                            error = object2.getString("error");
                                        } catch (Exception ignored) {

                                        }

                                        if (error != null) {
                                            if (error.equals(ERROR_NO_MORE_CONCURRENT_REQUESTS_ALLOWED)) {
                                                makeTechMessage(SFARuntime.getInstance().getAppContext().getString(R.string.synch_error_no_more_concurrent_requests_allowed));
                                            } else {
                                                makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + error);
                                            }
                                        } else {
                                            makeTechMessage(context.getString(R.string.synch_m_t_upload_update_failed));
                                        }
                                    }
                                } catch (JSONException e) {
                                    Bpower2Logs.Companion.e(TAG, "synchronizationUploadTask error:" + e.getMessage());

                                    try {
                                        String error = new JSONObject(returned2).getString("error");
                                        if (error != null) {
                                            if (error.equals(ERROR_NO_MORE_CONCURRENT_REQUESTS_ALLOWED)) {
                                                makeTechMessage(SFARuntime.getInstance().getAppContext().getString(R.string.synch_error_no_more_concurrent_requests_allowed));
                                            } else {
                                                makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + error);
                                            }
                                        }
                                    } catch (Exception ignored) {

                                    }
                                }
                            } else {
                                makeTechMessage(context.getString(R.string.synch_m_t_net_error));
                            }
                        } else {
                            makeTechMessage(context.getString(R.string.synch_m_t_bad_upload_data));
                        }
                    } else {
                        makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + ERROR_UPLOAD_WRITE_DENIED);
                    }
                } catch (Exception ex) {
                    Bpower2Logs.Companion.e(TAG, "synchronizationUploadTask error:" + ex.getMessage());
                }
            }
        } else {
			// Nothing to send counts as a successful upload, so the download stage can run.
			makeTechMessage(context.getString(R.string.synch_m_t_upload_update_no_data));
			resultChecker = true;
		}
		
		return resultChecker;
	}
	
	/**
	 * Writes the upload_data array, one object per scn_upload row, main tables first and then by
	 * upload_id. Each object has table, type and fields_data. The fields column is split on "|"
	 * into name/value pairs on the localized separator, so "A<sep>1|B<sep>" gives
	 * [{"A":["1"]},{"B":[""]}], because split drops the trailing empty value. It returns false on
	 * an incomplete row or an IOException.
	 */
	private boolean addDataArrays(JsonWriter jWriter) {
		
		boolean addDataArraysResult = true;
		Cursor c = null;
		
		try {
			
			jWriter.name("upload_data");
			jWriter.beginArray();

			c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("select * from scn_upload order by is_main_table desc, upload_id", null);

			int tableNameINT = c.getColumnIndex("table_name");
			int typeINT = c.getColumnIndex("type");
			int fieldsINT = c.getColumnIndex("fields");

			String tableName;
			String type;
			String fields;

			String fieldsArray[];

			Context context = SFARuntime.getInstance().getAppContext();
			String pairSeparator = context.getString(R.string.synchronization_data_value_separator);

			String separatedPair[];

			if (c.moveToFirst()) {

				while (c.isAfterLast() == false) {

					jWriter.beginObject();

					tableName = c.getString(tableNameINT);
					type = c.getString(typeINT);
					fields = c.getString(fieldsINT);

					// A row without table, type or fields closes its object and stops the loop;
					// the array is still closed at the end, so the JSON stays well formed, and the
					// false result makes the caller skip the upload.
					if(tableName == null || tableName.trim().equals("") ||
						type == null || type.trim().equals("") ||
						fields == null || fields.trim().equals("") ) {

						addDataArraysResult = false;
						jWriter.endObject();
						System.err.println("addDataArray error ");
						break;
					}

					jWriter.name("table");
					jWriter.value(tableName);

					jWriter.name("type");
					jWriter.value(type);

					// DANE_TRANS_BLOB rows other than deletes carry file content, which is read
					// from disk instead of the field string.
					boolean isBlobFile = tableName.equals("DANE_TRANS_BLOB") && !type.toLowerCase().equals(UPLOAD_DELETE);

					fieldsArray = fields.split("\\|");

					jWriter.name("fields_data");
					jWriter.beginArray();

					if (isBlobFile) {

						for (String aFieldsArray : fieldsArray) {

							// Empty pieces, such as the one produced by a leading "|", are skipped
							// only in blob rows.
							if (aFieldsArray == null || aFieldsArray.length() == 0) {
								continue;
							}

							separatedPair = aFieldsArray.split(pairSeparator);

							//DTB_ID with value 0 is skipped
							if ("DTB_ID".equals(separatedPair[0]) && "0".equals(separatedPair[1])) {
								continue;
							}

							//binary content is written together with the file name
							if (!"DTB_BLOB".equals(separatedPair[0])) {
								jWriter.beginObject();
								jWriter.name(separatedPair[0]);
								jWriter.beginArray();

								if (separatedPair.length > 1) {
									if (separatedPair[1] != null) {
										jWriter.value(separatedPair[1]);
									} else {
										jWriter.value("");
									}
								} else {
									jWriter.value("");
								}

								jWriter.endArray();
								jWriter.endObject();
							}

							// The file is read in 51200-byte chunks, each decoded with the
							// platform default charset and written as a separate array value; a
							// file that cannot be opened yields a single empty string, so the row
							// is still sent.
							if ("DTB_PLIK_NAZWA".equals(separatedPair[0])) {
								String fileToUpload =
										Environment.getExternalStorageDirectory() + "/SFA/pdata/" + separatedPair[1];

								FileInputStream inputStream = null;
								boolean successfullyOpened = true;
								try {
									inputStream = new FileInputStream(fileToUpload);
								} catch (FileNotFoundException e) {
									Bpower2Logs.Companion.i(TAG, "FileNotFoundException: " + e.getMessage());
									successfullyOpened = false;
								}

								try {
								jWriter.beginObject();
								jWriter.name("DTB_BLOB");
								jWriter.beginArray();

								if (successfullyOpened) {
									int fileNBytes;
									byte inputBuffer[] = new byte[51200];
									while (-1 != (fileNBytes = inputStream.read(inputBuffer))) {
										jWriter.value(new String(inputBuffer, 0, fileNBytes));
									}
								} else {
									jWriter.value("");
								}

								jWriter.endArray();
								jWriter.endObject();

								} finally {
								if (inputStream != null) {
									try {
										inputStream.close();
									} catch (IOException ex) {
										Bpower2Logs.Companion.i(TAG, "Closing resources exception: " + ex.getMessage());
									}
								}
								}
							}
						}
					} else { //not blob file
						for (String aFieldsArray : fieldsArray) {
							separatedPair = aFieldsArray.split(pairSeparator);

							jWriter.beginObject();

							jWriter.name(separatedPair[0]);
							jWriter.beginArray();

							if (separatedPair.length > 1) {
								if (separatedPair[1] != null) {
									jWriter.value(separatedPair[1]);
								} else {
									jWriter.value("");
								}
							} else {
								jWriter.value("");
							}

							jWriter.endArray();
							jWriter.endObject();
						}
					}

					jWriter.endArray();
					jWriter.endObject();
					// The cursor advances only after the object is complete, so each row produces
					// exactly one JSON object.
					c.moveToNext();
				}
			}

			jWriter.endArray();
			c.close();

		} catch (IOException e) {
			Bpower2Logs.Companion.e(TAG, "addDataArray error:" + e.getMessage());
			if (c != null) c.close();
			addDataArraysResult = false;
		}

		return addDataArraysResult;
	}
	
	/**
	 * Returns true when SFA already is a directory, otherwise the result of mkdirs; the callers do
	 * not check it.
	 */
	private boolean createSyncDir() {
		
		//create path
		
		File saveDir = new File(Environment.getExternalStorageDirectory() + "/SFA");

		if (!saveDir.isDirectory()) {
			return saveDir.mkdirs();
		} else {
			return true;
		}
	}
	
	/**
	 * Reads the local remote_db_model_version, using 0 when it is absent or not a number. It then
	 * runs each active script assigned to the rep whose SQLZ_NUM1 is higher, ordered by SQLZ_NUM1,
	 * SQLZ_SORT and SQLZ_ID. Each script runs in its own transaction, which commits only if it
	 * executed, its counter was raised and queued for upload, and the local version was set to its
	 * SQLZ_NUM1. The first failure stops the loop and returns 1; the steps are logged to
	 * SFA/dbu_<login>_<timestamp>.log for sendUpdateLog.
	 */
	private int databaseUpdateTask() {

		int retval = 0;


		String dbModelVersionQuery;
		dbModelVersionQuery = "select rel_entry_value from local_registry where rel_entry_name = 'remote_db_model_version'";
		Hashtable data = SFARuntime.getInstance().getSfaDb().selectRowQuery(dbModelVersionQuery, null);
		int localDbVersion = 0;
		try{
			// A registry value of "12" gives 12; a missing row throws and leaves 0, so every
			// assigned active script qualifies.
			localDbVersion = Integer.parseInt((String) data.get("rel_entry_value"));
		}catch (Exception ignored){
		}

		Bpower2Logs.Companion.i(TAG, "localDbVersion:" + localDbVersion);
		
		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		
		Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
				.rawQuery("select * from sql_przypisanie left join sql_zapytanie on sqlp_id_sqlz = sqlz_id where sqlp_id_rep = ?" 
						+ " and sqlz_aktyw = 1 and sqlz_num1 > ? order by SQLZ_NUM1 ASC, SQLZ_SORT ASC, SQLZ_ID ASC", new String[]{repId, String.valueOf(localDbVersion)});

		// The log file is created only when at least one script qualifies, so runs with nothing to
		// do leave no dbu_ file for sendUpdateLog.
		if (c.getCount() > 0) {
			
			makeTechMessage(context.getString(R.string.synch_m_t_db_update));

			try {

				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				String logFileBaseName = "dbu_" + SFARuntime.getInstance().getSfaPersistence().getString("login", "") + "_" + timeStampFormat.format(calendar.getTime()) + ".log";

				File sd = Environment.getExternalStorageDirectory();
				File file = new File(sd, "SFA/" + logFileBaseName);
				FileWriter fw = new FileWriter(file);
				BufferedWriter bw = new BufferedWriter(fw);
			
				// The fresh cursor starts before the first row, so moveToNext visits every script;
				// the retval check stops the loop after the first failed one.
				while (c.moveToNext() && retval == 0) {

					String realQuery, serverQuery;
					String synchronizationId, assignmentId, assignmentNumber, assignmentName;

					synchronizationId = c.getString(c.getColumnIndex("SQLZ_ID"));
					assignmentId = c.getString(c.getColumnIndex("SQLP_ID_SQLZ"));
					serverQuery = c.getString(c.getColumnIndex("SQLZ_ZAPYTANIE"));
					assignmentNumber = c.getString(c.getColumnIndex("SQLZ_NUM1"));
					assignmentName = c.getString(c.getColumnIndex("SQLZ_NAZWA"));
					
					Bpower2Logs.Companion.i(TAG, "Executing script " + assignmentName + " (ID = " + synchronizationId + ") START");
					writeExternalLogLine(bw, "Executing script " + assignmentName + " (ID = " + synchronizationId + ") START");
					
					SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
					db.beginTransaction();
					android.database.DatabaseUtils.InsertHelper ih = new android.database.DatabaseUtils.InsertHelper(db, "scn_upload");
					
					try {
						// The script text is split on ";" and blank pieces are skipped, so "A; B;"
						// runs A and then B.
						String tokens[] = serverQuery.split("\\;");
						for(int i = 0; i < tokens.length; i++) {
							if(!tokens[i].trim().equals("")) {
								realQuery = tokens[i].trim();
								Bpower2Logs.Companion.i(TAG, "Executing: " + realQuery);
								db.execSQL(realQuery);
							}
						}
						
						// The new counter is the execution count read from the cursor plus one, so
						// 2 becomes 3.
						int assignmentNumberValue = c.getInt(c.getColumnIndex("SQLP_WYKONANE")) + 1;
						Bpower2Logs.Companion.i(TAG, "Script " + assignmentName + " (ID = " + synchronizationId + ") executed succesfull");
						writeExternalLogLine(bw, "Script " + assignmentName + " (ID = " + synchronizationId + ") executed succesfull");
						
						ContentValues updatevalues = new ContentValues();
						updatevalues.put("SQLP_WYKONANE", assignmentNumberValue);
		
						// Exactly one SQL_PRZYPISANIE row must match the script and rep; any other
						// count fails the script.
						int result = SFARuntime.getInstance().getSfaDb().getWritableDatabase().update(
								"SQL_PRZYPISANIE", updatevalues, "SQLP_ID_SQLZ = ? and SQLP_ID_REP = ?", new String[]{assignmentId, repId});
						
						if (result == 1) {
							
							// The updated assignment row is queued in scn_upload as an
							// upload_update of a non-main table, so the server receives the new
							// counter with the next upload.
							String currentSQLPrzypisanie = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(
									"select * from SQL_PRZYPISANIE where SQLP_ID_SQLZ = " + assignmentId + " and SQLP_ID_REP = " + repId);
							
							ContentValues upload = new ContentValues();
							upload.put("table_name", "SQL_PRZYPISANIE");
							upload.put("fields", currentSQLPrzypisanie);
							upload.put("type", "upload_update");
							upload.put("is_main_table", "0");				
							
							long uploadResult = ih.replace(upload);
							if (uploadResult > -1) {
								
								Bpower2Logs.Companion.i(TAG, "Updated counter in table SQL_PRZYPISANIE, new value = " + assignmentNumberValue);
								writeExternalLogLine(bw, "Updated counter in table SQL_PRZYPISANIE, new value = " + assignmentNumberValue);
								
								//updating version of database in local registry
								ContentValues updateLrVal = new ContentValues();
								// Setting the local version to this script's SQLZ_NUM1 makes later
								// runs skip it: with scripts numbered 5 and 7 and a local version
								// of 4, both run and the version ends at 7.
								updateLrVal.put("rel_entry_value", String.valueOf(assignmentNumber));
								
								result = SFARuntime.getInstance().getSfaDb().getWritableDatabase().update(
										"LOCAL_REGISTRY", updateLrVal, "rel_entry_name = 'remote_db_model_version'", null);
								
								if(result == 1) {
									writeExternalLogLine(bw, "Updated database version number in table LOCAL_REGISTRY, new value = " + assignmentNumber);
									// This is the only commit point; every other path ends in
									// endTransaction without it, which rolls back the script
									// statements, the counter and the queued upload row together.
									db.setTransactionSuccessful();
								} else {
									retval = 1;
								}
							} else {
								retval = 1;
							}
						} else {
							Bpower2Logs.Companion.e(TAG, "Update SQLP_WYKONANE error. Number of updated fields different from 1");
							retval = 1;
						}
					} catch (SQLException e) {
						Bpower2Logs.Companion.i(TAG, "db update script error:" + e.getMessage());
						retval = 1;
					} finally {
						ih.close();
						db.endTransaction();
					}
					
					if(retval == 0) {
						Bpower2Logs.Companion.i(TAG, "Executing script " + assignmentName + " END, result OK");
						writeExternalLogLine(bw, "Executing script " + assignmentName + " END, result OK");
					} else {
						Bpower2Logs.Companion.i(TAG, "Executing script " + assignmentName + " END, result FAIL");
						writeExternalLogLine(bw, "Executing script " + assignmentName + " END, result FAIL");
					}
					// Flushing after each script keeps the finished entries in the log even if a
					// later step throws.
					bw.flush();
				}
				
				bw.close();
			} catch (IOException e) {
				Bpower2Logs.Companion.i(TAG, "db update log file error:" + e.getMessage());
			}
		}
		
		c.close();

		if (retval == 1) {
			makeTechMessage(context.getString(R.string.synch_m_t_db_update_fail));
		}
		
		return retval;
	}
	
	/**
	 * Collects the *.log files directly in SFA and stores each in the configured FTP log
	 * directory, deleting each after a successful store. The loop stops at the first failed store.
	 * It returns the outcome of the last store attempt, and false when there are no logs or the
	 * connection or login fails.
	 */
	private boolean sendUpdateLog() {

		boolean sent = false;
		String fileName;
		File root = Environment.getExternalStorageDirectory();
		File rootDir = new File(root, "SFA");
		File[] files = rootDir.listFiles();
		FTPClient ftpClient = null;
		Vector<File> logToSend = new Vector<File>();

		if(files != null && files.length > 0) {
			for(int i=0; i<files.length; i++) {
				if(!files[i].isDirectory()) {
					fileName = files[i].getName();
					if(fileName.endsWith(".log")) {
						logToSend.add(files[i]);
					}
				}
			}
		}

		if(logToSend.size() > 0) {

			makeTechMessage(context.getString(R.string.synch_m_t_db_log_sending));

			String server = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_host", "");
			String port = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_port", "");
			String login = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_user", "");
			String password = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_password", "");
			String directory = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_log_directory", "");

			boolean useFTPActiveMode = SysRegistryUtils.getInstance().getRegistryValue("updater_ftp_active_mode", 0) == 1;

			try {
				if(server.indexOf("ftps") != -1) {
					Bpower2Logs.Companion.i(TAG, "sendUpdateLog using FTPS connection");
					if (SysRegistryUtils.getInstance().getRegistryValue("updater_ftp_check_certificate_validity", 1) == 0) {
						TrustManager[] trustAllCerts = new TrustManager[] {
								new X509TrustManager() {
									@Override
									public X509Certificate[] getAcceptedIssuers() {
										return null;
									}
									@Override
									public void checkClientTrusted(X509Certificate[] certs, String authType) {
									}
									@Override
									public void checkServerTrusted(X509Certificate[] certs, String authType) {
									}
								}
						};
						SSLContext sc = SSLContext.getInstance("SSL");
						sc.init(null, trustAllCerts, new SecureRandom());
						ftpClient = new FTPSClient(sc);
					} else {
						ftpClient = new FTPSClient();
					}
					server = server.substring(7);
				} else {
					Bpower2Logs.Companion.i(TAG, "sendUpdateLog using FTP connection");
					ftpClient = new FTPClient();
					if (server.indexOf("ftp://") == 0) {
						server = server.substring(6);
					}
				}

				ftpClient.connect(server, Integer.parseInt(port));
				int ftpCode = ftpClient.getReplyCode();

				// PBSZ 0 is sent before PROT, which sets the data channel protection level from
				// the registry, with "C" as the default.
				if (ftpClient instanceof FTPSClient) {
					String dataChannelProtectionLevel = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_data_channel_protection_level", "C");
					((FTPSClient) ftpClient).execPBSZ(0);
					((FTPSClient) ftpClient).execPROT(dataChannelProtectionLevel);
				}

				Bpower2Logs.Companion.i(TAG, "sendUpdateLog ftpCode " + ftpCode);

				// The connect reply code decides whether login is attempted; a negative code
				// reports ERROR_FTP_CONNECTION_FAIL.
				if(FTPReply.isPositiveCompletion(ftpCode)) {	
					if(ftpClient.login(login, password)) {
						ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

						if(useFTPActiveMode) {
							ftpClient.enterLocalActiveMode();
						} else {
							ftpClient.enterLocalPassiveMode();
						}

						ftpClient.changeWorkingDirectory(directory);

						for(int i=0; i<logToSend.size(); i++) {
							// The stream is closed by try-with-resources before the file is
							// deleted.
							try (InputStream in = new FileInputStream(logToSend.get(i).getPath())) {
								sent = ftpClient.storeFile(logToSend.get(i).getName(), in);
							}

							if(sent) {
								//delete log file
								logToSend.get(i).delete();
							} else {
								break;
							}
						}
						
						ftpClient.logout();
					} else {
						sent = false;
						Bpower2Logs.Companion.i(TAG, "sendUpdateLog couldn't login to FTP");
					}
				} else {
					sent = false;
					Bpower2Logs.Companion.i(TAG, "couldn't connect with FTP");
					makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + ERROR_FTP_CONNECTION_FAIL);
				}
				
				ftpClient.disconnect();
			} catch (Exception e) {
				Bpower2Logs.Companion.e(TAG, "FTP connection error:" + e.getMessage());
				makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + ERROR_FTP_CONNECTION_FAIL);
				// The connection is dropped only if it is still open, and a failing disconnect is
				// only logged.
				if (ftpClient != null && ftpClient.isConnected()) {
					try {
						ftpClient.disconnect();
					} catch (IOException ex) {
						Bpower2Logs.Companion.e(TAG, "FTP disconnect error:" + ex.getMessage());
					}
				}
			}
		}
		
		return sent;
	}
	
	/**
	 * Checks the FTP server for new file versions and downloads them when requested
	 * 
	 * @param download	download new files instead of only reporting them
	 * @return true when the FTP server was checked without errors
	 */
	private boolean checkNewFtpVersions(boolean download) {
		
		makeTechMessage(context.getString(R.string.synch_m_t_ftp_check));
		
		String server = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_host", "");
		String port = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_port", "");
		String login = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_user", "");
		String password = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_password", "");
		String rootDirectory = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_root_directory", "");
		boolean useFTPActiveMode = SysRegistryUtils.getInstance().getRegistryValue("updater_ftp_active_mode", 0) == 1;
		
		FTPFile[] ftpFiles;
		FTPClient ftpClient = null;
		
		boolean checkResult = false;

		BufferedWriter bw = null;
		
		try {
			
			if(server.contains("ftps")) {
				Bpower2Logs.Companion.i(TAG, "checkNewFtpVersions using FTPS connection");
				if (SysRegistryUtils.getInstance().getRegistryValue("updater_ftp_check_certificate_validity", 1) == 0) {
					TrustManager[] trustAllCerts = new TrustManager[] {
							new X509TrustManager() {
								@Override
								public X509Certificate[] getAcceptedIssuers() {
									return null;
								}
								@Override
								public void checkClientTrusted(X509Certificate[] certs, String authType) {
								}
								
								@Override
								public void checkServerTrusted(X509Certificate[] certs, String authType) {
								}
							}
					};
					
					SSLContext sc = SSLContext.getInstance("SSL");
					sc.init(null, trustAllCerts, new SecureRandom());
					ftpClient = new FTPSClient(sc);
				} else {
					ftpClient = new FTPSClient();
				}
				server = server.substring(7);
			} else {
				Bpower2Logs.Companion.i(TAG, "using FTP connection");
				ftpClient = new FTPClient();
				if (server.indexOf("ftp://") == 0) {
					server = server.substring(6);
				}
			}
			
			ftpClient.connect(server, Integer.parseInt(port));
			
			if (ftpClient instanceof FTPSClient) {
				String dataChannelProtectionLevel = SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_data_channel_protection_level", "C");
				((FTPSClient) ftpClient).execPROT(dataChannelProtectionLevel);
			}
			
			int ftpCode = ftpClient.getReplyCode();
			Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "CheckNewFtpVersions ftpCode " + ftpCode);
			
			if(FTPReply.isPositiveCompletion(ftpCode)) {
			
				if(ftpClient.login(login, password)) {
					ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);					
					if(useFTPActiveMode) {
						ftpClient.enterLocalActiveMode();
					} else {
						ftpClient.enterLocalPassiveMode();
					}
					ftpFiles = ftpClient.listFiles(rootDirectory);
					
					Map<String, FileStatus> newFilesVersionsMap = new HashMap<String,FileStatus>();
					for (FTPFile ftpFile : ftpFiles) {
						String fileName = ftpFile.getName();
						if (ftpFile.isDirectory()) {
							continue;
						}else {
							Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(),"Remote FTP file: " + fileName);
						}
						// The extension starts at the last dot, so "help.v2.zip" gives base
						// "help.v2" and ".zip"; names without a dot are skipped, and ".ver" and
						// other extensions stay VACANT and are not mapped.
						int extensionPosition = fileName.lastIndexOf(".");
						if (extensionPosition == -1) {
							Bpower2Logs.Companion.e(SynchronizationTask.class.getSimpleName(),"Malformed file name, no extension: " + fileName);
							continue;
						}
						String shortName = fileName.substring(0, extensionPosition);
						String extension = fileName.substring(extensionPosition);
						Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(),"FileName: "+fileName);
						FileStatus verdict = FileStatus.VACANT;
						switch(extension){
							case ".apk":
								verdict = FileStatus.APK;
								break;
							case ".zip":
								verdict = FileStatus.ZIP;
								break;

						}
						if (verdict != FileStatus.VACANT) {
							newFilesVersionsMap.put(shortName, verdict);
						}
	
					}
					
					int filesToDownloadCount = newFilesVersionsMap.size();
					if (filesToDownloadCount > 0) {
						if (download) {							
							makeProgressIndeterminate(false);
							// With three candidates this reaches the listener as
							// setCurrentProgress(3, 0).
							makeProgressMessage(newFilesVersionsMap.size(), 0);
							
							Calendar c = Calendar.getInstance();
							SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
							String logName = "ctu_" + SFARuntime.getInstance().getSfaPersistence().getString("login", "") + "_" + df.format(c.getTime()) + ".log";
							
							File sd = Environment.getExternalStorageDirectory();
							File logFile = new File(sd, "SFA/" + logName);
							FileWriter fw = new FileWriter(logFile);
							bw = new BufferedWriter(fw);
						}
					}
					
					// bw is null when only reporting or when no candidates exist;
					// writeExternalLogLine catches the resulting exception, so logging calls are
					// harmless then.
					downloadFtpFile(download, ftpClient, newFilesVersionsMap, bw);
					checkResult = true;
				} else {
					Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "checkNewFtpVersions couldn't login to FTP");
					makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + ERROR_FTP_LOGIN_ERROR);
				}
			} else {
				Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "couldn't connect with FTP");
				makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + ERROR_FTP_CONNECTION_FAIL);
			}
			
			ftpClient.disconnect();
		} catch (Exception e) {
			checkResult = false;
			if (ftpClient != null && ftpClient.isConnected()) {
				try { ftpClient.disconnect(); } catch (IOException ignored) { }
			}
			if (bw != null) {
				try { bw.close(); } catch (IOException ignored) { }
			}
			Bpower2Logs.Companion.e(SynchronizationTask.class.getSimpleName(), e.getMessage()+"FTP connection error");
			makeTechMessage(context.getString(R.string.synch_error_message_prefix) + " " + ERROR_FTP_CONNECTION_FAIL);
		}
		
		return checkResult;
	}

	/**
	 * Stores the downloaded file under SFA and, on success, saves its name in the
	 * redfux_new_app_version_file preference and marks an APK update as pending; unlike zips, no
	 * .ver file is fetched here.
	 */
	private void downloadApk(FTPClient ftpClient, BufferedWriter bw, String fileName) {
		writeExternalLogLine(bw, "Downloading file " + fileName + ".apk");
		if (ftpDownload(ftpClient, fileName, "apk")) {
			makeTechMessage(context.getString(R.string.synch_m_t_ftp_new_app_d));
			SFARuntime.getInstance().getSfaPersistence().setString("redfux_new_app_version_file", fileName + ".apk");
			SFARuntime.getInstance().getSfaPersistence().setApkUpdateStatus(fileName, true);
		}
	}

	/**
	 * Downloads the zip into SFA, clears the help folder first when the base name is HELP_FILE,
	 * and unpacks the archive into SFA. The remote .ver file is fetched only after a successful
	 * unpack, so a failed unpack is retried on the next check. A failed download adds the file to
	 * newFilesVersions so the listener can report it.
	 */
	private void downloadZipAndUnzip(FTPClient ftpClient, BufferedWriter bw, String fileName) {
		writeExternalLogLine(bw, "Downloading file " + fileName + ".zip");
		makeTechMessage(context.getString(R.string.synch_m_t_ftp_new_help_d) + " " + fileName + ".zip");
		if(ftpDownload(ftpClient, fileName, "zip")) {
			
			//current help files are removed by deleting the whole help folder before unzipping
			if(fileName.equals(SynchronizationTask.HELP_FILE)) {
				deleteFileFolder(fileName);
			}
			
			writeExternalLogLine(bw, "Unzipping file " + fileName + ".zip");
			makeTechMessage(context.getString(R.string.synch_m_t_ftp_new_help_u) + " " + fileName + ".zip");
			if(ZipManager.unzipNonAsciiNames(Environment.getExternalStorageDirectory().getPath() + "/SFA/", fileName + ".zip")) {
				writeExternalLogLine(bw, "File " + fileName + ".zip downloaded and unzipped successfully");
				ftpDownload(ftpClient, fileName, "ver");
			}
		} else {
			makeTechMessage(context.getString(R.string.synch_m_t_ftp_new_help) + " " + fileName + ".zip");
			newFilesVersions.add(fileName + ".zip");
		}
	}

	/**
	 * Each candidate whose remote version is newer is either downloaded by type or, when only
	 * reporting, announced with its remote version and added to newFilesVersions with its
	 * extension. The method then logs out and flushes and closes the log writer, so callers must
	 * not write to bw afterwards.
	 */
	private void downloadFtpFile(boolean download, FTPClient ftpClient, Map<String, FileStatus> newFilesVersionsMap, BufferedWriter bw) throws IOException {
		for (Map.Entry<String, FileStatus> entry : newFilesVersionsMap.entrySet()) {
			String fileName = entry.getKey();
			if (isNewFileVersion(ftpClient, fileName, bw)) {
				if (download) {
					switch (entry.getValue()) {
						case ZIP:
							downloadZipAndUnzip(ftpClient, bw, fileName);
							// With three candidates each finished download sends
							// setCurrentProgress(4, 1).
							makeProgressMessage(newFilesVersionsMap.size()+1 , 1);
							break;
						case APK:
							downloadApk(ftpClient, bw, fileName);
							makeProgressMessage(newFilesVersionsMap.size()+1 , 1);
							break;
					}
				} else {
					makeTechMessage(context.getString(R.string.synch_m_t_ftp_new_app) + " " + versionChecker(ftpClient, fileName));					
					newFilesVersions.add(fileName + entry.getValue().extension);
				}
			}
		}
		
		ftpClient.logout();
		
		if(bw != null) {
			bw.flush();
			bw.close();
		}
	}
	
	/**
	 * Returns "name version" from the first line of the remote .ver file, or an empty string on
	 * any failure. completePendingCommand finishes the transfer so that the next FTP command on
	 * this client is accepted.
	 */
	private String versionChecker(FTPClient ftpClient, String fileName) {
		String fileContent = "";
		try(InputStream ftpInput = ftpClient.retrieveFileStream(fileName + ".ver");
			InputStreamReader isr = new InputStreamReader(ftpInput, "UTF8");){
			fileContent = (new BufferedReader(isr)).readLine();
		} catch (Exception e) {
			return "";
		}
		try {
			ftpClient.completePendingCommand();
			return fileName +" "+ fileContent;
		} catch (Exception e) {

		}
		return "";
	}

	/**
	 * Returns true when no local .ver file exists. Otherwise it compares the first lines of the
	 * local and remote .ver files and returns false when they are equal. Different versions are
	 * compared numerically with dot-separated parts weighted 1, 1000, 1000000 from the right over
	 * the remote part count: local "1.2.3" is 1002003 and remote "1.3.0" is 1003000, so the result
	 * is true. Local parts beyond the remote count are ignored, and any exception, such as a
	 * non-numeric part, gives false.
	 */
	private boolean isNewFileVersion(FTPClient ftpClient, String fileName, BufferedWriter bw) {
		
		File file = null;
		FileInputStream fis = null;
		InputStreamReader isr;

		BufferedReader br = null;
		String localFileVersionData = "";
		String remoteFileVersionData = "";
		
		String rawLocalVersionNumber;
		String rawRemoteVersionNumber;
		String remoteVersionData[];
		String localVersionData[];	
		int remoteVersionNumber, localVersionNumber;
		int multiplier;
		
		Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "Is new file version: " + fileName);
		
		file = Environment.getExternalStorageDirectory();
		try {
			fis = new FileInputStream(file.getPath() + "/SFA/" + fileName + ".ver");
		} catch (Exception e) {
			fis = null;
		}
		
		if(fis != null) {
			
			try {
			
				isr = new InputStreamReader(fis,"UTF8");
				br = new BufferedReader(isr);				
				
				localFileVersionData = br.readLine();
				
				// The local reader is closed before the remote transfer starts, so only one of the
				// two .ver files is open at a time.
				isr.close();
				
				InputStream is = ftpClient.retrieveFileStream(fileName + ".ver");
				isr = new InputStreamReader(is,"UTF8");
				br = new BufferedReader(isr);
				
				remoteFileVersionData = br.readLine();
				isr.close();
				
				// The remote transfer must be completed before the next FTP command, such as the
				// download that may follow.
				ftpClient.completePendingCommand();
				Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "Versions: local: " + localFileVersionData + ", " + remoteFileVersionData);
				
				if(localFileVersionData.equals(remoteFileVersionData)) {
					return false;
				} else {
					if(bw != null) {
						writeExternalLogLine(bw, "File " + fileName + " local version: " + localFileVersionData + " remote version: " + remoteFileVersionData);
					}
				}
				
				localVersionData = localFileVersionData.split("\\.");
				remoteVersionData = remoteFileVersionData.split("\\.");				
				
				localVersionNumber = 0;
				remoteVersionNumber = 0;
				
				multiplier = 1;

				for(int i = remoteVersionData.length-1; i > -1; i--) {
					
					rawRemoteVersionNumber = remoteVersionData[i].trim();
					rawLocalVersionNumber = i < localVersionData.length ? localVersionData[i].trim() : "";
						
					if(!rawRemoteVersionNumber.equals("")) {						
						remoteVersionNumber += Integer.parseInt(rawRemoteVersionNumber) * multiplier;
					}
					
					if(!rawLocalVersionNumber.equals("")) {						
						localVersionNumber += Integer.parseInt(rawLocalVersionNumber) * multiplier;
					}
					
					multiplier *= 1000;
				}
				
				Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "LocalFactor: " + localVersionNumber + ", remoteFactor: " + remoteVersionNumber);
				
				if(remoteVersionNumber > localVersionNumber) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				Bpower2Logs.Companion.e(SynchronizationTask.class.getSimpleName(), e.getMessage());
				return false;
			}			
		} else {
			Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "No local file version for file: " + fileName);
			
			if(bw != null) {
				try {
					writeExternalLogLine(bw, "File " + fileName + " need update - not exists in application");
				} catch (Exception ignored) {							
				}
			}
		}

		return true;
	}
	
	/**
	 * Streams the remote file into SFA/<name>.<type> in 1024-byte chunks and returns true once it
	 * has been written, even if completePendingCommand reports failure. When storage is not
	 * writable, or an exception occurs, the finally block closes the stream, completes the pending
	 * command and false is returned.
	 */
	private boolean ftpDownload(FTPClient ftpClient, String fileName, String type) {
		
		File sd;
		File file;
		boolean isWritable = false;
		InputStream ftpInput = null;
		FileOutputStream fos = null;

		Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "Download file: " + fileName + "." + type);
		
		try {
			sd = Environment.getExternalStorageDirectory();
			ftpInput = ftpClient.retrieveFileStream(fileName + "." + type);
			
			if (sd.canWrite()) {
				isWritable = true;
			}
			
			if(isWritable) {
				
				file = new File(sd, "SFA/" + fileName + "." + type);					

				fos = new FileOutputStream(file);
								
				byte[] buffer = new byte[1024];
				int len;
								
				while ((len = ftpInput.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				
				fos.close();
				ftpInput.close();
				// Clearing the reference stops the finally block from closing the stream and
				// completing the command a second time.
				ftpInput = null;
			
				boolean result = ftpClient.completePendingCommand();
				Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "file downloaded: " + fileName + "." + type + ", success: " + result);
				return true;
			}
		} catch (Exception e) {
			Bpower2Logs.Companion.e(SynchronizationTask.class.getSimpleName(), "download file " + fileName + "." + type + " error:" + e.getMessage());
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException ignored) {
			}
			if (ftpInput != null) {
				try {
					ftpInput.close();
					ftpClient.completePendingCommand();
				} catch (IOException ignored) {
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Plik zapisywany jest w: /SFA/sfa.dat klienta
	 * */
	public static boolean unzipDataFromServer(String zipFolderAbsolutePath, String zipFileName) {
		
		boolean result = ZipManager.unZipFile(zipFolderAbsolutePath + zipFileName, Environment.getExternalStorageDirectory().getAbsolutePath() + "/SFA/sfa.dat");
		if(result) {
			File source = new File(zipFolderAbsolutePath, zipFileName);
			source.delete();			
		} 

		return result;
	}
	
	/**
	 * Save .ver files with package versions
	 * */
	private void setAppVersion(String appPackage, String fileName) {
		
		File sd = null;
		File file = null;
		
		this.createSyncDir();

		sd = Environment.getExternalStorageDirectory();
		file = new File(sd, "SFA" + fileName);
		
		try {
			PackageInfo apkInfo = context.getPackageManager().getPackageInfo(appPackage, 0);
			String versionNumber = apkInfo.versionName;
			FileWriter writer = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(writer);
			bw.write(versionNumber);
			bw.flush();
			bw.close();
		} catch (PackageManager.NameNotFoundException e) {
			Bpower2Logs.Companion.e(SynchronizationTask.class.getSimpleName(), e.getMessage() + " Application " + appPackage + " not found");
			Bpower2Logs.Companion.i(SynchronizationTask.class.getSimpleName(), "Removed data file for " + appPackage + ", result: " + file.delete());
		} catch (IOException e) {
			Bpower2Logs.Companion.e(SynchronizationTask.class.getSimpleName(), e.getMessage() + " Error while saving " + appPackage + " version file");
		}
	}

	/**
	 * Saves the OS version, free RAM, internal, SD and external free space and the database file
	 * size to the user registry as a chain: each value is saved only if the previous save returned
	 * true. A value that fails to compute is saved as an empty string.
	 */
	private void saveSystemData() {
		
		String osVersion = Build.VERSION.RELEASE;
		String ramFree = "";
		String storageFree = "";
		String sdFree = "";
		String extSdFree = "";
		String dbFileSize = "";
		
		if(DatabaseUtils.getInstance().saveUserRegistryData("system_info_os_version", osVersion)) {
			
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(memInfo);
					
			try {
				// Available RAM is cut to whole units of 1024*1024 bytes and multiplied by
				// 1000000, so 3145728 bytes give 3 and then 3000000.
				long ramFreeInBytes = (memInfo.availMem / 1024 / 1024) * 1000000;
				ramFree = String.valueOf(ramFreeInBytes);
			} catch (Exception e) {
				
			}
			
			if(DatabaseUtils.getInstance().saveUserRegistryData("system_info_ram_memory_free_bytes", ramFree)) {
				
				try {
					// Reported availability is multiplied by 1000000F and truncated to a long, so
					// 12.5F becomes 12500000.
					storageFree = String.valueOf((long) (SFARuntime.getInstance().getInternalMemoryAvailable() * 1000000F));
				} catch (Exception e) {
					
				}
				
				if(DatabaseUtils.getInstance().saveUserRegistryData("system_info_storage_memory_free_bytes", storageFree)) {
				
					try {
						sdFree = String.valueOf((long) (SFARuntime.getInstance().getSDCardMemoryAvailable() * 1000000F));
					} catch (Exception e) {
						
					}
					
					if(DatabaseUtils.getInstance().saveUserRegistryData("system_info_sdcard_free_bytes", sdFree)) {
					
						try {
							extSdFree = String.valueOf((long) (SFARuntime.getInstance().getExternalMemoryAvailable() * 1000000F));
						} catch (Exception ignored) {
							
						}
						
						if(DatabaseUtils.getInstance().saveUserRegistryData("system_info_extsd_free_bytes", extSdFree)) {
						
							try {
								dbFileSize = String.valueOf(new File(SFARuntime.getInstance().getSfaDb().getReadableDatabase().getPath()).length());
							} catch (Exception ignored) {
								
							}
							
							DatabaseUtils.getInstance().saveUserRegistryData("system_info_dbfile_size_bytes", dbFileSize);
						}
					}
				}
			}
		}

	}

	/**
	 * Each line gets a [yyyy-MM-dd HH:mm:ss.SSS] prefix and a newline; every exception, including
	 * a null writer, is caught and only logged.
	 */
	private void writeExternalLogLine(BufferedWriter bw, String s) {
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]");
			Calendar calendar = Calendar.getInstance();
			bw.write(sdf.format(calendar.getTime()));
			bw.write(" " + s);
			bw.write("\n");
		} catch (Exception ex) {
			Bpower2Logs.Companion.i(TAG, "writeExternalLogLine error:" + ex.getMessage());
		}
	}
	
	/**
	 * Needs synchronizationReport to be created first, which doInBackground does before the first
	 * stage is recorded.
	 */
	private void makeSynchronizationReport(String synchronizationStage) {
		
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String timeAndDate = dateFormat.format(calendar.getTime());
		
		synchronizationReport.add(new String[]{synchronizationStage, timeAndDate});
	}
	
	/**
	 * Writes every collected stage with its timestamp to LogBook under type "3", but only when a
	 * rep id is stored; the list is not cleared here, so the caller clears it to avoid writing
	 * entries twice.
	 */
	private void saveSynchronizationReports() {
		
		String date = "";
		String eventType = "";
		
		String currentRepId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		
		if(synchronizationReport != null && currentRepId != null && !currentRepId.equals("")) {		
			for(int i = 0; i < synchronizationReport.size(); i++) {			
				eventType= synchronizationReport.get(i)[0];
				date = synchronizationReport.get(i)[1];
				
				LogBook.getInstance().storeLog("3", date, eventType);
			}
		}		
	}
	
	/**
	 * Get list of all files from known path with its names
	 */
	public static ArrayList<String[]> getFileList(File parentDirectory) {

		ArrayList<String[]> inFiles = new ArrayList<String[]>();
		
		if(parentDirectory.isFile()) {
			
			inFiles.add(new String[]{parentDirectory.getName(), parentDirectory.getAbsolutePath()});
			
		} else if(parentDirectory.isDirectory()) {
			
			File[] files = parentDirectory.listFiles();
			int length = files != null ? files.length : 0;
			for( int i = 0; i < length; i++) {
				inFiles.addAll(getFileList(files[i]));
			}
		}
		
		return inFiles;
	}

	/**
	 * Deletes local files whose names are not referenced in any of the given db tables
	 * @param files			Result of getFileList
	 * @param tableNames	Names of tables from which files names will be read
	 * @param columnNames	Names of columns for input tables parameter
	 */
	private void deleteFilesAbsentInDb(ArrayList<String[]> files, String[] tableNames, String[] columnNames) {

		Cursor cursor;
		String query;
		Set<String> filesUsedInDb = new HashSet<String>();
		String[] split;
		String result;
		
		for(int i = 0; i < tableNames.length; i++) {

            try {
                query = "select " + columnNames[i] + " from " + tableNames[i];
                cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
                while(cursor.moveToNext()) {
                    if (cursor.isNull(0)) continue;
                    split = cursor.getString(0).split("/");
                    filesUsedInDb.add(split.length > 1 ? split[1] : split[0]);
                }
                cursor.close();
            } catch (Exception ex) {
                Bpower2Logs.Companion.i(TAG, "Exception reading from db: " + ex.getMessage());
            }
		}
		
		for(String[] file : files) {
			
			split = file[0].split("\\.");
			
			// A name made only of dots, such as "..", splits into an empty array and is compared
			// whole.
			if(split.length == 0) {
				result = file[0];
			} else {
				result = split[0];
				
				// Only the last extension is removed, so "img.v1.jpg" is compared as "img.v1".
				if(split.length > 2) {
					for(int i = 1; i < split.length-1; i++) {
						result = (result + "." + split[i]);
					}
				}
			}
			
			if (!filesUsedInDb.contains(result)) {
				File fileToDelete = new File(file[1]);
				Bpower2Logs.Companion.i(TAG, "file to delete: " + file[1]);
				fileToDelete.delete();
			}
		}
	}
	
	/**
	 * Removes PData files older than the configured history limit and empty directories
	 * */
	public void deleteOldFilesFromPdata() {
		
		String sourcePath = Environment.getExternalStorageDirectory() + "/SFA/pdata/";
		File source = new File(sourcePath);
		
		if (source.exists()) {
		
			ArrayList<String[]> inFiles = getFileList(source);
			
			if(inFiles != null && inFiles.size() > 0) {
            
            int ageInDays =  SysRegistryUtils.getInstance().getRegistryValue("system_blob_data_history_limit_days", 30);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, ageInDays * -1);
				
				String filePath;
				File fileToCheck;
				Date date;
				for(String[] files : inFiles ) {
					filePath = files[1];
					fileToCheck = new File(filePath);
					date = new Date(fileToCheck.lastModified());
					if (date.before(cal.getTime())) {
						fileToCheck.delete();
						Bpower2Logs.Companion.i(TAG, "removing old file: " + fileToCheck.getPath());
					}
				}
			}
			
			File[] files = source.listFiles();
			
			if(files != null && files.length > 0) {			
				for(File file : files) {
					if(file.isDirectory()) {
						File[] filesInDir = file.listFiles();
						
						if(filesInDir == null || filesInDir.length == 0) {
							file.delete();
						}
					}					
				}
			}
		}
	}
	
	/**
	 * Delete all entries from REPORTS folder
	 * */
	public void deleteReports() {
		
		String reportsPath = Environment.getExternalStorageDirectory() + "/SFA/reports";
		File reportsDirectory = new File(reportsPath);
		
		if (reportsDirectory.exists() && reportsDirectory.listFiles() != null) {
		
			File[] files = reportsDirectory.listFiles();
			
			for(File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * FileUtils.deleteDirectory removes the folder with all its content; a failure is only
	 * printed, and unzipping proceeds over what remains.
	 */
	private void deleteFileFolder(String directoryName) {

		String directoryPath = Environment.getExternalStorageDirectory() + "/SFA/" + directoryName;
		File directoryToDelete = new File(directoryPath);

		if (directoryToDelete.exists()) {
			try {
				FileUtils.deleteDirectory(directoryToDelete);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
