/*
 * Builds an Android data-entry form from items that an asynchronous builder task delivers, links
 * fields that depend on each other, and runs the submit flow. createForm starts a task with this
 * adapter as its listener, and formReady receives the items and stores them in formItems. It then
 * adds one label-and-field row per visible item and shows tab buttons when items fall into more
 * than one tab group. The focus, change, default-value and mandatory checks and the inner data
 * access all read formItems, which stays null until formReady runs. Submitting goes through change
 * detection, an optional yes/no dialog and the mandatory-field check, and ends in closeFormScreen
 * with either the items or null.
 */
package pl.sellero.sfa.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.interfaces.FormDataAccess;
import pl.sellero.sfa.screens.SimpleFormScreen;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VacationRequestFormBuilderTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Manages the simple form flow.
 */
public class SimpleFormAdapter implements View.OnClickListener, SimpleFormBuilderTaskListener {
    /**
     * Build types read by createForm; only SIMPLE_FORM_BUILD and VACATION_FORM_BUILD start a task
     * there, and any other value makes createForm do nothing.
     */
    public static final int SIMPLE_FORM_BUILD = 0;
    public static final int VACATION_FORM_BUILD = 1;
    public static final int TODAYS_VISIT_CONDITIONS_FORM_BUILD = 2;

    /**
     * Form identifier given to the builder tasks and compared against the emergency form id in
     * submitForm; the constructor always overwrites the -1 default.
     */
    private int formId = -1;
    /**
     * Visit passed to the simple builder task and to every item in formReady; formReady sets it
     * back to 0 afterwards, so setVisitId must be called again before each build.
     */
    private int visitId = 0;
    /**
     * Items in build order, null until formReady; tab button tags and setFocusOnField use indexes
     * into this vector.
     */
    private Vector<SimpleFormItem> formItems;
    private SimpleFormScreen screen;
    /**
     * Field lookup handed to items that have dependencies; it searches formItems, so it only works
     * after formReady.
     */
    private FormDataAccess formDataAccess = new VisitFormDataAccess();
    /**
     * Built field view per item; only visible items whose buildView returned a non-null view are
     * here, and setFocusOnField relies on that.
     */
    private HashMap<SimpleFormItem, View> fieldViews = new HashMap<SimpleFormItem, View>();


    /**
     * Keeps the form id and the hosting screen, which is used as the context for all views and
     * dialogs.
     */
    public SimpleFormAdapter(int formId, SimpleFormScreen screen) {
        super();
        this.formId = formId;
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        // Tab buttons carry an Integer tag holding the index of the first item in their tab group,
        // and the tag is parsed back into that index. For example, tag 2 focuses formItems.get(2).
        setFocusOnField(Integer.parseInt(String.valueOf(v.getTag())));
    }

    /**
     * Runs form building asynchronously.
     *
     * @param buildType Build type
     */
    public void createForm(final int buildType) {
        createForm(buildType, false);
    }

    /**
     * isEmergencyForm reaches only the simple builder; the vacation builder gets the build type
     * and the screen instead of the visit id.
     */
    public void createForm(final int buildType, boolean isEmergencyForm) {
        if (buildType == SIMPLE_FORM_BUILD) {
            SimpleFormBuilderTask simpleFormBuilderTask = new SimpleFormBuilderTask(formId, this, isEmergencyForm);
            // Set before execute so the task already has the visit when it starts.
            simpleFormBuilderTask.setVisitId(visitId);
            simpleFormBuilderTask.execute();
        } else if (buildType == VACATION_FORM_BUILD) {
            new VacationRequestFormBuilderTask(formId, VACATION_FORM_BUILD, this, this.screen).execute();
        }
    }

    @Override
    public void formReady(Vector<SimpleFormItem> formItems) {
        // Runs once the items are built: it links dependencies and runs their on-open actions,
        // restores stored values, adds views, and collects tab groups, all in a single pass over
        // the items.
        this.formItems = formItems;
        // Holds String pairs of tab id and the index of the first item with that tab id, in order
        // of first appearance.
        Vector tabsGroupId = new Vector(); //Vector with tabs group id

        for (int i = 0; i < this.formItems.size(); i++) {

            final SimpleFormItem item = formItems.get(i);
            item.setVisitId(visitId);

            // Only items with a dependency list get the data access object, which lets their
            // functions look up other fields by number.
            if (item.getDependantFieldsList() != null) {
                item.setFormDataAccess(formDataAccess); //set fieldmanager

                // An explicit iterator is used so that dependencies with no after-open action can
                // be removed in place while the list is being walked.
                Iterator<SfiDependency> dependents = item.getDependantFieldsList().iterator();
                while (dependents.hasNext()) {
                    SfiDependency dependency = dependents.next();
                    // For a same-form dependency, every item whose field number matches is linked,
                    // and the on-open action runs once for each match.
                    if (dependency.isTheSameForm) {
                        //if dependent field is on this same form
                        for (final SimpleFormItem dependentField : formItems) {
                            //...find it
                            if (dependentField.getFieldNum() == dependency.dependentFieldId) {
                                dependency.dependentField = dependentField;

                                //and execute onOpenFunction (if exists for this relation)
                                SfiFunction function = SfiFunctionFactory.getFunction(item, dependency, dependency.actionOnOpen);

                                // A failing function is logged and skipped, so one bad dependency
                                // does not stop the rest of the form from being built.
                                try {
									function.executeFunction(SfiFunctionParser.getArgString(dependency.actionOnOpen));
								} catch (Exception ex) {
									Bpower2Logs.Companion.e("SimpleFormAdapetr", "Parsing function exception " + ex.getMessage());
								}
                            }
                        }
                    } else {
                        //if dependent field is on another form
                        SfiFunction function = SfiFunctionFactory.getFunction(item, dependency, dependency.actionOnOpen);
						// A dependency on another form has no field to link here; its on-open
						// action runs directly.
						try {
							function.executeFunction(SfiFunctionParser.getArgString(dependency.actionOnOpen));
						} catch (Exception ex) {
							Bpower2Logs.Companion.e("SimpleFormAdapetr", "Parsing function exception " + ex.getMessage());
						}
                    }
                    //...if on open actions are not defined for current field, then remove it from...
                    if (!dependency.isActionAfterOpenDefined()) {
                        //...dependecy
                        dependents.remove();
                    }
                }
            }


            //set stored value
            screen.setFormItemValue(item);

            //if element is visible
            if (item.isVisible()) {
                //add it to view
                addFormView(item);
            }


            //check if we have processed group already (tab)
            boolean newTab = true;
            // Linear scan for this item's tab id among the groups already seen.
            for (int j = 0; j < tabsGroupId.size(); j++) {
                if (((String[]) tabsGroupId.get(j))[0].equals(String.valueOf(item.getTabId()))) {
                    newTab = false;
                    break;
                }
            }
            if (newTab) {
                // The index counts all items, including invisible ones, so a tab tag can point at
                // an item with no view; setFocusOnField then does nothing. For example, tab ids
                // 1,1,2 give groups ["1","0"] and ["2","2"].
                tabsGroupId.add(new String[]{String.valueOf(item.getTabId()), String.valueOf(i)});
            }

        }

        //if we have more than one groups
        if (tabsGroupId.size() > 1) {
            // The tab bar is shown only when there are two or more groups; a single group needs no
            // tabs.
            screen.tabsLayout.setVisibility(LinearLayout.VISIBLE);
            for (int i = 0; i < tabsGroupId.size(); i++) {
                Button tabButton = new Button(screen);
                // The button text is the group label resource followed by the tab id.
                tabButton.setText(screen.getString(R.string.button_group_label) + ((String[]) tabsGroupId.get(i))[0]);
                tabButton.setTag(Integer.parseInt(((String[]) tabsGroupId.get(i))[1]));
                tabButton.setOnClickListener(this);
                //add it to tabs layout
                screen.tabsLayout.addView(tabButton);
            }
        }

        // Cleared after use so a later build without setVisitId does not reuse this visit.
        visitId = 0;// zerowanie zmiennej po uzyciu
        // Called last, after every view and tab button has been added.
        screen.formBuilt();
    }


    /**
     * Executed when user clicks submit button.
     *
     * @param isEmergencyForm Emergency form flow (different notifications).
     */
    public void submitForm(boolean isEmergencyForm) {

        // A failed registry read leaves the id at 0, so that read can no longer match a real form
        // id.
        int formUif = 0;
        int formUin = 0;
        try {
            formUif = SysRegistryUtils.getInstance().getRegistryValue("visit_block_work_emergency_uif_id", 0);
        } catch (Exception exception) {
            //ignored
        }

        try {
            // A non-zero uif value takes priority; the uin key is read only when uif is 0. For
            // example, uif 0 and uin 57 give formUin 57.
            formUin = formUif == 0 ? SysRegistryUtils.getInstance().getRegistryValue("visit_block_work_emergency_uin_id", 0) : formUif;
        } catch (Exception exception) {
            //ignored
        }

        // The emergency form skips change detection and always asks the save question before the
        // mandatory check.
        if (formId == formUin && isEmergencyForm) {
            showSaveQuestionDialog(true);
        } else {
            checkIfDataHasChanged();
        }


    }

    /**
     * Executed when user clicks submit button.
     */
    public void submitForm() {
        submitForm(false);
    }


    private void addFormView(final SimpleFormItem item) {
        // Each row is a vertical layout holding a label line and a field line, added to the
        // screen's main layout in item order.
        LinearLayout childLayout = new LinearLayout(screen);
        childLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        childLayout.setOrientation(LinearLayout.VERTICAL);

        //Label layout
        LinearLayout labelLayout = new LinearLayout(screen);
        labelLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        labelLayout.setGravity(Gravity.CENTER_VERTICAL);

        //Label name
        TextView labelName = new TextView(screen);
        labelName.setText(item.getLabel());
        labelName.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
        // Static text items show only their built view, so their label is hidden.
        if (item.getType() == SimpleFormItem.TYPE_STATIC_TEXT) {
            labelName.setVisibility(TextView.GONE);
        }

        labelLayout.addView(labelName);

        //Field layout
        LinearLayout fieldLayout = new LinearLayout(screen);
        fieldLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        fieldLayout.setGravity(Gravity.CENTER_VERTICAL);

        View fieldView = item.buildView(screen);

        // Items whose buildView returns null get an empty field line and are not registered for
        // focus.
        if (fieldView != null) {
            fieldView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            fieldLayout.addView(fieldView);
            fieldViews.put(item, fieldView);
        }


        childLayout.addView(labelLayout);
        childLayout.addView(fieldLayout);
        screen.mainLayout.addView(childLayout);
    }

    private void setFocusOnField(int formItemIndex) {
        // The anchor is the view added by addFormView. If that view cannot take focus, its
        // parent, the field LinearLayout from addFormView, is focused instead.
        View anchor = fieldViews.get(formItems.get(formItemIndex));
        // Items without a registered view (invisible, or whose build returned null) are skipped
        // silently. formItems must be non-null here.
        if (anchor == null) {
            return;
        }
        if (anchor.isFocusable()) {
            anchor.requestFocusFromTouch();
        } else {
            LinearLayout layout = (LinearLayout) anchor.getParent();
            layout.requestFocus();
        }
    }


    private void checkIfDataHasChanged() {

        // Any single changed item marks the form as modified.
        boolean isModified = false;

        if (formItems != null) {
            for (int i = 0; i < formItems.size(); i++) {
                if (formItems.get(i).isValueChanged()) {
                    isModified = true;
                    break;
                }
            }
        }
        if (isModified) {
            //ask before saving if enabled
            if (screen.showSaveQuestionDialog) {
                showSaveQuestionDialog(false);
            } else {
                checkMandatoryFields(false);
            }
        } else {
            //if form should be saved always
            if (screen.saveFormAlways) {
                // With saveFormAlways, an unchanged form still follows the save path.
                if (screen.showSaveQuestionDialog) {
                    showSaveQuestionDialog(false);
                } else {
                    checkMandatoryFields(false);
                }

            } else {

                //we need to check if some default value has been set in form because if so we are going to show dialog
                boolean isValueFromDefaultSet = checkIfDefaultValueSet();
                // Values filled from defaults count as data worth saving, so the user is asked
                // with a message about default values.
                if (isValueFromDefaultSet) {
                    showSaveQuestionDialog(false, screen.getString(R.string.save_form_with_default_values));
                } else {
                    // Nothing changed and no defaults were set, so the screen is closed with null
                    // instead of the items.
                    screen.closeFormScreen(null);
                }
            }

        }
    }


    /**
     * Returns true as soon as one item reports that a default value was set; a null item list
     * gives false.
     */
    private boolean checkIfDefaultValueSet() {
        boolean result = false;

        if (formItems != null) {
            for (int i = 0; i < formItems.size(); i++) {
                if (formItems.get(i).isDefaultValueSet()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


    private void checkMandatoryFields(boolean isEmergencyForm) {
        SimpleFormItem emptyMandatoryItem = null;
		int emptyMandatoryItemId = -1;
        if (formItems != null) {
            for (int i = 0; i < formItems.size(); i++) {
                // An item is treated as empty when it is mandatory, visible, and either has an
                // empty value or has "0" while offering more than one list value. For example, "0"
                // with three options is empty, while "0" with one option passes. Only the first
                // such item is reported.
                if ((formItems.get(i).isMandatory()) &&
                        (formItems.get(i).isVisible()) &&
                        (formItems.get(i).getValue().equals("") ||
                                (formItems.get(i).getValue().equals("0") && formItems.get(i).getSloValues() != null && formItems.get(i).getSloValues().size() > 1))) {
                    emptyMandatoryItem = formItems.get(i);
					emptyMandatoryItemId = i;
                    break;
                }
            }
        }

        if (emptyMandatoryItem != null) {
            //set focus on empty mandatory field
			setFocusOnField(emptyMandatoryItemId);
            
			// The " (*)" marker is stripped from the label before it is shown in the message.
			showInfoMandatoryDialog(emptyMandatoryItem.getLabel().replace(" (*)", ""), isEmergencyForm);
        } else {
            //form is correct, close smple form screen
            screen.closeFormScreen(formItems);
        }
    }

    private void showSaveQuestionDialog(boolean isEmergencyForm) {
        showSaveQuestionDialog(isEmergencyForm, screen.getString(R.string.message_data_changed));
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch; the user must pick yes or no.
     */
    private void showSaveQuestionDialog(final boolean isEmergencyForm, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(screen);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(screen.getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Yes goes on to validation with the same emergency flag, so an emergency
                        // form gets the emergency error text.
                        checkMandatoryFields(isEmergencyForm);
                    }
                })
                .setNegativeButton(screen.getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // No sets the screen's flag that the user declined to save, then closes
                        // the screen with null.
                        screen.userDoNotWantSaveData = true;
                        screen.closeFormScreen(null);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    private void showInfoMandatoryDialog(String fieldLabel, boolean isEmergencyForm) {

        String info;

        // The emergency variant uses a general message without the field name.
        if (isEmergencyForm) {
            info = screen.getString(R.string.message_emergency_form_filled_incorrectly);
        } else {
            // The [FIELD] placeholder in the resource text is replaced with the field label.
            info = screen.getString(R.string.message_mandatory_field_empty).replace("[FIELD]", fieldLabel);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(screen);
        builder.setMessage(info)
                .setCancelable(false)
                .setPositiveButton(screen.getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Must be called before createForm for the visit to reach the builder task and the items.
     */
    public void setVisitId(int visitId) {
        this.visitId = visitId;
    }

    /**
     * Null until formReady has run.
     */
    public Vector<SimpleFormItem> getFormItems() {
        return formItems;
    }

    /**
     * Resolves field numbers against the outer adapter's formItems; table lookups and table
     * observers throw UnsupportedOperationException.
     */
    private class VisitFormDataAccess implements FormDataAccess {
        @Override
        public SimpleFormItem getFormFieldById(int fieldId) {
            // Returns the first item with a matching field number, or null when none matches.
            SimpleFormItem result = null;
            for (SimpleFormItem item : formItems) {
                if (fieldId == item.getFieldNum()) {
                    result = item;
                    break;

                }
            }
            return result;
        }

        @Override
        public SimpleFormItem getFormTableField(int row, int position) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void registerObserver(SimpleFormItem observer, int fieldId) {
            // A field number with no matching item is ignored, so no observer is registered.
            SimpleFormItem item = getFormFieldById(fieldId);
            if (item != null) {
                item.registerObserver(observer);
            }
        }

        @Override
        public void registerObserverInTable(SimpleFormItem observer, int row, int rowPosition) {
            throw new UnsupportedOperationException();
        }
    }
}
