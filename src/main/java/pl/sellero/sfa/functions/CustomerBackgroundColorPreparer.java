/*
 * Finds a customer's list background colour. It reads the customer's KLI_SLO entry for the fixed
 * number KLS_NR and uses a registry key built from that number and the entry's value. It falls
 * back to FFFFFF when the customer has no such entry or the registry has no such key.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;

public class CustomerBackgroundColorPreparer {
    public static final String KLS_NR = "488200665";
    public static final String DEFAULT_BACKGROUND_COLOR = "FFFFFF";

    public static String getBackgroundColor(String customerId) {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = db.rawQuery("select KLS_SLO from KLI_SLO where KLS_ID_KLIENT = ? AND KLS_NR = ?", new String[]{customerId, KLS_NR});
        if (cursor.moveToFirst()) {
            String sloId = cursor.getString(cursor.getColumnIndex("KLS_SLO"));
            cursor.close();
            // For an entry value of 12, the key is "customers_list_item_color_background_klislo" +
            // KLS_NR + "_slo12".
            String key = "customers_list_item_color_background_klislo" + KLS_NR + "_slo" + sloId;
            return SysRegistryUtils.getInstance().getStringRegistryValue(key, DEFAULT_BACKGROUND_COLOR);
        }
        cursor.close();

        return DEFAULT_BACKGROUND_COLOR;
    }
}
