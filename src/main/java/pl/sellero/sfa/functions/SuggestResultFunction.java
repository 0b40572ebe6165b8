/*
 * Collects earlier answers for fields of the current item's business type, within the current
 * visit reference, and offers them as suggestions. Each result row contributes one string, taken
 * from the first usable value column. The list is stored on the item, and a non-empty list
 * switches the item to autocomplete. The returned number is zero; the effect is on the item.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SuggestResultFunction extends SfiFunction {
    public SuggestResultFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String arg) throws SfiFunctionParsingException {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        // The joins link each result position to its result header and its field, so rows can be
        // filtered by the field's business type and the result's reference id. These are filled
        // from getBusinessId and getVisitId.
        String query = "select ufp.* from UI_FORM_WYNIK_POZ ufp join UI_FORM_WYNIK on UFW_ID = UFP_ID_WYNIK join UI_POLE on UFP_ID_POLE = UIP_ID where UIP_ID_TYP_BIZ = ? and UFW_ID_REF = ?";
        String params[] = {getCurrentItem().getBusinessId() + "", getCurrentItem().getVisitId() + ""};
        Cursor cursor = db.rawQuery(query, params);
        List<String> historicResponses = new ArrayList<String>();
        String value = "";
        while (cursor.moveToNext()) {
            // value is reset for each row, so a row with no usable column adds an empty string
            // instead of repeating the previous value.
            value = "";
            // Columns are tried in the order UFP_INT, UFP_DEC, UFP_DATE, UFP_TXT, UFP_SLO. A
            // column is skipped when it is SQL NULL or holds the text null in any letter case.
            // Decimals are read as double, so a stored 2.5 becomes "2.5".
            if (!cursor.isNull(cursor.getColumnIndex("UFP_INT")) && !cursor.getString(cursor.getColumnIndex("UFP_INT")).equalsIgnoreCase("null")) {
                value = cursor.getString(cursor.getColumnIndex("UFP_INT"));
            } else if (!cursor.isNull(cursor.getColumnIndex("UFP_DEC")) && !cursor.getString(cursor.getColumnIndex("UFP_DEC")).equalsIgnoreCase("null")) {
                value = cursor.getDouble(cursor.getColumnIndex("UFP_DEC")) + "";
            } else if (!cursor.isNull(cursor.getColumnIndex("UFP_DATE")) && !cursor.getString(cursor.getColumnIndex("UFP_DATE")).equalsIgnoreCase("null")) {
                value = cursor.getString(cursor.getColumnIndex("UFP_DATE"));
            } else if (!cursor.isNull(cursor.getColumnIndex("UFP_TXT")) && !cursor.getString(cursor.getColumnIndex("UFP_TXT")).equalsIgnoreCase("null")) {
                value = cursor.getString(cursor.getColumnIndex("UFP_TXT"));
            } else if (!cursor.isNull(cursor.getColumnIndex("UFP_SLO")) && !cursor.getString(cursor.getColumnIndex("UFP_SLO")).equalsIgnoreCase("null")) {
                value = cursor.getString(cursor.getColumnIndex("UFP_SLO"));
            }
            historicResponses.add(value);
        }
        cursor.close();
        // The list is set even when empty, replacing any earlier suggestions. The type changes
        // only when there is at least one row, and this code never switches it back.
        getCurrentItem().setSuggestedResults(historicResponses);
        if (historicResponses.size() > 0) {
            getCurrentItem().setType(SimpleFormItem.TYPE_AUTOCOMPLETE);
        }

        return BigDecimal.valueOf(0);
    }

}
