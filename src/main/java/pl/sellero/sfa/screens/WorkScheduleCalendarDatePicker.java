/*
 * Dialog for picking a month and year that is no earlier than the month of the date passed in, and
 * that turns the pick into a "yyyy-MM-01" string. The constructor fills the shared month-name
 * table and keeps the start date. onCreate builds the picker and sets both the minimum and the
 * initial selection from that date. onDateChanged checks each change against the minimum and
 * updates the label. The submit button formats the last accepted selection into selectedDate,
 * which returnSelectedDate exposes after the dialog closes.
 */
package pl.sellero.sfa.screens;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.CustomDatePicker;
import pl.sellero.sfa.data.CustomDatePickerListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class WorkScheduleCalendarDatePicker extends Dialog implements android.view.View.OnClickListener, CustomDatePickerListener{
	/**
	 * Static and shared by every instance: each construction overwrites all twelve entries with
	 * strings from its own context, indexed by the zero-based Calendar month (0 = January).
	 */
	public static final String[] monthsNames		= new String[12];
	private Context ctx;
	private CustomDatePicker month;
	private Button submit;
	private Button cancel;
	private Date initDate;
	private TextView currentMonth;
	private String selectedDate;
	/**
	 * Last month and year accepted by onDateChanged; the month is zero-based like Calendar.MONTH.
	 */
	private int lastSelectedYear;
	private int lastSelectedMonth;
	/**
	 * Lower bound taken from the start date in onCreate; onDateChanged rejects earlier selections.
	 */
	private int minYear;
	private int minMonth;
	
	
	public WorkScheduleCalendarDatePicker(Context context, Date now) {
		super(context);
		this.ctx = context;
		monthsNames[0]	= this.ctx.getString(R.string.month_name_january);
		monthsNames[1]	= this.ctx.getString(R.string.month_name_february);
		monthsNames[2]	= this.ctx.getString(R.string.month_name_march);
		monthsNames[3]	= this.ctx.getString(R.string.month_name_april);
		monthsNames[4]	= this.ctx.getString(R.string.month_name_may);
		monthsNames[5]	= this.ctx.getString(R.string.month_name_june);
		monthsNames[6]	= this.ctx.getString(R.string.month_name_july);
		monthsNames[7]	= this.ctx.getString(R.string.month_name_august);
		monthsNames[8]	= this.ctx.getString(R.string.month_name_september);
		monthsNames[9]	= this.ctx.getString(R.string.month_name_october);
		monthsNames[10]	= this.ctx.getString(R.string.month_name_november);
		monthsNames[11]	= this.ctx.getString(R.string.month_name_december);
		this.initDate = now;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sales_plan_start_dialog);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 255 density-independent pixels converted to physical pixels, e.g. 255 × 2.0 = 510 at
		// density 2.
		params.width = (int) (255f * ctx.getResources().getDisplayMetrics().density);
		this.setTitle(R.string.pick_month_label);
		LinearLayout parentLinearLayout = (LinearLayout) this.findViewById(R.id.customDatePickerLayout);
		month = new CustomDatePicker(parentLinearLayout);
		month.setOnDateChangedListener(this);
		submit = (Button) this.findViewById(R.id.sales_plan_start_dialog_select_button);
		cancel = (Button) this.findViewById(R.id.sales_plan_start_dialog_cancel_button);
		currentMonth = (TextView) this.findViewById(R.id.salesPlanCurrentlySelectedMonth);
		submit.setOnClickListener(this);
		cancel.setOnClickListener(this);
		Calendar cal = Calendar.getInstance();
		cal.setTime(initDate);
		// Calendar.MONTH is zero-based, so a start date in March gives minMonth 2.
		minMonth = cal.get(Calendar.MONTH);
		minYear = cal.get(Calendar.YEAR);
		lastSelectedMonth  = minMonth;
		lastSelectedYear = minYear;
		month.setCurrentDate(lastSelectedMonth , lastSelectedYear);
		currentMonth.setText(monthsNames[lastSelectedMonth] + " " + lastSelectedYear);
	}
	
	@Override
	public void onClick(View clickedView) {
		if (clickedView == cancel) {
			this.dismiss();
		} else if(clickedView == submit){
			// Turns the zero-based month into the 1-based number used in the string, changing
			// lastSelectedMonth itself; e.g. month 2 becomes 3, is padded to "03" and gives
			// "<year>-03-01".
			lastSelectedMonth = lastSelectedMonth + 1;
			String monthString = lastSelectedMonth + "";
			if (lastSelectedMonth < 10) monthString = "0" + lastSelectedMonth;
			selectedDate = lastSelectedYear + "-" + monthString + "-01";
			// The cancel button path only dismisses, so selectedDate is set only when submit is
			// pressed.
			this.cancel();
			this.dismiss();
		}
	}
	
	/**
	 * Returns null until the submit button has been pressed, since selectedDate is assigned only
	 * there.
	 */
	public String returnSelectedDate(){
		return selectedDate;
	}
	
	/**
	 * Finds the layout's DatePicker and, through reflection, hides the view in a field named
	 * mDayPicker when the picker's runtime class declares one, leaving only month and year.
	 * Reflection errors are logged, and the picker is returned either way.
	 */
	public DatePicker getCustomDatePicker() {
		DatePicker dp = (DatePicker) this.findViewById(R.id.salesPlanStartDialogDatePicker);
		try {
			for (Field f : dp.getClass().getDeclaredFields()) {
				if (f.getName().equals("mDayPicker")) {
					f.setAccessible(true);
					Object dayPicker = new Object();
					dayPicker = f.get(dp);
					((View) dayPicker).setVisibility(View.GONE);
				}

			}
		} catch (SecurityException e) {
			Bpower2Logs.Companion.i("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
			Bpower2Logs.Companion.i("ERROR", e.getMessage());
		} catch (IllegalAccessException e) {
			Bpower2Logs.Companion.i("ERROR", e.getMessage());
		}
		return dp;
	}



	/**
	 * Enforces the minimum: a year before minYear puts the picker back on the previous selection
	 * and leaves that selection unchanged. In minYear, a month before minMonth snaps to the
	 * minimum. Anything else is accepted. E.g. with a minimum of month 4 of year Y, choosing month
	 * 2 of Y resets the picker and the label to month 4 of Y.
	 */
	@Override
	public void onDateChanged(int month, int year) {
		if( year < minYear){
			this.month.setCurrentDate(lastSelectedMonth, lastSelectedYear);
		} else if( year == minYear){
			if( month < minMonth){
				this.month.setCurrentDate(minMonth, minYear);
				this.lastSelectedMonth = minMonth;
				this.lastSelectedYear = minYear;
			} else {
				this.lastSelectedMonth = month;
				this.lastSelectedYear  = year;
			}
		} else {
			this.lastSelectedMonth = month;
			this.lastSelectedYear  = year;
		}
		currentMonth.setText(monthsNames[this.lastSelectedMonth] + " " + this.lastSelectedYear);
		
	}
}
