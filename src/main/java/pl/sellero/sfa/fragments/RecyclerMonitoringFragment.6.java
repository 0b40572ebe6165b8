package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.Planogram;
import pl.sellero.sfa.data.PlanogramField;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.QRCodeScanner;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.SimpleFormMapScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTask;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.system.VoucherAfterParseAction;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener, View.OnClickListener,
        VisitFormDataTaskListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener,
        DialogFactoryListener, AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

    private int formId;

    private Vector<SimpleFormItem> formItems;

    private int screenMode;
    private boolean showOnlyNotEmpty = false;
    private boolean searchAndAddSubMode = false;
    private boolean useExtendedVat = false;
    private boolean hideNotEmptyOption = false;
    private boolean notEditable = false;
    private boolean inverseShelfPresent = false;
    int docType = 0;
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;
    private int focusedFieldId;
    private boolean showAuditMenu = false;
    private int prevVisitId;

    private ArrayList<Planogram> planograms;

    private MainRecyclerAdapter mainRecyclerAdapter;
    private FixedColumnAdapter fixedColumnAdapter;

    Vector<String[]> products;

    Set<String> vouchersInUse = new HashSet<>();
    private boolean isGlobalStoreDoc = false;
    Activity mActivity = null;

    /**
     * Runs in two modes. With copyValues true, each field that has a copyAndHighlightDifferences()
     * dependency takes its value from the previous visit. With copyValues false, the values stay
     * as they are, and each product's first row gets a flag under the key fieldNum + 10000000: "1"
     * means the value differs from the previous visit, "0" means it matches.
     */
    private void copyOrHighlighAudit(final boolean copyValues) {

        String findOnThisForm = null;

        //does visit contain any ui_num with diff
        for (SimpleFormItem sfi : formItems) {
            for (SfiDependency dep : sfi.getDependantFieldsList()) {
                if (dep.actionOnOpen.compareToIgnoreCase("copyAndHighlightDifferences()") == 0) {
                    findOnThisForm = dep.dependentFormId;
                    break;
                }
            }
        }

        // If no field has the dependency, this check is skipped, and the loop below then skips
        // every field.
        if (findOnThisForm != null && !checkUiDataExists(findOnThisForm)) {
            DialogFactory.getAlertDialog(mActivity, getString(R.string.no_ui_data_msg)).show();
            return;
        }

        // for each field set differences per product
        for (SimpleFormItem sfi : formItems) {

            SfiDependency uiDependency = null;

            for (SfiDependency dep : sfi.getDependantFieldsList()) {
                if (dep.actionOnOpen.compareToIgnoreCase("copyAndHighlightDifferences()") == 0) {
                    uiDependency = dep;
                    break;
                }
            }

            if (uiDependency == null) {
                continue;
            }

            Set<String> presentProd = new HashSet<>();
            // Reads this field's values from the previous visit (prevVisitId) on the dependent
            // form.
            Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select up.* from UI_MERCH_WYNIK_POZ up JOIN UI_MERCH_WYNIK on UMP_ID_WYNIK = UMW_ID where UMW_ID_UIN = ? and UMP_FIELD_NUM = ? and UMW_ID_WIZYTA = ? ",
                    new String[]{
                            uiDependency.dependentFormId,
                            uiDependency.dependentFieldId + "",
                            this.prevVisitId + ""
                    });

            while (cur.moveToNext()) {
                String prodId = cur.getString(cur.getColumnIndex("UMP_ID_TOW3"));
                // Every product found in the previous visit is recorded here, even when it is not
                // in products. The clearing pass below relies on this set.
                presentProd.add(prodId);
                for (String[] prodIdName : products) {

                    if (!prodIdName[0].equals(prodId)) {
                        continue;
                    }

                    String value = VisitFormDataTask.getUpmValue(cur);

                    Vector<Hashtable<Integer, String>> toShow = visibleScreenFormValues.get(prodIdName[0]);

                    if (toShow == null) {
                        // The get(0) calls below assume this call creates the product's entry with
                        // at least one row.
                        addProductToVisibleForm(prodIdName[0]);
                    }

                    if (copyValues) {
                        //apply previous value
                        visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum(), value);

                        Vector<SimpleFormItem> currentValueForm = monitoringFormItems.get(prodIdName[0]);

                        if (currentValueForm != null) {
                            for (SimpleFormItem sfiToSet : currentValueForm) {
                                if (sfiToSet.getFieldNum() == sfi.getFieldNum()) {

                                    sfiToSet.setNewValue(value);
                                    sfiToSet.setIsValueChanged(true);
                                    FormUtils.updateFormView(sfiToSet);
                                }
                            }
                        }

                    } else {

                        // count differences
                        String prevValue = visibleScreenFormValues.get(prodIdName[0]).get(0).get(sfi.getFieldNum());

                        // mark audit value as different
                        if (!value.equals(prevValue)) {

                            // Example: the flag for field 12 is stored under 10000012. Field
                            // numbers at or above 10000000 would overlap these flag keys.
                            visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum() + 10000000, "1");

                        } else {
                            visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum() + 10000000, "0");
                        }

                        if (monitoringFormItems.get(prodIdName[0]) != null) {
                            for (SimpleFormItem sfiToMark : monitoringFormItems.get(prodIdName[0])) {
                                if (sfiToMark.getFieldNum() == sfi.getFieldNum()) {
                                    if (!value.equals(prevValue)) {
                                        // The registry stores the colour without "#", so "#" is
                                        // added before parsing. The default is FF8F4F.
                                        String color = SysRegistryUtils.getInstance().getStringRegistryValue("visit_form_color_different_value_background", "FF8F4F");
                                        sfiToMark.getFormView().setBackgroundColor(Color.parseColor("#" + color));
                                    } else {
                                        sfiToMark.getFormView().getBackground().clearColorFilter();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            cur.close();

            // if no prev value present clear ui
            for (String[] prodIdName : products) {

                if (presentProd.contains(prodIdName[0])) {
                    continue;
                }

                if (!copyValues) {

                    if (visibleScreenFormValues.get(prodIdName[0]) == null) {
                        continue;
                    }
                    String prevValue = visibleScreenFormValues.get(prodIdName[0]).get(0).get(sfi.getFieldNum());
                    if (prevValue != null && prevValue.length() > 0 && !prevValue.equals("0")) {
                        visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum() + 10000000, "1");
                    } else {
                        visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum() + 10000000, "0");
                    }

                    if (monitoringFormItems.get(prodIdName[0]) != null) {
                        for (SimpleFormItem sfiToMark : monitoringFormItems.get(prodIdName[0])) {
                            if (sfiToMark.getFieldNum() == sfi.getFieldNum()) {
                                String color = SysRegistryUtils.getInstance().getStringRegistryValue("visit_form_color_different_value_background", "FF8F4F");
                                if (sfiToMark.getFormView() != null) {
                                    if (prevValue != null && prevValue.length() > 0 && !prevValue.equals("0")) {
                                        sfiToMark.getFormView().setBackgroundColor(Color.parseColor("#" + color));
                                    } else {
                                        sfiToMark.getFormView().getBackground().clearColorFilter();
                                    }
                                }
                            }
                        }
                    }

                } else {
                    if (visibleScreenFormValues.get(prodIdName[0]) == null) {
                        continue;
                    }
                    String prevValue = visibleScreenFormValues.get(prodIdName[0]).get(0).get(sfi.getFieldNum());
                    if (prevValue != null && prevValue.length() > 0 && !prevValue.equals("0")) {

                        visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum(), "");

                        if (monitoringFormItems.get(prodIdName[0]) != null) {
                            for (SimpleFormItem sfiToSet : monitoringFormItems.get(prodIdName[0])) {
                                if (sfiToSet.getFieldNum() == sfi.getFieldNum()) {

                                    sfiToSet.setNewValue("");
                                    sfiToSet.setIsValueChanged(true);

                                    FormUtils.updateFormView(sfiToSet);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Both adapters are refreshed so the fixed column and the main grid show the same data.
        mainRecyclerAdapter.notifyDataSetChanged();
        fixedColumnAdapter.notifyDataSetChanged();
    }

    private void startScanApp(int fieldId) {
        QRCodeScanner.openInFragment(this, getContext(), fieldId);

    }

    /**
     * The order of steps matters: later blocks override visibility set earlier. For example,
     * vm_no_empty is set from hideNotEmptyOption first, then hidden again in read-only mode 4 and
     * in modes 2 and 3.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // visperaMode is set to 1 where it is declared, so this branch runs unless something
        // changes that field.
        if (this.visperaMode == 1) {
            setVisibilityOfFetchVisperaButton(menu);
        }

        if (this.hideNotEmptyOption) {
            menu.findItem(R.id.vm_no_empty).setVisible(false);
        } else {
            menu.findItem(R.id.vm_no_empty).setVisible(true);
        }

        if (this.searchAndAddSubMode) {
            menu.findItem(R.id.vm_no_empty).setTitle(R.string.vm_menu_show_current_order_label);
            if (this.screenMode == 4 && this.notEditable) {
                menu.findItem(R.id.vm_no_empty).setVisible(false);
            }
        } else if (this.showOnlyNotEmpty) {
            menu.findItem(R.id.vm_no_empty).setTitle(R.string.vm_menu_show_all_label);
        } else {
            menu.findItem(R.id.vm_no_empty).setTitle(R.string.vm_menu_no_empty_label);
        }

        menu.findItem(R.id.vm_listing).setVisible(false);

        menu.findItem(R.id.vm_search).setVisible(false);
        if ((SysRegistryUtils.getInstance().getRegistryValue("prod_list_search_enabled", 0) == 1 ||
                this.searchAndAddSubMode) && !(this.screenMode == 4 && this.notEditable)) {
            menu.findItem(R.id.vm_search).setVisible(true);
        }

        menu.findItem(R.id.vm_netto_brutto).setVisible(false);
        if (this.useExtendedVat && this.screenMode == 4) {
            menu.findItem(R.id.vm_netto_brutto).setVisible(true);
        }

        if (this.screenMode == 4 || this.screenMode == 6) {
            menu.findItem(R.id.vm_filter).setVisible(false);
            menu.findItem(R.id.vm_add).setVisible(false);
            menu.findItem(R.id.vm_delete).setVisible(false);
            menu.findItem(R.id.vm_confirm).setVisible(false);

        } else if (this.screenMode == 1) {

            menu.findItem(R.id.vm_filter).setVisible(true);

            // getArguments() must not be null in mode 1.
            if (this.getArguments().getBoolean("no_add_and_delete_menu")) {

                menu.findItem(R.id.vm_add).setVisible(false);
                menu.findItem(R.id.vm_delete).setVisible(false);
            } else {

                // Adding items can be turned off per document type. Example: the registry key is
                // warehouse_doc_menu_add_item_disabled_for_type_3 when docType is 3.
                if (SysRegistryUtils.getInstance().getRegistryValue("warehouse_doc_menu_add_item_disabled_for_type_" + docType, 0) == 0) {
                    menu.findItem(R.id.vm_add).setVisible(true);
                } else {
                    menu.findItem(R.id.vm_add).setVisible(false);
                }

                menu.findItem(R.id.vm_delete).setVisible(true);
            }
            menu.findItem(R.id.vm_confirm).setVisible(false);
            menu.findItem(R.id.vm_confirm_removal).setVisible(false);

        } else if (this.screenMode == 0 || this.screenMode == 5) {

            if (this.screenMode == 5) {
                menu.findItem(R.id.vm_listing).setVisible(true);
            }

            if (SysRegistryUtils.getInstance().getRegistryValue("aspekt_przycisk_pokaz_zablokuj_uinum" + this.formId, 0) == 1) {
                menu.findItem(R.id.vm_filter).setVisible(false);
            } else {
                menu.findItem(R.id.vm_filter).setVisible(true);
            }
            menu.findItem(R.id.vm_add).setVisible(false);
            menu.findItem(R.id.vm_delete).setVisible(false);
            menu.findItem(R.id.vm_confirm).setVisible(false);
            menu.findItem(R.id.vm_planograms).setVisible(this.planograms != null && !this.planograms.isEmpty());

        } else if (this.screenMode == 2) {

            menu.findItem(R.id.vm_confirm_removal).setVisible(true);
            menu.findItem(R.id.vm_filter).setVisible(true);
            menu.findItem(R.id.vm_no_empty).setVisible(false);
            menu.findItem(R.id.vm_add).setVisible(false);
            menu.findItem(R.id.vm_delete).setVisible(false);

        } else if (this.screenMode == 3) {

            menu.findItem(R.id.vm_filter).setVisible(true);
            menu.findItem(R.id.vm_no_empty).setVisible(false);
            menu.findItem(R.id.vm_add).setVisible(false);
            menu.findItem(R.id.vm_delete).setVisible(false);
            menu.findItem(R.id.vm_confirm).setVisible(true);

        } else if (this.screenMode == 7) {
            menu.findItem(R.id.vm_filter).setVisible(true);
            if (this.isBarcodeOrCardCodeStockType() && !this.isGlobalStoreDoc && !this.notEditable) {
                menu.findItem(R.id.vm_delete).setVisible(true);
            } else {
                menu.findItem(R.id.vm_delete).setVisible(false);
            }
            menu.findItem(R.id.vm_add).setVisible(false);
            menu.findItem(R.id.vm_confirm).setVisible(false);
            menu.findItem(R.id.vm_confirm_removal).setVisible(false);
        }

        if (!this.notEditable && this.inverseShelfPresent) {
            // The inverse item is only updated when the form is editable and has an inverse shelf.
            // Otherwise it keeps whatever visibility the menu already had.
            boolean notEmpty = SysRegistryUtils.getInstance().getRegistryValue("form_monitoring_set_mandatory_rows_uinid" + this.formId, 0) == 1;
            menu.findItem(R.id.vm_inverse).setVisible(notEmpty);
        }

        // The copy item stays visible only in modes 0 and 5, with copy mode on and the form
        // editable. KOS mode below hides it in every case.
        if (!((this.screenMode == 0 || this.screenMode == 5) && isCopyModeOn()) || this.notEditable) {
            menu.findItem(R.id.copy_monitoring_values_item).setVisible(false);
        }

        if (SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
            menu.findItem(R.id.copy_monitoring_values_item).setVisible(false);

            if (this.showAuditMenu) {
                menu.findItem(R.id.copy_previous_values).setVisible(true);
                menu.findItem(R.id.mark_different_values).setVisible(true);
            } else {
                menu.findItem(R.id.copy_previous_values).setVisible(false);
                menu.findItem(R.id.mark_different_values).setVisible(false);
            }
        }

        // Scanning a value needs a focused field. A focusedFieldId of 0 means no field is focused.
        menu.findItem(R.id.monitoring_scan_value_for_field).setVisible(this.notEditable || this.focusedFieldId == 0 ? false : true);

        menu.findItem(R.id.set_vouchers_target).setVisible(this.voucherTargetIsVisible());
    }

    /**
     * A per-form registry value overrides the global one. -1 means the per-form value is not set.
     * Only copy modes 1 and 2 count as on.
     */
    boolean isCopyModeOn() {
        int copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uin" + this.formId, -1);
        if (copyMode == -1) {
            copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
        }
        return (copyMode == 1 || copyMode == 2);
    }

    private int visperaMode = 1;

    private void showPlanogram() {
        // The keys of visibleScreenFormValues are product ids, matched against each planogram
        // field's row. The first value row must have an entry for field.number, because equals is
        // called on it directly.
        for (String key : this.visibleScreenFormValues.keySet()) {
            for (Planogram pg : this.planograms) {
                for (PlanogramField field : pg.fields) {
                    if (key.equals(String.valueOf(field.row))) {
                        field.marked = this.visibleScreenFormValues.get(key).get(0).get(field.number).equals(field.valueOn);
                    }
                }
            }
        }
        Intent plainogramIntent = new Intent(mActivity, SimpleFormMapScreen.class);
        plainogramIntent.putParcelableArrayListExtra("PLANOGRAMS", this.planograms);
        plainogramIntent.putExtra("simpleformmapscreen_is_editable", !this.notEditable);
        // 1112 is the request code this fragment uses for the planogram screen's result.
        startActivityForResult(plainogramIntent, 1112);
    }

    /**
     * Negative codes are warnings shown as a yes/no question. Zero and positive codes are shown as
     * plain errors.
     */
    private void showScaningErrorMsg(int msgCode, String barCode, String[] additionalInfo, boolean vouchersInUseUpdated) {
        if (msgCode < 0) {
            this.showWarningQuestion(msgCode, barCode, additionalInfo, vouchersInUseUpdated);
            return;
        }

        this.showErrorWarning(msgCode, barCode, additionalInfo);
    }

    private void showErrorWarning(int msgCode, String barCode, String[] additionalInfo) {
        String msg = "";
        // A code without a case here shows an empty message.
        switch (msgCode) {
            case 1:
                msg = getString(R.string.voucher_already_used_msg, barCode);
                break;
            case 2:
                msg = getString(R.string.voucher_expired_msg);
                break;
            case 3:
                msg = getString(R.string.voucher_not_found_msg);
                break;
            case 4:
                msg = getString(R.string.voucher_not_enough_product_stock);
                break;
            case 5:
                msg = getString(R.string.voucher_serial_number_incorrect_msg);
                break;
            case 6:
                String expDate = "";
                if (additionalInfo != null && additionalInfo.length > 0) {
                    expDate = additionalInfo[0];
                }
                msg = String.format(getString(R.string.wrong_voucher_date), expDate);
                break;
            case 7:
                msg = getString(R.string.voucher_assignment_validation_error);
                break;
        }
        DialogFactory.getAlertDialog(mActivity, msg).show();
    }

    private void showWarningQuestion(int msgCode, String barCode, String[] additionalInfo, boolean vouchersInUseUpdated) {
        String msg = "";
        switch (msgCode) {
            case -1:
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The accepted window runs from today minus limit days to today plus limit days.
                // Example: with limit 30, both ends lie 30 days from today.
                int limit = SysRegistryUtils.getInstance().getRegistryValue("stock_movement_validation_date_limit_days_" + this.docType, 0);
                Calendar limitBottom = Calendar.getInstance();
                limitBottom.add(Calendar.DATE, -limit);
                String limitBottomS = sdf.format(limitBottom.getTime());
                Calendar limitTop = Calendar.getInstance();
                limitTop.add(Calendar.DATE, +limit);
                String limitTopS = sdf.format(limitTop.getTime());
                String expDate = "";
                if (additionalInfo != null && additionalInfo.length > 0) {
                    expDate = additionalInfo[0];
                }
                msg = String.format(getString(R.string.expiration_date_limit_breached), expDate, limitBottomS, limitTopS, barCode);
                break;
        }
        // The listener receives additionalInfo, which holds the expiry date, barcode, SKU length,
        // factor and normalized date that loadProductFromBarCode filled in for code -1.
        DialogFactoryListener listener = new VoucherWarningListener(additionalInfo, vouchersInUseUpdated);
        DialogFactory.getYesNoAlertDialog(mActivity, msg, msgCode, listener).show();
    }

    // format $SKUExID&&<code length>$$ExpDate&<date format>&<date length>$$SerialNo&&<serial number length>$
    private String[] decodeBarCodePattern(String pattern) {

        String[] result = new String[3];

        // Drops the leading and trailing "$", so splitting on "$$" yields one segment per part.
        pattern = pattern.substring(1, pattern.length() - 1);
        String[] params = pattern.split("\\$\\$");
        String[] paramsPair;
        for (String param : params) {
            if (param.contains("SKUExID")) { //SKUExID&&7
                paramsPair = param.split("&&");
                result[0] = paramsPair[1];
            } else if (param.contains("ExpDate")) { //ExpDate&RRMM&4
                // The third part of the ExpDate segment is not read. The date length comes from
                // the length of the format string instead.
                paramsPair = param.split("&");
                result[1] = paramsPair[1].replaceAll("R", "y").replaceAll("D", "d"); // pattern uses R for year and D for day
            } else if (param.contains("SerialNo")) { //SerialNo&&6
                paramsPair = param.split("&&");
                result[2] = paramsPair[1];
            }
        }

        return result;
    }

    /**
     * Returns 1 for a voucher already used or rejected by validation, 5 for a length or pattern
     * error, 6 for an unparseable date, 2 for an expired voucher, and -1 for a date outside the
     * validation window. Otherwise it returns the result of parseBarcodeToProduct. additionalInfo
     * must have at least five slots for the -1 path.
     */
    private int loadProductFromBarCode(String barCode, String[] additionalInfo, VoucherAfterParseAction action) {
        if (this.vouchersInUse.contains(barCode)) {
            return 1;
        }

        // A non-empty message means the voucher was rejected. This is reported as code 1, the same
        // as a voucher already in use.
        String voucherQualityCheckMessage = RecyclerMonitoringUtils.validateAcceptedVouchers(new String[]{barCode}, "" + this.docType);
        if (voucherQualityCheckMessage.length() > 0) {
            return 1;
        }

        String patternS = SysRegistryUtils.getInstance().getStringRegistryValue("stock_movement_barcode_pattern_" + this.docType, "$SKUExID&&7$$ExpDate&RRMM&4$$SerialNo&&6$");
        String[] pattern = decodeBarCodePattern(patternS);

        int skuExIdLength, expDateLength, serialNoLenght;

        // The date field is as long as its format. Example: "yyMM" gives 4 characters.
        expDateLength = pattern[1].length();

        try {
            skuExIdLength = Integer.parseInt(pattern[0]);
            serialNoLenght = Integer.parseInt(pattern[2]);
        } catch (NumberFormatException e) {
            System.err.println("parsing patterns length exception " + e.getMessage());
            return 5;
        }

        int codeLength = barCode.length();
        // Example: 7 + 4 + 6 = 17, so only 17-character barcodes are accepted with the default
        // pattern.
        int codeLengthTarget = skuExIdLength + expDateLength + serialNoLenght;
        if (codeLength != codeLengthTarget) {
            return 5;
        }

        // With the default pattern, characters 7 to 10 hold the date.
        String expDateS = barCode.substring(skuExIdLength, skuExIdLength + expDateLength);

        Date expDate;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern[1]);
            // Non-lenient parsing rejects out-of-range parts such as a month of 13, instead of
            // rolling them over into the next year.
            sdf.setLenient(false);
            expDate = sdf.parse(expDateS);
        } catch (Exception e) {
            additionalInfo[0] = expDateS;
            System.err.println("loadProductFromBarCode cannot parse expiration date " + e.getMessage());
            return 6;
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(expDate);
        // The expiry date is moved to the last day of its month, since the barcode carries only
        // year and month.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String expDateNormalized = sdf1.format(cal.getTime());

        int expirationDateLimit = SysRegistryUtils.getInstance().getRegistryValue("stock_movement_expiration_date_limit_days_" + this.docType, 30);
        Cursor docTypeCur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select slo_num1 from SLOWNIk where slo_id = ?", new String[]{docType + ""});

        int manipulationFactor = 1;
        // If the document type has no SLOWNIk row, the factor stays 1.
        if (docTypeCur.moveToFirst()) {
            manipulationFactor = docTypeCur.getInt(0);
        }
        docTypeCur.close();
        // A factor of 1 moves the cutoff limit days before month end. Any other factor moves it
        // limit days after. Example: with limit 30 and factor 1, a voucher counts as expired 30
        // days before its month ends.
        cal.add(Calendar.DATE, manipulationFactor == 1 ? -expirationDateLimit : expirationDateLimit);
        Date curr = new Date();
        if (curr.after(cal.getTime())) {
            System.err.println("loadProductFromBarCode voucher expired " + sdf1.format(cal.getTime()));
            return 2;
        }

        int limit = SysRegistryUtils.getInstance().getRegistryValue("stock_movement_validation_date_limit_days_" + this.docType, 0);
        // A limit of 0 turns off the window check.
        if (limit > 0) {
            // cal was shifted at the cutoff step above, so the month-end date is computed again
            // from expDate.
            cal.setTime(expDate);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            Calendar limitCal = Calendar.getInstance();
            limitCal.add(Calendar.DATE, limit);
            if (cal.getTime().after(limitCal.getTime())) {
                System.err.println("loadProductFromBarCode expiration date too big");
                additionalInfo[0] = sdf1.format(cal.getTime());
                additionalInfo[1] = barCode;
                additionalInfo[2] = skuExIdLength + "";
                additionalInfo[3] = manipulationFactor + "";
                additionalInfo[4] = expDateNormalized;
                return -1;
            }
            limitCal = Calendar.getInstance();
            limitCal.add(Calendar.DATE, -limit);
            if (cal.getTime().before(limitCal.getTime())) {
                System.err.println("loadProductFromBarCode expiration small too big");
                additionalInfo[0] = sdf1.format(cal.getTime());
                additionalInfo[1] = barCode;
                additionalInfo[2] = skuExIdLength + "";
                additionalInfo[3] = manipulationFactor + "";
                additionalInfo[4] = expDateNormalized;
                return -1;
            }
        }

        // expDateNormalized is the month-end date in yyyy-MM-dd form, without the cutoff shift.
        return parseBarcodeToProduct(barCode, skuExIdLength, manipulationFactor, expDateNormalized, action);
    }
}
