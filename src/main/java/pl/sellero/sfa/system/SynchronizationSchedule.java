package pl.sellero.sfa.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Listener implementation and main feature of this class is to show
 * confirmation dialog for a pending scheduled synchronization.
 */
public class SynchronizationSchedule implements DialogFactoryListener {

  /**
   * Request id of the synchronization question dialog
   */
  private static final int SYNCHRONIZATION_REQUEST_ID = 1;

  /**
   * Current activity context.
   */
  private Activity act;

  /**
   * Constructor.
   *
   * @param act current activity context
   */
  private SynchronizationSchedule(Activity act) {
    this.act = act;
  }

  /**
   * Method to check and handle scheduled synchronization flag.
   * If scheduled synchronization flag is active dialog is displayed
   * and user has final choice if synchronization process should run or not.
   *
   * @param act current activity context
   * @return true, if scheduled synchronization flag is off, dialog is not shown in that case
   * otherwise (flag is on or context is null) return false; dialog is shown when the flag is on
   */
  public static boolean checkScheduledSync(Activity act) {
    Bpower2Logs.Companion.i("SynchronizationSchedule", "test check scheduled synchronization");
    if (act == null) {
      Bpower2Logs.Companion.e(SynchronizationSchedule.class.getSimpleName(), "Passed context is null");
      return false;
    }
    SharedPreferences sharedPreferences = act.getSharedPreferences("synchronization_preferences_name", Context.MODE_PRIVATE);
    boolean scheduledSync = sharedPreferences.getBoolean("make_scheduled_synchronization", false);

    // show dialog
    if (scheduledSync && !DialogHandle.getInstance().isDialogShown()) {
      AlertDialog dlg = DialogFactory.getYesNoAlertDialog(act, act.getString(R.string.message_want_synch), SYNCHRONIZATION_REQUEST_ID, new SynchronizationSchedule(act));
      DialogHandle.getInstance().setQuestionDialog(dlg);
      dlg.show();
    }
    return !scheduledSync;
  }

  @Override
  public void dialogButtonPressed(int requestId, int action) {
    // Frees the question dialog slot before acting on the choice.
    DialogHandle.getInstance().removeQuestionDialog();
    if (action == DialogInterface.BUTTON_POSITIVE) {
      Intent newIntent = new Intent(act, SynchExchangeScreen.class);
      newIntent.putExtra("synch_type", 0);
      newIntent.putExtra("is_first_synch", false);
      newIntent.putExtra("is_synch_after_login", false);
      newIntent.putExtra("synch_exchange_screen_is_scheduled_sync", true);

      act.startActivity(newIntent);
    } else if (action == DialogInterface.BUTTON_NEGATIVE) {
      // Declining after retries are used up asks for a reason, and alarms reset only after it is
      // saved. Otherwise the next retry is armed.
      if (isMaxRepeat()) {
        showSyncReasonDlg(act, () -> SynchronizationAlarmManager.resetAlarms());
      } else {
        setupNextRepeatingAlarm(act);
      }
    }
  }

  public static void setupNextRepeatingAlarm(Activity act) {
    SharedPreferences.Editor editor = act.getSharedPreferences("synchronization_preferences_name", Context.MODE_PRIVATE).edit();
    // The flag is cleared first, so no prompt shows until an alarm fires again.
    editor.putBoolean("make_scheduled_synchronization", false);
    editor.apply();
    SynchronizationAlarmManager.startRepeatingAlarm(SFARuntime.getInstance().getAppContext());
  }

  public static boolean isMaxRepeat() {
    SharedPreferences pref = SFARuntime.getInstance().getAppContext().getSharedPreferences("synchronization_preferences_name", Context.MODE_PRIVATE);
    int repeatCounter = pref.getInt(SynchronizationAlarmManager.REPEAT_COUNTER, 0);

    int synchRepeat = SysRegistryUtils.getInstance().getRegistryValue("autosync_repeat_on_error", 0);
    System.err.println("test isMaxRepeat counter " + repeatCounter);

    // Strictly greater: with a limit of 2, counter 3 is the first that counts as maximal.
    return repeatCounter > synchRepeat;
  }

  public static void showSyncReasonDlg(final Activity act, NoSyncReasonSavedListener listener) {
    final int categId = 378;
    Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
            .rawQuery("select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = ?",
                    new String[]{Integer.toString(categId)});

    int size = c.getCount();
    final int[] ids = new int[size + 1];
    String[] names = new String[size + 1];

    // Slot 0 is a no-value choice saved as id 0. Database entries start at 1, so ids[which] lines
    // up with names.
    ids[0] = 0;
    names[0] = act.getString(R.string.no_value_label);
    int i = 1;
    while (c.moveToNext()) {
      ids[i] = c.getInt(0);
      names[i++] = c.getString(1);
    }
    c.close();

    ReasonDialog reasonDlg = new ReasonDialog(act, act.getString(R.string.no_scheduled_sync_reason),
            act.getString(R.string.no_scheduled_sync_reason), names,
            which -> saveNoSyncReason(ids[which], listener), true, true);
    reasonDlg.show();
    DialogHandle.getInstance().setReasonDialog(reasonDlg);
  }

  private static void saveNoSyncReason(int ordinalNumber, NoSyncReasonSavedListener listener) {
    ContentValues val = new ContentValues();
    val.put("DZN_ID_REP", SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""));
    val.put("DZN_ZDARZENIE", 23);
    // Receives the SLOWNIK id chosen, not a list position.
    val.put("DZN_OPIS", ordinalNumber);

    DatabaseUtils.getInstance().saveToTableWithRange("5", "DZIENNIK", val, "DZN_ID");
    if (listener != null) {
      listener.onSyncReasonSaved();
    }
  }

  public interface NoSyncReasonSavedListener {
    void onSyncReasonSaved();
  }
}
