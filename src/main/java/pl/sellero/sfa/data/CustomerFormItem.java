/*
 * Models one customer card field: its type code, label, dictionary rows, length limits, flags,
 * current value and the value it had when loaded. buildView creates the Android widget that
 * matches the type code and registers this object as the widget's listener. The spinner, checkbox,
 * text-change, date, time and date-time callbacks write the new value back and, except for the
 * date and time pickers, recompute isValueChanged against originalValue. setValue sets both the
 * value and that baseline. buildView must run before any date or time callback, because those
 * callbacks cast the stored formView to Button.
 */
package pl.sellero.sfa.data;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.screens.DateTimeDialog;
import pl.sellero.sfa.system.DatePickerStyler;

public class CustomerFormItem implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        TextWatcher, DatePickerDialog.OnDateSetListener, DateTimeDialog.DateTimeDialogListener,
        TimePickerDialog.OnTimeSetListener {
    private static final String TAG = "CustomerFormItem";
    /**
     * Codes 1, 6, 18, 19 and 99 are all dictionary-backed and are rendered by the same spinner
     * branch in buildView.
     */
    public static final int TYPE_SLOWNIK = 1;
    public static final int TYPE_INTEGER = 2;
    public static final int TYPE_BOOL = 3;
    public static final int TYPE_TEXT = 4;
    public static final int TYPE_DATE_TIME = 5;
    public static final int TYPE_REJON = 6;
    public static final int TYPE_DATE = 7;
    public static final int TYPE_TIME = 8;
    public static final int TYPE_DEC = 9;
    public static final int TYPE_LONG_TEXT = 15;
    public static final int TYPE_CENTRALA = 18;
    public static final int TYPE_PLATNIK = 19;
    public static final int TYPE_SQL_QUERY = 99;
    /**
     * getName appends these suffixes to the label. A read-only field gets NOT_EDITABLE_INDICATOR
     * even when it is also mandatory.
     */
    public static final String NOT_EDITABLE_INDICATOR = " (-)";
    public static final String MANDATORY_INDICATOR = " (*)";

    private View formView = null;

    private String ccId = "";
    private String uipBdNr = "";
    private String name = "";
    private int type = 0;
    private String value = "";
    /**
     * Baseline for isValueChanged. Only setValue resets it; the widget callbacks never do.
     */
    private String originalValue = "";
    /**
     * Each row is {code, label}. buildView may insert a row at index 0.
     */
    private Vector<String[]> sloValues;
    private Vector<String[]> whereClause;
    private boolean isEditable = false;
    private boolean isValueChanged = false;
    private boolean isMandatory = false;
    private boolean isVisible = true;
    private boolean isActive = true;
    /**
     * len1 is the maximum text length, or the integer-digit count when len2 is set. len2 is the
     * number of decimal digits, and 0 means no decimal filter.
     */
    private int len1 = 0;
    private int len2 = 0;
    /**
     * When true, a read-only dictionary field is shown as a disabled spinner instead of a disabled
     * text box.
     */
    private boolean showDisabledCombobox = false;
    private String tableName;
    private String fieldName;

    private ContactActionListener contactActionListener = null;

    @Override
    public String toString() {
        return "CustomerFormItem(formView=" + formView + ", ccId=" + ccId + ", uipBdNr=" + getUipBdNr() +
                ", name=" + getName() + ", type=" + getType() + ", value=" + getValue() + ", originalValue=" +
                getOriginalValue() + ", sloValues=" + getSloValues() + ", isEditable=" + isEditable() +
                ", isValueChanged=" + isValueChanged() + ", isMandatory=" + isMandatory() + ", isVisible=" +
                isVisible() + ", isActive=" + isActive() + ", len1=" + getLen1() + ", len2=" + getLen2() +
                ", showDisabledCombobox=" + showDisabledCombobox + ", tableName=" + getTableName() +
                ", fieldName=" + getFieldName() + ", whereClause=" + getWhereClause() +
                ", contactActionListener=" + contactActionListener + ")";
    }

    public CustomerFormItem() {

    }

    /**
     * Copies the field metadata, value and flags. len1, len2, showDisabledCombobox, the contact
     * listener and the view are not copied and keep their defaults. sloValues and whereClause
     * refer to the same Vector objects as the source, so a row inserted by buildView on either
     * item is seen by both.
     */
    public CustomerFormItem(CustomerFormItem si) {
        ccId = si.ccId;
        fieldName = si.fieldName;
        isEditable = si.isEditable;
        isMandatory = si.isMandatory;
        isValueChanged = si.isValueChanged;
        isVisible = si.isVisible;
        name = si.name;
        originalValue = si.originalValue;
        sloValues = si.sloValues;
        tableName = si.tableName;
        type = si.type;
        uipBdNr = si.uipBdNr;
        value = si.value;
        whereClause = si.whereClause;
        isActive = si.isActive;
    }

    public View buildView(final Activity act) {
        // A new view is built on every call, so the check below always passes.
        formView = null;

        if (formView == null) {
            switch (type) {
                case TYPE_SQL_QUERY:
                case TYPE_REJON:
                case TYPE_CENTRALA:
                case TYPE_PLATNIK:
                case TYPE_SLOWNIK: {
                    // Spinner labels come from column 1, and the selected row is the one whose
                    // code (column 0) equals value. For example, rows {"A","Alpha"},{"B","Beta"}
                    // with value "B" give selectPos 1.
                    if (sloValues != null && (isEditable || showDisabledCombobox)) {
                        Vector<String> auxVec = new Vector<>();
                        int selectPos = -1;
                        for (int j = 0; j < sloValues.size(); j++) {
                            auxVec.add(sloValues.get(j)[1]);
                            if (value.equals(sloValues.get(j)[0])) {
                                selectPos = j;
                            }
                        }
                        // When value matches no code, a row {value, no-value label} is inserted at
                        // index 0 of both sloValues and the label list. The spinner's default
                        // first item then keeps the current value, and the two lists keep the same
                        // indexes, which onItemSelected relies on. On a later buildView the value
                        // matches that row, so it is not inserted a second time.
                        if (selectPos == -1) {
                            String[] noValue = new String[] { value, act.getString(R.string.no_value_label) };
                            sloValues.insertElementAt(noValue, 0);
                            auxVec.insertElementAt(sloValues.get(0)[1], 0);
                        }
                        Spinner spin = new Spinner(act);
                        spin.setOnItemSelectedListener(this);
                        ArrayAdapter<String> aspin = new ArrayAdapter<String>(act,
                                android.R.layout.simple_spinner_item, android.R.id.text1, auxVec);
                        aspin.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
                        spin.setAdapter(aspin);
                        if (selectPos > -1) {
                            spin.setSelection(selectPos);
                        }
                        if (!isEditable) {
                            spin.setEnabled(false);
                        }
                        formView = spin;
                    } else {
                        // A read-only field without a spinner shows the label of the matching
                        // code, or the raw code when no row matches.
                        if (sloValues != null) {
                            String content = value;
                            for (int j = 0; j < sloValues.size(); j++) {
                                if (value.equals(sloValues.get(j)[0])) {
                                    content = sloValues.get(j)[1];
                                    break;
                                }
                            }
                            EditText eview = new EditText(act);
                            eview.setText(content);
                            eview.setTextColor(SFARuntime.getInstance().getAppContext().getResources()
                                    .getColor(R.color.BLACK));
                            eview.setEnabled(false);
                            formView = eview;
                        } else {
                            EditText eview = new EditText(act);
                            eview.setText(value);
                            eview.setTextColor(SFARuntime.getInstance().getAppContext().getResources()
                                    .getColor(R.color.BLACK));
                            eview.setEnabled(false);
                            formView = eview;
                        }
                    }
                    break;
                }
                case TYPE_BOOL: {
                    CheckBox cbox = new CheckBox(act);
                    // Only "1" counts as checked. The listener is attached after setChecked, so
                    // setting the initial state does not fire onCheckedChanged.
                    if (value.equals("1")) {
                        cbox.setChecked(true);
                    } else {
                        cbox.setChecked(false);
                    }
                    if (!isEditable) {
                        cbox.setEnabled(false);
                    }
                    cbox.setOnCheckedChangeListener(this);
                    formView = cbox;
                    break;
                }
                case TYPE_TEXT:
                case TYPE_DEC:
                case TYPE_INTEGER:
                case TYPE_LONG_TEXT:
                    formView = getInputTextField(act);
                    break;
                case TYPE_TIME: {
                    final Button btn = new Button(act);
                    final android.app.TimePickerDialog.OnTimeSetListener parent = this;
                    if (value == null) {
                        value = "";
                    }
                    btn.setText(value);
                    btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int[] date;
                            // An existing value is expected in "H:M" form, and parseTime splits
                            // it. Without a value the picker opens at the current hour and minute,
                            // in 24-hour mode.
                            if (value != null && value.length() > 0) {
                                date = parseTime(value);
                            } else {
                                Calendar now = Calendar.getInstance();
                                date = new int[] { now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE) };
                            }
                            new TimePickerDialog(act, parent, date[0], date[1], true).show();
                        }
                    });
                    if (!isEditable) {
                        btn.setEnabled(false);
                    }
                    formView = btn;
                    break;
                }
                case TYPE_DATE: {

                    // Only the first 10 characters of the trimmed value are kept. This removes
                    // anything after a 10-character date text.
                    if (value.trim().length() > 10) {
                        value = value.trim().substring(0, 10);
                    }

                    // "now" or "now+N" means today, optionally shifted by N days
                    if (value.startsWith("now")) {
                        Calendar cal = Calendar.getInstance();

                        // A plus sign has to follow "now" for a shift to apply. For example,
                        // "now+3" gives plp 3 and daysToAdd 3, so 3 × 86400000 ms are added. Text
                        // that cannot be parsed after the plus sign is ignored, which leaves
                        // today's date.
                        int plp = value.indexOf("+");
                        if (plp > 0) {
                            try {
                                int daysToAdd = Integer.parseInt(value.substring(plp + 1).trim());
                                cal.setTimeInMillis(cal.getTimeInMillis() + (86400000L * daysToAdd));
                            } catch (Exception ex) {
                            }
                        }
                        // Calendar months are zero-based, hence the + 1 before formatting.
                        value = SimpleFormItem.fromDateToString(cal.get(Calendar.YEAR),
                                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                    }
                    final Button btn = new Button(act);
                    btn.setText(value);
                    btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    btn.setOnClickListener(view -> {
                        int[] date = SimpleFormItem.fromStringToDate(value);
                        Dialog dlg = new DatePickerDialog(act, CustomerFormItem.this, date[0], date[1],
                                date[2]);
                        // Before Lollipop the dialog window background is made transparent. The
                        // picker is then shown without its calendar view and restyled.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }

                        ((DatePickerDialog) dlg).getDatePicker().setCalendarViewShown(false);
                        DatePickerStyler.colorizeDatePicker(((DatePickerDialog) dlg).getDatePicker());
                        dlg.show();
                    });
                    if (!isEditable) {
                        btn.setEnabled(false);
                    }
                    formView = btn;
                    break;
                }
                case TYPE_DATE_TIME: {
                    final Button btn = new Button(act);
                    // The listener reference is captured here because, inside the anonymous click
                    // class, "this" would mean the click listener.
                    final DateTimeDialog.DateTimeDialogListener dtd = this;
                    if (value == null) {
                        value = "";
                    }
                    btn.setText(value);

                    btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int[] date;
                            if (value != null && value.length() > 0) {
                                date = SimpleFormItem.fromStringToDateTime(value);
                            } else {
                                Calendar now = Calendar.getInstance();
                                // Default picker values for an empty field: the current date and
                                // time, with Calendar's zero-based month.
                                date = new int[] { now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                                        now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                                        now.get(Calendar.MINUTE) };
                            }
                            new DateTimeDialog(act, dtd, date[0], date[1], date[2], date[3], date[4])
                                    .show();
                        }
                    });
                    if (!isEditable) {
                        btn.setEnabled(false);
                    }
                    formView = btn;
                    break;
                }
            }
        }
        return formView;
    }

    private EditText getInputTextField(Activity activity) {
        // Copying is allowed when fieldName appears in the comma-separated registry list
        // "customer_card_copy_value_when_readonly_field_name". An empty registry value yields only
        // an empty entry.
        boolean copyWhenReadonly = Arrays
                .asList(SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_copy_value_when_readonly_field_name", "")
                        .split(","))
                .contains(fieldName);

        EditText etview = new EditText(activity);
        etview.setOnLongClickListener(getOnLongClickListener(activity, copyWhenReadonly));
        etview.setText(value);
        etview.setTextColor(
                SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
        // Only long text may wrap onto several lines; every other text type stays single-line.
        if (this.type != TYPE_LONG_TEXT) {
            etview.setSingleLine(true);
        }
        // A read-only field that may be copied stays enabled, but it cannot take focus and shows
        // no cursor, so its long-click copy still works. Any other read-only field is disabled.
        if (!isEditable) {
            setTextViewEditable(etview, copyWhenReadonly);
        }

        if (type == TYPE_DEC) {
            etview.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (type == TYPE_DATE) {
            etview.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        } else if (type == TYPE_INTEGER) {
            etview.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        if (len1 > 0) {
            etview.setFilters(new InputFilter[] { new InputFilter.LengthFilter(len1) });
        }
        // setFilters replaces the whole filter array. When len2 > 0 the decimal-digits filter
        // therefore replaces the plain length filter set from len1, and len1 is passed on to it
        // instead.
        if (len2 > 0) {
            etview.setFilters(new InputFilter[] {
                    new SimpleFormItem.DecimalDigitsInputFilter(len1, len2, false) });
        }

        // The watcher is added after setText, so filling in the initial text does not mark the
        // field as changed.
        etview.addTextChangedListener(this);
        return etview;
    }

    public View getCurrentView() {
        return formView;
    }

    public String getName() {
        if (!isEditable) {
            return name + NOT_EDITABLE_INDICATOR;
        }
        if (isMandatory) {
            return name + MANDATORY_INDICATOR;
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCustomerCardFieldId() {
        return ccId;
    }

    public void setCustomerCardFieldId(String fieldId) {
        ccId = fieldId;
    }

    public String getUipBdNr() {
        return uipBdNr;
    }

    public void setUipBdNr(String bdNr) {
        uipBdNr = bdNr;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        originalValue = value;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public Vector<String[]> getSloValues() {
        return sloValues;
    }

    public void setSloValues(Vector<String[]> vs) {
        sloValues = vs;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean val) {
        isEditable = val;
    }

    public boolean isValueChanged() {
        return isValueChanged;
    }

    public void setIsValueChanged(boolean val) {
        isValueChanged = val;
    }

    public boolean isMandatory() {
        // A hidden field never counts as mandatory, whatever its mandatory flag.
        return isMandatory && isVisible;
    }

    public void setMandatory(boolean isMandatory) {
        this.isMandatory = isMandatory;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public void setVisible(boolean val) {
        isVisible = val;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Vector<String[]> getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(Vector<String[]> whereClause) {
        this.whereClause = whereClause;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes sloValues directly, which is valid because buildView builds the spinner
        // labels in the same order, including any inserted row. Selecting the original code again
        // clears the changed flag.
        if (sloValues != null) {
            value = sloValues.get(position)[0];
            if (value.equals(originalValue)) {
                isValueChanged = false;
            } else {
                isValueChanged = true;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The checkbox stores "1" or "0", so a field loaded as "0" returns to unchanged when it is
        // unchecked again.
        if (isChecked) {
            value = "1";
        } else {
            value = "0";
        }
        if (value.equals(originalValue)) {
            isValueChanged = false;
        } else {
            isValueChanged = true;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        value = editable.toString();
        if (value.equals(originalValue)) {
            isValueChanged = false;
        } else {
            isValueChanged = true;
        }
        // A registered contact listener has its button enabled only while the text is non-empty.
        if (contactActionListener != null) {
            contactActionListener.setContactButtonEnable(value.length() > 0);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are zero-based, so 1 is added before formatting. Choosing any date
        // sets the changed flag, even the original one.
        value = SimpleFormItem.fromDateToString(year, monthOfYear + 1, dayOfMonth);
        ((Button) formView).setText(value);
        isValueChanged = true;
    }

    public int getLen1() {
        return len1;
    }

    public void setLen1(int len1) {
        this.len1 = len1;
    }

    public int getLen2() {
        return len2;
    }

    public void setLen2(int len2) {
        this.len2 = len2;
    }

    @Override
    public void valueSet(int year, int month, int day, int hourOfDay, int minute) {
        // The month is passed to the formatter unchanged, and the changed flag is set even when
        // the original date and time are chosen again.
        value = SimpleFormItem.fromDateTimeToString(year, month, day, hourOfDay, minute);
        ((Button) formView).setText(value);
        isValueChanged = true;

    }

    @Override
    public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
        // The picker's hour and minute are formatted into value and shown on the button. The
        // changed flag is set even when the time chosen is the original one.
        value = SimpleFormItem.fromTimeToString(hourOfDay, minute);
        ((Button) formView).setText(value);
        isValueChanged = true;
    }

    public void setShowDisabledCombobox(boolean showDisabledCombobox) {
        this.showDisabledCombobox = showDisabledCombobox;
    }

    public void setContactActionListener(ContactActionListener contactActionListener) {
        this.contactActionListener = contactActionListener;
    }

    private View.OnLongClickListener getOnLongClickListener(Activity activity, boolean copyWhenReadonly) {
        return view -> {
            // Returning true consumes the long click and copies nothing. Otherwise the value is
            // placed on the clipboard as plain text, with the value also used as the clip label.
            if (isNotPossibleToCopyValue(copyWhenReadonly)) {
                return true;
            }

            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(
                    android.content.Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(value, value);
            clipboardManager.setPrimaryClip(clipData);

            Toast.makeText(activity, activity.getString(R.string.copied_text_to_clipboard),
                    Toast.LENGTH_SHORT).show();

            // Returning false lets the widget's default long-click handling run after the copy.
            return false;
        };
    }

    private void setTextViewEditable(EditText etview, boolean copyWhenReadonly) {
        if (copyWhenReadonly) {
            etview.setFocusable(false);
            etview.setCursorVisible(false);
        } else {
            etview.setEnabled(false);
        }
    }

    private boolean isNotPossibleToCopyValue(boolean copyWhenReadonly) {
        // Copying is refused when it is not enabled for this field, or when there is no value to
        // copy.
        return !copyWhenReadonly || value == null || value.isEmpty();
    }

    /**
     * Splits on ":" and parses the hour and minute, so "9:05" gives {9, 5}. Text without a colon
     * throws ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
     */
    private static int[] parseTime(String time) {
        String[] parts = time.trim().split(":");
        return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
    }
}
