/*
 * Returns a comma-separated list of ids for WPP_DEF definitions that are active today, apply to
 * the given customer list and pass the rep check in GroupMembershipUtils. It returns "0" when none
 * match, so the result is never empty.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.GroupMembershipUtils;

public class CustomWppPreparer {
    public static String getCustomerWPPList(String customerList) {
        StringBuilder wppListStringBuilder = new StringBuilder();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        String currentDateString = simpleDateFormat.format(currentDate);

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        // Today's yyyy-MM-dd date is both the upper bound on WPD_WIDOK_OD and the lower bound on
        // WPD_DATA_DO.
        Cursor cursor = db.rawQuery("select WPD_ENUM_KLI, WPD_ID_ZB_KLI, WPD_ENUM_REP, WPD_ID_ZB_REP, WPD_DATA_DO, WPD_ID from WPP_DEF where WPD_AKTYW = 1 and WPD_WIDOK_OD <= ? and WPD_DATA_DO >= ?", new String[]{currentDateString, currentDateString});

        while (cursor.moveToNext()) {
            if (GroupMembershipUtils.checkAllowedCustomers(customerList, cursor.getInt(0), cursor.getString(1)) && GroupMembershipUtils.checkAllowedRep(cursor.getInt(2), cursor.getString(3))) {
                wppListStringBuilder.append(cursor.getInt(5)).append(", ");
            }
        }
        cursor.close();

        // Strips the trailing ", " after the last id; for example, ids 4 and 9 give "4, 9".
        return wppListStringBuilder.length() > 2 ? wppListStringBuilder.substring(0, wppListStringBuilder.length() - 2) : "0";
    }
}
