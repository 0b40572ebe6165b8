/*
 * Tests registering presence and absence through the main screen's presence button, then reads
 * back PresenceHandler state and DZIENPRACY rows. registerPresence only fills in and submits the
 * presence tab and returns the screen, so its caller, here or in ExpensesTest, decides whether to
 * wait for the screen to finish or for an error alert. registerWorkDay adds that wait for the
 * success case. absenceTab prepares the absence tab, and submitAbsenceBackIn picks the return date
 * and submits. endTheDayLeftOpen prepares the two tests in which a previous day left open is ended
 * with or without a synchronization.
 */
package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.screens.EndOfWorkDayDialog;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.PresenceScreen;
import pl.sellero.sfa.screens.SubordinateList;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.system.synch.AutoSynchHelper;

/** The rep's own presence or absence at work, registered from the main screen (a supervisor's with her subordinate of the day). */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** From the main screen, today's work day registered as present, and the presence screen closed. */
    public static void registerWorkDay(MainScreen main) {
        // Waits for the screen to finish, since a successful registration closes it.
        PresenceScreen presence = registerPresence(main, 1, 0);
        SfaTestSupport.waitFor(presence::isFinishing);
    }

    /** From the main screen, the work day is registered as present: the first activity, and the second when days2 isn't 0. */
    public static PresenceScreen registerPresence(MainScreen main, int days1, int days2) {
        // days1 and days2 are spinner positions, not day counts. The first activity is always
        // position 1, and the second activity is position 0 when days2 is 0, otherwise position 2.
        // The distance counter is always 120.
        main.findViewById(R.id.main_screen_presence_btn).performClick();
        PresenceScreen screen = SfaTestSupport.next(main, PresenceScreen.class);
        Spinner activity1 = screen.findViewById(R.id.presenceActivity1ActivitySelect);
        // Selections are made only after the first activity spinner has its adapter.
        SfaTestSupport.waitFor(() -> activity1.getAdapter() != null);
        activity1.setSelection(1);
        ((Spinner) screen.findViewById(R.id.presenceActivity1DaysSelect)).setSelection(days1);
        ((Spinner) screen.findViewById(R.id.presenceActivity2ActivitySelect)).setSelection(days2 == 0 ? 0 : 2);
        ((Spinner) screen.findViewById(R.id.presenceActivity2DaysSelect)).setSelection(days2);
        ((TextView) screen.findViewById(R.id.presenceDistanceCounterEditText)).setText("120");
        screen.findViewById(R.id.presenceSubmitButton).performClick();
        return screen;
    }

    /** From the main screen, the presence screen on its absence tab, with the first reason picked and the distance counter at 0. */
    private static PresenceScreen absenceTab(MainScreen main) {
        main.findViewById(R.id.main_screen_presence_btn).performClick();
        PresenceScreen screen = SfaTestSupport.next(main, PresenceScreen.class);
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        Spinner reason = screen.findViewById(R.id.absenceReason);
        // The reason spinner must hold three entries, and position 1 is picked.
        SfaTestSupport.waitFor(() -> reason.getAdapter() != null && reason.getAdapter().getCount() == 3);
        reason.setSelection(1);
        ((TextView) screen.findViewById(R.id.absenceDistanceCounterEditText)).setText("0");
        return screen;
    }

    /** The absence's return date picked that many days from today and the absence submitted: the screen closed, and the return date. */
    private static Calendar submitAbsenceBackIn(PresenceScreen screen, int days) {
        screen.findViewById(R.id.absencePickDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, as updateDate expects. For example, with days 2 the picker
        // is set to the date two days after today.
        Calendar back = Calendar.getInstance();
        back.add(Calendar.DATE, days);
        picker.updateDate(back.get(Calendar.YEAR), back.get(Calendar.MONTH), back.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the picked date reach the screen before the submit click.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.absenceSubmitButton).performClick();
        SfaTestSupport.waitFor(screen::isFinishing);
        return back;
    }

    @Test
    public void presenceIsRegisteredOnlyForAWholeDay() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");

        // 0.5 and 1 don't make one day: refused, nothing written
        PresenceScreen refused = registerPresence(main, 2, 1);
        // Positions 2 and 1 are refused with the error alert, and the state stays
        // PRESENCE_NOT_REGISTERED.
        AlertDialog error = SfaTestSupport.waitForAlert();
        assertEquals(refused.getString(R.string.presence_absent_days_not_sum_to_1_error), SfaTestSupport.alertMessage(error));
        assertEquals(PresenceHandler.PRESENCE_NOT_REGISTERED, new PresenceHandler().isValidOperationalState());
        // The refused screen is finished by hand, so the next registerPresence works on a new
        // screen.
        refused.finish();

        // half a day in the field, half in the office
        PresenceScreen screen = registerPresence(main, 2, 2);
        SfaTestSupport.waitFor(screen::isFinishing);
        PresenceHandler handler = new PresenceHandler();
        assertTrue(handler.isWorkDayRegistered());
        assertTrue(handler.isPresent(handler.getCurrentDay()));
        // The counter is stored as the entered string "120".
        assertEquals("120", handler.getCounter(handler.getCurrentDay()));
        Hashtable<String, String> day = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select DZP_ID, DZP_SLO_TYP, DZP_ILOSC, DZP_SLO_TYP1, DZP_ILOSC1 from DZIENPRACY where DZP_ID_REP = 2 and DZP_OBECNOSC = 1"
                + " order by DZP_DATA desc", null);
        // The new day must get the exact id 2000001.
        assertEquals("2000001", day.get("dzp_id"));
        // Joins the four stored values into one string so that a single assertion covers them all.
        assertEquals("17001 17012 17002 17012", day.get("dzp_slo_typ") + " " + day.get("dzp_ilosc") + " "
                + day.get("dzp_slo_typ1") + " " + day.get("dzp_ilosc1"));
        // the new day and the moved id range wait for the upload
        assertEquals(2, SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_upload",
                "table_name in ('DZIENPRACY', 'ZAKRES')"));
    }

    @Test
    public void absenceIsRegisteredUntilThePickedReturnDate() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        PresenceScreen screen = absenceTab(main);

        // no return date picked: refused
        screen.findViewById(R.id.absenceSubmitButton).performClick();
        // The refusal dialog's text is read from android.R.id.message, and the dialog is dismissed
        // before the date is picked.
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.presence_absent_no_data_picked_error),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.dismiss();

        // back in two days: three days of illness from today
        Calendar back = submitAbsenceBackIn(screen, 2);
        PresenceHandler handler = new PresenceHandler();
        // After an absence, the state becomes CURRENT_DAY_NOT_FINNISHED and the day is not
        // present.
        assertEquals(PresenceHandler.CURRENT_DAY_NOT_FINNISHED, handler.isValidOperationalState());
        assertEquals(false, handler.isPresent(handler.getCurrentDay()));
        Hashtable<String, String> day = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select DZP_SLO_TYP, DZP_ILOSC, DZP_DATA_DO from DZIENPRACY where DZP_ID = " + handler.getIdToOperate(), null);
        // A return date two days ahead gives DZP_ILOSC 3 (today plus two more), and DZP_DATA_DO
        // equals the picked date.
        assertEquals("17061 3 " + new SimpleDateFormat("yyyy-MM-dd").format(back.getTime()),
                day.get("dzp_slo_typ") + " " + day.get("dzp_ilosc") + " " + day.get("dzp_data_do"));
    }

    @Test
    public void anAbsenceOpenedAgainAndSavedKeepsItsDays() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        PresenceScreen screen = absenceTab(main);
        Calendar back = submitAbsenceBackIn(screen, 2);

        // opened again on its absence tab with the stored return date; a note added and saved: still three days
        main.findViewById(R.id.main_screen_presence_btn).performClick();
        PresenceScreen again = SfaTestSupport.next(main, PresenceScreen.class);
        shadowOf(Looper.getMainLooper()).idle();
        String backDate = new SimpleDateFormat("yyyy-MM-dd").format(back.getTime());
        TextView returnDate = again.findViewById(R.id.absencePickDateButton);
        // The reopened screen shows the stored return date on its pick button, which proves the
        // absence was loaded back.
        SfaTestSupport.waitFor(() -> backDate.equals(returnDate.getText().toString()));
        ((TextView) again.findViewById(R.id.absenceNoteEditText)).setText("L4");
        again.findViewById(R.id.absenceSubmitButton).performClick();
        SfaTestSupport.waitFor(again::isFinishing);
        PresenceHandler handler = new PresenceHandler();
        Hashtable<String, String> day = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select DZP_ILOSC, DZP_DATA_DO, DZP_NOTATKA from DZIENPRACY where DZP_ID = " + handler.getIdToOperate(), null);
        // After the second save, DZP_ILOSC is still 3, with the same date and the new note.
        assertEquals("3 " + backDate + " L4", day.get("dzp_ilosc") + " " + day.get("dzp_data_do") + " " + day.get("dzp_notatka"));
    }

    @Test
    public void aSupervisorsWorkDayAsksForTheSubordinateOfTheDay() {
        MainScreen main = SubordinatesTest.firstSynchronizationOnBehalfOfJan();
        SFAPersistence settings = SFARuntime.getInstance().getSfaPersistence();
        main.findViewById(R.id.main_screen_presence_btn).performClick();
        PresenceScreen screen = SfaTestSupport.next(main, PresenceScreen.class);
        Spinner activity1 = screen.findViewById(R.id.presenceActivity1ActivitySelect);
        SfaTestSupport.waitFor(() -> activity1.getAdapter() != null);
        ((TextView) screen.findViewById(R.id.presenceDistanceCounterEditText)).setText("40");

        // no activity picked: refused
        screen.findViewById(R.id.presenceSubmitButton).performClick();
        AlertDialog refused = SfaTestSupport.waitForAlert();
        assertEquals(screen.getString(R.string.presence_absent_no_activity_selected_error), SfaTestSupport.alertMessage(refused));
        refused.dismiss();

        // a whole day in the field: saved under anna, who is then asked for the subordinate of the day
        activity1.setSelection(1);
        ((Spinner) screen.findViewById(R.id.presenceActivity1DaysSelect)).setSelection(1);
        screen.findViewById(R.id.presenceSubmitButton).performClick();
        AlertDialog ask = SfaTestSupport.waitForAlert();
        assertEquals(screen.getString(R.string.register_workday_no_subordinate), SfaTestSupport.alertMessage(ask));
        // The day is already stored under rep 1 with id 1000001 and counter 40 in DZP_LICZNIK1
        // before any subordinate is chosen.
        Hashtable<String, String> day = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select DZP_ID, DZP_SLO_TYP, DZP_ILOSC, DZP_LICZNIK1 from DZIENPRACY where DZP_ID_REP = 1 and DZP_OBECNOSC = 1", null);
        assertEquals("1000001 17001 17011 40", day.get("dzp_id") + " " + day.get("dzp_slo_typ") + " " + day.get("dzp_ilosc")
                + " " + day.get("dzp_licznik1"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SubordinateList subordinates = SfaTestSupport.next(screen, SubordinateList.class);
        ListView reps = subordinates.findViewById(R.id.subordinate_list);
        SfaTestSupport.waitFor(() -> reps.getAdapter().getCount() == 2);
        // Picks the first of the two subordinates and confirms; the list then finishes.
        reps.performItemClick(null, 0, 0);
        subordinates.findViewById(R.id.choose_subrep_btn).performClick();
        SfaTestSupport.waitFor(subordinates::isFinishing);
        // The result is delivered by hand as RESULT_CANCELED with no data, yet afterwards the
        // stored sub-rep id is "2".
        shadowOf(screen).receiveResult(subordinates.getIntent(), Activity.RESULT_CANCELED, null);
        SfaTestSupport.waitFor(screen::isFinishing);
        assertEquals("2", settings.getSubRepId(new PresenceHandler()));
    }

    /** piotr's day of 2 March, left open on the server: after his first synchronization the presence entry asks to end it first. */
    private static MainScreen endTheDayLeftOpen() {
        SfaTestSupport.firstSynchronization("piotr", "piotr123");
        MainScreen main = SfaTestSupport.loginToMainScreen("piotr", "piotr123");
        // Right after the synchronization, the state must be PREVIOUS_DAY_NOT_FINNISHED.
        assertEquals(PresenceHandler.PREVIOUS_DAY_NOT_FINNISHED, new PresenceHandler().isValidOperationalState());
        main.findViewById(R.id.main_screen_presence_btn).performClick();
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EndOfWorkDayDialog);
        // The positive button of EndOfWorkDayDialog ends the open day.
        ShadowDialog.getLatestDialog().findViewById(R.id.end_of_work_day_positive_button).performClick();
        // synch_auto_working_day_mode and _confirm are 1 for piotr: the synchronization is asked for
        AlertDialog question = SfaTestSupport.waitForAlert();
        assertEquals(main.getString(R.string.message_want_synch), SfaTestSupport.alertMessage(question));
        // The day counts as ended before the synchronization question is answered.
        assertEquals(PresenceHandler.PRESENCE_NOT_REGISTERED, new PresenceHandler().isValidOperationalState());
        return main;
    }

    @Test
    public void theDayLeftOpenIsEndedWithoutASynchronization() {
        // no synchronization: the day is ended and waits for its upload, nothing opens
        MainScreen main = endTheDayLeftOpen();
        // Declining the synchronization starts no activity and leaves one DZIENPRACY upload
        // queued.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_upload", "table_name = 'DZIENPRACY'"));
    }

    @Test
    public void theDayLeftOpenIsEndedAndSynchronizedBeforeThePresenceScreen() {
        // synchronized: the ended day goes up to the stand-in, then the presence screen opens
        MainScreen main = endTheDayLeftOpen();
        // Accepting starts SynchExchangeScreen for a result with LAUNCH_ACTIVITY_REQUEST. The test
        // builds it from the recorded intent and requires the synchronization to succeed, with
        // techInfo as the failure message.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult synch = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AutoSynchHelper.LAUNCH_ACTIVITY_REQUEST, synch.requestCode);
        SynchExchangeScreen exchange = Robolectric.buildActivity(SynchExchangeScreen.class, synch.intent).setup().get();
        assertTrue(SfaTestSupport.techInfo(exchange), SfaTestSupport.awaitSynchronization(exchange));
        // The synchronization clears the queued DZIENPRACY upload.
        assertEquals(0, SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_upload", "table_name = 'DZIENPRACY'"));
        exchange.findViewById(R.id.synchExchangeActionButton).performClick();
        assertTrue(exchange.isFinishing());
        // The exchange screen's result code and intent are passed back to the main screen, which
        // then starts PresenceScreen.
        shadowOf(main).receiveResult(synch.intent, shadowOf(exchange).getResultCode(), shadowOf(exchange).getResultIntent());
        SfaTestSupport.next(main, PresenceScreen.class);
    }
}
