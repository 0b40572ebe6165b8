/*
 * Recolors the selection divider lines of a DatePicker's day, month and year spinners with the
 * app's primaryDark color. colorizeDatePicker finds the framework's internal NumberPicker views by
 * id name. setDividerColor then replaces each picker's private divider drawable by reflection and
 * invalidates the picker so it redraws. Failures are logged rather than thrown.
 */
package pl.sellero.sfa.system;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

import pl.sellero.sfa.R;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class DatePickerStyler {

    public static void colorizeDatePicker(DatePicker datePicker) {
        Resources systemResources = Resources.getSystem();
        // These ids belong to the android package, so they are resolved by name from system
        // resources instead of from R. A picker that cannot be found arrives as null and is
        // skipped.
        int dayId = systemResources.getIdentifier("day", "id", "android");
        int monthId = systemResources.getIdentifier("month", "id", "android");
        int yearId = systemResources.getIdentifier("year", "id", "android");
        NumberPicker mDaySpinner = datePicker.findViewById(dayId);
        NumberPicker monthSpinner = datePicker.findViewById(monthId);
        NumberPicker yearSpinner = datePicker.findViewById(yearId);
        DatePickerStyler.setDividerColor(mDaySpinner);
        DatePickerStyler.setDividerColor(monthSpinner);
        DatePickerStyler.setDividerColor(yearSpinner);

    }

    private static void setDividerColor(NumberPicker picker) {
        if (picker == null) {
            return;
        }

        final int count = picker.getChildCount();
        // The loop body does not use i, so the same field is set once per child view. A picker
        // with no children is left unchanged.
        for (int i = 0; i < count; i++) {
            try {

                // Reflection on the private field name: if the runtime NumberPicker class has no
                // such field, NoSuchFieldException is caught and logged.
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(picker.getResources().getColor(R.color.primaryDark)  );
                dividerField.set(picker, colorDrawable);
                picker.invalidate();
            } catch (Exception e) {
                Bpower2Logs.Companion.e("setDividerColor", e.getMessage());
            }
        }
    }
}
