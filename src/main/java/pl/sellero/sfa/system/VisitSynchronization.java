/*
 * Counts customer visits in shared preferences and, when the registry sets autosync mode 1, offers
 * a scheduled synchronization once the count reaches the configured period. updateSyncVisitCounter
 * raises the count, and checkVisitSyncCounter compares it with the period and shows a yes/no
 * dialog. The answer comes back to dialogButtonPressed on the same instance. Yes launches the sync
 * screen for a result; No opens the skip-reason dialog, and once a reason is saved the count
 * returns to zero and the optional VisitScreenListener is told. Every method keeps the count under
 * VISIT_COUNTER in the "synchronization_preferences_name" preferences file.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;

public class VisitSynchronization implements DialogFactoryListener , SynchronizationSchedule.NoSyncReasonSavedListener {
	public final static String VISIT_COUNTER = "visit_counter";
	/**
	 * Null unless set through the instance checkVisitSyncCounter; instances made by the static
	 * overload never notify anyone.
	 */
	private VisitScreenListener vsListener = null;
	
	/**
	 * Called only from onSyncReasonSaved, not when Yes launches the sync screen.
	 */
	public interface VisitScreenListener{
		public void scheduledSyncDone();
	}
	
	/**
	 * Used both as the dialog's context and as the activity that starts the sync screen and
	 * receives its result.
	 */
	private Activity act = null;
	
	public VisitSynchronization(Activity act){
		super();
		this.act = act;
	}

	/**
	 * Outside mode 1 the visit is not counted at all, so switching the mode on later starts from
	 * whatever value was stored before.
	 */
	public static void updateSyncVisitCounter() {
		int timerMode = SysRegistryUtils.getInstance().getRegistryValue("autosync_mode", 0);
		if (timerMode == 1) {

			SharedPreferences sp = SFARuntime.getInstance().getAppContext().getSharedPreferences("synchronization_preferences_name", Context.MODE_PRIVATE);
			int countered = sp.getInt(VISIT_COUNTER, 0);

			countered++;
			System.err.println("test updateSyncVisitCounter " + countered);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(VISIT_COUNTER, countered);
			// apply writes asynchronously, but a following read through the same preferences
			// object already sees the new value.
			editor.apply();
		}
	}
	
	/**
	 * Passes this instance as the dialog listener so the button callback can reach the stored
	 * vsListener.
	 */
	public boolean checkVisitSyncCounter(VisitScreenListener vsl) {
		vsListener = vsl;
		return checkVisitSyncCounter(act, this);
	}	
	
	/**
	 * 
	 * @return true if no scheduled sync is needed, false if need to show sync dialog
	 */
	public static boolean checkVisitSyncCounter(Activity act) {
		return checkVisitSyncCounter(act, new VisitSynchronization(act));
	}
	
	/**
	 * Example with period 5: stored counts 0 to 4 return true with no dialog, while 5 or more show
	 * the dialog and return false. With the period missing it defaults to 0, so in mode 1 every
	 * check shows the dialog.
	 */
	private static boolean checkVisitSyncCounter(Activity act, VisitSynchronization dfl) {
		int timerMode = SysRegistryUtils.getInstance().getRegistryValue("autosync_mode", 0);
		System.err.println("checkVisitSyncCounter timerMode " + timerMode);
		if (timerMode == 1) {
			int maxCounter = SysRegistryUtils.getInstance().getRegistryValue("autosync_every_period", 0);

			int countered = act.getSharedPreferences("synchronization_preferences_name", Context.MODE_PRIVATE).getInt(VISIT_COUNTER, 0);

			System.err.println("test checkVisitSyncCounter counter " + countered);
			if(countered >= maxCounter) {
				DialogFactory.getYesNoAlertDialog(act,
						act.getString(R.string.message_want_synch),
						1, dfl).show();

				// The counter is not changed here; it is reset only after a skip reason is saved.
				return false;
			}
		}

		return true;
	}
	

	//Yes starts a scheduled synchronization, No asks for the reason of skipping it
	@Override
	public void dialogButtonPressed(int id, int button) {
		// The dialog id is ignored, and buttons other than positive and negative do nothing.
		if (button == DialogInterface.BUTTON_POSITIVE) {
			Intent runSync = new Intent(act, SynchExchangeScreen.class);
			runSync.putExtra("synch_type", 0);
			runSync.putExtra("is_first_synch", false);
			runSync.putExtra("is_synch_after_login", false);
			runSync.putExtra("synch_exchange_screen_is_scheduled_sync", true);
			// The sync outcome is delivered to the activity's onActivityResult under
			// SYNC_ON_VISIT_EXIT_REQUEST, so that activity must handle this request code.
			act.startActivityForResult(runSync, CustomerCardScreen.SYNC_ON_VISIT_EXIT_REQUEST);
		} else if (button == DialogInterface.BUTTON_NEGATIVE) {
			SynchronizationSchedule.showSyncReasonDlg(act, this);
		}
	}
	
	public static void resetVisitCounter() {
		SharedPreferences sp = SFARuntime.getInstance().getAppContext().getSharedPreferences("synchronization_preferences_name", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(VISIT_COUNTER, 0);
		edit.apply();
	}

	@Override
	public void onSyncReasonSaved() {
		// Resetting here means the next dialog appears only after another full period of counted
		// visits.
		VisitSynchronization.resetVisitCounter();
		if (vsListener != null) {
			vsListener.scheduledSyncDone();
		}
	}
	
}
