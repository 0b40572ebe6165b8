/*
 * Month-and-year stepper bound to six views inside a given layout. Four buttons change a
 * zero-based month and a year, and two text views show them. Each click refreshes the texts and
 * reports the new date to the listener. It starts at the device's current month and year. A
 * listener must be set with setOnDateChangedListener before the first click, because onClick calls
 * it without a check.
 */
package pl.sellero.sfa.data;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;

public class CustomDatePicker implements View.OnClickListener {

    private LinearLayout layout;
    private Button monthPlus;
    private TextView monthName;
    private Button monthMinus;
    private Button yearPlus;
    private TextView yearName;
    private Button yearMinus;
    /**
     * Short month names from string resources, indexed 0 (January) to 11 (December). The month
     * field indexes this array.
     */
    private String[] monthNames;
    /**
     * Zero-based month. onClick keeps it in 0..11, and setCurrentDate relies on its callers to do
     * the same.
     */
    private int month;
    private int year;
    private CustomDatePickerListener listener;
    private Resources resources;

    public CustomDatePicker(LinearLayout rootView) {
        layout = rootView;
        resources = SFARuntime.getInstance().getAppContext().getResources();
        monthNames = new String[]{
                resources.getString(R.string.month_name_january_short),
                resources.getString(R.string.month_name_february_short),
                resources.getString(R.string.month_name_march_short),
                resources.getString(R.string.month_name_april_short),
                resources.getString(R.string.month_name_may_short),
                resources.getString(R.string.month_name_june_short),
                resources.getString(R.string.month_name_july_short),
                resources.getString(R.string.month_name_august_short),
                resources.getString(R.string.month_name_september_short),
                resources.getString(R.string.month_name_october_short),
                resources.getString(R.string.month_name_november_short),
                resources.getString(R.string.month_name_december_short)
        };

        monthPlus = (Button) layout.findViewById(R.id.customDatePickerMonthPlus);
        monthName = (TextView) layout.findViewById(R.id.customDatePickerMonthName);
        monthMinus = (Button) layout.findViewById(R.id.customDatePickerMonthMinus);
        yearPlus = (Button) layout.findViewById(R.id.customDatePickerYearPlus);
        yearName = (TextView) layout.findViewById(R.id.customDatePickerYearName);
        yearMinus = (Button) layout.findViewById(R.id.customDatePickerYearMinus);

        String fMonth = new SimpleDateFormat("MM").format(Calendar.getInstance().getTime());
        String fYear = new SimpleDateFormat("yyyy").format(Calendar.getInstance().getTime());

        // "MM" yields 01..12, so March ("03") becomes month 2.
        this.month = Integer.parseInt(fMonth) - 1;
        this.year = Integer.parseInt(fYear);

        yearName.setText(this.year + "");
        monthName.setText(monthNames[this.month]);

        monthPlus.setOnClickListener(this);
        monthMinus.setOnClickListener(this);
        yearPlus.setOnClickListener(this);
        yearMinus.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v == monthPlus) {

            // Wraps forward across the year end: from month 11 (December) the step sets month 0
            // and adds one to year.
            if (this.month + 1 < monthNames.length)
                this.month++;
            else {
                this.month = 0;
                this.year++;
            }
        } else if (v == monthMinus) {

            // Wraps backward: from month 0 (January) it moves to 11 and subtracts one from year.
            if (this.month - 1 > -1)
                this.month--;
            else {
                this.month = monthNames.length - 1;
                this.year--;
            }
        } else if (v == yearPlus) {

            this.year++;
        } else if (v == yearMinus) {

            this.year--;
        }

        this.reloadTexts();
        // The listener receives the zero-based month, unlike getCurrentMonth.
        this.listener.onDateChanged(this.month, this.year);
    }

    /**
     * Returns a one-based month, so December reads as 12.
     */
    public int getCurrentMonth() {
        return this.month + 1;
    }

    public int getCurrentYear() {
        return this.year;
    }

    /**
     * Takes a zero-based month, as stored. A negative month or year leaves that part unchanged.
     * Unlike onClick, it does not notify the listener.
     */
    public void setCurrentDate(int month, int year) {
        if (month > -1)
            this.month = month;

        if (year > -1)
            this.year = year;

        this.reloadTexts();
    }

    public void setOnDateChangedListener(CustomDatePickerListener listener) {
        this.listener = listener;
    }

    private void reloadTexts() {
        monthName.setText(monthNames[this.month]);
        yearName.setText(this.year + "");
    }
}
