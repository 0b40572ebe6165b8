package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcelable;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.api.APIResponseListener;
import pl.sellero.sfa.api.sql.ApiSql;
import pl.sellero.sfa.data.CustomerAssetsFunctionData;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SubformManager;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.dialogs.TableDialog;
import pl.sellero.sfa.fragments.VisitFormFragment;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.functions.CheckCustomerHasAssetsNow;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.functions.SqlzReader;
import pl.sellero.sfa.functions.exception.AssetNotIncludedException;
import pl.sellero.sfa.functions.exception.ClientSuspendedException;
import pl.sellero.sfa.functions.exception.CustomerAssetsException;
import pl.sellero.sfa.functions.exception.DifferenceFieldsValueException;
import pl.sellero.sfa.functions.exception.FailedTerminationOfCooperationException;
import pl.sellero.sfa.functions.exception.InternetConnectionError;
import pl.sellero.sfa.functions.exception.NoAssetsFormExeption;
import pl.sellero.sfa.functions.exception.NoCustomerContractException;
import pl.sellero.sfa.functions.exception.NoSubstNoWealthException;
import pl.sellero.sfa.functions.exception.NoSubstituteException;
import pl.sellero.sfa.functions.exception.NoWealthFormException;
import pl.sellero.sfa.functions.exception.SumTooHighException;
import pl.sellero.sfa.functions.exception.UpdateNewCustomerFieldException;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.system.CompositeForm;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.webView.WebViewOpener;

public class NewFormFragment extends BaseSupportFragment implements DialogFactoryListener, NewFormDataTask.FormDataTaskListener {

    private static final String TAG;

    private int mode = 0;
    private int uiId = 0;

    private NewFormDataTask newFormDataTask = null;

    private NewFormData data;
    private Vector<FormTab> formContent;
    private Activity parentActivity = null;
    private boolean noEditAllowed;
    private boolean disableDepActions;
    private boolean isFromReportScreen;

    private String substituteClientToSaveId = null;

    private boolean closeFormAfterSave = true;

    private Map<String,Parcelable> resultArgs = new HashMap<>();

    private Date visitDay;
    private boolean isOpenedByKos;

    interface ActionAfterFormSave {
        void doAction();
        void onCancel();
    }

    /**
     * When a signature is obligatory, this only opens the signature screen and returns false, and
     * nothing is saved here. Otherwise it returns the result of saving photos and the form, with
     * no signature path.
     */
    final boolean checkSignatureAndSaveForm(ActionAfterFormSave action) {
        if(isSignatureObligatory()) {
            startSignatureScreen();
            return false;
        } else {
            return savePhotosAndSaveForm(null, action);
        }
    }

    /**
     * Mode 3 (coaching) saves at once and returns before any visit is created. Mode 1 is the wpp
     * form, mode 2 a special form. Every other mode is saved through NewFormDataTask.
     */
    private void startNewFormDataTask(String signaturePath, ActionAfterFormSave actionAfterFormSave) {
        if(mode == 3) { //coaching
            // Only a result of 1 counts as success. Any other value shows a toast and keeps the
            // screen open.
            if (saveCoachingForm(signaturePath) == 1) {
                if (actionAfterFormSave != null) actionAfterFormSave.doAction();
                else closeScreen(true);
            }
            else {
                Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // A formReferenceId of 0 means no visit exists yet. A visit is created for this customer,
        // merchant and day, starting at data.startDate, so the saved data can reference it.
        if (data.formReferenceId == 0) {
            CustomerVisit cv = new CustomerVisit(data.customerId, data.merchantId, visitDay);
            cv.addVisit(data.startDate);
            data.formReferenceId = cv.getVisitId();
        }

        if (mode == 1) {
            /* formularz wpp */
            if (saveWppFormData() == 1) {
                // An editable form shows its messages on exit. A read-only one closes the parent
                // only when closeFormAfterSave is set.
                if (!noEditAllowed) showSfaMessagesOnExit(false);
                else if (closeFormAfterSave) finishParent(true);
            }
        } else if (mode == 2) {
            if (saveSpecialFormData(signaturePath)) {
                // The substitute client is stored only after the special form itself was saved.
                if (substituteClientToSaveId != null) {
                    VisitFormFragment.saveSubstituteClient(String.valueOf(data.customerId), substituteClientToSaveId);
                }
                closeScreen(true);
            }
        } else {
            // tabele
            data.tableData = prepareTableData();

            BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - startNewFormDataTask");

            // A changed, editable subform is not saved here. Its data goes back to the parent
            // through SubformManager and the result intent's "data" extra. An unchanged or
            // read-only subform falls through to the task like a normal form.
            if (data.isSubform && !noEditAllowed && isDataChanged(data.isSubform, false) == 1) {
                if (data.subformListenerId != null)
                    SubformManager.getInstance().closedSubform(data.subformListenerId, data);
                Intent backToParentIntent = new Intent();
                backToParentIntent.putExtra("data", data);
                parentActivity.setResult(Activity.RESULT_OK, backToParentIntent);
                showSfaMessagesOnExit(true);
            } else {
                newFormDataTask = new NewFormDataTask(this, uiId, isFromReportScreen);
                newFormDataTask.setSignaturePath(signaturePath);
                newFormDataTask.execute(data);
            }
        }
    }

    /* NewFormDataTask.FormDataTaskListener */
    @Override
    public Context getFormDataTaskContext() {
        return getContext();
    }

    /**
     * Runs every field's actionBeforeSave. A failing function does not stop the loop, so all of
     * them run. Returns false if any function reported RESULT_FAIL or threw. Returns true without
     * running anything when dependency actions are disabled.
     */
    public boolean executeBeforeCloseDependencyAction() {
        if(disableDepActions) return true;

        boolean isOk = true;

        // The visit id is looked up only when none is assigned yet and locationEnum is 2.
        if (data.formReferenceId == 0 && (data.locationEnum == 2)) {
            CustomerVisit cv = new CustomerVisit(data.customerId, data.merchantId, visitDay);
            cv.refreshVisitId();
            data.formReferenceId = cv.getVisitId();
        }

        for (FormTab tab : formContent) {
            for (TabGroup group : tab.getGroups()) {
                for (GroupTable table : group.getGroupTables()) {
                    for (TableRowContainer rowContainer : table.getTableRows()) {
                        for (SimpleFormItem i : rowContainer.getRowFields()) {

                            if (i.getDependantFieldsList() != null) {
                                for (SfiDependency dependency : i.getDependantFieldsList()) {
                                    if (dependency.actionBeforeSave != null && dependency.actionBeforeSave.length() > 0) {
                                        // Customer and visit id are set on the dependency and the
                                        // item before the function is built, so the function works
                                        // with the current visit.
                                        dependency.customerId = "" + data.customerId;
                                        i.setVisitId(data.formReferenceId);
                                        SfiFunction function = SfiFunctionFactory.getFunction(i, dependency, dependency.actionBeforeSave, getContext());
                                        try {
                                            if (function.executeFunction(SfiFunctionParser.getArgString(dependency.actionBeforeSave)).equals(SfiFunction.RESULT_FAIL)) {
                                                isOk = false;
                                            }
                                        }catch (SumTooHighException ex){
                                            handleSumTooHighEx(i,ex.getTotalFieldName(),ex.getColumnFieldNames(),ex.isBlockSave());
                                            isOk = false;
                                        }catch (Exception e){
                                            Bpower2Logs.Companion.e(NewFormFragment.class.getSimpleName(), e.getMessage());
                                            isOk = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return isOk;
    }

    /**
     * With blockSave, the positive button closes the screen without saving. Otherwise it sets the
     * ignore flag on the item's form access and finishes the form again. The negative button
     * leaves the user on the form.
     */
    private void handleSumTooHighEx(final SimpleFormItem sfiItem, String totalFieldName,
                                    String columnFieldNames, final boolean blockSave) {

        String warningMsg = blockSave ?  getString(R.string.sum_too_high_on_close_error,columnFieldNames,totalFieldName):
                                      getString(R.string.sum_too_high_on_close_warning,columnFieldNames,totalFieldName);

        DialogFactory.getYesNoAlertDialog(parentActivity, warningMsg, 1,
                new DialogFactoryListener() {
                    @Override
                    public void dialogButtonPressed(int dialogId, int result) {
                        if(result == AlertDialog.BUTTON_POSITIVE) {
                            if (blockSave) {
                                closeScreen(false);
                            } else {
                                sfiItem.getNewFormAccesss().setIgnoreSumTooHigh(true);
                                if (parentActivity instanceof CompositeForm) {
                                    ((CompositeForm)parentActivity).finishForm();
                                } else {
                                    closeForm();
                                }
                            }
                        }
                    }
                }).show();
    }

    /**
     * Runs every field's actionOnClose and maps each exception type to its own dialog or follow-up
     * screen. Most types set the result to false so the caller stops; the save may then be
     * restarted from the dialog. CustomerAssetsException and UpdateNewCustomerFieldException do
     * not fail the run by themselves. Returns true at once when dependency actions are disabled.
     */
    private boolean executeOnCloseDependencyAction(final ActionAfterFormSave action) {
        if(disableDepActions) return true;

        boolean isOk = true;
        // Unlike the before-save pass, the visit id is refreshed whenever locationEnum is 2, even
        // when one is already set.
        if(data.locationEnum == 2) {
            CustomerVisit cv = new CustomerVisit(data.customerId, data.merchantId, visitDay);
            cv.refreshVisitId();
            data.formReferenceId = cv.getVisitId();
        }

        boolean isAssetValidationRequired = false;
        CustomerAssetsFunctionData dataFromException = null;
        for (FormTab tab : formContent) {
            for (TabGroup group : tab.getGroups()) {
                for (GroupTable table : group.getGroupTables()) {
                    for (TableRowContainer rowContainer : table.getTableRows()) {
                        for (SimpleFormItem i : rowContainer.getRowFields()) {
                            if (i.getDependantFieldsList() != null) {
                                for (SfiDependency dependency : i.getDependantFieldsList()) {
                                    if (dependency.actionOnClose != null && dependency.actionOnClose.length() > 0) {
                                        dependency.customerId = "" + data.customerId;
                                        i.setVisitId(data.formReferenceId);
                                        SfiFunction function = SfiFunctionFactory.getFunction(i, dependency, dependency.actionOnClose, getContext());
                                        try {
                                            function.executeFunction(SfiFunctionParser.getArgString(dependency.actionOnClose));
                                        }catch(DifferenceFieldsValueException e){
                                            isOk = false;
                                            showDifferenceFieldAlertDialog(e.getFieldLabel(), e.getDependentFieldLabel());
                                        } catch(CustomerAssetsException e1){
                                            isAssetValidationRequired = true;
                                            dataFromException = e1.getCustomerAssetsFunctionData();
                                        } catch(NoWealthFormException e2){
                                            isOk = false;
                                            handleNoWealtForm();
                                        } catch(NoSubstNoWealthException e3){
                                            isOk = false;
                                            handleNoSubstitute(getString(R.string.no_substitute_no_wealth_msg));
                                        } catch(NoSubstituteException e4){
                                            isOk = false;
                                            handleNoSubstitute(getString(R.string.no_substitute_msg));
                                        } catch(ClientSuspendedException e5){
                                            isOk = false;
                                            String msg = e5.hasWealth() ?
                                                            getString(R.string.suspend_client_with_wealth_msg) :
                                                            getString(R.string.suspend_client_msg);

                                            DialogFactory.getAlertDialog(parentActivity, msg,
                                                                         1, new DialogFactoryListener(){
                                                @Override
                                                public void dialogButtonPressed(int dialogId, int result) {
                                                    checkSignatureAndSaveForm(action);
                                                }
                                            }).show();
                                        } catch(NoAssetsFormExeption e6) {
                                            isOk = false;
                                            handleNoAssetsForm();
                                        } catch(AssetNotIncludedException e7){
                                            isOk = false;
                                            handleAssetNotIncluded(e7.getAssetData());
                                        } catch(NoCustomerContractException e8){
                                            isOk = false;
                                            handleNoCustomerContract();
                                        } catch(UpdateNewCustomerFieldException e9){
                                            // Not a failure. The card update data is stored for
                                            // the caller, and a later field's update overwrites an
                                            // earlier one under the same key.
                                            resultArgs.put("update_customer_field",e9.getCustomerCardUpdateData());
                                        } catch(InternetConnectionError e10){
                                            isOk = false;
                                            showDialog(getString(R.string.internet_connection_error_msg));
                                        } catch(FailedTerminationOfCooperationException e11){
                                            isOk = false;
                                            showDialog(getString(R.string.failed_termination_of_cooperation_msg));
                                        } catch(Exception e){
                                            Bpower2Logs.Companion.e(TAG, "executeOnCloseDependencyAction parsing function exception " + e.getMessage());
                                            e.printStackTrace();
                                            isOk = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The asset check runs only if nothing else failed. Only the data of the last
        // CustomerAssetsException is kept. The method still returns false, because the save is
        // resumed later from checkData's dialog and not by the caller.
        if(isOk && isAssetValidationRequired && dataFromException != null){
            checkData(dataFromException, action);
            isOk = false;
        }
        return isOk;
    }

    /**
     * Opens the web view and then asks whether the data was recorded. Yes queries the server and
     * saves only if canClientSavedForm accepts the answer. No calls this method again, which
     * reopens the web view and asks again, so the user stays in this loop until answering yes. Any
     * other dialog result does nothing.
     */
    private void checkData(final CustomerAssetsFunctionData assetsFunctionData,
                           final ActionAfterFormSave action) {

        startOpenWebView(assetsFunctionData);
        DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.has_data_recorded),
                1, (dialogId, result) -> {
                    if(result == AlertDialog.BUTTON_POSITIVE){
                        ApiSql.postApiSql(getContext(), SqlzReader.getSqlQuery(assetsFunctionData.getSqlId(),
                                assetsFunctionData.getCustomerId()), new APIResponseListener() {
                            @Override
                            public Context getApiResponseContext() {
                                return getContext();
                            }

                            @Override
                            public void onResponse(String response) {
                                if(canClientSavedForm(response)){
                                    checkSignatureAndSaveForm(action);
                                } else {
                                    showDialog(getString(R.string.asset_value_is_above_the_limit));
                                }
                            }
                        });

                    } else if(result == AlertDialog.BUTTON_NEGATIVE){
                        checkData(assetsFunctionData, action);
                    }
                }).show();
    }

    private void startOpenWebView(CustomerAssetsFunctionData dataContainer) {
        // The substitute is read from the field's text when the check starts, and the form view is
        // cast to a TextView.
        String substituteSfaId = ((TextView) getSubstituteClientField().getFormView()).getText().toString();
        SqlzReader.getWebCustomerIdBySfaId(getContext(), dataContainer.getCustomerId(), (type, clientId) -> {
            // The substitute's web id is looked up only when a substitute was entered and the
            // client status is CLIENT_CHANGE. Otherwise an empty substitute id is passed on.
            if(!substituteSfaId.isEmpty() && dataContainer.getClientStatus().equals(CheckCustomerHasAssetsNow.ClientStatus.CLIENT_CHANGE)){
                SqlzReader.getWebCustomerIdBySfaId(getContext(), substituteSfaId, (type1, substituteWebId) ->
                        openWebView(dataContainer, clientId, substituteWebId));
            } else {
                openWebView(dataContainer, clientId, "");
            }
        });
    }

    private void openWebView(CustomerAssetsFunctionData dataContainer, String clientWebId, String substituteWebId){
        String customer1TechName = WebViewOpener.CUSTOMER_1_TECH_NAME,
                customer2TechName = WebViewOpener.CUSTOMER_2_TECH_NAME;

        // Values are appended without URL encoding. Example: url "u?x=1", client "12" and
        // substitute "34" give "u?x=1&" + CUSTOMER_1_TECH_NAME + "&value=12&" +
        // CUSTOMER_2_TECH_NAME + "&value2=34". With no substitute, the second pair is left out.
        StringBuilder builder = new StringBuilder(dataContainer.getUrl());
        builder.append("&");
        builder.append(customer1TechName);
        builder.append("&value=");
        builder.append(clientWebId);

        if(!substituteWebId.isEmpty()) {
            builder.append("&");
            builder.append(customer2TechName);
            builder.append("&value2=");
            builder.append(substituteWebId);
        }

        WebViewOpener.openInApp(getContext(), WebViewOpener.WebViewType.CHECK_CUSTOMER_HAS_ASSETS, builder.toString(), dataContainer.getCustomerId());
    }

    /**
     * Expects a top-level "sql" array and looks only at the "result" of its first element. "0"
     * allows the save. Malformed JSON, a missing key or an empty array throws JSONException and
     * yields false.
     */
    final Boolean canClientSavedForm(String response){
        try {
            JSONObject json = new JSONObject(response);
            return json.getJSONArray("sql").getJSONObject(0).getString("result").equals("0");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The OK button only dismisses the dialog.
     */
    final void showDialog(String message){
        new AlertDialog.Builder(getLifecycleActivity())
            .setMessage(message)
            .setPositiveButton(getString(R.string.button_ok_label), (dialog, which) -> {})
            .show();
    }

    private void handleNoCustomerContract(){
        String msg = getNoCustomerContractMsg();

        // Opened by KOS: a single-button dialog that closes the parent with true. Otherwise yes
        // opens the contract form and no closes the parent with false.
        if(isOpenedByKos) {
            DialogFactory.getAlertDialog(parentActivity,msg, 1,
                    new DialogFactoryListener() {
                        @Override
                        public void dialogButtonPressed(int dialogId, int result) {
                            finishParent(true);
                        }
                    }).show();
        } else {
            DialogFactory.getYesNoAlertDialog(parentActivity, msg, 1,
                    new DialogFactoryListener() {
                        @Override
                        public void dialogButtonPressed(int dialogId, int result) {
                            if (result == AlertDialog.BUTTON_POSITIVE) {
                                startContractForm();
                            } else if (result == AlertDialog.BUTTON_NEGATIVE) {
                                finishParent(false);
                            }
                        }
                    }).show();
        }
    }

    /**
     * When a contract form result exists, its date is formatted into the "not confirmed" message.
     * Otherwise the "no contract data" message is used.
     */
    private String getNoCustomerContractMsg(){
        String date = checkContractForm();

        return date != null ?
                String.format(isOpenedByKos ? getString(R.string.customer_contract_data_not_confirmed_kos_msg) :
                        getString(R.string.customer_contract_data_not_confirmed), date) :
                isOpenedByKos ? getString(R.string.no_customer_contract_data_kos_msg) :
                        getString(R.string.no_customer_contract_data);

    }

    /**
     * Returns the newest visit day of a stored result of the contract form for this customer, or
     * null if there is none. A missing registry key gives form id 0.
     */
    private String checkContractForm(){
        int formId = SysRegistryUtils.getInstance().getRegistryValue("customer_status_assets_agreement_form_id", 0);

        String date = null;

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select WIZ_DZIEN from UI_FS_WYNIK join WIZYTA on FSW_ID_REF = WIZ_ID where FSW_ID_FORM = ? and WIZ_ID_KLIENT = ?" +
                                                              "order by WIZ_DZIEN desc",
                                                          new String[] { formId + "", data.customerId + "" });

        if(cursor.moveToFirst()){
            date = cursor.getString(0);
        }

        cursor.close();
        return date;
    }

    /**
     * Opens the contract form in mode 2 for the current visit and customer, with request code 601.
     */
    private void startContractForm(){
        int formId = SysRegistryUtils.getInstance().getRegistryValue("customer_status_assets_agreement_form_id", 0);

        Intent intent = new Intent(parentActivity, NewFormActivity.class);
        intent.putExtra("sfa_new_form_fragemnt_form_id", formId);
        intent.putExtra("sfa_new_form_fragemnt_visit_id", data.formReferenceId);
        intent.putExtra("customer_id",data.customerId);
        intent.putExtra("new_form_fragment_form_mode", 2);

        startActivityForResult(intent,601);

    }

    /**
     * The parameter shadows the data field. OK retries the save with no after-save action.
     */
    private void handleAssetNotIncluded(List<String[]> data){
        new TableDialog(parentActivity, data, new TableDialog.TableDialogOnOk() {
            @Override
            public void onOkClick() {
                checkSignatureAndSaveForm(null);
            }
        }).show();
    }

    private void handleNoSubstitute(String msg){
        DialogFactory.getYesNoAlertDialog(parentActivity, msg,
                 1, new DialogFactoryListener() {
             @Override
             public void dialogButtonPressed(int dialogId, int result) {
                 if (result == AlertDialog.BUTTON_POSITIVE) {
                     startSubstitureList();
                 }
             }
         }).show();
    }

    /**
     * Mode 5 of the customer list, with the current customer excluded. Request code 2.
     */
    private void startSubstitureList(){
        Intent intent = new Intent(parentActivity, CustomerListActivity.class);
        intent.putExtra("mode", 5);
        intent.putExtra("forbiden_customer_id", String.valueOf(data.customerId));
        startActivityForResult(intent, 2);
    }

    private void handleNoWealtForm(){
        DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.no_wealth_form_msg),
                1, (dialogId, result) -> {
                    if(result == AlertDialog.BUTTON_POSITIVE){
                        startDeactivationForm();
                    }
                }).show();
    }

    private void handleNoAssetsForm(){
        DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.no_assets_form_warning),
                1, new DialogFactoryListener() {
            @Override
            public void dialogButtonPressed(int dialogId, int result) {
                if(result == AlertDialog.BUTTON_POSITIVE){
                    startAssetsForm();
                }
            }
        }).show();
    }

    /**
     * Needs a substitute client, otherwise only a toast is shown. The assembly form opens for the
     * substitute, and the current customer is passed as the one whose asset data is loaded.
     * Integer.parseInt throws if the stored id is not numeric.
     */
    private void startAssetsForm(){
        if(substituteClientToSaveId != null) {
            int formId = SysRegistryUtils.getInstance().getRegistryValue("customer_status_assets_assembly_form_id", 0);

            String formName = "";

            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("UI_FORMULARZ",
                                                           new String[] { "UIF_NAZWA" },
                                                           "UIF_ID = ?",
                                                           new String[] { "" + formId },
                                                           null,
                                                           null,
                                                           null);

            // The form name stays empty when the form id is not in UI_FORMULARZ.
            if (cursor.moveToFirst()) {
                formName = cursor.getString(0);
            }

            cursor.close();

            Intent intent = new Intent(parentActivity, NewFormActivity.class);
            intent.putExtra("sfa_new_form_fragemnt_form_id", formId);
            intent.putExtra("customer_id", Integer.parseInt(substituteClientToSaveId));
            intent.putExtra("sfa_new_form_screen_form_name", formName);
            intent.putExtra("merchant_id",data.merchantId);
            intent.putExtra("sfa_new_form_fragment_load_asset_data", data.customerId);
            // Forms of type 33 are opened in mode 2.
            if (getFormType(String.valueOf(formId)) == 33) intent.putExtra("new_form_fragment_form_mode", 2);

            startActivityForResult(intent,501);
        } else {
            Toast.makeText(parentActivity, getString(R.string.no_substitute_client_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the disassembly form for the current customer and visit, with request code 10.
     */
    private void startDeactivationForm(){
        int formId = SysRegistryUtils.getInstance().getRegistryValue("customer_status_assets_disassembly_form_id", 0);

        String formName = "";

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("UI_FORMULARZ",
                                                       new String[] { "UIF_NAZWA" },
                                                       "UIF_ID = ?",
                                                       new String[] { "" + formId },
                                                       null,
                                                       null,
                                                       null);

        if(cursor.moveToFirst()){
            formName = cursor.getString(0);
        }

        cursor.close();

        Intent intent = new Intent(parentActivity, NewFormActivity.class);
        intent.putExtra("sfa_new_form_fragemnt_form_id", formId);
        intent.putExtra("sfa_new_form_fragemnt_visit_id", data.formReferenceId);
        intent.putExtra("customer_id",data.customerId);
        intent.putExtra("sfa_new_form_screen_form_name", formName);
        intent.putExtra("merchant_id",data.merchantId);
        // Forms of type 33 are opened in mode 2.
        if(getFormType(String.valueOf(formId)) == 33) intent.putExtra("new_form_fragment_form_mode", 2);

        startActivityForResult(intent,10);
    }

    /**
     * Returns UIF_RODZAJ for the form, or 0 when no such form exists.
     */
    public static int getFormType(String formId){
        int formType = 0;

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("UI_FORMULARZ",
                                                       new String[] { "UIF_RODZAJ" },
                                                       "UIF_ID = ?",
                                                       new String[] { formId },
                                                       null,
                                                       null,
                                                       null);

        if(cursor.moveToFirst()){
            formType = cursor.getInt(0);
        }

        cursor.close();

        return formType;
    }

}
