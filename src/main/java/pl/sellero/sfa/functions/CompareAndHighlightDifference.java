/*
 * Colours form fields by comparing a field's value with another field of the same form. For every
 * item, each dependency whose open action contains compareAndHighlightDifference(...) names a
 * target field number and three parameters. The compared item's background is then set to the
 * equal or difference colour, or cleared, depending on the mode. execute walks the list given to
 * the constructor, targets are looked up in that same list by field number, and each change is
 * pushed to the screen through FormUtils.updateFormView.
 */
package pl.sellero.sfa.functions;

import android.graphics.Color;

import java.util.List;

import pl.sellero.sfa.data.CompareAndHighLightDifference;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.presentation.newform.FormUtils;

public class CompareAndHighlightDifference {

    private static final String FUNCTION_NAME = "compareAndHighlightDifference";
    private static final String MODE_HIGHLIGHT_ALWAYS = "1";
    private static final String MODE_HIGHLIGHT_IF_FIELDS_EQUALS = "2";
    private static final String MODE_HIGHLIGHT_IF_FIELDS_DIFFERENCE = "3";
    /**
     * This list is both iterated by execute and searched for dependency targets, so a target must
     * belong to the same list.
     */
    private final List<SimpleFormItem> simpleFormItemList;

    public CompareAndHighlightDifference(List<SimpleFormItem> simpleFormItemList) {
        this.simpleFormItemList = simpleFormItemList;
    }

    public void execute() {
        for (SimpleFormItem simpleFormItem : simpleFormItemList) {
            checkFormItem(simpleFormItem);
        }
    }

    private void checkFormItem(SimpleFormItem fieldToCompare) {
        // Items without dependencies are left untouched.
        if (fieldToCompare.getDependantFieldsList() == null) {
            return;
        }
        // Actions without the function name are skipped. An unparsable action or a missing target
        // field is skipped as well, so later dependencies of this field are still processed.
        for (SfiDependency sfiDependency : fieldToCompare.getDependantFieldsList()) {
            if (!sfiDependency.actionOnOpen.contains(FUNCTION_NAME)) {
                continue;
            }
            CompareAndHighLightDifference compareObject = getCompareAndHighLightDifference(sfiDependency.actionOnOpen);
            if(compareObject == null) {
                continue;
            }

            SimpleFormItem simpleFormItem = getSimpleFormItemByFieldNum(sfiDependency.dependentFieldId);

            if(simpleFormItem == null) {
                continue;
            }

            updateFieldBackgroundColor(compareObject, fieldToCompare, simpleFormItem);
        }
    }

    /**
     * Values are compared with equals, so the compared item's value must be non-null. Example:
     * with mode "2" and values "5" and "5", the equal colour is applied. If the values differ, the
     * background resource is reset to 0, which removes any earlier highlight. Color.parseColor
     * throws IllegalArgumentException for a colour string it does not recognise.
     */
    private void updateFieldBackgroundColor(CompareAndHighLightDifference compareObject, SimpleFormItem fieldToCompare, SimpleFormItem simpleFormItem) {
        boolean fieldsMatches = fieldToCompare.getValue().equals(simpleFormItem.getValue());
        String selectedColor = fieldsMatches ? compareObject.getColorEqual() : compareObject.getColorDifference();

        if(shouldHighlight(compareObject.getMode(), fieldsMatches)) {
            fieldToCompare.getFormView().setBackgroundColor(Color.parseColor(selectedColor));
        } else {
            fieldToCompare.getFormView().setBackgroundResource(0);
        }
        FormUtils.updateFormView(fieldToCompare);
    }

    /**
     * Returns the first item with that field number, or null if there is none.
     */
    private SimpleFormItem getSimpleFormItemByFieldNum(int fieldId) {
        return simpleFormItemList.stream()
                .filter(simpleFormItem -> simpleFormItem.getFieldNum() == fieldId)
                .findFirst()
                .orElse(null);

    }

    /**
     * Takes the text between the first "(" and the first ")" and splits it on commas. Exactly
     * three trimmed parts are required. Example: "compareAndHighlightDifference(2, #00FF00,
     * #FF0000)" gives "2", "#00FF00" and "#FF0000". A comma inside a parameter changes the count
     * and makes the method return null.
     */
    private CompareAndHighLightDifference getCompareAndHighLightDifference(String action) {
        if (action.contains("(") && action.contains(")")) {

            String actionParamsString = action.substring(
                    action.indexOf("(") + 1,
                    action.indexOf(")")
            );

            String[] actionParams = actionParamsString.split(",");

            if(actionParams.length != 3) {
                return null;
            }

            return new CompareAndHighLightDifference(actionParams[0].trim(), actionParams[1].trim(),
                    actionParams[2].trim());
        }
        return null;
    }

    /**
     * Any mode other than "2" or "3" highlights unconditionally, the same as "1".
     */
    private boolean shouldHighlight(String mode, boolean fieldsMatches) {
        switch (mode) {
            case MODE_HIGHLIGHT_ALWAYS:
                return true;
            case MODE_HIGHLIGHT_IF_FIELDS_EQUALS:
                return fieldsMatches;
            case MODE_HIGHLIGHT_IF_FIELDS_DIFFERENCE:
                return !fieldsMatches;
            default:
                return true;
        }
    }
}
