/*
 * Tells whether an assets disassembly form was filled in for a visit. It first looks in
 * UI_FS_WYNIK for a result row of type 2 that refers to the visit and to one of the form ids
 * listed in the registry. Only if none is found does it check PRODINFO_FORM in the same way.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;

public class CustomerAssetsUtils {

	public static boolean isAssetsRemovalFormEdited(String visitId) throws IllegalArgumentException {
		// Rejects the literal text "null" in any letter case as well as a real null.
		if (visitId == null || visitId.toLowerCase().equals("null")) {
			throw new IllegalArgumentException("Visit id cannot be null");
		}
		boolean isEdited = false;

		SysRegistryUtils sysRegUtils = SysRegistryUtils.getInstance();
		// The value is placed into the IN list exactly as stored, so it must be a comma-separated
		// list of numeric form ids.
		String ids = sysRegUtils.getStringRegistryValue("customer_status_assets_disassembly_form_ids", "0");

		String query = "select * from UI_FS_WYNIK where FSW_ID_REF = ? and FSW_ENUM_TYP = 2 and FSW_ID_FORM IN(" + ids + ")";
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor c = db.rawQuery(query, new String[] { visitId });
		isEdited = c.moveToFirst();
		c.close();
		
		if(!isEdited) {
			String query2 = "select * from PRODINFO_FORM where PIF_ID_REF = ? and PIF_ID_FORM IN(" + ids + ")";
			Cursor c2 = db.rawQuery(query2, new String[] { visitId });
			isEdited = c2.moveToFirst();
			c2.close();
		}

		return isEdited;
	}

}
