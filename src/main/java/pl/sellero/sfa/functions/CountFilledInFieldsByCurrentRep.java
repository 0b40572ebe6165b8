/*
 * Counts how many saved answers the current rep already has for one form field and returns the
 * count as a BigDecimal. With one argument it counts old-style merch results (UI_MERCH_WYNIK_POZ)
 * by field number. With three arguments (item id, row, column) it counts new-form results
 * (UI_FORM_WYNIK_POZ). When the dependency carries a nonzero uiId, only results stamped earlier
 * than that result are counted, which leaves out the result itself and any later ones. Any other
 * argument count returns zero without querying.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class CountFilledInFieldsByCurrentRep extends SfiFunction {

    public CountFilledInFieldsByCurrentRep(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionString) {
        BigDecimal result = BigDecimal.valueOf(0);

        String[] args = SfiFunctionParser.getArgs(functionString);
        String sql;
        String[] selectionArgs;
        Cursor cursor;

        // Integer.parseInt throws NumberFormatException on a non-numeric argument, and nothing
        // here catches it.
        if (args.length == 1) {
            int fieldNumber = Integer.parseInt(args[0]);
            // The rep comes from the stored rep_id setting, not from the visit being filled in.
            String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

            // A uiId of 0 means there is no saved result to compare against, so every one of the
            // rep's answers for the field is counted.
            if (getDependency().uiId == 0) {
                selectionArgs = new String[]{String.valueOf(fieldNumber), repId};
                sql = "select COUNT(*) from UI_MERCH_WYNIK_POZ JOIN UI_MERCH_WYNIK ON UMP_ID_WYNIK = UMW_ID JOIN WIZYTA ON UMW_ID_WIZYTA = WIZ_ID WHERE UMP_FIELD_NUM = ? AND WIZ_ID_REP = ?";
            } else {
                // The timestamp of the result named by uiId becomes an exclusive upper bound for
                // the count.
                cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select UMW_TIMESTAMP from UI_MERCH_WYNIK where UMW_ID = ?", new String[]{String.valueOf(getDependency().uiId)});
                String dateTime;

                if (cursor.moveToFirst()) {
                    dateTime = cursor.getString(0);
                } else {
                    // If that result row is missing, the current time is used instead, so every
                    // earlier answer counts. The format sorts in time order when compared as text.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    java.util.Date curDate = new Date();
                    dateTime = formatter.format(curDate);
                }
                cursor.close();

                selectionArgs = new String[]{String.valueOf(fieldNumber), repId, dateTime};
                sql = "select COUNT(*) from UI_MERCH_WYNIK_POZ JOIN UI_MERCH_WYNIK ON UMP_ID_WYNIK = UMW_ID JOIN WIZYTA ON UMW_ID_WIZYTA = WIZ_ID WHERE UMP_FIELD_NUM = ? AND WIZ_ID_REP = ? AND UMW_TIMESTAMP < ?";
            }
            // COUNT(*) returns exactly one row, and moveToFirst guards the read. The zero default
            // covers the case where no row comes back.
            cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, selectionArgs);
            if (cursor.moveToFirst()) {
                result = BigDecimal.valueOf(cursor.getInt(0));
            }
            cursor.close();
        } else if (args.length == 3) {
            // The three arguments are the form item (UFP_ID_POLE), the row (UFP_WIERSZ) and the
            // column (UFP_KOLUMNA).
            int itemId = Integer.parseInt(args[0]);
            int row = Integer.parseInt(args[1]);
            int column = Integer.parseInt(args[2]);
            String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

            if (getDependency().uiId == 0) {
                // The order here is row, column, item id, rep. It must match the order of the
                // placeholders in the query, not the order of the arguments.
                selectionArgs = new String[]{String.valueOf(row), String.valueOf(column), String.valueOf(itemId), repId};
                sql = "select COUNT(*) from UI_FORM_WYNIK_POZ JOIN UI_FORM_WYNIK ON UFP_ID_WYNIK = UFW_ID " +
                        "JOIN WIZYTA ON UFW_ID_REF = WIZ_ID WHERE UFP_WIERSZ = ? " +
                        "AND UFP_KOLUMNA = ? AND UFP_ID_POLE = ? AND WIZ_ID_REP = ?";
            } else {
                // This uses the same exclusive time bound as the one-argument case, but reads it
                // from UI_FORM_WYNIK.
                cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select UFW_TIMESTAMP from UI_FORM_WYNIK where UFW_ID = ?", new String[]{String.valueOf(getDependency().uiId)});
                String dateTime;

                if (cursor.moveToFirst()) {
                    dateTime = cursor.getString(0);
                } else {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    java.util.Date curDate = new Date();
                    dateTime = formatter.format(curDate);
                }
                cursor.close();

                selectionArgs = new String[]{String.valueOf(row), String.valueOf(column), String.valueOf(itemId), repId, dateTime};
                sql = "select COUNT(*) from UI_FORM_WYNIK_POZ JOIN UI_FORM_WYNIK ON UFP_ID_WYNIK = UFW_ID " +
                        "JOIN WIZYTA ON UFW_ID_REF = WIZ_ID WHERE UFP_WIERSZ = ? " +
                        "AND UFP_KOLUMNA = ? AND UFP_ID_POLE = ? AND WIZ_ID_REP = ? AND UFW_TIMESTAMP < ?";
            }
            cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, selectionArgs);

            if (cursor.moveToFirst()) {
                result = BigDecimal.valueOf(cursor.getInt(0));
            }
            cursor.close();
        }

        // The count is logged on every path, including the zero returned for unsupported argument
        // counts.
        Bpower2Logs.Companion.i("CountFilledFieldsByRep", "No of filled in fields: " + result);
        return result;
    }
}
