/*
 * Shows a month grid for the signed-in rep in which each day carries the number of customers on
 * that day's route, and either opens the day's list or copies the route of a source day onto a
 * tapped day. onCreate reads the mode and start date from the intent and binds the views. onStart
 * runs GetListTask, which fills dayToKlients off the UI thread; its onPostExecute then builds a
 * GridCellAdapter. The adapter encodes every cell as a dash-separated string of day, color, month,
 * year and an optional count, which getView splits again. Jumping to another month through the
 * picker or the reset button restarts the activity with a new DATE extra. In copy mode a tap runs
 * WorkScheduleCopyDataTask, which writes in one transaction and hands its status code to
 * dataSaved.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class WorkScheduleCalendarScreen extends BaseActivity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, DialogInterface.OnCancelListener {

	/**
	 * Log tag for the copy task's exception message; GridCellAdapter declares its own tag that
	 * hides this one inside the adapter.
	 */
	private static final String tag = WorkScheduleCalendarScreen.class.getSimpleName();

	/**
	 * Intent extra holding MODE_SHOW or MODE_COPY; refreshCalendar forwards it so a restarted
	 * screen keeps its mode.
	 */
	public static final String CALENDAR_MODE = "work_schedule_calendar_mode";
	/**
	 * Intent extra with a day in yyyy-MM-dd form: read in onCreate to choose the month and passed
	 * on to WorkScheduleListScreen for the tapped day.
	 */
	public static final String DATE = "date";

	/**
	 * Intent extra with the source day of a copy, in the same yyyy-MM-dd form as the cell tags, so
	 * it can be compared with them as a plain string.
	 */
	public static final String WORK_SCHEDULE_COPY_FROM_DATE = "work_schedule_copy_from_date";
	public static final String TRASA_NAZWA_TABLE_NAME = "TRASA_NAZWA";
	public static final String TRASA_NAZWA_RANGE_ID = "10"; // TRASA_NAZWA ID range in ZAKRES table

	private final DateFormat dateFormatter = new DateFormat();
	/**
	 * Used only for the button label set in onCreate; setGridCellAdapterToDate later replaces that
	 * text with monthNames.
	 */
	private static final String dateTemplate = "MMMM yyyy";

	/**
	 * Status codes of the copy task, mapped to messages in dataSaved; inside this class RESULT_OK
	 * means 0 and hides Activity's constant of the same name, and none of these values is passed
	 * to setResult.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = -1;
	public static final int RESULT_EMPTY_LIST = -2;
	public static final int RESULT_LIMIT_ERROR = -3;
	public static final int RESULT_BLOCKED_ERROR = -4;

	public static final int MODE_SHOW = 0;
	public static final int MODE_COPY = 1;

	/**
	 * Read once in onCreate; it decides whether the copy options are shown, what a day tap does
	 * and which success toast appears.
	 */
	private int mode = MODE_SHOW;
	private GridCellAdapter adapter;
	/**
	 * Holds the shown date; onCreate sets it from the DATE extra and setGridCellAdapterToDate
	 * moves it to the shown month.
	 */
	private Calendar _calendar;
	/**
	 * month is 1-based (1 to 12), unlike Calendar.MONTH; the arrow handler changes month and year
	 * before GetListTask reads them.
	 */
	private int month, year;
	/**
	 * Allocated in the constructor but filled only in onCreate, and indexed with month - 1.
	 */
	private final String[] monthNames;
	private GridView calendarView;
	private Button resetData;
	private ImageView subRepBar;
	private Button currentMonth;
	private ImageView prevMonth;
	private ImageView nextMonth;
	/**
	 * Rebuilt on every adapter rebuild so it opens on the shown month; cancelling it is what
	 * triggers refreshCalendar.
	 */
	private WorkScheduleCalendarDatePicker datePicker;
	/**
	 * Maps day of month (Integer) to customer count (Integer) for the shown month; each
	 * GetListTask replaces it, and a day with no entry counts as 0.
	 */
	private HashMap dayToKlients;

	private Context ctx;

	/**
	 * Reference to this activity, passed to SynchronizationSchedule from GetListTask's
	 * onPostExecute.
	 */
	private Activity screen;
	/**
	 * Stops repeated taps from starting several list screens; onStop clears it.
	 */
	private boolean isWorkScreenStarting;

	private Spinner copyOption;
	/**
	 * Shared by both tasks: each onPreExecute shows it again and each onPostExecute dismisses it.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Stays empty unless copy mode supplies a source day.
	 */
	private String copy_from_work_schedule_date;

	/**
	 * Runs before a context is attached, so month names can't be read from resources yet and are
	 * filled in onCreate.
	 */
	public WorkScheduleCalendarScreen() {
		this.screen = this;
		this.isWorkScreenStarting = false;
		this.monthNames = new String[12];
		this.copy_from_work_schedule_date = "";
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.work_schedule_calendar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.work_schedule_title_bar));

		ctx = this;

		monthNames[0] = getString(R.string.month_name_january);
		monthNames[1] = getString(R.string.month_name_february);
		monthNames[2] = getString(R.string.month_name_march);
		monthNames[3] = getString(R.string.month_name_april);
		monthNames[4] = getString(R.string.month_name_may);
		monthNames[5] = getString(R.string.month_name_june);
		monthNames[6] = getString(R.string.month_name_july);
		monthNames[7] = getString(R.string.month_name_august);
		monthNames[8] = getString(R.string.month_name_september);
		monthNames[9] = getString(R.string.month_name_october);
		monthNames[10] = getString(R.string.month_name_november);
		monthNames[11] = getString(R.string.month_name_december);

		// Without the extra, the screen opens in show mode.
		mode = getIntent().getIntExtra(CALENDAR_MODE, MODE_SHOW);

		// Shown at once so the grid area stays covered until the first GetListTask finishes.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);

		String dateFromIntent = getIntent().getStringExtra(DATE);
		_calendar = Calendar.getInstance(Locale.getDefault());
		if (dateFromIntent != null) {
			System.err.println("dateFromIntent: " + dateFromIntent);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date from_retired_screen = new Date();
			
			// If the extra doesn't parse as yyyy-MM-dd, the exception is swallowed and _calendar
			// keeps the current time, so the screen opens on today's month.
			try {
				 from_retired_screen = df.parse(dateFromIntent);
				_calendar.setTime(from_retired_screen);
			} catch (Exception e) {
			}
		}

		// Converts Calendar's 0-based month to the 1-based month this class keeps, e.g. MONTH 2
		// becomes 3.
		month = _calendar.get(Calendar.MONTH) + 1;
		year = _calendar.get(Calendar.YEAR);
		prevMonth = (ImageView) this.findViewById(R.id.prevMonth);
		prevMonth.setOnClickListener(this);

		// jumps the calendar back to today's month
		resetData = (Button) this.findViewById(R.id.workScheduleResetData);
		// Goes back to today's month by restarting the activity through refreshCalendar rather
		// than by changing month and year in place.
		resetData.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				Date from_retired_screen = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				refreshCalendar(df.format(from_retired_screen));
				
			}
		});
		
		
		currentMonth = (Button) this.findViewById(R.id.currentMonth);		
		currentMonth.setText(DateFormat.format(dateTemplate, _calendar.getTime()));
		nextMonth = (ImageView) this.findViewById(R.id.nextMonth);
		nextMonth.setOnClickListener(this);

		calendarView = (GridView) this.findViewById(R.id.calendar);
	
		// In copy mode the spinner offers two options; the copy task compares the selected item's
		// text with the not-visited string to choose its filter.
		if (mode == MODE_COPY) {
			copy_from_work_schedule_date = getIntent().getStringExtra(WORK_SCHEDULE_COPY_FROM_DATE);

			copyOption = (Spinner) findViewById(R.id.workScheduleCopyOptions);

			List<String> listData = new ArrayList<String>();
			listData.add(getString(R.string.work_schedule_copy_option_all));
			listData.add(getString(R.string.work_schedule_copy_option_not_visited));

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, listData);

			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			copyOption.setAdapter(dataAdapter);
		} else {
			// Hidden in show mode, where copyOption stays null; it is read only by the copy task,
			// which runs only in copy mode.
			LinearLayout copyContainer = (LinearLayout) findViewById(R.id.workScheduleCopyOpt);
			copyContainer.setVisibility(View.GONE);
		}

		subRepBar = (ImageView) this.findViewById(R.id.sub_rep_bar);
	}

	@Override
	protected void onStart() {
		// Runs on every start, including the return from WorkScheduleListScreen, so counts changed
		// there show up in the grid.
		super.onStart();
		drawSubtitleBar();
		// Execute task
		new GetListTask().execute("", "");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clears the guard so a day can be opened again after coming back.
		isWorkScreenStarting = false;
	}

	private void drawSubtitleBar() {
		SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
	}

	//Reset a calendar with gridBox.
	private void setGridCellAdapterToDate(int month, int year) {
		// The day of month is kept but capped at the new month's length: leaving day 31 for a
		// 30-day month gives day 30. The calendar is set to day 1 first so the cap is measured on
		// the target month and the date doesn't roll into the following month.
		int dayOfMonth = _calendar.get(Calendar.DAY_OF_MONTH);
		_calendar.set(year, month - 1, 1);
		_calendar.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, _calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		datePicker = new WorkScheduleCalendarDatePicker(ctx, _calendar.getTime());
		datePicker.setOnCancelListener(this);

		// A new adapter is made for every load because GridCellAdapter builds its cell list once,
		// in its constructor.
		adapter = new GridCellAdapter(getApplicationContext(), R.id.calendar_day_gridcell, month, year);
		// Replaces the locale-formatted label from onCreate with the resource month name.
		currentMonth.setText(monthNames[month - 1] + " " + year);
		
		// Set on every rebuild so the label always opens the picker made just above.
		currentMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				datePicker.show();
			}
		});
		adapter.notifyDataSetChanged();
		calendarView.setAdapter(adapter);
	}

	
	//Calendar action includes detecting next, previous clicking.
	public void onClick(View view) {
		// In KOS mode with no sub-rep selected, the arrows only show a toast and the month doesn't
		// change.
		String repId = SFARuntime.getInstance().getSfaPersistence().getSubRepId(new PresenceHandler());
		if(SFARuntime.getInstance().getSfaPersistence().isKosMode() && repId.length() == 0){
			Toast.makeText(this, getString(R.string.no_selected_sub_rep), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Going back from January (month 1) gives December (12) of the previous year; any other
		// month just decreases.
		if (view == prevMonth) {
			// If Month is January then we've to decrease the year value
			if (this.month <= 1) {
				this.month = 12;
				year--;
			} else {
				this.month--;
			}
			// The task ignores its arguments; it reads the updated month and year fields and
			// rebuilds the grid when it finishes.
			new GetListTask().execute();
		}
		// The test month > 11 holds only for 12, which wraps to January of the next year.
		if (view == nextMonth) {
			// If Month is December then we've to increase the year value
			if (this.month > 11) {
				this.month = 1;
				year++;
			} else {
				this.month++;
			}
			new GetListTask().execute();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only a successful save closes the screen; every other code leaves the calendar open so
	 * another day can be picked. RESULT_ERROR and any unknown code fall through to the generic
	 * failure toast, and the limit error uses a dialog rather than a toast.
	 */
	private void dataSaved(int saved_result) {
		if (saved_result == RESULT_OK) {
			if (mode == MODE_COPY) {
				Toast.makeText(this, R.string.message_work_schedule_copy_ok, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
			}

			finish();
		} else if (saved_result == RESULT_EMPTY_LIST) {
			Toast.makeText(this, R.string.work_schedule_copy_empty_list, Toast.LENGTH_SHORT).show();
		} else if(saved_result == RESULT_LIMIT_ERROR){
			AlertDialog mAlertDialog = DialogFactory.getAlertDialog(ctx,
					getString(R.string.message_id_range_max));
			mAlertDialog.show();
		} else if(saved_result == RESULT_BLOCKED_ERROR){
			Toast.makeText(this, R.string.work_schedule_copy_error_blocked, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	private void showWorkScheduleList(String name) {
		// The flag stays set until onStop, so taps made while the list screen is starting are
		// ignored.
		if (!isWorkScreenStarting) {
			isWorkScreenStarting = true;

			Intent i = new Intent(this, WorkScheduleListScreen.class);
			i.putExtra(DATE, name);
			startActivity(i);
		}
	}

	/**
	 * Takes a 0-based month (0 to 11), unlike the month field. February gets one extra day when
	 * GregorianCalendar rules call the year a leap year, so month 1 returns 29 in a leap year and
	 * 28 otherwise.
	 */
	private int getNumberOfDaysOfMonth(int month, int year) {
		int daysInMonths[] = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		int days = daysInMonths[month];
		GregorianCalendar calendar = new GregorianCalendar(year, month, 1);
		if (calendar.isLeapYear(calendar.get(Calendar.YEAR)) && month == 1) { // February in leap years
			days++;
		}
		return days;
	}

	/**
	 * Turns one month into a flat list of cell strings: seven weekday headers, greyed tail days of
	 * the previous month, the month's own days and greyed days of the next month up to a full row.
	 * Its month and year fields hide the activity's own fields, and it reads the activity's
	 * dayToKlients, mode and copy source day.
	 */
	public class GridCellAdapter extends BaseAdapter implements View.OnClickListener {
		private static final String tag = "GridCellAdapter";
		private final Context _context;

		private final List<String> list;
		/**
		 * Added in the previous-month formula so the last greyed cell lands on that month's final
		 * day.
		 */
		private static final int DAY_OFFSET = 1;
		private final String[] weekdays;
		private final String[] months;
		private int daysInMonth;
		private int currentDayOfMonth;
		private int currentWeekDay;
		private Button gridcell;
		private TextView gridcellText;
		private final int month, year;
		/**
		 * Parses the yyyy-MM-dd tag of a tapped cell.
		 */
		private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

		public GridCellAdapter(Context context, int textViewResourceId, int month, int year) {
			super();
			// Weekday names follow the default locale; each header keeps the first letter
			// upper-cased and the second letter unchanged, and index 0 is Monday.
			SimpleDateFormat format1 = new SimpleDateFormat("EEEE");
			this.weekdays = new String[7];
			// two-letter weekday names starting with Monday (2000-01-03 was a Monday)
			for (int i = 1; i < 8; i++) {
				final GregorianCalendar calendar = new GregorianCalendar(2000, 0, i + 2);
				weekdays[i - 1] = String.valueOf(format1.format(calendar.getTime()).substring(0, 1).toUpperCase() + format1.format(calendar.getTime()).substring(1,2));
			}
			// Two-digit month strings indexed 0 to 11, so cell tags come out zero-padded in
			// yyyy-MM-dd form.
			this.months = new String[] { "01", "02", "03", "04", "05", "06", "07", "08", "09",
					"10", "11", "12" };
			this._context = context;
			this.list = new ArrayList<String>();
			this.month = month;
			this.year = year;
			// Records today's day of month and weekday when the adapter is built.
			final Calendar calendar = Calendar.getInstance();
			setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
			setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
			printMonth(month, year);
		}

		private String getMonthAsString(int i) {
			return months[i];
		}

		private String getWeekDayAsString(int i) {
			return weekdays[i];
		}

		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Fills the grid entries for the given month (1-12) and year.
		 */
		private void printMonth(int mm, int yy) {
			int trailingSpaces = 0;
			int daysInPrevMonth = 0;
			int prevMonth = 0;
			int prevYear = 0;
			int nextMonth = 0;
			int nextYear = 0;

			// printMonth receives a 1-based month; from here on currentMonth is 0-based, as
			// GregorianCalendar and getNumberOfDaysOfMonth expect.
			int currentMonth = mm - 1;

			daysInMonth = getNumberOfDaysOfMonth(currentMonth, yy);

			// Gregorian Calendar : Month value starts from 0-->11
			final GregorianCalendar cal = new GregorianCalendar(yy, currentMonth, 1);

			// December's next month is January of the following year; January's previous month is
			// December of the previous year. In the January branch the day count is taken with yy,
			// which is harmless because December always has 31 days.
			if (currentMonth == 11) {
				prevMonth = currentMonth - 1;
				daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth, yy);
				nextMonth = 0;
				prevYear = yy;
				nextYear = yy + 1;
			} else if (currentMonth == 0) {
				prevMonth = 11;
				prevYear = yy - 1;
				nextYear = yy;
				daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth, yy);
				nextMonth = 1;
			} else {
				prevMonth = currentMonth - 1;
				prevYear = yy;
				nextYear = yy;
				nextMonth = currentMonth + 1;
				daysInPrevMonth = getNumberOfDaysOfMonth(prevMonth, yy);
			}

			// weeks start on Monday, so a month starting on Sunday needs six days before it
			trailingSpaces = cal.get(Calendar.DAY_OF_WEEK) - 2;
			// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so subtracting 2 gives Monday 0,
			// Tuesday 1 and so on; a month starting on Wednesday (4) gets 2 greyed cells before
			// its first day.
			if (trailingSpaces < 0) {
				trailingSpaces = 6;
			}

			// Header cells follow the same dash format as day cells so getView can split every
			// entry the same way; getView shows the first seven as red weekday text.
			list.add(weekdays[0] + "-RED-" + getMonthAsString(currentMonth) + "-" + yy);
			list.add(weekdays[1] + "-RED-" + getMonthAsString(currentMonth) + "-" + yy);
			list.add(weekdays[2] + "-RED-" + getMonthAsString(currentMonth) + "-" + yy);
			list.add(weekdays[3] + "-RED-" + getMonthAsString(currentMonth) + "-" + yy);
			list.add(weekdays[4] + "-RED-" + getMonthAsString(currentMonth) + "-" + yy);
			list.add(weekdays[5] + "-RED-" + getMonthAsString(currentMonth) + "-" + yy);
			list.add(weekdays[6] + "-RED-" + getMonthAsString(currentMonth) + "-" + yy);
						
			// Show PREV month and dates
			for (int i = 0; i < trailingSpaces; i++) {
				list.add(String.valueOf((i + daysInPrevMonth - trailingSpaces + DAY_OFFSET))
						+ "-GREY-" + getMonthAsString(prevMonth) + "-" + prevYear);
			}

			final Calendar calendar = Calendar.getInstance();
			final int markToday = calendar.get(Calendar.MONTH);
			// Stays -1, matching no day, unless the shown month and year are the current ones, in
			// which case today's cell is marked red.
			int blockToRedFrom = -1;
			if (markToday == currentMonth && calendar.get(Calendar.YEAR) == yy) {
				blockToRedFrom = calendar.get(Calendar.DAY_OF_MONTH);
			}

			// Current Month Days
			for (int i = 1; i <= daysInMonth; i++) {
				final int workScheduleCount = getWorkScheduleCount(i);

				// Today is red and every other day is blue when it has customers, black otherwise;
				// the count is added as a fifth part only when it is positive, and getView relies
				// on that.
				if (blockToRedFrom == i) {
					if (workScheduleCount > 0) {
						list.add(String.valueOf(i) + "-RED-" + getMonthAsString(currentMonth) + "-"
								+ yy + "-" + workScheduleCount);
					} else {
						list.add(String.valueOf(i) + "-RED-" + getMonthAsString(currentMonth) + "-"
								+ yy);
					}
				} else {
					if (workScheduleCount > 0) {
						list.add(String.valueOf(i) + "-BLUE-" + getMonthAsString(currentMonth) + "-"
								+ yy + "-" + workScheduleCount);
					} else {
						list.add(String.valueOf(i) + "-BLACK-" + getMonthAsString(currentMonth)
								+ "-" + yy);
					}

				}
			}

			// Leading Month days
			for (int i = 0; i < list.size() % 7; i++) {
				list.add(String.valueOf(i + 1) + "-GREY-" + getMonthAsString(nextMonth) + "-"
						+ nextYear);
			}
		
		}

		/**
		 * The int day is boxed to match the Integer keys from GetListTask. A missing day gives
		 * "null", which fails to parse, and a map not yet loaded throws; both cases return 0.
		 */
		private int getWorkScheduleCount(int day) {
			int workScheduleCount = 0;
			try {
				workScheduleCount = Integer.valueOf(String.valueOf(dayToKlients.get(day)));
			} catch (final Exception e) {
				workScheduleCount = 0;
			}
			return workScheduleCount;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Parts are day (or weekday name), color, two-digit month, year and, for days with
			// customers, the count.
			final String[] day_color = list.get(position).split("-");
			final String theday = day_color[0];
			final String theyear = day_color[3];
			if (convertView == null) {
				final LayoutInflater layoutinflater = (LayoutInflater) (_context)
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = layoutinflater.inflate(R.layout.work_schedule_gridcell, parent, false);
			}

			gridcell = (Button) convertView.findViewById(R.id.calendar_day_gridcell);
			gridcell.setOnClickListener(this);

			gridcellText = (TextView) convertView.findViewById(R.id.num_events_per_day);
			// Reset on every bind because a recycled view may still carry red from an earlier
			// cell.
			gridcellText.setTextColor(Color.BLUE);

			String themonthmm = day_color[2];

			String displaytheday = theday;

			// Days are zero-padded so the tag built below is a full yyyy-MM-dd string, e.g. day 5
			// becomes 05.
			if (theday.length() == 1) {
				displaytheday = "0" + theday;
			}

			// The first seven positions are the weekday header: the button is hidden and the text
			// view shows the name in red.
			if (position < 7) {
				gridcell.setVisibility(View.GONE);
				gridcellText.setText(displaytheday);
				gridcellText.setTextColor(Color.RED);
				gridcellText.setGravity(Gravity.CENTER_HORIZONTAL);

			} else {
				gridcell.setVisibility(View.VISIBLE);
				gridcellText.setText("");
				try {
					// Cells without a count have only four parts, so reading the fifth throws and
					// the text stays empty; today's count is shown in red.
					gridcellText.setText(day_color[4] + " ");
					if (day_color[1].equals("RED")) {
						gridcellText.setTextColor(Color.RED);
					}
				} catch (final Exception e) {
					// entries without a customer count have no fifth part
				}

			}

			// This tag is what onClick parses and what gets passed on to the list screen or the
			// copy task.
			final String computedDay = theyear + "-" + themonthmm + "-" + displaytheday;
			
			gridcell.setText(displaytheday);
			gridcell.setTag(computedDay);

			// printMonth produces only GREY, RED, BLUE and BLACK, each matched here, so a recycled
			// button always gets its color overwritten.
			if (day_color[1].equals("GREY")) {				
				gridcell.setTextColor(Color.LTGRAY);
			}
			if (day_color[1].equals("WHITE")) {
				gridcell.setTextColor(Color.WHITE);
			}
			if (day_color[1].equals("RED")) {
				gridcell.setTextColor(Color.RED);
			}
			if (day_color[1].equals("GREEN")) {				
				gridcell.setTextColor(Color.GREEN);
			}
			if (day_color[1].equals("BLUE")) {				
				gridcell.setTextColor(Color.BLUE);
			}
			if (day_color[1].equals("BLACK")) {
				gridcell.setTextColor(Color.BLACK);
			}
			return convertView;
		}

		

		@Override
		public void onClick(View view) {
			// The tag of a tapped day cell, in yyyy-MM-dd form.
			String date_month_year = (String) view.getTag();
			
			try {
				Date parsedDate = dateFormatter.parse(date_month_year);
				int currentMonth = getMonthForDate(parsedDate);

				// Greyed days of the neighbouring months fail this check, so tapping them does
				// nothing.
				if (month == currentMonth) {
					if (mode == MODE_COPY) {
						// Characters from index 8 are the day part, e.g. "05" gives 5, used to
						// look up the target day's current count.
						int selectedDay  = Integer.valueOf(date_month_year.substring(8));
						int currentWorkScheduleCount= getWorkScheduleCount(selectedDay);

						// Copying a day onto itself only shows a toast; a target that already has
						// customers asks first; any other target is copied at once.
						if (copy_from_work_schedule_date.equals(date_month_year)) {
							showMirroringAlert();
						} else if (currentWorkScheduleCount > 0) {
							showQuestionDialog(date_month_year);
						} else {
							new WorkScheduleCopyDataTask().execute(date_month_year);
						}
					} else {
						showWorkScheduleList(date_month_year);
					}
				}

			} catch (ParseException e) {
				// A tag that doesn't parse is only printed and the tap is ignored.
				e.printStackTrace();
			}
		}

		public int getCurrentDayOfMonth() {
			return currentDayOfMonth;
		}

		private void setCurrentDayOfMonth(int currentDayOfMonth) {
			this.currentDayOfMonth = currentDayOfMonth;
		}

		public void setCurrentWeekDay(int currentWeekDay) {
			this.currentWeekDay = currentWeekDay;
		}

		public int getCurrentWeekDay() {
			return currentWeekDay;
		}
		
		/**
		 * Returns the month as 1 to 12, matching the adapter's 1-based month field.
		 */
		public int getMonthForDate(Date date) {
			SimpleDateFormat df = new SimpleDateFormat("MM");
			String format = df.format(date);
			int month = Integer.valueOf(format);
			return month;
		}

		public long getItemId(int arg0) {
			return arg0;
		}
	}

	public class GetListTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Counts are read for this rep only, the same rep id the copy task uses.
			String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
			
			// The range covers the whole shown month; months below 10 get a leading zero so the
			// bounds have the same yyyy-MM-dd shape as the stored dates, e.g. month 3 gives
			// yyyy-03-01 to yyyy-03-31.
			String dateFrom = year + "-" + month + "-01";
			String dateTo = year + "-" + month + "-" + getNumberOfDaysOfMonth((month - 1), year);

			if (month < 10) {
				dateFrom = year + "-0" + month + "-01";
				dateTo = year + "-0" + month + "-" + getNumberOfDaysOfMonth((month - 1), year);
			}
			
			// Counts customers per active route in the range, keeping only customers whose
			// KLI_IS_DELETED value is in the list stored in the registry (default "0");
			// substr(TRN_DATA,9,2) takes the day digits of a yyyy-MM-dd value as the row's key.
			String query = "select count(TRA_ID_KLIENT), substr(TRN_DATA,9,2) from " +
					"TRASA_NAZWA TN left join TRASA t on TN.TRN_ID = T.TRA_ID_TRASA " +
					"left join KLIENT k on k.KLI_ID = t.TRA_ID_KLIENT " +
					 "where TN.TRN_ID_REP = " + repId + " and TRN_DATA between '" +
					dateFrom + "' and '" + dateTo + "' and TRN_AKTYW = 1 and k.KLI_IS_DELETED IN("+SysRegistryUtils.getInstance().getStringRegistryValue("customers_list_show_status_enums", "0")+") group by TRN_DATA ";
			Cursor readableQuery = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
			// A fresh map per run, filled on the background thread before onPostExecute builds the
			// adapter that reads it.
			dayToKlients = new HashMap<Integer, Integer>();
			while (readableQuery.moveToNext()) {
			 // The day text "05" becomes the key 5, matching the int days that
			 // getWorkScheduleCount looks up.
			 dayToKlients.put(Integer.valueOf(readableQuery.getString(1)),Integer.valueOf(readableQuery.getInt(0)));
			}
			readableQuery.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread: the grid is rebuilt from the new counts before the dialog
			// goes away, and the scheduled-sync check runs last.
			setGridCellAdapterToDate(month, year);
			progressDialog.dismiss();
			SynchronizationSchedule.checkScheduledSync(screen);
		}
	}

	/**
	 * Only logs; the picked date is read when the picker is cancelled instead.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		System.err.println("onDateSet");
	}

	public void onCancel(DialogInterface dialog) {
		System.err.println("onCancel");
		// Only the month picker is handled; the date that returnSelectedDate gives is passed to
		// refreshCalendar as the new DATE extra.
		if (dialog == datePicker) {
			refreshCalendar(datePicker.returnSelectedDate());
		}
	}

	/**
	 * Changes the month by starting a new instance with the same mode and copy source and
	 * finishing this one, so onCreate parses the date again and an unparsable date opens on today.
	 */
	private void refreshCalendar(String date) {
		Intent retiredScreenToCalendar;
		
		retiredScreenToCalendar = new Intent(this, WorkScheduleCalendarScreen.class);
		if (mode == MODE_COPY) {
			retiredScreenToCalendar.putExtra(WorkScheduleCalendarScreen.WORK_SCHEDULE_COPY_FROM_DATE,
					copy_from_work_schedule_date);
		}
		retiredScreenToCalendar.putExtra(DATE, date);
		retiredScreenToCalendar.putExtra(CALENDAR_MODE, this.mode);
		startActivity(retiredScreenToCalendar);
		finish();
	}
	
	private void showQuestionDialog(final String date_month_year) {
		// Not cancelable, so the user must answer: Yes starts the copy onto this date, No only
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.work_schedule_copy_exist_warning)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.work_schedule_copy_exist_button_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, int id) {
								dialog.cancel();
								new WorkScheduleCopyDataTask().execute(date_month_year);
							}
						})
				.setNegativeButton(getString(R.string.work_schedule_copy_exist_button_no),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	

	/**
	 * Copies the route of copy_from_work_schedule_date to the given date and
	 * queues the changed rows for upload.
	 */
	private class WorkScheduleCopyDataTask extends AsyncTask<String, Void, Void> {

		/**
		 * Starts as RESULT_OK and is downgraded by the steps below; most later steps run only
		 * while it is still RESULT_OK, and onPostExecute passes it to dataSaved.
		 */
		private int result = RESULT_OK;

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			final String date = params[0];
			String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
			int ifOld_trn_id = 0; // stays 0 when no route exists yet for the target date

			// Looks for a route this rep already has on the target day; selectRowQuery's row is
			// read with lower-case column keys.
			String queryTrnId = "select TRN_ID, TRN_NUM1 from TRASA_NAZWA  where TRN_ID_REP="+repId+" and TRN_DATA='"+date+"'";
			Hashtable oldFormRecord = SFARuntime.getInstance().getSfaDb().selectRowQuery(queryTrnId, null);
			try {
				// If no usable trn_id comes back, the cast or parse throws, the exception is
				// swallowed and the id stays 0, which means a new route is made.
				ifOld_trn_id = Integer.valueOf((String) oldFormRecord.get("trn_id"));
			} catch (Exception e) {
			}
			
			// Comma-separated ids of customers already on the target route; i counts rows only to
			// decide when a separator is needed.
			String customersInTrasa = ""; int i = 1;

			if(ifOld_trn_id > 0){
				String cretedBy = (String) oldFormRecord.get("trn_num1"); 
				// A route whose TRN_NUM1 differs from this rep sets RESULT_BLOCKED_ERROR, which
				// makes the insert loop and the count update skip and leaves the transaction
				// uncommitted.
				if(!cretedBy.equals(repId)){
					result = RESULT_BLOCKED_ERROR;
				}
				String customersIds = "select TRA_ID_KLIENT from TRASA where TRA_ID_TRASA = "+ifOld_trn_id; 
				SQLiteDatabase db = null;
				Cursor readableQuery;
				db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
				readableQuery = db.rawQuery(customersIds, null);
				while (readableQuery.moveToNext()) {
					customersInTrasa += (i>1 ? ", ":"") + readableQuery.getString(0);
					i++;
				}
				readableQuery.close();

			}

			String visitedCustomers = "";
			// With the not-visited option, customers this rep has a wizyta row for on the source
			// day are collected so they are left out of the copy.
			if (copyOption
					.getSelectedItem()
					.equals(getString(R.string.work_schedule_copy_option_not_visited))) {
				
				i = 1;
				String selectedSubRep = "select WIZ_ID_KLIENT from wizyta where wiz_id_rep="+repId+" and wiz_dzien='"+copy_from_work_schedule_date+"'";
				SQLiteDatabase db = null;
				Cursor readableQuery;
				db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
				readableQuery = db.rawQuery(selectedSubRep, null);
				while (readableQuery.moveToNext()) {
					visitedCustomers += (i>1 ? ", ":"") + readableQuery.getString(0);
					i++;
				}
				readableQuery.close();
			}


			
			// Reads the source day's route rows for this rep; customers already on the target
			// route or already visited are excluded, e.g. visited 4 and 7 plus target customer 9
			// add not in (4, 7) and not in (9).
			String query = "select T.TRA_ID_KLIENT, T.TRA_GODZ, T.TRA_SORT, T.TRA_NUM3 from TRASA T left join TRASA_NAZWA TN " +
					"on TN.TRN_ID = T.TRA_ID_TRASA where TN.TRN_ID_REP= "+ repId
					+ " and TRN_DATA='" + copy_from_work_schedule_date+"'";
			
			if(visitedCustomers.length() > 0){
				query += " and TRA_ID_KLIENT not in (" +
						visitedCustomers + ")";
			}
			if(customersInTrasa.length() > 0){
				query += " and TRA_ID_KLIENT not in (" +
						customersInTrasa + ")";
			}
			SQLiteDatabase db = null;
			Cursor readableQuery;
			db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			readableQuery = db.rawQuery(query, null);

			// Each entry holds customer id, hour, sort and TRA_NUM3 of one source row, in that
			// order.
			Vector<String[]> insertItemValues = new Vector<String[]>();
			while (readableQuery.moveToNext()) {
				insertItemValues.add(new String[] { readableQuery.getString(0), readableQuery.getString(1),
						readableQuery.getString(2), readableQuery.getString(3) });
			}
			readableQuery.close();

			// This overwrites any earlier status, so an empty source list reports
			// RESULT_EMPTY_LIST even after a failed ownership check.
			if (insertItemValues.size() <= 0) {
				result = RESULT_EMPTY_LIST;
			}
			String oldFormRecordString = "";
			int itemsAmount = 0;
			SQLiteDatabase writableDb = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
			// Every write below, the scn_upload queue rows included, shares this one transaction,
			// so a failure rolls back the id range change, the route and the queued uploads
			// together.
			writableDb.beginTransaction();
			DatabaseUtils.InsertHelper zakres_helper = new DatabaseUtils.InsertHelper(writableDb, "ZAKRES");
			DatabaseUtils.InsertHelper trasa_nazwa_helper = new DatabaseUtils.InsertHelper(writableDb, "TRASA_NAZWA");
			DatabaseUtils.InsertHelper trasa_helper = new DatabaseUtils.InsertHelper(writableDb, "TRASA");
			DatabaseUtils.InsertHelper scn_upload_helper = new DatabaseUtils.InsertHelper(writableDb,
					"scn_upload");
				try {
					// Insert zakresu
					ContentValues values= null;
					// id of the existing route, or the id taken from the ZAKRES range for a new one
					int zak_min = ifOld_trn_id;
					long added_id = -1;
					// 1 once a new TRASA_NAZWA row has been inserted
					int stepWhenTrnIsHandled = 0;
					// A new route needs an id: the dictionary must have exactly one active
					// TRASA_NAZWA entry whose slo_num1 equals TRASA_NAZWA_RANGE_ID, otherwise
					// RESULT_LIMIT_ERROR is set.
					if(ifOld_trn_id == 0){
						String selectStatement = "select slo_num1 from slownik where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?";
						String[] selectionArgs = new String[] {TRASA_NAZWA_TABLE_NAME };
						readableQuery = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(selectStatement, selectionArgs);
						
						if (readableQuery.getCount() != 1) {
							result = RESULT_LIMIT_ERROR;
						}
						if(result != RESULT_LIMIT_ERROR){
							readableQuery.moveToFirst();
							if(!readableQuery.getString(0).equals(TRASA_NAZWA_RANGE_ID)){
								result = RESULT_LIMIT_ERROR;
							}
							
							if(result != RESULT_LIMIT_ERROR){
								// The next id is ZAK_MIN + 1 and must not exceed ZAK_MAX; the
								// advanced value is written back as ZAK_MIN, so ZAK_MIN holds the
								// last id used. With ZAK_MIN 500 and ZAK_MAX 599 the route gets
								// 501; once ZAK_MIN is 599 the next attempt gives 600 and fails
								// with RESULT_LIMIT_ERROR.
								query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = "+repId+" and ZAK_TABELA = 10";
								oldFormRecord = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
								zak_min = Integer.parseInt((String) oldFormRecord.get("zak_min"))+1;
								if(zak_min <=  Integer.parseInt((String) oldFormRecord.get("zak_max")) ){
									values = new ContentValues();
									values.put("ZAK_TABELA", (String) oldFormRecord.get("zak_tabela"));
									values.put("ZAK_ID_REP", repId);
									values.put("ZAK_MIN", String.valueOf(zak_min));
									values.put("ZAK_MAX", (String) oldFormRecord.get("zak_max"));
									// InsertHelper.replace returns the row id or -1 on error, and
									// -1 marks the whole copy as failed.
									added_id = zakres_helper.replace(values);
									
									if (added_id == -1) {
										result = RESULT_ERROR;
									} else {
										// The updated ZAKRES row is read back and queued in
										// scn_upload as an upload_update.
										oldFormRecordString = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from ZAKRES where ZAK_ID_REP = "+repId+" and ZAK_TABELA = 10");
										values = new ContentValues();
										values.put("table_name",
												"ZAKRES");
										values.put("fields",
												oldFormRecordString);
										values.put("type",
												"upload_update");
										values.put("is_main_table",
												"0");
										added_id = scn_upload_helper.replace(values);
										if (added_id == -1) {
											result = RESULT_ERROR;
										}
										
										
										
										//TRN
										values = new ContentValues();
										// The new route takes the id just reserved, and the target
										// date serves as both its name and its date.
										values.put("TRN_ID", zak_min);
										values.put("TRN_ID_REP", repId);
										values.put("TRN_NAZWA", date);
										values.put("TRN_OPIS", "");
										values.put("TRN_TYDZIEN", 0);
										values.put("TRN_DZIEN", 0);
										values.put("TRN_DATA", date);
										values.put("TRN_SORT", 0);
										values.put("TRN_AKTYW", 1);
										values.put("TRN_RODZAJ", 0);
										values.put("TRN_TYP_SORT", 0);
										values.put("TRN_NUM1", repId);
										values.put("TRN_ILE_KLIENT", insertItemValues.size());
										// A new route starts with TRN_ILE_KLIENT set to the number
										// of copied customers and with TRN_NUM1 set to this rep,
										// which the ownership check reads on later copies.
										added_id = trasa_nazwa_helper.replace(values);
										if (added_id == -1) {
											result = RESULT_ERROR;
										} else {
											// Marks that the route row was written fresh with its
											// count already set, so the count update further down
											// is skipped.
											stepWhenTrnIsHandled = 1;
										}
										
										// The inserted route row is read back and queued as an
										// upload_insert.
										oldFormRecordString = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from TRASA_NAZWA where TRN_ID ="+zak_min);
										values = new ContentValues();
										values.put("table_name",
												"TRASA_NAZWA");
										values.put("fields",
												oldFormRecordString);
										values.put("type",
												"upload_insert");
										values.put("is_main_table",
												"0");
										added_id = scn_upload_helper.replace(values);
										if (added_id == -1) {
											result = RESULT_ERROR;
										}
									}
								}else{
									// Clearing the id keeps both the insert loop and the count
									// update, which need zak_min > 0, from running.
									result = RESULT_LIMIT_ERROR;				
									zak_min = 0;
								}
							}
						}
						readableQuery.close();
					
					}
					

					// Stops at the first failed write. Each copied row keeps the source hour, sort
					// and TRA_NUM3, with TRA_NUM1 set to this rep and TRA_NUM2 and TRA_NUM4 set to
					// 0.
					for (i = 0; i < insertItemValues.size() && result == RESULT_OK && zak_min > 0; i++) {
						values = new ContentValues();
						values.put("TRA_ID_TRASA", zak_min);
						values.put("TRA_ID_KLIENT", insertItemValues.get(i)[0]);
						values.put("TRA_GODZ", insertItemValues.get(i)[1]);
						values.put("TRA_SORT", insertItemValues.get(i)[2]);
						values.put("TRA_NUM1", repId);
						values.put("TRA_NUM2", 0);
						values.put("TRA_NUM3", insertItemValues.get(i)[3]);
						values.put("TRA_NUM4", 0);						
							
						System.err.println("insertItemValues -> "+ values);
						
						added_id = trasa_helper.replace(values);

						if (added_id == -1) {
							result = RESULT_ERROR;
						}else{
							// The inserted row is read back by route and customer and queued as an
							// upload_insert.
							oldFormRecordString = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from TRASA where TRA_ID_TRASA ="+zak_min+" and TRA_ID_KLIENT=" + insertItemValues.get(i)[0]);
							values = new ContentValues();
							values.put("table_name",
									"TRASA");
							values.put("fields",
									oldFormRecordString);
							values.put("type","upload_insert");

							values.put("is_main_table",
									"0");
							added_id = scn_upload_helper.replace(values);
							if (added_id == -1) {
								result = RESULT_ERROR;
							}
						}
					}
					
					// an existing route gets its customer count updated
					if(stepWhenTrnIsHandled == 0 && result == RESULT_OK && zak_min > 0){
						// The count is taken after the inserts, so it covers old and new
						// customers: a route with 3 customers that receives 2 more stores 5. If
						// the count can't be read, itemsAmount stays 0.
						query = "select count(*) as cnt from TRASA where TRA_ID_TRASA = " + zak_min;
						oldFormRecord = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
						try {
							itemsAmount = Integer.valueOf((String) oldFormRecord.get("cnt"));
						} catch (Exception e) {
						}
						// The stored count is the number of TRASA rows counted after the
						// inserts.
						
						 query = "select * from TRASA_NAZWA where TRN_ID = " + zak_min;
						oldFormRecord = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
						
						// Every column is copied from the current row, so the replace writes them
						// back unchanged and only TRN_ILE_KLIENT differs.
						values = new ContentValues();
						values.put("TRN_ID",  zak_min);
						values.put("TRN_ID_REP", repId);
						values.put("TRN_NAZWA", (String) oldFormRecord.get("trn_nazwa"));
						values.put("TRN_OPIS", (String) oldFormRecord.get("trn_opis"));
						values.put("TRN_TYDZIEN", (String) oldFormRecord.get("trn_tydzien"));
						values.put("TRN_DZIEN", (String) oldFormRecord.get("trn_dzien"));
						values.put("TRN_DATA", (String) oldFormRecord.get("trn_data"));
						values.put("TRN_SORT", (String) oldFormRecord.get("trn_sort"));
						values.put("TRN_AKTYW", (String) oldFormRecord.get("trn_aktyw"));
						values.put("TRN_RODZAJ", (String) oldFormRecord.get("trn_rodzaj"));
						values.put("TRN_TYP_SORT", (String) oldFormRecord.get("trn_typ_sort"));
						values.put("TRN_NUM1", (String) oldFormRecord.get("trn_num1"));
						values.put("TRN_ILE_KLIENT", itemsAmount);
						added_id = trasa_nazwa_helper.replace(values);
						if (added_id == -1) {
							result = RESULT_ERROR;
						}
						
						// The updated route row is queued as an upload_update.
						oldFormRecordString = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from TRASA_NAZWA where TRN_ID = "+zak_min);
						values = new ContentValues();
						values.put("table_name",
								"TRASA_NAZWA");
						values.put("fields",
								oldFormRecordString);
						values.put("type",
								"upload_update");
						values.put("is_main_table",
								"0");
						added_id = scn_upload_helper.replace(values);
						if (added_id == -1) {
							result = RESULT_ERROR;
						}
						
					}
					
					
					// Committed only when every step left RESULT_OK; otherwise endTransaction in
					// the finally block rolls all writes back.
					if (result == RESULT_OK) {
						writableDb.setTransactionSuccessful();
					}
				} catch (Exception e) {
					// Any exception turns the result into a generic error and logs only its
					// message.
					result = RESULT_ERROR;
					Bpower2Logs.Companion.i(tag, e.getMessage());
				} finally {
					// Runs on every path: the helpers are closed and the transaction ends,
					// committing only if it was marked successful above.
					zakres_helper.close();
					trasa_nazwa_helper.close();
					trasa_helper.close();
					scn_upload_helper.close();
					readableQuery.close();
					writableDb.endTransaction();
				}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The dialog is dismissed first; on success dataSaved then closes the screen.
			progressDialog.dismiss();
			dataSaved(result);
		}
	}

	private void showMirroringAlert() {
		// Shown when the tapped day is the copy's own source day.
		Toast.makeText(this, R.string.work_schedule_copy_mirroring_alert, Toast.LENGTH_SHORT).show();
	}
}
