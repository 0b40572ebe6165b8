/*
 * Shows an existing vacation request read-only through the inherited form adapter, and in KOS mode
 * lets the user confirm or deny it. setFormItemValue keeps the date, type and status items in
 * fields. The menu, the save checks and the date range dialog all read those fields, so the form
 * items must be delivered before any of them is used. A decision goes from the menu through
 * VacationReasonDialog back into onVacationReasonSelected. That method writes a log row, updates
 * the request status, marks the request for upload and closes the screen. The menu can also open a
 * date range dialog that starts the absence report.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.VacationReasonListener;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Screen with vacation request preview.
 */
public class VacationRequestPreviewScreen extends SimpleFormScreen implements
		View.OnClickListener, FormSaveTaskListener, VacationReasonListener {
	/**
	 * The name of the vacation table in the database.
	 */
	public static final String VACATION_TABLE_NAME = "URLOP_WNIOSEK";
	/**
	 * The id range for this table.
	 */
	public static final int VACATION_TABLE_RANGE = 128;

	/**
	 * These item fields stay null until setFormItemValue receives the form items with field
	 * numbers 3 (start date), 4 (end date), 2 (type) and 5 (status).
	 */
	private SimpleFormItem dateStartItem;
	private SimpleFormItem dateEndItem;
	private Button saveButton;
	private Button cancelButton;
	private SimpleFormItem vacationType;
	private SimpleFormItem requestStatus;


	/**
	 * The information dialog.
	 */
	private AlertDialog infoDialog;
	/**
	 * The progress dialog.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - "
				+ getString(R.string.vacation_details_screen_title));

		// Builds form 1 through the inherited adapter.
		this.simpleFormAdapter.createForm(1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.vacation_form_options, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false while the status item is still null keeps the menu from showing. Confirm
		// and deny are switched on only in KOS mode when the status value is exactly "2742";
		// otherwise they keep the visibility given by the menu resource.
		if (this.requestStatus != null) {
			if (SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
				if (this.requestStatus.getValue() != null && this.requestStatus.getValue().equals("2742")) {
					menu.findItem(R.id.confirm_vacation_request)
							.setVisible(true);
					menu.findItem(R.id.deny_vacation_request).setVisible(true);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both decision items open the same reason dialog, and the flag selects confirm or deny
		// mode.
		case R.id.confirm_vacation_request:
			showReasonDialog(true);
			return true;
		case R.id.deny_vacation_request:
			showReasonDialog(false);
			return true;
		case R.id.vacationAbsenceReport:
			new DateSelectorsPicker(this).show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Show an dialog where the user will add a reason for the decision in the
	 * vacation request.
	 * 
	 * @param confirmState
	 *            if we are confirming the request or denying it.
	 */
	private void showReasonDialog(boolean confirmState) {
		VacationReasonDialog reasonDialog = new VacationReasonDialog(this,
				confirmState);
		// The dialog reports the chosen reason back to this screen as its VacationReasonListener.
		reasonDialog.setResultListener(this);
		reasonDialog.show();
	}

	@Override
	public void closeFormScreen(Vector<SimpleFormItem> formItems) {
	}

	@Override
	public void newRowSaved(int id) {
	}

	@Override
	public void formBuilt() {
	}

	@Override
	public void setFormItemValue(SimpleFormItem formItem) {
		// The field number selects which item is kept. Field 6 has a null value or the literal
		// text "null" replaced by a single space before its view is built.
		if (formItem.getFieldNum() == 3) {
			this.dateStartItem = formItem;
		} else if (formItem.getFieldNum() == 4) {
			this.dateEndItem = formItem;
		} else if (formItem.getFieldNum() == 2) {
			this.vacationType = formItem;
		} else if (formItem.getFieldNum() == 5) {
			this.requestStatus = formItem;
		} else if (formItem.getFieldNum() == 6) {
			if (formItem.getValue() == null) {
				formItem.setValue(" ");
			} else if (formItem.getValue().equals("null")){
				Bpower2Logs.Companion.i("opt", "formItem.getValue().equals(\"null\")");
				formItem.setValue(" ");
			}
		}

		// Every item's view is built here and made non-focusable, whatever its field number.
		formItem.buildView(this).setFocusable(false);
	}

	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.button_ok_label,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			try {
				// Dates are compared as yyyy-MM-dd after trimming. Equal start and end dates pass;
				// only a start after the end stops the save with an error.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

				Date dateStart = sdf.parse(dateStartItem.getValue().trim());
				Date dateEnd = sdf.parse(dateEndItem.getValue().trim());
				if (dateStart.after(dateEnd)) {
					builder.setMessage(R.string.vacation_request_add_date_diff_error);
					infoDialog = builder.create();
					infoDialog.show();
					return;
				}
			} catch (ParseException e) {
				// A value that does not parse skips the range check, and the flow goes on to the
				// type check below.
				e.printStackTrace();
			}

			// Type value "86" is rejected with its own error message before the confirmation
			// dialog appears.
			if (vacationType.getValue().equals("86")) {
				builder.setMessage(R.string.vacation_request_add_wrong_type_error);
				infoDialog = builder.create();
				infoDialog.show();
				return;
			}

			// The same builder is reused, so the new positive button replaces the OK button set
			// above. Only the error dialogs keep that OK button.
			builder.setMessage(R.string.vacation_request_add_before_save_message);

			final VacationRequestPreviewScreen ctx = this;
			builder.setPositiveButton(R.string.button_yes_label,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes submits the form through the inherited adapter.
							simpleFormAdapter.submitForm();
						}
					});
			builder.setNegativeButton(R.string.button_no_label,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No does not return straight to the form. A second dialog asks
							// whether to drop the changes, and only its Yes finishes the screen.
							dialog.cancel();

							// ask whether to cancel the changes in the request
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ctx);
							builder.setMessage(R.string.vacation_request_add_cancel_changes_question);

							builder.setPositiveButton(R.string.button_yes_label,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int whichButton) {
											dialog.dismiss();
											ctx.finish();
										}
									});
							builder.setNegativeButton(R.string.button_no_label,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									});
							infoDialog = builder.create();
							infoDialog.show();
						}
					});

			infoDialog = builder.create();
			infoDialog.show();
		} else if (v == cancelButton) {
			this.finish();
		}
	}

	/**
	 * RESULT_OK closes the screen, RESULT_LIMIT_ERROR shows the id-range dialog, and any other
	 * value only shows a failure toast, leaving the screen open.
	 */
	@Override
	public void savingResult(int result) {

		// The null check covers results that arrive when no progress dialog was created.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		switch (result) {
		case FormSaveTask.RESULT_OK:
			Toast toast = Toast.makeText(this, R.string.message_form_save_ok,
					Toast.LENGTH_SHORT);
			toast.show();
			this.finish();
			break;
		case FormSaveTask.RESULT_LIMIT_ERROR:
			showInfoDialog();
			break;
		default:
			Toast toastFail = Toast.makeText(this,
					R.string.message_form_save_failed, Toast.LENGTH_SHORT);
			toastFail.show();
			break;
		}
	}

	/**
	 * Show an dialog that the maximum id range identifier was reached.
	 */
	private void showInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.message_id_range_max)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_ok_label),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onVacationReasonSelected(boolean statusConfirmed,
			int reasonId, String reasonText) {

		// Records a decision in a fixed order: a log row in URLOP_WNIOSEK_DZIENNIK, then the new
		// request status, then the upload mark, then the screen closes.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ContentValues cv = new ContentValues();
		// The log row is tied to this request by formId and to the editor by rep id.
		// UWD_SLO_STATUS1 always gets 2742, the status value the menu requires before the decision
		// items appear. UWD_SLO_STATUS2 gets 2743 when confirmed and 2746 when denied.
		cv.put("UWD_ID_URLOP", formId);
		cv.put("UWD_ID_EDYTOR", SFARuntime.getInstance().getSfaPersistence()
				.getRepId(false));
		cv.put("UWD_DATA_MOD", sdf.format(new Date()));
		cv.put("UWD_UWAGI", reasonText);
		cv.put("UWD_SLO_STATUS1", 2742);

		if (statusConfirmed) {
			cv.put("UWD_SLO_STATUS2", 2743);
		} else {
			cv.put("UWD_SLO_STATUS2", 2746);
		}

		cv.put("UWD_SLO_POWOD", reasonId);
		// The log row is saved with range "129" and key column UWD_ID.
		DatabaseUtils.getInstance().saveToTableWithRange(
				"129",
				"URLOP_WNIOSEK_DZIENNIK", cv, "UWD_ID");

		// update status
		ContentValues cvWnio = new ContentValues();

		// The request row gets the same new value as UWD_SLO_STATUS2, matched by URW_ID equal to
		// formId.
		if (statusConfirmed) {
			cvWnio.put("URW_SLO_STATUS", 2743);
		} else {
			cvWnio.put("URW_SLO_STATUS", 2746);
		}
		SFARuntime.getInstance().getSfaDb().getWritableDatabase()
				.update(VACATION_TABLE_NAME, cvWnio, "URW_ID = ?",
						new String[] { "" + formId });

		// mark the request for upload
		DatabaseUtils.getInstance().updateDataForUpload(formId,
				VACATION_TABLE_NAME, "URW_ID");


		finish();
	}

	/**
	 * The dialog to select dates for generation of the report screen.
	 */
	private class DateSelectorsPicker extends Dialog implements View.OnClickListener,
			DatePickerDialog.OnDateSetListener {

		/**
		 * The context needed for intent.
		 */
		private Context ctx;

		/**
		 * The button to choose date from.
		 */
		private Button dateStart;
		/**
		 * The button to choose date to.
		 */
		private Button dateEnd;
		/**
		 * The button to start the generation.
		 */
		private Button generate;
		/**
		 * The button to cancel the popup.
		 */
		private Button cancel;

		/**
		 * If the start date is selected, otherwise the end date is selected.
		 */
		private boolean setStartDate;

		/**
		 * {@link DatePickerDialog} to select the date from.
		 */
		private DatePickerDialog datePickerFrom;
		/**
		 * {@link DatePickerDialog} to select the date to.
		 */
		private DatePickerDialog datePickerTo;

		/**
		 * Constructor that sets the context.
		 * 
		 * @param context
		 *            the context to attach to this popup.
		 */
		public DateSelectorsPicker(Context context) {
			super(context);
			// ctx is the screen that opened the dialog. It is used to create the date pickers, to
			// scale the width and to build the report intent.
			ctx = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.vacation_date_selectors_dialog);
			setTitle(VacationRequestPreviewScreen.this.getResources().getString(
					R.string.vacation_select_dates_title));

			android.view.WindowManager.LayoutParams params = this.getWindow()
					.getAttributes();

			// The width is 280 density-independent pixels converted to pixels; at density 2.0 the
			// dialog is 560 pixels wide.
			params.width = (int) (280 * ctx.getResources().getDisplayMetrics().density);

			this.getWindow().setAttributes(
					params);

			dateStart = (Button) findViewById(R.id.vacation_absence_report_date_from_button);
			dateEnd = (Button) findViewById(R.id.vacation_absence_report_date_to_button);
			generate = (Button) findViewById(R.id.vacation_absence_report_generate_button);
			cancel = (Button) findViewById(R.id.vacation_absence_report_cancel_button);

			// Both pickers open on today's date, while the buttons start with the request's own
			// dates.
			final Calendar c = Calendar.getInstance();
			datePickerFrom = new DatePickerDialog(ctx, this,
					c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			datePickerTo = new DatePickerDialog(ctx, this, c.get(Calendar.YEAR),
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

			// This reads the outer screen's date items, so setFormItemValue must already have set
			// them. If the user changes nothing, the trimmed form dates are what the report
			// receives.
			dateStart.setText(dateStartItem.getValue().trim());
			dateEnd.setText(dateEndItem.getValue().trim());

			dateStart.setOnClickListener(this);
			dateEnd.setOnClickListener(this);
			generate.setOnClickListener(this);
			cancel.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			if (v == cancel) {
				cancel();
			} else if (v == dateStart) {
				// Both pickers share one listener, so this flag tells onDateSet which button
				// receives the picked date.
				setStartDate = true;
				datePickerFrom.show();
			} else if (v == dateEnd) {
				setStartDate = false;
				datePickerTo.show();
			} else if (v == generate) {
				// The report gets the button texts as date_from and date_to. The dialog is closed
				// first, and startActivity here is the outer activity's method, since Dialog has
				// none.
				Intent intent = new Intent(ctx,
						VacationAbsenceReportScreen.class);
				intent.putExtra("date_from", dateStart.getText().toString());
				intent.putExtra("date_to", dateEnd.getText().toString());
				cancel();
				startActivity(intent);
			}
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// DatePicker months start at 0, so one is added, and the month and day are zero
			// padded. For example, monthOfYear 0 and dayOfMonth 5 become "01" and "05", which
			// gives the same yyyy-MM-dd shape as the form dates.
			String month = "" + (monthOfYear + 1);
			String day = "" + dayOfMonth;

			if (monthOfYear + 1 < 10) {
				month = "0" + month;
			}
			if (dayOfMonth < 10) {
				day = "0" + day;
			}
			if (setStartDate) {
				dateStart.setText(year + "-" + month + "-" + day);
			} else {
				dateEnd.setText(year + "-" + month + "-" + day);
			}
		}
	}

}
