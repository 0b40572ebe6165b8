/*
 * Coaching menu in which eleven buttons share one listener; it compares the clicked view with the
 * stored fields and opens the matching screen, dialog or rep picker. Eight buttons open their
 * target directly. The two distance filters and the absence list first require a selected
 * subordinate rep when the persistence reports kos mode. The distance dialog collects a maximum
 * distance and optionally a date and passes them as extras to the customer list. The presence list
 * is started for a result, and a successful return is confirmed with a toast.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.presentation.customerlist.CustomersListFragment;
import pl.sellero.sfa.system.CochingRepPicker;
import pl.sellero.sfa.system.SynchronizationSchedule;

/**
 * Coaching main menu
 * 
 */
public class CoachingMenuScreen extends AppCompatActivity {
	private Button selectPersonBtn;
	private Button distanceBtn;
	private Button distanceTimeBtn;
	private Button absenceListBtn;
	private Button presenceListBtn;
	private Button deactCustomersBtn;
	private Button assetsRemovalBtn;
	private Button trainingBtn;
	private Button myTrainingBtn;
	private Button registerCoachingBtn;
	private Button newCustomersContractsBtn;
	private ImageView subRepBar;
	
	/**
	 * Request code for the presence list; onActivityResult reacts only to this code.
	 */
	private final static int PRESENCE_REASON_LIST_REQUEST = 101;
	
	/**
	 * Refers to the activity from inside CoachingOnClickListener, where this would be the
	 * listener.
	 */
	private final Activity act = this;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coaching_menu_layout);
        
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.coaching_main_menu_label));
        
        // One listener serves all buttons and matches clicks by identity, so each button field
        // must be assigned here.
        CoachingOnClickListener coachingOnClickListener = new CoachingOnClickListener();
        
        selectPersonBtn = findViewById(R.id.select_audited_person_btn);
        selectPersonBtn.setOnClickListener(coachingOnClickListener);
        distanceBtn = findViewById(R.id.filter_customers_by_distance_btn);
        distanceBtn.setOnClickListener(coachingOnClickListener);
        distanceTimeBtn = findViewById(R.id.filter_customers_by_distance_and_time_btn);
        distanceTimeBtn.setOnClickListener(coachingOnClickListener);
        absenceListBtn = findViewById(R.id.absence_list_btn);
        absenceListBtn.setOnClickListener(coachingOnClickListener);
        presenceListBtn = findViewById(R.id.presence_list_btn);
        presenceListBtn.setOnClickListener(coachingOnClickListener);
        deactCustomersBtn = findViewById(R.id.deactivated_customers_btn);
        deactCustomersBtn.setOnClickListener(coachingOnClickListener);
        assetsRemovalBtn = findViewById(R.id.assets_removal_btn);
        assetsRemovalBtn.setOnClickListener(coachingOnClickListener);
        trainingBtn = findViewById(R.id.training_btn);
        trainingBtn.setOnClickListener(coachingOnClickListener);
        myTrainingBtn = findViewById(R.id.my_training_btn);
        myTrainingBtn.setOnClickListener(coachingOnClickListener);
        registerCoachingBtn = findViewById(R.id.register_new_coaching_btn);
        registerCoachingBtn.setOnClickListener(coachingOnClickListener);
        newCustomersContractsBtn = findViewById(R.id.new_customers_contracts_btn);
        newCustomersContractsBtn.setOnClickListener(coachingOnClickListener);
        
        subRepBar = findViewById(R.id.sub_rep_bar);
	}
	
	/**
	 * The subtitle bar is redrawn and the sync schedule checked on every start, so both also run
	 * when the user comes back from another screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		drawSubtitleBar();
		SynchronizationSchedule.checkScheduledSync(this);
	}

	private void drawSubtitleBar() {
		SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
	}

	
	
	/**
	 * Sets the opened-by-supervisor flag to true for the contracts screen.
	 */
	private void showNewCustomersContractsList() {
		Intent intent = new Intent(this, NewCustomersContractsScreen.class);
		intent.putExtra("sfa_new_customers_contracts_opened_by_supervisor", true);
		startActivity(intent);
	}
	
	private void showCoachingsList (boolean isCurrent) {		
		Intent intent = new Intent(this, CoachingsList.class);
		if (isCurrent) {
			// TRAINEE for the current user's own coachings, COACH for the general list; both set
			// the kos status flag.
			intent.putExtra("sfa_coaching_mode", CoachingsList.COACHING_MODE_TRAINEE);
		} else {
			intent.putExtra("sfa_coaching_mode", CoachingsList.COACHING_MODE_COACH);
		}
		intent.putExtra("sfa_coaching_status_kos", true);
		startActivity(intent);
	}

	/**
	 * The click handler passes 1 for the deactivated customers button and 2 for the assets removal
	 * button; the value is forwarded unchanged.
	 */
	private void showDeactCustomersList (int customerDeactivationType) {
		Intent i = new Intent(this, CustomersDeactListScreen.class);
		i.putExtra("customers_deact_list_screen_deactivation_type", customerDeactivationType);
		startActivity(i);
	}
	
	/**
	 * Started for a result so onActivityResult can confirm a RESULT_OK return.
	 */
	private void showPresenceReasonList() {
		Intent i = new Intent(this, PresenceListScreen.class);
		startActivityForResult(i, CoachingMenuScreen.PRESENCE_REASON_LIST_REQUEST);
	}
	
	private void showAbsenceList () {
		Intent i = new Intent(this, AbsenceListScreen.class);
		startActivity(i);
	}
	
	private void showAuditRepList() {
		Intent i = new Intent(this, SubordinateList.class);
		startActivity(i);
	}
	
	/**
	 * Shows window which ask for data which are required for clients selecting for coaching
	 * @param isTime - if true it also ask for visit date
	 */
	private void showInsertDistanceDlg(boolean isTime) {
		// Inflated without a parent because the view becomes the dialog's content below.
		View view = getLayoutInflater().inflate(R.layout.insert_distance_dialog, null);
		
		// Without the time option the date picker row is hidden, and the date extra stays 0.
		if (!isTime) {
			view.findViewById(R.id.date_picker_layout).setVisibility(View.GONE);
		}
		
		final DatePicker datePicker = (DatePicker)view.findViewById(R.id.oldest_visit_date_input);
		final EditText textInput = (EditText)view.findViewById(R.id.maximum_distance_input);
		Button okButton = (Button)view.findViewById(R.id.distance_dialog_ok_button);
		Button cancelButton = (Button)view.findViewById(R.id.distance_dialog_cancel_button);

		final boolean showDatePicker = isTime;
		
		final Dialog distDlg = new Dialog(this);
		distDlg.setContentView(view);		
		distDlg.setTitle(R.string.app_name);
		WindowManager.LayoutParams params = distDlg.getWindow().getAttributes();
		// Sets a fixed width of 265 density-independent pixels converted to pixels; at a density
		// of 2.0 the dialog is 530 px wide.
		params.width = (int)(265 * getResources().getDisplayMetrics().density);
		distDlg.getWindow().setAttributes(params);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				distDlg.dismiss();
			}
		});
		
		// This local act shadows the field, so the listener starts the activity from this screen.
		final CoachingMenuScreen act = this;
		
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog closes before the input is checked, so a bad entry means reopening it
				// from the menu.
				distDlg.dismiss();
				int distance;
				try {
					// Empty or non-numeric text, or a number beyond int range, makes parseInt
					// throw; a toast is shown and no list is opened.
					distance = Integer.parseInt(textInput.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(distDlg.getContext(), "Wprowadzono odleg\u0142o\u015b\u0107 w niepoprawnym formacie", Toast.LENGTH_SHORT).show();
					return;
				}
				
				long date = 0;
				if (showDatePicker) {
					Calendar cal = Calendar.getInstance();
					// DatePicker and Calendar both count months from 0, so the values pass through
					// unchanged. The time of day is not reset and keeps the current clock time.
					cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
					date = cal.getTime().getTime();
				}
				
				// Opens the customer list in show mode with the distance filter, given the
				// distance as an int and the date as epoch milliseconds, or 0 when no date was
				// asked.
				Intent intent = new Intent(act, CustomerListActivity.class);
				intent.putExtra("mode", CustomersListFragment.MODE_SHOW);
				intent.putExtra("second_mode", CustomersListFragment.MODE_FILTER_BY_DISTANCE);
				intent.putExtra("customer_list_filter_max_distance", distance);
				intent.putExtra("customer_list_filter_max_date", date);
				act.startActivity(intent);
			}
		});
		
		distDlg.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the presence list request is handled, and the superclass handler is not called.
		if (requestCode == CoachingMenuScreen.PRESENCE_REASON_LIST_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(this, getString(R.string.message_form_save_ok), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	private class CoachingOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The first eight branches open their target without looking at the selected rep.
			if (v == selectPersonBtn) {
				showAuditRepList();
			} else if (v == presenceListBtn) {
				showPresenceReasonList();
			} else if (v == deactCustomersBtn) {
				showDeactCustomersList(1);
			} else if (v == assetsRemovalBtn) {
				showDeactCustomersList(2);
			} else if (v == trainingBtn) {
				showCoachingsList(false);
			} else if (v == myTrainingBtn) {
				showCoachingsList(true);
			} else if (v == registerCoachingBtn) {
				new CochingRepPicker(act, 0).pickRepForCoaching();
			} else if (v == newCustomersContractsBtn) {
				showNewCustomersContractsList();
			} else {
				// remaining options need a selected subordinate rep in supervisor mode
				PresenceHandler ph = new PresenceHandler();
				String subRepId = SFARuntime.getInstance().getSfaPersistence().getSubRepId(ph);
				// When kos mode is off, the three remaining options run even with an empty sub rep
				// id. When it is on, the toast is shown and nothing opens.
				if (SFARuntime.getInstance().getSfaPersistence().isKosMode() && subRepId.length() == 0) {
					Toast.makeText(act, getString(R.string.no_selected_sub_rep), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Both distance buttons open the same dialog; only the time variant shows the date
				// picker.
				if (v == distanceBtn) {
					showInsertDistanceDlg(false);
				} else if (v == distanceTimeBtn) {
					showInsertDistanceDlg(true);
				} else if (v == absenceListBtn) {
					showAbsenceList();
				}
			}
		}
	}
}
