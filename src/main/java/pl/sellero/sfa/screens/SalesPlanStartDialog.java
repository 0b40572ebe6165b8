/*
 * Shows a month picker and turns the chosen month into a first-of-month date string. Depending on
 * the mode passed in, it then opens the sales plan list (representative or client) or the DPCF
 * screen. In form mode it starts nothing and only keeps the date for returnSelectedDate. onCreate
 * sets the starting month and, in form mode only, the earliest month allowed. onDateChanged keeps
 * the last accepted month within that limit. Before submit, callers may set the customer id
 * (client list mode), the DPCF buffer (DPCF edit mode) and whether to start the next screen for a
 * result.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.CustomDatePicker;
import pl.sellero.sfa.data.CustomDatePickerListener;
import pl.sellero.sfa.data.MerchandiseList;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class SalesPlanStartDialog extends Dialog implements
		View.OnClickListener, CustomDatePickerListener{

	/**
	 * Mode constants that decide in onClick which screen, if any, is started and which extras it
	 * gets.
	 */
	public static final int SALES_PLAN_START_DIALOG_MODE_FORM = 1;
	public static final int SALES_PLAN_START_DIALOG_MODE_INIT = 2;
	public static final int SALES_PLAN_START_DIALOG_MODE_DPCF = 3;
	public static final int SALES_PLAN_START_DIALOG_MODE_DPCF_EDIT = 4;
	public static final int SALES_PLAN_START_DIALOG_MODE_INIT_KLI = 5;

	/**
	 * Passed as "dpcf_plan_date_mode" only in DPCF edit mode.
	 */
	private int DPCFBuffer;
	
	private Button submit;
	private Button cancel;

	private String customerId;
	
	// TEXT VIEWS
	private TextView currentMonth;

	// MONTH PICKER
	private CustomDatePicker monthPicker;

	private String selectedDate;
	private Activity activity;
	private int operationalMode;
	/**
	 * Months are 0-based, as in Calendar; minMonth and minYear are the earliest month
	 * onDateChanged accepts.
	 */
	private int lastSelectedMonth, lastSelectedYear, minMonth, minYear;

	private String[] monthsNames;

	/**
	 * When true, the next screen is started with startActivityForResult and request code 2 instead
	 * of startActivity.
	 */
	private boolean noticeRequest = false;
	private String startDate;
	

	public SalesPlanStartDialog(Activity activity, int operationalMode, String startDate) {
		super(activity, R.style.sfa_appcompat);
		this.activity = activity;
		this.operationalMode = operationalMode;
		if(this.operationalMode==SALES_PLAN_START_DIALOG_MODE_FORM)
			this.startDate = startDate;
		monthsNames = new String[] {
				this.activity.getString(R.string.month_name_january),
				this.activity.getString(R.string.month_name_february),
				this.activity.getString(R.string.month_name_march),
				this.activity.getString(R.string.month_name_april),
				this.activity.getString(R.string.month_name_may),
				this.activity.getString(R.string.month_name_june),
				this.activity.getString(R.string.month_name_july),
				this.activity.getString(R.string.month_name_august),
				this.activity.getString(R.string.month_name_september),
				this.activity.getString(R.string.month_name_october),
				this.activity.getString(R.string.month_name_november),
				this.activity.getString(R.string.month_name_december) 
				};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sales_plan_start_dialog);

		setTitle(R.string.pick_month_label);

		Window window = this.getWindow(); // Get the Window object from the Dialog
		if (window != null) {

			// Get the LayoutParams
			WindowManager.LayoutParams windowParams = window.getAttributes();
			// The dialog is fixed at 240 dp wide, turned into pixels by the screen density; at
			// density 2.0 it is 480 px.
			int surfaceWidth = (int) (240 * activity.getResources()
					.getDisplayMetrics().density);
			int surfaceHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
			windowParams.width = surfaceWidth;
			windowParams.height = surfaceHeight;
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setAttributes(windowParams); // Apply them modified values
			window.setDimAmount(0.65f);
		}
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.customDatePickerLayout);
		monthPicker = new CustomDatePicker(layout);
		monthPicker.setOnDateChangedListener(this);

		// BUTTONS INITIALISATION
		submit = (Button) findViewById(R.id.sales_plan_start_dialog_select_button);
		cancel = (Button) findViewById(R.id.sales_plan_start_dialog_cancel_button);
		currentMonth = (TextView) findViewById(R.id.salesPlanCurrentlySelectedMonth);

		submit.setOnClickListener(this);
		cancel.setOnClickListener(this);

		
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		minMonth = calendar.get(Calendar.MONTH);
		minYear = calendar.get(Calendar.YEAR);

		// In form mode, a day of month past MerchandiseList's maximum sale day moves the earliest
		// month to the next one; December (11) plus one gives 12, which wraps to January (0) of
		// the next year.
		if(operationalMode == SALES_PLAN_START_DIALOG_MODE_FORM){
			if(day>MerchandiseList.getInstance().getMaximumSaleDay()){
				minMonth+=1;
				if(minMonth>11){
					minMonth=0;
					minYear+=1;
				}
			}
			lastSelectedMonth = minMonth;
			lastSelectedYear = minYear;
		}
		else {
			// Other modes start at the current month, but the minimum drops to month 0 of year 0,
			// so onDateChanged accepts any month.
			lastSelectedMonth = minMonth;
			lastSelectedYear = minYear;
			minMonth=0;
			minYear=0;
		}

		currentMonth.setText(monthsNames[lastSelectedMonth] + " "
				+ lastSelectedYear);
	}

	@Override
	public void onClick(View v) {
		Intent targetIntent = null;
		boolean requestIntent = false;

		if (v == cancel) {
			this.dismiss();
		} else if (v == submit) {

			targetIntent = new Intent(activity, SalesPlanListScreen.class);

			// The 0-based month becomes a two-digit month number: 2 gives 3, then "03", so the
			// date reads year "-03-01".
			int selectedMonthNumber = lastSelectedMonth+1;
			String lastSelectedMonthStr = selectedMonthNumber+"";
			if(selectedMonthNumber<10)
				lastSelectedMonthStr = "0"+selectedMonthNumber;
			
			selectedDate = lastSelectedYear + "-"+lastSelectedMonthStr+"-01"; 
			
			// DEBUG LOGGING
			Bpower2Logs.Companion.i("SELECTED DATE", selectedDate);
			
			this.cancel();
			if(operationalMode==SALES_PLAN_START_DIALOG_MODE_INIT){
				targetIntent.putExtra(SalesPlanListScreen.SALES_PLAN_DATE,
						selectedDate);
				
				targetIntent.putExtra("sales_plan_form_mode",
						SalesPlanFormScreen.SALES_PLAN_FORM_MODE_PH);
				
				// SINGLE_TOP lets a list screen already on top receive the new date in onNewIntent
				// instead of stacking a second list.
				targetIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				requestIntent = true;
			} else if(operationalMode==SALES_PLAN_START_DIALOG_MODE_INIT_KLI){
				targetIntent.putExtra(SalesPlanListScreen.SALES_PLAN_DATE,
						selectedDate);
				
				targetIntent.putExtra("sales_plan_form_mode",
						SalesPlanFormScreen.SALES_PLAN_FORM_MODE_KLI);
				
				targetIntent.putExtra(SalesPlanListScreen.SALES_PLAN_CLIENT_ID,
						customerId);
				
				targetIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				requestIntent = true;
			} else if (operationalMode == SALES_PLAN_START_DIALOG_MODE_DPCF) {
				targetIntent = new Intent(activity,DPCFScreen.class);
				targetIntent.putExtra("dpcf_plan_mode", DPCFScreen.DPCF_MODE_DATE);
				targetIntent.putExtra("dpcf_plan_date", selectedDate);
				requestIntent = true;
				
			} else if (operationalMode == SALES_PLAN_START_DIALOG_MODE_DPCF_EDIT) {
				targetIntent = new Intent(activity,DPCFScreen.class);
				targetIntent.putExtra("dpcf_plan_mode", DPCFScreen.DPCF_MODE_DATE);
				targetIntent.putExtra("dpcf_plan_date", selectedDate);
				targetIntent.putExtra("dpcf_plan_date_mode", DPCFBuffer);
				requestIntent = true;
				// Edit mode also finishes the calling activity after the DPCF intent is built, so
				// the new DPCF screen replaces it.
				activity.finish();
			}
				
			if(requestIntent == true){
				if(noticeRequest==true){
					activity.startActivityForResult(targetIntent,2);					
				} else {
					activity.startActivity(targetIntent);	
				}
			}
			
			this.dismiss();
		}
	}

	public String returnSelectedDate(){
		// Null until submit has been pressed.
		return selectedDate;
	}
	
	public void setDPCFBuffer(int buffer){
		this.DPCFBuffer = buffer;
	}

	public void setCustomerId(String customerId){
		this.customerId = customerId;
	}
	
	@Override
	public void onDateChanged(int month, int year) {
		if (year < minYear){
			monthPicker.setCurrentDate(lastSelectedMonth, lastSelectedYear);
		}
		else if (year == minYear && month < minMonth) {
			monthPicker.setCurrentDate(minMonth, minYear);
			lastSelectedMonth = minMonth;
			lastSelectedYear = minYear;
			
		} else {
			lastSelectedMonth = month;
			lastSelectedYear = year;

		}
		currentMonth.setText(monthsNames[lastSelectedMonth] + " "
				+ lastSelectedYear);
	}
	
	public void setNoticeRequest(boolean status){
		this.noticeRequest = status;
	}
}
