/*
 * Controls the hint of the dependent field: the current item's value is compared with the value
 * stored for the same field at the customer's previous visit. On a match, the dependent field's
 * previous-visit value is shown as the hint of its TextInputLayout; otherwise the hint is cleared.
 * The previous value is read from the local SQLite tables.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ShowDependantPreviousValueNow extends SfiFunction {

    public ShowDependantPreviousValueNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {
        // Null, empty and "0" values return before any database read, leaving the hint as it was.
        if (currentItem.getValue() == null || currentItem.getValue().length() <= 0 || currentItem.getValue().equals("0")) {
            return BigDecimal.valueOf(0L);
        }
        int column0value0 = readParentValueFromLastVisit(currentItem, dependency);
        // The comparison is on text, so a current value of "5.0" does not match a stored 5.
        if (!currentItem.getValue().equals(String.valueOf(column0value0))) {
            // hide hint label
            if (dependency.dependentField.getFormView().getParent() instanceof TextInputLayout) {
                ((TextInputLayout) (dependency.dependentField.getFormView()).getParent()).setHint("");
            }
        } else {
            // Hints are changed only when the dependent view's direct parent is a TextInputLayout.
            if(dependency.dependentField.getFormView().getParent() instanceof TextInputLayout) {
                ((TextInputLayout) (dependency.dependentField.getFormView()).getParent()).setHint(dependency.dependentField.getPrevVisitValue());
            }
        }

        return BigDecimal.valueOf(0L);
    }

    /**
     * Reads UFP_SLO of the previous visit from UI_FORM_WYNIK_POZ
     */
    private static int readParentValueFromLastVisit(SimpleFormItem item, SfiDependency dependency) {
        Cursor cursor = null;
        // Stays 0 when no row is found or the read fails, so a current value of "0" could never
        // match, which is why such values return early.
        int column0value0 = 0;
        try {
            int previousVisitId = NewFormFragment.getPreviousVisitId(dependency.customerId, item.getVisitId());
            // The order matches the placeholders: dependent form id, previous visit id, then this
            // item's field number.
            String[] sqlParams = new String[]{dependency.dependentFormId, previousVisitId +"", item.getFieldNum() + ""};
            cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                    "select up.UFP_SLO from UI_FORM_WYNIK_POZ up " +
                            "JOIN UI_FORM_WYNIK on UFP_ID_WYNIK = UFW_ID " +
                            "and UFW_ID_FORM = ? and UFW_ID_REF = ? and UFP_ID_POLE = ? " +
                            "and UFP_KOLUMNA = 0 and UFP_WIERSZ = 1", sqlParams);
            // Only the first row is used; the query already limits it to column 0, row 1.
            if (cursor.moveToFirst()) {
                column0value0 = cursor.getInt(0);
            }
        } catch (Exception ex) {
            // Any failure, including the previous-visit lookup, is logged and leaves the result at
            // 0.
            Bpower2Logs.Companion.e("ShowDepePrevValueNow", "readParentValueFromLastVisit ex " + ex.getMessage());
        } finally {
            if (cursor!= null) {
                try {
                    // An exception on close is ignored so that it cannot hide the value already
                    // read.
                    cursor.close();
                } catch (Exception ex){}
            }
        }
        return column0value0;
    }
}
