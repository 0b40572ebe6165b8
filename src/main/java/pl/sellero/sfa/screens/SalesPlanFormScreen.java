/*
 * Shows one monthly sales plan for editing in one of three modes taken from the intent extras: PH
 * (rep plan, only realisation editable), KLI (client plan) or NEW (blank client plan). onStart
 * loads the stored rows or sets defaults. Text watchers keep the done percentages and the
 * validation flag current. The calculate button fills realisation from orders, directly or through
 * a MerchandiseList callback. The month and subject buttons carry the plan date (yyyy-MM-dd) and
 * subject id in their tags, and every calculation and save reads those tags. Saving writes two
 * rows in sequence, amount/CSS first and then value, and the screen closes after the second
 * success.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.MerchandiseList;
import pl.sellero.sfa.data.ProdInfoZSDecoderListener;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * The activity is itself the listener for clicks, radio changes, dialog cancels, save results and
 * calculation results, so all of these callbacks share the fields below.
 */
public class SalesPlanFormScreen extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, DialogInterface.OnCancelListener, FormSaveTaskListener,
		ProdInfoZSDecoderListener {

	// Keys for form initialization:
	public static final String SALES_PLAN_FORM_MODE = "sales_plan_form_mode";
	/**
	 * Read with getInt, so a missing extra, or no extras at all, leaves operationalMode at 0,
	 * which is PH mode.
	 */
	public static final int SALES_PLAN_FORM_MODE_PH = 0;
	public static final int SALES_PLAN_FORM_MODE_KLI = 1;
	public static final int SALES_PLAN_FORM_MODE_NEW = 2;
	/**
	 * Id of the plan row that fillWithSavedValues loads; in NEW mode this same extra is written as
	 * PSK_ID_KLIENT.
	 */
	public static final String SALES_PLAN_FORM_ID = "sales_plan_form_id";
	public static final String SALES_PLAN_CLIENT_ID = "sales_plan_client_id";

	// Subtitle bar:
	private ImageView subRepBar;

	// Objects:
	private int operationalMode;
	/**
	 * Indexed 0 to 11 from January, so setupMonthButton subtracts one from the 1-based month in
	 * the date tag.
	 */
	private String[] monthsNames;
	private String clientId;
	private String salesPlanId;
	private Context ctx;
	private MerchandiseList merchandiseList;

	// Form elements:
	private TableLayout mainTable;
	private Button monthButton;
	private Button planSubjectButton;
	private Button saveButton;
	private Button calculateButton;
	private Button cancelButton;
	private Button calculateAmountButton;
	private Button calculateValueButton;
	private RadioGroup subjectRadio;
	private RadioButton producerRadio;
	private RadioButton brandRadio;
	private RadioButton SKURadio;
	private EditText amountPlanText;
	private EditText amountRealisationText;
	private EditText CSSPlanText;
	private EditText CSSRealisationText;
	private EditText valuePlanText;
	private EditText valueRealisationText;
	private TextView amountDoneText;
	private TextView CSSDoneText;
	private TextView valueDoneText;
	/**
	 * The plan and realisation fields of one row share a tag, so a watcher on either field finds
	 * both parts of its row and the same percent label.
	 */
	private String amountTag;
	private String CSSTag;
	private String valueTag;
	// Plan subject: producer (1), brand (2) or SKU (3)
	private int currentRadioSelected;
	/**
	 * These hold the last chosen SKU or brand id, so switching the radio away and back restores
	 * it. onSubjectDismiss and fillWithSavedValues always leave at most one of them non-null.
	 */
	private String savedSKU;
	private String savedBrand;

	// Dialogs:
	private SalesPlanStartDialog monthDialog;
	private SalesPlanSubjectSelectionDialog subjectDialog;
	/**
	 * With Yes its cancel reaches onCancel, which validates and saves. No dismisses it instead.
	 */
	private AlertDialog saveChangesDialog;
	private ProgressDialog progressDialog;

	// DB items to save:
	private Vector<SimpleFormItem> dataForSaving;
	/**
	 * Set to the first and last day of the plan month by startSaving and reused by newRowSaved, so
	 * the second row gets the same range as the first.
	 */
	private String saveFromDate;
	private String saveToDate;

	// Operational:
	private final String KLI_PLAN_TABLE_NAME = "PLAN_SPRZEDAZY_KLI";
	/**
	 * Passed to FormSaveTask as its numeric argument for every insert into the client plan table.
	 */
	private final String PH_PLAN_TABLE_NAME = "PLAN_SPRZEDAZY_REP";
	private final int KLI_PLAN_TABLE_RANGE = 64;
	/**
	 * One String[8] per loaded row, in select order: id, subject kind, subject id, value, amount,
	 * remarks, from date, to date. The query sorts by subject kind, so index 0 is the subject row
	 * and index 1 is the kind-4 value row.
	 */
	private Vector<String[]> selectedValues;
	/**
	 * True once a subject is set: the producer radio, a dialog choice, or a restored brand or SKU.
	 * Save skips the empty-tag error only when this is true.
	 */
	private boolean checkBoxValidation;
	/**
	 * Makes newRowSaved write the second row only on its first call.
	 */
	private boolean secondRowInserted;
	/**
	 * False until the first successful save result. savingResult finishes the screen only on the
	 * next success.
	 */
	private boolean secondInfoDisplayed;
	/**
	 * Reset to true on every watcher run, so it only reflects whether the last edited row parsed.
	 */
	private boolean validationPassed;
	/**
	 * onStart runs again each time the activity returns to the foreground; this flag limits
	 * loading to the first time, so reloading cannot overwrite edits.
	 */
	private boolean firstStart = true;
	/**
	 * afterTextChanged also fires for setText calls, so the values loaded in onStart already set
	 * this flag.
	 */
	private boolean changesMade = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sales_plan_details);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.sales_plan_form_screen_title));

		// Objects:
		ctx = this;
		// Shared source of producer, brand and SKU names, costs, capacities, the sale-day limit
		// and the order calculations.
		merchandiseList = MerchandiseList.getInstance();

		// Operational:
		secondRowInserted = false;
		secondInfoDisplayed = false;
		validationPassed = true;
		amountTag = "amount";
		CSSTag = "CSS";
		valueTag = "value";

		// Form elements:
		monthButton = (Button) findViewById(R.id.salesPlanDetailsDateSelectionButton);
		planSubjectButton = (Button) findViewById(R.id.salesPlanDetailsPlanItemButton);
		calculateAmountButton = (Button) findViewById(R.id.salesPlanDetailsCalculateAmount);
		calculateValueButton = (Button) findViewById(R.id.salesPlanDetailsCalculateValue);
		saveButton = (Button) findViewById(R.id.salesPlanDetailsSubmitButton);
		calculateButton = (Button) findViewById(R.id.salesPlanDetailsCalculateButton);
		cancelButton = (Button) findViewById(R.id.salesPlanDetailsCancelButton);
		subjectRadio = (RadioGroup) findViewById(R.id.salesPlanDetailsPlanItemRadio);
		producerRadio = (RadioButton) findViewById(R.id.salesPlanDetailsPlanItemRadio_Producer);
		brandRadio = (RadioButton) findViewById(R.id.salesPlanDetailsPlanItemRadio_Brand);
		SKURadio = (RadioButton) findViewById(R.id.salesPlanDetailsPlanItemRadio_SKU);
		amountPlanText = (EditText) findViewById(R.id.salesPlanDetailsAmountPlanEditText);
		// Decimal places in amount plan is 4, not 2 as in other text fields:
		amountPlanText.setFilters(new InputFilter[] { new SimpleFormItem.DecimalDigitsInputFilter(11, 4, true) });
		amountRealisationText = (EditText) findViewById(R.id.salesPlanDetailsAmountRealizationEditText);
		// Realisation fields only cap length at 12 characters. Their text is also set from
		// calculations formatted with %.4f or %.2f.
		amountRealisationText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		CSSPlanText = (EditText) findViewById(R.id.salesPlanDetailsCSSPlanEditText);
		CSSPlanText.setFilters(new InputFilter[] { new SimpleFormItem.DecimalDigitsInputFilter(9, 2, true) });
		CSSRealisationText = (EditText) findViewById(R.id.salesPlanDetailsCSSRealizationEditText);
		CSSRealisationText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		valuePlanText = (EditText) findViewById(R.id.salesPlanDetailsValuePlanEditText);
		valuePlanText.setFilters(new InputFilter[] { new SimpleFormItem.DecimalDigitsInputFilter(9, 2, true) });
		valueRealisationText = (EditText) findViewById(R.id.salesPlanDetailsValueRealizationEditText);
		valueRealisationText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		amountDoneText = (TextView) findViewById(R.id.salesPlanDetailsAmountDoneText);
		CSSDoneText = (TextView) findViewById(R.id.salesPlanDetailsCSSDoneText);
		valueDoneText = (TextView) findViewById(R.id.salesPlanDetailsValueDoneText);
		mainTable = (TableLayout) findViewById(R.id.salesPlanDetailsMainTable);

		monthButton.setOnClickListener(this);
		planSubjectButton.setOnClickListener(this);
		calculateAmountButton.setOnClickListener(this);
		calculateValueButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		calculateButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// Tags must be set before the watchers are built, because the MultiTextWatcher constructor
		// reads the tag to pick its percent label.
		amountPlanText.setTag(amountTag);
		amountRealisationText.setTag(amountTag);
		CSSPlanText.setTag(CSSTag);
		CSSRealisationText.setTag(CSSTag);
		valuePlanText.setTag(valueTag);
		valueRealisationText.setTag(valueTag);
		// One watcher per field. Each reparses its whole row, plan and realisation, on every
		// change.
		amountPlanText.addTextChangedListener(new MultiTextWatcher(amountPlanText));
		amountRealisationText.addTextChangedListener(new MultiTextWatcher(amountRealisationText));
		CSSPlanText.addTextChangedListener(new MultiTextWatcher(CSSPlanText));
		CSSRealisationText.addTextChangedListener(new MultiTextWatcher(CSSRealisationText));
		valuePlanText.addTextChangedListener(new MultiTextWatcher(valuePlanText));
		valueRealisationText.addTextChangedListener(new MultiTextWatcher(valueRealisationText));

		// The check() calls in onStart and the setup methods also go through onCheckedChanged.
		subjectRadio.setOnCheckedChangeListener(this);

		// Built once, so month labels follow the current locale's string resources.
		monthsNames = new String[] { getString(R.string.month_name_january), getString(R.string.month_name_february),
				getString(R.string.month_name_march), getString(R.string.month_name_april),
				getString(R.string.month_name_may), getString(R.string.month_name_june),
				getString(R.string.month_name_july), getString(R.string.month_name_august),
				getString(R.string.month_name_september), getString(R.string.month_name_october),
				getString(R.string.month_name_november), getString(R.string.month_name_december) };

		// Subtitle bar:
		subRepBar = (ImageView) findViewById(R.id.sub_rep_bar);
		drawSubtitleBar();
	}

	private void drawSubtitleBar() {
		SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
	}

	/**
	 * Without changes, back closes the screen at once. Otherwise Yes tries to save and No leaves
	 * without saving.
	 */
	@Override
	public void onBackPressed() {

		if (changesMade) {

			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// cancel() triggers the OnCancelListener registered below (onCancel),
						// which runs validation and startSaving. Closing the dialog with the back
						// key takes the same path.
						dialog.cancel();
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// dismiss() does not call the cancel listener, so this path leaves without
						// the save in onCancel.
						dialog.dismiss();
						finish();
						break;
					default:
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(getString(R.string.button_yes_label), dialogListener);
			builder.setNegativeButton(getString(R.string.button_no_label), dialogListener);
			saveChangesDialog = builder.create();
			saveChangesDialog.setOnCancelListener(this);
			saveChangesDialog.setMessage(getString(R.string.message_data_changed));
			saveChangesDialog.show();
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Fills the three realisation fields from orders in the plan's date range. Producer plans sum
	 * the order columns here and close the progress dialog at once. Brand and SKU plans collect
	 * order ids and hand them to MerchandiseList; calculationsResult later fills the fields and
	 * closes the dialog.
	 */
	private void automaticCalculationOfRealisation() {

		progressDialog = ProgressDialog.show(this, "", getString(R.string.message_calculating), true);

		// Get months and year:
		String startDate = monthButton.getTag().toString();
		// The tag gives the year in characters 0-3 and the month in characters 5-6.
		// getActualMaximum then gives the month length, for example 29 for month 02 in a leap
		// year.
		Calendar tempCal = Calendar.getInstance();
		// The day is set to 1 before the month, so a current day such as 31 cannot roll a shorter
		// target month into the next one.
		tempCal.set(Calendar.DAY_OF_MONTH, 1);
		tempCal.set(Calendar.YEAR, Integer.parseInt(startDate.substring(0, 4)));
		tempCal.set(Calendar.MONTH, Integer.parseInt(startDate.substring(5, 7)) - 1);
		int lastMonthDay = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH);

		// 1 is the producer subject; 2 and 3 take the id-based path below.
		if (currentRadioSelected == 1) { // Producer

			// Build query:
			String query = "select " + "ZSP_DEC1, " + "ZSP_DEC2, " + "ZSP_WART_BRUTTO" + " from ZLECENIE_SP"
					+ " where ZSP_ID_REP = "
					+ SFARuntime.getInstance().getSfaPersistence().getRepId(true)
					+ " and (ZSP_FLAGA1 = 3 or ZSP_FLAGA1 = 4)" + " and ZSP_FLAGA2 = 102";

			// Stored plans use their saved from/to dates from row 0, narrowed to the client in KLI
			// mode. NEW uses the tag date up to the "yyyy-MM-" prefix plus lastMonthDay, which is
			// always two digits.
			if (operationalMode != SALES_PLAN_FORM_MODE_NEW) {
				// Limit only to dates from plan sales offer:
				query += " and ZSP_DATA_WYSTAW between '" + selectedValues.get(0)[6] + "' and '"
						+ selectedValues.get(0)[7] + "'";

				// Check plan type and limit data to KLI if on KLI type:
				if (operationalMode == SALES_PLAN_FORM_MODE_KLI) {
					query += " and ZSP_ID_KLIENT = " + clientId;
				}
			} else {
				// Limit only to the selected month:
				query += " and ZSP_DATA_WYSTAW between '" + startDate + "' and '" + startDate.substring(0, 8)
						+ lastMonthDay + "'";
			}

			// Run query:
			Cursor withSOMValues = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);

			// With no matching orders the realisation fields keep their text; the progress dialog
			// is still dismissed below.
			if (withSOMValues.getCount() > 0) {
				double sumAmount = 0L;
				double sumCSS = 0;
				double sumValue = 0;
				while (withSOMValues.moveToNext()) {
					sumAmount += withSOMValues.getDouble(0); // Amount
					sumCSS += withSOMValues.getDouble(1); // CSS
					sumValue += withSOMValues.getDouble(2); // Value
				}

				// String.format uses the default locale, so the decimal separator may be a comma.
				// Every parse and save replaces ',' with '.' first.
				amountRealisationText.setText(String.format("%.4f", sumAmount));
				CSSRealisationText.setText(String.format("%.2f", sumCSS));
				valueRealisationText.setText(String.format("%.2f", sumValue));

			}

			// Closed before the dialog is dismissed; the sums are already copied into the fields.
			withSOMValues.close();

			progressDialog.dismiss();

		} else { // Calculate for brands or SKUs:

			// Build query:
			String query = "select ZSP_ID from ZLECENIE_SP" + " where ZSP_ID_REP = "
					+ SFARuntime.getInstance().getSfaPersistence().getRepId(true)
					+ " and (ZSP_FLAGA1 = 3 or ZSP_FLAGA1 = 4)" + " and ZSP_FLAGA2 = 102";

			// Same date and client limits as the producer query, but only order ids are selected.
			if (operationalMode != SALES_PLAN_FORM_MODE_NEW) {
				// Limit only to dates from plan sales offer:
				query += " and ZSP_DATA_WYSTAW between '" + selectedValues.get(0)[6] + "' and '"
						+ selectedValues.get(0)[7] + "'";

				// Check plan type and limit data to KLI if on KLI type:
				if (operationalMode == SALES_PLAN_FORM_MODE_KLI) {
					query += " and ZSP_ID_KLIENT = " + clientId;
				}
			} else {
				// Limit only to the selected month:
				query += " and ZSP_DATA_WYSTAW between '" + startDate + "' and '" + startDate.substring(0, 8)
						+ lastMonthDay + "'";
			}

			// Run query:
			Cursor withSOMValues = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
			// The array is sized from getCount, so the loop below fills it exactly.
			String[] parameterZSids = new String[withSOMValues.getCount()];
			int counter = 0;

			// Get all order ids into one array:
			Bpower2Logs.Companion.i("- id zlece\ufffd -", "--- ID ZLECE\ufffd WYKORZYSTYWANYCH DO OBLICZE\ufffd ---");
			while (withSOMValues.moveToNext()) {
				parameterZSids[counter] = withSOMValues.getString(0);
				Bpower2Logs.Companion.i("- ZLECENIE_SP.ZSP_ID -", "order id nr " + counter + ": "
						+ parameterZSids[counter]);
				counter++;
			}

			withSOMValues.close();

			// Double check if order list is not empty:
			if (parameterZSids.length > 0) {
				// Check if brand or sku is selected:
				if (currentRadioSelected == 2) {

					// The subject tag holds the brand id here and the SKU id in the next branch.
					// The result comes back through calculationsResult with the progress dialog
					// still open.
					merchandiseList.getBrandsCalculation(parameterZSids, planSubjectButton.getTag().toString(),
							this);

				} else if (currentRadioSelected == 3) {

					merchandiseList.getSKUCalculation(parameterZSids, planSubjectButton.getTag().toString(), this);
				}

			} else { // There is no orders. Inform user about it:

				// No asynchronous call was made, so the dialog must be closed here.
				progressDialog.dismiss();
				Toast.makeText(this, R.string.message_no_orders, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * value = avgCost * (amount / unitSize). For example, amount 10, unitSize 0.5 and avgCost 4
	 * give 4 * 20 = 80.00. Cost and size stay 1 if no subject kind matches. The watcher enables
	 * this button only after the amount plan has parsed.
	 */
	private void convertAmountToValue() {
		// First get amount for plan:
		double amount = Double.parseDouble(amountPlanText.getText().toString().trim().replace(",", "."));
		double avgCost = 1;
		double unitSize = 1;

		String planSubjectId = planSubjectButton.getTag().toString();

		// SKU figures are looked up by id, passing 3 as the first argument. With no SKU chosen the
		// toast shows and the value field is left unchanged.
		if (currentRadioSelected == 3) {

			if (planSubjectId.length() == 0) {
				Toast.makeText(this, R.string.toast_choose_sku_first, Toast.LENGTH_SHORT).show();
				return;
			}

			avgCost = merchandiseList.getSKUCost(3, planSubjectId);
			unitSize = merchandiseList.getSKUCapacity(3, planSubjectId);
		}

		if (currentRadioSelected == 2) {

			if (planSubjectId.length() == 0) {
				Toast.makeText(this, R.string.toast_choose_brand_first, Toast.LENGTH_SHORT).show();
				return;
			}

			double[] data = merchandiseList.getAvgBrandValueCapacity(planSubjectId);
			avgCost = data[0];
			unitSize = data[1];
		}

		// Producer averages need no id, because the producer tag is always the fixed producer id.
		if (currentRadioSelected == 1) {
			double[] data = merchandiseList.getAvgProducerValueCapacity();
			avgCost = data[0];
			unitSize = data[1];
		}

		// Now proceed with calculations:
		if (unitSize == 0) { // Security for 0 values:
			// A unit size of 0 gives a value of 0 instead of a division result.
			valuePlanText.setText(String.format("%.2f", (double) 0));
		} else {
			valuePlanText.setText(String.format("%.2f", avgCost * (amount / unitSize)));
		}

	}

	/**
	 * Inverse of convertAmountToValue: amount = value / avgCost * unitSize. For example, 80 / 4 *
	 * 0.5 = 10.0000, four decimals to match the amount plan filter.
	 */
	private void convertValueToAmount() {

		// Get values:
		double value = Double.parseDouble(valuePlanText.getText().toString().trim().replace(",", "."));

		double avgCost = 1;
		double unitSize = 1;

		// Trimmed here, so a whitespace-only tag counts as no subject chosen.
		String planSubjectId = planSubjectButton.getTag().toString().trim();

		if (currentRadioSelected == 3) {

			if (planSubjectId.length() == 0) {
				Toast.makeText(this, R.string.toast_choose_sku_first, Toast.LENGTH_SHORT).show();
				return;
			}

			avgCost = merchandiseList.getSKUCost(3, planSubjectId);
			unitSize = merchandiseList.getSKUCapacity(3, planSubjectId);
		}

		if (currentRadioSelected == 2) {

			if (planSubjectId.length() == 0) {
				Toast.makeText(this, R.string.toast_choose_brand_first, Toast.LENGTH_SHORT).show();
				return;
			}

			double[] data = merchandiseList.getAvgBrandValueCapacity(planSubjectId);
			avgCost = data[0];
			unitSize = data[1];
		}

		if (currentRadioSelected == 1) {
			double[] data = merchandiseList.getAvgProducerValueCapacity();
			avgCost = data[0];
			unitSize = data[1];
		}

		// Now proceed with calculations:
		if (avgCost == 0) { // Security for 0 values:
			// An average cost of 0 gives an amount of 0 instead of a division result.
			amountPlanText.setText(String.format("%.4f", (double) 0));
		} else {
			amountPlanText.setText(String.format("%.4f", value / avgCost * unitSize));
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Initialize form components (runs only once!):
		if (firstStart) {

			// Cleared first, so the setup below runs once per activity instance.
			firstStart = false;

			// Get incoming values:
			Bundle incomingData = getIntent().getExtras();
			// Without extras, the mode stays 0 (PH) and both ids stay null.
			if (incomingData != null) {
				operationalMode = incomingData.getInt(SalesPlanFormScreen.SALES_PLAN_FORM_MODE);
				salesPlanId = incomingData.getString(SalesPlanFormScreen.SALES_PLAN_FORM_ID);
				clientId = incomingData.getString(SalesPlanFormScreen.SALES_PLAN_CLIENT_ID);
			}

			// Now change components' properties according to mode:
			if (operationalMode == SALES_PLAN_FORM_MODE_PH) {
				// PH loads the stored rows, then locks every plan-side control, leaving
				// realisation editable.
				fillWithSavedValues(operationalMode);
				setupPHMode();
			} else if (operationalMode == SALES_PLAN_FORM_MODE_KLI) {
				// setupKliMode reads the month tag set here, may lock the form past the sale-day
				// limit, and builds the month dialog.
				fillWithSavedValues(operationalMode);
				setupKliMode();
			} else if (operationalMode == SALES_PLAN_FORM_MODE_NEW) {
				// NEW reads nothing from the database and fills in defaults.
				setupNewPlanMode();
			}
		}
	}

	/**
	 * Every click here sets changesMade, including calculate and cancel.
	 */
	@Override
	public void onClick(View v) {
		changesMade = true;
		if (v == monthButton) {
			// monthDialog exists only after KLI or NEW setup. In PH mode the month button is
			// disabled.
			monthDialog.show();
		} else if (v == planSubjectButton) {
			// The first argument is true only while SKU is the selected kind; the current subject
			// id is passed along.
			subjectDialog = SalesPlanSubjectSelectionDialog.newInstance(
					(currentRadioSelected == 3) ? true : false, planSubjectButton.getTag().toString(),
					false);
			// The decision goes to onSubjectDismiss, which copies the chosen id into the button
			// and the saved brand or SKU.
			subjectDialog.setOnDecisionListener(dialog -> SalesPlanFormScreen.this.onSubjectDismiss(dialog));
			subjectDialog.show(getSupportFragmentManager(), SalesPlanSubjectSelectionDialog.TAG);
		} else if (v == calculateAmountButton) {
			convertValueToAmount();
		} else if (v == calculateValueButton) {
			convertAmountToValue();
		} else if (v == saveButton) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setPositiveButton(R.string.button_ok_label,
					(dialog, which) -> dialog.cancel());

			// The same two checks guard the save in onCancel. A failed parse blocks saving, and so
			// does an empty subject tag unless checkBoxValidation is set.
			if (!validationPassed) {
				builder.setMessage(R.string.sales_plan_fill_all_fields_error);
				builder.create().show();
				return;
			} else if ((!checkBoxValidation) && (planSubjectButton.getTag().toString().length() == 0)) {
				builder.setMessage(R.string.sales_plan_select_plan_subject_error);
				builder.create().show();
				return;
			} else {

				startSaving();
			}

		} else if (v == cancelButton) {
			// Cancel finishes without asking, unlike the back key.
			finish();
		} else if (v == calculateButton) {
			automaticCalculationOfRealisation();
		}
	}

	/**
	 * Keeps only the id of the active kind and clears the other, so a later radio switch restores
	 * just that one.
	 */
	private void onSubjectDismiss(SalesPlanSubjectSelectionDialog dialog) {
		setupPlanSubjectButton(dialog.getSelectedItemId());
		if (currentRadioSelected == 2) {
			savedBrand = dialog.getSelectedItemId();
			savedSKU = null;
		} else if (currentRadioSelected == 3) {
			savedSKU = dialog.getSelectedItemId();
			savedBrand = null;
		}
		checkBoxValidation = true;
		dialog.dismiss();
	}

	/**
	 * Producer fixes the subject to the producer id and disables the button. Any other radio
	 * clears the tag and label first. The second if-chain then restores a saved brand or SKU and
	 * updates currentRadioSelected.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		changesMade = true;
		if (checkedId == R.id.salesPlanDetailsPlanItemRadio_Producer) {

			currentRadioSelected = 1;

			setupPlanSubjectButton(merchandiseList.getProducerId());
			checkBoxValidation = true;

			planSubjectButton.setEnabled(false);

		} else {

			checkBoxValidation = false;

			// Placeholder label shown until a subject is chosen; the empty tag makes save report
			// the missing subject.
			planSubjectButton.setText(getString(R.string.presence_calendar_button_label));
			planSubjectButton.setTag("");

			// In PH mode the subject button stays disabled whatever radio is checked.
			if (operationalMode != SALES_PLAN_FORM_MODE_PH) {
				planSubjectButton.setEnabled(true);
			}
		}

		// Runs after the block above, so a restored brand or SKU replaces the cleared tag.
		if (checkedId == R.id.salesPlanDetailsPlanItemRadio_Brand) {

			currentRadioSelected = 2;

			if (savedBrand != null) {
				setupPlanSubjectButton(savedBrand);
				checkBoxValidation = true;
			}

		} else if (checkedId == R.id.salesPlanDetailsPlanItemRadio_SKU) {

			currentRadioSelected = 3;

			if (savedSKU != null) {
				setupPlanSubjectButton(savedSKU);
				checkBoxValidation = true;
			}
		}

	}

	/**
	 * Disables the month, subject, plan fields and conversion buttons. The realisation fields,
	 * calculate, save and cancel stay usable. KLI mode calls this too once the editing deadline
	 * has passed.
	 */
	private void setupPHMode() {
		monthButton.setEnabled(false);
		planSubjectButton.setEnabled(false);
		subjectRadio.setEnabled(false);
		amountPlanText.setEnabled(false);
		CSSPlanText.setEnabled(false);
		valuePlanText.setEnabled(false);
		producerRadio.setEnabled(false);
		brandRadio.setEnabled(false);
		SKURadio.setEnabled(false);
		calculateAmountButton.setEnabled(false);
		calculateValueButton.setEnabled(false);
	}

	/**
	 * Needs the month tag already set by fillWithSavedValues, since it is parsed at once.
	 */
	private void setupKliMode() {

		// 1-based month from characters 5-6 of the tag.
		int selectedPlanMonth = Integer.parseInt(monthButton.getTag().toString().substring(5, 7));

		// Also check if current month and checked result in less than month
		// difference and current day is more than last day for sales:
		Calendar calendarToChange = Calendar.getInstance();
		// Compares that 1-based month with the 0-based Calendar.MONTH. With a difference of 1 and
		// today past getMaximumSaleDay, the plan fields are locked.
		if (selectedPlanMonth - calendarToChange.get(Calendar.MONTH) == 1) {

			if (calendarToChange.get(Calendar.DAY_OF_MONTH) > merchandiseList.getMaximumSaleDay()) {
				// Set editing to false, as it is passed deadline for editing:
				setupPHMode();
			}

		}

		fillWithSavedValues(operationalMode);

		// Seeded with the current tag; on cancel, onCancel writes its returned date back to the
		// button.
		monthDialog = new SalesPlanStartDialog(this, 1, monthButton.getTag().toString());
		monthDialog.setOnCancelListener(this);
	}

	/**
	 * Uses today's date unless today is past the maximum sale day; then it moves one month ahead,
	 * crossing into January of the next year from December. The tag keeps the day of month, and
	 * startSaving replaces it with 01.
	 */
	private void setupNewPlanMode() {

		Calendar currentDate = Calendar.getInstance();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

		int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);

		// Only a day strictly greater than the limit moves the plan to the next month.
		if (currentDay > merchandiseList.getMaximumSaleDay()) {

			int currentMonth = currentDate.get(Calendar.MONTH);

			// Calendar.MONTH is 0-based, so 11 is December and the year is advanced by hand.
			if (currentMonth + 1 > 11) {

				int currentYear = currentDate.get(Calendar.YEAR);

				currentDate.set(Calendar.MONTH, 0);
				currentDate.set(Calendar.YEAR, currentYear + 1);

			} else {
				currentDate.add(Calendar.MONTH, 1);
			}
		}

		// Tag format yyyy-MM-dd matches what setupMonthButton and every substring reader expect.
		setupMonthButton(dateFormatter.format(currentDate.getTime()));

		monthDialog = new SalesPlanStartDialog(this, 1, monthButton.getTag().toString());
		monthDialog.setOnCancelListener(this);

		// Set before check(), so the label lookup already sees the producer kind.
		currentRadioSelected = 1; // Producer
		subjectRadio.check(R.id.salesPlanDetailsPlanItemRadio_Producer);

		// Explicit setup also covers the case where the producer radio was already checked, since
		// check() then fires no change.
		setupPlanSubjectButton(merchandiseList.getProducerId());

		// Set all plan values to zero:
		amountRealisationText.setText("0");
		// These setText calls run the watchers, which show 0.00% and enable both conversion
		// buttons.
		CSSRealisationText.setText("0");
		valueRealisationText.setText("0");
		amountPlanText.setText("0");
		CSSPlanText.setText("0");
		valuePlanText.setText("0");

	}

	/**
	 * Loads the plan row whose id is salesPlanId and any row whose ID_PRZEDMIOT points at it.
	 * newRowSaved writes the value row that way, as kind 4 linked to the first row's id. At least
	 * one row is required, since row 0 is read right after the query.
	 */
	private void fillWithSavedValues(int operationalMode) {

		// Only PH reads the rep table; KLI reads the client table with the PSK_ prefix.
		boolean phSelected = (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_PH) ? true : false;

		selectedValues = new Vector<String[]>();

		String table;
		String alias;

		if (phSelected) {
			table = "PLAN_SPRZEDAZY_REP";
			alias = "PSR_";
		} else {
			table = "PLAN_SPRZEDAZY_KLI";
			alias = "PSK_";
		}

		String fieldsToSelect = alias + "ID, " + alias + "ENUM_PRZEDMIOT, " + alias + "ID_PRZEDMIOT, " + alias
				+ "WARTOSC, " + alias + "ILOSC, " + alias + "UWAGI, " + alias + "OD_DNIA, " + alias + "DO_DNIA";

		// Sorting by subject kind puts the 1-3 subject row before the kind-4 value row.
		String query = "select " + fieldsToSelect + " from " + table + " where " + alias + "ID = " + salesPlanId
				+ " or " + alias + "ID_PRZEDMIOT = " + salesPlanId + " order by " + alias + "ENUM_PRZEDMIOT";

		Cursor planCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);

		// Value and amount are read as doubles and turned into strings, so a stored 5 shows as
		// "5.0".
		if (planCursor.getCount() > 0) {
			while (planCursor.moveToNext()) {

				String[] fieldVector = { planCursor.getString(0), planCursor.getString(1), planCursor.getString(2),
						String.valueOf(planCursor.getDouble(3)), String.valueOf(planCursor.getDouble(4)),
						planCursor.getString(5), planCursor.getString(6), planCursor.getString(7) };
				selectedValues.add(fieldVector);

			}
		}

		// The month button takes the stored from-date (index 6) of the subject row.
		planCursor.close();

		// Get date vector and fill date button:
		setupMonthButton(selectedValues.get(0)[6].trim());

		// Now setting up radios and buttons:
		switch (Integer.parseInt(selectedValues.get(0)[1].trim())) {
		case 1:
			// Producer case:
			currentRadioSelected = 1;
			subjectRadio.check(R.id.salesPlanDetailsPlanItemRadio_Producer);
			break;

		case 2:
			// Brand case:
			currentRadioSelected = 2;
			subjectRadio.check(R.id.salesPlanDetailsPlanItemRadio_Brand);
			// Set after check() has run the listener, so the listener's restore does not see this
			// id; setupPlanSubjectButton below applies it.
			savedBrand = selectedValues.get(0)[2];
			savedSKU = null;
			break;

		case 3:
			// SKU case:
			currentRadioSelected = 3;
			subjectRadio.check(R.id.salesPlanDetailsPlanItemRadio_SKU);
			savedSKU = selectedValues.get(0)[2];
			savedBrand = null;
			break;
		}

		// Runs after check(), which had cleared the tag for brand and SKU, and puts the stored
		// subject id back.
		setupPlanSubjectButton(selectedValues.get(0)[2]);

		// Fills plan and realisation only with exactly two rows. Row 0 carries amount (ILOSC) and
		// CSS (WARTOSC); row 1 carries the value plan in WARTOSC.
		if (selectedValues.size() == 2) {
			String[] amountValues = selectedValues.get(0);
			String[] valueValues = selectedValues.get(1);

			System.err.println("amountPlanText.setText(firstRow[4]) "
					+ amountValues[4]);

			amountPlanText.setText(amountValues[4]);
			CSSPlanText.setText(amountValues[3]);
			valuePlanText.setText(valueValues[3]);

			// Realizations are saved as "first;second" pairs in the remarks column
			try {
				// Row 0 stores "amount;CSS". Row 1 stores "0.00;value", so the value realisation
				// is part 1.
				String[] amountRealizationValues = amountValues[5].split("\\;");
				String[] valueRealizationValues = valueValues[5].split("\\;");

				amountRealisationText.setText(amountRealizationValues[0]);
				CSSRealisationText.setText(amountRealizationValues[1]);

				valueRealisationText.setText(valueRealizationValues[1]);
			} catch (Exception e) {
				// A missing remark or a part missing from it sets all three realisation fields to
				// 0.
				amountRealisationText.setText("0");
				CSSRealisationText.setText("0");
				valueRealisationText.setText("0");
			}
		}

	}

	/**
	 * The label comes from the current kind, so currentRadioSelected must be set before calling.
	 * The tag is the id that calculation and saving read.
	 */
	private void setupPlanSubjectButton(String tag) {

		if (currentRadioSelected == 1) {
			planSubjectButton.setText(merchandiseList.getProducerName());
		} else if (currentRadioSelected == 2) {
			planSubjectButton.setText(merchandiseList.getBrandName(tag));
		} else if (currentRadioSelected == 3) {
			planSubjectButton.setText(merchandiseList.getSKUName(tag));
		}

		planSubjectButton.setTag(tag);

	}

	/**
	 * Expects at least "yyyy-MM"; for example, month "03" takes monthsNames[2] with the year
	 * appended.
	 */
	private void setupMonthButton(String dateString) {

		int month = Integer.parseInt(dateString.substring(5, 7));
		int year = Integer.parseInt(dateString.substring(0, 4));

		monthButton.setTag(dateString); // Needed for monthDialog initialization
		monthButton.setText(monthsNames[month - 1] + " " + year); // -1 because
																	// the names
																	// array
																	// starts
																	// from
																	// zero

	}

	/**
	 * Month dialog: the chosen date becomes the new month tag. Save-changes dialog: its Yes button
	 * or back key leads here to validate and save.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		if (dialog == monthDialog) {
			setupMonthButton(monthDialog.returnSelectedDate());
		}

		// Open "Save changes" dialog:
		else if (dialog == saveChangesDialog) {

			// Error dialogs only close themselves; the form stays open to be corrected.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.button_ok_label,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
						}
					});


			// Same checks as the save button in onClick.
			if (!validationPassed) {
				builder.setMessage(R.string.sales_plan_fill_all_fields_error);
				builder.create().show();
				return;
			} else if ((!checkBoxValidation) && (planSubjectButton.getTag().toString().length() == 0)) {
				builder.setMessage(R.string.sales_plan_select_plan_subject_error);
				builder.create().show();
				return;
			} else {

				// All conditions fulfilled, proceed:
				startSaving();
			}
		}
	}

	/**
	 * Builds the first of two writes for the current mode and starts it. The second write follows
	 * in newRowSaved, and savingResult counts the successes.
	 */
	private void startSaving() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.message_saving), true);

		String date = monthButton.getTag().toString();
		Calendar tempCal = Calendar.getInstance();
		tempCal.set(Calendar.DAY_OF_MONTH, 1);
		tempCal.set(Calendar.YEAR, Integer.parseInt(date.substring(0, 4)));
		tempCal.set(Calendar.MONTH, Integer.parseInt(date.substring(5, 7)) - 1);
		// The day is set to 1 before the month so the month length is computed for the right
		// month.
		int lastMonthDay = tempCal.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Set from date for db saving:
		saveFromDate = date.substring(0, 8) + "01";
		// For example, a 30-day month gives from "...-01" and to "...-30".
		saveToDate = date.substring(0, 8) + lastMonthDay;

		// Check if the selected plan is new, and if so, then save the plan
		// row first, and later the additional row with the value:

		if (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_NEW) {

			// NEW inserts the subject row here. Its new id reaches newRowSaved, which inserts the
			// value row pointing at it.
			dataForSaving = new Vector<SimpleFormItem>();
			FormSaveTask saver = new FormSaveTask(this, FormSaveTask.MAKE_INSERT,
					KLI_PLAN_TABLE_RANGE, KLI_PLAN_TABLE_NAME, "PSK_ID");

			// Add needed items to insert query:
			addFormItem("PSK_ID_AUTOR", SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""));
			// In NEW mode the incoming id is stored as the client id.
			addFormItem("PSK_ID_KLIENT", salesPlanId);
			addFormItem("PSK_ENUM_PRZEDMIOT", "" + currentRadioSelected); // Could
																			// be
																			// producer
																			// (1),
																			// brand
																			// (2),
																			// or
																			// SKU
																			// (3)
			addFormItem("PSK_ID_PRZEDMIOT", planSubjectButton.getTag().toString());
			// Commas from locale formatting become dots before the text is stored.
			addFormItem("PSK_ILOSC", amountPlanText.getText().toString().replace(",", "."));
			// The first row keeps CSS in WARTOSC; the value plan goes into the second row.
			addFormItem("PSK_WARTOSC", CSSPlanText.getText().toString().replace(",", "."));
			addFormItem("PSK_OD_DNIA", saveFromDate);
			addFormItem("PSK_DO_DNIA", saveToDate);
			// Stored as "amountRealisation;CSSRealisation", which fillWithSavedValues splits on
			// ';'.
			addFormItem(
					"PSK_UWAGI",
					amountRealisationText.getText().toString().trim().replace(",", ".") + ";"
							+ CSSRealisationText.getText().toString().trim().replace(",", "."));

			// Runs asynchronously; savingResult and newRowSaved report back on this activity.
			saver.execute(dataForSaving);

		} else if (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_PH) {

			// PH updates only the remarks of the loaded subject row.
			dataForSaving = new Vector<SimpleFormItem>();
			// The target row id is row 0's id from selectedValues.
			FormSaveTask saver = new FormSaveTask(this, FormSaveTask.MAKE_UPDATE,
					Integer.parseInt(selectedValues.get(0)[0].trim()), PH_PLAN_TABLE_NAME, "PSR_ID");

			// Add needed items to update query:
			addFormItem("PSR_UWAGI", amountRealisationText.getText().toString().trim() + ";"
					+ CSSRealisationText.getText().toString().trim());

			saver.execute(dataForSaving);

		} else if (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_KLI) {

			// KLI rewrites all fields of the subject row except author and client.
			dataForSaving = new Vector<SimpleFormItem>();
			FormSaveTask saver = new FormSaveTask(this, FormSaveTask.MAKE_UPDATE,
					Integer.parseInt(selectedValues.get(0)[0].trim()), KLI_PLAN_TABLE_NAME, "PSK_ID");

			// Add needed items to update query:
			addFormItem("PSK_ENUM_PRZEDMIOT", "" + currentRadioSelected); // Could
																			// be
																			// producer
																			// (1),
																			// brand
																			// (2),
																			// or
																			// SKU
																			// (3)
			addFormItem("PSK_ID_PRZEDMIOT", planSubjectButton.getTag().toString());
			addFormItem("PSK_ILOSC", amountPlanText.getText().toString().replace(",", "."));
			addFormItem("PSK_WARTOSC", CSSPlanText.getText().toString().replace(",", "."));
			addFormItem("PSK_OD_DNIA", date);
			addFormItem("PSK_DO_DNIA", date.substring(0, 8) + lastMonthDay);
			addFormItem(
					"PSK_UWAGI",
					amountRealisationText.getText().toString().trim().replace(",", ".") + ";"
							+ CSSRealisationText.getText().toString().trim().replace(",", "."));

			saver.execute(dataForSaving);
		}

	}

	/**
	 * Appends one field/value pair to dataForSaving, so callers must create a fresh vector first.
	 * The table is the rep table in PH mode and the client table otherwise.
	 */
	private void addFormItem(String name, String value) {

		SimpleFormItem formItem = new SimpleFormItem();

		formItem.setFieldName(name);
		formItem.setValue(value);

		if (operationalMode != SalesPlanFormScreen.SALES_PLAN_FORM_MODE_PH) {
			formItem.setTableName(KLI_PLAN_TABLE_NAME);
		} else {
			formItem.setTableName(PH_PLAN_TABLE_NAME);
		}

		dataForSaving.add(formItem);
	}

	/**
	 * Each call dismisses the progress dialog. The first success only sets secondInfoDisplayed;
	 * the next one shows the toast and finishes the activity.
	 */
	@Override
	public void savingResult(int result) {

		progressDialog.dismiss();

		if (result == FormSaveTask.RESULT_OK) {

			if (secondInfoDisplayed) {
				Toast.makeText(this, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
				finish();
			}

			secondInfoDisplayed = true;

		} else if (result == FormSaveTask.RESULT_LIMIT_ERROR) {

			// The limit error shows an explanatory dialog and leaves the form open.
			showInfoDialog();

		} else {
			Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Alert text comes from the message_id_range_max resource.
	 */
	private void showInfoDialog() {

		AlertDialog dialog = DialogFactory.getAlertDialog(SalesPlanFormScreen.this,
				getString(R.string.message_id_range_max));

		dialog.show();
	}

	/**
	 * Writes the value row once, guarded by secondRowInserted. NEW inserts it only when the first
	 * insert returned an id of 0 or more. KLI and PH update the loaded second row, so they need
	 * both rows from fillWithSavedValues.
	 */
	@Override
	public void newRowSaved(int rowId) {

		if (!secondRowInserted) {

			secondRowInserted = true;

			if (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_NEW) {

				if (rowId > -1) {

					FormSaveTask saver = new FormSaveTask(this, FormSaveTask.MAKE_INSERT,
							KLI_PLAN_TABLE_RANGE, KLI_PLAN_TABLE_NAME, "PSK_ID");
					dataForSaving = new Vector<SimpleFormItem>();
					addFormItem("PSK_ID_AUTOR", SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""));
					addFormItem("PSK_ID_KLIENT", salesPlanId);
					// Kind 4 marks the value row. ID_PRZEDMIOT holds the subject row's id, which
					// is how fillWithSavedValues finds it again.
					addFormItem("PSK_ENUM_PRZEDMIOT", "4");
					addFormItem("PSK_ID_PRZEDMIOT", rowId + "");
					addFormItem("PSK_ILOSC", "0");
					addFormItem("PSK_WARTOSC", valuePlanText.getText().toString().trim().replace(",", "."));
					addFormItem("PSK_OD_DNIA", saveFromDate);
					addFormItem("PSK_DO_DNIA", saveToDate);
					// The "0.00;" prefix keeps the value realisation at part 1, where
					// fillWithSavedValues reads it.
					addFormItem(
							"PSK_UWAGI",
							"0.00;" + valueRealisationText.getText().toString().trim().replace(",", "."));

					saver.execute(dataForSaving);
				}

			} else if (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_KLI) {

				// The update targets row 1's id and links it to row 0's id.
				dataForSaving = new Vector<SimpleFormItem>();
				FormSaveTask saver = new FormSaveTask(this, FormSaveTask.MAKE_UPDATE,
						Integer.parseInt(selectedValues.get(1)[0].trim()), KLI_PLAN_TABLE_NAME, "PSK_ID");
				addFormItem("PSK_ENUM_PRZEDMIOT", "4");
				addFormItem("PSK_ID_PRZEDMIOT", selectedValues.get(0)[0].trim());
				addFormItem("PSK_ILOSC", "0");
				addFormItem("PSK_WARTOSC", valuePlanText.getText().toString().trim().replace(",", "."));
				addFormItem("PSK_OD_DNIA", saveFromDate);
				addFormItem("PSK_DO_DNIA", saveToDate);
				addFormItem("PSK_UWAGI",
						"0.00;" + valueRealisationText.getText().toString().trim().replace(",", "."));

				saver.execute(dataForSaving);
			} else if (operationalMode == SalesPlanFormScreen.SALES_PLAN_FORM_MODE_PH) {

				// PH again writes only the remarks, now on the value row.
				dataForSaving = new Vector<SimpleFormItem>();
				FormSaveTask saver = new FormSaveTask(this, FormSaveTask.MAKE_UPDATE,
						Integer.parseInt(selectedValues.get(1)[0].trim()), PH_PLAN_TABLE_NAME, "PSR_ID");
				// Same "0.00;value" layout as the client table.
				addFormItem("PSR_UWAGI", "0.00;" + valueRealisationText.getText().toString().trim());

				saver.execute(dataForSaving);
			}
		}
	}

	/**
	 * Callback from the MerchandiseList brand or SKU calculation started in
	 * automaticCalculationOfRealisation.
	 */
	@Override
	public void calculationsResult(Vector<MerchandiseList.ProdInfoFormItem[]> results) {

		// Check if realization was ok:
		Vector<MerchandiseList.ProdInfoFormItem[]> realizationFormItems = merchandiseList.isCalculationDone(results);

		// When isCalculationDone returns null, the fields and the progress dialog are left
		// unchanged.
		if (realizationFormItems != null) {

			// Index order is amount, CSS, value; the formats below use 4, 2 and 2 decimals.
			double[] results2 = merchandiseList.getValuesFromFormVector(realizationFormItems);

			Bpower2Logs.Companion.i("--- Wyniki oblicze\ufffd ---", "--- Wyniki oblicze\ufffd ---");
			Bpower2Logs.Companion.i("--- Wyniki oblicze\ufffd ---", "Ilo\ufffd\ufffd = " + results2[0]);
			Bpower2Logs.Companion.i("--- Wyniki oblicze\ufffd ---", "Warto\ufffd\ufffd = " + results2[2]);
			Bpower2Logs.Companion.i("--- Wyniki oblicze\ufffd ---", "CSS = " + results2[1]);

			amountRealisationText.setText(String.format("%.4f", results2[0]));
			CSSRealisationText.setText(String.format("%.2f", results2[1]));
			valueRealisationText.setText(String.format("%.2f", results2[2]));
			progressDialog.dismiss();
		}
	}

	/*
	 * Initialized only with EditText items:
	 */
	private class MultiTextWatcher implements TextWatcher {

		/**
		 * The field this watcher was attached to; its tag picks the row.
		 */
		private EditText view;
		private String tag;
		/**
		 * Stays null for a tag other than the three row tags.
		 */
		private TextView percentText;

		/**
		 * Requires the view's tag to be set before construction.
		 */
		private MultiTextWatcher(EditText view) {
			this.view = view;
			tag = this.view.getTag().toString();

			// Choose proper done text:
			if (tag.equals(amountTag)) {
				percentText = amountDoneText;
			} else if (tag.equals(CSSTag)) {
				percentText = CSSDoneText;
			} else if (tag.equals(valueTag)) {
				percentText = valueDoneText;
			}
		}

		/**
		 * Recomputes realisation as a percentage of plan for the edited row and updates the
		 * validation and conversion-button state. Example: plan 200 and realisation 50 give
		 * "25.00%".
		 */
		@Override
		public void afterTextChanged(Editable s) {

			validationPassed = true;
			changesMade = true;

			// Parse plan and realisation values of the edited row; the plan
			// value being readable decides if conversion is possible:
			double planValue = 0L;
			double realizationValue = 0L;
			// Set true only once the plan value parses, so a conversion button is enabled exactly
			// when its plan text is a number.
			boolean continueCheck = false;

			try {

				// Plan is parsed before realisation, so continueCheck stays true even if only the
				// realisation text fails.
				if (tag.equals(amountTag)) {
					planValue = Double.parseDouble(amountPlanText.getText().toString().trim()
							.replace(",", "."));
					continueCheck = true;
					realizationValue = Double.parseDouble(amountRealisationText.getText().toString().trim()
							.replace(",", "."));
				} else if (tag.equals(CSSTag)) {
					realizationValue = Double.parseDouble(CSSRealisationText.getText().toString().trim()
							.replace(",", "."));
					planValue = Double.parseDouble(CSSPlanText.getText().toString().trim()
							.replace(",", "."));
					// The CSS row never enables a conversion button.
					continueCheck = false;
				} else if (tag.equals(valueTag)) {
					planValue = Double.parseDouble(valuePlanText.getText().toString().trim()
							.replace(",", "."));
					continueCheck = true;
					realizationValue = Double.parseDouble(valueRealisationText.getText().toString().trim()
							.replace(",", "."));
				}

				// Either side at 0 shows 0.00% and avoids dividing by a zero plan.
				if ((planValue == 0) || (realizationValue == 0)) {
					percentText.setText("0.00%");
				} else {
					// String.format follows the default locale, so the separator may be a comma.
					percentText.setText(String.format("%.2f", realizationValue * 100 / planValue) + "%");
				}

			} catch (Exception nfe) {
				// Any parse failure blocks saving until a later edit parses again.
				percentText.setText("0.00%");
				validationPassed = false;
			}

			// Choose proper fields for checking and enabling calculate buttons:
			if (operationalMode != SalesPlanFormScreen.SALES_PLAN_FORM_MODE_PH) {

				// In PH mode the conversion buttons stay disabled as setupPHMode left them.
				if (tag.equals(amountTag)) {
					calculateValueButton.setEnabled(continueCheck);
				}

				if (tag.equals(valueTag)) {
					calculateAmountButton.setEnabled(continueCheck);
				}
			}

		}

		/**
		 * Required by TextWatcher; all work is done after the change.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			// Pass

		}

		/**
		 * Required by TextWatcher; all work is done after the change.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Pass
		}

	}

}
