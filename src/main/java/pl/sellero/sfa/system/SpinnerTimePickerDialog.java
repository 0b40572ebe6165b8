/*
 * Builds a standard time picker dialog and then, on Lollipop and later, reads the theme's internal
 * timePickerMode attribute by reflection. When that value is 1, the picker's private delegate is
 * replaced with a newly constructed one, and the original hour, minute and 24-hour setting are
 * applied again. Both constructors run the same fixSpinner step after the superclass has built the
 * picker, because the private picker field is only filled then. Any reflection failure leaves the
 * superclass picker in place.
 */
package pl.sellero.sfa.system;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TimePicker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Time picker dialog that swaps in the spinner delegate when the theme asks for mode 1.
 */
public class SpinnerTimePickerDialog extends TimePickerDialog {

    public SpinnerTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute,
                                   boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
        fixSpinner(context, hourOfDay, minute, is24HourView);
    }

    public SpinnerTimePickerDialog(Context context, int theme, OnTimeSetListener callBack, int hourOfDay, int minute,
                                   boolean is24HourView) {
        super(context, theme, callBack, hourOfDay, minute, is24HourView);
        fixSpinner(context, hourOfDay, minute, is24HourView);
    }

    /**
     * Must run after super(...) so that mTimePicker already holds the dialog's picker. The hour,
     * minute and format are passed in again because a newly constructed delegate does not receive
     * the values given to the superclass.
     */
    private void fixSpinner(Context context, int hourOfDay, int minute,
                            boolean is24HourView) {
        // android:timePickerMode spinner and clock began in Lollipop
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Get the theme's android:timePickerMode
                Class<?> styleableClass = Class.forName("com.android.internal.R$styleable");
                // Internal styleable ids are read by reflection. Any failure is logged and the
                // default picker is kept.
                Field timePickerStyleableField = styleableClass.getField("TimePicker");
                int[] timePickerStyleableId = (int[]) timePickerStyleableField.get(null);
                // With a null AttributeSet and timePickerStyle as the default style, the value
                // comes from the current theme's time picker style.
                final TypedArray a = context.obtainStyledAttributes(null, timePickerStyleableId,
                        android.R.attr.timePickerStyle, 0);
                Field timePickerModeStyleableField = styleableClass.getField("TimePicker_timePickerMode");
                int timePickerModeStyleable = timePickerModeStyleableField.getInt(null);
                // If the attribute is absent, the default 2 (clock) is used, so nothing is replaced.
                final int mode = a.getInt(timePickerModeStyleable, 2);
                // The TypedArray is recycled right after its single read, as pooled typed arrays
                // require.
                a.recycle();

                if (mode == 1) {

                    TimePicker timePicker = (TimePicker) findField(TimePickerDialog.class, TimePicker.class, "mTimePicker").get(this);
                    Class<?> delegateClass = Class.forName("android.widget.TimePicker$TimePickerDelegate");
                    Field delegateField = findField(TimePicker.class, delegateClass, "mDelegate");
                    Object delegate = delegateField.get(timePicker);
                    // The delegate class to use is named differently on API 21
                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
                        delegateClass = Class.forName("android.widget.TimePickerSpinnerDelegate");
                    } else {
                        delegateClass = Class.forName("android.widget.TimePickerClockDelegate");
                    }

                    // The replacement happens only when the current delegate is not already of the
                    // target class, so a theme that already produces it is left untouched.
                    if (delegate.getClass() != delegateClass) {

                        // The old delegate is detached and its child views are removed before the
                        // new delegate adds its own views to the same TimePicker.
                        delegateField.set(timePicker, null);
                        timePicker.removeAllViews();
                        Constructor constructor = delegateClass.getConstructor(
                                TimePicker.class, Context.class, AttributeSet.class, int.class, int.class);
                        constructor.setAccessible(true);

                        delegate = constructor.newInstance(timePicker, context, null,
                                android.R.attr.timePickerStyle, 0);
                        delegateField.set(timePicker, delegate);

                        timePicker.setIs24HourView(is24HourView);
                        timePicker.setCurrentHour(hourOfDay);
                        timePicker.setCurrentMinute(minute);
                        // Registers the dialog on the rebuilt picker so that time changes made in
                        // the new delegate still reach the dialog.
                        timePicker.setOnTimeChangedListener(this);

                    }
                }
            }
            catch (Exception e) {
                Log.w("SpinnerTimePickerDialog", "Keeping default time picker", e);
            }
        }
    }

    /**
     * Looks up a field by its expected name first. If that name is absent, it falls back to the
     * first declared field whose type equals fieldClass exactly, so subclasses do not match. It
     * returns null when neither step finds a field, and in fixSpinner that leads to an exception,
     * which the catch there logs.
     */
    private static Field findField(Class objectClass, Class fieldClass, String expectedName) {
        try {
            Field field = objectClass.getDeclaredField(expectedName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) { } // Ignore
        for (Field field : objectClass.getDeclaredFields()) {
            if (field.getType() != fieldClass) continue;
            field.setAccessible(true);
            return field;
        }
        return null;
    }
}
