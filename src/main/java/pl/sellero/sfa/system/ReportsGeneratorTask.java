/*
 * Runs report SQL scripts kept in SQL_ZAPYTANIE as a background AsyncTask and hands the outcome to
 * a listener. doInBackground reads positional parameters according to the mode, then runs a
 * UI_RAPORT report, a plan-definition execution calculation, or each script of the script list,
 * and every path ends in processSql. processSql splits a script into blocks and statements, skips
 * blocks whose @BlockBegin condition fails, fills $...$ placeholders in formatSql from the task's
 * mutable fields, and dispatches directives before running plain statements. onPreExecute may show
 * a progress dialog, and the end callbacks dismiss it, clear the progress flag, release the wake
 * lock and finish the performance trace.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.BarcodeProduct;
import pl.sellero.sfa.data.CustomerFilterItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.CustomWppPreparer;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.screens.DPCFDetailsScreen;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.sql.ScriptExecutor;
import pl.sellero.sfa.utils.sql.SqlExecutor;

import timber.log.Timber;

@SuppressWarnings("unused")
public class ReportsGeneratorTask extends AsyncTask <String, Void, Void> implements ScriptExecutor {

    /**
     * Log tag passed to writeReportLog and Bpower2Logs throughout the task.
     */
    private final static String TAG = ReportsGeneratorTask.class.getSimpleName();
    /**
     * Both names refer to files in the app's private files directory: writeReportLog appends every
     * line to the first and only error lines (err true) to the second, and clearSqlLogFile deletes
     * both.
     */
    public static final String SQL_LOG_FILENAME = "sfa_sql_log_file";
    public static final String SQL_ERROR_LOG_FILENAME = "sfa_sql_error_log_file";

    /**
     * Result table names created by decodeProdInfo; makeBuildTableQuery and insertValues compare
     * against them to pick the document id column (VisitID, SalesDocID or WhsDocID).
     */
    public static final String RESULTPRODINFO_MERCH = "RESULTPRODINFO_MERCH";
    public static final String RESULTPRODINFO_ZS = "RESULTPRODINFO_ZS";
    public static final String RESULTPRODINFO_DM = "RESULTPRODINFO_DM";

    /**
     * UIR_KONFIG value that prepareReport accepts; with any other value the report is logged as
     * unsupported and nothing runs.
     */
    private final static int TYPE_SIMPLE = 1;
    /**
     * processSql returns 0 when every statement it reached ran without SQLException and
     * RESULT_FAIL otherwise; the result field starts at RESULT_FAIL, so a run that executes no
     * script reports failure to the listener.
     */
    public final static int RESULT_OK = 0;
    public final static int RESULT_FAIL = -1;
    /**
     * The mode decides how doInBackground reads its params array. MODE_EXECUTE_MULTIPLE_SCRIPT has
     * no branch of its own and lands in the final else, which reads only params[0] as the visit
     * id.
     */
    public final static int MODE_EXECUTE_SINGLE_SCRIPT = 1;
    public final static int MODE_EXECUTE_MULTIPLE_SCRIPT = 2;
    public final static int MODE_EXECUTE_MESSAGE_SCRIPT = 3;
    public final static int MODE_EXECUTE_SQL_WITH_TAX_SCRIPT = 4;
    public final static int MODE_EXECUTE_PARAMS_SCRIPT = 5;
    /**
     * Tag of the partial wake lock held while the task works.
     */
    private static final String REPORT_GENERATOR_WAKELOCK = "redfux:report_generator_wakelock";

    /**
     * May be null; both end callbacks then skip notification.
     */
    private final ReportsGeneratorTaskListener listener;

    /**
     * Stays null unless the context-taking constructor received a live Activity, which is why the
     * dismiss calls check it.
     */
    private ProgressDialog progressDialog;

    private int mode;

    private List<SqlExecutor> sqlExecutors = new ArrayList<>();
    /**
     * Volatile because interruptReportGeneration clears it from another thread. processSql checks
     * it before each statement and decodeProdInfo before each row, and onPostExecute uses it to
     * choose the cancelled callback over reportGenerated.
     */
    private volatile boolean work = true;
    /**
     * Outcome passed to the listener; written by prepareReport, calculateDpcf and the script-list
     * loop in doInBackground.
     */
    private int result = RESULT_FAIL;
    /**
     * Handed to the listener; only prepareReport fills them, for a simple report, and
     * calculateDpcf resets them to empty.
     */
    private String tableName = "";
    private String reportName = "";
    /**
     * Placeholder values read by formatSql. doInBackground sets them from params, and the
     * plan-definition directives overwrite some of them, so later statements of the same run see
     * the new values.
     */
    private String dateFrom = null;
    private String dateTo = null;
    private String formId = null;
    private String customerId = "";
    private String planDefId = "";
    private String pldSloTyp = "";
    /**
     * Also carries the message id in message mode; formatSql parses it as an integer for the
     * $LastVisitID$ lookup.
     */
    private String visitId = null;
    /**
     * Fills $VisitScoreRepoID$; the script-list loop sets it from each entry's second element
     * outside tax mode.
     */
    private String repoId = null;
    /**
     * Fills $CustomerTaxID$; set only in MODE_EXECUTE_SQL_WITH_TAX_SCRIPT.
     */
    private String tax = null;
    /**
     * formatSql replaces $VisitReadOnly$ with 1 when true and 0 when false.
     */
    private boolean isReadOnly;
    /**
     * Selects where the rep id comes from in formatSql and calculateDpcf: getRepId(true) when
     * true, the persisted rep_id string when false.
     */
    private boolean isAuditedReport = true;
    /**
     * Stays 0 when never set; getAuditSignatureId looks up the signature blob for this id.
     */
    private int formDataId;
    private String returnResult = null;
    /**
     * When set, startMeasurement starts a trace tagged with it.
     */
    private Integer sfaDialogId = null;
    /**
     * When set, formatSql fills $ProductID$, $Barcode$ and, if present, $BatchID$ from it.
     */
    private BarcodeProduct barcodeProduct;
    /**
     * Entries are arrays whose first element is an SQL_ZAPYTANIE id; the script-list loop reads
     * the second element as repo id, and in params mode the first entry's later elements replace
     * $ScriptParamN$.
     */
    private List<String[]> scriptList = null;
    /**
     * Acquired at the start of doInBackground and released by whichever end callback runs.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Started by startMeasurement and finished by stopMeasurement; stays null when neither a
     * dialog id nor a report id is known.
     */
    private PerformanceTrace trace = null;

    /**
     * Used only by onPreExecute to show the progress dialog; the other constructors leave it null,
     * so their tasks never show one.
     */
    private Context context;

    /**
     * Runs without a progress dialog because no context is kept.
     */
    public ReportsGeneratorTask(final ReportsGeneratorTaskListener listener, int mode, List<String[]> scriptList) {
        this.listener = listener;
        this.mode = mode;
        this.scriptList = scriptList;
        this.context = null;
    }

    /**
     * The only constructor that keeps a context, so only tasks built here can show the progress
     * dialog.
     */
    public ReportsGeneratorTask(final ReportsGeneratorTaskListener listener, int mode, List<String[]> scriptList, Context context) {
        this.listener = listener;
        this.mode = mode;
        this.scriptList = scriptList;
        this.context = context;
    }

    /**
     * Keeps the dialog id for the performance trace; no context is kept, so no progress dialog
     * appears.
     */
    public ReportsGeneratorTask(final ReportsGeneratorTaskListener listener, int mode, List<String[]> scriptList,Integer sfaDialogId) {
        this.listener = listener;
        this.mode = mode;
        this.scriptList = scriptList;
        this.context = null;
        this.sfaDialogId = sfaDialogId;
    }

    /**
     * Single-script mode with no script list: execute must then receive at least six values, which
     * doInBackground reads as report id, date from, date to, customer, plan definition id and plan
     * type.
     */
    public ReportsGeneratorTask(final ReportsGeneratorTaskListener listener) {
        this(listener, MODE_EXECUTE_SINGLE_SCRIPT, null);
    }

    @Override
    protected void onPreExecute() {

        // The dialog is shown only for an Activity that is not finishing; a null or non-Activity
        // context fails the instanceof check, so no dialog appears. It is indeterminate, with an
        // empty title and the please-wait message.
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            if ((act != null) && (!act.isFinishing())) {
                if (context != null) {
                    progressDialog = ProgressDialog.show(context, "", context.getString(R.string.message_please_wait), true);
                }
            }
        }

    }

    @Override
    protected Void doInBackground(String... params) {

        // Read before the full parameter parsing so the performance trace can start first; it
        // stays empty outside single-script mode, which rules out the report branch further down.
        String reportId = "";
        if (mode == MODE_EXECUTE_SINGLE_SCRIPT) {
            reportId = params[0];
        }
        startMeasurement(reportId);
        // A partial wake lock keeps the CPU running if the screen turns off during a long script;
        // it is acquired before any script runs and released in onPostExecute or onCancelled.
        PowerManager pm = (PowerManager) SFARuntime.getInstance().getAppContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, REPORT_GENERATOR_WAKELOCK);
        wakeLock.acquire();
        // Set here and cleared in both end callbacks, so the flag covers the time the scripts run.
        ReportProgressTimer.getInstance().setBarReportExecuting(true);

        // Single-script layout: report id, date from, date to, customer id, plan definition id,
        // plan type, and, when more than six values are given, visit id and repo id in the seventh
        // and eighth positions.
        if (mode == MODE_EXECUTE_SINGLE_SCRIPT) {
            reportId = params[0];
            dateFrom = params[1];
            dateTo = params[2];
            customerId = params[3];
            planDefId = params[4];
            pldSloTyp = params[5];
            if (params.length > 6) {
                visitId = params[6];
                repoId = params[7];
            }
        } else if (mode == MODE_EXECUTE_MESSAGE_SCRIPT) {
            // The message id is stored in visitId so scripts receive it through $VisitID$.
            visitId = params[0]; //Message ID
            customerId = params[1];
            formId = params[2];
        } else if (mode == MODE_EXECUTE_SQL_WITH_TAX_SCRIPT) {
            tax = params[0];
        } else if (mode == MODE_EXECUTE_PARAMS_SCRIPT) {
            // parameters are taken from the script list
        } else {
            // Multiple-script mode, and any unknown mode value, passes only a visit id.
            visitId = params[0];
        }

        Bpower2Logs.Companion.i(TAG,"report params" + " reportId:" + reportId + " | df: " + dateFrom + " | dt: " + dateTo + " | ci: " + customerId
                + " | pdi: " + planDefId + " | pst: " + pldSloTyp + " | vi: " + visitId + " | repoId: " + repoId);

        // Exactly one branch runs: a non-empty report id runs that report; otherwise non-empty
        // plan definition id and type run calculateDpcf; otherwise the script list runs. Both plan
        // fields start empty and only single-script mode sets them, so other modes always reach
        // the script list. Example: single mode with params "", d1, d2, c, "12", "3" takes the
        // plan branch.
        if (!reportId.equals("")) {
            prepareReport(reportId);
        } else if (((planDefId != null) && (!planDefId.equals(""))) && ((pldSloTyp != null) && (!pldSloTyp.equals(""))) ) {
            calculateDpcf();
            return null;
        } else {
            // Every entry runs even after a failure, but result keeps the first failing value.
            // Example: script results 0, -1, 0 store 0, then -1 and set scriptFailed, so the third
            // 0 is not stored and the listener gets -1. An entry whose id has no SQL_ZAPYTANIE row
            // changes nothing, so if no id is found result stays RESULT_FAIL.
            if (scriptList != null) {
                boolean scriptFailed = false;
                for (String[] scr : scriptList) {
                    // In tax mode the second element is not read, so entries there may hold only
                    // the script id.
                    if(mode != MODE_EXECUTE_SQL_WITH_TAX_SCRIPT) {
                        repoId = scr[1];
                    }
                    Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select SQLZ_ZAPYTANIE from SQL_ZAPYTANIE where SQLZ_ID = ?",
                            new String[] {scr[0]});
                    if (cur.moveToFirst()) {
                        int scriptResult = processSql(cur.getString(0));
                        if (!scriptFailed) {
                            result = scriptResult;
                            scriptFailed = result != RESULT_OK;
                        }
                    }
                    cur.close();
                }
            } else {
                // With nothing to run, result keeps its RESULT_FAIL start value.
                writeReportLog(TAG, "No report or planDef ID", true);
            }
        }

        return null;
    }

    /**
     * Looks up the report and its script through the join UIR_SP_NAZWA = SQLZ_ID and uses only the
     * first row. A missing report or a non-simple type is only logged, leaving result at
     * RESULT_FAIL; table and report names are set only after a simple report's script ran.
     */
    private void prepareReport(String reportId) {
        Timber.i("Preparing Report: %s", reportId);
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from UI_RAPORT " +
                        "join SQL_ZAPYTANIE on UIR_SP_NAZWA = SQLZ_ID where UIR_ID = ?",
                new String[] {reportId} );
        if (c.moveToFirst()) {

            int configType = c.getInt(c.getColumnIndex("UIR_KONFIG"));
            // Assigned before processSql so $FormID$ in the report script resolves to the report's
            // form; for a found report it replaces any value given through setFormId.
            formId = c.getString(c.getColumnIndex("UIR_ID_UIN"));
            if (configType == TYPE_SIMPLE) {
                Timber.i("Processing Report: %s", reportId);
                String sqlId = c.getString(c.getColumnIndex("SQLZ_ID"));
                Bpower2Logs.Companion.i(TAG,"prepareReport" + " reportId " + reportId + " sqlzId " + sqlId);
                String sql = c.getString(c.getColumnIndex("SQLZ_ZAPYTANIE"));
                result = processSql(sql);
                tableName = c.getString(c.getColumnIndex("UIR_TAB_NAZWA"));
                reportName = c.getString(c.getColumnIndex("UIR_NAZWA"));
            } else {
                Timber.i("Usupported Report: %s", reportId);
                writeReportLog(TAG, "Unsuported report type", true);
            }
        } else {
            Timber.i("No Report: %s", reportId);
            writeReportLog(TAG, "No report with ID:" + reportId, true);
        }
        c.close();
    }

    /**
     * Turns the plan definition's profile rows into list filters keyed by PLPR_ID, each built from
     * field number, operator and field value; calculateCollectiveDpcf installs the map as the
     * active customer filter before calculating that plan.
     */
    private Hashtable<String, CustomerFilterItem> prepareClientsFiltersForDpcf(String planDefId) {
        Hashtable<String, CustomerFilterItem> returnValue = new Hashtable<>();

        String sqlPlanDefProfile = "select PLPR_ID, PLPR_POLE_NR, PLPR_POLE_OPERATOR, PLPR_POLE_WARTOSC, PLPR_ENUM_WARTOSC, " +
                "PLPR_WARTOSC, PLPR_ID_TWORCA from PLAN_DEF_PROFIL where PLPR_ID_PLAN_DEF = ?";
        Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sqlPlanDefProfile, new String[] {planDefId});
        while (cur.moveToNext()) {
            returnValue.put(cur.getString(0), new CustomerFilterItem(cur.getString(1), cur.getString(2), cur.getString(3), true));
        }

        cur.close();

        return returnValue;
    }

    /**
     * Looks up the plan script in the registry under a key built from the plan type, e.g.
     * pldSloTyp "3" gives plan_def_execution_type_id_3_script_id. It then builds one SQL text that
     * recreates the customer tables and inserts a row per listed customer, runs it through
     * processSql and, only if that returns 0, runs the plan script and stores its outcome in
     * result.
     */
    private void calculateDpcf() {

        String planDefScriptKey = "plan_def_execution_type_id_" + pldSloTyp + "_script_id";
        String planScriptId = SysRegistryUtils.getInstance().getStringRegistryValue(planDefScriptKey,"");
        writeReportLog(TAG,"calculateDpcf" + " planDefId " + planDefId + " planScriptId " + planScriptId + " for pldSloTyp " + pldSloTyp,false);

        if (!planScriptId.equals("")) {
            String repId;
            // Same rep id choice as in formatSql, so the inserted rep_id matches what $RepID$
            // becomes in the plan script.
            if (isAuditedReport) {
                repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
            } else {
                repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
            }
            //drop and create table with existing for this PlanDef customers position
            String sqlDropCreateCustomerTable = "drop table if exists plan_def_customers_list; ";
            sqlDropCreateCustomerTable += "create table plan_def_customers_list(plan_def_id int, customer_id int, rep_id int, is_mandatory int); ";
            sqlDropCreateCustomerTable += "drop table if exists plan_def_pt_customers_list; ";
            sqlDropCreateCustomerTable += "create table plan_def_pt_customers_list(plan_def_pt_id int, customer_id int, rep_id int, is_mandatory int); ";

            // Customers explicitly assigned to the plan; a listed customer found here is marked
            // mandatory with 1, any other with 0.
            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select PLKL_ID_KLIENT, PLKL_WARTOSC from PLAN_DEF_KLIENT where PLKL_ID_PLAN_DEF = ?",
                    new String[]{planDefId});
            ArrayList<String> planRelatedClients = new ArrayList<>();
            while (c.moveToNext()) {
                planRelatedClients.add(c.getString(0));
            }
            c.close();

            // Customers visible under the customer list's current filter; each becomes one row in
            // plan_def_customers_list.
            List<String> filteredCustomersToShow = CustomersList.getInstance().getCustomersToShow(null);
            writeReportLog(TAG, "calculateDpcf filteredCustomersToShow size " + filteredCustomersToShow.size()
                    + " planRelatedClients size " + planRelatedClients.size(), false);
            // Values are concatenated into the text. Example: planDefId 12, customer 345, repId 7
            // and a customer assigned to the plan give insert into plan_def_customers_list(...)
            // values (12,345,7,1); with an empty customer list only the drop and create statements
            // run.
            for (int i = 0; i < filteredCustomersToShow.size(); i++) {
                sqlDropCreateCustomerTable += "insert into plan_def_customers_list(plan_def_id, customer_id, rep_id, is_mandatory) values (";
                sqlDropCreateCustomerTable += planDefId + "," + filteredCustomersToShow.get(i) + "," + repId;
                if (planRelatedClients.contains(filteredCustomersToShow.get(i))) { //is mandatory
                    sqlDropCreateCustomerTable += ",1)";
                } else {
                    sqlDropCreateCustomerTable += ",0)";
                }
                sqlDropCreateCustomerTable += "; ";
            }

            // With extra filters defined, each filter is applied in turn and its visible customers
            // are written to plan_def_pt_customers_list with the filter id as plan_def_pt_id. The
            // current filter is backed up first and restored after the loop, so the customer list
            // keeps the state it had before the calculation.
            Set<Integer> subjectsKeys = CustomersList.getInstance().getExtraFiltersIds();
            if (subjectsKeys != null && subjectsKeys.size() > 0) {
                writeReportLog(TAG, "calculateDpcf subjectsKeys size " + subjectsKeys.size(), false );
                CustomersList.getInstance().backUpFilter();
                Set<Integer> extraFiltersIds = CustomersList.getInstance().getExtraFiltersIds();
                for (Integer filterId : extraFiltersIds) {
                    CustomersList.getInstance().applyExtraFilter(filterId);
                    filteredCustomersToShow = CustomersList.getInstance().getCustomersToShow(null);
                    for (int i = 0; i < filteredCustomersToShow.size(); i++) {
                        sqlDropCreateCustomerTable += "insert into plan_def_pt_customers_list(plan_def_pt_id, customer_id, rep_id, is_mandatory) values (";
                        sqlDropCreateCustomerTable += filterId + "," + filteredCustomersToShow.get(i) + "," + repId;
                        if (planRelatedClients.contains(filteredCustomersToShow.get(i))) { //is mandatory
                            sqlDropCreateCustomerTable += ",1)";
                        } else {
                            sqlDropCreateCustomerTable += ",0)";
                        }
                        sqlDropCreateCustomerTable += "; ";
                    }

                }
                CustomersList.getInstance().applyBackupFilter();
            }

            // processSql also sends each statement through formatSql and the directive dispatch,
            // and returns 0 only if none failed. On success the plan script's outcome becomes
            // result and the names are cleared, so the listener gets empty table and report names;
            // on failure result is left as it was.
            if (processSql(sqlDropCreateCustomerTable) == 0) {
                Cursor cs = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from SQL_ZAPYTANIE where SQLZ_ID = ?", new String[]{planScriptId});
                if (cs.moveToFirst()) {
                    result = processSql(cs.getString(cs.getColumnIndex("SQLZ_ZAPYTANIE")));
                    tableName = "";
                    reportName = "";
                } else {
                    writeReportLog(TAG, "No sql script with ID: " + planScriptId, true);
                }
                cs.close();
            } else {
                writeReportLog(TAG, "Problem with plan_def_customers_list table creation", true);
            }
        } else {
            writeReportLog(TAG, "No sql script for this kind of plan", true);
        }
    }

    /**
     * Runs on the main thread after doInBackground. A run interrupted through
     * interruptReportGeneration still ends here, but reports reportGenerationCancelled instead of
     * reportGenerated. wakeLock is set at this point because doInBackground assigns it before any
     * work.
     */
    @Override
    protected void onPostExecute(Void param) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ReportProgressTimer.getInstance().setBarReportExecuting(false);
        if (listener != null) {
            if (work) {
                listener.reportGenerated(reportName, tableName, result, returnResult);
            } else {
                listener.reportGenerationCancelled();
            }
        }
        wakeLock.release();
        stopMeasurement();
    }

    /**
     * Runs instead of onPostExecute when the task was cancelled; the null check on wakeLock covers
     * a cancel that arrives before doInBackground acquired it.
     */
    @Override
    protected void onCancelled() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        ReportProgressTimer.getInstance().setBarReportExecuting(false);
        writeReportLog(TAG, "CANCELL!!!!",false);
        if (listener != null) {
            listener.reportGenerationCancelled();
        }
        if (wakeLock != null) {
            wakeLock.release();
        }
        stopMeasurement();
    }

    /**
     * Cooperative stop: the statement already executing finishes, processSql skips the rest and
     * decodeProdInfo stops reading rows. Skipped statements leave the returned value at 0, but
     * onPostExecute reports cancellation because work is false.
     */
    public void interruptReportGeneration() {
        work = false;
    }

    @Override
    public int processSql(String sql) {
        Timber.i("Processing SQL");
        int sqlResult = 0;
        String[] queries;

        // Parameter substitution is done on the whole text before any split, so it reaches block
        // conditions and statements alike.
        String sqlReplaceScriptParams = getSqlWithReplaceScriptParamData(sql);
        queries = sqlReplaceScriptParams.split("@Split@");

        for (String query : queries) {
            query = getBlockToExecute(query);
            // Null marks a conditional block whose condition did not hold; its statements are
            // skipped without affecting sqlResult.
            if (query != null) {
                // The split does not look at string literals, so a literal semicolon must be
                // written as $SemicolChar$, which formatSql turns into ';' only after this split.
                String[] scripts = query.split(";");
                // Fetched once per block and passed on; only decodeProdInfo uses it, while plain
                // statements fetch the writable database again.
                SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
                try {
                    for (String s : scripts) {
                        s = s.trim();
                        // Empty pieces, such as the one after a trailing ';', are skipped.
                        if (s.length() > 0 && work && (sqlResult == 0)) {
                            // SqlExecutor parses the statement into scripts and runs them as tasks
                            // that call back into this processSql; its collective result then
                            // gates the following statements like any other result.
                            if (s.contains("ExecuteScriptParallel(")) {
                                SqlExecutor e = new SqlExecutor();
                                e.prepareScripts(s);
                                e.prepareTasks(this);
                                e.execute();
                                sqlResult = e.getCollectiveResult();
                            } else {
                                if (s.contains("$ExecuteScript(")) {
                                    // 15 is the length of "$ExecuteScript(". Example:
                                    // $ExecuteScript(42)$ leaves 42)$, then 42 after cutting at
                                    // )$; text before the directive in the same statement is
                                    // ignored.
                                    String subStr = s.substring(s.indexOf("$ExecuteScript(") + 15);
                                    if (!subStr.contains(")$")) {
                                        // SQLiteException is a subclass of SQLException, so this
                                        // throw and the missing-script throw below end in the
                                        // catch and make the call return RESULT_FAIL.
                                        throw new SQLiteException("No )$ after $ExecuteScript( in " + s);
                                    }
                                    subStr = subStr.substring(0, subStr.indexOf(")$"));
                                    writeReportLog(TAG, "Getting other script with ID:" + subStr, false);
                                    Cursor xcur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from SQL_ZAPYTANIE where SQLZ_ID = ?", new String[] {subStr} );
                                    if (xcur.moveToFirst()) {
                                        String subsql = xcur.getString(xcur.getColumnIndex("SQLZ_ZAPYTANIE"));
                                        // Closed before recursing so the cursor is not held open
                                        // while the nested script runs; the other branch closes it
                                        // before throwing.
                                        xcur.close();
                                        // The nested script goes through the whole pipeline,
                                        // including blocks and $ScriptParam replacement, and its
                                        // result becomes sqlResult, so a failing nested script
                                        // stops the rest of this one.
                                        sqlResult = processSql(subsql);
                                    } else {
                                        xcur.close();
                                        throw new SQLiteException("No script with id " + subStr + " in table SQLZ_ZAPYTANIE");
                                    }
                                } else {
                                    executeSqlScript(s, db);
                                    writeReportLog(TAG, "Report query executed", false);
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    // Only SQLException and its subclasses are caught: the rest of this block is
                    // abandoned, and because sqlResult is now RESULT_FAIL the statements of later
                    // blocks are skipped too. Exceptions of other types are not caught here.
                    writeReportLog(TAG, "report SQL exception: " + e.getMessage(), true);
                    e.printStackTrace();
                    sqlResult = RESULT_FAIL;
                }
            }
        }
        return sqlResult;
    }

    /**
     * Acts only in params mode and only when the text mentions $ScriptParam. The first script-list
     * entry supplies the values for every script of the run; index 0 is the script id, so
     * numbering starts at 1. Example: entry {"10", "A", "B"} turns $ScriptParam1$ into A and
     * $ScriptParam2$ into B; placeholders with higher numbers stay as written.
     */
    private String getSqlWithReplaceScriptParamData(String sql) {

        if ((mode == MODE_EXECUTE_PARAMS_SCRIPT) && (sql.contains("$ScriptParam"))) {
            String[] params = scriptList.get(0);
            for (int index = 1; index < params.length; index++ ) {
                sql = sql.replace("$ScriptParam" + index + "$", params[index]);
            }
        }

        return sql;
    }

    private String getBlockToExecute(String sqlBlock) {

        Timber.i("Getting block");
        sqlBlock = sqlBlock.trim();

        if (sqlBlock.startsWith("@BlockBegin(")) {
            printCacheVars();
            sqlBlock = formatSql(sqlBlock);
            if (checkBlockCondition(sqlBlock)) {
                sqlBlock = getConditionBlockContent(sqlBlock);
            } else {
                sqlBlock = null;
            }
        }

        return sqlBlock;
    }
    public static String getConditionBlockContent(String sqlBlock) {
        // Create a pattern to match the text between @BlockBegin() and @BlockEnd@
        Pattern pattern = Pattern.compile("(?s)@BlockBegin\\(.*?\\)@(.*?)\\@BlockEnd@");
        Matcher matcher = pattern.matcher(sqlBlock);

        String result = "";
        if (matcher.find()) {
            result = matcher.group(1).trim(); // Extract the content between @BlockBegin() and @BlockEnd@
            if (result.startsWith(";")) {
                result = result.substring(1).trim();
            }
        }
        return result;
    }

    /**
     * Debug output only: lists the names in REPORT_CACHE_VARS on standard error without changing
     * anything.
     */
    private void printCacheVars() {
        Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select VAR_NAME from REPORT_CACHE_VARS", null);
        while (cur.moveToNext()) {
            System.err.println("cache vars " + cur.getString(0));
        }
        cur.close();
    }

    private boolean checkBlockCondition(String sqlBlock) {
        boolean result = false;

        String params = sqlBlock.substring(12, sqlBlock.indexOf(")@"));
        String[] arrParams = params.split(",");
        String wh = arrParams[1].trim() + " = ?";
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cur = db.query(arrParams[0].trim(), new String[] {arrParams[2].trim()},wh,
                                new String[] {arrParams[3].trim()},null,null,null);
        String value = arrParams[4].trim();
        while (cur.moveToNext()) {
            String curValue = cur.getString(0);
            if ((curValue != null) && (curValue.equals(value))) {
                result = true;
                break;
            }
        }
        cur.close();

        return result;
    }

    private void executeSqlScript(String script, SQLiteDatabase db) {
        Bpower2Logs.Companion.i(ReportsGeneratorTask.class.getSimpleName(), "Script: " + script);
        script = formatSql(script);
        writeReportLog(TAG, "Executing:" + script,false);
        if (script.contains("@PlanCustomersList")) {
            // plan customers list directive is skipped
        } else {
            if (script.contains("DecodeProdInfo")) {
                decodeProdInfo(script, db);
            } else if (script.contains("@CalculatePlanDefExecutionByID")) {
                calculateDpcfById(script);
            } else if (script.contains("@CalculatePlanDefExecution")) {
                calculateCollectiveDpcf(script);
            } else if (script.contains("@ReturnResult")) {
                returnResult(script);
            } else {
                SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL(script);
            }
        }
    }

    private void returnResult(String script) {
        String params = script.substring(script.indexOf("@ReturnResult(") + 14);
        // Removes every )@ in the rest of the statement, not only the closing one.
        params = params.replace(")@", "");
        String[] parts = params.split("\\,");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }

        Cursor c = null;
        try {
            String sql = "select " + parts[2] + " from " + parts[0] + " where " + parts[1] + " = " + parts[3];
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);
            if (c.moveToFirst()) {
                returnResult = c.getString(0);
            }
        } catch (Exception e) {
            writeReportLog(TAG, "returnResult exception " + e.getMessage(), true);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
    }

    private void calculateDpcfById(String script) {
        String params = script.substring(script.indexOf("@CalculatePlanDefExecutionByID(") + 31);
        params = params.replace(")@", "");
        String[] parts = params.split("\\,");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }

        String planDefIdT = null;
        Cursor c = null;
        try {
            String sql = "select " + parts[2] + " from " + parts[0] + " where " + parts[1] + " = " + parts[3];
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);
            if (c.moveToFirst()) {
                planDefIdT = c.getString(0);
            }
        } catch (Exception e) {
            writeReportLog(TAG, "calculateDpcfById exception " + e.getMessage(), true);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    //do nothing
                }
            }
        }

        if (planDefIdT != null) {
            planDefId = planDefIdT;
            String sqlPldData = "select PLD_SLO_TYP, PLD_DATA_OD, PLD_DATA_DO from PLAN_DEF where PLD_ID = ?";
            Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sqlPldData, new String[]{planDefId});
            // If the plan has no PLAN_DEF row, the previous type and dates stay in place for
            // calculateDpcf.
            if (cur.moveToFirst()) {
                pldSloTyp = cur.getString(0);
                dateFrom = cur.getString(1);
                dateTo = cur.getString(2);
            }
            cur.close();
            DPCFDetailsScreen.prepareSubjectsFilters(planDefId);
            calculateDpcf();
            //clear
            CustomersList.getInstance().clearExtraFilters();
        }
    }

    private void calculateCollectiveDpcf(String script) {
        String params = script.substring(script.indexOf("@CalculatePlanDefExecution(") + 27);
        params = params.replace(")@", "");
        String[] parts = params.split("\\,");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        pldSloTyp = parts[3];

        writeReportLog(TAG, "calculateCollectiveDpcf params " + parts[0] + " " + parts[3] + " " + parts[1] + " " + parts[2], false);

        String sqlPldData = "select PLD_ID from PLAN_DEF where PLD_ID_WYKONAWCA=? and PLD_SLO_TYP=? and PLD_DATA_OD=? and PLD_DATA_DO=?";
        Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sqlPldData, new String[]{parts[0], parts[3], parts[1], parts[2]});

        // The current filter is backed up before the loop replaces it per plan and restored
        // afterwards.
        CustomersList.getInstance().backUpFilter();
        while (cur.moveToNext()) {
            planDefId = cur.getString(0);
            CustomersList.getInstance().setActiveListFilter(prepareClientsFiltersForDpcf(planDefId));
            DPCFDetailsScreen.prepareSubjectsFilters(planDefId);
            writeReportLog(TAG, "calculateDpcf for " + planDefId, false);
            calculateDpcf();
        }
        CustomersList.getInstance().applyBackupFilter();

        cur.close();
    }

    /**
     * Replaces $...$ placeholders in one piece of SQL. Most replacements are skipped when their
     * value is null, leaving the placeholder in the text; $VisitReadOnly$, $SynchChar$ and
     * $SemicolChar$ are always replaced. It queries REP on every call, and the costly customer
     * lists are built only when their placeholder occurs.
     */
    private String formatSql(String sql) {
        Timber.i("Formatting SQL");
        String repId;
        if (isAuditedReport) {
            repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
        } else {
            repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        }
        String chId = null;
        // In KOS mode $ChiefID$ gets the persisted rep_id string; otherwise it is left as written.
        if (SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
            chId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        }
        String query = "select REP_LOGIN, REP_IMIE, REP_NAZWISKO from REP where REP_ID = " + repId;
        Bpower2Logs.Companion.i(TAG,String.format("RepID: %s", repId));
        // The row's values are read under the lowercase keys rep_imie and rep_nazwisko; missing
        // values leave the name placeholders untouched.
        Hashtable<String, String> data = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
        for (Map.Entry entry : data.entrySet()) {
            Bpower2Logs.Companion.i(TAG, String.format("ENTRY: %s = %s", entry.getKey(),entry.getValue()));
        }
        String sqlRetVal = sql.replace("$RepID$", repId);

        if (data.get("rep_imie") != null) {
            sqlRetVal = sqlRetVal.replace("$RepFirstName$", data.get("rep_imie"));
        }
        if (data.get("rep_nazwisko") != null) {
            sqlRetVal = sqlRetVal.replace("$RepLastName$", data.get("rep_nazwisko"));
        }

        if (formId != null) sqlRetVal = sqlRetVal.replace("$FormID$", formId);

        if (customerId != null && !customerId.equals("")) sqlRetVal = sqlRetVal.replace("$CustomerID$", customerId);

        // $DateFrom$ and $PlanDefDateFrom$ take the same value, as do the two date-to
        // placeholders.
        if (dateFrom != null) sqlRetVal = sqlRetVal.replace("$DateFrom$", dateFrom).replace("$PlanDefDateFrom$", dateFrom);

        if (dateTo != null) sqlRetVal = sqlRetVal.replace("$DateTo$", dateTo).replace("$PlanDefDateTo$", dateTo);

        if (planDefId != null) sqlRetVal = sqlRetVal.replace("$PlanDefID$", planDefId);

        if (visitId != null) sqlRetVal = sqlRetVal.replace("$VisitID$", visitId);

        if (tax != null) sqlRetVal = sqlRetVal.replace("$CustomerTaxID$", tax);

        // A visit id that is null or not a number falls back to 0 for the previous-visit search;
        // $LastVisitID$ is filled only when a previous visit id other than 0 is found.
        if (customerId != null) {
            int visitIdToSearch = 0;
            try {
                visitIdToSearch = Integer.parseInt(visitId);
            } catch (Exception e) { }
            int lastCustomerVisitId = NewFormFragment.getPreviousVisitId(customerId, visitIdToSearch);
            if (lastCustomerVisitId != 0) sqlRetVal = sqlRetVal.replace("$LastVisitID$", String.valueOf(lastCustomerVisitId));
        }

        if (repoId != null) sqlRetVal = sqlRetVal.replace("$VisitScoreRepoID$", repoId);

        if (chId != null) sqlRetVal = sqlRetVal.replace("$ChiefID$", chId);

        if (isReadOnly) {
            sqlRetVal = sqlRetVal.replace("$VisitReadOnly$", "1");
        } else {
            sqlRetVal = sqlRetVal.replace("$VisitReadOnly$", "0");
        }

        Timber.i("Custormer ID: %s", customerId);

        // The customer-dependent lists below are computed only when their placeholder is present
        // in the text.
        if (customerId != null) {
            if (sqlRetVal.contains("$ContractRepoID$")) {
                String contractRepoId = getCustomerRepo(customerId);
                if (contractRepoId != null) sqlRetVal = sqlRetVal.replace("$ContractRepoID$", contractRepoId);
            }

            if (sqlRetVal.contains("$CustomerRepoList$")) {
                Timber.i("$CustomerRepoList$");
                String repoList = getAllRepos(customerId);
                sqlRetVal = sqlRetVal.replace("$CustomerRepoList$", repoList);
            }

            if (sqlRetVal.contains("$CustomerListingList$")) {
                Timber.i("$CustomerListingList$");
                String listingList = getCustomerShelves(customerId);
                sqlRetVal = sqlRetVal.replace("$CustomerListingList$", listingList);
            }

            if (sqlRetVal.contains("$CustomerWPPList$")) {
                String wppList = CustomWppPreparer.getCustomerWPPList(customerId);
                sqlRetVal = sqlRetVal.replace("$CustomerWPPList$", wppList);
            }


        }

        // getAuditSignatureId gives "0" when no signature exists, so this placeholder is filled
        // whenever it occurs.
        if (sqlRetVal.contains("$FormSignatureDTBID$")) {
            String signatureId = getAuditSignatureId(formDataId);
            sqlRetVal = sqlRetVal.replace("$FormSignatureDTBID$", signatureId);
        }

        if (barcodeProduct != null) {
            sqlRetVal = sqlRetVal.replace("$ProductID$", barcodeProduct.getProductId())
                    .replace("$Barcode$", barcodeProduct.getBarcode());
            if (barcodeProduct.getBatchId() != null) {
                sqlRetVal = sqlRetVal.replace("$BatchID$", barcodeProduct.getBatchId());
            }
        }

        String idToOperate = new PresenceHandler().getIdToOperate();
        if (idToOperate != null) {
            sqlRetVal = sqlRetVal.replace("$WorkDayID$", idToOperate);
        }

        //pass synchronization chars
        sqlRetVal = sqlRetVal.replace("$SynchChar$", SFARuntime.getInstance().getAppContext().getString(R.string.synchronization_data_value_separator))
                .replace("$SemicolChar$",";");

        // Any ';' produced from $SemicolChar$ is added after processSql split the text, so it
        // stays inside one statement.
        return sqlRetVal;
    }

    /**
     * Collects ids of shelves allowed for this customer and the current rep, joined by ", ".
     * Example: ids 4 and 9 give "4, 9"; with no match the result is "0", so the placeholder never
     * becomes an empty string. Each appended id adds at least three characters, so the length test
     * separates empty from non-empty.
     */
    private String getCustomerShelves(String customerId) {
        StringBuilder builder = new StringBuilder();
        for (ProductsShelf shelf : ProductsList.getInstance().getAllShelves()) {

            if ((GroupMembershipUtils.checkAllowedCustomers(customerId, shelf.getEnumKli(), shelf.getZbKli())) &&
                    (GroupMembershipUtils.checkAllowedRep(shelf.getEnumRep(), shelf.getZbRep()))) {
                builder.append(shelf.getId());
                builder.append(", ");
            }
        }

        return builder.length() > 2 ? builder.substring(0, builder.length() - 2) : "0";
    }

    /**
     * Same membership check and output form as getCustomerShelves, over every repository
     * assignment with no date or active filter; a repository matched by several assignment rows
     * appears once per row.
     */
    private static String getAllRepos(String customerId){
        StringBuilder stringBuilder = new StringBuilder();
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP, RTM_ID from REPO_PRZYPISANIE " +
                "join REPOZYTORIUM on RTM_ID = RTP_ID_REPO ",null);
        while (c.moveToNext()) {
            if ((GroupMembershipUtils.checkAllowedCustomers(customerId, c.getInt(0), c.getString(1))) &&
                    (GroupMembershipUtils.checkAllowedRep(c.getInt(2), c.getString(3)))) {
                stringBuilder.append(c.getString(4));
                stringBuilder.append(", ");
            }
        }
        c.close();
        return stringBuilder.length() > 2 ? stringBuilder.substring(0, stringBuilder.length() - 2) : "0";
    }

    /**
     * Returns the id of the newest DANE_TRANS_BLOB row, by DTB_CZAS_UTW, for this form data id and
     * the fixed type value, or "0" if there is none.
     */
    private static String getAuditSignatureId(int formDataId) {
        String returnValue;
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("DANE_TRANS_BLOB", new String[] {"DTB_ID"},
                "DTB_ID_OBIEKT1=? AND DTB_ENUM_TYP=?",
                new String[] {"" + formDataId, "11"},null, null,
                "DTB_CZAS_UTW desc");
        if (c.moveToFirst()) {
            returnValue = c.getString(0);
        } else {
            returnValue = "0";
        }
        c.close();
        return returnValue;
    }

    /**
     * Considers only active assignments valid today, by date('now'), for repositories with
     * RTM_ENUM_TYP 2. The loop overwrites repoId on each match, so the last matching row wins and
     * the query sets no order; null leaves $ContractRepoID$ untouched.
     */
    private static String getCustomerRepo(String customerId) {
        String sql = "select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP, RTM_ID from REPO_PRZYPISANIE " +
                "join REPOZYTORIUM on RTM_ID = RTP_ID_REPO where RTM_ENUM_TYP = 2"
                + " and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now')" +
                " and RTP_AKTYW = 1 and RTM_AKTYW = 1 ";

        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql,null);
        String repoId = null;
        while (c.moveToNext()) {
            if ((GroupMembershipUtils.checkAllowedCustomers(customerId, c.getInt(0), c.getString(1))) &&
                    (GroupMembershipUtils.checkAllowedRep(c.getInt(2), c.getString(3)))) {
                repoId = c.getString(4);
            }
        }
        c.close();

        return repoId;
    }

    private void decodeProdInfo(String script, SQLiteDatabase db) {
        String prodInfoType = null;
        boolean forCustomers = false;
        writeReportLog(TAG, "decodeProdInfo:" + script, false);

        if (script.indexOf("DecodeProdInfoMerchForCustomers") > -1) {
            prodInfoType = RESULTPRODINFO_MERCH;
            forCustomers = true;
            script = script.substring(script.indexOf("@DecodeProdInfoMerchForCustomers") + 33);
            script = script.replace(")@", "");
        } else if (script.indexOf("DecodeProdInfoZSForCustomers") > -1) {
            prodInfoType = RESULTPRODINFO_ZS;
            forCustomers = true;
            script = script.substring(script.indexOf("@DecodeProdInfoZSForCustomers") + 30);
            script = script.replace(")@", "");
        } else if (script.indexOf("DecodeProdInfoDMForCustomers") > -1) {
            prodInfoType = RESULTPRODINFO_DM;
            forCustomers = true;
            script = script.substring(script.indexOf("@DecodeProdInfoDMForCustomers") + 30);
            script = script.replace(")@", "");
        } else if (script.indexOf("DecodeProdInfoMerch") > -1) {
            prodInfoType = RESULTPRODINFO_MERCH;
            script = script.substring(script.indexOf("@DecodeProdInfoMerch") + 21);
            script = script.replace(")@", "");
        } else if (script.indexOf("DecodeProdInfoZS") > -1) {
            prodInfoType = RESULTPRODINFO_ZS;
            script = script.substring(script.indexOf("@DecodeProdInfoZS") + 18);
            script = script.replace(")@", "");
        } else if (script.indexOf("DecodeProdInfoDM") > -1) {
            prodInfoType = RESULTPRODINFO_DM;
            script = script.substring(script.indexOf("@DecodeProdInfoDM") + 18);
            script = script.replace(")@", "");
        }
        if (prodInfoType != null) {
            // Parameters: date from, date to, rep id, form id, then a customer id for Merch with
            // five values, or a document type and optional customer id for ZS and DM with six.
            // Example: two dates, 7, 15, 300 as Merch for customers filters on customer 300; with
            // four values the rep's customers from R1KLI_REP are used instead.
            String[] params = script.split("\\,");
            writeReportLog(TAG, "params len:" + params.length, false);
            params[0] = params[0].trim();
            params[1] = params[1].trim();
            int uinId = Integer.parseInt(params[3].trim());
            String repId = params[2].trim();
            writeReportLog(TAG, "dataFormId:" + uinId, false);
            Vector<SimpleFormItem> formItems = new Vector<>();
            // The form definition read for this id decides the columns of the result table and how
            // each stored value is parsed.
            SimpleFormBuilderTask.buildFormItems(uinId, formItems);
            writeReportLog(TAG, "prodInfoDataForm len:" + formItems.size(), false);
            String sql = makeBuildTableQuery(prodInfoType, formItems);

            try {
                // The result table is rebuilt on every call, so it holds only this call's rows.
                SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL("drop table if exists " + prodInfoType);
                SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL(sql);
                writeReportLog(TAG, "Result table " + prodInfoType + " created", false);

                String sqlSelect = null;
                // These locals shadow the fields of the same name and hold column names for
                // reading the cursor, not values.
                String visitId = null;
                String customerId = null;
                String pimOrder = null;
                String whereValues[] = null;
                if (prodInfoType.equals(RESULTPRODINFO_MERCH)) {
                    visitId = "WIZ_ID";
                    customerId = "WIZ_ID_KLIENT";
                    pimOrder = "PIM_TXT";
                    if (forCustomers) {
                        if (params.length == 5) {
                            sqlSelect = "select *, date(WIZ_DZIEN) as d from PRODINFO_MERCH"
                                    + " left join WIZYTA on PIM_ID_WIZYTA = WIZ_ID"
                                    + " left join UI_NAZWA on PIM_ID_UIN = UIN_ID"
                                    + " where d between ? and ? and WIZ_ID_KLIENT = ? and PIM_ID_UIN = ?"
                                    + " order by PIM_ID_WIZYTA, PIM_NR";
                            whereValues = new String[]{params[0].trim(), params[1].trim(), params[4].trim(), "" + uinId};
                        } else {
                            writeReportLog(TAG, "decode prodinfo for customer 4 param " + params[0].trim() + " " + params[1].trim() + " " + repId + " " + uinId, false);
                            sqlSelect = "select *, date(WIZ_DZIEN) as d from PRODINFO_MERCH"
                                    + " left join WIZYTA on PIM_ID_WIZYTA = WIZ_ID"
                                    + " inner join R1KLI_REP on R1KR_ID_KLIENT = WIZ_ID_KLIENT"
                                    + " left join UI_NAZWA on PIM_ID_UIN = UIN_ID"
                                    + " where d between ? and ?"
                                    + " and R1KR_ID_REP = ? and PIM_ID_UIN = ?"
                                    + " order by PIM_ID_WIZYTA, PIM_NR";
                            whereValues = new String[]{params[0].trim(), params[1].trim(), repId, "" + uinId};
                        }
                    } else {
                        sqlSelect = "select *, date(WIZ_DZIEN) as d from PRODINFO_MERCH"
                                + " left join WIZYTA on PIM_ID_WIZYTA = WIZ_ID"
                                + " left join UI_NAZWA on PIM_ID_UIN = UIN_ID"
                                + " where d between ? and ? and WIZ_ID_REP = ? and PIM_ID_UIN = ?"
                                + " order by PIM_ID_WIZYTA, PIM_NR";

                        whereValues = new String[]{params[0].trim(), params[1].trim(), repId, "" + uinId};
                    }
                } else if (prodInfoType.equals(RESULTPRODINFO_ZS)) {
                    visitId = "ZSP_ID";
                    customerId = "ZSP_ID_KLIENT";
                    pimOrder = "PIZ_TXT";
                    if (forCustomers) {
                        if (params.length == 6) {
                            sqlSelect = "select *, date(ZSP_DATA_WYSTAW) as d from PRODINFO_ZS"
                                    + " left join ZLECENIE_SP on PIZ_ID_ZLECENIE_SP = ZSP_ID"
                                    + " left join UI_NAZWA on PIZ_ID_UIN = UIN_ID"
                                    + " where d between ? and ? and ZSP_ID_KLIENT = ? and PIZ_ID_UIN = ?"
                                    + " and ZSP_SLO_DOK_TYP = ?"
                                    + " order by PIZ_ID_ZLECENIE_SP, PIZ_NR";

                            whereValues = new String[] {params[0].trim(), params[1].trim(), params[5], "" + uinId, params[4]};
                        } else {
                            sqlSelect = "select *, date(ZSP_DATA_WYSTAW) as d from PRODINFO_ZS"
                                    + " left join ZLECENIE_SP on PIZ_ID_ZLECENIE_SP = ZSP_ID"
                                    + " inner join R1KLI_REP on R1KR_ID_KLIENT = ZSP_ID_KLIENT"
                                    + " left join UI_NAZWA on PIZ_ID_UIN = UIN_ID"
                                    + " where d between ? and ? and R1KR_ID_REP = ? and PIZ_ID_UIN = ?"
                                    + " and ZSP_SLO_DOK_TYP = ?"
                                    + " order by PIZ_ID_ZLECENIE_SP, PIZ_NR";
                            whereValues = new String[] {params[0], params[1], repId, "" + uinId, params[4]};
                        }
                    } else {
                        sqlSelect = "select *, date(ZSP_DATA_WYSTAW) as d from PRODINFO_ZS"
                                + " left join ZLECENIE_SP on PIZ_ID_ZLECENIE_SP = ZSP_ID"
                                + " left join UI_NAZWA on PIZ_ID_UIN = UIN_ID"
                                + " where d between ? and ? and ZSP_ID_REP = ? and PIZ_ID_UIN = ?"
                                + " and ZSP_SLO_DOK_TYP = ?"
                                + " order by PIZ_ID_ZLECENIE_SP, PIZ_NR";
                        whereValues = new String[] {params[0], params[1], repId, "" + uinId, params[4]};
                    }
                } else if (prodInfoType.equals(RESULTPRODINFO_DM)) {
                    visitId = "DMG_ID";
                    customerId = "DMG_ID_KLIENT";
                    pimOrder = "PIG_TXT";
                    if (forCustomers) {
                        if (params.length == 6) {
                            sqlSelect = "select *, date(DMG_DATA_WYSTAW) as d from PRODINFO_DM"
                                    + " left join DOKUMENT_MAG on PIG_ID_DOK_MAG = DMG_ID"
                                    + " left join UI_NAZWA on PIG_ID_UIN = UIN_ID"
                                    + " where d between ? and ? and PIG_ID_UIN = ?"
                                    + " and DMG_SLO_DOK_TYP = ? and DMG_ID_KLIENT = ?"
                                    + " order by PIG_ID_DOK_MAG, PIG_NR";
                            whereValues = new String[]{params[0], params[1], "" + uinId, params[4], params[5]};
                        } else {
                            sqlSelect = "select *, date(DMG_DATA_WYSTAW) as d from PRODINFO_DM"
                                    + " left join DOKUMENT_MAG on PIG_ID_DOK_MAG = DMG_ID"
                                    + " inner join R1KLI_REP on R1KR_ID_KLIENT = DMG_ID_KLIENT"
                                    + " left join UI_NAZWA on PIG_ID_UIN = UIN_ID"
                                    + " where d between ? and ? and PIG_ID_UIN = ?"
                                    + " and DMG_SLO_DOK_TYP = ? and R1KR_ID_REP = ?"
                                    + " order by PIG_ID_DOK_MAG, PIG_NR";
                            whereValues = new String[] {params[0], params[1], "" + uinId, params[4], repId};
                        }
                    } else {
                        sqlSelect = "select *, date(DMG_DATA_WYSTAW) as d from PRODINFO_DM"
                                + " left join DOKUMENT_MAG on PIG_ID_DOK_MAG = DMG_ID"
                                + " left join UI_NAZWA on PIG_ID_UIN = UIN_ID"
                                + " where d between ? and ? and (DMG_ID_REP = ? or DMG_ID_REP1 = ?)"
                                + " and PIG_ID_UIN = ?"
                                + " and DMG_SLO_DOK_TYP = ?"
                                + " order by PIG_ID_DOK_MAG, PIG_NR";
                        whereValues = new String[] {params[0], params[1], repId, repId, "" + uinId, params[4]};
                    }
                }
                Cursor c = db.rawQuery(sqlSelect, whereValues);
                try {
                String prevVisId = "";
                String prevCustId = "";
                String prevProdInf = "";
                int type = 0;
                // rows of one document are concatenated and inserted once the document id changes
                while (c.moveToNext() && work) {
                    // Rows arrive ordered by document id, so consecutive rows with the same id
                    // belong together. Example: rows A, A, B: the first two append their text, the
                    // third inserts A with both texts, starts B and, being last, inserts B too. A
                    // one-row result is inserted through the isLast check here. If work turns
                    // false mid-loop, the text gathered for the current document is not inserted.
                    if ((prevVisId.equals("")) || (prevVisId.equals(c.getString(c.getColumnIndex(visitId))))) {
                        prevProdInf += c.getString(c.getColumnIndex(pimOrder));
                        if (c.isLast()) {
                            insertValues(prodInfoType, c.getString(c.getColumnIndex(visitId)), repId,
                                    c.getString(c.getColumnIndex(customerId)), prevProdInf, formItems, c.getInt(c.getColumnIndex("UIN_NUM2")), db);
                        }
                    } else {
                        // The previous document is flushed with the form type of its own last row,
                        // kept in type, before the new document's text starts.
                        insertValues(prodInfoType, prevVisId, repId, prevCustId, prevProdInf, formItems, type, db);
                        prevProdInf = c.getString(c.getColumnIndex(pimOrder));
                        if (c.isLast()) {
                            insertValues(prodInfoType, c.getString(c.getColumnIndex(visitId)), repId,
                                    c.getString(c.getColumnIndex(customerId)), prevProdInf, formItems,
                                    c.getInt(c.getColumnIndex("UIN_NUM2")), db);
                        }
                    }
                    prevCustId = c.getString(c.getColumnIndex(customerId));
                    prevVisId = c.getString(c.getColumnIndex(visitId));
                    type = c.getInt(c.getColumnIndex("UIN_NUM2"));
                }
                } finally {
                    c.close();
                }
            } catch (Exception e) {
                // Any failure while building or filling the table is only logged; processSql still
                // counts the directive as successful.
                writeReportLog(TAG, "Creating result table error:" + e.getMessage(), true);
            }
        } else {
            writeReportLog(TAG, "Unknown PRODINFO type", true);
        }
    }

    /**
     * Builds the create statement: the id columns for the type plus one colN column per form item.
     * Example: Merch with items 3 (integer) and 5 (text) gives create table
     * RESULTPRODINFO_MERCH(VisitID int, RepID int, CustomerID int, ProductID int default 0, col3
     * int, col5 varchar(255)). Every item gets a column, though insertValues fills only fields
     * below 50 or above 97.
     */
    private String makeBuildTableQuery(String buidForProdInfoType, Vector<SimpleFormItem> formItems) {
        String sql = "create table " + buidForProdInfoType + "(";
        if (buidForProdInfoType.equals(RESULTPRODINFO_MERCH)) {
            sql += "VisitID int, RepID int, CustomerID int, ProductID int default 0";
        } else if (buidForProdInfoType.equals(RESULTPRODINFO_ZS)) {
            sql += "SalesDocID int, RepID int, CustomerID int, ProductID int default 0";
        } else if (buidForProdInfoType.equals(RESULTPRODINFO_DM)) {
            sql += "WhsDocID int, RepID int, CustomerID int, ProductID int default 0";
        }

        // column type depends on the form field type code; unknown codes get no declared type
        for (int i =0; i < formItems.size(); i++) {
            sql += ", col" + formItems.get(i).getFieldNum();
            switch (formItems.get(i).getType()) {
                case SimpleFormItem.TYPE_SLOWNIK:
                case SimpleFormItem.TYPE_INTEGER:
                case SimpleFormItem.TYPE_BOOL:
                case SimpleFormItem.TYPE_REJON:
                case SimpleFormItem.TYPE_CHIEF:
                case SimpleFormItem.TYPE_CUSTOMER:
                case SimpleFormItem.TYPE_UOM:
                case SimpleFormItem.TYPE_CENTRALA:
                case SimpleFormItem.TYPE_PLATNIK:
                case SimpleFormItem.TYPE_DOSTAWCA:
                case SimpleFormItem.TYPE_SLOWNIK_MULTI:
                case SimpleFormItem.TYPE_SQL_QUERY:
                    sql += " int";
                    break;
                case SimpleFormItem.TYPE_DEC:
                    sql += " float";
                    break;
                case SimpleFormItem.TYPE_DATE_TIME:
                case SimpleFormItem.TYPE_DATE:
                case SimpleFormItem.TYPE_TIME:
                    sql += " timestamp";
                    break;
                case SimpleFormItem.TYPE_TEXT:
                case SimpleFormItem.TYPE_STATIC_TEXT:
                    sql += " varchar(255)";
                    break;
                case SimpleFormItem.TYPE_LONG_TEXT:
                    sql += " text";
                    break;
                default:
                    break;
            }
        }
        sql += ")";
        return sql;
    }

    /**
     * Parses the concatenated product information with ProdInfoParser into entries per product id
     * and inserts one row per entry, binding every value as an argument. Example: product 55 with
     * two entries yields two rows with the same document, rep and customer ids and ProductID 55. A
     * failing insert is logged and the next row is still tried.
     */
    private void insertValues(String tableName, String visitId, String repId, String customerId, String zawXml,
                              Vector<SimpleFormItem> formItems, int uinType, SQLiteDatabase wdb) {
        String sqlInsert = "insert into " + tableName + "(";
        String sqlWhere = " values(?,?,?";
        List<Object> baseArgs = new ArrayList<>();
        baseArgs.add(visitId);
        baseArgs.add(repId);
        baseArgs.add(customerId);

        switch (tableName) {
            case RESULTPRODINFO_MERCH:
                sqlInsert += "VisitID, RepID, CustomerID, ProductID";
                break;
            case RESULTPRODINFO_ZS:
                sqlInsert += "SalesDocID, RepID, CustomerID, ProductID";
                break;
            case RESULTPRODINFO_DM:
                sqlInsert += "WhsDocID, RepID, CustomerID, ProductID";
                break;
        }

        StringBuilder builder = new StringBuilder(zawXml);
        Map<String, Vector<Hashtable<Integer, String>>> hash = ProdInfoParser.changeProdInfoDataToReadableForm(builder, uinType, formItems);

        for (String prodId : hash.keySet()) {
            Vector<Hashtable<Integer, String>> v = hash.get(prodId);
            for (int i = 0; i < v.size(); i++) {
                String currSqlInsert = sqlInsert;
                String currSqlWhere = sqlWhere + ", ?";
                List<Object> args = new ArrayList<>(baseArgs);
                args.add(prodId);
                Hashtable<Integer, String> pairs = v.get(i);
                for (int j = 0; j < formItems.size(); j++) {
                    // Fields 50 to 97 inclusive get no value here and stay null in the result
                    // table.
                    if ((formItems.get(j).getFieldNum() < 50) || (formItems.get(j).getFieldNum() > 97)) {
                        currSqlInsert += ", col" + formItems.get(j).getFieldNum();
                        String val = pairs.get(formItems.get(j).getFieldNum());
                        // numeric field types are written unquoted, empty values as 0
                        switch (formItems.get(j).getType()) {
                            case SimpleFormItem.TYPE_SLOWNIK:
                            case SimpleFormItem.TYPE_INTEGER:
                            case SimpleFormItem.TYPE_BOOL:
                            case SimpleFormItem.TYPE_DATE_TIME:
                            case SimpleFormItem.TYPE_REJON:
                            case SimpleFormItem.TYPE_DATE:
                            case SimpleFormItem.TYPE_TIME:
                            case SimpleFormItem.TYPE_DEC:
                            case SimpleFormItem.TYPE_CHIEF:
                            case SimpleFormItem.TYPE_CUSTOMER:
                            case SimpleFormItem.TYPE_UOM:
                            case SimpleFormItem.TYPE_CENTRALA:
                            case SimpleFormItem.TYPE_PLATNIK:
                            case SimpleFormItem.TYPE_DOSTAWCA:
                            case SimpleFormItem.TYPE_SLOWNIK_MULTI:
                            case SimpleFormItem.TYPE_SQL_QUERY:
                                if (val.equals("")) {
                                    val = "0";
                                }
                                currSqlWhere += ", ?";
                                args.add(val);
                                break;
                            default:
                                currSqlWhere += ", ?";
                                args.add(val);
                                break;
                        }
                    }
                }

                currSqlInsert += ")";
                currSqlWhere += ")";
                try {
                    SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL(currSqlInsert + currSqlWhere, args.toArray());
                } catch (Exception e) {
                    writeReportLog(TAG, "Error executing sql:" + currSqlInsert + currSqlWhere, true);
                }
            }
        }
    }

    public interface ReportsGeneratorTaskListener {
		void reportGenerated(String reportName, String table, int result, String returnValue);
		void reportGenerationCancelled();
	}

    /**
     * Must be set before execute, as startMeasurement reads it when the background work starts.
     */
    public void setSfaDialogId(Integer sfaDialogId) {
        this.sfaDialogId = sfaDialogId;
    }

    public Integer getSfaDialogId() {
        return sfaDialogId;
    }

    /**
     * Read by formatSql for $VisitReadOnly$, so it must be set before execute.
     */
    public void setIsReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    /**
     * Defaults to true; false makes both rep id lookups use the persisted rep_id string.
     */
    public void setIsAuditedReport(boolean audited) {
        isAuditedReport = audited;
    }

    /**
     * A run through prepareReport replaces this with the found report's form id.
     */
    public void setFormId(String formId) { this.formId = formId; }

    /**
     * Used only for $FormSignatureDTBID$ through getAuditSignatureId.
     */
    public void setFormDataId(int formDataId) {
        this.formDataId = formDataId;
    }

    /**
     * Writes one line: a MM-dd HH:mm:ss.SSS timestamp, then \E after a space for errors or \D for
     * others, the tag, a colon and the message. Every line goes to the main log file; error lines
     * also go to the error file and Bpower2Logs.e, others to Bpower2Logs.i. Each call opens and
     * closes the files, and write failures are ignored.
     */
    public static void writeReportLog(String tag, String message, boolean err) {
        StringBuilder log = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        log.append(sdf.format(new Date()));

        if (err) {
            log.append(" \\E");
        } else {
            log.append("\\D");
        }
        log.append(tag);
        log.append(':');
        log.append(message);

        PrintWriter sqlLogPrintWriter = null;
        try {
            sqlLogPrintWriter = new PrintWriter(SFARuntime.getInstance().getAppContext().openFileOutput(SQL_LOG_FILENAME,
                    Context.MODE_APPEND));
            sqlLogPrintWriter.println(log.toString());
        } catch (Exception e) {
        } finally {
            if (sqlLogPrintWriter != null) {
                try {
                    sqlLogPrintWriter.close();
                } catch (Exception e) {
                }
            }
        }
        if (err) {
            Bpower2Logs.Companion.e(tag, message);

            PrintWriter sqlErrorPrintWriter = null;
            try {
                sqlErrorPrintWriter = new PrintWriter(SFARuntime.getInstance().getAppContext().openFileOutput(SQL_ERROR_LOG_FILENAME,
                        Context.MODE_APPEND));
                sqlErrorPrintWriter.println(log.toString());
            } catch (Exception e) {
            } finally {
                if (sqlErrorPrintWriter != null) {
                    try {
                        sqlErrorPrintWriter.close();
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            Bpower2Logs.Companion.i(tag, message);
        }
    }

    /**
     * Deletes both log files from the app's files directory; the delete results are ignored, so a
     * missing file causes no error.
     */
    public static void clearSqlLogFile() {
        File f = new File(SFARuntime.getInstance().getAppContext().getFilesDir(), SQL_LOG_FILENAME);
        f.delete();
        f = new File(SFARuntime.getInstance().getAppContext().getFilesDir(), SQL_ERROR_LOG_FILENAME);
        f.delete();
    }

    /**
     * Set before execute; formatSql reads it for the barcode placeholders.
     */
    public void setBarcodeProduct(BarcodeProduct barcodeProduct) {
        this.barcodeProduct = barcodeProduct;
    }

    /**
     * Starts a REPORT_GENERATE trace tagged through PMT_NUM2 with the dialog id, then another with
     * the report id when one is given; with both present the field keeps the report trace, which
     * stopMeasurement finishes.
     */
    private void startMeasurement(String reportId) {
        if (sfaDialogId != null) {
            Timber.tag("DEBUG_TAG").d("Measurement for dialog %s", sfaDialogId);
            Map<String, Object> params = new HashMap<>();
            params.put("PMT_NUM2", sfaDialogId);
            trace = SfaPerformanceMonitor.getInstance().getTrace(Traces.REPORT_GENERATE, params, false);
            trace.start();
        }
        if (reportId != null && !reportId.isEmpty()) {
            Timber.tag("DEBUG_TAG").d("Measurement for report %s", reportId);
            Map<String, Object> params = new HashMap<>();
            params.put("PMT_NUM2", reportId);
            trace = SfaPerformanceMonitor.getInstance().getTrace(Traces.REPORT_GENERATE, params, false);
            trace.start();
        }
    }

    /**
     * Nothing to finish when no trace was started.
     */
    private void stopMeasurement() {
        if (trace != null) {
            Timber.tag("DEBUG_TAG").d("Finishing measurement");
            trace.finish(false);
        }
    }

}
