/*
 * Drives a pair of date-range text fields holding dates as yyyy-MM-dd. The constructor fills them
 * with Monday and Sunday of the current week and makes each field open a date picker when clicked.
 * Each field has its own Listener, which knows both fields. After a date is picked, the listener
 * rewrites its field and passes both current texts to the FilterListener registered through the
 * setters.
 */
package pl.sellero.sfa.fragments.wpp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class WppFilterHelper {

    public static final String TAG = "WppFilterHelper";

    public static final int DATE_FROM_ID = R.id.wpp_filter_date_from_picker;
    public static final int DATE_TO_ID = R.id.wpp_filter_date_to_picker;

    public static final int FILTER_BY_STOCK_ID = R.id.wpp_filter_by_stock;

    /**
     * Year as given, month and day zero-padded. Example: 2024, 3, 5 gives "2024-03-05".
     */
    public static final String DATE_FORMAT = "%s-%02d-%02d";


    private TextView from;
    private TextView to;

    private Listener fromListener;
    private Listener toListener;


    public WppFilterHelper(View view, Context ctx) {
        this.from = view.findViewById(DATE_FROM_ID);
        this.to = view.findViewById(DATE_TO_ID);

        this.fromListener = new Listener(this.from, ctx);
        fromListener.setFrom(this.from);
        fromListener.setTo(this.to);

        this.toListener = new Listener(this.to, ctx);
        toListener.setFrom(this.from);
        toListener.setTo(this.to);




        Calendar cal = Calendar.getInstance();

        // Days back to Monday, since Calendar numbers Sunday as 1 and Monday as 2. A Wednesday (4)
        // gives 2, and a Sunday gives 6.
        int dayDiff = cal.get(Calendar.DAY_OF_WEEK) >= 2 ? cal.get(Calendar.DAY_OF_WEEK) - 2 : 6;

        int monthFrom = cal.get(Calendar.MONTH) + 1;
        int monthTo = cal.get(Calendar.MONTH) + 1;
        int yearFrom = cal.get(Calendar.YEAR);
        int yearTo = cal.get(Calendar.YEAR);

        // Example: Wednesday the 3rd gives a range of 1 to 7. Wednesday the 1st gives -1, which is
        // handled below.
        int dayFrom = cal.get(Calendar.DAY_OF_MONTH) - dayDiff;
        int dayTo = cal.get(Calendar.DAY_OF_MONTH) - dayDiff + 6;

        if(dayFrom <= 0) {
            monthFrom -= 1;
            if(monthFrom == 0) {
                yearFrom -= 1;
                monthFrom = 12;
            }

            Calendar prev = (Calendar) cal.clone();
            prev.add(Calendar.MONTH, -1);
            // A non-positive day counts back from the end of the previous month. With a 31-day
            // previous month, -1 becomes 30 and 0 becomes 31.
            dayFrom = prev.getActualMaximum(Calendar.DAY_OF_MONTH) - Math.abs(dayFrom);
        }

        if(dayTo > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            monthTo += 1;
            if(monthTo > 12) {
                monthTo -= 12;
                yearTo += 1;
            }
            // Example: Friday the 29th of a 30-day month gives dayTo 31, which becomes the 1st of
            // the next month.
            dayTo = dayTo - cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        this.from.setText(String.format(DATE_FORMAT, yearFrom, monthFrom, dayFrom));
        this.to.setText(String.format(DATE_FORMAT, yearTo, monthTo, dayTo));

        onDateFromClickListener();
        onDateToClickListener();
    }

    public void onDateFromClickListener() {
        this.from.setOnClickListener((view) -> {
            Log.i(TAG, "onDateFromClickListener: fonclick");
            fromListener.showCalendar();
        });

        // The focus handlers only log. Only clicks open the picker.
        this.from.setOnFocusChangeListener((view, b) -> {
            if(b) {
                Log.i(TAG, "onDateFromClickListener: fONFOCUS");
            }
        });
    }

    public void onDateToClickListener() {
        this.to.setOnClickListener((view) -> {
            Log.i(TAG, "onDateToClickListener: tonclick");
            toListener.showCalendar();
        });

        this.to.setOnFocusChangeListener((view, b) -> {
            if(b) {
                Log.i(TAG, "onDateToClickListener: tonfocus");
            }
        });
    }

    public void setFromChangeListener(FilterListener listener) {
        fromListener.setListener(listener);
    }

    public void setToChangeListener(FilterListener listener) {
        toListener.setListener(listener);
    }

    public interface FilterListener {
        void filter(String from, String to) throws ParseException;
    }

    private static class Listener {
        private TextView target;
        private TextView from;
        private TextView to;
        private Context ctx;

        private FilterListener listener;

        public Listener(TextView target, Context ctx) {
            this.target = target;
            this.ctx = ctx;
        }

        public void showCalendar() {
            // The field text must be year-month-day, or parsing fails. DatePickerDialog uses
            // 0-based months, hence the -1 here and the +1 when writing the choice back.
            String[] dayVals = target.getText().toString().split("-");
            int day = Integer.parseInt(dayVals[2]);
            int month = Integer.parseInt(dayVals[1]) - 1;
            int year = Integer.parseInt(dayVals[0]);

            DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, (view1, year1, month1, dayOfMonth) -> {
                target.setText(String.format(DATE_FORMAT, year1, (month1 + 1), dayOfMonth));

                try {
                    // A FilterListener must be registered before any date is picked, because it is
                    // called without a null check. It always receives both fields, whichever one
                    // changed.
                    listener.filter(from.getText().toString(), to.getText().toString());
                } catch (ParseException e) {
                    Bpower2Logs.Companion.e(TAG, e.getMessage());
                }

            }, year, month, day);

            if (! datePickerDialog.isShowing()) {
                datePickerDialog.show();
            }
        }

        public void setFrom(TextView from) {
            this.from = from;
        }

        public void setTo(TextView to) {
            this.to = to;
        }

        public void setListener(FilterListener listener) {
            this.listener = listener;
        }
    }
}
