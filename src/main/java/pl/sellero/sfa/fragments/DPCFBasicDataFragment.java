/*
 * Shows one plan definition as a two-column label and value table, and lets the user start a
 * report for that plan. On first start, GetDPCFDetailsList reads the PLAN_DEF row and the optional
 * execution results on a background thread. generateRow turns each column into zero, one or two
 * rows. addRow collects those rows in tableElements and posts them to mainTable on the UI thread,
 * but only once their count reaches the array length. The plan dates and dictionary type captured
 * during that load become the report task's arguments, and a report finished with font size 0
 * repeats the load.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.screens.DPCFDetailsScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.ReportProgressTimer;
import pl.sellero.sfa.system.ReportsGeneratorTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class DPCFBasicDataFragment extends Fragment implements ReportsGeneratorTask.ReportsGeneratorTaskListener {

	/**
	 * Holds whichever wait dialog was shown last, whether by the load task or the report menu
	 * item, so each dismiss acts on the most recently stored one.
	 */
	private ProgressDialog progressDialog;

	private ReportsGeneratorTask reportsGeneratorTask;

	/**
	 * Set in onCreate and cleared in the first onStart, so the load runs once per fragment
	 * instance rather than on every return to the foreground.
	 */
	private boolean firstStart;
	/**
	 * Written when the key 9 column is processed and read by key 10, so key 9 must come before key
	 * 10. It stays at -1, or its previous value, when those columns are skipped.
	 */
	private int enumPrzedmiot = -1;
	/**
	 * Next free slot in tableElements. It is reset to 0 after each flush to the table and before a
	 * reload in reportGenerated.
	 */
	private int currentIndex = 0;
	/**
	 * Needs exactly one slot per produced row. Without subjects: keys 3 to 8 give 6 rows, key 9
	 * gives 1, key 10 gives 2, keys 11 to 17 give 7, and 3 execution rows make 19. Plans with
	 * subjects skip keys 9 and 10, giving 16.
	 */
	private TableRow[] tableElements;
	/**
	 * These three values are filled from PLD_DATA_OD, PLD_DATA_DO and PLD_SLO_TYP during the load.
	 * They stay empty strings until the load has run.
	 */
	private String planDefFrom = "";
	private String planDefTo = "";
	private String DPCFPlanId;
	private String pldSloTyp = "";
	private Activity parentActivity;
	private TableLayout mainTable;
	private View fragmentView = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstStart = true;
		// The fragment must be created with an arguments bundle carrying this id. The id is bound
		// as a parameter for the execution-result query and concatenated into the PLAN_DEF query.
		DPCFPlanId = getArguments().getString("dpcf_plan_id");
		// Initial size only; doInBackground replaces the array once it knows whether the plan has
		// subjects.
		tableElements = new TableRow[19];
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept and returned on later calls, so the same mainTable and its
		// rows are reused.
		if (fragmentView == null) {
			fragmentView = inflater.inflate(R.layout.dpcf_details_basic_data, container, false);
			mainTable = (TableLayout) fragmentView.findViewById(R.id.DPCF_basic_data_table);
		}
		return fragmentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (firstStart) {
			firstStart = false;
			new GetDPCFDetailsList().execute();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.dpcf_basic_data, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.dpcf_count:
				// While a bar report is running, only a warning is shown and no new task starts.
				if (ReportProgressTimer.getInstance().isBarReportExecuting()) {
					final AlertDialog alertDialog = DialogFactory.getAlertDialog(parentActivity,
							getString(R.string.bar_report_executing_warning_2));
					alertDialog.show();
				} else {
					progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait),
							true);

					reportsGeneratorTask = new ReportsGeneratorTask(this);
					// Passes a blank first value, the plan start and end dates, null, the plan id
					// and the dictionary type. If the menu is used before the load finishes, the
					// dates and type are still empty strings.
					reportsGeneratorTask.execute("", planDefFrom, planDefTo, null, DPCFPlanId, pldSloTyp);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void reportGenerated(String reportTitle, String reportPath, int fontSize, String reportInfo) {
		// Dismisses the wait dialog shown when the report was started from the menu.
		progressDialog.dismiss();
		// Only a fontSize of 0 rebuilds the table. Resetting currentIndex makes the new batch
		// start at slot 0 even if an earlier batch stopped part way.
		if (fontSize == 0) {
			currentIndex = 0;
			new GetDPCFDetailsList().execute();
		}
	}

	@Override
	public void reportGenerationCancelled() {
		progressDialog.dismiss();
	}

	private void showInterruptTaskQuestionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(R.string.report_generator_interrupt_question).setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int id) {
						dialog.dismiss();
						progressDialog.dismiss();
						if (reportsGeneratorTask != null) {
							progressDialog = ProgressDialog.show(parentActivity, "",
									getString(R.string.message_wait_for_operation_finish), true);
							reportsGeneratorTask.interruptReportGeneration();
						}
					}
				}).setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * rowKey is the PLAN_DEF column position, counted from 1, as text, so the mapping depends on
	 * column order, not column names. Each case fills a label in slot 0 and a value in slot 1, and
	 * the single addRow at the end emits it. The default case emits nothing. This runs on the
	 * background thread.
	 */
	private void generateRow(String rowKey, String rowValue) {
		String[] dpcfElements = new String[2];
		String query;
		Cursor dpcfInfo;
		switch (Integer.parseInt(rowKey)) {
			case 3:
				query = "select SLO_NAZWA from SLOWNIK where SLO_ID = "
						+ rowValue + " limit 1";
				dpcfInfo = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
				dpcfElements[0] = getString(R.string.dpcf_basic_data_type_label);
				// If the dictionary id has no match, the value stays null and the row shows an
				// empty value.
				if (dpcfInfo.moveToFirst()) {
					dpcfElements[1] = dpcfInfo.getString(0);
				}
				dpcfInfo.close();
				break;
			case 4:
				query = "select SLO_NAZWA from SLOWNIK where SLO_ID = "
						+ rowValue + " limit 1";
				dpcfInfo = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
				dpcfElements[0] = getString(R.string.dpcf_basic_data_subtype_label);
				if (dpcfInfo.moveToFirst()) {
					dpcfElements[1] = dpcfInfo.getString(0);
				}
				dpcfInfo.close();
				break;
			// A missing dictionary entry is handled here too. The label is set first and the
			// value is left null.
			case 17:
				dpcfElements[0] = getString(R.string.dpcf_basic_data_plan_type_label);
				query = "select SLO_NAZWA from SLOWNIK where SLO_ID = "
						+ rowValue + " limit 1";
				dpcfInfo = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
				if (dpcfInfo.moveToFirst()) {
					dpcfElements[1] = dpcfInfo.getString(0);
				}
				dpcfInfo.close();
				break;
			// The representative is shown as the first selected column, a space, then the second.
			case 5:
				query = "select REP_NAZWISKO, REP_IMIE from REP where REP_ID = "
						+ rowValue + " limit 1";
				dpcfInfo = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
				dpcfElements[0] = getString(R.string.dpcf_basic_data_creator_label);
				if (dpcfInfo.moveToFirst()) {
					dpcfElements[1] = dpcfInfo.getString(0) + " " + dpcfInfo.getString(1);
				}
				dpcfInfo.close();
				break;
			case 6:
				query = "select REP_NAZWISKO, REP_IMIE from REP where REP_ID = "
						+ rowValue + " limit 1";
				dpcfInfo = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
				dpcfElements[0] = getString(R.string.dpcf_basic_data_employee_label);
				if (dpcfInfo.moveToFirst()) {
					dpcfElements[1] = dpcfInfo.getString(0) + " " + dpcfInfo.getString(1);
				}
				dpcfInfo.close();
				break;
			case 7:
				dpcfElements[0] = getString(R.string.dpcf_basic_data_start_label);
				dpcfElements[1] = rowValue;
				break;
			case 8:
				dpcfElements[0] = getString(R.string.dpcf_basic_data_end_label);
				dpcfElements[1] = rowValue;
				break;
			case 9:
				enumPrzedmiot = Integer.parseInt(rowValue);
				// Codes 1 to 5 map to a label; any other code leaves the value null.
				switch (enumPrzedmiot) {
					case 1:
						dpcfElements[1] = getString(R.string.sales_plan_details_producer_label);
						break;
					case 2:
						dpcfElements[1] = getString(R.string.sales_plan_details_brand_label);
						break;
					case 3:
						dpcfElements[1] = getString(R.string.dpcf_basic_data_product_label);
						break;
					case 4:
						dpcfElements[1] = getString(R.string.dpcf_basic_data_dictionary_label);
						break;
					case 5:
						dpcfElements[1] = getString(R.string.dpcf_basic_data_sku_group_label);
						break;
				}
				dpcfElements[0] = getString(R.string.dpcf_basic_data_item_type_label);
				break;
			case 10:
				String dpcfItemsTable = "";
				String dpcfItemsPrefix = "";
				// The code stored by key 9 picks the table and column prefix. For example, code 3
				// gives select TO3_NAZWA, TO3_OPIS from TOWAR3 where TO3_ID = value limit 1.
				switch (enumPrzedmiot) {
					case 1:
						dpcfItemsTable = "TOWAR1";
						dpcfItemsPrefix = "TO1_";
						break;
					case 2:
						dpcfItemsTable = "TOWAR2";
						dpcfItemsPrefix = "TO2_";
						break;
					case 3:
						dpcfItemsTable = "TOWAR3";
						dpcfItemsPrefix = "TO3_";
						break;
					case 4:
						dpcfItemsTable = "SLOWNIK";
						dpcfItemsPrefix = "SLO_";
						break;
					case 5:
						dpcfItemsTable = "GRUPA_T3";
						dpcfItemsPrefix = "GT3_";
						break;
				}
				query = "select " + dpcfItemsPrefix + "NAZWA, " + dpcfItemsPrefix + "OPIS from " + dpcfItemsTable
						+ " where " + dpcfItemsPrefix + "ID = " + rowValue + " limit 1";
				dpcfInfo = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);

				if (dpcfInfo != null && dpcfInfo.getCount() > 0) {
					dpcfInfo.moveToFirst();

					dpcfElements[0] = getString(R.string.dpcf_basic_data_item_label);
					dpcfElements[1] = dpcfInfo.getString(0);

					// The item row is added here, and the description row is left in dpcfElements
					// for the final addRow, so this case always produces two rows.
					addRow(dpcfElements);

					dpcfElements = new String[2];

					dpcfElements[0] = getString(R.string.dpcf_basic_data_item_description_label);
					// A SQL NULL and the text "null" both display as an empty description.
					dpcfElements[1] = dpcfInfo.getString(1) == null || dpcfInfo.getString(1).equals("null") ? ""
							: dpcfInfo.getString(1);
				} else {
					// When nothing matches, both rows are still added with empty values, so the
					// row count still reaches the array length.
					dpcfElements[0] = getString(R.string.dpcf_basic_data_item_label);
					dpcfElements[1] = "";

					addRow(dpcfElements);

					dpcfElements = new String[2];

					dpcfElements[0] = getString(R.string.dpcf_basic_data_item_description_label);
					dpcfElements[1] = "";

				}
				if (dpcfInfo != null) {
					dpcfInfo.close();
				}
				break;
			case 11:
				// Only codes 1 and 2 have labels; other codes leave the value null.
				switch (Integer.parseInt(rowValue)) {
					case 1:
						dpcfElements[1] = getString(R.string.sales_plan_details_value_label);
						break;
					case 2:
						dpcfElements[1] = getString(R.string.dpcf_basic_data_saturation_label);
						break;
				}
				dpcfElements[0] = getString(R.string.dpcf_basic_data_value_type_label);
				break;
			case 12:
				dpcfElements[0] = getString(R.string.dpcf_basic_data_plan_value_label);
				dpcfElements[1] = rowValue;
				break;
			case 13:
				dpcfElements[0] = getString(R.string.dpcf_basic_data_plan_number_a_label);
				// An empty or "null" value shows as "0"; for example, "null" becomes "0".
				dpcfElements[1] = (rowValue.equals("") || rowValue.equals("null")) ? "0" : rowValue;

				break;
			case 14:
				dpcfElements[0] = getString(R.string.dpcf_basic_data_plan_number_b_label);
				dpcfElements[1] = (rowValue.equals("") || rowValue.equals("null")) ? "0" : rowValue;

				break;
			case 15:
				dpcfElements[0] = getString(R.string.dpcf_basic_data_notice_label);
				dpcfElements[1] = (rowValue.equals("") || rowValue.equals("null")) ? "" : rowValue;

				break;
			case 16:
				query = "select SLO_NAZWA from SLOWNIK where SLO_ID = "
						+ rowValue + " limit 1";
				dpcfInfo = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
				dpcfElements[0] = getString(R.string.dpcf_basic_data_status_label);
				if (dpcfInfo.moveToFirst()) {
					dpcfElements[1] = dpcfInfo.getString(0);
				}
				dpcfInfo.close();
				break;
			default:
				// columns without a displayed row
				dpcfElements = null;
				break;
		}
		addRow(dpcfElements);
	}

	/**
	 * Called from the background thread, so it only builds views and never touches mainTable
	 * itself. A null array is ignored and takes no slot.
	 */
	public void addRow(String[] dpcfElements) {
		if (dpcfElements != null) {
			TableRow tableRow = new TableRow(parentActivity);

			TextView dpcfLabel = new TextView(parentActivity);
			dpcfLabel.setTextColor(Color.BLACK);
			dpcfLabel.setText(dpcfElements[0]);
			dpcfLabel.setPadding(6, 3, 15, 3);

			TextView dpcfValue = new TextView(parentActivity);
			dpcfValue.setTextColor(Color.BLACK);
			dpcfValue.setText(dpcfElements[1]);
			dpcfValue.setPadding(0, 0, 6, 0);

			tableRow.addView(dpcfLabel);
			tableRow.addView(dpcfValue);

			tableElements[currentIndex] = tableRow;
			currentIndex++;

			// The rows are attached on the UI thread only when the batch is full. Resetting the
			// index afterwards lets any further rows start a new batch.
			if (currentIndex == tableElements.length) {
				parentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// the last collected row is shown in the third position
						for (int i = 0; i < tableElements.length; i++) {
							if (i > 2) {
								mainTable.addView(tableElements[i - 1]);
							} else if (i < 2) {
								mainTable.addView(tableElements[i]);
							} else if (i == 2) {
								mainTable.addView(tableElements[tableElements.length - 1]);
							}
						}
					}
				});
				currentIndex = 0;
			}
		}
	}

	public class GetDPCFDetailsList extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			if (parentActivity != null && !parentActivity.isFinishing()) {
				progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
			}
			// Clears rows from any earlier load before the new batch. mainTable is set in
			// onCreateView, which runs before onStart starts this task.
			mainTable.removeAllViews();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			String exec_exec_percent = "";
			String refresh_time = "";
			String exec_value = "";
			// The execution-result table may be absent. The exception is logged, and the three
			// values stay empty so they later show the no-value label.
			try {
				String query = "select * from plan_def_execution_result where plan_def_id = ?";
				final Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{DPCFPlanId});
				if (cursor.moveToFirst()) {
					refresh_time = cursor.getString(cursor.getColumnIndex("refresh_time"));
					exec_value = cursor.getString(cursor.getColumnIndex("exec_value"));
					exec_exec_percent = cursor.getString(cursor.getColumnIndex("exec_percent"));
				}
				cursor.close();
			} catch (final Exception ex) {
				Bpower2Logs.Companion.i("DPCFBasicDataScreen", "table plan_def_execution_result not exists");
			}
			Vector<String[]> dpcfElements = new Vector<>();
			String query = "select * from PLAN_DEF where PLD_ID = " + DPCFPlanId + " limit 1";
			Cursor dpcfInfo = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);

			// Decides both the array size and whether columns 8 and 9 are skipped.
			boolean planWithSubjects = DPCFDetailsScreen.isPlanWithSubjects(DPCFPlanId);

			if (planWithSubjects) {
				tableElements = new TableRow[16];
			} else {
				tableElements = new TableRow[19];
			}

			if (dpcfInfo.moveToFirst()) {
				for (int i = 0; i < dpcfInfo.getColumnCount(); i++) {
					// Column indexes 8 and 9 are keys 9 and 10, the item type and the item.
					// Together they account for the three-row difference between 19 and 16.
					if (planWithSubjects && (i == 8 || i == 9)) {
						continue;
					}
					if (dpcfInfo.getColumnName(i).equals("PLD_DATA_OD")) {
						planDefFrom = dpcfInfo.getString(i);
					}
					if (dpcfInfo.getColumnName(i).equals("PLD_DATA_DO")) {
						planDefTo = dpcfInfo.getString(i);
					}
					if (dpcfInfo.getColumnName(i).equals("PLD_SLO_TYP")) {
						pldSloTyp = dpcfInfo.getString(i);
					}
					// The key is the index plus one, so column index 2 becomes key "3".
					String[] dpcfElement = {"" + (i + 1), dpcfInfo.getString(i)};
					dpcfElements.add(dpcfElement);
				}
			}
			dpcfInfo.close();
			if (dpcfElements.size() > 0) {
				for (String[] data : dpcfElements) {
					generateRow(data[0], data[1]);

					// The execution rows are inserted right after the plan value row, key 12, and
					// before key 13. Null, empty or "null" values become the no-value label. A
					// percent of "85" becomes "85 %".
					if (data[0].equals("12")) {
						if (refresh_time == null || refresh_time.equals("") || refresh_time.equals("null")) {
							refresh_time = getString(R.string.dpcf_basic_data_no_value_label);
						}
						if (exec_value == null || exec_value.equals("") || exec_value.equals("null")) {
							exec_value = getString(R.string.dpcf_basic_data_no_value_label);
						}
						if (exec_exec_percent == null || exec_exec_percent.equals("") || exec_exec_percent.equals("null")) {
							exec_exec_percent = getString(R.string.dpcf_basic_data_no_value_label);
						} else {
							exec_exec_percent += " %";
						}
						addRow(new String[]{getString(R.string.dpcf_basic_data_refresh_time), refresh_time});
						addRow(new String[]{getString(R.string.dpcf_basic_data_exec_value), exec_value});
						addRow(new String[]{getString(R.string.dpcf_basic_data_exec_percent), exec_exec_percent});
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Uses the same guard as onPreExecute, so the dialog is dismissed only when it could
			// have been shown.
			if (parentActivity != null && !parentActivity.isFinishing()) {
				progressDialog.dismiss();
			}
		}
	}
}
