/*
 * Checks whether the current item's customer may be changed, but only when the item's view exists
 * and is visible. Results are signalled by throwing exceptions; the return value is always zero.
 * An empty or "0" value always throws one of two exceptions, chosen by
 * CustomerFormUtils.checkAssetsInCC. Otherwise a registry flag, the same asset check and a search
 * for a filled assets form for the old client together decide whether NoAssetsFormExeption is
 * thrown. The form's type, read from UI_FORMULARZ, selects which result table is searched.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.math.BigDecimal;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerFormUtils;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.NoAssetsFormExeption;
import pl.sellero.sfa.functions.exception.NoSubstNoWealthException;
import pl.sellero.sfa.functions.exception.NoSubstituteException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SelectCustomerExchangeNow extends SfiFunction {

    public SelectCustomerExchangeNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argStringWithoutFunctionPrefix) throws SfiFunctionParsingException, DependancyException {
        // A missing or non-visible view skips all checks, so the method just returns zero.
        if (currentItem.getFormView() != null) {
            if (currentItem.getFormView().getVisibility() == View.VISIBLE) {
                clientChange();
            }
        }

        return BigDecimal.valueOf(0);
    }

    private void clientChange() throws DependancyException {
        String oldClientValue = currentItem.getValue();
        // With no client, checkAssetsInCC false throws NoSubstituteException and true throws
        // NoSubstNoWealthException; this branch never returns normally.
        if (oldClientValue == null || oldClientValue.isEmpty() || oldClientValue.equals("0")) {
            if (!CustomerFormUtils.checkAssetsInCC(getDependency().customerId)) {
                throw new NoSubstituteException();
            } else {
                throw new NoSubstNoWealthException();
            }
        } else {
            if (throwNoAssetsFormException(oldClientValue)) {
                throw new NoAssetsFormExeption();
            }
        }
    }

    private boolean throwNoAssetsFormException(String oldClientValue) {
        final SysRegistryUtils sysRegUtils = SysRegistryUtils.getInstance();
        // All three must hold for the exception. For example, flag 0, assets present and no filled
        // form found means throw. The && short-circuits, so a flag of 1 skips the asset check and
        // both database queries.
        return sysRegUtils.getRegistryValue("bp2_cloud_api_customer_status_handling_is_active", 0) != 1 &&
                CustomerFormUtils.checkAssetsInCC(getDependency().customerId) &&
                !checkAssetsForm(oldClientValue);
    }

    private boolean checkAssetsForm(String oldClientValue) {
        final SysRegistryUtils sysRegUtils = SysRegistryUtils.getInstance();
        boolean assetsFormFilled = false;
        // A missing key gives id 0. An id with no UI_FORMULARZ row gets type 0, which matches
        // neither branch, so the form counts as not filled.
        int assetsFormId = sysRegUtils.getRegistryValue("customer_status_assets_assembly_form_id", 0);

        int assetsFormType = getFormType(assetsFormId);
        // 31 - standard form, 33 - special form
        if (assetsFormType == CustomerVisitItem.TYPE_NEW_FORM) {
            assetsFormFilled = checkStandardFormData(assetsFormId, oldClientValue);
        } else if (assetsFormType == CustomerVisitItem.TYPE_FS_FORM) {
            assetsFormFilled = checkSpecialFormData(assetsFormId, oldClientValue);
        }
        return assetsFormFilled;
    }

    private int getFormType(int formId) {
        int formType = 0;

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String query = "SELECT UIF_RODZAJ FROM UI_FORMULARZ WHERE UIF_ID = ?";
        Cursor c = db.rawQuery(query, new String[]{"" + formId});

        // Only the first matching row is read; with no row the type stays 0.
        if (c.moveToFirst()) {
            formType = c.getInt(0);
        }
        c.close();

        return formType;
    }

    /**
     * Any result row for this form, linked through WIZYTA to any visit of the old client, counts
     * as filled; neither the visit nor its time is restricted.
     */
    private boolean checkSpecialFormData(int assetsFormId, String oldClientValue) {
        boolean foundInForm = false;

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String query = "select * from UI_FS_WYNIK join WIZYTA on FSW_ID_REF = WIZ_ID where FSW_ID_FORM = ?  and WIZ_ID_KLIENT = ?";
        Cursor c = db.rawQuery(query, new String[]{"" + assetsFormId, oldClientValue});

        if (c.moveToFirst()) {
            foundInForm = true;
        }
        c.close();
        return foundInForm;
    }

    /**
     * Same check as checkSpecialFormData, but against UI_FORM_WYNIK joined on UFW_ID_REF.
     */
    private boolean checkStandardFormData(int assetsFormId, String oldClientValue) {
        boolean foundInForm = false;

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String query = "select * from UI_FORM_WYNIK join WIZYTA on UFW_ID_REF = WIZ_ID where UFW_ID_FORM = ?  and WIZ_ID_KLIENT = ?";
        Cursor c = db.rawQuery(query, new String[]{"" + assetsFormId, oldClientValue});

        if (c.moveToFirst()) {
            foundInForm = true;
        }
        c.close();
        return foundInForm;
    }

}
