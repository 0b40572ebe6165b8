/*
 * Counts how many UI_MERCH_WYNIK results whose UMW_ID_UIN equals the first argument were filled in
 * during visits of the logged-in rep. The count is returned as a BigDecimal and logged.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class CountFieldInFormsByCurrentRep extends SfiFunction {


    public CountFieldInFormsByCurrentRep(SimpleFormItem f, SfiDependency parent) {
        super(f,parent);
    }


    @Override
    public BigDecimal executeFunction(String param) {
        // The first argument must parse as an int, otherwise NumberFormatException is thrown.
        int fieldNum = Integer.parseInt(SfiFunctionParser.getArgs(param)[0]);
        String currentRepId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        String q;
        String[] args;
        // With uiId 0 every matching result is counted. Otherwise only results whose UMW_TIMESTAMP
        // is earlier than this result's timestamp are counted, so the current result is excluded.
        // Example: 3 saved results, where the one being edited is the latest, gives 2.
        if(getDependency().uiId== 0) {
            args = new String[]{String.valueOf(fieldNum), currentRepId};
            q = "select COUNT(*) from UI_MERCH_WYNIK JOIN WIZYTA ON UMW_ID_WIZYTA = WIZ_ID WHERE UMW_ID_UIN = ? AND WIZ_ID_REP = ?";
        }
        else
        {
            String fillTime = null;
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                    "select UMW_TIMESTAMP from UI_MERCH_WYNIK where UMW_ID = ?",
                    new String[]{String.valueOf(getDependency().uiId)}
            );
            if(cursor.moveToFirst()){
                fillTime = cursor.getString(0);
            }
            else
            {
                // If the result row does not exist yet, the current time is used instead. It is
                // compared as text, so it must match the stored timestamp format to order
                // correctly.
                fillTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            }

            cursor.close();

            q ="select COUNT(*) from UI_MERCH_WYNIK JOIN WIZYTA ON UMW_ID_WIZYTA = WIZ_ID WHERE UMW_ID_UIN = ? AND WIZ_ID_REP = ? AND UMW_TIMESTAMP < ?";
            args = new String[]{String.valueOf(fieldNum), currentRepId, fillTime};
        }
        BigDecimal result = BigDecimal.valueOf(0);
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(q, args);
        if(cursor.moveToFirst())
        {
            result = BigDecimal.valueOf(cursor.getInt(0));
        }
        cursor.close();
        Bpower2Logs.Companion.i("CountFieldInFormsByRep", "No of filled in forms: "+result);
        return result;

    }
}
