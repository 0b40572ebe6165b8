/*
 * Records an absence day for the logged rep as a row of the DZIENPRACY table, inside a
 * PresenceScreen host. The form is built once in onCreateView, and on the first onStart the
 * GetAdapters task loads the absence reasons and, depending on visitMode, either an existing
 * workday row or the last counter value. Its onPostExecute fills the spinner and then reapplies
 * any restored state. The save button validates the form, may ask to enable location, and then
 * calls startSaving, which may first store a location event before building the field list and
 * running FormSaveTask. savingResult then closes the screen or reports the error.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.LocationManagerParams;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.data.SFALocationManagerListener;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.screens.PresenceScreen;
import pl.sellero.sfa.system.DatePickerStyler;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Besides its own clicks, the fragment receives the picked return date, the save result, the
 * resume call after the location step and the answer to the enable-location dialog.
 */
public class AbsenceFormFragment extends Fragment implements View.OnClickListener, DatePickerDialog.OnDateSetListener, FormSaveTaskListener, SFALocationManagerListener, DialogFactoryListener {
	
	/**
	 * The logged rep, read when the fragment is made.
	 */
	private final String userId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""); 
	
	/**
	 * Seeds the date picker with today's date.
	 */
	private Calendar calendar = Calendar.getInstance();
	private PresenceScreen parentActivity;
	private Spinner absenceReason;
	private Button dateReturn;
	private Button saveButton;
	private Button cancelButton;
	private AlertDialog infoDialog;
	private EditText note;
	private EditText distance;
	private ProgressDialog progressDialog;
	private PresenceHandler ph;
	private Vector<SimpleFormItem> dataForSaving;
	/**
	 * Each entry is {SLO_ID, SLO_NAZWA}; index 0 is a blank placeholder, so a spinner position is
	 * also an index here and position 0 means no reason chosen.
	 */
	private Vector<String[]> activities;
	private int workdayId = -1; //ID dnia pracy ( zakonczony, w trakcie)
	private int visitMode = -1; //0,1,2 - (nowy, zakonczony, w trakcie)
	/**
	 * Column name to value of the existing workday row, with SQL nulls stored as "".
	 */
	private Hashtable<String, String> valuesSavedBefore;
	/**
	 * Milliseconds from today's midnight to the picked date; startSaving falls back to it only if
	 * the button text cannot be parsed.
	 */
	private long dateDiff;
	/**
	 * Cached so views, the picker and listeners are created only once, even when onCreateView runs
	 * again.
	 */
	private View fragmentView = null;
	private DatePickerDialog datePicker;
	private String[] buffer;
	/**
	 * Restored from saved state and applied after loading, so they override values read from the
	 * database.
	 */
	private int reasonSelection = 0;
	private String dateReturnTxt = null;
	private GregorianCalendar pickedDateCalendar;
	/**
	 * onStart runs on every return to the foreground; this flag limits loading to the first one.
	 */
	private boolean isFirstStart = true;
		
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a PresenceScreen, otherwise this cast throws ClassCastException.
		parentActivity = (PresenceScreen)activity;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle params = this.getArguments();
        if (params != null) {
        	// Bundle.getInt returns 0 for a missing key, so arguments without these keys give 0
        	// rather than the -1 defaults.
        	this.workdayId = params.getInt("workday_id");
        	this.visitMode = params.getInt("visit_mode");
        }
        
        if (savedInstanceState != null) {
			reasonSelection = savedInstanceState.getInt("absenceReason");
			dateReturnTxt = savedInstanceState.getString("dateReturn");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (fragmentView == null) {
			fragmentView = inflater.inflate(R.layout.presence_absent_form, container, false);
			// The picker opens on today's date and reports back through onDateSet.
			datePicker = new DatePickerDialog(parentActivity, R.style.Theme_SFA_Dialog, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			// Below API 21 the dialog window background is made transparent.
			if (Build.VERSION.SDK_INT < 21) {
				datePicker.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			// Hides the calendar view so only the date fields are shown.
			datePicker.getDatePicker().setCalendarViewShown(false);
			DatePickerStyler.colorizeDatePicker(datePicker.getDatePicker());
			absenceReason = (Spinner) fragmentView.findViewById(R.id.absenceReason);
			dateReturn = (Button) fragmentView.findViewById(R.id.absencePickDateButton);
			saveButton = (Button) fragmentView.findViewById(R.id.absenceSubmitButton);
			cancelButton = (Button) fragmentView.findViewById(R.id.absenceCancelButton);
			note = (EditText) fragmentView.findViewById(R.id.absenceNoteEditText);
			distance = (EditText) fragmentView.findViewById(R.id.absenceDistanceCounterEditText);
			SimpleDateFormat yearSdf = new SimpleDateFormat("dd MMMM yyyy");
	        TextView cd = (TextView) fragmentView.findViewById(R.id.absenceCurrentDateLabel);
	        cd.setText(yearSdf.format(Calendar.getInstance().getTime()));
			ph = new PresenceHandler();
			SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
			// When the handler reports state 0, the label shows the third element of the last
			// modified day instead; any failure, such as a null array or an unparsable date,
			// leaves today's date because the catch is empty.
			if(ph.isValidOperationalState() == 0) {
				String[] lastDay = ph.getLastModifiedDay();
				// Check if any day is opened.
				try {
					Bpower2Logs.Companion.i( "curDate", lastDay[2] );
					Date curDate = dbFormat.parse(lastDay[2]);
					cd.setText(yearSdf.format(curDate));
				} catch (Exception e) {
				}
			}
			
			dateReturn.setOnClickListener(this);
			saveButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);
		}
		
		return fragmentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (isFirstStart) {
			isFirstStart = false;
			new GetAdapters().execute();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Views exist only after onCreateView, so state can be saved only once they are built.
		if (absenceReason != null && dateReturn != null) {
			outState.putInt("absenceReason", absenceReason.getSelectedItemPosition());
			outState.putString("dateReturn", dateReturn.getText().toString());
		}
	}

	@Override
	public void onClick(View view) {
		// Buttons are matched by identity, since all three share this listener.
		if (view == dateReturn) {	
			datePicker.show();
		} else if (view == cancelButton) {
			parentActivity.finishScreen();
		} else if (view == saveButton) {
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder.setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			// The button still showing its default label means no return date was picked yet.
			if (dateReturn.getText().equals(getString(R.string.presence_calendar_button_label))) {
				builder.setMessage(R.string.presence_absent_no_data_picked_error);
				infoDialog = builder.create();
				infoDialog.show();
				return;
			}
			
			// Position 0 is the blank placeholder row, not a real reason.
			if (absenceReason.getSelectedItemPosition() == 0) {
				builder.setMessage(R.string.presence_absent_no_absence_reason_selected_error);
				infoDialog = builder.create();
				infoDialog.show();
				return;
			}
			
			if (distance.getText().length() == 0) {
				builder.setMessage(R.string.presence_absent_no_distance_error);
				infoDialog = builder.create();
				infoDialog.show();
				return;
			}
			
			// The tip setting defaults to 1; when it is 0 but location on event 1 is enabled, the
			// every-event setting decides instead. Example: start tip 0, event 1 on, every-event
			// 1, so show becomes 1.
			int show = SysRegistryUtils.getInstance().getRegistryValue("gps_location_show_tip_on_working_day_start", 1);
			if (show == 0 && SysRegistryUtils.getInstance().getRegistryValue("gps_location_get_on_event_1", 0) == 1)
				show = SysRegistryUtils.getInstance().getRegistryValue("gps_location_show_tip_on_every_event", 1);
			// The tip is shown only when location is needed and the location tool is off; if the
			// permission check fails nothing is saved here. Code 176234 is the one handled in
			// dialogButtonPressed.
			if (show == 1 && SFARuntime.getInstance().getSfaLocationManager().isLocationNeeded() &&
					!SFARuntime.getInstance().getSfaLocationManager().isLocationToolEnabled(parentActivity)) {
				if (PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)) {
					DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.message_location_enable), 176234, this).show();
				}
			}
			else {
				startSaving(true);
			}
		}
	}
	
	public class GetAdapters extends AsyncTask<Void,Void,String>
    {
		private boolean fillFields = false;
		
        @Override
        protected String doInBackground(Void... arg0)
        {
            // Built on the background thread and read by onPostExecute on the main thread.
            activities = new Vector<String[]>();
             
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            String[] a = null;
            // Active dictionary entries of category 17, ordered by sort value and then by name.
            String query = "select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = 17 and SLO_AKTYW = 1 order by SLO_SORT, SLO_NAZWA";
            Cursor c = db.rawQuery(query, null);
            // The blank first row keeps spinner positions aligned with real entries shifted by
            // one.
            a = new String[] {"", ""};
            activities.add(a);
            if (c.getCount() > 0) {
            	while(c.moveToNext()) {                    
            		a = new String[]{c.getString(0), c.getString(1)};
            		activities.add(a);
                } 
            }
            
            c.close();
            
            // Modes 1 and 2 edit an existing day, so its row is loaded by DZP_ID.
            if(visitMode == 1 || visitMode == 2) {
            	query = "select DZP_SLO_TYP, DZP_DATA_DO, DZP_LICZNIK1, DZP_KONIEC, DZP_NOTATKA, DZP_POCZATEK, DZP_OBECNOSC, DZP_LICZNIK2 from DZIENPRACY where DZP_ID = " + workdayId; 

                
                c = db.rawQuery(query, null);
                if (c.moveToFirst()) {
                	// DZP_OBECNOSC "0" marks an absence row; only such rows prefill the form.
                	if ("0".equals(c.getString(6))) {
                		fillFields = true;
                	}
                	
                	valuesSavedBefore = new Hashtable<String, String>();
                	
                	// Every column is stored, so later lookups by name return "" for nulls rather
                	// than null.
                	for (int i = 0; i < c.getColumnCount(); i++) {
                		if (!c.isNull(i)) {
                			valuesSavedBefore.put(c.getColumnName(i), c.getString(i));
                		} else {
                			valuesSavedBefore.put(c.getColumnName(i), "");
                		}
                	}
                	
                	c.getString(2);
                }                
                
                c.close();
            }
            else if(visitMode == 0) {
            	ph = new PresenceHandler();
            	String[] lastDay = ph.getLastModifiedDay();
            	if (lastDay != null) {
            		return String.valueOf(ph.getLicznik2(lastDay));
            	}
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(String result)
        {
        	// If the host is gone or finishing, no views are touched.
        	if (parentActivity == null || parentActivity.isFinishing()) {
        		return;
        	}
        	
        	if (result != null) {
        		setDistanceText(result);
        	}
        	
        	// The spinner shows names only; position i matches activities.get(i).
        	String strArr[] = new String[activities.size()];
	        for (int i = 0; i < strArr.length; i++)
	        	strArr[i] = activities.get(i)[1];
            
            absenceReason.setAdapter(new ArrayAdapter<String>(parentActivity, R.layout.presence_combobox_row, R.id.presenceTextViewItem, strArr));
        	if (visitMode == 1 || visitMode == 2) {
        		if (fillFields) {
        			int selection = 0;
	        		// The last matching id wins; with no match the placeholder at 0 stays
	        		// selected.
	        		for (int i = 0; i < strArr.length; i++) {
	        			if (activities.get(i)[0].equals(valuesSavedBefore.get("DZP_SLO_TYP"))) selection = i;
	        		}
	        		absenceReason.setSelection(selection);
	        		dateReturn.setText(valuesSavedBefore.get("DZP_DATA_DO"));
	        		note.setText(valuesSavedBefore.get("DZP_NOTATKA"));
	        		int dist = 0;
	        		try {
	        			// A missing or non-numeric counter shows as 0.
	        			dist = Integer.parseInt(valuesSavedBefore.get("DZP_LICZNIK1"));
	        		} catch (Exception e) {        			
	        		}
	        		
	        		distance.setText(""+dist);
        		}
        	}
            if (buffer != null) {
            	absenceReason.setSelection(Integer.parseInt(buffer[0]));
            	dateReturn.setText(buffer[1]);
           		distance.setText(buffer[2]);
            }
            // Restored values are applied last so they override the loaded row; a saved position
            // of 0 is the placeholder and is skipped.
            if (reasonSelection != 0) {
            	absenceReason.setSelection(reasonSelection);
            }
            if (dateReturnTxt != null) {
            	dateReturn.setText(dateReturnTxt);
            }            
        }
    }
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
		// Midnight of the picked day; monthOfYear is zero-based, as Calendar expects.
		pickedDateCalendar = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0, 0);		

		// Difference between current date and chosen date.
		GregorianCalendar gc = new GregorianCalendar();
		GregorianCalendar today = new GregorianCalendar(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH), gc.get(Calendar.DAY_OF_MONTH), 0, 0, 0);			
		SimpleDateFormat yearSdf = new SimpleDateFormat("yyyy-MM-dd");
		// Picking tomorrow gives 86400000, one day of milliseconds, unless a clock change falls in
		// between.
		dateDiff = pickedDateCalendar.getTimeInMillis() - today.getTimeInMillis();
		// This yyyy-MM-dd text is what startSaving parses and stores as DZP_DATA_DO.
		dateReturn.setText(yearSdf.format(pickedDateCalendar.getTime()));
	}
	
	/**
	 * This is the point at which the saving action is actually started.
	 * This may be called directly, or after a GPS location is obtained.
	 * @param allowContinue whether the GPS location event should be stored first
	 */
	private void startSaving(boolean allowContinue) {
		int nextId;
		// A new day takes an id from range "2"; an edited day keeps its own id. 0 means no id is
		// left in the range.
		if (workdayId == -1) {
			nextId = DatabaseUtils.getInstance().getNextRangeId(String.valueOf(2), "DZIENPRACY");
		}
		else {
			nextId = workdayId;	
		}
		if (nextId == 0) {
			DialogFactory.getAlertDialog(parentActivity, getString(R.string.message_id_range_max)).show();
			return;
		}
		// When either the permission check or storing the location event fails, nothing is saved
		// here; continueAction later calls startSaving(false), which skips this step.
		if (allowContinue) {
			if (!PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE) ||
					!SFARuntime.getInstance().getSfaLocationManager().storeLocationEvent(parentActivity, 1, nextId, this, new LocationManagerParams())) {
				return;
			}
		}
		
		// Cancelled in savingResult.
		progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
		
		dataForSaving = new Vector<SimpleFormItem>();
		SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");
		calendar = Calendar.getInstance();
		GregorianCalendar gc = new GregorianCalendar();
		
		// Today as yyyy-MM-dd, which is the same format used to parse the return date below.
		String dataOd = dbFormat.format(gc.getTime());
		SimpleDateFormat dbFormat2 = new SimpleDateFormat("HH:mm:ss.SSS");
		String startTime = dbFormat2.format(gc.getTime());
		// Whole days between today and the return date, plus one. Today gives 1 and two days ahead
		// gives 3. The return date is read from the button text, so a restored or loaded date
		// counts as well.
		long daysDiff = dateDiff;
		try {
			daysDiff = dbFormat.parse(dateReturn.getText().toString().trim()).getTime() - dbFormat.parse(dataOd).getTime();
		} catch (Exception e) {
		}
		// Rounding absorbs a clock change: 23 hours gives 0.96, which rounds to 1, plus 1 makes 2
		// days.
		int numberOfDaysAbsence = (int) Math.round(daysDiff/(double)(1000*60*60*24)) + 1;
		
		// Stan licznika podczas rozpoczecia dnia pracy:
		if(this.visitMode == 0) {
			// A new day writes the full set of start fields; an edited day only updates its
			// counter.
			addFormItem(2, "DZP_ID_REP", userId);
			addFormItem(7, "DZP_DATA", dataOd);
			addFormItem(8, "DZP_POCZATEK", startTime);
			addFormItem(2, "DZP_LICZNIK1", distance.getText().toString().trim());
			addFormItem(2, "DZP_LICZNIK2", "0");
			addFormItem(7, "DZP_DATA_OD", dataOd);

		}
		else if(this.visitMode == 1 || this.visitMode == 2) {
			addFormItem(2, "DZP_LICZNIK1", distance.getText().toString().trim());
		}
		
		// 0 here is the same absence mark that GetAdapters checks before prefilling.
		addFormItem(2, "DZP_OBECNOSC", String.valueOf(0));
		addFormItem(2, "DZP_SLO_TYP", 
				activities != null ? activities.get(absenceReason.getSelectedItemPosition())[0] : "0");
		addFormItem(2, "DZP_SLO_TYP1", "null");
		addFormItem(7, "DZP_DATA_DO", dateReturn.getText().toString().trim());		
		addFormItem(2, "DZP_ILOSC", "" + numberOfDaysAbsence);
		addFormItem(4, "DZP_ILOSC1", "null");
		addFormItem(4, "DZP_NOTATKA", note.getText().toString());
		addFormItem(4, "DZP_NR_REJESTR", "0");
		addFormItem(4, "DZP_NUM1", "0");
		addFormItem(4, "DZP_NUM2", "0");
		addFormItem(4, "DZP_ZAKONCZONY", "0");
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");		
		
		// Logged before the two end fields below are added, so those two do not appear in the log.
		for(int i = 0; i < dataForSaving.size(); i++) {
			Bpower2Logs.Companion.i(dataForSaving.get(i).getFieldName(), dataForSaving.get(i).getValue());
		}
		
		// A new day also gets the end-time defaults and runs the task with arguments 1 and 2; the
		// other modes pass 0 and workdayId, with the same table and key column.
		if(this.visitMode == 0) {
			addFormItem(7, "DZP_KONIEC", "00:00:00");
			addFormItem(7, "DZP_KONIEC_AUTO", "1900-01-01 00:00:00");			
			new FormSaveTask(this, 1, 2, "DZIENPRACY", "DZP_ID").execute(dataForSaving);
		}
		else {
			new FormSaveTask(this, 0, workdayId, "DZIENPRACY", "DZP_ID").execute(dataForSaving);
		}
	}	
	
	private void addFormItem(int type, String fieldName, String value) {
		// Items are dropped while the list is null; startSaving creates it before the first add.
		if (dataForSaving != null) {
			SimpleFormItem fi = new SimpleFormItem();
			fi.setValue(value);
			fi.setType(type);
			fi.setTableName("DZIENPRACY");
			fi.setFieldName(fieldName);
			dataForSaving.add(fi);
		}
	}
	
	@Override
	public void savingResult(int result) {
		// Both flags are set whatever the result.
		SysRegistryUtils.getInstance().setQuickDPCFDialogActivation(true);
		SysRegistryUtils.getInstance().setActivateMessagesScreen(true);
		progressDialog.cancel();
		
		// Only success closes the screen; on a generic failure the form stays open so it can be
		// saved again.
		if(result == FormSaveTask.RESULT_OK) {
		 	Toast.makeText(parentActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
		 	parentActivity.finishScreen();
		} else if (result == FormSaveTask.RESULT_LIMIT_ERROR) {
			showInfoDialog();						
		} else {
			Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void showInfoDialog() {
		DialogFactory.getAlertDialog(parentActivity, getString(R.string.message_id_range_max)).show();
	}
	
	private void setDistanceText(String result) {
		int licz;
		try {
			// A non-numeric result shows as 0.
			licz = Integer.parseInt(result);
		} catch (Exception e) {
			licz = 0;
		}
		distance.setText(""+licz);
	}
	
	@Override
	public void newRowSaved(int newId) {
		//not used
	}

	@Override
	public void continueAction(LocationManagerParams params) {
		// The location step is finished, so saving continues without repeating it.
		startSaving(false);
	}
	
	@Override
	public void dialogButtonPressed(int messageCode, int which) {
		// 176234 is the enable-location dialog from onClick. Yes opens location settings without
		// saving; any other answer saves with the location step.
		if (messageCode == 176234) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
			}
			else {
				startSaving(true);
			}
		}
	}
}
