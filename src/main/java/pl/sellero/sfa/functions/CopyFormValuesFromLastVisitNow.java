/*
 * Fills the current form item with the value the same field had on the customer's most recent
 * earlier visit by the logged-in rep. executeFunction reads the lookup mode from the registry and
 * finds a previous visit id through one of the helper queries. It then reads the stored field
 * value from the new-form (UI_FORM_WYNIK) or old-form (UI_MERCH_WYNIK) result tables and writes it
 * into the item and its view. It returns 1 when a value is copied, 0 when copying is skipped
 * because saved data exists, and -1 otherwise.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;

public class CopyFormValuesFromLastVisitNow extends SfiFunction{


    public CopyFormValuesFromLastVisitNow(SimpleFormItem f, SfiDependency parent) {
        super(f, parent);
    }

    @Override
    public BigDecimal executeFunction(String param) throws SfiFunctionParsingException {

        // The "checkSavedData" argument is set by CopyValuesFromLastVisit. Only with that argument
        // is copying skipped when the form already has saved data, which keeps stored answers from
        // being overwritten.
        if(getDependency().argString != null && getDependency().argString.equals("checkSavedData")
        && currentItem.getNewFormAccesss() != null && currentItem.getNewFormAccesss().savedDataExists()){
            return BigDecimal.valueOf(0);
        }

        BigDecimal result = new BigDecimal(-1);
        String customerId = getDependency().customerId;
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        // Only visits with WIZ_DZIEN before today qualify. The comparison is on text, which orders
        // correctly only for values in the same yyyy-MM-dd form.
        String visitDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String formId = getDependency().dependentFormId;
        String tableAlias = null;
        String query = null;
        String[] args = null;
        if(getDependency().dependatFieldFormType == SfiDependency.TYPE_NEW_FORM) {
            // A per-form registry key takes priority, and 0 falls back to the global key. Modes 1
            // and 10 take the last earlier visit whatever was filled in. Modes 2 and 20 take the
            // last earlier visit that has results for this form. Any other value finds no visit,
            // so the method returns -1. Example: per-form 0 and global 2 leads to
            // getLastVisitForNewForm.
            int dayType = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uif" + formId, 0);
            if(dayType == 0) {
                dayType = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
            }

            String visitId = null;
            if(dayType == 1 || dayType == 10) {
                visitId = getLastVisitId(customerId, repId, visitDate);
            }
            else if(dayType == 2 || dayType == 20) {
                visitId = getLastVisitForNewForm(customerId, repId, visitDate, formId);
            }
            if(visitId != null) {
                tableAlias = "UFP";
                // New-form results are matched by form, visit reference, field, column and row, so
                // grid forms copy the matching cell.
                query = "select up.* from UI_FORM_WYNIK_POZ up JOIN UI_FORM_WYNIK on UFP_ID_WYNIK = UFW_ID and UFW_ID_FORM = ? and UFW_ID_REF = ? and UFP_ID_POLE = ? and UFP_KOLUMNA = ? and UFP_WIERSZ = ?";
                args = new String[]{formId, visitId, "" + getDependency().dependentFieldId, "" + getDependency().columnId, "" + getDependency().rowId};
            }

        }
        else if(getDependency().dependatFieldFormType == SfiDependency.TYPE_OLD_FORM) {
            int dayType = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uin" + formId, 0);
            if(dayType == 0) {
                dayType = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
            }

            String visitId = null;
            if(dayType == 1 || dayType == 10) {
                visitId = getLastVisitId(customerId, repId, visitDate);
            }
            else if(dayType == 2 || dayType == 20) {
                visitId = getLastVisitForOldForm(customerId, repId, visitDate, formId);
            }
            if(visitId != null) {
                tableAlias = "UMP";
                // Old-form results are matched by form, field number and visit only, without
                // column or row.
                query = "select up.* from UI_MERCH_WYNIK_POZ up JOIN UI_MERCH_WYNIK on UMP_ID_WYNIK = UMW_ID and UMW_ID_UIN = ? and UMP_FIELD_NUM = ? and UMW_ID_WIZYTA = ?";
                args = new String[]{formId, "" + getDependency().dependentFieldId, visitId};
            }

        }

        // no previous visit or unsupported form type: nothing to copy
        if(query == null) {
            return result;
        }

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                query, args
        );

        // Only the first row is used. The table alias tells FormUtils.getValue which result
        // table's columns the row carries, and the item is marked as having a default value.
        if(cursor.moveToFirst()){
            getCurrentItem().setValue(FormUtils.getValue(tableAlias, cursor));
            getCurrentItem().setIsDefaultValueSet(true);
            FormUtils.updateFormView(getCurrentItem());
            result = BigDecimal.valueOf(1);
        }
        cursor.close();
        return result;

    }

    /**
     * Returns the first column of the first row, or null when the query returns no rows.
     */
    private String getValueFromDb(String query, String[] args) {
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, args);

        String value = null;
        if(cursor.moveToFirst()) {
            value = cursor.getString(0);
        }
        cursor.close();

        return value;
    }

    /**
     * Returns the latest earlier visit by this rep at this customer, in any form.
     */
    private String getLastVisitId(String customerId, String repId, String visitDate) {
        String query = "select wiz_id from WIZYTA WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1";
        String[] args = new String[]{customerId, repId, visitDate};
        return getValueFromDb(query, args);
    }

    private String getLastVisitForOldForm(String customerId, String repId, String visitDate, String formId) {
        // The join limits candidates to visits that have an old-form result for formId.
        String query = "select wiz_id from WIZYTA JOIN UI_MERCH_WYNIK on UMW_ID_WIZYTA = WIZ_ID WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? and UMW_ID_UIN = ? order by WIZ_DZIEN desc limit 1";
        String[] args = new String[]{customerId, repId, visitDate, formId};
        return getValueFromDb(query, args);
    }

    private String getLastVisitForNewForm(String customerId, String repId, String visitDate, String formId) {
        // The join limits candidates to visits referenced by a new-form result for formId.
        String query = "select wiz_id from WIZYTA JOIN UI_FORM_WYNIK on UFW_ID_REF = WIZ_ID WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? and UFW_ID_FORM = ? order by WIZ_DZIEN desc limit 1";
        String[] args = new String[]{customerId, repId, visitDate, formId};
        return getValueFromDb(query, args);
    }


}
