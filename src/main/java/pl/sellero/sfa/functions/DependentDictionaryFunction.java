/*
 * Narrows the current item's dictionary by the answer chosen in another field of the same visit.
 * It reads SLO_NUM1 from the dictionary entry selected in that field, sets it as the item's
 * dictionary category and rebuilds the item's values. New forms are looked up in UI_FORM_WYNIK
 * rows by visit and row; old forms are looked up in UI_MERCH_WYNIK rows by visit and field number.
 * It always returns zero, because its effect is the change to the item; when no answer is found
 * the item stays unchanged.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class DependentDictionaryFunction extends SfiFunction {
    public DependentDictionaryFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionString) throws SfiFunctionParsingException {

        String selectionSource = "select SLO_NUM1 from UI_FORM_WYNIK_POZ join UI_FORM_WYNIK on UFW_ID = UFP_ID_WYNIK join SLOWNIK on UFP_SLO = SLO_ID";
        // This WHERE clause, including the row filter, is used only in the new-form branch.
        String whereCondition = " where UFW_ID_REF = " + getCurrentItem().getVisitId() +
                " and UFP_WIERSZ = " + getDependency().rowId;

        if (getDependency().dependatFieldFormType == SfiDependency.TYPE_NEW_FORM) {
            // A columnId of 0 means the dependent field is matched by UFP_ID_POLE. Otherwise
            // dependentFieldId is matched against UFP_KOLUMNA.
            if (getDependency().columnId == 0) {
                whereCondition += " and UFP_ID_POLE = " + getDependency().dependentFieldId;
            } else {
                whereCondition += " and UFP_KOLUMNA = " + getDependency().dependentFieldId;
            }

            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = db.rawQuery(selectionSource + whereCondition, null);
            // Only the first matching answer is used if several rows match.
            if (cursor.moveToFirst()) {
                getCurrentItem().setSloKatId(cursor.getString(0));
                getCurrentItem().prepareDictionaryValues();
            }
            cursor.close();
        } else if (getDependency().dependatFieldFormType == SfiDependency.TYPE_OLD_FORM) {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = db.rawQuery("select SLO_NUM1 from UI_MERCH_WYNIK_POZ join UI_MERCH_WYNIK on UMP_ID_WYNIK = UMW_ID join SLOWNIK on UMP_SLO = SLO_ID where UMW_ID_WIZYTA = ? and UMP_FIELD_NUM = ? ", new String[]{String.valueOf(getCurrentItem().getVisitId()), String.valueOf(getDependency().dependentFieldId)});
            if (cursor.moveToFirst()) {
                getCurrentItem().setSloKatId(cursor.getString(0));
                getCurrentItem().prepareDictionaryValues();
            }
            cursor.close();
        }

        return BigDecimal.valueOf(0);
    }
}
