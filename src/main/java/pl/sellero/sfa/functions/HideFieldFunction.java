/*
 * Hides the current form item when any value stored for the field it depends on satisfies a
 * comparison taken from params. The first argument is split by ComparisonExpressionParser, and the
 * second and third parts are evaluated against each stored value. The dependency's form type
 * selects the tables: new-form result tables or old-form merch result tables. Each row is reduced
 * to its first filled typed column, and the search stops at the first match. This code only ever
 * hides the item and never shows it; the result is always zero.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.math.BigDecimal;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class HideFieldFunction extends SfiFunction {

    public HideFieldFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException {
        String args = SfiFunctionParser.getArgs(params)[0];
        String[] expressionParts = ComparisonExpressionParser.splitExpression(args);
        //currentItem extract data from database and compare with expression string
        if (getDependency().dependatFieldFormType == SfiDependency.TYPE_NEW_FORM) {
            // The visit id and the dependency's row id are joined straight into the SQL, which
            // limits the rows to this visit and row.
            String sql = "select * from UI_FORM_WYNIK_POZ join UI_FORM_WYNIK on UFW_ID = UFP_ID_WYNIK" +
                    " where UFW_ID_REF = " + getCurrentItem().getVisitId() +
                    " and UFP_WIERSZ = " + getDependency().rowId;

            // With columnId 0 the dependent id is matched against UFP_ID_POLE; any other columnId
            // matches it against UFP_KOLUMNA.
            if (getDependency().columnId == 0) {
                sql += " and UFP_ID_POLE = " + getDependency().dependentFieldId;
            } else {
                sql += " and UFP_KOLUMNA = " + getDependency().dependentFieldId;
            }
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);
            // The cursor is closed in finally even if an evaluation throws.
            try {//check if condition is satistied if any value is hide currentItem
                while (cursor.moveToNext()) {
                    // Columns are checked in the order INT, DEC, DATE, TXT, SLO, and the first one
                    // that is neither SQL NULL nor the text "null" wins. If none qualifies, the
                    // empty string is still compared.
                    String value = "";

                    if (!cursor.isNull(cursor.getColumnIndex("UFP_INT")) && !cursor.getString(cursor.getColumnIndex("UFP_INT")).equalsIgnoreCase("null")) {
                        value = cursor.getString(cursor.getColumnIndex("UFP_INT"));
                    } else if (!cursor.isNull(cursor.getColumnIndex("UFP_DEC")) && !cursor.getString(cursor.getColumnIndex("UFP_DEC")).equalsIgnoreCase("null")) {
                        // DEC is read as a double, so a stored 5 is compared as "5.0".
                        value = cursor.getDouble(cursor.getColumnIndex("UFP_DEC")) + "";
                    } else if (!cursor.isNull(cursor.getColumnIndex("UFP_DATE")) && !cursor.getString(cursor.getColumnIndex("UFP_DATE")).equalsIgnoreCase("null")) {
                        value = cursor.getString(cursor.getColumnIndex("UFP_DATE"));
                    } else if (!cursor.isNull(cursor.getColumnIndex("UFP_TXT")) && !cursor.getString(cursor.getColumnIndex("UFP_TXT")).equalsIgnoreCase("null")) {
                        value = cursor.getString(cursor.getColumnIndex("UFP_TXT"));
                    } else if (!cursor.isNull(cursor.getColumnIndex("UFP_SLO")) && !cursor.getString(cursor.getColumnIndex("UFP_SLO")).equalsIgnoreCase("null")) {
                        value = cursor.getString(cursor.getColumnIndex("UFP_SLO"));
                    }

                    boolean expression = ComparisonExpressionParser.evaluateExpresion(value, expressionParts[1], expressionParts[2]);
                    // One matching row is enough to hide the item.
                    if (expression) {
                        getCurrentItem().setVisible(false);
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        } else if (getDependency().dependatFieldFormType == SfiDependency.TYPE_OLD_FORM) {
            // Old forms use bound parameters and filter only by visit and field number, with no
            // row or column filter.
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                    "select * from UI_MERCH_WYNIK_POZ join UI_MERCH_WYNIK on UMP_ID_WYNIK = UMW_ID where UMW_ID_WIZYTA = ? and UMP_FIELD_NUM = ? ",
                    new String[]{String.valueOf(getCurrentItem().getVisitId()), String.valueOf(getDependency().dependentFieldId)});

            try {
            while (cursor.moveToNext()) {
                String value = "";

                // Same column priority as the new-form branch: INT, DEC, DATE, TXT, SLO.
                if (!cursor.isNull(cursor.getColumnIndex("UMP_INT")) && !cursor.getString(cursor.getColumnIndex("UMP_INT")).equalsIgnoreCase("null")) {
                    value = cursor.getString(cursor.getColumnIndex("UMP_INT"));
                } else if (!cursor.isNull(cursor.getColumnIndex("UMP_DEC")) && !cursor.getString(cursor.getColumnIndex("UMP_DEC")).equalsIgnoreCase("null")) {
                    value = cursor.getDouble(cursor.getColumnIndex("UMP_DEC")) + "";
                } else if (!cursor.isNull(cursor.getColumnIndex("UMP_DATE")) && !cursor.getString(cursor.getColumnIndex("UMP_DATE")).equalsIgnoreCase("null")) {
                    value = cursor.getString(cursor.getColumnIndex("UMP_DATE"));
                } else if (!cursor.isNull(cursor.getColumnIndex("UMP_TXT")) && !cursor.getString(cursor.getColumnIndex("UMP_TXT")).equalsIgnoreCase("null")) {
                    value = cursor.getString(cursor.getColumnIndex("UMP_TXT"));
                } else if (!cursor.isNull(cursor.getColumnIndex("UMP_SLO")) && !cursor.getString(cursor.getColumnIndex("UMP_SLO")).equalsIgnoreCase("null")) {
                    value = cursor.getString(cursor.getColumnIndex("UMP_SLO"));
                }

                boolean expression = ComparisonExpressionParser.evaluateExpresion(value, expressionParts[1], expressionParts[2]);
                if (expression) {
                    getCurrentItem().setVisible(false);
                    break;
                }
            }
            } finally {
                cursor.close();
            }
        }

        return BigDecimal.valueOf(0);
    }
}
