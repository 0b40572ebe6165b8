/*
 * Reads and deletes a customer's contact persons in the local SQLite database. The main person row
 * lives in KLIENT_OSOBA and extra per-field values live in KLIENT_OSOBA_DANE, keyed by KSD_ID_KOS.
 * getContactPersonCard finds the person-card form definition. getPersonContacts builds list rows
 * for a customer, either directly or on a worker thread through GetContactPersonsTask.
 * readFieldsFromCustomerCard loads one stored person row as ContentValues, and deleteRecords
 * removes a person from both tables. Each query closes its cursor before returning.
 */
package pl.sellero.sfa.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.PersonRowItem;

public class PersonCardUtils {
	/**
	 * Table and key-column pairs used by deleteRecords: the person row by KOS_ID and its extra
	 * data rows by KSD_ID_KOS.
	 */
	private static final String TABLE_KO = "KLIENT_OSOBA";
	private static final String FIELD_ID_KO = "KOS_ID";

	private static final String TABLE_KOD = "KLIENT_OSOBA_DANE";
	private static final String FIELD_ID_KOD = "KSD_ID_KOS";

	/**
	 * Column names that readFieldsFromCustomerCard copies one by one from a KLIENT_OSOBA row.
	 */
	private static final String kos_exid = "KOS_EXID";
	private static final String kos_id_klient = "KOS_ID_KLIENT";
	private static final String kos_slo_funkcja = "KOS_SLO_FUNKCJA";
	private static final String kos_imie = "KOS_IMIE";
	private static final String kos_nazwisko = "KOS_NAZWISKO";
	private static final String kos_tel1 = "KOS_TEL1";
	private static final String kos_tel2 = "KOS_TEL2";
	private static final String kos_email = "KOS_EMAIL";
	private static final String kos_zgoda = "KOS_ZGODA";
	private static final String kos_edyt = "KOS_EDYT";
	private static final String kos_aktyw = "KOS_AKTYW";
	private static final String kos_timestamp = "KOS_TIMESTAMP";

	/**
	 * Returns the item definitions of the person-card form, or null when UI_FORMULARZ has no form
	 * of TYPE_PERSON_CARD; if several match, only the first row's id is used.
	 */
	public static Vector<CustomerCardItem> getContactPersonCard() {
		SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		String queryString = "SELECT uif_id AS uifid FROM UI_FORMULARZ WHERE uif_rodzaj = "
				+ CustomerCardManager.TYPE_PERSON_CARD;
		{
			Cursor cursor = database.rawQuery(queryString, null);
			Vector<CustomerCardItem> list = null;
			if (cursor.moveToFirst()) {
				String uifid = cursor.getString(0);
				CustomerCardManager manager = CustomerCardManager.getInstance();
				list = manager.getCustomersCardByType(uifid, false,
						CustomerCardManager.TYPE_PERSON_CARD).getCustomerCardItems();

			}
			cursor.close();
			return list;
		}
	}

	/**
	 * Loads a customer's contact persons off the UI thread and shows a wait dialog meanwhile; the
	 * mode is passed straight to getPersonContacts.
	 */
	public static class GetContactPersonsTask extends
			AsyncTask<Void, Void, List<PersonRowItem>> {

		private Activity act;

		private int mode;
		public final static int MODE_DISPALY = 0;
		public final static int MODE_REMOVE = 1;
		private String customerId;
		protected ProgressDialog progressDialog;

		public GetContactPersonsTask(Activity act, int mode, String customerId) {
			this.act = act;
			this.mode = mode;
			this.customerId = customerId;

		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown only for a live activity, so progressDialog stays null when the
			// activity is null or finishing.
			if (act != null && !act.isFinishing()) {
				progressDialog = ProgressDialog.show(act, "",
						act.getString(R.string.message_please_wait), true);
			}
		}

		@Override
		protected List<PersonRowItem> doInBackground(Void... params) {
			return getPersonContacts(customerId, mode);
		}

	}

	/**
	 * Returns one PersonRowItem per active person of the customer, sorted by first name, with the
	 * position taken from the person's SLOWNIK entry; the list is empty, not null, when nothing
	 * matches.
	 */
	public static ArrayList<PersonRowItem> getPersonContacts(
			String customerId, int mode) {

		ArrayList<PersonRowItem> data = new ArrayList<PersonRowItem>();
		String query = "";
		// MODE_REMOVE also requires KOS_EDYT = 1, so only editable persons are offered for
		// removal; any other mode, MODE_DISPALY included, lists all active persons.
		if (mode == GetContactPersonsTask.MODE_REMOVE) {
			// The INNER JOIN leaves out persons whose KOS_SLO_FUNKCJA has no matching SLOWNIK row.
			query = "SELECT klo.kos_imie AS kosimie ,"
					+ "klo.kos_nazwisko AS kosnazwisko, slo.slo_nazwa AS slonazwa,"
					+ "klo.kos_id AS kosid " + "FROM KLIENT_OSOBA klo "
					+ "INNER JOIN SLOWNIK slo "
					+ "ON klo.kos_slo_funkcja =slo.slo_id "
					+ "where KOS_ID_KLIENT = ? " + "AND KOS_AKTYW = 1 "
					+ "AND KOS_EDYT = 1 ";
		} else {
			query = "SELECT klo.kos_imie AS kosimie ,"
					+ "klo.kos_nazwisko AS kosnazwisko, slo.slo_nazwa AS slonazwa,"
					+ "klo.kos_id AS kosid " + "FROM KLIENT_OSOBA klo "
					+ "INNER JOIN SLOWNIK slo "
					+ "ON klo.kos_slo_funkcja =slo.slo_id "
					+ "where KOS_ID_KLIENT = ? " + "AND KOS_AKTYW = 1 ";
		}
		// Both branches end with a space, so the appended ORDER BY does not run into the last
		// condition.
		query += "order by kos_imie";

		SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = database.rawQuery(query, new String[] { customerId });
		while (cursor.moveToNext()) {
			PersonRowItem row = new PersonRowItem();

			row.name = cursor.getString(cursor.getColumnIndex("kosimie"));
			row.surname = cursor.getString(cursor.getColumnIndex("kosnazwisko"));
			row.position = cursor.getString(cursor.getColumnIndex("slonazwa"));
			row.kosId = cursor.getInt(cursor.getColumnIndex("kosid"));
			data.add(row);
		}
		cursor.close();
		return data;
	}

	/**
	 * Deletes the person row and then its KLIENT_OSOBA_DANE rows. Because of &&, the second delete
	 * runs only if the first reports RESULT_OK, and true means both did.
	 */
	public static boolean deleteRecords(int kodIdKos) {
		DatabaseUtils databaseUtils = DatabaseUtils.getInstance();
		return databaseUtils.deleteFormTable(String.valueOf(kodIdKos),
				TABLE_KO, FIELD_ID_KO) == DatabaseUtils.RESULT_OK
				&& databaseUtils.deleteFormTable(String.valueOf(kodIdKos),
						TABLE_KOD, FIELD_ID_KOD) == DatabaseUtils.RESULT_OK;
	}

	/**
	 * Returns the KLIENT_OSOBA row with this KOS_ID as ContentValues, or null when no such row
	 * exists; every column is read with getString, so numbers arrive as text.
	 */
	public static ContentValues readFieldsFromCustomerCard(int kodIdKos) {
		SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

		String query = "SELECT * FROM KLIENT_OSOBA WHERE KOS_ID = ? ";

		Cursor cur = database.rawQuery(query,
				new String[] { String.valueOf(kodIdKos) });

		ContentValues cv = null;

		if (cur.moveToFirst()) {
			cv = new ContentValues();

			cv.put(kos_exid, cur.getString(cur.getColumnIndex(kos_exid)));
			cv.put(kos_id_klient,
					cur.getString(cur.getColumnIndex(kos_id_klient)));
			cv.put(kos_slo_funkcja,
					cur.getString(cur.getColumnIndex(kos_slo_funkcja)));
			cv.put(kos_imie, cur.getString(cur.getColumnIndex(kos_imie)));
			cv.put(kos_nazwisko,
					cur.getString(cur.getColumnIndex(kos_nazwisko)));
			cv.put(kos_tel1, cur.getString(cur.getColumnIndex(kos_tel1)));
			cv.put(kos_tel2, cur.getString(cur.getColumnIndex(kos_tel2)));
			cv.put(kos_email, cur.getString(cur.getColumnIndex(kos_email)));
			cv.put(kos_zgoda, cur.getString(cur.getColumnIndex(kos_zgoda)));
			cv.put(kos_edyt, cur.getString(cur.getColumnIndex(kos_edyt)));
			cv.put(kos_aktyw, cur.getString(cur.getColumnIndex(kos_aktyw)));
			cv.put(kos_timestamp,
					cur.getString(cur.getColumnIndex(kos_timestamp)));

		}

		cur.close();
		return cv;
	}
}
