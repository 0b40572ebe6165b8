/*
 * Loads the UI messages configured for an event from UI_KOMUNIKAT and its assignment table, keeps
 * the rows whose customer and representative groups match, and presents them in UKP_SORT order.
 * showEventDialog builds messageItemsList and starts showCurrentMessage, which walks the list with
 * counter; each step either shows a message box, a report prompt or screen, or form header text,
 * or first runs the item's pre-SQL through an asynchronous ReportsGeneratorTask whose listener
 * decides whether the item is shown or skipped. Message boxes with buttons type 3 are set aside in
 * collectiveMessages, filtered by their own pre-SQL after the main list ends, and shown together
 * in one dialog. closeManager then dismisses the progress dialog and notifies
 * AllDialogsShowedListener. After a report screen is started nothing here continues the walk; it
 * resumes only when showCurrentMessage is next called from outside.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.SfaMessageDialog;
import pl.sellero.sfa.screens.SfaMessagesDialog;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class SfaDialogManager {
	
	/**
	 * Request code used for every report screen started here, so the host activity can recognise
	 * the result in onActivityResult.
	 */
	public static final int REPORT_REQUEST = 222;
	
	private Activity activity;
	private List<SfaDialogItem> messageItemsList;
	/**
	 * Index of the current item in messageItemsList; each path that finishes an item advances it
	 * by one before the walk continues.
	 */
	private int counter = 0;
	/**
	 * String forms of the ids passed as task arguments and report extras. Form and visit are only
	 * set when nonzero and are never cleared, so a later call passing zero keeps the earlier
	 * value.
	 */
	private String customerIdParam = null;
	private String formIdparam = null;
	private String visitIdparam = null;
	private int formDataId = 0;
	/**
	 * The bundle question is asked at most once per manager; showBundleReport stores the answer
	 * for later bundle items.
	 */
	private boolean showBundleReportQuestion = true;
	private boolean showBundleReport = true;
	ProgressDialog progressDialog;
	private List<SfaDialogItem> collectiveMessages;
	/**
	 * Position in collectiveMessages during the pre-SQL pass that follows the main walk.
	 */
	private int collectiveMessageCounter = 0;
	private SfaMessagesDialog collectiveMsgDialog;
	AllDialogsShowedListener allDialogsShowedListener;
	private PerformanceTrace trace = null;
	/**
	 * Becomes true once any loaded item has measureable equal to 1 and is not reset here.
	 */
	private Boolean measureGenerationTime = false;
	/**
	 * Set from outside; listener callbacks check it before continuing the walk, and dismissDialog
	 * does nothing while it is true.
	 */
	private boolean isDestroyed;
	
	
	public Boolean getDestroyed() {
		return isDestroyed;
	}

	public void setDestroyed(Boolean destroyed) {
		isDestroyed = destroyed;
	}

	public SfaDialogManager(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Overload without form filtering: formType and formId 0 add no form condition.
	 */
	public boolean showEventDialog(SfaDialogItem.DialogEvent event, String customerId, int visitId){
		return showEventDialog(event, customerId, 0, 0, visitId);
	}
	
	/**
	 * Returns whether any item matched; the display itself continues asynchronously after return.
	 * collectiveMessages is replaced on each call, and the measurement covers only the synchronous
	 * part up to the first dialog or SQL task.
	 */
	public boolean showEventDialog(SfaDialogItem.DialogEvent event, String customerIdParam, int formType, int formId, int visitId){
		Bpower2Logs.Companion.i(SfaDialogManager.class.getSimpleName(), "showEventDialog for event " + event);
		showProgress();
		if(event.equals(SfaDialogItem.DialogEvent.START_OF_WORK_EVENT)){
			ReportsGeneratorTask.clearSqlLogFile();
		}
		collectiveMessages = new ArrayList<SfaDialogItem>();
		this.customerIdParam = customerIdParam;
		if(formId != 0){
			formIdparam = String.valueOf(formId);
		}
		if(visitId != 0){
			visitIdparam = String.valueOf(visitId);
		}
		messageItemsList = getMessageItems(event, customerIdParam, formType, formId);
		startMeasurement(formId, messageItemsList.size() > 0 ? messageItemsList.get(0) : null);
		counter = 0;
		showCurrentMessage();
		stopMeasurement();
		return messageItemsList.size() > 0;
	}
	
	/**
	 * Starts a UI_MESSAGE_EXEC trace only when measurement is on; PMT_NUM1 holds formId, PMT_NUM2
	 * holds the pre-SQL id for message boxes and headers or the report id for reports.
	 */
	private void startMeasurement(int formId, SfaDialogItem firstDlg) {
		if (measureGenerationTime) {
			HashMap customDimensions = new HashMap<>();
			if (formId != 0) {
				customDimensions.put("PMT_NUM1", formId);
			}
			if (firstDlg != null) {
				switch (firstDlg.dialogType) {
				case SfaDialogItem.MESSAGE_BOX:
				case SfaDialogItem.FORM_HEADER:
					Bpower2Logs.Companion.i(SfaDialogManager.class.getSimpleName(), "Generating message box | form header: " + firstDlg.reportId);
					customDimensions.put("PMT_NUM2", firstDlg.preSqlId);
					break;
				case SfaDialogItem.REPORT:
					Bpower2Logs.Companion.i(SfaDialogManager.class.getSimpleName(), "Generating report: " + firstDlg.reportId);
					Bpower2Logs.Companion.i(SfaDialogManager.class.getSimpleName(), "SfaDialog buttons type: " + firstDlg.buttonsType);
					customDimensions.put("PMT_NUM2", firstDlg.reportId);
					break;
				}
			}
			trace = SfaPerformanceMonitor.getInstance().getTrace(Traces.UI_MESSAGE_EXEC, customDimensions, false);
			trace.start();
		}
	}
	
	private void stopMeasurement() {
		if (trace != null && measureGenerationTime) {
			trace.finish(false);
		}
	}
	
	/**
	 * Removes any earlier spinner before showing a new indeterminate one, so at most one progress
	 * dialog is referenced.
	 */
	private void showProgress(){
		dismissDialog();
		
		if (! this.activity.isFinishing()){

			progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.message_please_wait), true);
		}
	}

	/**
	 * The event code stored in UKT_ENUM_ZDARZ is the enum ordinal plus one, so ordinal 0 is
	 * queried as "1". Only assignments active today by UKP_WAZNE_OD/UKP_WAZNE_DO are returned. On
	 * an exception the error is logged and the items read so far are returned.
	 */
	private List<SfaDialogItem> getMessageItems(SfaDialogItem.DialogEvent event, String customerId, int formType, int formId) {
		List<SfaDialogItem> list = new ArrayList<SfaDialogItem>();
		StringBuilder sql = new StringBuilder("select UKP_ENUM_KLI, UKP_ID_ZB_KLI, UKP_ENUM_REP, UKP_ID_ZB_REP, uk.* from UI_KOMUNIKAT uk join UI_KOMUNIKAT_PRZYPISANIE on UKT_ID = UKP_ID_UKT where UKT_ENUM_ZDARZ = ? and UKP_WAZNE_OD <= date('now') and UKP_WAZNE_DO >= date('now') and UKP_AKTYW = 1 and UKT_AKTYW = 1");
		String[] selectionArgs = new String[]{"" + (event.ordinal() + 1)};
		if(formType != 0){
			sql.append(" and UKT_ENUM_FORM = ? and UKT_ID_FORM = ?");
			// Grows the argument array from one entry to three so the two form placeholders line
			// up with indexes 1 and 2.
			selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 2);
			selectionArgs[1] = "" + formType;
			selectionArgs[2] = "" + formId;
		}
		sql.append(" order by UKP_SORT");
		try{
			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql.toString(), selectionArgs);
			while (c.moveToNext()) {
		
				// Columns 0 to 3 are the four UKP columns selected first. Because && binds tighter
				// than ||, the customer check applies only when customerId is not null, while the
				// representative check applies to every row.
				if (customerId != null && !GroupMembershipUtils.checkAllowedCustomers(customerId, c.getInt(0), c.getString(1)) || !GroupMembershipUtils.checkAllowedRep(c.getInt(2), c.getString(3))) {
					continue;
				}
		
				SfaDialogItem dialogItem = new SfaDialogItem();
				dialogItem.measureable = getIntFromCursor(c, "UKT_NUM1");
				dialogItem.dialogId = getIntFromCursor(c, "UKT_ID");
				dialogItem.dialogType = getIntFromCursor(c, "UKT_ENUM_TYP");
				dialogItem.buttonsType = getIntFromCursor(c, "UKT_ENUM_OPER");
				// Maps the stored 1-based event code back to the enum; a value outside the enum
				// throws, and the outer catch ends reading.
				dialogItem.eventType = SfaDialogItem.DialogEvent.values()[getIntFromCursor(c, "UKT_ENUM_ZDARZ") - 1];
				dialogItem.formType = getIntFromCursor(c, "UKT_ENUM_FORM");
				dialogItem.formId = getIntFromCursor(c, "UKT_ID_FORM");
				dialogItem.reportId = getIntFromCursor(c, "UKT_ID_RAPORT");
				dialogItem.title = getStringFromCursor(c, "UKT_TYTUL");
				dialogItem.content = getStringFromCursor(c, "UKT_TRESC");
				dialogItem.preSqlId = getIntFromCursor(c, "UKT_ID_SQL1");
				dialogItem.confirmSqlId = getIntFromCursor(c, "UKT_ID_SQL2");
				dialogItem.cancelSqlId = getIntFromCursor(c, "UKT_ID_SQL3");
				
				list.add(dialogItem);
				if (dialogItem.measureable == 1) {
					measureGenerationTime = true;
				}
			}
			c.close();
		} catch (Exception e) {
			Bpower2Logs.Companion.e(SfaDialogManager.class.getSimpleName(), e.getMessage());
		}
		return list;
	}
	
	private static int getIntFromCursor(Cursor cursor, String columnName) {
		// A NULL column becomes 0, which elsewhere means no SQL, no form or no report.
		return cursor.isNull(cursor.getColumnIndex(columnName)) ? 0 : cursor.getInt(cursor.getColumnIndex(columnName));
	}
	
	private static String getStringFromCursor(Cursor cursor, String columnName) {
		return cursor.getString(cursor.getColumnIndex(columnName));
	}
	
	/**
	 * When the list is exhausted, set-aside messages go through their pre-SQL pass, otherwise the
	 * manager closes. For a current item, a nonzero preSqlId defers display until the SQL result
	 * arrives in SqlListener.
	 */
	public void showCurrentMessage(){
		if(messageItemsList == null || counter >= messageItemsList.size()){
			if(collectiveMessages != null && collectiveMessages.size() > 0){
				collectiveMessageCounter = 0;
				executeCollectiveSqls();
			}else{
				closeManager();
			}
		}else{
			showProgress();
			
			SfaDialogItem item = messageItemsList.get(counter);
			// Type 3 message boxes are only collected here and shown later in the combined dialog;
			// the recursion moves straight to the next item.
			if(item.buttonsType == 3 && item.dialogType == SfaDialogItem.MESSAGE_BOX){
				collectiveMessages.add(item);
				counter++;
				showCurrentMessage();
				return;
			}

			if(item.preSqlId != 0){
				executeSql(item.preSqlId + "", true);
			}else{
				showMessage(item);
			}
		}
	}

	
	
	
	private void closeManager() {
		dismissDialog();
		if(allDialogsShowedListener != null){
			allDialogsShowedListener.allDialogsShowed();
		}
	}

	/**
	 * Skipped while the manager is marked destroyed or the activity is finishing. If the dialog is
	 * still showing on a destroyed activity the method returns early and keeps the reference.
	 */
	public void dismissDialog(){
		if(progressDialog != null && ! isDestroyed){
			if(activity != null && !activity.isFinishing()){

				if(progressDialog.isShowing()){
					if (! activity.isDestroyed()){
						progressDialog.dismiss();
					}else{
						return;
					}
				}
				progressDialog = null;
			}
			
		}
	}
	
	/**
	 * Placeholders are filled just before display. A dialog type other than the three handled ones
	 * shows nothing and leaves counter where it is.
	 */
	private void showMessage(SfaDialogItem item){
		Bpower2Logs.Companion.i(SfaDialogManager.class.getSimpleName(), "ShowMessage");
		item.content = insertMessageValue(item.content);
		switch (item.dialogType) {
		case SfaDialogItem.MESSAGE_BOX:
			Bpower2Logs.Companion.i(SfaDialogManager.class.getSimpleName(), "ShowMessage BOX");
			this.showMessageDialog(activity, item);
			break;
		case SfaDialogItem.REPORT:
			Bpower2Logs.Companion.i(SfaDialogManager.class.getSimpleName(), "ShowMessage Report");
			this.showMessageReport(activity, item);
			break;
		case SfaDialogItem.FORM_HEADER:
			Bpower2Logs.Companion.i(SfaDialogManager.class.getSimpleName(), "ShowMessage Form");
			this.showFormHeaderMessage(activity, item);
			break;
		}
	}

	// Replaces each @GetValue(table, whereColumn, valueColumn, whereValue)@ placeholder with the looked-up value
	private String insertMessageValue(String content) {
		if(content != null){
			while(content.contains("@GetValue")){
				// For content "Hi @GetValue(T, ID, NAME, 7)@!" the text between "@GetValue(" (10
				// characters) and ")@" splits into T, ID, NAME and 7, giving "select NAME from T
				// where ID = 7". Without a closing ")@" the loop stops and the placeholder stays.
				int dlugosc = content.indexOf(")@", content.indexOf("@GetValue("));
				if(dlugosc < 0){
					break;
				}
				String[] params = content.substring(content.indexOf("@GetValue(")+10, dlugosc).split("\\,");
				for (int i = 0; i < params.length; i++) {
					params[i] = params[i].trim();
				}
				Cursor cursor = null;
				String value = null;
				try {
					// Fewer than four parameters raise an index error that is caught, so that
					// placeholder becomes an empty string.
					String query = "select " + params[2] + " from " + params[0] + " where " + params[1] + " = " + params[3];
					cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
					if(cursor.moveToFirst()){
						value = cursor.getString(0);
					}
				}catch(Exception e){
					Bpower2Logs.Companion.e("SfaDialogManager", "insertMessageValue exception " + e.getMessage());
				}
				finally{
					if(cursor != null){
						try{
							cursor.close();
						}catch(Exception ignore){}
					}
					// Runs in finally so each pass removes one placeholder even on failure; the
					// non-greedy pattern takes the first one, and quoteReplacement keeps any $ or
					// backslash in the value literal.
					content = content.replaceFirst("@GetValue\\(.*?\\)@", Matcher.quoteReplacement(value != null ? value : ""));
				}
			}
		}
		return content;
	}

	/**
	 * Buttons type 4 marks a bundle report: the first one asks once about all bundle reports, and
	 * later ones open directly after yes or are skipped after no.
	 */
	private void showMessageReport(Activity activity, SfaDialogItem item) {
		if(item.dialogType == SfaDialogItem.REPORT && item.buttonsType == SfaDialogItem.BUTTON_TYPE_OK){
			startReportScreen(activity, item);
		}else if(item.dialogType == SfaDialogItem.REPORT && item.buttonsType == SfaDialogItem.BUTTON_TYPE_YES_NO){
			showGenerateSingleRaportQuestion(activity, item);
		}else if(item.dialogType == SfaDialogItem.REPORT && item.buttonsType == 4){
			if(showBundleReportQuestion){
				showGenerateBundleReportQuestion(activity, item);
			}else if(showBundleReport){
				startReportScreen(activity, item);
			}else{
				counter ++;
				showCurrentMessage();
			}
		}
	}

	private void showGenerateBundleReportQuestion(final Activity activity, final SfaDialogItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		List<String> ids = getBunldeReportIds();
		String[] names = getReportName(ids.toArray(new String[]{}));
		StringBuilder sb = new StringBuilder();
		for(String name : names){
			sb.append("\"").append(name).append("\", ");
		}
		// The substring drops the trailing ", ", so names A and B give "\"A\", \"B\"" in the
		// question.
		builder.setMessage(String.format(activity.getString(R.string.generate_bundle_report_question), sb.substring(0, sb.length() - 2)));
		builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showBundleReport = true;
				startReportScreen(activity, item);
			}});
		builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showBundleReport = false;
				counter ++;
				showCurrentMessage();
			}
		});
		// Cleared before the dialog shows so later bundle items never ask again, whatever the
		// answer.
		showBundleReportQuestion = false;
		builder.setCancelable(false);
		if(! activity.isFinishing()){
			builder.create().show();
		}
	}

	private List<String> getBunldeReportIds() {
		List<String> list = new ArrayList<String>();
		for(SfaDialogItem item : messageItemsList){
			if(item.dialogType == SfaDialogItem.REPORT && item.buttonsType == 4){
				list.add(item.reportId + "");
			}
		}
		return list;
	}

	private void showGenerateSingleRaportQuestion(final Activity activity, final SfaDialogItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String message = activity.getString(R.string.generate_single_report_question);
		String[] names = getReportName(new String[]{item.reportId + ""});
		builder.setMessage(String.format(message, names.length > 0 ? names[0] : ""));
		builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startReportScreen(activity, item);
			}});
		builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				counter ++;
				showCurrentMessage();
			}
		});
		builder.setCancelable(false);
		if(! activity.isFinishing()){
			builder.create().show();
		}
	}

	/**
	 * Builds one placeholder per id, so three ids give "UIR_ID in(?,?,?)". The array is sized by
	 * the rows found, so unknown ids yield fewer names, and without ORDER BY the name order
	 * follows the database.
	 */
	private String[] getReportName(String[] ids) {
		StringBuilder sb = new StringBuilder("UIR_ID in(");
		for (String id : ids) {
			sb.append("?,");
		}
		sb.deleteCharAt(sb.length()-1).append(")");
		System.err.println("getReportName where " + sb.toString());
		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("UI_RAPORT", new String[]{"UIR_NAZWA"}, sb.toString(), ids, null, null, null);
		String[] arr = new String[cursor.getCount()];
		int i = 0;
		while(cursor.moveToNext()){
			arr[i] = cursor.getString(0);
			i++;
		}
		cursor.close();
		return arr;
	}

	/**
	 * counter is advanced here, before the screen starts, so the next showCurrentMessage moves
	 * past this report. A parse failure is logged and the remaining extras are still sent.
	 */
	private void startReportScreen(Activity activity, SfaDialogItem item) {
		Intent intent = new Intent(activity, ReportScreen.class);
		intent.putExtra("report_id", item.reportId + "");
		intent.putExtra("report_screen_report_mode", 4);
		intent.putExtra("customer_id", customerIdParam);
		intent.putExtra("form_data_id", formDataId);
		intent.putExtra("execute_perf_mon", item.measureable != null && item.measureable == 1);
		
		try{
			if(visitIdparam != null){
				intent.putExtra("report_screen_visit_id", Integer.parseInt(visitIdparam));
			}

			if(formIdparam != null){
				intent.putExtra("visit_report_form_id", Integer.parseInt(formIdparam));
			}
		}catch(Exception ex){
			Bpower2Logs.Companion.e("SfaDialogMangaer", "parsing intent data ex " + ex.getMessage());
		}

		dismissDialog();
		counter ++;
		activity.startActivityForResult(intent, REPORT_REQUEST);
	}

	/**
	 * Advancing to the next item happens in MessageBoxCloseListener when the dialog closes; if the
	 * activity is finishing nothing is shown and the walk stops.
	 */
	private void showMessageDialog(Activity activity, SfaDialogItem item) {
		if(! activity.isFinishing()){
			SfaMessageDialog messageDialog = new SfaMessageDialog(activity, item, new MessageBoxCloseListener());
			messageDialog.show();
		}
	}

	/**
	 * Headers need no user action, so the walk continues synchronously after the text is set.
	 */
	private void showFormHeaderMessage(Activity activity, SfaDialogItem item) {
		if(activity instanceof MonitoringHeaderScreen){
			((MonitoringHeaderScreen)activity).setHeaderMessage(item.content);
		}else{
			TextView headerView = (TextView)activity.findViewById(R.id.form_header_message);
			if(headerView != null){
				headerView.setText(item.content);
				headerView.setVisibility(View.VISIBLE);
			}	
		}
		dismissDialog();
		counter ++;
		showCurrentMessage();
	}
	
	/**
	 * The id travels as a single parameter pair with a null second value in task mode 3. The
	 * execute arguments are ordered visit, customer, form, and preMessage tells SqlListener
	 * whether the result decides display.
	 */
	private void executeSql(String id, boolean preMessage){
		List<String[]> params = new ArrayList<String[]>();
		params.add(new String[]{id, null});
		ReportsGeneratorTask reportsGeneratorTask = new ReportsGeneratorTask(new SqlListener(preMessage), 3, params);
		reportsGeneratorTask.setFormDataId(formDataId);
		reportsGeneratorTask.execute(new String[]{visitIdparam, customerIdParam, formIdparam});
	}
	
	/**
	 * Reads the item at counter before advancing it. A confirm or cancel SQL continues the walk
	 * through SqlListener once it finishes; otherwise the walk continues at once.
	 */
	private class MessageBoxCloseListener implements SfaMessageDialog.SfaDialogCloseListener{

		public void onSfaDialogClose(boolean confirmed) {
			if(messageItemsList != null && counter < messageItemsList.size()){
				SfaDialogItem item = messageItemsList.get(counter);
				counter ++;
				if(confirmed && item.confirmSqlId != 0){
					executeSql(item.confirmSqlId + "", false);
				}else if(!confirmed && item.cancelSqlId != 0){
					executeSql(item.cancelSqlId + "", false);
				}else{
					showCurrentMessage();
				}
			}
		}
		
	}
	
	private class SqlListener implements ReportsGeneratorTask.ReportsGeneratorTaskListener{

		private boolean isPreMessage;
		
		public SqlListener(boolean isPreMessage){
			this.isPreMessage = isPreMessage;
		}
		
		public void reportGenerated(String selectionategory,
				String reportParameterCategory, int visitedCustomerReportId,
				String result) {
			// The pre-SQL must return exactly "1" to show the item; counter is not yet advanced,
			// so the same item is shown. Any other result skips it.
			if(isPreMessage){
				Bpower2Logs.Companion.i("SfaDialogManager", "presql result = " + result);
				if(result != null && result.equals("1") && ! isDestroyed){
					showMessage(messageItemsList.get(counter));
				}else{
					counter ++;
					if(! isDestroyed){
						showCurrentMessage();
					}
				}
			}else{
				if(!isDestroyed){
					showCurrentMessage();
				}
			}
		}

		/**
		 * A cancelled task ends the walk: the spinner goes, a toast appears, and no further item
		 * or listener call follows.
		 */
		public void reportGenerationCancelled() {
			dismissDialog();
			Toast.makeText(activity, R.string.sql_execution_error_message, Toast.LENGTH_SHORT).show();
		}
		
	}

	public void setAllDialogsShowedListener(
			AllDialogsShowedListener allDialogsShowedListener) {
		this.allDialogsShowedListener = allDialogsShowedListener;
	}
	
	public interface AllDialogsShowedListener{
		public void allDialogsShowed();
	}
	
	/**
	 * Processes the set-aside messages in order; those with a pre-SQL run asynchronously with
	 * their dialogId, and those without have placeholders filled and are kept.
	 */
	private void executeCollectiveSqls(){
		if(collectiveMessageCounter < collectiveMessages.size()){
			SfaDialogItem dialogItem = collectiveMessages.get(collectiveMessageCounter);
			if(dialogItem.preSqlId != 0){
				List<String[]> params = new ArrayList<String[]>();
				params.add(new String[]{dialogItem.preSqlId + "", null});
				ReportsGeneratorTask reportsGeneratorTask = new ReportsGeneratorTask(new CollectiveMessageSqlListener(), 3, params, dialogItem.dialogId);
				reportsGeneratorTask.setFormDataId(formDataId);
				reportsGeneratorTask.execute(new String[]{visitIdparam, customerIdParam, formIdparam});
			}else{
				dialogItem.content = insertMessageValue(dialogItem.content);
				collectiveMessageCounter++;
				executeCollectiveSqls();
			}

		}else{
			showCollectiveDialog();
		}
	}
	

	private class CollectiveMessageSqlListener implements ReportsGeneratorTask.ReportsGeneratorTaskListener{

		public void reportGenerated(String selectionategory,
				String reportParameterCategory, int visitedCustomerReportId,
				String result) {
			// Removing at the current index shifts the next item into that slot, so the index
			// stays. For [A, B] with A returning "0", the list becomes [B] and the index stays 0.
			if(result == null || result.equals("0")){
				collectiveMessages.remove(collectiveMessageCounter);
			}else{
				SfaDialogItem item = collectiveMessages.get(collectiveMessageCounter);
				item.content = insertMessageValue(collectiveMessages.get(collectiveMessageCounter).content);
				collectiveMessageCounter++;
			}
			executeCollectiveSqls();
		}

		public void reportGenerationCancelled() {
			dismissDialog();
			Toast.makeText(activity, R.string.sql_execution_error_message, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * The combined dialog's close callback ends the run through closeManager; if the pre-SQL pass
	 * removed every message, the run ends at once.
	 */
	private void showCollectiveDialog() {
		final SfaDialogManager manager = this;
		if(collectiveMessages.size() > 0 && ! activity.isFinishing()){

			collectiveMsgDialog = new SfaMessagesDialog(activity, collectiveMessages, () -> manager.closeManager());
			collectiveMsgDialog.show();
		}else{
			closeManager();
		}
	}

	/**
	 * Rebuilds the combined dialog from the current list, only while it is showing.
	 */
	public void refreshCollectiveMsgDialog(){
		if(collectiveMsgDialog != null && collectiveMsgDialog.isShowing()){
			collectiveMsgDialog.dismiss();
			showCollectiveDialog();
		}
	}
	
	/**
	 * Read when each later SQL task and report screen is started, so it should be set before
	 * showEventDialog.
	 */
	public void setFormDataId(int id){
		formDataId = id;
	}

}
