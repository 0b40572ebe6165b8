/*
 * Date picker dialog that keeps a fixed title. onDateChanged calls setTitle with the stored title
 * right after the superclass handles the change, so a title set through setPermanentTitle is put
 * back after every date change.
 */
package pl.sellero.sfa.data;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class TitledDatePicker extends DatePickerDialog {
    private CharSequence title;

    public TitledDatePicker(
            Context context,
            OnDateSetListener listener,
            int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }

    public void setPermanentTitle(CharSequence title) {
        this.title = title;
        this.setTitle(title);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        setTitle(title);
    }
}
