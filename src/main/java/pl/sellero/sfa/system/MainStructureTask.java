/*
 * Builds the app's main data structures in the background before app start, with a wake lock, a
 * five-step progress dialog and a performance trace around the work. onPreExecute sets those up.
 * doInBackground first requires a stored rep_id, optionally cleans the old data, and copies the
 * updater registry settings into the default shared preferences. It then calls getInstance on five
 * data classes in a fixed order, publishing step numbers 1 to 5 and checking for cancellation
 * after each step. Finally it records app and database versions in the registry. onPostExecute or
 * onCancelled releases the lock and closes the trace, and only onPostExecute reports rebuildStatus
 * to the AppStartInterface listener.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.MerchandiseList;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.RepCardManager;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.Bp2AppPackageReader;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.vispera.VisperaLauncher;

public class MainStructureTask extends AsyncTask<Integer, Integer, Void> {


    private static final String DEFAULT_APP_VERSION = "0.0";
    private ProgressDialog progressDialog;
    /**
     * Build modes passed as the first execute argument. Only CLEAN_AND_REBUILD is tested in
     * doInBackground, so REBUILD and NO_REBUILD both load without cleaning first.
     */
    public static final int CLEAN_AND_REBUILD = 0;
    public static final int REBUILD = 1;
    public static final int NO_REBUILD = 2;
    /**
     * Status values handed to AppStartInterface.structureBuildDone.
     */
    public static final int REBUILD_STATUS_OK = 1;
    public static final int REBUILD_STATUS_NO_REP_ID = -1;
    private int rebuildStatus;
    private Activity activity;
    AppStartInterface appStartListener;
    private static final String TAG = MainStructureTask.class.getSimpleName();
    private PowerManager.WakeLock wl;
    private PerformanceTrace trace;
    /**
     * Maps each app to the USER_REGISTRY entry name under which saveVersion stores its version.
     */
    private enum AppVersionColumnName {
        SFA("aplikacja_wersja"),
        BPOWER_2("aplikacja_wersja_bpower2"),
        BLUE_SHARK("aplikacja_wersja_blueshark");
        private String columnName;
        private AppVersionColumnName(String columnName) {
            this.columnName = columnName;
        }
        public String getColumnName() {
            return columnName;
        }


    }

    public MainStructureTask(Activity activity, AppStartInterface appStartListener) {
        this.activity = activity;
        this.appStartListener = appStartListener;
    }

    @Override
    protected void onPreExecute() {
        PowerManager pm = (PowerManager) SFARuntime.getInstance().getAppContext().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running but not the screen; it is tagged with the
        // class name.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MainStructureTask.class.getSimpleName());
        // Keeps the CPU running while the build runs with the screen off; it is released in
        // onPostExecute or onCancelled.
        wl.acquire();
        // When the activity is gone or finishing, progressDialog stays null;
        // structureBuildProgress checks for that.
        if(activity != null && !activity.isFinishing()) {
            String sourceMessage = activity.getString(R.string.message_please_wait_main_struct_build);
            // [ALL] is 5 because doInBackground publishes exactly five steps; the dialog starts at
            // step 0.
            String finalMessage = sourceMessage.replace("[STEP]", "0").replace("[ALL]", "5");
            progressDialog = ProgressDialog.show(activity, "", finalMessage, true);
        }

        // Started here, given milestones in doInBackground, and finished in onPostExecute or
        // onCancelled.
        trace = SfaPerformanceMonitor.getInstance().getTrace(Traces.MAIN_DATA_STRUCT, null, true);
        trace.start();
    }

    @Override
    protected Void doInBackground(Integer... args) {
        System.err.println("MainStructureTask executing");
        // Reset on every run and stays OK unless the rep id check below fails.
        rebuildStatus = REBUILD_STATUS_OK;
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        // An empty rep_id, including a missing one, skips all loading; onPostExecute still runs
        // and reports REBUILD_STATUS_NO_REP_ID (-1).
        if (repId.length() == 0) {
            rebuildStatus = REBUILD_STATUS_NO_REP_ID;
            return null;
        }
        // Cleaning happens on this background thread and before any loading step, so the steps
        // below run after it.
        if (args[0] == CLEAN_AND_REBUILD) {
            cleanData();
        }
        // Mirrors each updater registry entry into default preferences together with a matching
        // _source int from getEntrySource. Integer flags become booleans only when equal to 1, and
        // their default of 0 makes a missing entry false.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SFARuntime.getInstance().getAppContext());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString("main_settings_help_ftp_host", SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_host", ""));
        edit.putInt("main_settings_help_ftp_host_source", SysRegistryUtils.getInstance().getEntrySource("updater_ftp_host"));
        edit.putString("main_settings_help_ftp_port", SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_port", ""));
        edit.putInt("main_settings_help_ftp_port_source", SysRegistryUtils.getInstance().getEntrySource("updater_ftp_port"));
        edit.putString("main_settings_help_ftp_user", SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_user", ""));
        edit.putInt("main_settings_help_ftp_user_source", SysRegistryUtils.getInstance().getEntrySource("updater_ftp_user"));
        edit.putString("main_settings_help_ftp_password", SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_password", ""));
        edit.putInt("main_settings_help_ftp_password_source", SysRegistryUtils.getInstance().getEntrySource("updater_ftp_password"));
        edit.putBoolean("main_settings_help_launch_after_synch", SysRegistryUtils.getInstance().getRegistryValue("updater_launch_after_synch", 0) == 1);
        edit.putInt("main_settings_help_launch_after_synch_source", SysRegistryUtils.getInstance().getEntrySource("updater_launch_after_synch"));
        edit.putString("main_settings_help_ftp_log_directory", SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_log_directory", ""));
        edit.putInt("main_settings_help_ftp_log_directory_source", SysRegistryUtils.getInstance().getEntrySource("updater_ftp_log_directory"));
        edit.putString("main_settings_help_ftp_send_directory", SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_upload_directory", ""));
        edit.putInt("main_settings_help_ftp_send_directory_source", SysRegistryUtils.getInstance().getEntrySource("updater_ftp_upload_directory"));
        edit.putString("main_settings_help_ftp_root_directory", SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_root_directory", ""));
        edit.putInt("main_settings_help_ftp_root_directory_source", SysRegistryUtils.getInstance().getEntrySource("updater_ftp_root_directory"));
        edit.putBoolean("main_settings_help_ftp_check_certificate_validity", SysRegistryUtils.getInstance().getRegistryValue("updater_ftp_check_certificate_validity", 0) == 1);
        edit.putInt("main_settings_help_ftp_check_certificate_validity_source", SysRegistryUtils.getInstance().getEntrySource("updater_ftp_check_certificate_validity"));
        edit.putBoolean("main_settings_help_ftp_active_mode", SysRegistryUtils.getInstance().getRegistryValue("updater_ftp_active_mode", 0) == 1);
        edit.putInt("main_settings_help_ftp_active_mode_source", SysRegistryUtils.getInstance().getEntrySource("updater_ftp_active_mode"));
        // apply() commits in memory at once and writes to disk asynchronously, so the background
        // thread does not wait for the disk.
        edit.apply();
        // When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
        // dialog is not dismissed and the listener is not called.
        if (isCancelled()) {
            return null;
        }
        trace.addMilestone("products list start");
		// The step number reaches onProgressUpdate, where it replaces [STEP] in the dialog text.
		publishProgress(1);
		// The returned instance is discarded; the call is placed here so that getInstance runs on
		// the background thread between the two trace milestones.
		ProductsList.getInstance();
        trace.addMilestone("products list finish");
        if (isCancelled()) {
            return null;
        }
        trace.addMilestone("merchandise list start");
		publishProgress(2);
		MerchandiseList.getInstance();
        trace.addMilestone("merchandise list finish");
        if (isCancelled()) {
            return null;
        }
        trace.addMilestone("sys registry utils start");
		publishProgress(3);
		SysRegistryUtils.getInstance();
        trace.addMilestone("sys registry utils end");
        if (isCancelled()) {
            return null;
        }
        trace.addMilestone("customers list start");
		publishProgress(4);
		CustomersList.getInstance();
        trace.addMilestone("customers list end");
        if (isCancelled()) {
            return null;
        }
        trace.addMilestone("rep card start");
		publishProgress(5);
		RepCardManager.getInstance();
        trace.addMilestone("rep card end");
        if (isCancelled()) {
            return null;
        }
        // Versions are recorded only after all five steps have completed without cancellation.
        saveInstalledAppVersion();
        saveDbVersion();
		return null;
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread and rebuilds the same template text with the published step in
        // place of [STEP].
        String sourceMessage = activity.getString(R.string.message_please_wait_main_struct_build);
        String finalMessage = sourceMessage.replace("[STEP]", String.valueOf(values[0])).replace("[ALL]", "5");
		structureBuildProgress(finalMessage);
	}

	@Override
	protected void onPostExecute(Void result) {
        // The wake lock and trace are always closed; the rest runs only if the activity is alive.
        wl.release();
        trace.finish(false);
        if(activity != null && !activity.isFinishing()) {
            progressDialog.dismiss();
            appStartListener.structureBuildDone(rebuildStatus);
        }
    }

    @Override
    protected void onCancelled() {
        // Releases only the wake lock and the trace; the dialog and the listener are left as they
        // are.
        wl.release();
        trace.finish(false);
    }



    private void saveInstalledAppVersion() {
        // The SFA version is a fixed literal, while the other two come from the package manager
        // through getAppVersion.
        saveVersion(AppVersionColumnName.SFA, "3.181.0");
        String bpowerAppVersion = getAppVersion(Bp2AppPackageReader.getBp2AppPackage(activity.getApplicationContext()));
        saveVersion(AppVersionColumnName.BPOWER_2, bpowerAppVersion);
        String blueShark =  VisperaLauncher.getBlueSharkPackageName(activity.getApplicationContext());
        saveVersion(AppVersionColumnName.BLUE_SHARK, getAppVersion(blueShark));

    }



    /**
     * Looks up the installed versionName for the package. If the package is not installed, it logs
     * the exception and returns DEFAULT_APP_VERSION "0.0".
     */
    public String getAppVersion(String appPackageName) {
        PackageInfo pInfo = null;
        try {
            pInfo = activity.getPackageManager().getPackageInfo(appPackageName, 0);
        } catch (PackageManager.NameNotFoundException ex){
            Bpower2Logs.Companion.i(TAG, ex.getMessage());
        }
        if (pInfo != null){
            return pInfo.versionName;
        } else {
            return DEFAULT_APP_VERSION;
        }
    }

    /**
     * Reads the value stored for this entry and the current rep_id from USER_REGISTRY and writes
     * the new version only when it differs. A missing row compares as "", so any version is then
     * saved. Example: stored "3.180.0", current "3.181.0", so the new value is written.
     */
    public void saveVersion(AppVersionColumnName col, String currentAppVersion) {
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        String query = "select REU_ENTRY_VALUE from USER_REGISTRY where REU_ENTRY_NAME = ? and REU_ID_REP = ?";
        String arg3 = col.getColumnName();
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[] {arg3, repId});
        String versionFromDb = "";
        if (cursor.moveToFirst()) {
            versionFromDb = cursor.getString(0);
        }
        cursor.close();
        Bpower2Logs.Companion.i(TAG, "currentAppVersion:" + currentAppVersion + " currentStoredVersion:" + versionFromDb);
        if(!currentAppVersion.equals(versionFromDb)) {
            DatabaseUtils.getInstance().saveUserRegistryData(col.getColumnName(), currentAppVersion);
        }
    }
    
    /**
     * Compares LOCAL_REGISTRY's remote_db_model_version with the registry's
     * remote_data_model_version. When they differ, it stores the local value under
     * remote_data_model_version. With no local row, dbVersion stays null, no string equals it, and
     * the save runs with null.
     */
    private void saveDbVersion() {
        String colName = "REL_ENTRY_VALUE";
        String cond = "REL_ENTRY_NAME = ?";
        String [] args = {"remote_db_model_version"};
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("LOCAL_REGISTRY", new String[] {colName}, cond, args, null, null, null);
        String dbVersion = null;
        if (cursor.moveToFirst()){
            dbVersion = cursor.getString(0); 
        }
        cursor.close();
        String remoteDbVersion = SysRegistryUtils.getInstance().getStringRegistryValue("remote_data_model_version", "");
        if (!remoteDbVersion.equals(dbVersion)) {
            DatabaseUtils.getInstance().saveUserRegistryData("remote_data_model_version", dbVersion);
        }
    }

    /**
     * Does nothing if the dialog was never shown or has already been closed.
     */
    public void structureBuildProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMessage(message);
        }

    }

    /**
     * Method is called in separate Thread, BE CAREFULL when using gui here!
     */
    public static void cleanData() {
        // Static, so it can be called without a task instance; doInBackground calls it before any
        // loading when the mode is CLEAN_AND_REBUILD.
        ProductsList.clean();
        MerchandiseList.clean();
        CustomersList.clean();
        SysRegistryUtils.clean();
        RepCardManager.clean();
    }



	public interface AppStartInterface {
		/**
		 * Receives REBUILD_STATUS_OK (1) or REBUILD_STATUS_NO_REP_ID (-1) from onPostExecute.
		 */
		void structureBuildDone(int rebuildStatus);
	}

}
