/*
 * Dialog for picking a date range with two date pickers and, optionally, a spinner of named
 * choices. The constructor lays out the views, fills the spinner and presets the range to the last
 * month ending today. Callers attach listeners to the buttons from getSubmitButton and
 * getCancelButton, then read the range as formatted strings: the start at 00:00:00 and the end at
 * 23:59:59, so the whole end day is included.
 */
package pl.sellero.sfa.screens;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class PeriodDialog extends Dialog {

	private DatePicker start;
	private DatePicker end;
	private Button ok;
	private Button cancel;
	private List<String[]> spinnerData;
	private Spinner spinner;

	public PeriodDialog(Context context) {
		this(context, false, null,context.getString(R.string.new_customers_list_dialog_label));
	}

	public PeriodDialog(Context context, boolean spinnerActive, List<String[]> spinnerData,
			String title) {
		super(context);
		setContentView(R.layout.period_dialog);

		// set dynamic dimensions
		final WindowManager.LayoutParams attr = getWindow().getAttributes();
		// Converts a fixed width of 265 density-independent pixels to pixels, e.g. 530 px at
		// density 2.0.
		attr.width = (int) (265 * context.getResources().getDisplayMetrics().density);
		getWindow().setAttributes(attr);

		start = ((DatePicker) findViewById(R.id.periodDialogStart));
		end = ((DatePicker) findViewById(R.id.periodDialogEnd));
		ok = ((Button) findViewById(R.id.period_dialog_submit));
		cancel = ((Button) findViewById(R.id.period_dialog_cancel));

		if (spinnerActive) {
			this.spinnerData = spinnerData;
			// Each row is an id/label pair: index 1 is shown in the spinner, and index 0 is what
			// getSpinnerSelectedItem returns for the same position.
			String[] spinnerDataNames = new String[spinnerData.size()];
			for (int i = 0; i < spinnerData.size(); i++) {
				spinnerDataNames[i] = spinnerData.get(i)[1];
			}
			spinner = (Spinner) findViewById(R.id.peried_dialog_spinner);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_spinner_item, spinnerDataNames);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);

			spinner.setVisibility(View.VISIBLE);
			findViewById(R.id.spinner_label).setVisibility(View.VISIBLE);
		}
		
		setTitle(title);
		setCancelable(false);
		Calendar todayC = Calendar.getInstance();
		end.updateDate(todayC.get(Calendar.YEAR), todayC.get(Calendar.MONTH), todayC.get(Calendar.DAY_OF_MONTH));
		// Start goes one month back on the same day, clamped to that month's length: on 31 March
		// the previous month has 28 days in a common year, so start becomes 28 February.
		if(todayC.get(Calendar.MONTH) > 0){
			Calendar maxDayC = Calendar.getInstance();
			// Setting day 1 keeps this date valid, so getActualMaximum reports the length of the
			// previous month itself.
			maxDayC.set(todayC.get(Calendar.YEAR), todayC.get(Calendar.MONTH) - 1, 1);
			int maxDay = maxDayC.getActualMaximum(Calendar.DAY_OF_MONTH);
			if(todayC.get(Calendar.DAY_OF_MONTH) <= maxDay)
				start.updateDate(todayC.get(Calendar.YEAR), todayC.get(Calendar.MONTH) - 1, todayC.get(Calendar.DAY_OF_MONTH));
			else
				start.updateDate(todayC.get(Calendar.YEAR), todayC.get(Calendar.MONTH) - 1, maxDay);
		}else{
			// In January the previous month is December of the last year, which has 31 days, so no
			// clamping is needed.
			start.updateDate(todayC.get(Calendar.YEAR) - 1, 11, todayC.get(Calendar.DAY_OF_MONTH));
		}
	}

	public String getStartDateAsString() {
		return getStartDateAsString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	}

	public String getStartDateAsString(SimpleDateFormat sdf) {
		Calendar c = Calendar.getInstance();
		c.set(start.getYear(), start.getMonth(), start.getDayOfMonth(), 0, 0, 0);
		String startDate = sdf.format(c.getTime());
		Bpower2Logs.Companion.i("Start date", startDate);
		return startDate;
	}

	public String getEndDateAsString() {
		return getEndDateAsString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	}

	public String getEndDateAsString(SimpleDateFormat sdf) {
		Calendar c = Calendar.getInstance();
		c.set(end.getYear(), end.getMonth(), end.getDayOfMonth(), 23, 59, 59);
		String endDate = sdf.format(c.getTime());
		Bpower2Logs.Companion.i("End date", endDate);
		return endDate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public Button getSubmitButton() {
		return ok;
	}

	public Button getCancelButton() {
		return cancel;
	}

	public String getSpinnerSelectedItem() {
		// Returns null when the dialog was built without the spinner, because spinnerData is then
		// never set.
		return spinnerData != null ? spinnerData.get(spinner.getSelectedItemPosition())[0] : null;
	}

}
