package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.LocationManagerParams;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.data.SFALocationManagerListener;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.services.SharkBlueService;
import pl.sellero.sfa.system.AreVisitFinishedTask;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.synch.AutoSynchHelper;
import pl.sellero.sfa.system.synch.WorkingDaySyncConfig;
import pl.sellero.sfa.system.synch.WorkingDaySynchConditions;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Dialog for data being necessary to complete working day:
 * - Time
 * - Counter2
 */
public class EndOfWorkDayDialog extends Dialog implements View.OnClickListener, 
	TimePickerDialog.OnTimeSetListener, FormSaveTaskListener, SFALocationManagerListener, DialogFactoryListener {
    /** Work hour picker button */
    private Button hourPicker;
    /** Activity time picker dialog */
    private TimePickerDialog hourPickerDialog;

    /** Positive button */
    private Button positiveButton;
    /** Cancel button */
    private Button cancelButton;

    /** Working day start hour. */
    private int hourStart;
    /** Working day end hour. */
    private int hourEnd;

    /** Working day start minute. */
    private int minuteStart;
    /** Working day end minute. */
    private int minuteEnd;

    /** Context. */
    private Context ctx;
    
    /** Presence handler */
    private PresenceHandler presenceHandler;
    
    /** EditText for counter 2 */
    private EditText distanceCounter;
    
    /** Progress dialog. */
    private ProgressDialog progressDialog;
    
    /** Identifier of the working day record. */
    private String startId;
    
    /** Form data for save. */
    private Vector<SimpleFormItem> dataForSaving;
    
    /** Parent screen. */
    private MainScreen mainScreen;
    
    /** Activity for reference. */
    private Activity activity;
    
    /** Dialog manager for presence events. */
    private SfaDialogManager dialogManager;
    
    /** Synch done indicator. */
    private boolean syncDone = false;
    
    /** Dialog listener. */
    private final DialogFactoryListener dialogListener = this;
    
    /**
     * Default constructor
     * 
     * @param context
     */
    public EndOfWorkDayDialog(Context context, MainScreen mainScreen) {
	super(context);
	this.mainScreen = mainScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.end_of_work_day_dialog_form);
	setTitle(R.string.end_of_work_day_dialog_label);
	// The back key does not close the dialog, so the buttons are the only way out.
	setCancelable(false);

	ctx = getContext();
	// The width is 260 dp in pixels: at density 2.0 that is 520 px.
	getWindow().getAttributes().width = (int)(260 * ctx.getResources().getDisplayMetrics().density);
	
	presenceHandler = new PresenceHandler();
	
	/* Set actions to buttons. */
	hourPicker = (Button)findViewById(R.id.end_of_work_day_hour_picker_button);
	hourPicker.setOnClickListener(this);
	positiveButton = (Button)findViewById(R.id.end_of_work_day_positive_button);
	positiveButton.setOnClickListener(this);
	cancelButton = (Button)findViewById(R.id.end_of_work_day_cancel_button);
	cancelButton.setOnClickListener(this);

	/* Instance of counter2 counter. */
	distanceCounter = (EditText)findViewById(R.id.end_of_work_day_hour_counter_edittext);
	
	/* Instance to get current date. */
	Calendar systemCalendar = Calendar.getInstance();
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
	SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	TextView currentDate = (TextView)findViewById(R.id.endOfWorkDayCurrentDateLabel);
	currentDate.setText(dateFormat.format(systemCalendar.getTime()));
	
	/* Dialog for hour work day ending. */
	hourStart = -1;
	hourEnd = systemCalendar.get(Calendar.HOUR_OF_DAY);
	minuteStart = -1;
	minuteEnd = systemCalendar.get(Calendar.MINUTE);
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/* Operational state of the working day. */
	int stateLocked = presenceHandler.isValidOperationalState();
	/* Date to operate on. */
	String[] currentDay = presenceHandler.getCurrentDay();
	/* In state 0 - operate on the last modified day. */
	if (stateLocked == 0) {
	    // State 0 edits the last modified day, not today. Index 2 holds its date as yyyy-MM-dd,
	    // and a failed parse keeps today's date in the label.
	    currentDay = presenceHandler.getLastModifiedDay();
	    try {
	        Bpower2Logs.Companion.i("curDate", currentDay[2]);
		currentDate.setText(dateFormat.format(dbDateFormat.parse(currentDay[2])));
	    } catch (Exception e) {
	    }
	}
	// If the lookup throws, counter2 stays 0 and the form is filled as if the day had not been
	// ended yet.
	int counter2 = 0;
	try {
	    counter2 = presenceHandler.getLicznik2(currentDay);
	} catch (Exception e) {
	}
	// A non-zero counter2 means the day was already ended, so the stored counter2 and end time are
	// prefilled. hourEnd and minuteEnd take the stored end time when it parses.
	if (counter2 != 0) {
	    try {
		distanceCounter.setText(counter2 + "");
	    	// After this parse the calendar holds only a time of day. If parsing fails,
	    	// the picker starts at the current time.
	    	systemCalendar.setTime(timeFormat.parse(presenceHandler.getEndOfWorkTime(currentDay).trim()));
	    	hourEnd = systemCalendar.get(Calendar.HOUR_OF_DAY);
	    	minuteEnd = systemCalendar.get(Calendar.MINUTE);
	    	hourPickerDialog = new TimePickerDialog(ctx, R.style.Theme_SFA_Dialog, this,
	    		systemCalendar.get(Calendar.HOUR_OF_DAY), systemCalendar.get(Calendar.MINUTE), true);
	    	hourPicker.setText(timeFormat.format(systemCalendar.getTime()));
	    } catch (ParseException e) {
		e.printStackTrace();
		hourPickerDialog = new TimePickerDialog(ctx, R.style.Theme_SFA_Dialog, this, hourEnd, minuteEnd, true);
	    }	
	} else {
	    // Without an end counter, the start counter and the current time are offered as defaults.
	    distanceCounter.setText(presenceHandler.getLicznik1(currentDay) + "");
	    systemCalendar = Calendar.getInstance();
 	    hourPickerDialog = new TimePickerDialog(ctx, R.style.Theme_SFA_Dialog, this,
		systemCalendar.get(Calendar.HOUR_OF_DAY), systemCalendar.get(Calendar.MINUTE), true);
	    hourPicker.setText(timeFormat.format(systemCalendar.getTime()));
	}
	
	/* Identifier to operate on. */
	startId = presenceHandler.getIdToOperate();
	// "0" keeps the later Integer.parseInt(startId.trim()) calls from failing on null.
	if (startId == null) {
	    startId = "0";
	}
	
	/* Start of work. */
	String startString = presenceHandler.getStartOfWorkTime(currentDay).trim();
	// The start time must begin "HH:mm": "07:45" gives hour 7 and minute 45. A shorter string or
	// non-digits there throws, and the dialog is never built.
	hourStart = Integer.parseInt(startString.substring(0, 2));
	minuteStart = Integer.parseInt(startString.substring(3, 5));

	progressDialog = new ProgressDialog(ctx);
	progressDialog.setMessage(ctx.getResources().getString(R.string.message_saving));	
    }
    
    @Override
    protected void onStart() {
	/* Nothing. */
	super.onStart();
    }

    @Override
    public void onClick(View view) {
	/* Hour picker click. */
	if (view == hourPicker) {
	    hourPickerDialog.show();
	/* Positive button. */	    
	} else if (view == positiveButton) {
	    /* Check work end time. */
	    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	    // An end before the start, e.g. start 08:30 and end 08:15, only warns. OK still goes on to
	    // the visit check, and only Cancel stops the save.
	    if ((hourEnd < hourStart) || ((hourEnd == hourStart) && (minuteEnd < minuteStart))) {
		builder.setMessage(R.string.end_of_work_day_time_diff_error);
		builder.setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
			checkAreVisitDone();
		    }
		});
		builder.setNegativeButton(R.string.button_cancel_label, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		    }
		});
		AlertDialog timeErrorDialog = builder.create();
		timeErrorDialog.show();
		// Exit from the method.
		return;
	    }
	    /* Check that the work time end is NOT in the future. */
	    Calendar systemCalendar = Calendar.getInstance();
	    int endHour = systemCalendar.get(Calendar.HOUR_OF_DAY);
	    // Hours and minutes are compared: at 16:10 an end of 16:50 or 17:00 is rejected. In
	    // state 0 the check is skipped because the edited day is a past day.
	    if (((hourEnd > endHour) || ((hourEnd == endHour) && (minuteEnd > systemCalendar.get(Calendar.MINUTE))))
		    && (presenceHandler.isValidOperationalState() != 0)) {
		builder.setMessage(R.string.end_of_work_day_end_time_incorrect);
		builder.setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		    }
		});
		AlertDialog timeErrorDialog = builder.create();
		timeErrorDialog.show();
		// Exit from the method.
		return;
	    }
	    
	    // Steps run in a fixed chain: visits, coaching drafts, location, then saving. Each step
	    // may stop the chain.
	    checkAreVisitDone();
	    
	} else if (view == cancelButton) {
	    /* Close the dialog. */
	    this.dismiss();
	}
    }
    
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	/* Set times */
	hourEnd = hourOfDay;
	minuteEnd = minute;
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	// Year, month and day are placeholders, because only HH:mm is formatted.
	GregorianCalendar calendar = new GregorianCalendar(0, 0, 0, hourOfDay, minute);
	hourPicker.setText(timeFormat.format(calendar.getTime()));
    }
    
    /**
     * Shows message and asks user what to do (close app, synchronize...) when ending day.
     * 
     * @param message
     */
    private void showExitQuestionDialog(final String message) {
		
	/* Autosync helper. */
	WorkingDaySyncConfig config = new WorkingDaySyncConfig();
	final AutoSynchHelper autoSynchHelper = new AutoSynchHelper(getContext(), config);
	
	/* Configuration for working day synch conditions. */
	WorkingDaySynchConditions workingDaySynchConditions = new WorkingDaySynchConditions(config);
	
	// Whatever the answer, the close question is shown afterwards. A positive answer only starts
	// sync first.
	autoSynchHelper.setCustomListener((requestCode, choice) -> {
	    if (choice == DialogInterface.BUTTON_POSITIVE) {
	        autoSynchHelper.sync();
	    }
	    EndOfWorkDayDialog.this.closeAppDialog(message);
	});
		
	/* If there is user acceptation there is need to enable dialog. */
	if (!autoSynchHelper.isUserAcceptationRequired()) {
		autoSynchHelper.syncWithConditionsCheck(workingDaySynchConditions, true);
	} else {
	    	autoSynchHelper.syncWithConditionsCheck(workingDaySynchConditions, false);
	    	
	}	
    }
    
    /**
     * Shows question and controls the end day procedure.
     * 
     * @param message 
     */
    private void closeAppDialog(final String message) {
	
	/* Self reference to hide or cancel current dialog. */
	final EndOfWorkDayDialog mainDialog = this;
	
	/* Create alertdialog builder. */
	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	builder.setMessage(message);
	/* Positive button. */
	builder.setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int id) {
		// Cancel the alert dialog.
		dialog.cancel();
		// Cancel the main dialog.
		mainDialog.cancel();
	    }
	});
	/* Negative button. */
	builder.setNegativeButton(R.string.button_cancel_label, new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int id) {
		// Cancel the alert dialog.
		dialog.cancel();
		// Hide end of work day dialog.
		mainDialog.dismiss();
	    }
	});
	/* Display question. */
	AlertDialog revenueQuestionDialog = builder.create();
	revenueQuestionDialog.show();
    }
    
    /**
     * Checks whether all visits are finished.
     */
    private void checkAreVisitDone() {
	/* Get registry flag for "block finishing day when there are incomplete visits". */
    	int blockFinishOn = SysRegistryUtils.getInstance().getRegistryValue("working_day_block_finish_on_incomplete_visits", 0);
    	/* User view mode. */
    	int userView = SysRegistryUtils.getInstance().getRegistryValue("system_user_type", 0);
    	/* Check only if block flag is on. */
    	if ((blockFinishOn == 1) && (userView <= 0)) {
 	    // Only users with system_user_type 0 or below are checked, and only when the blocking flag
 	    // is 1. Everyone else goes straight to the coaching draft check.
 	    Date workDayDate = getWorkDayDate();
    	    new AreVisitFinishedTask(ctx, workDayDate, new AreVisitFinishedTask.AreVisitsFinishedCallback() {
    		@Override
    		public void areVisitsFinished(boolean areFinished) {
		    // With unfinished visits the chain stops. The user can only look at the list, and
		    // nothing is saved.
		    if (areFinished) {
	    	        // check coaching drafts
		    	checkCoachingDrafts();
		    } else {
		    	/* Visits are NOT finished - display question, whether to show list or not */
		    	showUnfinishedVisitDialog();	    
		    }
    		}
    	    }).execute();
	} else {
	    checkCoachingDrafts();
	}
    }

    /**
     * Returns work day date or current system date, if work day is completed.
     * 
     * @return
     */
    private Date getWorkDayDate() {
	Date workDayDate = null;
    	/* String to be parsed. */
    	String date = null;
    	/* Present user state. */
    	int state = presenceHandler.isValidOperationalState();
    	/* Set date, if there is need. */
    	if (state == 0) {
    	    date = presenceHandler.getLastModifiedDay()[2];
    		/* Parse the date. */
	    	try {
	    	    // A failed parse leaves null, and the current date is used instead.
	    	    workDayDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
	    	} catch (Exception e) {
   	    	}
    	}
    	/* If there is no date - set current date. */
    	if (workDayDate == null) {
    	    workDayDate = new Date();
    	}
	return workDayDate;
    }
    
    private void showUnfinishedVisitDialog() {
	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
	
	builder.setMessage(R.string.show_unfinished_visits_question)
    	       .setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
		       // User clicks a button, so close the dialog.
		       dialog.dismiss();
		       //Display the list of unfinished visits.
		       showUnfinishedVisitList();
    	           }
    	       }).setNegativeButton(R.string.button_cancel_label, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	               // Again, user clicks a button, so close the dialog.
    	               dialog.dismiss();
    	           }
    	       });
	
	AlertDialog unfinishedVisitsQuestionDialog = builder.create();
	unfinishedVisitsQuestionDialog.show();
    }
    
    /**
     * Displays list of unfinished visits for specified date.
     */
    public void showUnfinishedVisitList() {
	Intent intent = new Intent(ctx, UnfinishedVisitList.class);
	// Date is Serializable, so it goes into the intent as a Serializable extra.
	intent.putExtra("sfa_form_list_fragment_visit_day", getWorkDayDate());
	ctx.startActivity(intent);
    }

    public void checkCoachingDrafts() {
        boolean openDrafts = false;
	if (SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
	    String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	    // Matches result ids whose single row in the whole table has status "11306" and today's
	    // date. A second row for the same id, on any date or status, makes count(*) above 1 and
	    // drops it. This uses today's date, not the work day date.
	    Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select FSZ_ID_WYNIK " +
                "from UI_FS_DZIENNIK " +
		"where FSZ_ID_WYNIK in (" +
		    "select FSZ_ID_WYNIK " +
		    "from UI_FS_DZIENNIK " +
		    "where FSZ_SLO_STATUS = ? " +
		    "and DATE(FSZ_DATA_CZAS) = ?) " +
		"group by FSZ_ID_WYNIK " +
		"having count(*) = 1", new String[]{"11306", today});
	    // moveToFirst() is true when at least one matching id exists.
	    openDrafts = c.moveToFirst();
 	    c.close();
	}
        if (openDrafts) {
            // With open drafts the chain stops here whatever the answer. The day is saved only
            // after the user presses the positive button of this dialog again with no drafts left.
            DialogFactory.getYesNoAlertDialog(ctx, ctx.getString(R.string.open_draft_on_day_end_warning), 1, new DialogFactoryListener() {
		@Override
		public void dialogButtonPressed(int requestCode, int choice) {
	            if (choice == DialogInterface.BUTTON_POSITIVE) {
	        	Intent intent = new Intent(ctx, CoachingsList.class);
	        	intent.putExtra("sfa_coaching_mode", CoachingsList.COACHING_MODE_COACH);
	        	intent.putExtra("sfa_coaching_status_kos", true);
	        	ctx.startActivity(intent);
	            }
	        }
	    }).show();
	} else {
	    checkGps();
	}
    }
    
    public void checkGps() {
        /* Does location manager tool have to check whether location is on? */
        int gpsOnTipEveryEvent = SysRegistryUtils.getInstance().getRegistryValue("gps_location_show_tip_on_every_event", 1);
        int gpsOnEvent = SysRegistryUtils.getInstance().getRegistryValue("gps_location_get_on_event_2", 0);
        // Both flags must be set, and location must be off, before the user is asked to enable it.
        boolean isGpsOnEvent = (gpsOnEvent == 1);
        /* Check location tool state. */
        if ((gpsOnTipEveryEvent == 1) && isGpsOnEvent
        	&& !SFARuntime.getInstance().getSfaLocationManager().isLocationToolEnabled(mainScreen)) {
            /* Check for localization permit. */
            boolean localisationPermitted = PermissionManager.checkGpsPermission(mainScreen, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE);
            /* Ask user only if localization permitted. */
            if (localisationPermitted) {
		// Request code 176234 comes back to dialogButtonPressed of this dialog through
		// dialogListener.
		DialogFactory.getYesNoAlertDialog(ctx, ctx.getResources().getString(R.string.message_location_enable),
			176234, dialogListener).show();
            }
        /* If there is no need or localisation tool enabled - store form result. */
        } else {
            startSaving(true);
        }
    }
    
    /**
     * Starts saving dialog results.
     */
    private void startSaving(boolean storeLocation) {
	/* If there is need to store location. */
        if (storeLocation) {
            /* Check for permissions. */
            if (PermissionManager.checkGpsPermission(mainScreen, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)) {
                /* Try to store localisation event. */
                SFALocationManagerListener listener = this;
                // Location event type 2 is stored against the working day id. On false nothing is
                // saved here, and continueAction later calls startSaving(false), which skips this
                // block.
                boolean ret = SFARuntime.getInstance().getSfaLocationManager().storeLocationEvent(mainScreen,
        	        2, Integer.parseInt(startId.trim()),
        	        listener, new LocationManagerParams());
                /* Do nothing if not success. */
                if (!ret) {
        	    return;
                }
            /* If cannot check for localisation permission - do nothing. */
            } else {
        	return;
            }
        }
	/* Show dialog. */
	progressDialog.show();
	/* End day data to save. */
	dataForSaving = new Vector<SimpleFormItem>();
	/* Save work end and counter2. */
	Calendar systemCalendar = Calendar.getInstance();
	// Gives e.g. "17:42:05.123" after the date part, the moment of saving, independent of the
	// picked time.
	String timeFormatString = "yyyy-MM-dd HH:mm:ss.SSS";
	SimpleDateFormat timeFormat = new SimpleDateFormat(timeFormatString);
	// set current time as automatic end of work
	addFormItem(4, "DZP_KONIEC_AUTO",
		timeFormat.format(systemCalendar.getTime()));
	// set end of work by user
	addFormItem(4, "DZP_KONIEC",
		hourPicker.getText().toString() + ":00.000".trim());
	addFormItem(2, "DZP_LICZNIK2",
		distanceCounter.getText().toString().trim());
	// "1" marks the working day as finished.
	addFormItem(2, "DZP_ZAKONCZONY", "1");
	/* Save end of work day form. */
	FormSaveTask formSaveTask = new FormSaveTask(this, FormSaveTask.MAKE_UPDATE, Integer.parseInt(startId.trim()),
		"DZIENPRACY", "DZP_ID");
	formSaveTask.execute(dataForSaving);	
    }
    
    /**
     * Adds form item for dialog result saving.
     * 
     * @param type
     * @param fieldName
     * @param value
     */
    private void addFormItem(int type, String fieldName, String value) {
        /* If not initialized - do nothing. */
        if (dataForSaving != null) {
    	    /* Form item instance. */
    	    SimpleFormItem item = new SimpleFormItem();
    	    /* Set form item data. */
    	    item.setValue(value);
    	    item.setType(type);
    	    item.setTableName("DZIENPRACY");
    	    item.setFieldName(fieldName);
    	    /* Add item to vector. */
    	    dataForSaving.add(item);
        }
    }

    @Override
    public void savingResult(int resultCode) {
	/* Dismiss the progress dialog. */
	progressDialog.cancel();
	/* Check save result. */
	if (resultCode == FormSaveTask.RESULT_OK) {
	    /* If presence screen is to be triggered - show dialogs and synch. */
	    if (mainScreen.getTriggerPresenceScreen()) {
		// Clearing the flag first means the presence path runs only once for this trigger.
		mainScreen.setTriggerPresenceScreen(false);

		// Dismiss itself because we no longer need EndOfWorkDayDialog here.
		dismiss();
		
		dialogManager = new SfaDialogManager(mainScreen);
	    	dialogManager.setAllDialogsShowedListener(new SfaDialogManager.AllDialogsShowedListener() {
	    		@Override
    			public void allDialogsShowed() {
    			    /* Synch conditions. */
    			    WorkingDaySyncConfig config = new WorkingDaySyncConfig();
    			    /* Autosync helper. */
    			    final AutoSynchHelper autoSynchHelper = new AutoSynchHelper(getContext(), config);

    			    /* Configuration for working day synch conditions. */
    			    WorkingDaySynchConditions workingDaySynchConditions = new WorkingDaySynchConditions(config);
    			    /* Set main activity reference. */
    			    autoSynchHelper.setActivity(activity);

    			    autoSynchHelper.setCustomListener((requestCode, choice) -> {
    				/* Synchronize? */
    				if (choice == DialogInterface.BUTTON_POSITIVE) {
    				    /* Synchronize and then launch the presence screen. */
    				    autoSynchHelper.syncWithActivityToLunch(PresenceScreen.class.toString());
    				}
    			    });

    			    /* Synchronize with conditions check and launch the presence screen afterwards. */
    			    autoSynchHelper.syncWithConditionsCheckAndActivityToLunch(workingDaySynchConditions,
    				PresenceScreen.class.toString());
    			}
    	    	});
	    	dialogManager.showEventDialog(SfaDialogItem.DialogEvent.END_OF_WORK_EVENT, null, 0);
	    } else {
		appOnExitActions();
	    }
	} else if (resultCode == FormSaveTask.RESULT_LIMIT_ERROR) {
		showInfoDialog();
	} else {
	    /* Show error message. */
	    Toast.makeText(ctx, ctx.getResources().getString(R.string.message_form_save_failed),
		    Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * Shows info dialog in case of full fill id range
     */
    private void showInfoDialog() {
	DialogFactory.getAlertDialog(ctx, ctx.getString(R.string.message_id_range_max)).show();
    }
    
    @Override
    public void newRowSaved(int newId) {
	/* Nothing */
    }

    @Override
    public void continueAction(LocationManagerParams params) {
	/* Store form result, without checking location. */
	startSaving(false);
    }

    @Override
    public void dialogButtonPressed(int requestCode, int result) {
	/* Answer to the location enable question. */
        if (requestCode == 176234) {
            /* Display location tool settings. */
            if (result == DialogInterface.BUTTON_POSITIVE) {
		// Opening settings ends this attempt without saving, so the user has to press the positive
		// button again. Declining saves, still with a location event if permission is granted.
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		ctx.startActivity(intent);
            } else {
  		/* Continue saving. */
    		startSaving(true);
            }
        }
    }

    private void appOnExitActions() {
	/* Dismiss itself because we no longer need EndOfWorkDayDialog here. */
	dismiss();
	/* Show end of work event dialogs and synchronize on exit afterwards. */
	dialogManager = new SfaDialogManager(mainScreen);
	dialogManager.setAllDialogsShowedListener(new SfaDialogManager.AllDialogsShowedListener() {
		@Override
		public void allDialogsShowed() {
		    // synchronize on app exit after user check
		    synchOnExit();
		}
	});
	dialogManager.showEventDialog(SfaDialogItem.DialogEvent.END_OF_WORK_EVENT, null, 0);	    
	// This is set right after the event dialogs are requested, without waiting for them to close.
	SharkBlueService.wasClosedByTaskRemoveOrAppExit = true;
    }
    
    /**
     * Checks, if synch on exit is enabled.
     */
    private void synchOnExit() {
	/* If synchronization after finishing the day is enabled - do so. */
	if (SysRegistryUtils.getInstance().getRegistryValue("startup_synch_after_finish_day", 0) == 1) {
	    /* Ask user before synchronizing. */
	    DialogFactoryListener synchDialogListener = new DialogFactoryListener() {
		    @Override
		    public void dialogButtonPressed(int requestCode, int result) {
			/* If user wants to synchronize - display synchronization screen. */
	    		if (result == DialogInterface.BUTTON_POSITIVE) {
	    		    Intent intent = new Intent(mainScreen, SynchParamsScreen.class);
	    		    // Choosing sync skips the exit question. The sync screen is started for a
	    		    // result with request code 0.
	    		    mainScreen.startActivityForResult(intent, 0);	    			
	    		} else {
	    		    /* Classic way to exit. */
	    		    showExitQuestionDialog(ctx.getString(R.string.message_quit_app_question));
	    		}
		    }
	    	};
	    DialogFactory.getYesNoAlertDialog(mainScreen, ctx.getString(R.string.make_synch_on_app_exit_question),
	        1, synchDialogListener ).show();
	/* If synchronization after finishing the day is NOT enabled - use standard one. */
	} else {
	    showExitQuestionDialog(ctx.getString(R.string.end_of_work_day_exit_question));
	}
	
    }

    public SfaDialogManager getDialogManager() {
	return dialogManager;
    }

    public void setActivity(Activity activity) {
	this.activity = activity;
    }

	
}
