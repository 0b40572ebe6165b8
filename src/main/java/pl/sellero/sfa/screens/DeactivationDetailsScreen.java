/*
 * Shows the details of one customer deactivation request and, when opened as editable, lets the
 * user accept or reject it. The header fragment supplies the customer id, the chosen reason and
 * the property ids. In asset-removal mode a read-only form fragment is also shown. Accepting picks
 * a target status and may run a local report check, a remote SQL check or a web form before it
 * writes the status to KLIENT, optionally updates further customer fields and journals the
 * decision. The showAccept method sets targetStatus, msg and listener, and the later callbacks
 * read them.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.api.ResponseResultType;
import pl.sellero.sfa.api.sql.ApiSql;
import pl.sellero.sfa.data.CustomerCardItem;
import pl.sellero.sfa.data.CustomerCardManager;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.CustomersListUtils;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.TableDataContainer;
import pl.sellero.sfa.fragments.DeactivationDetailsClient;
import pl.sellero.sfa.fragments.DeactivationDetailsFragment;
import pl.sellero.sfa.functions.SqlzReader;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.ReasonDialog;
import pl.sellero.sfa.system.ReportsGeneratorTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.webView.WebViewOpener;

public class DeactivationDetailsScreen extends AppCompatActivity {

	/**
	 * Compared with the header fragment's further property id in getSqlzIdBySlo1AndSlo2 to choose
	 * which deactivation type names the refusal message.
	 */
	private static final int DEBT_COLLECTION = 38702053;
	private static final int DISASSEMBLY = 38702052;
	/**
	 * If true the deactivation data is editable.
	 */
	public static final String IS_EDITABLE = "deactivation_data_is_editable";
	private Button okButton;
	private Button cancelButton;

	/**
	 * Filled by showReject in the same order as the names given to the reason dialog, so the
	 * dialog's list position indexes it directly in reject.
	 */
	private int[] reasonIds;
	private boolean isEditable;
	/**
	 * Read from an intent extra that defaults to 0. ASSET_REMOVAL_TYPE adds the form fragment,
	 * skips the header confirm check and makes acceptance only journal, with no status change.
	 */
	private int viewMode;

	private NewFormFragment formFragment;
	private DeactivationDetailsFragment headerFragment;

	/**
	 * Stays -1 until showAccept assigns it. getStatusById, acceptClientRemoval and both
	 * field-update methods read it, so they must run after showAccept.
	 */
	private int targetStatus = -1;

	private Context ctx;
	/**
	 * The listener and msg are built in showAccept and reused by ReportsGeneratorListener, which
	 * shows the same yes/no dialog once the report finishes.
	 */
	private DialogFactoryListener listener;
	private String msg;

	private String customerID;

	private String sqlId;
	/**
	 * Set as a side effect of the two registry lookups. It picks which refusal message
	 * checkStatusAcceptance shows.
	 */
	private DeactivationType deactivationType;
	private String deactivationCustomerId;
	/**
	 * Placeholder in the deactivation message that is replaced twice, first with the customer id
	 * and then with the cached value.
	 */
	private static final String VALUE_KEY = "VALUE";
	private static final String EMPTY_VALUE = "";
	/**
	 * A registry value of "0" means the field id is not configured, so the matching field update
	 * is skipped.
	 */
	private static final String DEFAULT_VALUE = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deactivation_summary_layout);

		ctx = this;

		// ustawienie stylu action bara
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);

		// Defaults to false, so the screen is read-only unless the caller sets the extra: the
		// button bar stays hidden and no click handlers are attached.
		isEditable = getIntent().getBooleanExtra(IS_EDITABLE, false);

		FragmentManager fragmentManager = getSupportFragmentManager();

		// tworzenie fragmentów
		headerFragment = (DeactivationDetailsFragment) fragmentManager.findFragmentByTag("deactivation_fragment");
		// After recreation the FragmentManager restores the tagged fragment. A new one is added
		// only when the tag is missing, which avoids a second header.
		if (headerFragment == null) {
			headerFragment = new DeactivationDetailsFragment();
			// The intent extras become the fragment's arguments, which is how it learns which
			// deactivation to show.
			headerFragment.setArguments(getIntent().getExtras());
			fragmentManager.beginTransaction().add(R.id.summary_header_frame, headerFragment, "deactivation_fragment").commitAllowingStateLoss();
		}

		viewMode = getIntent().getIntExtra("customers_deact_list_screen_deactivation_type", 0);
		System.err.println("deactivation viewMode "+viewMode);
		// tryb widoku dla obszaru role "dodatkowe mienie"
		if (viewMode == CustomersDeactListScreen.ASSET_REMOVAL_TYPE) {
			findViewById(R.id.separation_line).setVisibility(View.VISIBLE);
			findViewById(R.id.summary_form_frame).setVisibility(View.VISIBLE);
			formFragment = (NewFormFragment) fragmentManager.findFragmentByTag("form_fragment");
			if (formFragment == null) {
				formFragment = new NewFormFragment();
				Bundle bundle = getIntent().getExtras();
				// These flags open the form as a read-only FS form for this screen.
				bundle.putBoolean("no_edit_allowed", true);
				bundle.putInt("new_form_fragment_form_mode", NewFormFragment.MODE_FS_FORM);
				bundle.putBoolean("sfa_new_form_opened_by_kos", true);
				formFragment.setArguments(bundle);
				fragmentManager.beginTransaction().add(R.id.summary_form_frame, formFragment, "form_fragment").commitAllowingStateLoss();
			}
		}

		// ustawienie trybu edycyjnego
		okButton = (Button) findViewById(R.id.deactivation_accept_button);
		cancelButton = (Button) findViewById(R.id.deactivation_cancel_button);
		// Only in editable mode are the buttons shown and wired. Otherwise processAccept and
		// showReject can never run.
		if (isEditable) {
			findViewById(R.id.deactivation_button_bar).setVisibility(View.VISIBLE);
			OnButtonClickListener buttonClickListener = new OnButtonClickListener();
			okButton.setOnClickListener(buttonClickListener);
			cancelButton.setOnClickListener(buttonClickListener);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// wyłączamy menu z poziomu fragmentu z formularzem
		if (formFragment != null) {
			formFragment.setHasOptionsMenu(false);
		}
	}

	private void processAccept() {
		// Asset removals skip the header's isConfirmPossible check. For other requests a failed
		// check shows a toast and stops.
		if (viewMode == CustomersDeactListScreen.ASSET_REMOVAL_TYPE || headerFragment.isConfirmPossible()) {
			showAccept();
		} else {
			Toast.makeText(this, this.getString(R.string.confirm_not_possible_for_inactive_client), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Finds the main-card item bound to kli_is_deleted, runs its UTB_SQL and expects id in column
	 * 0 and name in column 1. It returns the name of the last row whose id matches, or "'" when
	 * none does. For example, target 5 with rows (1,"A") and (5,"B") gives "B".
	 */
	private String getStatusById(int id) {
		String value = "'";
		CustomerCardManager manager = CustomerCardManager.getInstance();
		CustomerCardItem customerCardItem = null;
		for (CustomerCardItem item : manager.getCustomersCardByType("GLOWNA_KARTA_KLIENTA", false).getCustomerCardItems()) {
			if ("kli_is_deleted".equals(item.getFieldValue("UIP_BD_POLE"))) {
				customerCardItem = item;
				break;
			}
		}

		String query = customerCardItem.getFieldValue("UTB_SQL");
		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
		while (cursor.moveToNext()) {
			if (cursor.getInt(0) == id) {
				value = cursor.getString(1);
			}
		}
		cursor.close();

		return value;
	}

	private void showAccept() {

		boolean hasWealth = headerFragment.checkIfHasWealth();

		// Priority: the reason's dictionary number, then the registry default for customers with
		// assets (fallback 5), then the standard default (fallback 1). For example, reason 0 with
		// assets and no registry entry gives 5.
		if (headerFragment.getReasonSloNum() != 0) {
			targetStatus = headerFragment.getReasonSloNum();
		} else if (hasWealth) {
			targetStatus = SysRegistryUtils.getInstance().getRegistryValue("customer_status_accept_assets_is_deleted", 5);
		} else {
			targetStatus = SysRegistryUtils.getInstance().getRegistryValue("customer_status_accept_standard_is_deleted", 1);
		}

		// In asset-removal mode "yes" only journals and closes, through confirm.
		if (viewMode == CustomersDeactListScreen.ASSET_REMOVAL_TYPE) {
			msg = getString(R.string.change_asset_status_msg);

			listener = (id, buttonType) -> {
				if (buttonType == DialogInterface.BUTTON_POSITIVE) {
					confirm();
				}
			};

			DialogFactory.getYesNoAlertDialog(ctx, msg, 1, listener).show();

		} else {

			msg = getString(R.string.change_client_status);
			msg = msg.replace("[STATUS_MSG]", getStatusById(targetStatus));

			// A registry flag decides whether "yes" goes through the remote acceptance check or
			// straight to removal.
			boolean show_message_popup = SysRegistryUtils.getInstance().getRegistryValue("bp2_cloud_api_customer_status_handling_is_active", 0) == 1;
			if (show_message_popup) {
				listener = (id, buttonType) -> {
					if (buttonType == DialogInterface.BUTTON_POSITIVE) {
						startCheckStatusAcceptance(hasWealth);
					}
				};

			} else {
				listener = (id, buttonType) -> {
					if (buttonType == DialogInterface.BUTTON_POSITIVE) {
						acceptClientRemoval();
					}
				};

			}
			int check_id = SysRegistryUtils.getInstance().getRegistryValue("agreement_pzm_check_on_customer_status_change", 0);
			// With the agreement check on, no dialog is shown here. filter starts a report, and
			// ReportsGeneratorListener later shows either this dialog or a blocking alert.
			if (check_id == 1) {
				filter();
			} else {
				DialogFactory.getYesNoAlertDialog(ctx, msg, 1, listener).show();
			}
		}
	}

	/**
	 * The starting point of check for existence of sqlz
	 * @param hasWealth - does customer has assets
	 */
	private void startCheckStatusAcceptance(boolean hasWealth) {
		// Both lookups run in this order, and the second may overwrite the deactivationType set by
		// the first.
		String sqlzWithoutSlo2 = getSqlzIdBySlo1();
		String sqlzWithSlo2 = getSqlzIdBySlo1AndSlo2();
		deactivationCustomerId = headerFragment.getKlientId();
		// Without assets removal is always direct. With assets the slo1+slo2 key wins and opens
		// the web form first. Otherwise the slo1 key starts the remote check at once, and if
		// neither key is set removal is direct.
		if (hasWealth && !sqlzWithSlo2.isEmpty()) {
			sqlId = sqlzWithSlo2;
			startOpenWebView();
		} else if (hasWealth && !sqlzWithoutSlo2.isEmpty()) {
			sqlId = sqlzWithoutSlo2;
			checkStatusAcceptance();
		} else {
			acceptClientRemoval();
		}
	}

	private void startOpenWebView() {
		// The web customer id is resolved asynchronously, and the web view opens from the
		// callback.
		SqlzReader.getWebCustomerIdBySfaId(getApplicationContext(), deactivationCustomerId, (resultType, customerId) -> openWebView(customerId));
	}

	private void openWebView(String webId) {
		// URL = BASE_URL + registry form path + "&" + CUSTOMER_1_TECH_NAME + "&value=" + webId.
		StringBuilder urlBuilder = new StringBuilder(WebViewOpener.BASE_URL);
		String url = urlBuilder.append(getUrlOfForm())
				.append("&")
				.append(WebViewOpener.CUSTOMER_1_TECH_NAME)
				.append("&value=")
				.append(webId)
				.toString();
		WebViewOpener.openInApp(this, WebViewOpener.WebViewType.CHECK_CUSTOMER_HAS_ASSETS, url, deactivationCustomerId);
		// Shown right after launching the web view. "Yes" runs the remote check, while "no"
		// resolves the id again and reopens the form, so the loop repeats until the user confirms.
		// Any other button does nothing.
		DialogFactory.getYesNoAlertDialog(this, getString(R.string.has_data_recorded), 1, ((id, buttonType) -> {
				if (buttonType == DialogInterface.BUTTON_POSITIVE) {
					checkStatusAcceptance();
				} else if(buttonType == DialogInterface.BUTTON_NEGATIVE){
					startOpenWebView();
				}
		})).show();
	}

	/**
	 * Same key as getSqlzIdBySlo1AndSlo2 but without the "_sqlzid" suffix. For example, slo1 7 and
	 * slo2 9 give "..._slo1id7_slo2id9". It returns "" when the key is absent.
	 */
	private String getUrlOfForm() {
		String key = "bp2_cloud_api_customer_status_launch_slo1id"
				+ headerFragment.getSlo1Id()
				+ "_slo2id"
				+ headerFragment.getFurtherPropertyId();
		return SysRegistryUtils.getInstance().getStringRegistryValue(key, EMPTY_VALUE);
	}

	private String getSqlzIdBySlo1() {
		String key = "bp2_cloud_api_customer_status_acceptance_check_slo1id"
				+ headerFragment.getSlo1Id()
				+ "_sqlzid";
		String sqlzId = SysRegistryUtils.getInstance().getStringRegistryValue(key, "");
		// A found key marks the deactivation as NORMAL, which selects the message that names the
		// customer id.
		if (!sqlzId.isEmpty()) {
			deactivationType = DeactivationType.NORMAL;
		}
		return sqlzId;
	}

	private String getSqlzIdBySlo1AndSlo2() {
		String key = "bp2_cloud_api_customer_status_launch_slo1id"
				+ headerFragment.getSlo1Id()
				+ "_slo2id"
				+ headerFragment.getFurtherPropertyId()
				+ "_sqlzid";
		String sqlzId = SysRegistryUtils.getInstance().getStringRegistryValue(key, "");
		if (!sqlzId.isEmpty()) {
			// A key found for any other property id leaves deactivationType as the earlier lookup
			// set it.
			if(headerFragment.getFurtherPropertyId() == DISASSEMBLY) {
				deactivationType = DeactivationType.DISASSEMBLY;
			} else if (headerFragment.getFurtherPropertyId() == DEBT_COLLECTION) {
				deactivationType = DeactivationType.DEBT_COLLECTION;
			}
		}
		return sqlzId;
	}
	
	private void checkStatusAcceptance() {
		// The trimmed sqlz id and the SFA customer id are turned into the query posted to the API.
		String sqlQuery = SqlzReader.getSqlQuery(sqlId.trim(), deactivationCustomerId);
		ApiSql.postApiSql(this, sqlQuery, (type, response) -> {
			// Any result other than RESULT_OK is shown as a connection error and the status stays
			// unchanged.
			if (type.equals(ResponseResultType.RESULT_OK)) {
				if (canClientRemoval(response)) {
					acceptClientRemoval();
				} else {
					if (deactivationType == DeactivationType.NORMAL) {
						String text = getString(R.string.store_document_details_application_cannot_be_accepted)
								.replace("SFAID",deactivationCustomerId);
						showDialog(text);
					} else if (deactivationType == DeactivationType.DEBT_COLLECTION || deactivationType == DeactivationType.DISASSEMBLY) {
						String text = getString(R.string.store_document_details_application_cannot_be_accepted_further_property)
								.replace("DEACTIVATION_TYPE",deactivationType.getText());
						showDialog(text);
					}
				}
			} else {
				showDialog(getString(R.string.internet_connection_error_msg));
			}
		});
	}

	private void showDialog(String text) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(text)
				.setPositiveButton(getString(R.string.button_ok_label), (dialog, which) ->{});
		alertBuilder.show();
	}

	/**
	 * Expects {"sql":[{"result":...}]}. Only a trimmed "0" permits removal. A parse error or
	 * missing field is printed and returns false, which blocks removal.
	 */
	private Boolean canClientRemoval(String response) {
		try {
			JSONObject result = new JSONObject(response);
			JSONArray sql = result.getJSONArray("sql");
			return sql.getJSONObject(0).getString("result").trim().equals("0");
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads the registry row directly with SQL and returns "" when it is missing.
	 */
	private String getSQLIdValue() {
		String sql = "select RES_ENTRY_VALUE from SYS_REGISTRY where RES_ENTRY_NAME = "
				+ "'agreement_pzm_check_doc_is_active_sqlzid'";
		Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);
		String obj = "";
	   	if (c.moveToFirst()) {
	   		obj = c.getString(0);
	   	}
	   	c.close();
	   return obj;
	}

	private void filter() {
		// The customer id comes from the DeactivationDetailsClient singleton, not from the header
		// fragment, and is kept for the alert text.
		customerID = DeactivationDetailsClient.getInstance().getClientID();
		List<String[]> listOfSQL = new ArrayList<>();
		listOfSQL.add(new String[]{getSQLIdValue(), null});
		// The single SQL entry pairs the configured sqlz id with null. The customer id is the
		// second task parameter.
		ReportsGeneratorTask task = new ReportsGeneratorTask(new ReportsGeneratorListener(), 3, listOfSQL);
		task.execute(new String[]{null, customerID, null});
	}

	/**
	 * After the report runs, a non-empty cached customer_agreement_pzm_is_active value blocks
	 * acceptance with an info alert. An empty value or any exception falls back to the
	 * confirmation dialog prepared in showAccept.
	 */
	public class ReportsGeneratorListener implements ReportsGeneratorTask.ReportsGeneratorTaskListener {

		@Override
		public void reportGenerated(String reportName, String sql, int id, String fileName) {
			try {
				String sqlQ = "select VAR_TXT from REPORT_CACHE_VARS where VAR_NAME = 'customer_agreement_pzm_is_active'";
				Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sqlQ, null);
				String obj = "";
				if (c.moveToFirst()) {
					obj = c.getString(0);
				}
				c.close();
				if (!obj.isEmpty()) {
					showDeactivationAlertDialog(customerID, obj);
				} else {
					DialogFactory.getYesNoAlertDialog(ctx, msg, 1, listener).show();
				}
			} catch (Exception e) {
				Bpower2Logs.Companion.i(DeactivationDetailsScreen.class.getSimpleName(), e.getMessage());
				DialogFactory.getYesNoAlertDialog(ctx, msg, 1, listener).show();
			}
		}

		@Override
		public void reportGenerationCancelled() {

		}
	}

	private void showDeactivationAlertDialog(String id, String value) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		// Only the cached value is passed through quoteReplacement, because replaceFirst treats
		// "$" and "\" in a replacement string specially.
		alertBuilder.setMessage(
						getString(R.string.deactivation_message)
								.replaceFirst(VALUE_KEY, id)
								.replaceFirst(VALUE_KEY, Matcher.quoteReplacement(value)))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_ok_label), (dialog, id1) -> dialog.cancel());
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * Journals status 11053 with reason 0 and closes the screen. Both acceptance paths end here.
	 */
	private void confirm() {


		saveJournal(11053, 0);
		finish();
	}

	private void acceptClientRemoval() {

		 // The row update and the in-memory list update keep the database and the loaded customer
		 // list in step. parseInt throws if the header's id is not numeric.
		 ContentValues values = new ContentValues();
		 values.put("KLI_IS_DELETED", targetStatus);
		 values.put("KLI_TIMESTAMP", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Calendar.getInstance().getTime()));

		DatabaseUtils.getInstance().updateRow("KLIENT", values, "KLI_ID", Integer.parseInt(headerFragment.getKlientId()));
		CustomersList.getInstance().setCustomerFieldValue(headerFragment.getKlientId(), "klientkli_is_deleted", targetStatus + "");

		// When this registry flag is 1, extra customer fields are derived from the new status
		// before journaling.
		boolean automaticUpdate = SysRegistryUtils.getInstance().getRegistryValue("customer_card_new_customer_mdm_data_update_on_accept_is_active", 0) == 1;
		if (automaticUpdate) {
			setCooperationFinishField();
			setDecisionReasonField();
		}

		confirm();
	}
	private void setCooperationFinishField() {
		// A field id of "0" disables the update. The status list is split on runs of non-digits.
		String categoryUipId = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_accept_cooperation_finish_uipid", "0");
		String categorySloNum2 = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_accept_cooperation_finish_for_status", "0").trim().replace(" ", "");
		SimpleDateFormat sfa_date = new SimpleDateFormat("yyyy-MM-dd");
		Calendar cal = Calendar.getInstance();

		// For example, "1, 5;7" becomes "1,5;7" and then ["1","5","7"]. If targetStatus is 5 the
		// field gets today's date as yyyy-MM-dd.
		if (!categoryUipId.equals(DEFAULT_VALUE) && Arrays.asList(categorySloNum2.split("[^0-9]+")).contains(String.valueOf(targetStatus))) {
			CustomersListUtils.updateCustomerFieldByBdNr(headerFragment.getKlientId(), categoryUipId, sfa_date.format(cal.getTime()));
		}
	}

	/**
	 * Follows UI_POLE to its business type, then to its dictionary category, then to the entry
	 * whose SLO_NUM2 equals targetStatus, and stores that entry's SLO_ID. If any lookup finds no
	 * row, nothing is written. The "0" check happens only at the end.
	 */
	private void setDecisionReasonField() {
		String decisionReasonUipId = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_accept_decision_reason_uipid", DEFAULT_VALUE);

		String query = "SELECT UIP_ID_TYP_BIZ FROM UI_POLE WHERE UIP_ID = ?";

		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{decisionReasonUipId});
		if (cursor.moveToFirst()) {
			String utbId = cursor.getString(cursor.getColumnIndex("UIP_ID_TYP_BIZ"));


			String utbQuery = "SELECT UTB_SLO_KATEG FROM UI_TYP_BIZ WHERE UTB_ID = ?";
			Cursor utbCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(utbQuery, new String[]{utbId});

			if (utbCursor.moveToFirst()) {
				String sloIdKateg = utbCursor.getString(utbCursor.getColumnIndex("UTB_SLO_KATEG"));

				String sloQuery = "SELECT SLO_ID FROM SLOWNIK WHERE SLO_ID_KATEG = ? AND SLO_NUM2 = ?";
				Cursor sloCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sloQuery, new String[]{sloIdKateg, String.valueOf(targetStatus)});

				if (sloCursor.moveToFirst()) {
					String sloId = sloCursor.getString(sloCursor.getColumnIndex("SLO_ID"));

					if (!decisionReasonUipId.equals(DEFAULT_VALUE)) {
						CustomersListUtils.updateCustomerFieldByBdNr(headerFragment.getKlientId(), decisionReasonUipId, sloId);
					}
				}
				// Each cursor is closed inside the block that opened it, innermost first.
				sloCursor.close();

			}
			utbCursor.close();

		}
		cursor.close();

	}

	/**
	 * Inserts one UI_FS_DZIENNIK row linked to the header's result id. It uses the rep id from
	 * persistence, or "" if it is missing, plus the current time, the status and the reason.
	 */
	private void saveJournal(int statusId, int reasonId) {

		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		SimpleDateFormat sfa_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		ContentValues values = new ContentValues();
		values.put("FSZ_ID_WYNIK", headerFragment.getFswId());
		values.put("FSZ_ID_REP", repId);
		values.put("FSZ_DATA_CZAS", sfa_date.format(new Date()));
		values.put("FSZ_SLO_STATUS", statusId);
		values.put("FSZ_SLO_POWOD", reasonId);

		List<TableDataContainer> containers = new ArrayList<TableDataContainer>();
		containers.add(new TableDataContainer("UI_FS_DZIENNIK", "FSZ_ID", null, values, true));

		DatabaseUtils.getInstance().insertToMultipleTablesWithRange(containers, "166");
	}

	private void showReject() {
		// Reason category 374 for normal deactivations and 376 for asset removal.
		String categoryId = "374";
		if (viewMode == CustomersDeactListScreen.ASSET_REMOVAL_TYPE) {
			categoryId = "376";
		}

		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = ?", new String[] { categoryId });

		// The arrays are sized from the row count before iterating, and moveToNext starts from
		// before the first row.
		reasonIds = new int[cursor.getCount()];
		String[] reasonNames = new String[cursor.getCount()];

		int index = 0;
		while (cursor.moveToNext()) {
			reasonIds[index] = cursor.getInt(0);
			reasonNames[index] = cursor.getString(1);
			++index;
		}
		cursor.close();

		ReasonDialog reasonDialog = new ReasonDialog(this, getString(R.string.cancel_reason), getString(R.string.submit_cancel_reason), reasonNames,
				position -> reject(position), false, false);
		reasonDialog.show();
	}

	private class OnButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View button) {
			// One listener serves both buttons, so the clicked view is compared by reference.
			if (button == okButton) {
				DeactivationDetailsScreen.this.processAccept();
			} else if (button == cancelButton) {
				DeactivationDetailsScreen.this.showReject();
			}
		}
	}

	/**
	 * Journals status 11054 with the chosen reason's SLO_ID and closes the screen. KLIENT is not
	 * changed.
	 */
	private void reject(int position) {
		int statusId = 11054;
		int reasonId = reasonIds[position];

		saveJournal(statusId, reasonId);
		finish();
	}

	/**
	 * Its text fills the DEACTIVATION_TYPE placeholder in the further-property refusal message.
	 * NORMAL uses the SFAID message instead, so its empty text is not displayed.
	 */
	private enum DeactivationType {
		NORMAL(""),
		DISASSEMBLY("Protokołu Demontażu"),
		DEBT_COLLECTION("Zlecenia Windykacji");

		private String text;

		DeactivationType(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}
}
