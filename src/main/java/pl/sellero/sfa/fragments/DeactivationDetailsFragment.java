/*
 * Shows a read-only details table for one submitted form result. An argument chooses whether the
 * result is a customer deactivation request or a customer assets removal request. loadData reads
 * the fragment arguments once and starts one of two AsyncTasks. Each task queries the local SQLite
 * database in doInBackground, stores values in a String array by slot, and in onPostExecute turns
 * those slots into table rows through addCommonFields, addMoreCommonFields and addRow. The tasks
 * also set fragment fields that the public getters return, so the getters hold loaded values only
 * after doInBackground has finished.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.system.CustomerAssetsUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class DeactivationDetailsFragment extends GeneralStaticFormFragment {

	/**
	 * Argument key for the form result id, matched against FSW_ID in both queries.
	 */
	public static final String DEACTIVATION_DATA_ID = "deactivation_data_id";
	/**
	 * Argument key; when true, the customer name row is never made clickable.
	 */
	public static final String IS_DELETED = "deactivation_data_is_deleted";

	private int fswId;
	private boolean isDeleted;

	/**
	 * True when the loaded row's KLI_IS_DELETED column is 0; either task sets it.
	 */
	private boolean isConfirmPossible;

	/**
	 * SLO_ID of the dictionary entry joined through fp1; only the deactivation task sets it, so it
	 * stays 0 for assets removal.
	 */
	private int slo1Id;

	/**
	 * Id and name of the entry joined through fp2 (s3); like slo1Id, only the deactivation task
	 * sets them.
	 */
	private int furtherPropertyId;

	private String furtherProperty;

	/**
	 * Makes loadData read the arguments and start a task only on its first call, so repeated calls
	 * never add the rows a second time.
	 */
	private boolean firstStart = true;

	/**
	 * Customer id taken from the queried row; checkIfHasWealth and addCommonFields read it, so
	 * they give meaningful results only after a task has set it.
	 */
	private String klientId = null;

	/**
	 * SLO_NUM1 of the s dictionary entry; stays 0 for assets removal or when no row matched.
	 */
	private int reasonSloNum = 0;

	public int getReasonSloNum() {
		return reasonSloNum;
	}

	public String getKlientId() {
		return klientId;
	}

	public boolean isConfirmPossible() {
		return isConfirmPossible;
	}

	public int getFswId() {
		return fswId;
	}

	public int getSlo1Id() {
		return slo1Id;
	}

	public int getFurtherPropertyId() {
		return furtherPropertyId;
	}

	private static final String TAG = DeactivationDetailsFragment.class
			.getSimpleName();

	@Override
	protected void loadData() {
		if (firstStart) {
			firstStart = false;
			fswId = getArguments().getInt(DEACTIVATION_DATA_ID);
			isDeleted = getArguments().getBoolean(IS_DELETED);
			loadData(getArguments().getInt(
					"customers_deact_list_screen_deactivation_type"));
		}
	}

	// 1 = customer deactivation, 2 = customer assets removal
	private void loadData(int deactivationType) {
		// Any type other than 1 or 2 starts no task and leaves the table empty.
		if (deactivationType == 1) {
			new GetCustomerDeactData(parentActivity).execute();
		} else {
			if (deactivationType == 2) {
				new GetAssetsRemovalData(parentActivity).execute();
			}
		}
	}

	/**
	 * Reads the customer numeric field whose number comes from the registry key
	 * customer_status_assets_field_no (default 0). Returns true only when a row exists and its
	 * value equals 1; no row, or any other value, gives false. The deactivation task calls it from
	 * doInBackground, after klientId is set.
	 */
	public boolean checkIfHasWealth() {
		boolean hasWealth = false;
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb()
				.getReadableDatabase();
		int fieldNo = SysRegistryUtils.getInstance().getRegistryValue(
				"customer_status_assets_field_no", 0);
		Cursor cursor = db
				.rawQuery(
						"select kln_num from kli_num where kln_nr = ? and KLN_ID_KLIENT = ?",
						new String[] { "" + fieldNo, klientId });
		if (cursor.moveToFirst()) {
			if (cursor.getInt(0) == 1)
				hasWealth = true;
		}
		cursor.close();
		return hasWealth;
	}

	/**
	 * Adds the rows shared by both tasks from slots 0 to 4: representative name, customer name and
	 * an address line. If the lookup throws before the name row is added, the error is logged and
	 * that row is skipped, but the address row is still added.
	 */
	private void addCommonFields(String[] res, Activity act) {
		final String clientNameLabel = getString(R.string.deactivation_info_ph_name);
		final String customerNameLabel = getString(R.string.deactivation_info_client_name);
		addRow(clientNameLabel, res[0]);
		try {
			DeactivationDetailsClient.getInstance().setClientID(klientId);
			Vector<CustomerFormItem> formItems = CustomersList.getInstance()
					.getCustomerForm(klientId);
			// A deleted customer or one without a form in CustomersList gets a plain row;
			// otherwise the row opens that customer's card.
			if (isDeleted || formItems == null) {
				addRow(customerNameLabel, res[1]);
			} else {
				addRow(customerNameLabel, res[1], true).setOnClickListener(
						new OnClientClickListener(act, klientId));
			}
		} catch (Exception e) {
			Log.d(TAG, e.getMessage());
		}

		String address = res[2];
		// The house number slot may hold the text "null", so both a real null and that string are
		// left out; street "Long", number "5" and "00-001 Town" give "Long 5, 00-001 Town".
		if (res[3] != null && !res[3].equals("null"))
			address += " " + res[3];
		address += ", " + res[4];

		addRow("", address);
	}

	private void addMoreCommonFields(String dateTime, String status,
			String rejectReason, Activity act) {
		addRow(getString(R.string.customer_deactivation_date_label), dateTime);
		addRow(getString(R.string.deactivation_status_label), status);
		// The rejection reason row appears only when the task found a reason.
		if (rejectReason != null) {
			addRow(getString(R.string.deactivation_rejection_reason_label),
					rejectReason);
		}
	}

	/**
	 * Loads a deactivation request with one query for the form result and a second for the
	 * substitute customer. Results go into a 19-slot array whose indexes don't follow the column
	 * order, for example column 19 goes to slot 18. onPostExecute reads the slots by those same
	 * indexes.
	 */
	private class GetCustomerDeactData extends AsyncTask<Void, Void, Void> {

		private String[] res;
		String substClientId = null;
		protected ProgressDialog progressDialog;
		private Activity act;

		public GetCustomerDeactData(Activity act) {
			this.act = act;
		}

		@Override
		protected void onPreExecute() {
			// The dialog exists only if the activity was live here, so onPostExecute checks it for
			// null before dismissing.
			if ((act != null) && !act.isFinishing()) {
				progressDialog = new ProgressDialog(act);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			res = new String[19];
			String sqlQuery = "select REP_IMIE, REP_NAZWISKO, KLI_NAZWA, KLI_ULICA, KLI_NRDOMU, "
					+ "KLI_KOD, KLI_MIEJSCOWOSC, FSW_ID_REF, s.SLO_NAZWA, KLI_ID, FSW_DATA_CZAS, KLI_IS_DELETED, s.SLO_NUM1, "
					+ "s1.SLO_NAZWA, s2.SLO_NAZWA, s2.SLO_ID, s3.SLO_ID, s3.SLO_NAZWA, s.SLO_ID, s4.SLO_NAZWA from UI_FS_WYNIK "
					+ "join WIZYTA on FSW_ID_REF = WIZ_ID join KLIENT on WIZ_ID_KLIENT = KLI_ID "
					+ "join REP on WIZ_ID_REP = REP_ID "
					+ "join UI_FS_WYNIK_POZ fp1 on fp1.FSP_ID_WYNIK = FSW_ID "
					+ "left outer join UI_FS_WYNIK_POZ fp3 on fp3.FSP_ID_WYNIK = FSW_ID and fp3.FSP_NR = 38700007 "
					+ "join SLOWNIK s on fp1.FSP_SLO = s.SLO_ID "
					+ "left outer join UI_FS_WYNIK_POZ fp2 on fp2.FSP_ID_WYNIK = FSW_ID and fp2.FSP_NR = 38704546 "
					+ "left outer join SLOWNIK s3 on fp2.FSP_SLO = s3.SLO_ID "
					+ "join UI_FS_DZIENNIK on FSZ_ID_WYNIK = FSW_ID "
					+ "join SLOWNIK s1 on FSZ_SLO_STATUS = s1.SLO_ID "
					+ "left join SLOWNIK s2 on FSZ_SLO_POWOD = s2.SLO_ID "
					+ "left outer join SLOWNIK s4 on fp3.FSP_SLO = s4.SLO_ID "
					+ "where FSW_ID = "
					+ fswId
					+ " and " + "fp1.FSP_NR = 38700006 "
					+ " order by s1.SLO_NUM1 desc";
			// The join to UI_FS_DZIENNIK can give several rows. Rows are ordered by status
			// SLO_NUM1 descending and only the first is read, so the entry with the highest status
			// number wins.
			SQLiteDatabase db = SFARuntime.getInstance().getSfaDb()
					.getReadableDatabase();
			Cursor cursor = db.rawQuery(sqlQuery, null);
			String ph = null;
			// With no matching row every slot stays null and the fields keep their defaults; the
			// substitute lookup below still runs with klientId as it was.
			if (cursor.moveToFirst()) {
				res[0] = cursor.getString(0) + " " + cursor.getString(1);
				res[1] = cursor.getString(2);
				res[2] = cursor.getString(3);
				res[3] = cursor.getString(4);
				res[4] = cursor.getString(5) + " " + cursor.getString(6);
				res[9] = cursor.getString(8);
				res[18] = cursor.getString(19);
				ph = cursor.getString(7);
				klientId = cursor.getString(9);
				// Shows only the first 11 characters of FSW_DATA_CZAS, so a 19-character timestamp
				// is cut to 11.
				res[11] = cursor.getString(10).substring(0, 11);
				if (checkIfHasWealth())
					res[12] = act.getString(R.string.button_yes_label);
				else
					res[12] = act.getString(R.string.button_no_label);
				res[13] = cursor.getString(13);
				res[14] = null;
				// Rejection reason, only when one is set
				if (!cursor.isNull(14)
						&& cursor.getInt(15) != 0) {
					res[14] = cursor.getString(14);
				}
				slo1Id = cursor.getInt(18);
				furtherPropertyId = cursor.getInt(16);
				furtherProperty = cursor.getString(17);
				// A customer whose deleted flag is set can't be confirmed.
				isConfirmPossible = (cursor.getInt(11) == 0);
				reasonSloNum = cursor.getInt(12);
			}
			cursor.close();
			try {
				// ph is FSW_ID_REF, the visit id, or null when no row matched; an
				// IllegalArgumentException from the check shows the no-data text instead of yes or
				// no.
				if (CustomerAssetsUtils.isAssetsRemovalFormEdited(ph)) {
					res[10] = act.getString(R.string.button_yes_label);
				} else {
					res[10] = act.getString(R.string.button_no_label);
				}
			} catch (IllegalArgumentException e) {
				res[10] = act.getString(R.string.no_data_to_present);
			}
			String substSfaId = SysRegistryUtils
					.getInstance()
					.getStringRegistryValue(
							"customer_card_exchange_sfaid_field_no",
							"902");
			SQLiteDatabase dbRead = SFARuntime.getInstance().getSfaDb()
					.getReadableDatabase();
			Cursor c = null;
			try {
				// The substitute is found through a customer numeric field whose value is another
				// customer's KLI_ID; that value is joined back to KLIENT for the substitute's name
				// and address.
				c = dbRead
						.rawQuery(
								"select KLI_NAZWA, KLI_ULICA, KLI_NRDOMU, KLI_KOD, KLI_MIEJSCOWOSC, KLI_ID "
										+ "from KLI_NUM join KLIENT on KLI_ID = KLN_NUM "
										+ "where KLN_ID_KLIENT = ? and KLN_NR = ?",
								new String[] { klientId, substSfaId });
				// A null slot 5 means there is no substitute, and onPostExecute then skips both
				// substitute rows.
				res[5] = null;
				if (c.moveToFirst()) {
					res[5] = c.getString(0);
					res[6] = c.getString(1);
					res[7] = c.getString(2);
					res[8] = c.getString(3) + " " + c.getString(4);
					substClientId = c.getString(5);
				}
				c.close();
			} catch (IllegalArgumentException e) {
				Bpower2Logs.Companion.e(TAG, e.getLocalizedMessage());
			} finally {
				// Closes the cursor if the catch path left it open.
				if (c != null && !c.isClosed())
					c.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			if ((act != null) && !act.isFinishing()) {
				detailsTable.setShrinkAllColumns(true);
				String substClientStr = getString(R.string.deactivation_info_substitute_client);
				String statusStr = getString(R.string.deactivation_info_target_customer_status);
				String deactReasonStr = getString(R.string.deactivation_info_deactivation_reason);
				final String wealthFormEditedStr = getString(R.string.deactivation_info_wealth_form_edited);
				final String hasWealthStr = getString(R.string.has_wealth_label);
				final String furtherPropertyStr = getString(R.string.further_property_related_action);
				addCommonFields(res, act);
				addMoreCommonFields(res[11], res[13], res[14], act);
				// The substitute rows use slots 5 to 8 and follow the same address rule as
				// addCommonFields.
				if (res[5] != null) {
					try {
						if (CustomersList.getInstance().getCustomerForm(
								substClientId) == null
								|| act.isFinishing() || act == null) {
							addRow(substClientStr, res[5]);
						} else {
							addRow(substClientStr, res[5], true)
									.setOnClickListener(
											new OnClientClickListener(act,
													substClientId));
						}
						String address = res[6];
						if (res[7] != null && !res[7].equals("null"))
							address += " " + res[7];
						address += ", " + res[8];
						addRow("", address);
					} catch (Exception e) {
						Log.d(TAG, e.getMessage());
					}
				}
				addRow(statusStr, res[9]);
				addRow(deactReasonStr, res[18]);
				addRow(furtherPropertyStr, furtherProperty);
				addRow(hasWealthStr, res[12]);
				addRow(wealthFormEditedStr, res[10]);
			}
			// Runs even when the activity is finishing and no rows were added, so the dialog never
			// stays open.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Loads an assets removal request into 9 slots. Slots 0 to 4 hold the same fields as in the
	 * deactivation task, then 5 holds the date, 6 KLI_NIP, 7 the status and 8 the rejection
	 * reason.
	 */
	private class GetAssetsRemovalData extends AsyncTask<Void, Void, Void> {

		private String[] res;
		protected ProgressDialog progressDialog;
		private Activity act;

		public GetAssetsRemovalData(Activity act) {
			this.act = act;
		}

		@Override
		protected void onPreExecute() {
			if ((act != null) && !act.isFinishing()) {
				progressDialog = new ProgressDialog(act);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			res = new String[9];
			String sqlQuery = "select REP_IMIE, REP_NAZWISKO, KLI_NAZWA, KLI_ULICA, KLI_NRDOMU, "
					+ "KLI_KOD, KLI_MIEJSCOWOSC, FSW_ID_REF, KLI_ID, FSW_DATA_CZAS, KLI_IS_DELETED, "
					+ "KLI_NIP, s1.SLO_NAZWA, s2.SLO_NAZWA, s2.SLO_ID from UI_FS_WYNIK "
					+ "join WIZYTA on FSW_ID_REF = WIZ_ID join KLIENT on WIZ_ID_KLIENT = KLI_ID "
					+ "join REP on WIZ_ID_REP = REP_ID "
					+ "join UI_FS_DZIENNIK on FSZ_ID_WYNIK = FSW_ID "
					+ "join SLOWNIK s1 on FSZ_SLO_STATUS = s1.SLO_ID "
					+ "left join SLOWNIK s2 on FSZ_SLO_POWOD = s2.SLO_ID "
					+ "where FSW_ID = ? " + "order by s1.SLO_NUM1 desc";
			SQLiteDatabase db = SFARuntime.getInstance().getSfaDb()
					.getReadableDatabase();
			Cursor cursor = db.rawQuery(sqlQuery,
					new String[] { String.valueOf(fswId) });
			// moveToNext on a new cursor moves to the first row, the same as moveToFirst.
			if (cursor.moveToNext()) {
				res[0] = cursor.getString(0) + " " + cursor.getString(1);
				res[1] = cursor.getString(2);
				res[2] = cursor.getString(3);
				res[3] = cursor.getString(4);
				res[4] = cursor.getString(5) + " " + cursor.getString(6);
				res[5] = cursor.getString(9).substring(0, 11);
				res[6] = cursor.getString(11);
				res[7] = cursor.getString(12);
				res[8] = null;
				if (!cursor.isNull(13)
						&& cursor.getInt(14) != 0) {
					res[8] = cursor.getString(13);
				}
				klientId = cursor.getString(8);
				isConfirmPossible = (cursor.getInt(10) == 0);
			}
			cursor.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void arg0) {
			// Unlike the deactivation task, this call runs before the activity check.
			detailsTable.setShrinkAllColumns(true);
			if ((act != null) && !act.isFinishing()) {
				addCommonFields(res, act);
				String nipStr = getString(R.string.cusomer_nip_label);
				addRow(nipStr, res[6]);
				addMoreCommonFields(res[5], res[7], res[8], act);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Opens CustomerCardScreen with the id passed as the "customer_id" extra; ctx only builds the
	 * Intent, and the fragment's own startActivity launches it.
	 */
	private class OnClientClickListener implements View.OnClickListener {
		private Context ctx;
		private String clientId;

		public OnClientClickListener(Context ctx, String clientId) {
			this.ctx = ctx;
			this.clientId = clientId;
		}

		@Override
		public void onClick(View v) {
			Intent i = new Intent(ctx, CustomerCardScreen.class);
			i.putExtra("customer_id", clientId);
			startActivity(i);

		}
	}
}
