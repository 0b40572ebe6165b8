/*
 * Displays and edits one customer's card. When the customer_id extra is "0", the user first picks
 * a channel entry, and optionally a postal code and town in a DataDialog, before an empty form is
 * built; any other id is loaded in the background. formComplete renders the loaded items into the
 * main layout. Back starts the exit chain: change detection, mandatory-field and optional tax-code
 * checks, an optional existence report, an optional contract form, and finally an insert or update
 * whose outcome arrives in savingResult. Fields such as formItems, klientId, postalCode, town and
 * updateVisitId carry state between these asynchronous steps, while performance traces time the
 * opening and the saving close.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.CustomerCardItem;
import pl.sellero.sfa.data.CustomerCardManager;
import pl.sellero.sfa.data.CustomerCardUpdateData;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomerFormUtils;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.dialogs.DataDialog;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.system.CustomerFormBuilderTask;
import pl.sellero.sfa.system.CustomerFormBuilderTaskListener;
import pl.sellero.sfa.system.CustomerFormSaveTask;
import pl.sellero.sfa.system.CustomerFormSaveTaskListener;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.ReportsGeneratorTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Listens for the form builder and save tasks, for cancelling the channel dialog and for the
 * DataDialog result, so every one of those callbacks runs on this activity's methods.
 */
public class CustomerFormScreen extends BaseActivity implements CustomerFormBuilderTaskListener,
		CustomerFormSaveTaskListener, DialogInterface.OnCancelListener, DataDialog.DataDialogListener {
	private static final String TAG = "CustomerFormScreen";

	private LinearLayout mainFormLayout;
	private ProgressDialog progressDialog;
	/**
	 * The value "0" marks a new customer everywhere below: it selects the channel dialog, the
	 * creation-date and unlock rules, the contract check and an insert instead of an update.
	 */
	private String klientId;
	/**
	 * Stays null until formComplete receives the items; every loop over it except getTaxValue and
	 * checkContract guards against null.
	 */
	private Vector<CustomerFormItem> formItems;

	/**
	 * Makes onStart load or ask for a channel only once; later starts of the activity only redraw
	 * the subtitle bar.
	 */
	private boolean firstStart = true;

	private String kliUifId;
	private String kliSloId;
	/**
	 * Parallel arrays filled row by row from kliSloTypeQuery, so a position in the channel dialog
	 * indexes all three the same way.
	 */
	private String[] kliSloTypeNames, kliUifIds, kliSloTypeIds;

	private ImageView subRepBar;

	public static final String CONTRACT_FORM_ID = "customer_status_assets_agreement_form_id";
	public static final String FAKE_CUSTOMER_ID = "system_technical_customer_id";
	public static final String CONTRACT_FORM_FIELD_ID = "customer_card_agreement_to_sign_field_no";
	public static final int CUSTOMER_CONTRACT_FORM_REQUEST = 1;

	private static final String EMPTY_VALUE = "";

	private EditText etTown;
	private EditText etPostalCode;
	/**
	 * Stays null until the DataDialog first returns; finish tests postalCode and town for null to
	 * decide whether the form still has to be built.
	 */
	private String postalCode;
	private String town;

	/**
	 * Set only when the contract form returns OK, and cleared by updateCustomerIdInVisit, so the
	 * visit row is updated at most once per contract result.
	 */
	private boolean updateVisitId = false;

	/**
	 * Null when the intent has no such extra, and then neither the address wizard nor the
	 * existence check branch applies.
	 */
	private StartCustomerFormScreen startCustomerFormScreenType;

    /**
     * Both flags are read once in onCreate and are true only when their registry value is 1
     * (default 0).
     */
    private boolean customerCardNewCustomerMdmAddressWizardIsActive;
    private boolean customerCardNewCustomerMdmCheckExistanceIsActive;


    //trace
	private PerformanceTrace openThisScreen;
	private PerformanceTrace closeThisScreen;
	private PerformanceTrace questionDialog;
	/**
	 * Null at first, so getTrace receives null; updateMeasurement creates the map lazily and
	 * pushes the whole accumulated map on every update.
	 */
	private Map<String, Object> openTraceData = null;
	private Map<String, Object> closeTraceData = null;
	/**
	 * Makes the open trace finish only once, even if formComplete were to run again.
	 */
	private Boolean openScreenMeasureStarted = false;
	/**
	 * Read here but not assigned; when not null it is attached to the open and close traces under
	 * PMT_NUM1.
	 */
	public static String FORM_ID;

    public enum StartCustomerFormScreen {
        FROM_CLIENT_DATA,
        FROM_ADD_NEW_CLIENT
    }

    @Override
	public void onCreate(Bundle arg0) {
		// Started before super.onCreate, so the open trace spans the whole creation and the form
		// load until formComplete stops it.
		startMeasurement(MeasureType.OPEN_FORM);
		super.onCreate(arg0);

		setContentView(R.layout.customer_form);
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.customers_title_bar));
		}

		klientId = getIntent().getStringExtra("customer_id");

		mainFormLayout = (LinearLayout) findViewById(R.id.customerFormMainLayout);
		subRepBar = (ImageView) findViewById(R.id.sub_rep_bar);

		startCustomerFormScreenType = (StartCustomerFormScreen) getIntent().getSerializableExtra(START_CUSTOMER_FORM_SCREEN_TYPE);

		// A registry value of exactly 1 switches each feature on.
		customerCardNewCustomerMdmAddressWizardIsActive = SysRegistryUtils.getInstance().getRegistryValue("customer_card_new_customer_mdm_address_wizard_is_active", 0) == 1;
		customerCardNewCustomerMdmCheckExistanceIsActive = SysRegistryUtils.getInstance().getRegistryValue("customer_card_new_customer_mdm_check_existance_is_active", 0) == 1;

	}

	/**
	 * Each case builds its trace through getTrace and starts it. OPEN_FORM and CLOSE_FORM pass
	 * their current data maps, which are null on first use, while QUESTION_DIALOG gets a fresh map
	 * tagging PMT_TXT1 with the class name.
	 */
	private void startMeasurement(MeasureType type) {
		switch (type) {

			case OPEN_FORM:
				Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), Traces.CUSTOMER_DETAILS_FORM_OPEN.getTraceName() + " start");
				openThisScreen = getTrace(Traces.CUSTOMER_DETAILS_FORM_OPEN, openTraceData, false);
				openThisScreen.start();
				openScreenMeasureStarted = true;
				break;
            case CLOSE_FORM:
				Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), Traces.CUSTOMER_DETAILS_FORM_CLOSE.getTraceName() + " start");
				closeThisScreen = getTrace(Traces.CUSTOMER_DETAILS_FORM_CLOSE, closeTraceData, false);
				closeThisScreen.start();
				break;
            case QUESTION_DIALOG:
				Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), Traces.QUESTION_DIALOG.getTraceName() + " start");
				Map<String, Object> questionDialogTraceData = new HashMap<>();
				questionDialogTraceData.put("PMT_TXT1", CustomerFormScreen.class.getSimpleName());
				questionDialog = getTrace(Traces.QUESTION_DIALOG, questionDialogTraceData, false);
				questionDialog.start();
				break;
			default:
				Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), "No measure type selected!");
				break;
		}
	}

	/**
	 * Changes only a trace that already exists, and QUESTION_DIALOG falls through to default and
	 * is ignored. Keys accumulate, so each call sends all earlier pairs plus the new one.
	 */
	private void updateMeasurement(MeasureType type, String key, Object value) {
		Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), "Updating measure by <" + key + ", " + value + ">");
		switch (type) {

			case OPEN_FORM:
				if (openThisScreen != null) {
					if (openTraceData == null) {
						openTraceData = new HashMap<>();
					}
					openTraceData.put(key, value);
					openThisScreen.updateData(openTraceData);
				}
				break;
            case CLOSE_FORM:
				if (closeThisScreen != null) {
					if (closeTraceData == null) {
						closeTraceData = new HashMap<>();
					}
					closeTraceData.put(key, value);
					closeThisScreen.updateData(closeTraceData);
				}
				break;
			default:
                break;
        }
	}

	/**
	 * The OPEN_FORM case also checks openScreenMeasureStarted, while CLOSE_FORM and
	 * QUESTION_DIALOG only need a non-null trace.
	 */
	private void stopMeasurement(MeasureType type) {
		switch (type) {

			case OPEN_FORM:
				if (openThisScreen != null && openScreenMeasureStarted) {
					Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), Traces.CUSTOMER_DETAILS_FORM_OPEN.getTraceName() + " stop");
					openThisScreen.finish(false);
					openScreenMeasureStarted = false;
				}
				break;
            case CLOSE_FORM:
				// Reached from every save outcome: the error branches in savingResult stop it
				// while the screen stays open, and success stops it through closeScreen.
				if (closeThisScreen != null) {
					Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), Traces.CUSTOMER_DETAILS_FORM_CLOSE.getTraceName() + " stop");
					closeThisScreen.finish(false);
				}
				break;
            case QUESTION_DIALOG:
				if (questionDialog != null) {
					Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), Traces.QUESTION_DIALOG.getTraceName() + " stop");
					questionDialog.finish(false);
				}
				break;
			default:
				Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), "No measure type selected!");
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, before the first-start guard, so the bar is refreshed each time the
		// screen returns.
		drawSubtitleBar();

		if (firstStart) {
			firstStart = false;

			Bpower2Logs.Companion.i(TAG, "klientId:" + klientId);
			if (klientId.equals("0")) {

				String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
				// Bound to the query's "slo_id <> ?" filter, so the configured channel is left out
				// of the list. It is read from the registry only when
				// dodawanie_nowego_klienta_zablokuj is 0 (default 1) or
				// nowy_klient_obsluga_zaawansowana is 1; otherwise "0" is bound.
				String channelSloId = "0";

                if (SysRegistryUtils.getInstance().getRegistryValue("dodawanie_nowego_klienta_zablokuj", 1) == 0
                        || SysRegistryUtils.getInstance().getRegistryValue("nowy_klient_obsluga_zaawansowana", 0) == 1) {
                    channelSloId = SysRegistryUtils.getInstance().getStringRegistryValue("dodawanie_nowego_klienta_kanal_dystrybucji_slo_id", "0");
				}

				Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(kliSloTypeQuery, new String[] {repId,
						channelSloId});

				// The arrays are sized to the row count and filled in cursor order; with no rows
				// they stay null.
				if (c.moveToFirst()) {
					kliSloTypeNames = new String[c.getCount()];
					kliUifIds = new String[c.getCount()];
					kliSloTypeIds = new String[c.getCount()];

					int i = 0;
					while (!c.isAfterLast()) {
						kliSloTypeNames[i] = c.getString(0);
						kliUifIds[i] = c.getString(1);
						kliSloTypeIds[i] = c.getString(2);
						i++;
						c.moveToNext();
					}
				}
				// Rows have been copied into the arrays, so the cursor can be closed before the
				// dialog shows.
				c.close();

				showVocabDialog();
			} else {
				// The background task's onPreExecute calls showProgress again, which replaces this
				// dialog instead of stacking a second one.
				showProgress(R.string.message_please_wait);
				new CustomerFormGetTask().execute();
			}
		}
	}

	/**
	 * Dismisses any open dialog first, so at most one progress dialog exists. If showing fails,
	 * the error is logged and progressDialog stays null.
	 */
	private void showProgress(int textId) {
		dismissProgress();
		try {
			progressDialog = ProgressDialog.show(this, "", getString(textId), true);
		} catch (Exception e) {
			Bpower2Logs.Companion.e(TAG, e.getMessage());
		}
	}

	private void drawSubtitleBar() {
		SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back is consumed and never reaches super; the screen closes only through closeScreen
			// or the channel dialog's cancel.
			case KeyEvent.KEYCODE_BACK:
				checkIfDataHasChanged();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on the UI thread after either the builder task (new customer) or CustomerFormGetTask
	 * (existing customer). Per item it applies wizard values, the creation date and the unlock
	 * list, then adds a view for visible, active items, and finally clears progress and stops the
	 * open trace.
	 */
	@Override
	public void formComplete(Vector<CustomerFormItem> items) {
		formItems = items;
		int i;
		int updateCreationDate = 0;
		String fieldNo = "0";
		Set<String> blockedFields = null;

		// Prefills the creation date only for new customers when
		// customer_card_update_creation_date is 1, on the field whose getUipBdNr equals
		// customer_card_creation_date_field_no.
		if (klientId.equals("0")) {
			if (SysRegistryUtils.getInstance().getRegistryValue("customer_card_update_creation_date", 0) == 1) {
				updateCreationDate = 1;
				fieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_creation_date_field_no", "0");
			}
		}

		// fields unlocked for editing when a new customer is added
		if (klientId.equals("0")) {

			// A comma list is split and trimmed, so "klientkli_kod, x" becomes {"klientkli_kod",
			// "x"}. Despite the set's name, the listed fields are made editable. The default "0"
			// only matches a field whose number is "0".
			String registryValue = SysRegistryUtils.getInstance()
					.getStringRegistryValue("dodawanie_nowego_klienta_odblokuj_pola_do_edycji_bd_nr", "0");
			String[] arrayOfRegistryValue = registryValue.split(",");

			blockedFields = new HashSet<>();
			for (String field : arrayOfRegistryValue) {
				blockedFields.add(field.trim());
			}
		}

		i = 0;
		while (formItems != null && i < formItems.size()) {


			// In the add-new wizard flow, the postal code and town chosen in DataDialog overwrite
			// the loaded values and are locked.
			if (customerCardNewCustomerMdmAddressWizardIsActive && startCustomerFormScreenType == StartCustomerFormScreen.FROM_ADD_NEW_CLIENT) {
				if (isPostalCodeItem(formItems.get(i))) {
					formItems.get(i).setValue(postalCode);
					formItems.get(i).setEditable(false);
				}

				if (isTownItem(formItems.get(i))) {
					formItems.get(i).setValue(town);
					formItems.get(i).setEditable(false);
				}
			}

			if (updateCreationDate != 0
					&& formItems.get(i).getUipBdNr().equals(fieldNo)) {

				// Overwrites whatever value was loaded with today's date, formatted as yyyy-MM-dd.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				formItems.get(i).setValue(format.format(new Date()));
			}

			// This runs after the wizard lock above, so a postal code or town field named in the
			// unlock list ends up editable again.
			if (blockedFields != null && blockedFields.contains(formItems.get(i).getUipBdNr())) {
				formItems.get(i).setEditable(true);
			}

			// Hidden or inactive items get no view but stay in formItems, so they still reach the
			// checks below and the save task.
			if (formItems.get(i).isVisible() && formItems.get(i).isActive()) {

				View currentView = CustomerFormUtils.getValueView(formItems.get(i), this);

				// The town and postal code EditTexts are kept so that later DataDialog results can
				// be written straight into them by finish.
				if (isTownItem(formItems.get(i))) {
					if (currentView instanceof EditText) {
						etTown = (EditText) currentView;
					}
				}

				if (isPostalCodeItem(formItems.get(i))) {
					if (currentView instanceof EditText) {
						etPostalCode = (EditText) currentView;
					}
				}

				LinearLayout nextLayout = CustomerFormUtils.createFormView(formItems.get(i), this, currentView);
				mainFormLayout.addView(nextLayout);
			}
			i++;
		}

		dismissProgress();

		stopMeasurement(MeasureType.OPEN_FORM);
	}

	/**
	 * Fields are recognised by getUipBdNr; the same test serves the wizard lock and the EditText
	 * capture.
	 */
	private Boolean isTownItem(CustomerFormItem item) {
		return item.getUipBdNr().equals("klientkli_miejscowosc");
	}


	private Boolean isPostalCodeItem(CustomerFormItem item) {
		return item.getUipBdNr().equals("klientkli_kod");
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Not cancelable, so the only exit is a result delivered to finish(String, String).
	 */
	private void startDialog() {
		DataDialog dataDialog = new DataDialog();
		dataDialog.setCancelable(false);
		dataDialog.show(this.getSupportFragmentManager(), "DataDialog dialog");
	}

	@Override
	public void finish(String newPostalCode, String newTown) {
		if (postalCode == null && town == null) {
			postalCode = newPostalCode;
			town = newTown;
			startBuildForm();
		} else {
			if (etTown != null && etPostalCode != null) {
				etTown.setText(newTown);
				etPostalCode.setText(newPostalCode);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false keeps the menu hidden. With the wizard active it is inflated, but shown
        // only when the screen was opened as FROM_ADD_NEW_CLIENT.
        if (!customerCardNewCustomerMdmAddressWizardIsActive) {
            return false;
        }

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_postal_code_and_town_menu, menu);

		return startCustomerFormScreenType == StartCustomerFormScreen.FROM_ADD_NEW_CLIENT;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.edit_data:
				startDialog();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The builder gets klientId ("0" here) and the chosen uif and slo ids, and reports back
	 * through formComplete.
	 */
	private void startBuildForm() {
		showProgress(R.string.message_please_wait);

		new CustomerFormBuilderTask(this).execute(klientId, kliUifId,
				kliSloId);
	}

	private void showVocabDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.message_chose_distribution_channel);
		builder.setItems(kliSloTypeNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's position, valid for all three parallel arrays.
				kliUifId = kliUifIds[which];
				kliSloId = kliSloTypeIds[which];

                // With the address wizard active, building waits for the DataDialog result, which
                // then goes through finish.
                if (customerCardNewCustomerMdmAddressWizardIsActive) {
					startDialog();
				} else {
                    startBuildForm();
                }

				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		// Cancelling the channel choice reaches onCancel, which finishes the activity without a
		// form.
		alert.setOnCancelListener(this);
		alert.show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	/**
	 * Lists active entries with active forms that are configured for the rep's position, have
	 * slo_num1 = 0 and are not the excluded channel, ordered by slo_sort then name. The column
	 * order name, id, slo_id matches getString(0), (1) and (2) in onStart.
	 */
	private static final String kliSloTypeQuery = "select sl.slo_nazwa as name,"
			+ "uf.uif_id as id, sl.slo_id as slo_id"
			+ " from ui_karta_konfig uk"
			+ " join rep rp on rp.rep_slo_rodzaj = uk.ukk_slo_stanowisko"
			+ " join ui_formularz uf on uf.uif_id = uk.ukk_id_form"
			+ " join slownik sl on sl.slo_id = uk.ukk_slo_typ"
			+ " where rp.rep_id = ?"
			+ " and sl.slo_aktyw = 1"
			+ " and uf.uif_aktyw = 1"
			+ " and sl.slo_num1 = 0"
			+ " and sl.slo_id <> ?"
			+ " order by sl.slo_sort, sl.slo_nazwa";

	/**
	 * One active, changed item is enough to ask about saving; inactive items are ignored. With
	 * nothing loaded, the screen closes as cancelled.
	 */
	private void checkIfDataHasChanged() {
		boolean dataChanged = false;

		if (formItems != null) {
			for (int i = 0; i < formItems.size(); i++) {
				if (formItems.get(i).isActive()) {

					if (formItems.get(i).isValueChanged()) {
						dataChanged = true;
						break;
					}

				}
			}
		}

		if (dataChanged)
			showSaveQuestionDialog();
		else
			closeScreen(false);
	}

	/**
	 * Stops at the first active, mandatory, editable item that counts as empty. It then focuses
	 * that item and names it in a dialog; otherwise it moves on to the tax check or straight to
	 * saving.
	 */
	private void checkMandatoryFields() {
		boolean mandatoryError = false;
		CustomerFormItem firstMandatoryErrorItem = null;

		if (formItems != null) {
			for (int i = 0; i < formItems.size(); i++) {
				if (formItems.get(i).isActive() && formItems.get(i).isMandatory() && formItems.get(i).isEditable()) {
					// && binds tighter than ||, so a value is empty when it is "" or when it is
					// "0" on a field with vocabulary values. For example, "0" in a plain text
					// field passes, while "0" in a list field fails.
					if (formItems.get(i).getValue().equals(EMPTY_VALUE)
							|| formItems.get(i).getValue().equals("0") && formItems.get(i).getSloValues() != null) {
                        mandatoryError = true;
                        firstMandatoryErrorItem = formItems.get(i);
                        break;
                    }
                }
			}
		}

		if (mandatoryError && firstMandatoryErrorItem != null) {

			// A focusable view gets touch focus; otherwise focus is requested on its parent, which
			// is cast to LinearLayout.
			if(firstMandatoryErrorItem.getCurrentView().isFocusable()) {
				firstMandatoryErrorItem.getCurrentView().requestFocusFromTouch();
				Bpower2Logs.Companion.i(TAG, "is focusable");

			} else {
				Bpower2Logs.Companion.i(TAG, "is NOT focusable");
				LinearLayout lin = (LinearLayout) firstMandatoryErrorItem.getCurrentView().getParent();
				boolean requestFocus = lin.requestFocus();
				Bpower2Logs.Companion.i(TAG, "focusable result:" + requestFocus);
			}

			// Removes the mandatory marker, so "Name (*)" becomes "Name" before it replaces
			// [FIELD] in the message.
			String fieldName = firstMandatoryErrorItem.getName().replace(" (*)", "");
			showInfoMandatoryDialog(fieldName);

		} else {
			if (SysRegistryUtils.getInstance().getRegistryValue("customer_card_tax_code_check_on_save", 0) == 1) {
				checkTaxCodeField();
			} else {
				startSaving();
			}
		}
	}

	/**
	 * Checks the first field numbered klientkli_nip. A blank or whitespace-only value skips
	 * validation, and customer_card_tax_code_action_on_error then decides: 1 blocks with an error,
	 * 2 asks the user, any other value saves.
	 */
	private void checkTaxCodeField() {

		String taxCodeFieldValue = EMPTY_VALUE;
		CustomerFormItem taxCodeFormItem = null;

		if (formItems != null) {
			for (int i = 0; i < formItems.size(); i++) {
				if (formItems.get(i).getUipBdNr() != null && formItems.get(i).getUipBdNr().equals("klientkli_nip")) {
					taxCodeFieldValue = formItems.get(i).getValue();
					taxCodeFormItem = formItems.get(i);
					break;
				}
			}
		}

        if (taxCodeFieldValue.trim().length() != 0) {
            int action = SysRegistryUtils.getInstance().getRegistryValue("customer_card_tax_code_action_on_error", 0);
            if (action == 1) {
                if (checkNip(taxCodeFieldValue)) {
                    startSaving();
                } else {
                    // As in checkMandatoryFields, a view that cannot take focus has its parent
                    // LinearLayout focused instead.
                    if (taxCodeFormItem.getCurrentView().isFocusable()) {
                        taxCodeFormItem.getCurrentView().requestFocusFromTouch();
                    } else {
                        ((LinearLayout) taxCodeFormItem.getCurrentView().getParent()).requestFocus();
                    }

                    AlertDialog alert = DialogFactory.getAlertDialog(this, getString(R.string.wrongNipError));
                    alert.show();
                }
            } else if (action == 2) {
                if (checkNip(taxCodeFieldValue)) {
                    startSaving();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage(R.string.wrongNipWarning)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.button_yes_label),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            startSaving();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.button_no_label),
                                    new DialogInterface.OnClickListener() {
                                        // No leaves the user on the form with nothing saved.
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    alert.create().show();
                }
            } else {
                startSaving();
            }
        } else {
            startSaving();
        }
    }

	/**
	 * Returns true only for exactly ten digits that match no registry exception and pass the
	 * weighted checksum. Any failure, including a parse error, returns false.
	 */
	private boolean checkNip(String nip) {
		// All non-digits are dropped, so "123-456-32-18" becomes "1234563218".
		nip = nip.replaceAll("\\D+", "");

		if (nip.length() != 10) {
			return false;
		}

		int[] weights = new int[] { 6, 5, 7, 2, 3, 4, 5, 6, 7 };
		int checkSum = 0;

		try {
			new BigInteger(nip);

			// registry exceptions are numbered consecutively until the first missing one
			for (int i = 1; ; i++) {

				String letter = "";
				// Suffixes are zero-padded to two digits: 1 gives "01", 12 gives "12".
				if (i < 10) {
					letter = "0" + i;
				} else {
					letter = Integer.valueOf(i).toString() ;
				}

				String letterValue = SysRegistryUtils.getInstance().getStringRegistryValue(
						"customer_card_tax_code_incorrect_exception_" + letter,
						"-1");

				// The default "-1" ends the scan. A number listed as an exception is rejected
				// before the checksum is computed.
				if (letterValue.equals("-1")) {
					break;
				} else if (letterValue.equals(nip)) {
					Bpower2Logs.Companion.i(TAG, "NIP exception founded");
					return false;
				}
			}

			// Example "1234563218": 1*6+2*5+3*7+4*2+5*3+6*4+3*5+2*6+1*7 = 118.
			for (int i = 0; i < weights.length; i++) {
				checkSum += Integer.parseInt(nip.substring(i, i + 1)) * weights[i];
			}
			// 118 % 11 = 8, which equals the tenth digit 8, so the number is accepted. A remainder
			// of 10 can never match a single digit and is always rejected.
			return checkSum % 11 == Integer.parseInt(nip.substring(9, 10));
		} catch (NumberFormatException e) {
			System.err.println("parsing nip exception " + e.getMessage());
			return false;
		}
	}

	/**
	 * The result code tells the caller whether a save happened. The close trace is only stopped
	 * here; it is started in saveCustomerData.
	 */
	private void closeScreen(boolean isSaved) {
		if (isSaved) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		stopMeasurement(MeasureType.CLOSE_FORM);
		finish();
	}

	/**
	 * Yes enters the validation chain, which may still block the save with a dialog. No restores
	 * every item's original value and closes as cancelled.
	 */
	private void showSaveQuestionDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.message_data_changed)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label),
						(dialog, id) -> {
							dialog.cancel();
							checkMandatoryFields();
						})
				.setNegativeButton(getString(R.string.button_no_label),
						(dialog, id) -> {
							reverseChanges();
							dialog.cancel();
							closeScreen(false);
						});
		AlertDialog answerAlert = alert.create();
		answerAlert.show();
	}

	private class CustomerFormGetTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Starts as an empty Vector and keeps that value when loading throws, so formComplete then
		 * adds no views.
		 */
		private Vector<CustomerFormItem> items = new Vector<>();

		@Override
		protected void onPreExecute() {
			showProgress(R.string.message_please_wait);
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				items = CustomersList.getInstance().getCustomerForm(klientId);
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}

			// Runs on the background thread, before onPostExecute hands the items to formComplete.
			if (FORM_ID != null) {
				updateMeasurement(MeasureType.OPEN_FORM, "PMT_NUM1", FORM_ID);
			}
			if (items != null)
				Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), "Items size:" + items.size());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			formComplete(items);
		}
	}

	/**
	 * Runs the registry-configured SQL report with the tax value as its argument and the report id
	 * wrapped as the only custom parameter. The constant 4 is passed through unchanged, and the
	 * outcome arrives in SqlListener.
	 */
	private void checkTaxAlreadyExist() {

		String sqlReportId = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_new_customer_mdm_check_existance_sqlzid", "");
		String taxValue = getTaxValue();

		List<String[]> customReportParameters = new ArrayList<>();
		String[] sqlReportNameArray = new String[1];
		sqlReportNameArray[0] = sqlReportId;
		customReportParameters.add(sqlReportNameArray);

		new ReportsGeneratorTask(new SqlListener(), 4, customReportParameters).execute(taxValue);

	}

	private class SqlListener implements ReportsGeneratorTask.ReportsGeneratorTaskListener {

		@Override
		public void reportGenerated(String reportName, String reportPath, int fileType, String reportResult) {
			// A result of "1" opens the report screen and skips saving; any other result continues
			// to saveData. A cancelled generation does nothing, so nothing is saved.
			if (reportResult.equals("1")) {
				startReports();
			} else {
				saveData();
			}
		}

		@Override
		public void reportGenerationCancelled() {
		}
	}

	/**
	 * Returns the first klientkli_nip value, or "" when the form has no such field.
	 */
	private String getTaxValue() {
		String taxValue = "";
		for (CustomerFormItem item : formItems) {
			if (item.getUipBdNr().equals("klientkli_nip")) {
				taxValue = item.getValue();
				break;
			}
		}
		return taxValue;
	}

	/**
	 * Opens ReportScreen, which shows the report given by
	 * customer_card_new_customer_mdm_check_existance_uirid on start. This screen stays open with
	 * its data unsaved.
	 */
	private void startReports() {
		String uirId = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_new_customer_mdm_check_existance_uirid", "");
		Intent intent = new Intent(this, ReportScreen.class);
		intent.putExtra("report_id", uirId);
		intent.putExtra("report_screen_report_mode", ReportScreen.SHOW_REPORT_ON_START_MODE);
		startActivity(intent);
	}

	/**
	 * Restores every item, active or not, to its original value.
	 */
	public void reverseChanges() {
		if (formItems != null) {
			for (int i = 0; i < formItems.size(); i++) {
				formItems.get(i).setValue(formItems.get(i).getOriginalValue());
			}
		}
	}

	private void showInfoDialog(String message) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(message).setCancelable(false)
				.setPositiveButton(getString(R.string.button_ok_label), (dialog, id) -> dialog.cancel());
		AlertDialog answerAlert = alert.create();
		answerAlert.show();
	}

	private void showInfoMandatoryDialog(String fieldName) {
		String message = getString(R.string.message_mandatory_field_empty)
				.replace("[FIELD]", fieldName);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(message).setCancelable(false)
				.setPositiveButton(getString(R.string.button_ok_label), (dialog, id) -> dialog.cancel());
		AlertDialog answerAlert = alert.create();
		answerAlert.show();
	}

	/**
	 * Returns true, meaning save directly, for existing customers and for new customers whose
	 * contract field is missing or not exactly "1". Only the value "1" returns false and leads to
	 * the contract form. The field is matched case-insensitively against the registry number,
	 * which defaults to "0".
	 */
	private boolean checkContract() {

		boolean customerVisitNeedContract = true;
		boolean newCustomer = klientId.equals("0");

		if (newCustomer) {

			String contractFormFieldId = SysRegistryUtils.getInstance().getStringRegistryValue(CONTRACT_FORM_FIELD_ID,
					"0");

			String contractNeededStatusValue = null;
			for (CustomerFormItem item : formItems) {
				if (item.getUipBdNr().equalsIgnoreCase(contractFormFieldId)) {
					contractNeededStatusValue = item.getValue();
					break;
				}
			}

			if (contractNeededStatusValue != null) {
				if (contractNeededStatusValue.equals("1")) {
					customerVisitNeedContract = false;
				}
			}

		}
		return customerVisitNeedContract;
	}

	/**
	 * The existence report runs only for the add-new flow with the MDM check enabled; in all other
	 * cases saving goes on to the contract check.
	 */
	private void startSaving() {
		if (customerCardNewCustomerMdmCheckExistanceIsActive && startCustomerFormScreenType == StartCustomerFormScreen.FROM_ADD_NEW_CLIENT) {
			checkTaxAlreadyExist();
		} else {
			saveData();
		}
	}

	private void saveData() {
		if (checkContract()) {
			saveCustomerData();
		} else {
			openContractForm();
		}
	}

	private void openContractForm() {
		// Yes opens the contract form; No leaves the form unsaved on screen.
		AlertDialog alert = DialogFactory.getYesNoAlertDialog(this, getString(R.string.customer_contract_form_needed), 1, ((dialog, which) -> {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					startContractForm();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}));
		alert.show();
	}

	private void startContractForm() {

		Bpower2Logs.Companion.i(CustomerFormScreen.class.getSimpleName(), "Starting NewFormActivity");

		// Both ids come from the registry with default 0; the form is opened for the registry's
		// technical customer id, not for klientId.
		int contractFormId = SysRegistryUtils.getInstance().getRegistryValue(CONTRACT_FORM_ID, 0);
		int fakeCusomterId = SysRegistryUtils.getInstance().getRegistryValue(FAKE_CUSTOMER_ID, 0);

		Intent intent = new Intent(this, NewFormActivity.class);
		intent.putExtra("sfa_new_form_fragemnt_form_id", contractFormId);
		intent.putExtra("sfa_new_form_fragemnt_visit_id", 0);
		intent.putExtra("customer_id", fakeCusomterId);
		intent.putExtra("new_form_fragment_form_mode", NewFormFragment.MODE_FS_FORM);

		// The outcome comes back in onActivityResult under CUSTOMER_CONTRACT_FORM_REQUEST.
		startActivityForResult(intent, CUSTOMER_CONTRACT_FORM_REQUEST);
	}

	/**
	 * Starts the close trace, then inserts a new KLIENT row keyed by KLI_ID when klientId is "0",
	 * or updates the existing customer otherwise. The result arrives in savingResult.
	 */
	private void saveCustomerData() {

		showProgress(R.string.message_saving);
		startMeasurement(MeasureType.CLOSE_FORM);
		if (FORM_ID != null) {
			updateMeasurement(MeasureType.CLOSE_FORM, "PMT_NUM1", FORM_ID);
		}

		if (klientId.equals("0")) {
			new CustomerFormSaveTask(this, CustomerFormSaveTask.MAKE_INSERT, "KLIENT", "KLI_ID").execute(formItems);
		} else {
			new CustomerFormSaveTask(this, CustomerFormSaveTask.MAKE_UPDATE, klientId).execute(formItems);
		}
	}

	@Override
	public void savingResult(int resultCode, String customerId) {
		dismissProgress();
		// A success code with customer id "0" is still treated as a failed save, and the screen
		// stays open.
		if (resultCode == CustomerFormSaveTask.RESULT_OK && customerId.equals("0")) {
			stopMeasurement(MeasureType.CLOSE_FORM);
			showInfoDialog(getString(R.string.message_failed_save_customer_id));
		} else if (resultCode == CustomerFormSaveTask.RESULT_OK) {
			Toast.makeText(this, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
			// The visit row is updated only after the contract form path has set updateVisitId.
			if (updateVisitId) {
				updateCustomerIdInVisit(customerId);
			}
			closeScreen(true);
		} else if (resultCode == CustomerFormSaveTask.RESULT_LIMIT_ERROR) {
			stopMeasurement(MeasureType.CLOSE_FORM);
			showInfoDialog(getString(R.string.message_id_range_max));
		}  else if (resultCode == CustomerFormSaveTask.RESULT_LOG_BOOK_LIMIT_ERROR) {
			stopMeasurement(MeasureType.CLOSE_FORM);
			AlertDialog alertDialog = DialogFactory.getAlertDialog(this, getString(R.string.new_customer_add_not_allowed_warning));
			alertDialog.show();
		} else {
			stopMeasurement(MeasureType.CLOSE_FORM);
			Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and non-OK results are ignored, leaving the form unsaved on screen.
		if (requestCode == CUSTOMER_CONTRACT_FORM_REQUEST && resultCode == RESULT_OK) {

			// The contract form may return one card field to copy into the customer form before
			// saving.
			Parcelable customerCardParcelable = data.getParcelableExtra("update_customer_field");

			if (customerCardParcelable != null) {
				CustomerCardUpdateData updateCardData = (CustomerCardUpdateData) customerCardParcelable;
				updateCurrentData(updateCardData.getFieldId(), updateCardData.getValue());
			}
			updateVisitId = true;
			saveCustomerData();
		}
	}

	/**
	 * Finds the main card item whose UIP_ID equals fieldId, then writes value into the first
	 * matching form item. A klient-table field is matched by table and UIP_BD_POLE field name,
	 * case-insensitively; any other field by UTB_ENUM_TYP type and UIP_BD_NR. Without a match
	 * nothing changes.
	 */
	private void updateCurrentData(int fieldId, String value) {

		Iterator<CustomerCardItem> tabelaItems = CustomerCardManager.getInstance().getCustomersCardByType("GLOWNA_KARTA_KLIENTA", false).getCustomerCardItems().iterator();
		CustomerCardItem updateItem = null;
		while (tabelaItems.hasNext()) {
			CustomerCardItem item = tabelaItems.next();
			if (Integer.parseInt(item.getFieldValue("UIP_ID")) == fieldId) {
				updateItem = item;
				break;
			}
		}

		if (updateItem != null) {
			String tableName = updateItem.getFieldValue("UIP_BD_TABELA");

			if (formItems != null) {
				for (CustomerFormItem item : formItems) {

					if (tableName != null && tableName.equalsIgnoreCase("klient")) {
						if (item.getTableName() != null && item.getTableName().equalsIgnoreCase("klient")) {
							if (item.getFieldName().equalsIgnoreCase(updateItem.getFieldValue("UIP_BD_POLE"))) {
								item.setValue(value);
								break;
							}
						}
					} else {
						if (Integer.parseInt(updateItem.getFieldValue("UTB_ENUM_TYP")) == item.getType()) {
							if (item.getUipBdNr().equals(updateItem.getFieldValue("UIP_BD_NR"))) {
								item.setValue(value);
								break;
							}
						}
					}
				}
			}
		}
	}

	private enum MeasureType {
		OPEN_FORM,
		CLOSE_FORM,
        QUESTION_DIALOG
    }

	/**
	 * Writes the saved customer id into WIZ_ID_KLIENT of the WIZYTA row whose WIZ_ID is the visit
	 * id from CustomerVisit(0), then clears the flag. The id is parsed with Integer.parseInt.
	 */
	public void updateCustomerIdInVisit(String customerId) {
		int visitId = new CustomerVisit(0).getVisitId();
		System.err.println("updateCustomerIdInVisit visitId " + visitId);
		ContentValues cv = new ContentValues();
		cv.put("WIZ_ID_KLIENT", Integer.parseInt(customerId));
		DatabaseUtils.getInstance().updateRow("WIZYTA", cv, "WIZ_ID", visitId);
		updateVisitId = false;
	}

	/**
	 * Intent extra key read in onCreate for the StartCustomerFormScreen value.
	 */
	public static final String START_CUSTOMER_FORM_SCREEN_TYPE = "startCustomerFormScreenType";
}
