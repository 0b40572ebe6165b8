/*
 * Runs the lookup deferred by SetValue. It splits the stored arguments into table, condition
 * column, selected column and match value, then writes the result into the current item and
 * refreshes its view. SetTableValueNow also uses loadValueFromTable.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.math.BigDecimal;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;

public class SetValueNow extends SfiFunction {

    public SetValueNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {
        // Exactly four parts are required, or IllegalArgumentException is thrown. The method
        // parameter is not read.
        String[] ss = getDependency().argString.split(",");
        if (ss.length != 4)
            throw new IllegalArgumentException("SetValue executeFunction wrong number of args. Recieved " + ss.length + " instead of expected 4");
        String value;
        value = loadValueFromTable(ss[0].trim(), ss[1].trim(), ss[2].trim(), ss[3].trim());
        currentItem.setNewValue(value);
        FormUtils.updateFormView(currentItem);
        return BigDecimal.ZERO;
    }

    /**
     * Builds "select field from table where condition = value" by concatenation, so the match
     * value goes into the SQL text unquoted, exactly as written.
     */
    static String loadValueFromTable(String tableName, String condition, String fieldToSelect, String valueToMatch) {
        String value;
        String queryZero = "select " + fieldToSelect + " from " + tableName + " where " + condition + " = " + valueToMatch;
        SfaDatabase sfaDb = SFARuntime.getInstance().getSfaDb();
        Cursor cursor = sfaDb.getReadableDatabase().rawQuery(queryZero, null);
        // Only the first row's first column counts. A SQL NULL and an empty result both give an
        // empty string.
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
            if (value == null) {
                value = "";
            }
        } else {
            value = "";
        }
        cursor.close();
        return value;
    }

}
