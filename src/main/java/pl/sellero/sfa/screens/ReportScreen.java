/*
 * Lets the user pick a report, asks for the dates it needs, runs it with ReportsGeneratorTask and
 * shows the resulting HTML in a WebView. onCreate copies the intent extras into fields. On the
 * first onStart, one of several paths is chosen: saved HTML, a report run at once for the current
 * month, a pregenerated table, a report type given in the intent, or lists read from SQLite by
 * ReadReportsTask. Report lists live in reportsHash, keyed by group id, with reportGroupsIds and
 * reportGroupsNames as parallel vectors that selectedGroup indexes. reportPreGeneration opens the
 * date dialog matching the report type and then calls generateReport, whose task reports back
 * through reportGenerated. That callback either returns a form-check result or renders the table
 * through prepareHtml, which inlines graphs and images.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.net.util.Base64;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.EditUserForm;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.ReportDataSingleton;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.SpecifyFormOpener;
import pl.sellero.sfa.functions.UrlParser;
import pl.sellero.sfa.functions.WebReportDataPreparer;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.system.DatePickerStyler;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.ReportGraphCreator;
import pl.sellero.sfa.system.ReportImage;
import pl.sellero.sfa.system.ReportProgressTimer;
import pl.sellero.sfa.system.ReportsGeneratorTask;
import pl.sellero.sfa.system.SpreadSheetGeneratorTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Acts as the listener of its own ReportsGeneratorTask runs. All dialogs and tasks share the
 * report selection fields declared near the end: reportId, reportType, repoId, dateFrom and
 * dateTo.
 */
public class ReportScreen extends BaseActivity implements ReportsGeneratorTask.ReportsGeneratorTaskListener {

    /**
     * Intent extra naming the database table of a report that is already generated; it is read
     * only in SHOW_PREGENERATED_REPORT mode and passed straight to showReport.
     */
    public static final String PREGENERATED_REPORT_TABLE_NAME = "pregenerated_report_table_name";

    /**
     * Intent extra; when true, showReport records the time of the last successful generation in
     * persistence.
     */
    public static final String IS_BAR_PROGRESS_REPORT = "is_bar_progress_report";
    /**
     * Kept in a field so that onDestroy can dismiss the choose dialog last built by
     * showReportChooseDialog; each call of that method replaces it.
     */
    private Dialog mainReportsDialog;


    /**
     * Reads the report lists off the UI thread, then picks the next step in onPostExecute on the
     * UI thread. Rows are String arrays {id, name, type} for general reports, and {id, name, type,
     * repository id} for visit and form reports.
     */
    private class ReadReportsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // New containers on every run, so a re-read after the group dialog is cancelled starts
            // from empty lists rather than appending to old ones.
            reportGroupsNames = new Vector<>();
            reportGroupsIds = new Vector<>();
            reportsHash = new Hashtable<>();
            // Visit and form modes both go through getVisitReports, with repository type "3" or
            // "5", and put the result under the single key "0". That makes reportsHash.get("0")
            // non-null in onPostExecute.
            if (mode == GENERAL_REPORT_MODE) {
                getGeneralReports();
            } else if (mode == VISIT_REPORT_MODE) {
                reportsHash.put("0", getVisitReports("3"));
            } else if (mode == FORM_REPORT_MODE) {
                reportsHash.put("0", getVisitReports("5"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The caller shows progressDialog before calling execute, so it is always set here.
            progressDialog.dismiss();

            // Customer reports always sit in the single group "0", so the group choice is skipped
            // when that group exists.
            if (isCustomerReport && !reportGroupsIds.isEmpty()) {
                selectedGroup = 0;
            }
            // General mode opens the group or report chooser; with selectedGroup already 0 for
            // customer reports, that chooser starts at the report level.
            if (mode == GENERAL_REPORT_MODE) {
                showReportChooseDialog();
            } else if (mode == VISIT_REPORT_MODE) {
                // A single visit report is started without asking. Its type and repository id come
                // from row indexes 2 and 3.
                if (reportsHash.get("0").size() == 1) {
                    Vector<String[]> reports = reportsHash.get("0");
                    reportId = reports.get(0)[0];
                    reportType = Integer.parseInt(reports.get(0)[2]);
                    repoId = reports.get(0)[3];
                    reportPreGeneration();
                } else {
                    showVisitReportsDialog();
                }
            } else if (mode == FORM_REPORT_MODE) {
                // Form mode takes the first report from the list, if there is one, without showing
                // any dialog.
                MonitoringHeaderScreen.finishFormSavingTrace();
                if (reportsHash.get("0").size() > 0) {
                    reportId = reportsHash.get("0").get(0)[0];
                    reportType = Integer.parseInt(reportsHash.get("0").get(0)[2]);
                    reportPreGeneration();
                } else {
                    // With no report to run, the caller still gets RESULT_OK, and
                    // FORM_REPORT_MSG_SHOW 0 tells it there is no message to show.
                    Intent finishActivity = new Intent();
                    finishActivity.putExtra(FORM_REPORT_MSG_SHOW, 0);
                    ReportScreen.this.setResult(RESULT_OK, finishActivity);
                    ReportScreen.this.finish();
                }
            }
        }

        /**
         * Runs reportsSQL once for each group row. Rows that pass checkAllowedRep, and for
         * customer reports also checkAllowedCustomers, are kept. Customer mode merges every
         * group's reports into one vector under "0", with one group entry named after the first
         * group row. Other modes add only groups with at least one allowed report, so index i of
         * reportGroupsIds and reportGroupsNames always refers to the same group.
         */
        private void getGeneralReports() {
            String reportGroupsSql;

            // A validity bound that is SQL null or the text 'null' counts as open. The other
            // bounds are compared as text with SQLite's date('now'), which is in yyyy-MM-dd form.
            String reportsSQL = "select UIR_ID, UIR_NAZWA, UIR_RODZAJ, URP_ENUM_KLI, URP_ID_ZB_KLI, URP_ENUM_REP, URP_ID_ZB_REP " +
                    " from UI_RAPORT join UI_RAPORTPRZYPISANIE on URP_ID_UIR = UIR_ID where UIR_ID_GRUPA = ? and UIR_AKTYW = 1 " +
                    " and URP_AKTYW = 1 and (URP_WAZNE_OD is null or URP_WAZNE_OD like 'null' or URP_WAZNE_OD <= date('now')) and " +
                    " (URP_WAZNE_DO is null or URP_WAZNE_DO like 'null' or URP_WAZNE_DO >= date('now')) ";

            // Customer reports use placement 2 and the groups with UIG_SORT -1; all other reports
            // use placement 1 and the groups with UIG_SORT 0 or more.
            if (isCustomerReport) {
                reportsSQL += "and URP_ENUM_MIEJSCE = 2 ";
                reportGroupsSql = "select * from UI_RAPORTGRUPY where UIG_SORT = -1 order by UIG_SORT";
            } else {
                reportsSQL += "and URP_ENUM_MIEJSCE = 1 ";
                reportGroupsSql = "select * from UI_RAPORTGRUPY where UIG_SORT >= 0 order by UIG_SORT";
            }
            reportsSQL += "order by UIR_SORT";
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(reportGroupsSql, null);
            while (cursor.moveToNext()) {
                String groupId = cursor.getString(cursor.getColumnIndex("UIG_ID"));
                Vector<String[]> reportsVector = new Vector<>();
                if (isCustomerReport) {
                    // The first group creates the shared vector and later groups reuse it, so
                    // every customer report ends up in one list.
                    if (reportsHash.get("0") == null) {
                        reportsHash.put("0", reportsVector);
                    } else {
                        reportsVector = reportsHash.get("0");
                    }

                    if (reportGroupsIds.size() == 0) {
                        reportGroupsIds.add("0");
                        reportGroupsNames.add(cursor.getString(cursor.getColumnIndex("UIG_NAZWA")));
                    }
                }


                Cursor cursor1 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(reportsSQL, new String[] {groupId});
                while (cursor1.moveToNext()) {
                    // Column indexes follow the select list: 5 and 6 are URP_ENUM_REP and
                    // URP_ID_ZB_REP; 3 and 4 are URP_ENUM_KLI and URP_ID_ZB_KLI.
                    if (GroupMembershipUtils.checkAllowedRep(cursor1.getInt(5), cursor1.getString(6))) {
                        if (!isCustomerReport || GroupMembershipUtils.checkAllowedCustomers(customerId, cursor1.getInt(3), cursor1.getString(4))) {
                            // Keeps UIR_ID, UIR_NAZWA and UIR_RODZAJ; the third value is later
                            // parsed with Integer.parseInt as the report type.
                            reportsVector.add(new String[] {cursor1.getString(0), cursor1.getString(1), cursor1.getString(2)});
                        }
                    }
                }
                cursor1.close();

                // In customer mode the vector is already stored under "0", so nothing is added per
                // group here.
                if (reportsVector.size() > 0 && !isCustomerReport) {
                    reportGroupsIds.add(groupId);
                    reportGroupsNames.add(cursor.getString(cursor.getColumnIndex("UIG_NAZWA")));
                    reportsHash.put(groupId, reportsVector);
                }
            }
            cursor.close();
        }
    }

    /**
     * Intercepts link navigation in the report page and returns true, so the WebView itself never
     * follows a link. Only the last branch loads the URL, explicitly.
     */
    private class ReportWebviewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // When the screen was opened with saved HTML, any link just reloads that HTML instead
            // of navigating.
            if (isPossibleToLoadSavedHtmlResult()) {
                loadSavedHtmlResult();
            } else if (url.indexOf(OPEN_REPORT_OVERWRITE_URL + "(") >= 0) {
                int startIndex = url.indexOf(OPEN_REPORT_OVERWRITE_URL + "(");
                url = url.substring(startIndex + 20);
                String param = url.substring(0, url.indexOf(")"));

                // Opens a fresh ReportScreen for that id; SHOW_REPORT_ON_START_MODE runs it for
                // the current calendar month.
                Intent intent = new Intent(screen, ReportScreen.class);
                intent.putExtra(ReportScreen.REPORT_ID, param);
                intent.putExtra(ReportScreen.REPORT_MODE, ReportScreen.SHOW_REPORT_ON_START_MODE);
                screen.startActivity(intent);
            } else if (hasParameters(url)) {
                PresenceHandler presenceHandler = new PresenceHandler();
                if (presenceHandler.isWorkDayRegistered(ReportScreen.this)) {
                    UrlParser urlParser = new UrlParser(url);

                    EditUserForm urlParamsObject = urlParser.getEditUserForm(EDIT_USER_FORM_OVERWRITE_URL);
                    // Runs the link's SQL script, built by getSqlList, through a separate task.
                    // Its listener, not this activity, gets the callback and opens the form.
                    ReportsGeneratorTask reportsGeneratorTask = new ReportsGeneratorTask(new SqlListener(urlParamsObject), 5, getSqlList(urlParamsObject));
                    reportsGeneratorTask.execute();
                }
            } else {
                webView.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Listener for the edit-form script run. Whatever result the task reports, it opens
     * NewFormActivity for the form id from the link, with the current work day id as the visit id.
     * Cancellation does nothing.
     */
    private class SqlListener implements ReportsGeneratorTask.ReportsGeneratorTaskListener {
        private EditUserForm editUserForm;

        public SqlListener(EditUserForm editUserForm) {
            this.editUserForm = editUserForm;
        }

        @Override
        public void reportGenerated(String reportId, String tableName, int result, String reportName) {
            PresenceHandler presenceHandler = new PresenceHandler();
            // Starts empty and gets the work day id only if a work day is registered at the moment
            // the script finishes.
            String workdayId = "";
            if (presenceHandler.isWorkDayRegistered(ReportScreen.this)) {
                workdayId = presenceHandler.getIdToOperate();
            }

            Intent intent = new Intent(getApplicationContext(), NewFormActivity.class);

            intent.putExtra("sfa_new_form_fragemnt_form_id", Integer.parseInt(editUserForm.getFormId()));
            intent.putExtra("sfa_new_form_fragemnt_visit_id", Integer.parseInt(workdayId));
            intent.putExtra("new_form_fragment_form_location_enum", 1);
            intent.putExtra("is_from_report_screen", true);

            startActivity(intent);
        }

        @Override
        public void reportGenerationCancelled() { }
    }

    /**
     * Only reads the intent extras and sets up views; all loading and generation waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before startMeasurement because the trace records the report id.
        reportId = getIntent().getStringExtra(REPORT_ID);

        if (Boolean.valueOf(getIntent().getBooleanExtra(EXECUTE_PERFORMANCE_MONITORING, Boolean.FALSE))) {
            startMeasurement();
        }

        setContentView(R.layout.report);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);

        webView = (WebView) findViewById(R.id.reportWebView);

        // Zoom is enabled so that wide report tables can be read on a small screen.
        WebSettings settings = webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        // Installed before anything loads so that every link in report HTML passes through
        // ReportWebviewClient.
        webView.setWebViewClient(new ReportWebviewClient());
        isCustomerReport = getIntent().getBooleanExtra(CUSTOMER_REPORT, false);
        customerId = getIntent().getStringExtra(CUSTOMER_ID);
        // With no mode extra, the screen behaves as the general report browser.
        mode = getIntent().getIntExtra(REPORT_MODE, GENERAL_REPORT_MODE);
        Bpower2Logs.Companion.d(TAG, "MODE: " + mode);

        visitId = getIntent().getIntExtra(VISIT_ID, 0);
        filterVisitReports = getIntent().getBooleanExtra(VISIT_REPORT_FILTER_REPORTS, false);
        isReadOnly = getIntent().getBooleanExtra(VISIT_REPORT_READ_ONLY, false);
        // formId and isNewForm matter only when visit reports are filtered; otherwise formId stays
        // 0 and generateReport does not pass it to the task.
        if (filterVisitReports) {
            formId = getIntent().getIntExtra(VISIT_REPORT_FORM_ID, 0);
            isNewForm = getIntent().getBooleanExtra(VISIT_REPORT_IS_NEW_FORM, false);
        }
        // Defaults to true when the extra is missing.
        isAuditedReport = getIntent().getBooleanExtra(REPORT_OF_AUDITED_REP, true);
        isbarReport = getIntent().getBooleanExtra(IS_BAR_PROGRESS_REPORT, false);
        formDataId = getIntent().getIntExtra(FORM_DATA_ID, 0);
        isDataFromBlueShark = getIntent().getBooleanExtra(IS_DATA_FORM_BLUE_SHARK, false);
        showSummaryClick = getIntent().getBooleanExtra(SHOW_SUMMARY_CLICK, false);
        subRepBar = findViewById(R.id.sub_rep_bar);
    }

    /**
     * Tags the trace with the report id under PMT_NUM2; onDestroy finishes the trace through
     * stopMeasurement.
     */
    private void startMeasurement() {
        Bpower2Logs.Companion.i(ReportScreen.class.getSimpleName(), "Starting perf measure");
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("PMT_NUM2", reportId);

        trace = getTrace(Traces.REPORT_SCREEN, hashMap, false);
        trace.start();
    }

    private void stopMeasurement() {
        if (trace != null) {
            Bpower2Logs.Companion.i(ReportScreen.class.getSimpleName(), "Stopping perf measure");
            trace.finish(false);
        }
    }

    /**
     * The subtitle bar is redrawn on every start, but firstStart limits the loading below to the
     * first start. Coming back from another activity therefore keeps the shown report. The order
     * of checks matters: saved HTML wins over every mode.
     */
    @Override
    protected void onStart() {
        super.onStart();
        drawSubtitleBar();

        Bpower2Logs.Companion.i(ReportScreen.class.getSimpleName(), "Report show mode: " + mode);

        if (firstStart) {
            firstStart = false;
            if (isPossibleToLoadSavedHtmlResult()) {
                loadSavedHtmlResult();
            } else if (mode == SHOW_REPORT_ON_START_MODE) {
                // Covers the current calendar month: day 1 to the month's last day. In a 30-day
                // month that gives day 01 and day 30, both in yyyy-MM-dd form.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DATE, 1);
                dateFrom = simpleDateFormat.format(cal.getTime());

                cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
                dateTo = simpleDateFormat.format(cal.getTime());

                generateReport();
            } else if (mode == SHOW_PREGENERATED_REPORT) {
                showReport(getIntent().getStringExtra(PREGENERATED_REPORT_TABLE_NAME));
            } else if (getIntent().hasExtra(REPORT_TYPE)) {
                // a report chosen in ReportsDialog
                reportType = getIntent().getIntExtra(REPORT_TYPE, 0);
                // reportId came from onCreate; reportPreGeneration finishes the screen if it is
                // null or empty.
                reportName = getIntent().getStringExtra("report_name");
                reportPreGeneration();
            } else {
                // Fallback path: load the report lists; ReadReportsTask dismisses this progress
                // dialog when it is done.
                progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
                new ReadReportsTask().execute();
            }
        }
    }

    /**
     * Finishes the performance trace and dismisses the chooser, so no dialog outlives the
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopMeasurement();
        if (mainReportsDialog != null) mainReportsDialog.dismiss();
    }

    private void drawSubtitleBar(){
        SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reports_menu, menu);
        return true;
    }

    /**
     * The show-form item is visible only when saved HTML came in. The graph item is only ever
     * switched on here, once graph data exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

	    MenuItem menuItemForm = menu.findItem(R.id.show_form_item);
        menuItemForm.setVisible(isPossibleToLoadSavedHtmlResult());
        if (reportGraphData != null && reportGraphData.size() > 0) {
            MenuItem menuItemGraph = menu.findItem(R.id.show_report_graph_item);
            menuItemGraph.setVisible(true);
        }
        return true;
    }

    /**
     * Export works only after showReport has set resultHtml. Show-form behaves like Back. Graphs
     * get a chooser only when there is more than one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.export_report_item) {
            if (resultHtml != null) {
                SpreadSheetGeneratorTask spreadSheetGeneratorTask = new SpreadSheetGeneratorTask(this);
                spreadSheetGeneratorTask.execute(resultHtml, reportName);
            }
        } else if (itemId == R.id.show_form_item) {
            onBackPressed();
        } else if (itemId == R.id.show_report_graph_item) {
            if (reportGraphData.size() > 1) {
                buildGraphChooseDlg();
            } else {
                startGraphActivity(0);
            }
        }
        return true;
    }

    /**
     * Lists the graph titles, taken from index 2 of each graph row, and opens the graph the user
     * picks; the dialog's index equals the row index.
     */
    public void buildGraphChooseDlg() {
        String title = getString(R.string.choose_dialog_label);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        final String [] graphTitles = new String[reportGraphData.size()];
        for (int i = 0; i < reportGraphData.size(); i++){
            graphTitles[i] = reportGraphData.get(i)[2];
        }
        builder.setSingleChoiceItems(graphTitles, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int item) {
                dialogInterface.dismiss();
                startGraphActivity(item);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Passes the whole graph row array and the current report id to ReportGraph.
     */
    private void startGraphActivity(int i) {
        Intent intent = new Intent(this, ReportGraph.class);
        intent.putExtra("report_graph_data_array", reportGraphData.get(i));
        intent.putExtra(REPORT_ID, reportId);
        startActivity(intent);
    }

    @SuppressWarnings("unused")
	private void saveCsvFile(String html) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        File folder = new File(Environment.getExternalStorageDirectory() + "/SFA/reports");
        if (!folder.exists()) {
            folder.mkdir();
        }
        
        String file = folder.getAbsolutePath() + "/" + format.format(new Date()) + ".csv";
        
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(html);

        } catch (Exception ex) {
            ReportsGeneratorTask.writeReportLog(TAG, "saveCsvFile ex " + ex.getMessage(), true);
            
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (Exception ex) {
                /* ignore */
            }
        }
    }

    /**
     * Checked in priority order. First, open the specify form if SpecifyFormOpener allows it.
     * Second, in general mode with lists loaded, reopen the chooser at the current group level.
     * Otherwise, close the screen.
     */
    @Override
    public void onBackPressed() {

        final SpecifyFormOpener specifyFormOpener = new SpecifyFormOpener(this, isDataFromBlueShark, formDataId, customerId);

        if (specifyFormOpener.isPossibleToOpenSpecifyForm()) {
            openSpecifyForm(specifyFormOpener);

        } else if (mode == GENERAL_REPORT_MODE && reportsHash != null) {
            showReportChooseDialog();
        } else {
            finish();
        }
    }

    /**
     * Both registry flags default to 0. showSummaryClick picks which flag applies: manual when
     * true, auto when false. Only a value of 1 for that flow asks for confirmation before opening
     * the form.
     */
    private void openSpecifyForm(SpecifyFormOpener specifyFormOpener) {
        boolean isConfirmOnReportManualFlow = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_next_form_confirm_on_report_man",
                0) == 1;

        boolean isConfirmOnReportAutoFlow = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_next_form_confirm_on_report_auto",
                0) == 1;

        if (showSummaryClick && isConfirmOnReportManualFlow) {
            showOpenSpecifyFormAlertDialog(specifyFormOpener);

        } else if (!showSummaryClick && isConfirmOnReportAutoFlow) {
            showOpenSpecifyFormAlertDialog(specifyFormOpener);

        } else {
            specifyFormOpener.openSpecifyForm();
        }
    }

    /**
     * Yes opens the specify form; No closes the report screen instead.
     */
    private void showOpenSpecifyFormAlertDialog(SpecifyFormOpener specifyFormOpener) {
        new AlertDialog.Builder(ReportScreen.this)
                .setMessage(getString(R.string.is_correct_the_availability))
                .setPositiveButton(getString(R.string.dialog_button_yes), (dialog, i) ->specifyFormOpener.openSpecifyForm())
                .setNegativeButton(getString(R.string.dialog_button_no), (dialog, i) -> finish()).show();
    }

    /**
     * Saved HTML short-circuits generation. While a bar report is still executing, a warning is
     * shown and its button finishes the screen. Otherwise the SQL log is cleared and the task is
     * configured and started. dateFrom and dateTo stay null for type 0 reports unless an earlier
     * dialog set them.
     */
    private void generateReport() {
        if (isPossibleToLoadSavedHtmlResult()) {
            loadSavedHtmlResult();
        } else if (ReportProgressTimer.getInstance().isBarReportExecuting()) {
            String msg;
            if (mode == SHOW_REPORT_ON_START_MODE)
                msg = getString(R.string.bar_report_executing_warning);
            else
                msg = getString(R.string.bar_report_executing_warning_2);
            DialogFactory.getAlertDialog(this, msg, 1, new DialogFactoryListener() {
                @Override
                public void dialogButtonPressed(int dialogType, int buttonType) {
                    screen.finish();
                }
            }).show();
        } else {
            // Dismissed by reportGenerated or reportGenerationCancelled.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
            ReportsGeneratorTask.clearSqlLogFile();
            ReportsGeneratorTask.writeReportLog(TAG, "dateFrom:" + dateFrom + " dateTo:" + dateTo, false);
            reportsGeneratorTask = new ReportsGeneratorTask(this);
            reportsGeneratorTask.setIsReadOnly(isReadOnly);
            reportsGeneratorTask.setIsAuditedReport(isAuditedReport);
            reportsGeneratorTask.setFormDataId(formDataId);
            // A formId of 0 means no form filter, so the task keeps its own default.
            if (formId != 0) {
                reportsGeneratorTask.setFormId("" + formId);
            }

            // Task arguments in order: report id, date range, customer id, two nulls, visit id as
            // text, and repository id ("" unless a visit report set it).
            reportsGeneratorTask.execute(reportId, dateFrom, dateTo, customerId, null, null, String.valueOf(visitId), repoId);
        }
    }

    /**
     * Maps the report type to its date input: 0 needs none, 1 one date, 2 a range, 3 a range whose
     * end is preset to the last day of the month. A missing id closes the screen; any other type
     * is only logged and the screen stays as it is.
     */
    private void reportPreGeneration() {
        Bpower2Logs.Companion.d(TAG, "Report id: " + reportId + ", reportType:" + reportType);
        if (reportId == null || reportId.equals("")) {
            finish();
        } else {
            if (reportType == 0) {
                generateReport();
            } else if (reportType == 1) {
                showOneDateChooseDialog();
            } else if (reportType == 2) {
                showRangeChooseDialog(false);
            } else if (reportType == 3) {
                showRangeChooseDialog(true);
            } else {
                ReportsGeneratorTask.writeReportLog(TAG, "Report type not supported", true);
            }
        }
    }

    /**
     * One-level chooser over the "0" list. Picking a row sets id, type and repository id from
     * indexes 0, 2 and 3; cancelling closes the screen.
     */
    private void showVisitReportsDialog() {
        String title = getString(R.string.reports_dialog_title);
        final Vector<String[]> reportsVector = reportsHash.get("0");
        final CharSequence[] reportsNames = new CharSequence[reportsVector.size()];

        for (int i = 0; i < reportsVector.size(); i++) {
            reportsNames[i] = reportsVector.get(i)[1];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setSingleChoiceItems(reportsNames, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                reportId = reportsVector.get(id)[0];
                reportType = Integer.parseInt(reportsVector.get(id)[2]);
                repoId = reportsVector.get(id)[3];
                dialog.dismiss();
                reportPreGeneration();
            }
        });
        AlertDialog alert = builder.create();

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                screen.finish();
            }
        });

        alert.show();
    }

    /**
     * Two-level chooser. With selectedGroup at -1 it lists groups; otherwise it lists that group's
     * reports. Slot 0 is always the leave item, so every list is shifted by one and the click
     * index is decremented. Picking the second row of the group list, id 1, selects group 0 and
     * rebuilds the dialog one level down.
     */
    private void showReportChooseDialog() {
        String title;
        final CharSequence[] reportsNames;
        if (selectedGroup == -1) {
            title = getString(R.string.reports_group_dialog_title);
            reportsNames = new CharSequence[reportGroupsNames.size() + 1];
            for (int i = 0; i < reportGroupsNames.size(); i++) {
                reportsNames[i + 1] = reportGroupsNames.get(i);
            }
        } else {
            title = getString(R.string.reports_dialog_title);
            Vector<String[]> reportsVector = reportsHash.get(reportGroupsIds.get(selectedGroup));
            reportsNames = new CharSequence[reportsVector.size() + 1];
            for (int i = 0; i < reportsVector.size(); i++) {
                reportsNames[i + 1] = reportsVector.get(i)[1];
            }
        }
        if (isCustomerReport) {
            reportsNames[0] = getString(R.string.go_to_customer_screen);
        } else {
            reportsNames[0] = getString(R.string.go_to_main_screen);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setSingleChoiceItems(reportsNames, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Bpower2Logs.Companion.d(TAG, "Which: " + id);
                        if (id == 0) {
                            screen.finish();
                        } else {
                            id--;
                            if (selectedGroup == -1) {
                                // The report-level dialog is built and stored in mainReportsDialog
                                // before this one is dismissed.
                                selectedGroup = id;
                                showReportChooseDialog();
                                dialog.dismiss();
                            } else {
                                // reportName is set before generation because export and the log
                                // use it.
                                reportName = reportsHash.get(reportGroupsIds.get(selectedGroup)).get(id)[1];
                                ReportsGeneratorTask.writeReportLog(TAG, "selected report name:" + reportName, false);
                                reportId = reportsHash.get(reportGroupsIds.get(selectedGroup)).get(id)[0];
                                reportType = Integer.parseInt(reportsHash.get(reportGroupsIds.get(selectedGroup)).get(id)[2]);
                                // A non-empty URL sends the report to the browser instead of
                                // generating it here, and this dialog is left open.
                                final String customReportUrl = WebReportDataPreparer.getReportUrl(reportId, customerId);
                                if (customReportUrl.isEmpty()) {
                                    reportPreGeneration();
                                    dialog.dismiss();
                                } else {
                                    openReportInBrowser(customReportUrl);
                                }
                            }

                        }
                    }
                });
        mainReportsDialog = builder.create();
        // Back from a group's report list returns to the group list by resetting selectedGroup and
        // reading the lists again; back from the top level, or any back in customer mode, closes
        // the screen.
        mainReportsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isCustomerReport) {
                    screen.finish();
                } else if (selectedGroup == -1) {
                    screen.finish();
                } else {
                    selectedGroup = -1;
                    if (!screen.isFinishing()) {
                        progressDialog = ProgressDialog.show(screen, "", getString(R.string.message_please_wait), true);
                        new ReadReportsTask().execute();
                    }
                }
            }
        });
        // Not shown once the activity is finishing, which can happen after a finish() call from a
        // listener.
        if (!isFinishing()) {
            mainReportsDialog.show();
        }
    }

    private void openReportInBrowser(String url) {
        // FLAG_ACTIVITY_NEW_TASK starts the browser in its own task, separate from this screen's.
        final Intent reportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        reportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(reportIntent);
    }

    /**
     * Asks for one date and sets only dateFrom; dateTo keeps whatever it held before, null on a
     * fresh screen. getMonth is 0-based, hence the +1. Cancel closes the screen.
     */
    private void showOneDateChooseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.report_date, null);
        builder.setView(layout).setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DatePicker datePicker = (DatePicker) layout.findViewById(R.id.reportDialogDatePicker);
                        dateFrom = dateFormat(datePicker.getDayOfMonth(), datePicker.getMonth() + 1, datePicker.getYear());
                        dialog.dismiss();
                        generateReport();
                    }
                }).setNegativeButton(R.string.button_cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        screen.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The start picker is preset to the 1st of the current month. The end picker keeps its own
     * default date, or with setToMonthEnd only its day is set to the current month's last day. An
     * end before the start shows a toast and keeps the dialog open. For example, from day 10 to
     * day 5 of one month is rejected, and the same day for both is accepted.
     */
    private void showRangeChooseDialog(final boolean setToMonthEnd) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View layout = inflater.inflate(R.layout.report_range, null);
        builder.setView(layout)
                .setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.button_cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        screen.finish();
                    }
                });
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        DatePicker datePicker = (DatePicker) layout.findViewById(R.id.reportRangeFromDatePicker);
        // updateDate and Calendar.MONTH both use 0-based months, so no conversion is needed here.
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        DatePickerStyler.colorizeDatePicker(datePicker);
        DatePicker datePickerEnd = (DatePicker) layout.findViewById(R.id.reportRangeToDatePicker);
        DatePickerStyler.colorizeDatePicker(datePickerEnd);
        if (setToMonthEnd) {
            datePickerEnd.updateDate(datePickerEnd.getYear(), datePickerEnd.getMonth(), cal.getActualMaximum(Calendar.DATE));
        }
        final AlertDialog alert = builder.create();
        alert.show();
        // we do this here, not in builder as we don't want dialog to be closed automatically
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePicker = (DatePicker) layout.findViewById(R.id.reportRangeFromDatePicker);
                Calendar cal1 = Calendar.getInstance();
                // cal1 and cal2 are used only to compare the two picked days. Both take the
                // picker's 0-based month as is. The strings passed on are built from the pickers directly.
                cal1.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0);
                DatePicker datePickerEnd = (DatePicker) layout.findViewById(R.id.reportRangeToDatePicker);
                Calendar cal2 = Calendar.getInstance();
                cal2.set(datePickerEnd.getYear(), datePickerEnd.getMonth(), datePickerEnd.getDayOfMonth(), 0, 0);
                // Assigned even when the range is rejected; the next OK press overwrites them.
                dateFrom = dateFormat(datePicker.getDayOfMonth(), datePicker.getMonth() + 1, datePicker.getYear());
                dateTo = dateFormat(datePickerEnd.getDayOfMonth(), datePickerEnd.getMonth() + 1, datePickerEnd.getYear());

                if (cal2.before(cal1)) {
                    Toast.makeText(screen, R.string.start_date_greater_than_end_date_warning, Toast.LENGTH_SHORT).show();
                } else {
                    alert.dismiss();
                    generateReport();
                }
            }
        });

    }

    /**
     * Returns visit or form reports for repository type repType, restricted by the customer and
     * rep checks on columns 0 to 3. The first row per UIR_ID, in RTL_SORT order, is kept. Rows are
     * {UIR_ID, UIR_NAZWA, UIR_RODZAJ, RTM_ID}. A null RTP_WAZNE_OD or RTP_WAZNE_DO makes its
     * comparison null in SQL, so such rows are not returned.
     */
    public Vector<String[]> getVisitReports(String repType) {
        Vector<String[]> vector = new Vector<>();
        String sql = "select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP, RTL_NAZWA, RTL_WAZNE_OD, RTL_WAZNE_DO, " +
                "RTL_ID, UIR_ID, UIR_NAZWA, UIR_RODZAJ, RTM_ID from REPO_PRZYPISANIE " +
                "join REPOZYTORIUM on RTM_ID = RTP_ID_REPO " +
                "join REPO_ELEMENT on RTM_ID = RTL_ID_REPO " +
                "join UI_RAPORT on RTL_ID_OBIEKT = UIR_ID ";

        // The filter joins the condition tables so that only reports tied to formId are returned.
        if (filterVisitReports) {
            sql += "join REPO_ELEMENT_WARUNEK on RLW_ID_RTL = RTL_ID " +
                    "join REPO_ELEMENT_WARUNEK_UI on RWG_ID_RLW = RLW_ID ";
        }

        sql += "where RTM_ENUM_TYP = ? and RTL_ENUM_TYP = 4 and RTL_ENUM_OBIEKT = 2 " +
                "and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') and RTP_AKTYW = 1 and RTM_AKTYW = 1 and RTL_AKTYW = 1 and UIR_AKTYW =1 ";

        if (filterVisitReports) {
            if (isNewForm) {
                // RWG_ENUM_FORM is 2 for new forms and 1 otherwise; formId is an int, so only
                // digits are concatenated into the SQL.
                sql += "and RWG_ENUM_FORM = 2 and RWG_ID_FORM = " + formId + " ";
            } else {
                sql += "and RWG_ENUM_FORM = 1 and RWG_ID_FORM = " + formId + " ";
            }
        }
        sql += "order by RTL_SORT";
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, new String[] {repType});
        Set<Integer> mainReportSet = new HashSet<>();
        while (cursor.moveToNext()) {
            if (GroupMembershipUtils.checkAllowedCustomers(customerId, cursor.getInt(0), cursor.getString(1))) {
                if ((GroupMembershipUtils.checkAllowedRep(cursor.getInt(2), cursor.getString(3)))) {
                    int rapId = cursor.getInt(cursor.getColumnIndex("UIR_ID"));

                    // A report reachable through several repository elements is listed once, with
                    // the repository id of its first row.
                    if (!mainReportSet.contains(rapId)) {
                        mainReportSet.add(rapId);

                        vector.add(new String[]{rapId + "", cursor.getString(cursor.getColumnIndex("UIR_NAZWA")), cursor.getString(cursor.getColumnIndex("UIR_RODZAJ")),
                                cursor.getString(cursor.getColumnIndex("RTM_ID"))});
                    }
                }
            }
        }
        cursor.close();
        return vector;
    }

    /**
     * Callback from the task started in generateReport. Graph rows are looked up by this.reportId,
     * the field, not the parameter.
     */
    @Override
    public void reportGenerated(String reportId, String tableName, int result, String reportName) {

        // Any result other than RESULT_OK only shows an error toast.
        if (result == ReportsGeneratorTask.RESULT_OK) {
			reportGraphData = ReportGraphCreator.getIndependentGraphId(this.reportId);
            if (mode == FORM_REPORT_MODE) {
                Intent finishActivity = new Intent();
                // Form mode reads the check rows. Each row overwrites FORM_REPORT_MSG_SHOW, so the
                // last row decides it, while type and text keep the last error row's values. Rows
                // with RC 1 then 0 give show 0; rows with 0 then 1 give show 1 plus that row's
                // type and text.
                String getRepoDataSql = "select RPT_RC, RPT_TYPE, RPT_MSG from " + tableName;
                Cursor dataCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(getRepoDataSql, null);
                while (dataCursor.moveToNext()) {
                    if (dataCursor.getInt(0) == 1) { // error
                        finishActivity.putExtra(FORM_REPORT_MSG_SHOW, 1); //true
                        finishActivity.putExtra(FORM_REPORT_MSG_TYPE, dataCursor.getInt(1));
                        finishActivity.putExtra(FORM_REPORT_MSG_TEXT, dataCursor.getString(2));
                    } else {
                        finishActivity.putExtra(FORM_REPORT_MSG_SHOW, 0); //false
                    }
                }
                dataCursor.close();
                // A generated form check returns RESULT_OK; the message extras carry its outcome.
                setResult(Activity.RESULT_OK, finishActivity);
                finish();
            } else {
                showReport(tableName);
            }
            // Guarded because form mode has already called finish, and the activity may be
            // destroyed by now.
            if (progressDialog != null && progressDialog.isShowing() && !isDestroyed()) {
                progressDialog.dismiss();
            }
            // Each graph row flagged "1" at index 3 is opened as soon as the report is ready, one
            // activity per row.
            if (reportGraphData != null) {
                for (int i = 0; i < reportGraphData.size(); i++){
                    if (reportGraphData.get(i)[3].equals("1")) {
                        startGraphActivity(i);
                    }
                }
            }
        } else {
            progressDialog.dismiss();
            Toast.makeText(this, R.string.report_error_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Joins column 0 of every result row, in table order, into one HTML body. Graph markers are
     * expanded by ReportGraphCreator, then resource images by insertImage, then database images by
     * ReportImage. Only the first 500 characters are logged. tableName is concatenated into the
     * SQL as is.
     */
    public static String prepareHtml(String tableName, Context context) throws FileNotFoundException {
        String getRepoDataSql = "select * from " + tableName;
        Cursor dataCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(getRepoDataSql, null);
        String resultHtml = "<html><body>";

        while (dataCursor.moveToNext()) {
            resultHtml += dataCursor.getString(0);
        }
        dataCursor.close();
        resultHtml += "</body></html>";
        resultHtml = insertImage(context, ReportGraphCreator.insertGraphs(resultHtml, LayoutInflater.from(context)));
        ReportImage reportImage = new ReportImage();
        resultHtml = reportImage.insertImageFromDb(resultHtml);

        String testHtml = resultHtml;

        if (testHtml.length() > 500) {
            testHtml = resultHtml.substring(0, 500);
        }

        ReportsGeneratorTask.writeReportLog(TAG, "prepareHtml HTML preview:" + testHtml, false);
        return resultHtml;
    }

    private static String loadReportFromFile() {
        BufferedReader in = null;
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SFA/raporty/report.html");
        String report = "";
        try          {
            in = new BufferedReader(new FileReader(file));
            StringBuilder str = new StringBuilder();
            char buf[] = new char[4096];
            int read;
            while ((read = in.read(buf)) > 0) {
                str.append(buf, 0, read);
            }
            report = str.toString();
        } catch (IOException ex) {
            /* ignore */
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ex) {
                /* ignore */
            }
        }

        return report;
    }

    private static void saveReportToFile(String html) {
        PrintWriter writer = null;
        try {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "SFA/raporty");

            if (!folder.exists()) {
                folder.mkdirs();
            }

            File file = new File(folder, "report.html");
            writer = new PrintWriter(file);
            writer.write(html);
            writer.flush();
        } catch (Exception ex) {
            System.err.println("saveReportToFile ex " + ex.getMessage());
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (Exception ex) {
                /* ignore */
            }
        }
    }

    /**
     * Renders the table into HTML and shows it with no base URL, then stores it in
     * ReportDataSingleton together with the visit and form data ids. Any exception shows an error
     * toast. resultHtml is not replaced if prepareHtml throws.
     */
    private void showReport(String tableName) {
        try {
            resultHtml = prepareHtml(tableName, ReportScreen.this);
            webView.loadDataWithBaseURL(null, resultHtml, "text/html", "utf-8", null);
            ReportDataSingleton.getInstance().setData(visitId, formDataId, resultHtml);

            if (isbarReport) {
                // Stores the current time as text in yyyy-MM-dd HH:mm under the
                // last-progress-generation key.
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                SFARuntime.getInstance().getSfaPersistence().setString("report_preferences_last_progress_generation", timeFormat.format(new Date()));
            }

        } catch (Exception e) {
            Toast.makeText(this, R.string.report_error_message, Toast.LENGTH_LONG).show();
        }
    }

    private static String insertImage(Context context, String html) {
        int imageCount = 0;
        String toInsert;
        while((imageCount = html.indexOf(INSERT_IMAGE_FUNCTION)) >= 0) {
            // skip the function name and the opening bracket
            String imageName = html.substring(imageCount + INSERT_IMAGE_FUNCTION.length() + 1);
            int markerEnd = imageCount + INSERT_IMAGE_FUNCTION.length() + 1 + imageName.indexOf(")") + 1;
            imageName = imageName.substring(0, imageName.indexOf(")"));
            if (imageName.contains(".")) {
                imageName = imageName.substring(0, imageName.indexOf('.'));
            }
            int imageId = context.getResources().getIdentifier(imageName, "drawable", "pl.sellero.sfa");
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imageId);
            toInsert = bitmapToString(bitmap);
            // The marker found above, up to its closing bracket, is rewritten into an inline PNG
            // data URI. The loop ends only when no INSERT_IMAGE_FUNCTION marker is left.
            html = html.substring(0, imageCount) + "data:image/png;base64," + toInsert + html.substring(markerEnd);
            System.err.println("html with image " + html);
        }

        return html;
    }

    /**
     * Compresses the bitmap as PNG, where the quality value has no effect, and Base64-encodes the
     * bytes. Any exception is printed and the method returns null.
     */
    private static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream stream = null;
        String encoded = null;
        try {
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            Base64 base64 = new Base64();
            encoded = base64.encodeToString(byteArray);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return encoded;
    }

    /**
     * The task was cancelled, so only the wait dialog needs closing.
     */
    @Override
    public void reportGenerationCancelled() {
        progressDialog.dismiss();
    }

    /**
     * Builds a zero-padded yyyy-MM-dd string from a month that is already 1-based: day 7 and month
     * 3 become "07" and "03".
     */
    private String dateFormat(int day, int month, int year) {
        String result = String.valueOf(year) + "-";
        if (month < 10) {
            result += "0";
        }
        result += String.valueOf(month) + "-";
        if (day < 10){
            result += "0";
        }
        result += String.valueOf(day);
        return result;
    }

    private void showInterruptTaskQuestionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Activity act = this;
        AlertDialog builderAlertDialog = builder.setMessage(R.string.report_generator_interrupt_question)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        progressDialog.dismiss();
                        if (reportsGeneratorTask != null) {
                            progressDialog = ProgressDialog.show(act, "", getString(R.string.message_wait_for_operation_finish), true);
                            reportsGeneratorTask.interruptReportGeneration();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        builderAlertDialog.show();
    }

    /**
     * True when the edit-form marker with its bracket appears and there is a ")" anywhere in the
     * URL.
     */
    private boolean hasParameters(String url) {
        return url.contains(EDIT_USER_FORM_OVERWRITE_URL + "(") && url.contains(")");
    }

    /**
     * Builds one argument array: the script id first, then the parameters in order. With two
     * parameters, the array has length 3.
     */
    private List<String[]> getSqlList(EditUserForm editUserForm) {
        List<String[]> argsList = new ArrayList<>();

        String[] param = new String[editUserForm.getSqlParamList().size() + 1];

        param[0] = editUserForm.getSqlScriptId();

        for (int i = 1; i <= editUserForm.getSqlParamList().size(); i++) {
            param[i] = editUserForm.getSqlParamList().get(i - 1);
        }

        argsList.add(param);

        return argsList;
    }

    /**
     * Shows the HTML passed in the intent under SAVED_HTML_RESULT_KEY, in place of generating
     * anything.
     */
    private void loadSavedHtmlResult() {
        Intent intent = getIntent();
        String htmlResult = intent.getStringExtra(ReportScreen.SAVED_HTML_RESULT_KEY);
        webView.loadDataWithBaseURL(null, htmlResult, "text/html", "utf-8", null);
    }

    /**
     * True only for a non-null, non-empty saved HTML extra; every path checks this first.
     */
    private boolean isPossibleToLoadSavedHtmlResult() {
        return getIntent() != null && getIntent().getStringExtra(ReportScreen.SAVED_HTML_RESULT_KEY) != null
                && !getIntent().getStringExtra(ReportScreen.SAVED_HTML_RESULT_KEY).isEmpty();
    }

    /**
     * Extras of the result Intent returned in form mode.
     */
    public static final String FORM_REPORT_MSG_SHOW = "form_report_msg_show";
    public static final String FORM_REPORT_MSG_TYPE = "form_report_msg_type";
    public static final String FORM_REPORT_MSG_TEXT = "form_report_msg_text";

    private ProgressDialog progressDialog;
    private ReportsGeneratorTask reportsGeneratorTask;
    private ImageView subRepBar;

    /**
     * Values of the REPORT_MODE extra; each one selects a path in onStart and ReadReportsTask.
     */
    public static final int GENERAL_REPORT_MODE = 1;
    public static final int VISIT_REPORT_MODE = 2;
    public static final int FORM_REPORT_MODE = 3;
    public static final int SHOW_REPORT_ON_START_MODE = 4;
    public static final int SHOW_PREGENERATED_REPORT = 5;
    public static final String REPORT_MODE = "report_screen_report_mode";
    public static final String REPORT_ID = "report_id";
    public static final String REPORT_TYPE = "report_type";
    public static final String CUSTOMER_REPORT = "customer_report";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String VISIT_ID = "report_screen_visit_id";
    public static final String REPORT_OF_AUDITED_REP = "report_of_audited_rep";
    public static final String VISIT_REPORT_FILTER_REPORTS = "visit_report_filter_reports";
    public static final String VISIT_REPORT_FORM_ID = "visit_report_form_id";
    public static final String VISIT_REPORT_IS_NEW_FORM = "visit_id_is_new_form";
    public static final String VISIT_REPORT_READ_ONLY = "visit_report_read_only";
    public static final String SAVED_HTML_RESULT_KEY = "SAVED_HTML_RESULT_KEY";
    public static final String FORM_DATA_ID = "form_data_id";
    public static final String IS_DATA_FORM_BLUE_SHARK = "is_data_from_blue_shark";
    public static final String SHOW_SUMMARY_CLICK = "show_summary_click";
    public static final String EMPTY_VALUE = "";
    /**
     * Marker prefixes that may appear in report HTML: an image to inline, a link that opens
     * another report, and a link that runs a script and opens a form.
     */
    public static final String INSERT_IMAGE_FUNCTION = "fuxsfa://showImage";
    public static final String OPEN_REPORT_OVERWRITE_URL = "fuxsfa://showReport";
    public static final String EDIT_USER_FORM_OVERWRITE_URL = "fuxsfa://editUserForm";

    public static final String EXECUTE_PERFORMANCE_MONITORING = "execute_perf_mon";

    /* pola klasy */
    private PerformanceTrace trace;
	/**
	 * -1 means the chooser shows groups; any other value indexes reportGroupsIds.
	 */
	private int selectedGroup = -1;
	
	/**
	 * Group id to report rows; customer, visit and form lists all use the key "0".
	 */
	private Hashtable<String, Vector<String[]>> reportsHash;
	private Vector<String> reportGroupsNames;
	private Vector<String> reportGroupsIds;
	
	private String reportId = "";
	/**
	 * Chooses the date dialog in reportPreGeneration; values 0 to 3 are handled.
	 */
	private int reportType = 0;
	/**
	 * RTM_ID of the chosen visit report, passed as the task's last argument.
	 */
	private String repoId = "";
	private WebView webView;
	/**
	 * yyyy-MM-dd strings handed to the task; null until a dialog or the start-of-month path sets
	 * them.
	 */
	private String dateFrom = null;
	private String dateTo = null;
    private String customerId = "";
	private int mode;
	/**
	 * Cleared on the first onStart so that later starts do not reload or regenerate.
	 */
	private boolean firstStart = true;
    private boolean isCustomerReport = false;
    private int visitId = 0;
    private boolean isAuditedReport = true;
    private boolean filterVisitReports = false;
    private int formId;
    private boolean isNewForm;
    private String reportName = "";
    private boolean isReadOnly;
    private boolean isbarReport = false;
    private int formDataId = 0;
    private boolean isDataFromBlueShark;
    private boolean showSummaryClick;
    /**
     * Last HTML shown by showReport; the export menu item does nothing while it is null.
     */
    String resultHtml = null;
    /**
     * Rows from ReportGraphCreator; index 2 holds the title and index 3 the auto-open flag.
     */
    private List<String[]> reportGraphData = null;
    /**
     * Alias for the activity, used inside anonymous listeners.
     */
    final Activity screen = this;
    private static final String TAG = "ReportScreen";
}
