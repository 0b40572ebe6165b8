/*
 * Builds the form for a contact person from the person-card field definitions. buildPersonForm
 * turns each CustomerCardItem into a CustomerFormItem through buildPersonFormItem. That method
 * copies layout and type settings, loads dictionary choices for TYPE_SLOWNIK fields, and fills the
 * value either from the stored person via readPersonFromValue or from the field default. A null
 * idKos means a new person; otherwise checkIsEditable can lock the whole form.
 */
package pl.sellero.sfa.data;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;

public class PersonFormBuilder {

	/**
	 * Returns the items in card-definition order. When the stored person has KOS_EDYT other than
	 * 1, or has no row, every item becomes read-only, overriding each field's own UIP_EDYT flag.
	 */
	public static ArrayList<CustomerFormItem> buildPersonForm(
			Vector<CustomerCardItem> items, Integer idKos) {

		ArrayList<CustomerFormItem> customerFormItems = new ArrayList<CustomerFormItem>();
		for (CustomerCardItem item : items) {
			CustomerFormItem customerFormItem = buildPersonFormItem(item, idKos);
			customerFormItems.add(customerFormItem);
		}

		if (idKos != null && !checkIsEditable(idKos)) {
			for (CustomerFormItem personFormItem : customerFormItems) {
				personFormItem.setEditable(false);
			}
		}
		return customerFormItems;
	}

	/**
	 * Expects UIP_AKTYW, UIP_EDYT and UIP_OBOW to be non-null, and UTB_DLUGOSC, UTB_ENUM_TYP and
	 * UTB_PRECYZJA to hold integers; otherwise equals throws NullPointerException or
	 * Integer.valueOf throws NumberFormatException.
	 */
	private static CustomerFormItem buildPersonFormItem(CustomerCardItem item,
			Integer idKos) {
		CustomerFormItem customerFormItem = new CustomerFormItem();

		String name = item.getFieldValue("UIP_NAZWA");
		String tableName = item.getFieldValue("UIP_BD_TABELA");
		String fieldName = item.getFieldValue("UIP_BD_POLE");
		String fieldNr = item.getFieldValue("UIP_BD_NR");
		String uipAktyw = item.getFieldValue("UIP_AKTYW");
		String defaultValue = item.getFieldValue("UIP_DOMYSL");
		String length = item.getFieldValue("UTB_DLUGOSC");
		String editable = item.getFieldValue("UIP_EDYT");
		String type = item.getFieldValue("UTB_ENUM_TYP");
		String customerCardFieldId = item.getFieldValue("UIP_ID");
		String mandatory = item.getFieldValue("UIP_OBOW");
		String precision = item.getFieldValue("UTB_PRECYZJA");

		customerFormItem.setName(name);
		customerFormItem.setTableName(tableName);
		customerFormItem.setFieldName(fieldName);
		customerFormItem.setUipBdNr(fieldNr);
		customerFormItem.setActive(uipAktyw.equals("1"));
		// Visibility simply follows UIP_AKTYW being "1", so inactive fields are hidden.
		customerFormItem.setVisible(customerFormItem.isActive());
		customerFormItem.setLen1(Integer.valueOf(length));
		customerFormItem.setEditable(editable.equals("1"));
		customerFormItem.setType(Integer.valueOf(type));
		customerFormItem.setCustomerCardFieldId(customerCardFieldId);
		customerFormItem.setMandatory(mandatory.equals("1"));
		customerFormItem.setLen2(Integer.valueOf(precision));

		if (customerFormItem.getType() == CustomerFormItem.TYPE_SLOWNIK) {
			String catId = item
					.getFieldValue("UTB_SLO_KATEG");

			SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

			// Choices are the active entries of the field's dictionary category, ordered by
			// SLO_SORT and then by name using the LOCALIZED collation.
			String query = "select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = ?"
					+ " and SLO_AKTYW = 1 ORDER BY SLO_SORT, SLO_NAZWA collate LOCALIZED";
			Cursor cur = database.rawQuery(query, new String[] { catId });
			// Each choice is a {SLO_ID, SLO_NAZWA} pair; when the category has no active entries,
			// setSloValues is not called.
			if (cur.moveToFirst()) {
				Vector<String[]> values = new Vector<String[]>();
				String[] sloValues = new String[2];
				sloValues[0] = cur.getString(0);
				sloValues[1] = cur.getString(1);
				values.add(sloValues);
				while (cur.moveToNext()) {
					sloValues = new String[2];
					sloValues[0] = cur.getString(0);
					sloValues[1] = cur.getString(1);
					values.add(sloValues);
				}
				customerFormItem.setSloValues(values);
			}
			cur.close();
		}

		if (idKos != null) {
			String fieldValue = readPersonFromValue(tableName, fieldName, fieldNr, idKos);
			customerFormItem.setValue(fieldValue);

		} else {
			// A new person gets UIP_DOMYSL, with null or the literal text "null" turned into an
			// empty string.
			String valueToSet = (defaultValue == null || defaultValue
					.equals("null")) ? "" : defaultValue;
			customerFormItem.setValue(valueToSet);
		}
		return customerFormItem;
	}

	/**
	 * Returns a stored value as text, or an empty string when nothing is found. Table name
	 * "klient_osoba" reads fieldName from the person row. A null, empty or "klient_osoba_dane"
	 * table name reads this person's KLIENT_OSOBA_DANE row for fieldNr. Any other table name gives
	 * an empty string.
	 */
	@SuppressLint("DefaultLocale")
	private static String readPersonFromValue(String tableName,
			String fieldName, String fieldNr, Integer idKos) {
		String query = "SELECT " + (fieldName == null ? "" : fieldName.trim().toUpperCase())
				+ " FROM KLIENT_OSOBA WHERE KOS_ID = " + idKos;
		String query1 = "SELECT * FROM KLIENT_OSOBA_DANE WHERE KSD_NR_UIO = "
				+ fieldNr + " AND KSD_ID_KOS = " + idKos;
		Cursor cur;

		SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

		String value = null;
		if ("klient_osoba".equals(tableName)) {
			cur = database.rawQuery(query, null);
			if (cur.moveToFirst()) {
				int index1 = cur.getColumnIndex(fieldName.trim().toUpperCase());
				value = cur.getString(index1);

			}
			cur.close();
		} else if (tableName == null || tableName.length() == 0
				|| tableName.equals("klient_osoba_dane")) {

			if (fieldName == null || fieldName.length() == 0) {

				cur = database.rawQuery(query1, null);
				if (cur.moveToFirst()) {

					// take the first typed value column that holds data
					int index1 = cur.getColumnIndex("KSD_INT");
					value = cur.getString(index1);

					// The literal text "null" counts as empty here. For example, KSD_INT null and
					// KSD_DEC "2.5" gives "2.5" without reading the later columns.
					if (value == null || value.equals("null")) {
						index1 = cur.getColumnIndex("KSD_DEC");
						value = cur.getString(index1);
					}

					if (value == null || value.equals("null")) {
						index1 = cur.getColumnIndex("KSD_DATE");
						value = cur.getString(index1);
					}

					if (value == null || value.equals("null")) {
						index1 = cur.getColumnIndex("KSD_TXT");
						value = cur.getString(index1);
					}

					if (value == null || value.equals("null")) {
						index1 = cur.getColumnIndex("KSD_SLO");
						value = cur.getString(index1);
					}
				}
				cur.close();

			} else {
				cur = database.rawQuery(query1, null);
				if (cur.moveToFirst()) {

					int index1 = cur.getColumnIndex(fieldName.trim()
							.toUpperCase());
					value = cur.getString(index1);

				}
				cur.close();
			}
		}

		// compareToIgnoreCase also treats "NULL" or "Null" as empty, unlike the case-sensitive
		// default check in buildPersonFormItem.
		return (value == null || value.compareToIgnoreCase("null") == 0) ? ""
				: value;
	}
	
	/**
	 * True only when the person row exists and its KOS_EDYT reads as 1; a missing row gives false.
	 */
	private static boolean checkIsEditable(int idKos) {
		boolean isEditable = false;

		SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

		String query = "SELECT KOS_EDYT FROM KLIENT_OSOBA WHERE KOS_ID = ?";
		Cursor cur = database.rawQuery(query, new String[] {
				String.valueOf(idKos) });

		if (cur.moveToFirst()) {
			int editValue = cur.getInt(0);
			isEditable = editValue == 1;

		}
		cur.close();
		return isEditable;
	}
}
