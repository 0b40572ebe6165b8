/*
 * Decides whether a customer, or the current representative from the persisted rep_id, passes a
 * permission given by a type and an object id. Type 0 allows everyone, and type 1 looks for the id
 * among a group's members. Type 2 loads a profile's active filters and hands them to CustomersList
 * or RepCardManager to evaluate, and type 3 compares the id directly. Any other type denies, and
 * both methods build filters with the same query.
 */
package pl.sellero.sfa.data;

import android.database.Cursor;

import java.util.Vector;

import pl.sellero.sfa.SFARuntime;

public abstract class GroupMembershipUtils {

	public static boolean checkAllowedCustomers(String customerId, int permissionType, String objectId) {
		boolean result = false;

		switch (permissionType) {
		case 0: // PERMISSION_TYPE_ALL:
			result = true;
			break;

		case 1: // PERMISSION_TYPE_GROUP:

			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("select GKK_ID_KLIENT from GRKLI_KLIENT where GKK_ID_GKK = ?", new String[] { objectId });

			// Ids are compared as strings, so 7 and 007 differ; the scan stops at the first match.
			while (cursor.moveToNext()) {

				String id = cursor.getString(0);

				if (id.equals(customerId)) {
					result = true;
					break;
				}
			}

			cursor.close();
			break;

		case 2: // PERMISSION_TYPE_FILTER:
			Vector<ProfileFilterItem> items = new Vector<ProfileFilterItem>();

			// Only active PROFIL_POZ rows are read, ordered by PRP_SORT; the left join keeps rows
			// without a UI_POLE match, whose UIP_BD_NR is then null.
			cursor = SFARuntime.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select PRP_POLE_NR, PRP_WARTOSC, PRP_OPERATOR, PRP_TEKST1, UIP_BD_NR, UIP_BD_TABELA, "
									+ "UIP_BD_POLE from PROFIL_POZ left join UI_POLE on PRP_POLE_NR = UIP_ID where PRP_AKTYW "
									+ "= 1 and PRP_ID_PROFIL = ? order by PRP_SORT", new String[] {objectId});

			while (cursor.moveToNext()) {

				String uipBdNr = cursor.getString(cursor.getColumnIndex("UIP_BD_NR"));

				// A UIP_BD_NR of 0 is replaced by the table name followed by the field name, so
				// table T and field F give TF.
				if ("0".equals(uipBdNr)) {
					uipBdNr = cursor.getString(cursor.getColumnIndex("UIP_BD_TABELA"))
							+ cursor.getString(cursor.getColumnIndex("UIP_BD_POLE"));
				}
				// Columns 1 to 3 are PRP_WARTOSC, PRP_OPERATOR and PRP_TEKST1.
				ProfileFilterItem profileFilterElement = new ProfileFilterItem(uipBdNr, cursor.getString(1),
						cursor.getString(2), cursor.getString(3));
				items.add(profileFilterElement);
			}

			cursor.close();

			result = CustomersList.getInstance().isUserFullFillGivenProfileFilters(items, customerId);
			break;

		case 3: // PERMISSION_TYPE_SINGLE:
			if (objectId.equals(customerId)) {
				result = true;
			}
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Same rules as checkAllowedCustomers, applied to the representative stored under rep_id
	 * instead of a passed customer id.
	 */
	public static boolean checkAllowedRep(int permissionType, String objectId) {
		boolean result = false;

		switch (permissionType) {
		case 0: // PERMISSION_TYPE_ALL:
			result = true;
			break;

		case 1: // PERMISSION_TYPE_GROUP:
			
			String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("select GXR_ID_REP from GRR_REP where GXR_ID_GRR = ?", new String[] { objectId });

			while (cursor.moveToNext()) {

				String id = cursor.getString(0);

				if (id.equals(repId)) {
					result = true;
					break;
				}
			}

			cursor.close();
			break;

		case 2: // PERMISSION_TYPE_FILTER:
			Vector<ProfileFilterItem> items = new Vector<ProfileFilterItem>();

			cursor = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select PRP_POLE_NR, PRP_WARTOSC, PRP_OPERATOR, PRP_TEKST1, UIP_BD_NR, UIP_BD_TABELA, "
									+ "UIP_BD_POLE from PROFIL_POZ left join UI_POLE on PRP_POLE_NR = UIP_ID where PRP_AKTYW "
									+ "= 1 and PRP_ID_PROFIL = ? order by PRP_SORT",
									new String[] { objectId });

			while (cursor.moveToNext()) {

				String uipBdNr = cursor.getString(cursor.getColumnIndex("UIP_BD_NR"));

				if ("0".equals(uipBdNr)) {
					uipBdNr = cursor.getString(cursor.getColumnIndex("UIP_BD_TABELA"))
							+ cursor.getString(cursor.getColumnIndex("UIP_BD_POLE"));
				}
				ProfileFilterItem profileFilterElement = new ProfileFilterItem(uipBdNr, cursor.getString(1),
						cursor.getString(2), cursor.getString(3));
				items.add(profileFilterElement);
			}

			cursor.close();

			// The filters are given to RepCardManager without any id.
			result = RepCardManager.getInstance().isUserFullFillGivenProfileFilters(items);
			break;

		case 3: // PERMISSION_TYPE_SINGLE:
			if (objectId.equals(SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""))) {
				result = true;
			}
			break;
		default:
			break;
		}

		return result;
	}

}
