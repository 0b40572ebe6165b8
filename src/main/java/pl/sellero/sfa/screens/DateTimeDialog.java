/*
 * Wraps a Dialog holding a date picker and a 24-hour time picker, both set to values given by the
 * caller. The month is one-based on both sides: it is converted to the picker's zero-based month
 * on the way in and back on the way out. Only the set button reports the chosen values, through
 * DateTimeDialogListener.valueSet. Cancel, the back key and a touch outside the dialog all dismiss
 * it without calling the listener.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import pl.sellero.sfa.R;

public class DateTimeDialog implements View.OnClickListener {
	
	private Button setButton;
	private Button cancelButton;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Dialog dialog;
	private DateTimeDialogListener listener;
	
	public DateTimeDialog(Activity context, DateTimeDialogListener listener, int year, int month, int day, int hour, int minutes) {
		this.dialog = new Dialog(context);
		this.dialog.setTitle(R.string.app_name);
		this.listener = listener;
		LayoutInflater myInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = myInflater.inflate(R.layout.simpleformitem_datetime_dialog, (ViewGroup)context.findViewById(R.id.dateTimeDialogRoot));
		this.setButton = (Button) dialogView.findViewById(R.id.dateTimeDialogSetButton);
		this.setButton.setOnClickListener(this);
		this.cancelButton = (Button) dialogView.findViewById(R.id.dateTimeDialogCancelButton);
		this.cancelButton.setOnClickListener(this);
		this.datePicker = (DatePicker) dialogView.findViewById(R.id.dateTimeDialogDatePicker);
		// DatePicker months start at 0, so a month of 3 (March) is stored as 2.
		this.datePicker.updateDate(year, month-1, day);
		this.timePicker = (TimePicker) dialogView.findViewById(R.id.dateTimeDialogTimePicker);
		timePicker.setIs24HourView(true);
		this.timePicker.setCurrentHour(hour);
		this.timePicker.setCurrentMinute(minutes);
		this.dialog.setContentView(dialogView);
		this.dialog.setCancelable(true);
		this.dialog.setCanceledOnTouchOutside(true);
	}
	
	@Override
	public void onClick(View v) {
		// Compares by reference against the two stored buttons; a click from any other view does
		// nothing.
		if(v==cancelButton) {
			this.dialog.dismiss();
		} else if (v==setButton) {
			// Adding one restores the caller's one-based month, so March comes back as 3.
			this.listener.valueSet(this.datePicker.getYear(), this.datePicker.getMonth()+1, this.datePicker.getDayOfMonth(), this.timePicker.getCurrentHour(), this.timePicker.getCurrentMinute());
			this.dialog.dismiss();
		}
	}
	
	public void show() {
		if(this.dialog!=null) {
			this.dialog.show();
		}
	}
	
	public interface DateTimeDialogListener {
		public void valueSet(int year, int month, int day, int hour, int minutes);
	}

}
