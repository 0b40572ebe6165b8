/*
 * Lists the clients assigned to the current rep that also have a matching insert entry in the
 * logbook, either all of them or only those logged within a chosen period. The base
 * ListScreenStructure drives loading through dataLoadingCode, which is held back on first start
 * until the period dialog is answered. For each client, extra lookups add the name, the status
 * name, a dictionary name and a flag, and record the deleted flag for click handling. Tapping a
 * row opens CustomerCardScreen only for a client that is not deleted, and only once until the
 * screen stops.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.system.ListScreenStructure;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Screen with list of customers inserted by the current rep, either all of them
 * or those which fall into specified time period.
 *
 */
public class  NewCustomersListScreen extends ListScreenStructure implements View.OnClickListener {

	private static final String CUSTOMER_KLS_NR = "100597";
	private static final String CUSTOMER_STATUS_ND = "1012";
	private PeriodDialog periodDialog;
	/**
	 * Read from persistence when the screen is constructed. A missing id gives an empty string,
	 * which then matches no rep.
	 */
	private String userId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
	private Button submitButton;
	private Button cancelButton;
	/**
	 * Starts false and is set by the dialog buttons: false after submit, true after cancel.
	 */
	private boolean showAll;
	/**
	 * Maps a client id to KLI_IS_DELETED. It is filled during loading and read on click, where 0
	 * allows opening.
	 */
	Hashtable<String, Integer> activeClients;
	/**
	 * Set when a card is being opened and cleared in onStop, so repeated taps before the new
	 * screen covers this one start it only once.
	 */
	private boolean isCustomerScreenStarting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		periodDialog = new PeriodDialog(this);
		submitButton = periodDialog.getSubmitButton();
		cancelButton = periodDialog.getCancelButton();
		submitButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		activeClients = new Hashtable<String, Integer>();

		ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(getString(R.string.app_name)
				+ " - "
				+ getString(R.string.new_customers_list_screen_label));
	}

	@Override
	public void onStop() {
		super.onStop();
		isCustomerScreenStarting = false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (!isCustomerScreenStarting) {
			// Adding "" turns the tag into text, and a missing tag becomes "null".
			String customerId = view.getTag(R.string.tag_list_struct_element_id) + "";
			Bpower2Logs.Companion.i("NewCustomerListScreen", customerId);

			// only customers that are not deleted can be opened
			if (activeClients.get(customerId) == 0) {
					isCustomerScreenStarting = true;
					Intent intent = new Intent(this, CustomerCardScreen.class);
					intent.putExtra("customer_id", customerId);
					startActivity(intent);
			}
		}

	}

	@Override
	protected void firstStartActionCode() {
		// Stops the base class from loading on its own. The list is first loaded by reloadList
		// after a dialog button is pressed.
		setLoadDataOnStart(false);
		periodDialog.show();
	}

	@Override
	protected void dataLoadingCode(Vector<String[]> dataSet) {
		String startDate = periodDialog.getStartDateAsString();
		String endDate = periodDialog.getEndDateAsString();
		// In SQLite, || binds tighter than LIKE, so the pattern is 'insert, ' followed by the
		// client id. For example, client 42 gives 'insert, 42', as the logbook records it. The
		// showAll query skips the date bounds, which are compared as text.
		String query = showAll ? "select R1KR_ID_KLIENT from R1KLI_REP R1 left join DZIENNIK DZ " +
				"on R1.R1KR_ID_REP = DZ.DZN_ID_REP " +
				"where R1.R1KR_ID_REP = ? and DZN_OPIS like 'insert, ' || R1KR_ID_KLIENT" :
				"select R1KR_ID_KLIENT from R1KLI_REP R1 left join DZIENNIK DZ " +
				"on R1.R1KR_ID_REP = DZ.DZN_ID_REP " +
				"where R1.R1KR_ID_REP = ?" +
				" and DZN_DATA >= '" + startDate + "'" +
				" AND DZN_DATA <= '" + endDate + "' " +
				"and DZN_OPIS like 'insert, ' || R1KR_ID_KLIENT";

		String[] tempRow;
		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
				.rawQuery(query, new String[] { userId });

		CustomersList customersList = CustomersList.getInstance();

		while (cursor.moveToNext()) {

			// Row layout: 0 client id, 1 name, 2 status name, 3 name of the dictionary entry named
			// by KLI_SLO, 4 "1" or "0".
			tempRow = new String[5];
			tempRow[0] = cursor.getString(0);

			Cursor cursorCustomer = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("select KLI_NAZWA, KLI_IS_DELETED from KLIENT where KLI_ID = ?",
							new String[] { cursor.getString(0) });
			cursorCustomer.moveToFirst();

			tempRow[1] = cursorCustomer.getString(0);
			// Recorded here so onItemClick can check deletion without another query.
			activeClients.put(tempRow[0], cursorCustomer.getInt(1));
			cursorCustomer.close();

			Cursor cursorCustomerStatus = SFARuntime.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery("select SLO_NAZWA from SLOWNIK where SLO_ID = ?",
							new String[] { customersList.getCustomerStatus(tempRow[0]) });
			cursorCustomerStatus.moveToFirst();

			tempRow[2] = cursorCustomerStatus.getString(0);

			cursorCustomerStatus.close();

			Cursor cursorKliSlo  = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("select KLS_SLO from KLI_SLO where KLS_NR = ? and KLS_ID_KLIENT = ?",
							new String[]{CUSTOMER_KLS_NR, tempRow[0]});
			// A missing KLI_SLO row gives an empty value, so the dictionary lookup below finds no
			// name and that column stays empty.
			String kliSloValue = cursorKliSlo.moveToFirst() ? cursorKliSlo.getString(0) : "";
			cursorKliSlo.close();

			Cursor cursorSlowodId = SFARuntime.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery("select SLO_NAZWA from SLOWNIK where SLO_ID = ?", new String[] { kliSloValue });
			tempRow[3] = cursorSlowodId.moveToFirst() ? cursorSlowodId.getString(0) : "";

			cursorSlowodId.close();

			// Column 4 is "1" only when the KLI_SLO value equals CUSTOMER_STATUS_ND.
			if(kliSloValue.equals(CUSTOMER_STATUS_ND)) {
				tempRow[4] = "1";
			} else {
				tempRow[4] = "0";
			}
			dataSet.add(tempRow);

		}
		cursor.close();
		Bpower2Logs.Companion.i("DATA LOADED", "true");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.new_customers_list_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item reopens the period dialog.
		periodDialog.show();
		return true;
	}

	@Override
	protected String setNoElementsMessage() {
		return getString(R.string.new_customers_list_no_clients_toast);
	}

	@Override
	public void onClick(View v) {
		// After the first choice the dialog becomes cancelable. Submit reloads for the chosen
		// period and cancel reloads everything.
		if (v == submitButton) {
			periodDialog.setCancelable(true);
			showAll = false;
			periodDialog.dismiss();
			reloadList();
		} else if(v == cancelButton) {
			periodDialog.setCancelable(true);
			showAll = true;
			periodDialog.dismiss();
			reloadList();
		}

	}

	@Override
	protected int setupListRowInflater() {
		return R.layout.new_customer_list_row;
	}
}
