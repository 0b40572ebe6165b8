/*
 * Represents one filter condition on a customer card field: the field id (ccId), an operator index
 * and a comparison value. It can also test a candidate value against that condition. Picking a
 * field through setCcId copies that field's form item from the customers list and derives the
 * filter kind: text for text, long text, date and time fields, and number for every other field.
 * The operator is stored as an index into filterTextOperators, which has seven entries.
 * getOperatorIdPosition and setOperatorId shift it by one for number filters, so that it matches
 * the six-entry filterNumberOperators list. isValueFulFilCondition reads the stored operator and
 * value and returns the outcome of the test.
 */
package pl.sellero.sfa.data;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class CustomerFilterItem {

    private static final String TAG = "CustomerFilterItem";
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_NUMBER = 1;

    public static final String VALUE = "value";
    public static final String OPERATOR = "operator";
    public static final String NAME = "name";

    /**
     * Element 0 is a localized template operator, and text filters use it as a case-insensitive
     * "contains" test. The number list is the same list without that element, so number position p
     * equals text index p + 1.
     */
    public static final String[] filterTextOperators = new String[] { SFARuntime.getInstance()
            .getAppContext().getString(R.string.filter_operator_template_name), "=", "<>", ">", ">=", "<",
            "<=" };
    public static final String[] filterNumberOperators = new String[] {
            "=", "<>", ">", ">=", "<", "<=" };
    public static final String[] filterDPCFOperators = new String[] { "=", "<>" };

    private String profileId;
    private int operatorId;
    /**
     * "0" means no field is chosen; setCcId skips the form-item lookup for it.
     */
    private String ccId = "0";
    private String value;
    private String startCcId = "0";
    private int startOperatorId = 0;
    private int type;
    /**
     * Stays null until setCcId receives an id other than "0"; it then holds a copy of the chosen
     * field's form item, loaded with this filter's value.
     */
    private CustomerFormItem valueFormItem = null;
    private boolean isEditable = true;

    public CustomerFilterItem(boolean isEditable) {
        type = TYPE_TEXT;
        operatorId = 0;
        startOperatorId = 0;
        value = "";
        this.isEditable = isEditable;
    }

    /**
     * value is assigned before setCcId because setCcId reads it (boolean fields turn an empty
     * value into "0") and copies it into the form item. operatorId is stored raw, in text-index
     * space, and not through setOperatorId.
     */
    public CustomerFilterItem(String ccId, int operatorId, String value, boolean isEditable) {
        this(isEditable);
        this.value = value;
        this.startCcId = ccId;
        this.startOperatorId = operatorId;
        setCcId(ccId);
        this.operatorId = operatorId;
    }

    /**
     * The trimmed operator text is matched against filterTextOperators, and an unmatched operator
     * keeps index 0. For example, " >= " matches index 4, so for a number field
     * getOperatorIdPosition returns 3, which is ">=" in filterNumberOperators.
     */
    public CustomerFilterItem(String ccId, String operator, String value, boolean isEditable) {
        this(isEditable);
        int opId = 0;
        for (int j = 0; j < filterTextOperators.length; j++) {
            if (filterTextOperators[j].equals(operator.trim())) {
                opId = j;
                break;
            }
        }
        this.value = value;
        this.startCcId = ccId;
        this.startOperatorId = opId;
        setCcId(ccId);
        this.operatorId = opId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getCcId() {
        return ccId;
    }

    /**
     * The form item is a copy made with the copy constructor, so changing its editable flag or
     * value does not alter the shared filter item held by CustomersList. Any exception in the
     * lookup, for example when get(id) finds no entry and the chained call then fails, leads to
     * the fallback below.
     */
    public void setCcId(String id) {
        ccId = id;
        if (!id.equals("0")) {
            try {
                valueFormItem = new CustomerFormItem(
                        CustomersList.getInstance().getFilterItems()
                                .get(id).getFilterFormItem());
                if (isEditable) {
                    valueFormItem.setEditable(true);
                } else {
                    valueFormItem.setEditable(false);
                }
                if (valueFormItem.getType() == CustomerFormItem.TYPE_BOOL) {
                    if (value.isEmpty())
                        value = "0";
                }
                valueFormItem.setValue(value);
                if (valueFormItem != null
                        && (valueFormItem.getType() == CustomerFormItem.TYPE_LONG_TEXT
                                || valueFormItem.getType() == CustomerFormItem.TYPE_DATE
                                || valueFormItem.getType() == CustomerFormItem.TYPE_TEXT
                                || valueFormItem.getType() == CustomerFormItem.TYPE_TIME)) {
                    type = TYPE_TEXT;
                } else {
                    type = TYPE_NUMBER;
                }

            } catch (Exception ex) {

                // Fallback: a read-only text form item with the filter kind set to text, so that
                // the filter can still be shown for an id that could not be resolved.
                valueFormItem = new CustomerFormItem();
                valueFormItem.setType(CustomerFormItem.TYPE_TEXT);
                valueFormItem.setEditable(false);
                type = TYPE_TEXT;
                Bpower2Logs.Companion.i(TAG, "default form item build for ID:" + id);
            }
        }
    }

    public int getOperatorId() {
        return operatorId;
    }

    /**
     * Converts the stored text index into a position in the list shown for this kind of filter.
     * For a number filter holding operatorId 1 ("="), it returns 0.
     */
    public int getOperatorIdPosition() {
        if (type == TYPE_TEXT) {
            return operatorId;
        } else {
            return operatorId - 1;
        }
    }

    /**
     * Inverse of getOperatorIdPosition. Call setType or setCcId first, because the shift depends
     * on the current type.
     */
    public void setOperatorId(int operatorId) {
        if (type == TYPE_TEXT) {
            this.operatorId = operatorId;
        } else {
            this.operatorId = operatorId + 1;
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public CustomerFormItem getValueFormItem() {
        return valueFormItem;
    }

    public String getStartCcId() {
        return startCcId;
    }

    /**
     * Records the start field and start operator and replaces the value, but leaves ccId,
     * operatorId and valueFormItem unchanged.
     */
    public void setStartData(String ccId, int operator, String value) {
        this.startCcId = ccId;
        this.startOperatorId = operator;
        this.value = value;
    }

    public int getStartOperatorId() {
        return startOperatorId;
    }

    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    /**
     * The number branch maps operatorId - 1 onto filterNumberOperators, and the text branch maps
     * operatorId directly onto filterTextOperators. An operator outside the matched range leaves
     * the result false.
     */
    public boolean isValueFulFilCondition(String value) {
        boolean result = false;
        if (type == TYPE_NUMBER) {
            switch (operatorId - 1) {
                case 0:
                    // "=" and "<>" compare strings exactly, so "05" and "5" count as different.
                    if (value.equals(this.value)) {
                        result = true;
                    }
                    break;
                case 1:
                    if (!value.equals(this.value)) {
                        result = true;
                    }
                    break;
                case 2:
                    // If either side is empty the ordering tests return false. Non-empty values
                    // that are not integers make Integer.parseInt throw NumberFormatException.
                    if (value.length() > 0 && this.value.length() > 0) {
                        if (Integer.parseInt(value) > Integer.parseInt(this.value)) {
                            result = true;
                        }
                    }
                    break;
                case 3:
                    if (value.length() > 0 && this.value.length() > 0) {
                        if (Integer.parseInt(value) >= Integer.parseInt(this.value)) {
                            result = true;
                        }
                    }
                    break;
                case 4:
                    if (value.length() > 0 && this.value.length() > 0) {
                        if (Integer.parseInt(value) < Integer.parseInt(this.value)) {
                            result = true;
                        }
                    }
                    break;
                case 5:
                    if (value.length() > 0 && this.value.length() > 0) {
                        if (Integer.parseInt(value) <= Integer.parseInt(this.value)) {
                            result = true;
                        }
                    }
                    break;
            }
        } else {
            // Every text test ignores case. For example, candidate "Warsaw" passes case 0 with
            // filter value "saw", and it passes case 3 against "abc" because it sorts after it.
            switch (operatorId) {
                case 0:
                    if (value.toLowerCase().contains(this.value.toLowerCase())) {
                        result = true;
                    }
                    break;
                case 1:
                    if (value.toLowerCase().equals(this.value.toLowerCase())) {
                        result = true;
                    }
                    break;
                case 2:
                    if (!value.toLowerCase().equals(this.value.toLowerCase())) {
                        result = true;
                    }
                    break;
                case 3:
                    if (value.compareToIgnoreCase(this.value) > 0) {
                        result = true;
                    }
                    break;
                case 4:
                    if (value.compareToIgnoreCase(this.value) >= 0) {
                        result = true;
                    }
                    break;
                case 5:
                    if (value.compareToIgnoreCase(this.value) < 0) {
                        result = true;
                    }
                    break;
                case 6:
                    if (value.compareToIgnoreCase(this.value) <= 0) {
                        result = true;
                    }
                    break;
            }
        }
        return result;
    }
}
