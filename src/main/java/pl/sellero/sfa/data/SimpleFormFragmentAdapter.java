/*
 * Builds an Android form from the items that a SimpleFormBuilderTask delivers, then runs the save
 * flow when the user submits. createForm starts the task with the current visit id, and the task
 * reports back through formReady. formReady stores the items, starts each dependency's on-open
 * function asynchronously, adds views for visible items to the screen's main layout and then calls
 * screen.formBuilt. submitForm chooses between closing, asking whether to save and checking
 * mandatory fields; it ends in screen.closeFormScreen, with the items when saving or null when
 * not. Validation, focus and value updates read formItems, so they rely on formReady having run
 * first.
 */
package pl.sellero.sfa.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.disposables.CompositeDisposable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.interfaces.FormDataAccess;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.system.FormFieldFocusListener;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.SimpleFormInterface;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import timber.log.Timber;

public class SimpleFormFragmentAdapter implements View.OnClickListener, SimpleFormBuilderTaskListener {

    private static final String TAG = SimpleFormFragmentAdapter.class.getSimpleName();

    /**
     * Build types for createForm; only SIMPLE_FORM_BUILD starts a build, and any other value is
     * logged as a wrong form type.
     */
    public static final int SIMPLE_FORM_BUILD = 0;
    public static final int VACATION_FORM_BUILD = 1;
    public static final int TODAYS_VISIT_CONDITIONS_FORM_BUILD = 2;

    /**
     * Holds the subscriptions of the on-open dependency functions started in formReady, so
     * onCleared can dispose them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private Activity mAct;
    private SimpleFormInterface screen;
    /**
     * Null until formReady runs; after that it is the only source for lookups by field number and
     * by index.
     */
    private Vector<SimpleFormItem> formItems;

    /**
     * Replaced by the constructor argument; compared with the emergency id from the registry in
     * submitForm and sent as the PMT_NUM1 metric tag.
     */
    private int formId = -1;
    /**
     * Passed to the build task and to each item, then reset to 0 at the end of formReady, so a
     * visit id covers one build unless setVisitId is called again.
     */
    private int visitId = 0;

    private FormDataAccess formDataAccess;

    /**
     * Must be set before formReady for scan buttons to appear, because addFormView checks it while
     * the views are built.
     */
    private OnScanButtonClickedCallback onScanButtonClickedCallback;

    /**
     * One data access object is created here and handed to every item that has dependencies.
     */
    public SimpleFormFragmentAdapter(int formDefinition, SimpleFormInterface screen, Activity activity) {
        this.formId = formDefinition;
        this.screen = screen;
        mAct = activity;

        formDataAccess = new VisitFormDataAccess();
    }

    /**
     * Disposes every subscription added so far; a CompositeDisposable that has been cleared can
     * still take new subscriptions on a later build.
     */
    public void onCleared() {
        disposables.clear();
    }

    @Override
    public void onClick(View v) {
        // The clicked view's tag must hold an index into formItems as text; a null or non-numeric
        // tag makes parseInt throw NumberFormatException.
        setFocusOnField(Integer.parseInt(String.valueOf(v.getTag())));
    }

    public void createForm(int formBuildTask) {
        createForm(formBuildTask, false);
    }

    /**
     * emergencyCall is passed to the build task unchanged, and the current visitId is set on the
     * task before it executes.
     */
    public void createForm(int formBuildTask, boolean emergencyCall) {
        if (formBuildTask == SIMPLE_FORM_BUILD) {
            SimpleFormBuilderTask frmBuildTask = new SimpleFormBuilderTask(formId, this, emergencyCall);
            frmBuildTask.setVisitId(visitId);
            frmBuildTask.execute();
        } else
            Bpower2Logs.Companion.e(TAG, "wrong form type");
    }

    /**
     * Listener callback of the build task, which receives this adapter. Items are handled in
     * vector order, so the on-screen order of views follows that order.
     */
    @Override
    public void formReady(Vector<SimpleFormItem> itemsFormReady) {
        this.formItems = itemsFormReady;
        SimpleFormItem item;
        Vector<String[]> tabs = new Vector<>();
        boolean tabFound;

        for (int index = 0; index < itemsFormReady.size(); index++) {
            item = itemsFormReady.get(index);

            item.setVisitId(visitId);
            if (item.getDependantFieldsList() != null) {
                // Data access is attached before any dependency function is created for this item.
                item.setFormDataAccess(formDataAccess);

                // An explicit iterator is used because dependencies are removed during the loop;
                // removing through the list itself would throw ConcurrentModificationException.
                Iterator<SfiDependency> dependenciesIterator = item.getDependantFieldsList().iterator();
                while (dependenciesIterator.hasNext()) {
                    SfiDependency dep = dependenciesIterator.next();

                    // For a same-form dependency, the on-open function runs once for each item
                    // whose field number equals dependentFieldId, after that item is linked as
                    // dependentField. No match means nothing runs; with duplicates, the last match
                    // stays linked.
                    if (dep.isTheSameForm) {
                        for (SimpleFormItem fi : itemsFormReady) {
                            if (fi.getFieldNum() == dep.dependentFieldId) {
                                dep.dependentField = fi;

                                SfiFunction function = SfiFunctionFactory.getFunction(item, dep, dep.actionOnOpen);
                                if (function!=null) {
                                    disposables.add(function.executeFunctionAsync(SfiFunctionParser
                                                    .getArgString(dep.actionOnOpen))
                                            .subscribe(() -> Bpower2Logs.Companion.i(SimpleFormFragmentAdapter.class.getSimpleName(),
                                                    "Successfully executed function"), Timber::e));
                                }
                            }
                        }
                    } else {
                        // A dependency on another form runs its on-open function without
                        // dependentField being linked here.
                        SfiFunction function = SfiFunctionFactory.getFunction(item, dep, dep.actionOnOpen);
                        if (function != null) {
                            disposables.add(function.executeFunctionAsync(SfiFunctionParser.getArgString(dep.actionOnOpen))
                                    .subscribe(() -> Bpower2Logs.Companion.i(SimpleFormFragmentAdapter.class.getSimpleName(),
                                            "Successfully executed function"), Timber::e));
                        }
                    }

                    // Only dependencies that define an action after open stay in the item's list;
                    // the rest are dropped once their on-open function has been started.
                    if (!dep.isActionAfterOpenDefined()) {
                        dependenciesIterator.remove();
                    }
                }
            }

            // The screen receives every item, visible or not, but only visible items get a view.
            screen.setFormItemValue(item);

            if (item.isVisible())
                addFormView(item);


            // remember the index of the first item of each tab
            tabFound = false;
            for (int j = 0; j < tabs.size(); j++) {
                String[] tabNum = tabs.get(j);
                if (tabNum[0].equals(String.valueOf(item.getTabId()))) {
                    tabFound = true;
                    break;
                }
            }
            // Example: tab ids 1, 1, 2 at indexes 0, 1, 2 leave tabs holding {1, 0} and {2, 2}; a
            // tab id seen again later is not added a second time.
            if (!tabFound)
                tabs.add(new String[]{String.valueOf(item.getTabId()), String.valueOf(index)});
        }
        visitId = 0;
        // formBuilt is signalled only after every item has been passed to the screen and laid out.
        screen.formBuilt();
    }

    /**
     * The emergency form id is read from the registry under the uif key first, and under the uin
     * key only when that gives 0; a failed lookup leaves 0. Example: uif 0, uin 57, formId 57 and
     * an emergency call go straight to the save question with the emergency flag and skip change
     * detection. Every other case goes through checkIfDataHasChanged.
     */
    public void submitForm(boolean isEmergencyCall) {
        int uif_visit_block = 0;
        int emergencytUinID = 0;
        try {
            uif_visit_block = SysRegistryUtils.getInstance().getRegistryValue("visit_block_work_emergency_uif_id", 0);
        } catch (Exception e) {
        }
        try {

            emergencytUinID = (uif_visit_block == 0) ? SysRegistryUtils.getInstance().getRegistryValue
                    ("visit_block_work_emergency_uin_id", 0) : uif_visit_block;
        } catch (Exception e) {
        }
        if (formId == emergencytUinID && isEmergencyCall) {
            showSaveQuestionDialog(true);
        } else {
            checkIfDataHasChanged();

        }

    }

    public void submitForm() {
        submitForm(false);
    }

    /**
     * Each visible item becomes a vertical block with a label row and a content row, appended to
     * the screen's main layout. Static text hides its label, and when buildView returns null only
     * the label row has content.
     */
    private void addFormView(SimpleFormItem item) {
        LinearLayout itemView = new LinearLayout(mAct);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        itemView.setOrientation(LinearLayout.VERTICAL);

        LinearLayout labelLayout = new LinearLayout(mAct);
        labelLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        labelLayout.setGravity(Gravity.CENTER_VERTICAL);

        TextView labelText = new TextView(mAct);
        labelText.setText(item.getLabel());
        labelText.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
        if (item.getType() == SimpleFormItem.TYPE_STATIC_TEXT) {
            labelText.setVisibility(View.GONE);
        }

        labelLayout.addView(labelText);

        LinearLayout contentLayout = new LinearLayout(mAct);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        contentLayout.setGravity(Gravity.CENTER_VERTICAL);

        View view = item.buildView(mAct);
        if (view != null) {
            if (view instanceof EditText) {
                // Only EditText views report focus; they tell the screen the item's field number
                // when focus changes.
                view.setOnFocusChangeListener(new FormFieldFocusListener(item.getFieldNum()) {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        screen.setFocusedFieldId(fieldId);
                    }
                });
            }
            // The field number is copied into a final local so the click handler reports this
            // item's field.
            int fieldIdTransferObj = item.getFieldNum();
            // With a scan button, FormUtils wraps the view and the button, found by its tag, is
            // stored on the item; otherwise the view gets full width and wrapped height.
            if (item.isShowScanBtn() && onScanButtonClickedCallback != null) {
                view = FormUtils.addScanBtn(
                        mAct, view, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onScanButtonClickedCallback.onScanBtnClicked(fieldIdTransferObj);
                            }
                        });
                item.setScanBtn(view.findViewWithTag("form_utils_scan_button_tag"));
            } else {
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            contentLayout.addView(view);
        }
        itemView.addView(labelLayout);
        itemView.addView(contentLayout);
        screen.getMainLayout().addView(itemView);
    }

    /**
     * index is a position in formItems. A non-focusable view passes focus to its parent, which
     * must be a LinearLayout. A hidden item has no view on the form, so nothing is focused.
     */
    private void setFocusOnField(int index) {
        // formItems must already be set and index must be within its range, or get throws.
        SimpleFormItem sfi = formItems.get(index);
        if (!sfi.isVisible())
            return;
        View v = sfi.buildView(mAct);
        if (v.isFocusable())
            v.requestFocusFromTouch();
        else {
            LinearLayout ll = (LinearLayout) v.getParent();
            ll.requestFocus();
        }
    }

    /**
     * Chooses the save path. Changed data, or a screen that always saves, either goes straight to
     * the mandatory check or asks first, depending on showSaveDialog. Unchanged data that holds a
     * default value asks with the default-values message; otherwise the screen closes with null,
     * as when the user declines.
     */
    private void checkIfDataHasChanged() {

        if (isDataChanged()) {
            if (!screen.showSaveDialog()) {
                checkMandatoryFields(false);
            } else {
                showSaveQuestionDialog(false);
            }
        } else {
            if (screen.isSaveFromAlways()) {
                if (!screen.showSaveDialog()) {
                    checkMandatoryFields(false);
                } else {
                    showSaveQuestionDialog(false);
                }
            } else {
                if (checkIfDefaultValueSet()) {
                    showSaveQuestionDialog(false, mAct.getString(R.string.save_form_with_default_values));
                } else {
                    screen.closeFormScreen(null);
                }
            }
        }

    }

    /**
     * Returns false before formReady, while formItems is null, and stops at the first changed
     * item.
     */
    public boolean isDataChanged() {
        boolean isChanged = false;
        if (formItems != null) {
            for (int i = 0; i < formItems.size(); i++) {
                if (formItems.get(i).isValueChanged()) {
                    isChanged = true;
                    break;
                }
            }
        }
        return isChanged;
    }

    /**
     * Same scan as isDataChanged, but for items still holding a default value.
     */
    private boolean checkIfDefaultValueSet() {
        boolean isSet = false;
        if (formItems != null) {
            for (int i = 0; i < formItems.size(); i++) {
                if (formItems.get(i).isDefaultValueSet()) {
                    isSet = true;
                    break;
                }
            }
        }
        return isSet;
    }

    /**
     * Checks only items that are both mandatory and visible. An empty value fails. A value of 0
     * fails only when the item has more than one sloValues entry: 0 with three entries fails, 0
     * with one entry passes. The first failing item is named with its " (*)" marker removed, so
     * "Name (*)" shows as "Name". Returns true with no dialog when every item passes or formItems
     * is null.
     */
    public boolean checkMandatory() {
        SimpleFormItem itemMandatory = null;
        if (formItems != null) {
            for (int i = 0; i < formItems.size(); i++) {
                if (formItems.get(i).isMandatory() && formItems.get(i).isVisible()) {
                    if (formItems.get(i).getValue().equals("")) {
                        itemMandatory = formItems.get(i);
                        break;
                    } else if (formItems.get(i).getValue().equals("0")) {
                        if (formItems.get(i).getSloValues() != null
                                && formItems.get(i).getSloValues().size() > 1) {
                            itemMandatory = formItems.get(i);
                            break;
                        }
                    }
                }
            }
        }
        if (itemMandatory != null) {
            showInfoMandatoryDialog(itemMandatory.getLabel().replace(" (*)", ""), false);
            return false;
        } else
            return true;
    }

    /**
     * Same rule as checkMandatory, but on success it closes the screen and hands over formItems,
     * and on failure it passes isEmergencyCall on to choose the message.
     */
    private void checkMandatoryFields(boolean isEmergencyCall) {
        SimpleFormItem itemMandatory = null;
        if (formItems != null) {
            for (int i = 0; i < formItems.size(); i++) {
                if (formItems.get(i).isMandatory() && formItems.get(i).isVisible()) {
                    if (formItems.get(i).getValue().equals("")) {
                        itemMandatory = formItems.get(i);
                        break;
                    } else if (formItems.get(i).getValue().equals("0")) {
                        if (formItems.get(i).getSloValues() != null
                                && formItems.get(i).getSloValues().size() > 1) {
                            itemMandatory = formItems.get(i);
                            break;
                        }
                    }
                }
            }
        }
        if (itemMandatory != null) {
            showInfoMandatoryDialog(itemMandatory.getLabel().replace(" (*)", ""), isEmergencyCall);
        } else {
            screen.closeFormScreen(formItems);
        }
    }

    /**
     * Uses the generic data-changed message.
     */
    private void showSaveQuestionDialog(boolean isEmergencyCall) {
        showSaveQuestionDialog(isEmergencyCall, mAct.getString(R.string.message_data_changed));
    }

    /**
     * The dialog cannot be dismissed without a button. Yes runs the mandatory check, which closes
     * the screen with the items if it passes. No calls dontSaveForm and closes with null. The
     * trace starts after show and either button finishes it.
     */
    private void showSaveQuestionDialog(boolean isEmergencyCall, String message) {
        Map<String, Object> metricTags = new HashMap<>();
        metricTags.put("PMT_NUM1", formId);
        PerformanceTrace trace = SfaPerformanceMonitor.getInstance()
                .getTrace(Traces.QUESTION_DIALOG, metricTags, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(mAct.getString(R.string.button_yes_label),
                        (dialog, id) -> {
                            trace.finish(false);
                            dialog.cancel();
                            checkMandatoryFields(isEmergencyCall);
                        })
                .setNegativeButton(mAct.getString(R.string.button_no_label),
                        (dialog, id) -> {
                            trace.finish(false);
                            dialog.cancel();
                            screen.dontSaveForm();
                            screen.closeFormScreen(null);
                        });

        AlertDialog alert = builder.create();
        alert.show();
        trace.start();
    }

    /**
     * An emergency call shows the generic emergency message; otherwise the mandatory message is
     * shown with [FIELD] replaced by the field label. OK only closes the dialog and leaves the
     * form open.
     */
    private void showInfoMandatoryDialog(String mandatoryFldDesc, boolean isEmergencyCall) {
        Map<String, Object> metricTags = new HashMap<>();
        metricTags.put("PMT_NUM1", formId);
        PerformanceTrace trace = SfaPerformanceMonitor.getInstance()
                .getTrace(Traces.QUESTION_DIALOG, metricTags, false);

        String message;
        if (isEmergencyCall) {
            message = mAct.getString(R.string.message_emergency_form_filled_incorrectly);
        } else {
            message = mAct.getString(R.string.message_mandatory_field_empty).replace("[FIELD]", mandatoryFldDesc);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(mAct.getString(R.string.button_ok_label),
                        (dialog, id) -> {
                            trace.finish(false);
                            dialog.cancel();
                        });
        AlertDialog alert = builder.create();
        alert.show();
        trace.start();

    }

    public void setVisitId(int visitId) {
        this.visitId = visitId;
    }

    public Vector<SimpleFormItem> getFormItems() {
        return formItems;
    }

    /**
     * Finds the first item with this field number; formItems must already be set. The value is
     * shown only if validateValue accepts it for the item's type and len1. Returns false for an
     * unknown field or a rejected value.
     */
    public boolean updateFieldValue(int fieldId, String value) {
        SimpleFormItem item = null;
        for (SimpleFormItem fi : formItems) {
            if (fi.getFieldNum() == fieldId) {
                item = fi;
                break;
            }
        }

        if (item != null) {
            if (SimpleFormItem.validateValue(item.getType(), value, item.getLen1())) {
                item.setVisibleValueInView(value);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public void setOnScanButtonClickedCallback(OnScanButtonClickedCallback onScanButtonClickedCallback) {
        this.onScanButtonClickedCallback = onScanButtonClickedCallback;
    }

    /**
     * Resolves field numbers against the outer formItems, so lookups see the current form; table
     * access is unsupported and throws.
     */
    private class VisitFormDataAccess implements FormDataAccess {
        @Override
        public SimpleFormItem getFormFieldById(int fieldId) {
            SimpleFormItem target = null;
            for (SimpleFormItem fi : formItems) {
                if (fieldId == fi.getFieldNum()) {
                    target = fi;
                    break;
                }
            }

            return target;
        }

        @Override
        public SimpleFormItem getFormTableField(int column, int row) {
            throw new UnsupportedOperationException();
        }

        /**
         * An unknown target is ignored, so no observer is registered for it.
         */
        @Override
        public void registerObserver(SimpleFormItem observer, int targetFielId) {
            SimpleFormItem target = getFormFieldById(targetFielId);
            if (target != null) {
                target.registerObserver(observer);
            }
        }

        @Override
        public void registerObserverInTable(SimpleFormItem observer, int targetColumn, int targetRow) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Receives the field number of the item whose scan button was pressed.
     */
    public interface OnScanButtonClickedCallback {
        void onScanBtnClicked(int fieldId);
    }
}
