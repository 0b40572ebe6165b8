/*
 * Shows a read-only summary of one past customer visit: a header built from the customer and visit
 * rows, and a list of the forms recorded for that visit, most of which open their screen with
 * flags that block editing. onStart starts VisitPrevLoadTask once; the task runs the database
 * queries off the UI thread, collects items into its own vector, and onPostExecute copies them
 * into the vector the list adapter reads. Monitoring items get default filter values from the
 * registry, and checkShelvesForForm may turn them into shelf monitoring;
 * prepareMonitoringWithShelves narrows those shelves by date when the item is tapped. A five-cell
 * score bar is drawn on focus changes when a registry flag allows it.
 */
package pl.sellero.sfa.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.VisitPrevListAdapter;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.fragments.VisitFormListFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class PreviousVisitScreen extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys read in onCreate. The customer and visit ids arrive as strings but are
	 * later passed to Integer.parseInt and Integer.valueOf, so callers must send numeric text; the
	 * merchant name is optional.
	 */
	public static final String VISIT_PREV_CUSTOMER_ID = "visit_prev_customer_id";
	public static final String VISIT_PREV_VISIT_ID = "visit_prev_visit_id";
	public static final String VISIT_PREV_MERCHANT_NAME = "visit_prev_merchant_name";

	private String customerId;
	private String visitId;
	private TextView titleView;
	private ListView listView;
	/**
	 * Same vector instance the adapter was built on, so onItemClick can index it by list position;
	 * its contents are only replaced on the UI thread in onPostExecute.
	 */
	private Vector<CustomerVisitItem> formListElements;
	private VisitPrevListAdapter visitPrevListAdapter;

	/**
	 * onStart runs again each time the user returns from a child screen, so this flag limits the
	 * load to the first start of this activity instance.
	 */
	private boolean firstStart = true;
	private ProgressDialog progressDialog;
	/**
	 * Stays null when the caller sends no merchant name, in which case the header gets no merchant
	 * line.
	 */
	private String merchantName = null;
	private ImageView visitProgressBar;
	private static final String TAG = "PreviousVisitScreen";
	private ImageView subRepBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visit_previous_screen);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);

		customerId = getIntent().getStringExtra(PreviousVisitScreen.VISIT_PREV_CUSTOMER_ID);
		visitId = getIntent().getStringExtra(PreviousVisitScreen.VISIT_PREV_VISIT_ID);
		merchantName = getIntent().getStringExtra(PreviousVisitScreen.VISIT_PREV_MERCHANT_NAME);

		titleView = findViewById(R.id.visitPrevTitleTextView);
		listView = findViewById(R.id.visitPrevListView);
		formListElements = new Vector<CustomerVisitItem>();
		visitPrevListAdapter = new VisitPrevListAdapter(this, formListElements);
		listView.setAdapter(visitPrevListAdapter);
		listView.setOnItemClickListener(this);

		visitProgressBar = (ImageView) findViewById(R.id.visitProgressBar);
		subRepBar = (ImageView) findViewById(R.id.sub_rep_bar);

		// In Kos mode the extra layout and details button are shown; otherwise detailsButton is
		// never assigned.
		if (SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
			findViewById(R.id.prev_visit_kos_layout).setVisibility(View.VISIBLE);
			detailsButton = (Button) findViewById(R.id.show_kos_detail);
			detailsButton.setOnClickListener(view -> startDetailsActivity());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The subtitle bar is redrawn on every start, not only the first.
		drawSubtitleBar();
		if (firstStart) {
			firstStart = false;
			// Both ids must be non-null and non-empty; otherwise nothing loads, the list stays
			// empty and no "no records" toast is shown, because onPostExecute never runs.
			if (customerId != null && !customerId.equals("") && visitId != null && !visitId.equals("")) {
				
				// onPreExecute calls showProgress again, but showProgress dismisses the current
				// dialog first, so only one dialog is ever on screen.
				showProgress();
				new VisitPrevLoadTask().execute();
			}
		}
		
	}

    /**
     * Dismisses any dialog still shown before opening a new indeterminate, non-cancelable one, so
     * repeated calls replace rather than stack dialogs.
     */
    private void showProgress(){
        dismissProgress();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
    }

	/**
	 * Guards against a second tap starting another screen before the first one covers this
	 * activity; it is reset in onStop, or at once for items that open no activity.
	 */
	private boolean isFormScreenStarting = false;
	private Button detailsButton;

    @Override
	protected void onStop() {
		super.onStop();
		// Once the started form screen covers this activity it stops, so clearing the flag here
		// lets taps work again after the user comes back.
		isFormScreenStarting = false;
	}

    private void drawSubtitleBar(){
		SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
	}

    /**
     * Only the visit id is passed on; the details screen gets no customer id.
     */
    private void startDetailsActivity() {
        Intent intent = new Intent(this, KosDetailsScreen.class);
        intent.putExtra(VISIT_PREV_VISIT_ID, visitId);
        startActivity(intent);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu shows only when the registry value is exactly 1; with the default 0 the method
		// returns false and no menu is displayed.
		if (SysRegistryUtils.getInstance().getRegistryValue(
				"visit_screen_hide_show_score", 0) == 1) {
			getMenuInflater().inflate(R.menu.customer_visit_menu, menu);
			return true;
		} else {
			return false;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.customer_visit_report_item:
			Intent intent = new Intent(this, ReportScreen.class);
			intent.putExtra("report_screen_report_mode", ReportScreen.VISIT_REPORT_MODE);
			// The visit id goes out as an Integer here, unlike most other screens, which receive
			// it from item.getDocumentId().
			intent.putExtra("report_screen_visit_id", Integer.valueOf(visitId));
			intent.putExtra("customer_id", customerId);
			intent.putExtra("visit_report_read_only", true);
			startActivity(intent);
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (!isFormScreenStarting) {
			Intent preformIntent = null;
			isFormScreenStarting = true;
			// position indexes formListElements directly because the adapter renders that same
			// vector in order.
			CustomerVisitItem item = formListElements.get(position);
			Bpower2Logs.Companion.i(PreviousVisitScreen.class.getSimpleName(),
					"selected: " + item.getTitle() + ", type: " + item.getType());
			switch (item.getType()) {
			case CustomerVisitItem.TYPE_MONITORING: // monitoring
			case CustomerVisitItem.TYPE_MONITORING_WITH_SHELF: // monitoring with shelves
				preformIntent = new Intent(this, MonitoringScreen.class);
				preformIntent.putExtra("form_id", item.getId());
				preformIntent.putExtra("show_mandatory_data_as_set", false);
				preformIntent.putExtra("visit_id", item.getDocumentId());
				preformIntent.putExtra("customer_id", Integer.parseInt(customerId));
				preformIntent.putExtra("row_id_len", item.getIdLen());
				preformIntent.putExtra("no_editable", true);
				preformIntent.putExtra("disable_dependant_actions", true);

				// The registry key ends with the form id, e.g. form 12 reads
				// "visit_history_show_only_nonempty_rows_uin12". When it is 1 the viewer shows
				// only non-empty rows; otherwise it gets the default filter array stored on the
				// item during loading.
				if (SysRegistryUtils.getInstance().getRegistryValue(
						"visit_history_show_only_nonempty_rows_uin"
								+ item.getId(),
						0) == 1) {
					preformIntent.putExtra("hide_not_empty_option", true);
					preformIntent.putExtra("show_only_not_empty", true);
				} else {
					preformIntent.putExtra("filters_defaults",
							item.getMonitoringDefaultFilterSettings());
				}

				preformIntent.putExtra("current_form_name", item.getTitle());
				// Product delimiting is cleared before every monitoring launch; shelf delimiting
				// is set separately below.
				ProductsList.getInstance().setDelimitProductsToIds(null);

				// TYPE_MONITORING_WITH_SHELF is only ever assigned by checkShelvesForForm.
				// MODE_MONITORING_WITH_SHELF is set only when at least one shelf is active today;
				// otherwise the form opens as plain monitoring.
				if (item.getType() == CustomerVisitItem.TYPE_MONITORING_WITH_SHELF && item.getShelvesForThisForm().size() > 0) {
					if (prepareMonitoringWithShelves(item.getId(), item.getShelvesForThisForm())) {
						preformIntent.putExtra("mode", RecyclerMonitoringFragment.MODE_MONITORING_WITH_SHELF);
					}
				}
				break;
			case CustomerVisitItem.TYPE_INQUIRY: // questionnaire
				// Questionnaire items open VisitFormScreen with no_editable set; this screen takes
				// its name under "form_name" rather than "current_form_name".
				preformIntent = new Intent(this, VisitFormScreen.class);
				preformIntent.putExtra("form_id", item.getId());
				preformIntent.putExtra("visit_id", item.getDocumentId());
				preformIntent.putExtra("customer_id", Integer.parseInt(customerId));
				preformIntent.putExtra("no_editable", true);
				preformIntent.putExtra("form_name", item.getTitle());
				break;
			case CustomerVisitItem.TYPE_NEW_FORM: // new form
			case CustomerVisitItem.TYPE_FS_FORM: // new form, form level data
				preformIntent = new Intent(this, NewFormActivity.class);
				preformIntent.putExtra("sfa_new_form_fragemnt_form_id", item.getId());
				preformIntent.putExtra("sfa_new_form_fragemnt_visit_id", item.getDocumentId());
				preformIntent.putExtra("customer_id", Integer.parseInt(customerId));
				preformIntent.putExtra("no_edit_allowed", true);
				preformIntent.putExtra("disable_dependant_actions", true);
				preformIntent.putExtra("sfa_new_form_screen_form_name", item.getTitle());
				// Both new-form types open NewFormActivity with the same extras; only the
				// form-level type also sets the FS form mode.
				if (item.getType() == CustomerVisitItem.TYPE_FS_FORM) {
					preformIntent.putExtra("new_form_fragment_form_mode", NewFormFragment.MODE_FS_FORM);
				}
				break;
			case CustomerVisitItem.TYPE_NOTE: // visit note
				// The note opens as a dialog on this screen, so onStop will not run; the flag is
				// cleared by hand before returning.
				VisitNoteDialog visitNoteDialog = new VisitNoteDialog(this, item.getDocumentId());
				visitNoteDialog.show();
				isFormScreenStarting = false;
				return;
			default:
				// Unknown item types do nothing, and the flag is cleared so later taps still work.
				isFormScreenStarting = false;
				return;
			}
			// Reached only from cases that assigned preformIntent, so it is non-null here.
			startActivity(preformIntent);
		}
	}

	/**
	 * Sprawdza czy klient jest objęty kryteriami listy wykonującej
	 * Sprawdza wszystkie listy wykonujące dla klienta i sprawdza czy jest przypisana do danego formularza
	 * Jesli tak ustawia flage i ustawia typ formularza jesli aktualny jest normalny wiezi z listami
	 */
	private void checkShelvesForForm(CustomerVisitItem item) {

		// Runs only when the per-form registry flag is 1, e.g. form 7 reads
		// "szablon_polki_aktywny_uinum7"; with the default 0 the item keeps its plain monitoring
		// type and filters.
		if (SysRegistryUtils.getInstance().getRegistryValue("szablon_polki_aktywny_uinum" + item.getId(), 0) == 1) {

			Vector<String> idList = new Vector<>();
			Date curentDate = Calendar.getInstance().getTime();
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

			try {
				curentDate = dateFormatter.parse(dateFormatter.format(curentDate));
			} catch (ParseException e) {
				Bpower2Logs.Companion.e(TAG, e.getMessage());
			}

			// Collects ids of shelves that pass both the customer and rep membership checks; shelf
			// dates are not compared here but in prepareMonitoringWithShelves when the item is
			// opened.
			if (ProductsList.getInstance().getAllShelves().size() > 0) {

				for (int x = 0; x < ProductsList.getInstance().getAllShelves().size(); x++) {
					ProductsShelf currentShelf = ProductsList.getInstance().getAllShelves().get(x);

					if (GroupMembershipUtils.checkAllowedCustomers(customerId, currentShelf.getEnumKli(), currentShelf.getZbKli())) {
						if (GroupMembershipUtils.checkAllowedRep(currentShelf.getEnumRep(), currentShelf.getZbRep())) {
							idList.add(currentShelf.getId());
						}
					}
				}
			}

			// Asks ProductsList for the shelf ids linked to this form, passing the allowed ids,
			// and gets back a vector that the next loop may add to.
			Vector<String> currentForm = ProductsList.getInstance().getShelvesByFormId(String.valueOf(item.getId()), idList);

			// Allowed shelves whose allowed-forms list is null or empty are added as well, so a
			// shelf without a form list counts for this form.
			if (idList.size() > 0) {
				for (ProductsShelf shelf : ProductsList.getInstance().getAllShelves()) {
					if (idList.contains(shelf.getId())) {
						if (shelf.getAllowedForms() == null || shelf.getAllowedForms().size() == 0) {
							currentForm.add(shelf.getId());
						}
					}
				}

			}
			// With at least one shelf left, the item keeps the ids and is retyped, which is what
			// makes onItemClick try shelf monitoring.
			if (currentForm.size() > 0) {
				Bpower2Logs.Companion.i(TAG, "there are shelves related with this form");
				item.setShelvesForThisForm(currentForm);
				item.setType(CustomerVisitItem.TYPE_MONITORING_WITH_SHELF);
			}

			if (currentForm.size() > 0) {
				// The default here is 1, so unless the per-form value is 0 the first three filter
				// slots are overwritten with the global shelf product and group ids; slot 3 keeps
				// the per-form sort value. The array is the same one set during loading and is
				// changed in place.
				if (SysRegistryUtils.getInstance().getRegistryValue("szablon_polki_ograniczenie_listy_uinum" + item.getId(), 1) == 1) {
					int[] defaultFilterSettings = item.getMonitoringDefaultFilterSettings();
					defaultFilterSettings[0] = SysRegistryUtils.getInstance().getRegistryValue(
							"szablon_polki_towar1_id", 0);
					defaultFilterSettings[1] = SysRegistryUtils.getInstance().getRegistryValue(
							"szablon_polki_towar2_id", 0);
					defaultFilterSettings[2] = SysRegistryUtils.getInstance().getRegistryValue(
							"szablon_polki_grupa_id", 0);
					item.setMonitoringDefaultFilterSettings(defaultFilterSettings);
				}
			}
		}
	}
	
	/**
	 * Gdy mamy ustawione zbiory polek to ustawiamy filtr w programie tak by
	 * wyswietlal interesujace nas polki wraz przekazaniem informacji czy mamy
	 * wybrac sortowanie jak na liscie wykonujacej
	 */
	private boolean prepareMonitoringWithShelves(int formId, Vector<String> formShelvesSet) {
		// Returns true only when at least one shelf survives the filters below; the caller sets
		// shelf monitoring mode only in that case.
		boolean result = false;
		boolean hideShelvesFromShelvesResultsTemplates = true;
		// Default 1 means shelves stay hidden from the results templates unless the per-form
		// registry value is 0.
		if (SysRegistryUtils.getInstance().getRegistryValue(
				"szablon_polki_ograniczenie_listy_uinum" + formId, 1) == 0) {
			hideShelvesFromShelvesResultsTemplates = false;
		}
		Vector<String> useShelvesIdSet = new Vector<String>();
		Date curentDate = Calendar.getInstance().getTime();
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Formatting to a date string and parsing it back drops the time of day, e.g. 14:30
			// becomes 00:00 of the same day, so the range check below compares whole days; if
			// parsing fails the full current time is kept.
			curentDate = dateFormatter.parse(dateFormatter.format(curentDate));
		} catch (ParseException e) {
			Bpower2Logs.Companion.e(TAG, e.getMessage());
		}
		// Shelf types used by the order form are left out, even if the shelf is linked to this
		// form.
		Set<String> shelvesTypesInOrderForm = VisitFormListFragment.getOrderShelvesTypes();
		for (int x = 0; x < ProductsList.getInstance().getAllShelves().size(); x++) {
			ProductsShelf currentShelf = ProductsList.getInstance().getAllShelves().get(x);
			// Inclusive range: a shelf counts when today is neither before its begin date nor
			// after its end date.
			if (!curentDate.before(currentShelf.getBeginDate()) && !curentDate.after(currentShelf.getEndDate())) {
				if (formShelvesSet.contains(currentShelf.getId()) && !shelvesTypesInOrderForm.contains(currentShelf.getSloType())) {
					useShelvesIdSet.add(currentShelf.getId());
				}
			}
		}
		// The delimit is only set when something survived; with an empty result ProductsList is
		// left as onItemClick cleared it.
		if (useShelvesIdSet.size() > 0) {
			ProductsList.getInstance().setDelimitShelvesToIds(useShelvesIdSet, hideShelvesFromShelvesResultsTemplates);
			result = true;
		}
		return result;
	}

    /**
     * Sets the field to null after dismissing, so a second call, or one with no dialog shown, does
     * nothing.
     */
    private void dismissProgress(){
        if (progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

	@Override
	protected void onDestroy() {
		// The dialog is dismissed while the activity goes away, even if the load task has not
		// finished; its later dismissProgress call then finds null and does nothing.
		dismissProgress();
		super.onDestroy();
	}

	/**
	 * Builds the header text and item list on a background thread into its own fields, leaving the
	 * adapter's vector untouched until onPostExecute runs on the UI thread.
	 */
	private class VisitPrevLoadTask extends AsyncTask<Void, Void, Void> {

		private Vector<CustomerVisitItem> dataFormListElements;
		/**
		 * Stays empty when no customer row matches, and the visit lines are then appended to an
		 * empty header.
		 */
		private String infoText = "";

		@Override
		protected void onPreExecute() {
			// A fresh vector each run, so items from an earlier run never mix in.
			showProgress();
			dataFormListElements = new Vector<CustomerVisitItem>();
		}

		@Override
		protected Void doInBackground(Void... params) {
			Cursor cursor = SFARuntime.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select KLI_NAZWA, KLI_MIEJSCOWOSC, KLI_ULICA, KLI_NRDOMU from KLIENT where KLI_ID = ?",
							new String[] { customerId });

			// Header first line is the customer name, second line town, street and house number,
			// e.g. "Name\nTown Street 5".
			if (cursor.moveToFirst()) {
                infoText = cursor.getString(0) + "\n" + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(3);
            }
            cursor.close();

			Cursor currentVisitCursor = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select WIZ_DZIEN, WIZ_GODZ, REP_IMIE, REP_NAZWISKO from "
									+ "WIZYTA left join REP on WIZ_ID_REP = REP_ID where WIZ_ID = ?",
							new String[] { visitId });
			if (currentVisitCursor.moveToFirst()) {
				infoText += "\n";
				infoText += getString(R.string.label_customer_current_visit_date);
				// A null date, the literal text "null" or an empty string shows the placeholder
				// label; otherwise the date plus the first five characters of the trimmed time,
				// e.g. "08:30:00" gives "08:30". Times shorter than five characters are left out.
				if (currentVisitCursor.getString(0) == null
						|| currentVisitCursor.getString(0).equals("null")
						|| currentVisitCursor.getString(0).equals("")) {
					infoText += " "
							+ SFARuntime.getInstance().getAppContext()
									.getString(R.string.last_visit_empty_label);
				} else {
					infoText += " " + currentVisitCursor.getString(0);
					String tmpTxt = currentVisitCursor.getString(1);
					if (tmpTxt != null && tmpTxt.trim().length() >= 5)
						infoText += " " + tmpTxt.trim().substring(0, 5);
				}
				infoText += "\n";
				infoText += getString(R.string.label_customer_prev_visit_rep);
				// Rep first and last names are read by column name and joined with a space on
				// their own line.
				infoText += " "
						+ currentVisitCursor
								.getString(currentVisitCursor
										.getColumnIndex("REP_IMIE"))
						+ " "
						+ currentVisitCursor.getString(currentVisitCursor
								.getColumnIndex("REP_NAZWISKO"));
			}
            currentVisitCursor.close();

			// Form ids already listed, so the fallback query for results can skip forms found in
			// the first table.
			Set<Integer> existedFormIdSet = new HashSet<>();
			// Grouping by PIM_ID_UIN gives one row per form, and only forms whose UIN_RODZAJ is 3
			// or 5 are listed.
			Cursor productCursor = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select * from PRODINFO_MERCH " +
									"left join UI_NAZWA on PIM_ID_UIN = UIN_ID " +
									"where PIM_ID_WIZYTA = ? and (UIN_RODZAJ = 3 or UIN_RODZAJ = 5) " +
									"group by PIM_ID_UIN", new String[]{visitId});
			while (productCursor.moveToNext()) {
				int formId = productCursor.getInt(productCursor.getColumnIndex("UIN_ID"));
				CustomerVisitItem customerVisitItem = new CustomerVisitItem(
						formId,
						productCursor.getString(productCursor.getColumnIndex("UIN_NAZWA")),
						productCursor.getInt(productCursor.getColumnIndex("UIN_RODZAJ")),
						productCursor.getInt(productCursor.getColumnIndex("UIN_NUM2"))
				);
				// jesli jest to monitoring to sprawdzamy ustawienia dla listy startowej
				if (customerVisitItem.getType() == CustomerVisitItem.TYPE_MONITORING) {
					// Four slots read from per-form registry keys in this order: first product,
					// second product, product group, sort; each defaults to 0.
					int[] monitoringDefaultFilterSettings = new int[4];
					monitoringDefaultFilterSettings[0] = SysRegistryUtils.getInstance().getRegistryValue(
							"ASPEKT_DEFID_DEF_TOWAR1ID_UINUM" + customerVisitItem.getId(), 0);
					monitoringDefaultFilterSettings[1] = SysRegistryUtils.getInstance().getRegistryValue(
							"ASPEKT_DEFID_DEF_TOWAR2ID_UINUM" + customerVisitItem.getId(), 0);
					monitoringDefaultFilterSettings[2] = SysRegistryUtils.getInstance().getRegistryValue(
							"ASPEKT_DEFID_DEF_GRUPATOWID_UINUM" + customerVisitItem.getId(), 0);
					monitoringDefaultFilterSettings[3] = SysRegistryUtils.getInstance().getRegistryValue(
							"ASPEKT_DEFID_DEF_SORTTOWID_UINUM" + customerVisitItem.getId(), 0);
					customerVisitItem.setMonitoringDefaultFilterSettings(monitoringDefaultFilterSettings);
					checkShelvesForForm(customerVisitItem);
				}
				// Every item carries the visit id as its document id, which the click handler
				// passes on as the visit to open.
				customerVisitItem.setDocumentId(Integer.parseInt(visitId));
				dataFormListElements.add(customerVisitItem);
				existedFormIdSet.add(formId);
			}
			productCursor.close();

			// Result-table forms not found above are appended after them; the set is then cleared
			// because the next passes deduplicate by UIF ids, a separate id range.
			dataFormListElements.addAll(getOldFormsFromUiData(existedFormIdSet));
			existedFormIdSet.clear();

			productCursor = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select * from PRODINFO_FORM " +
									"left join UI_FORMULARZ on PIF_ID_FORM = UIF_ID " +
									"where PIF_ID_REF = ?",
							new String[] { String.valueOf(visitId) });
			while (productCursor.moveToNext()) {
				int formId = productCursor.getInt(productCursor.getColumnIndex("UIF_ID"));
				CustomerVisitItem customerVisitItem = new CustomerVisitItem(
						formId,
						productCursor.getString(productCursor.getColumnIndex("UIF_NAZWA")),
						CustomerVisitItem.TYPE_NEW_FORM,
						0
				);
				customerVisitItem.setDocumentId(Integer.parseInt(visitId));
				dataFormListElements.add(customerVisitItem);
				existedFormIdSet.add(formId);
			}
			productCursor.close();

			// Same fallback for new forms: result rows whose form was not found in PRODINFO_FORM
			// are appended.
			dataFormListElements.addAll(getNewFormsFromUiData(existedFormIdSet));

			productCursor = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select * from UI_FS_WYNIK " +
									"left join UI_FORMULARZ on FSW_ID_FORM = UIF_ID " +
									"where FSW_ID_REF = ?",
							new String[] { String.valueOf(visitId) });

			// Form-level results are added one per row with no deduplication against the new forms
			// above.
			while (productCursor.moveToNext()) {
				CustomerVisitItem customerVisitItem = new CustomerVisitItem(
						productCursor.getInt(productCursor.getColumnIndex("UIF_ID")),
						productCursor.getString(productCursor.getColumnIndex("UIF_NAZWA")),
						CustomerVisitItem.TYPE_FS_FORM, 0);
				customerVisitItem.setDocumentId(Integer.parseInt(visitId));
				dataFormListElements.add(customerVisitItem);
			}

			productCursor.close();

			productCursor = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select * from NOTATKA where NTK_ID_WIZYTA = ?",
							new String[] { String.valueOf(visitId) });

			// At most one note item, with form id 0, however many note rows the visit has.
			if (productCursor.moveToFirst()) {
				CustomerVisitItem customerVisitItem = new CustomerVisitItem(
						0,
						getString(R.string.visit_previous_note_title),
						CustomerVisitItem.TYPE_NOTE, 0);
				customerVisitItem.setDocumentId(Integer.parseInt(visitId));
				dataFormListElements.add(customerVisitItem);
			}

			productCursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The header is set first and the merchant line appended to the shown text when a name
			// was passed.
			titleView.setText(infoText);
			if (merchantName != null) {
				titleView.setText(titleView.getText() + "\n"
						+ getString(R.string.merchant_name_prefix) + " "
						+ merchantName);
			}
			// The shared vector is replaced and the adapter notified on the UI thread, after which
			// the progress dialog is closed.
			formListElements.clear();
			formListElements.addAll(dataFormListElements);
			visitPrevListAdapter.notifyDataSetChanged();
            dismissProgress();
			// An empty result leaves the list blank and shows a short toast instead.
			if (formListElements.size() == 0) {
				Toast.makeText(SFARuntime.getInstance().getAppContext(),
						R.string.visit_previous_no_records_message,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Inner join drops result rows with no matching form. Each new id is added to the caller's set
	 * as it is seen, so several result rows for one form produce a single item.
	 */
	private List<CustomerVisitItem> getNewFormsFromUiData(Set<Integer> existedFormIdSet) {
		int formId;
		Cursor productCursor = SFARuntime
				.getInstance()
				.getSfaDb()
				.getReadableDatabase()
				.rawQuery(
						"select * from UI_FORM_WYNIK " +
								"join UI_FORMULARZ on UFW_ID_FORM = UIF_ID " +
								"where UFW_ID_REF = ?",
						new String[] { String.valueOf(visitId) });
		List<CustomerVisitItem> result = new ArrayList<>();
		while (productCursor.moveToNext()) {
			formId = productCursor.getInt(productCursor.getColumnIndex("UIF_ID"));
			if (!existedFormIdSet.contains(formId)) {
				CustomerVisitItem customerVisitItem = new CustomerVisitItem(
						formId,
						productCursor.getString(productCursor.getColumnIndex("UIF_NAZWA")),
						CustomerVisitItem.TYPE_NEW_FORM,
						0
				);
				customerVisitItem.setDocumentId(Integer.parseInt(visitId));
				result.add(customerVisitItem);
				existedFormIdSet.add(formId);
			}
		}
		productCursor.close();
		return result;
	}

	/**
	 * Mirrors the first monitoring pass for forms found only in UI_MERCH_WYNIK: same dedup through
	 * the caller's set, same registry defaults and shelf check for monitoring items.
	 */
	private List<CustomerVisitItem> getOldFormsFromUiData(Set<Integer> existedFormIdSet) {
		int formId;
		Cursor productCursor = SFARuntime
				.getInstance()
				.getSfaDb()
				.getReadableDatabase()
				.rawQuery(
						"select * from UI_MERCH_WYNIK " +
								"join UI_NAZWA on UMW_ID_UIN = UIN_ID " +
								"where UMW_ID_WIZYTA = ?",
						new String[] { visitId });
		List<CustomerVisitItem> result = new ArrayList<>();
		while (productCursor.moveToNext()) {
			formId = productCursor.getInt(productCursor.getColumnIndex("UIN_ID"));
			if (!existedFormIdSet.contains(formId)) {
				CustomerVisitItem customerVisitItem = new CustomerVisitItem(formId,
						productCursor.getString(productCursor
								.getColumnIndex("UIN_NAZWA")),
						productCursor.getInt(productCursor
								.getColumnIndex("UIN_RODZAJ")),
						productCursor.getInt(productCursor
								.getColumnIndex("UIN_NUM2")));

				if (customerVisitItem.getType() == CustomerVisitItem.TYPE_MONITORING) {
					int[] monitoringDefaultFilterSettings = new int[4];
					monitoringDefaultFilterSettings[0] = SysRegistryUtils
							.getInstance()
							.getRegistryValue(
									"ASPEKT_DEFID_DEF_TOWAR1ID_UINUM"
											+ customerVisitItem.getId(), 0);
					monitoringDefaultFilterSettings[1] = SysRegistryUtils
							.getInstance()
							.getRegistryValue(
									"ASPEKT_DEFID_DEF_TOWAR2ID_UINUM"
											+ customerVisitItem.getId(), 0);
					monitoringDefaultFilterSettings[2] = SysRegistryUtils
							.getInstance()
							.getRegistryValue(
									"ASPEKT_DEFID_DEF_GRUPATOWID_UINUM"
											+ customerVisitItem.getId(), 0);
					monitoringDefaultFilterSettings[3] = SysRegistryUtils
							.getInstance()
							.getRegistryValue(
									"ASPEKT_DEFID_DEF_SORTTOWID_UINUM"
											+ customerVisitItem.getId(), 0);
					customerVisitItem
							.setMonitoringDefaultFilterSettings(monitoringDefaultFilterSettings);

					checkShelvesForForm(customerVisitItem);
				}
				customerVisitItem.setDocumentId(Integer.parseInt(visitId));

				result.add(customerVisitItem);
				existedFormIdSet.add(formId);
			}
		}
		productCursor.close();
		return result;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		drawVisitProgressBar();
	}

	private void drawVisitProgressBar() {
		if (SysRegistryUtils.getInstance().getRegistryValue(
				"visit_score_show_progress_on_visit_tab", 0) == 1) {
			// Holds an index into colorSetting per cell: a NULL column stays 0 (none colors), a
			// stored value v becomes v + 1, e.g. 0 gives 1 (bad colors) and 1 gives 2 (good
			// colors). With no visit row all five cells stay 0.
			int[] columnChoise = { 0, 0, 0, 0, 0 };
			Cursor cursor = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"Select XW_NUM1, XW_NUM2, XW_NUM3, XW_NUM4, XW_NUM5 from X_WIZYTA where  XW_ID_WIZYTA = ?",
							new String[] { visitId + "" });
			if (cursor.moveToFirst()) {
				for (int x = 0; x < 5; x++) {
					if (cursor.isNull(x)) {
						columnChoise[x] = 0;
					} else {
						columnChoise[x] = cursor.getInt(x) + 1;
					}
				}
			}
			cursor.close();

			// Each entry holds background color one, background color two and text color as hex
			// strings without the leading "#", which is added when parsing.
			List<String[]> colorSetting = new ArrayList<>();
			colorSetting.add( new String[] {
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_none_backgroud_color1", ""),
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_none_backgroud_color2", ""),
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_none_text_color", "")});
			colorSetting.add( new String[] {
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_bad_backgroud_color1",""),
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_bad_backgroud_color2",""),
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_bad_text_color", "")});
			colorSetting.add( new String[] {
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_good_backgroud_color1",""),
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_good_backgroud_color2",""),
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_good_text_color", "")});
			// The bitmap matches the view's current size, and all five cells are painted onto it
			// before it is set on the view.
			Bitmap blankBitmap = Bitmap.createBitmap(visitProgressBar.getWidth(), visitProgressBar.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(blankBitmap);
			Paint pnt1 = new Paint();
			pnt1.setColor(Color.BLACK);
			pnt1.setStyle(Paint.Style.STROKE);
			pnt1.setStrokeWidth(2);
			// One label per cell, read from the registry with the single letters as defaults.
			String[] labelSet = { SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_d",
					"D"), SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_p", "P"),
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_c", "C"),
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_f", "F"),
					SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_s", "S") };

			Rect r = new Rect();
			Paint pnt = new Paint();
			pnt.setStrokeWidth(2);
			// Text size is 20 scaled by screen density, e.g. density 2 gives 40 px.
			pnt.setTextSize(20 * getResources().getDisplayMetrics().density);

			// getWidth() / 5 is integer division done before the float conversion, e.g. a 503 px
			// view gives 100 px cells.
			float width = visitProgressBar.getWidth() / 5;

			for (int x = 0; x < 5; x++) {
				float lowestX = width * x; //Najmniejsze x po lewej stronie
				// Vertical gradient from background color two at the top to color one at the
				// bottom, chosen by this cell's score index.
				Shader shader = new LinearGradient(lowestX, 0, lowestX, visitProgressBar.getHeight(), Color.parseColor("#" + colorSetting.get(columnChoise[x])[1]), Color.parseColor("#" + colorSetting.get(columnChoise[x])[0]),
						Shader.TileMode.CLAMP);
				pnt.setColor(Color.parseColor("#" + colorSetting.get(columnChoise[x])[2]));

				Paint pnt2 = new Paint();
				pnt2.setDither(true);
				pnt2.setShader(shader);
				// Each cell is filled with the gradient and then outlined with the 2 px black
				// stroke; the left edge starts 1 px in.
				canvas.drawRect(new RectF(lowestX + 1, 1, lowestX + width, visitProgressBar.getHeight()), pnt2);
				canvas.drawRect(new RectF(lowestX + 1, 1, lowestX + width, visitProgressBar.getHeight()), pnt1);
				// Bounds are measured for the first character only, and centering uses that size,
				// e.g. cell 100 px wide and glyph 12 px gives x = lowestX + 44; height 60 and
				// glyph 14 gives a baseline at 37.
				pnt.getTextBounds(labelSet[x], 0, 1, r);

				canvas.drawText(labelSet[x], lowestX + (width - r.width()) / 2, visitProgressBar.getHeight() - ((visitProgressBar.getHeight() - r.height()) / 2), pnt);
			}

			visitProgressBar.setImageBitmap(blankBitmap);

		} else {
			// With the flag off the bar is hidden and the plain row line layout is shown in its
			// place.
			visitProgressBar.setVisibility(View.GONE);
			findViewById(R.id.visitPrevRowLineLayout).setVisibility(View.VISIBLE);
		}

	}
}
