/*
 * Robolectric tests of a supervisor working through the coaching menu on a subordinate's behalf:
 * choosing the audited subordinate, recording the team's presence for today, and listing, adding
 * and editing that subordinate's absences. Two shared helpers build the starting point: one runs
 * the first synchronization with its on-behalf choice and logs in, the other picks the audited
 * subordinate. Private helpers drive the forms: pick sets a date through the real date picker,
 * addAbsence and save submit the absence form and return the refusal text or null, and
 * openPresence with presence read a presence form back as one string. Results are checked on the
 * screens and directly in the AUDYT_DZIEN and scn_upload tables through SfaDatabase. Dates are
 * derived from the current day, so the expected values use inDays with the same yyyy-MM-dd format.
 */
package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.adapters.row.AbsenceRowItem;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.screens.AbsenceEditFormScreen;
import pl.sellero.sfa.screens.AbsenceListScreen;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.PresenceFormScreen;
import pl.sellero.sfa.screens.PresenceListScreen;
import pl.sellero.sfa.screens.SubordinateList;
import pl.sellero.sfa.screens.SynchExchangeScreen;

/** A supervisor works on behalf of a subordinate, picks him to audit, records the team's presence and sees his absences. */
@RunWith(RobolectricTestRunner.class)
public class SubordinatesTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** anna's first synchronization: she works on behalf of jan, the first of her two subordinates; then her login. */
    public static MainScreen firstSynchronizationOnBehalfOfJan() {
        // Starts synchronization without waiting for its end, because it stops at an on-behalf
        // choice that must be answered first.
        SynchExchangeScreen exchange = SfaTestSupport.startFirstSynchronization("anna", "anna123");
        AlertDialog behalf = SfaTestSupport.waitForAlert();
        // The choice must list exactly two subordinates; clicking item 0 picks the first one
        // shown.
        assertEquals(2, behalf.getListView().getAdapter().getCount());
        assertEquals("Nowak Jan", behalf.getListView().getAdapter().getItem(0).toString());
        shadowOf(behalf).clickOnItem(0);
        // awaitSynchronization must report success, with techInfo as the failure message; login
        // happens only after the exchange has completed.
        assertTrue(SfaTestSupport.techInfo(exchange), SfaTestSupport.awaitSynchronization(exchange));
        return SfaTestSupport.loginToMainScreen("anna", "anna123");
    }

    /** From the coaching menu anna picks jan, of her two subordinates, as the one she audits today (none picked: refused). */
    static CoachingMenuScreen auditJan(MainScreen main) {
        CoachingMenuScreen menu = SfaTestSupport.coachingMenu(main);
        menu.findViewById(R.id.select_audited_person_btn).performClick();
        SubordinateList subordinates = SfaTestSupport.next(menu, SubordinateList.class);
        ListView reps = subordinates.findViewById(R.id.subordinate_list);
        // Both subordinates must be loaded first, because the choose button is pressed once with
        // nothing selected to check the refusal.
        SfaTestSupport.waitFor(() -> reps.getAdapter().getCount() == 2);
        subordinates.findViewById(R.id.choose_subrep_btn).performClick();
        // Without a selection the screen stays open and toasts the no-selection text.
        assertEquals(subordinates.getString(R.string.no_selected_sub_rep), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A null view is enough for performItemClick to fire the list's click listener for
        // position 0, which selects the first subordinate.
        reps.performItemClick(null, 0, 0);
        subordinates.findViewById(R.id.choose_subrep_btn).performClick();
        // With a selection the list screen finishes; the coaching menu is returned for the
        // caller's further steps.
        SfaTestSupport.waitFor(subordinates::isFinishing);
        return menu;
    }

    @Test
    public void supervisorPicksASubordinateAndRecordsTheTeamsPresence() {
        MainScreen main = firstSynchronizationOnBehalfOfJan();
        SFAPersistence settings = SFARuntime.getInstance().getSfaPersistence();
        // The on-behalf choice made during synchronization leaves the settings in the mode
        // isKosMode checks.
        assertTrue(settings.isKosMode());

        CoachingMenuScreen menu = auditJan(main);
        // After the choice the sub-rep id and the rep id both read "2", the ADZ_ID_REP value the
        // table checks below expect for the chosen subordinate.
        assertEquals("2", settings.getSubRepId(new PresenceHandler()));
        assertEquals("2", settings.getRepId(true));

        // the team's presence today: jan present, piotr absent, first without a reason
        menu.findViewById(R.id.presence_list_btn).performClick();
        PresenceListScreen team = SfaTestSupport.next(menu, PresenceListScreen.class);
        ListView rows = team.findViewById(R.id.precense_listview);
        // One row per subordinate is awaited before the first row's checkbox is clicked.
        SfaTestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        ((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.is_present_box)).performClick();
        // Leaving asks for confirmation; confirming while the second row is absent without a
        // reason raises a second alert that names that rep.
        team.onBackPressed();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog noReason = SfaTestSupport.waitForAlert();
        assertEquals(team.getString(R.string.no_reason_for_rep_absence_msg).replace("[NAME]", "Wrona Piotr"), SfaTestSupport.alertMessage(noReason));
        noReason.dismiss();
        // The spinner comes from a freshly built row view and its listener is called directly with
        // position 2, which the screen takes as the chosen reason.
        Spinner reason = rows.getAdapter().getView(1, null, rows).findViewById(R.id.reason_spinner);
        reason.getOnItemSelectedListener().onItemSelected(reason, null, 2, 2);
        team.onBackPressed();
        // The second confirmation passes and the screen finishes, after which the saved rows are
        // checked.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(team::isFinishing);
        SfaDatabase db = SFARuntime.getInstance().getSfaDb();
        // Exactly one row per rep under author 1 is expected: present for rep 2, and absent with
        // ADZ_SLO_TYP 17072 for rep 17001.
        assertEquals(1, db.selectCountQuery("AUDYT_DZIEN", "ADZ_ID_AUTOR = 1 and ADZ_ID_REP = 2 and ADZ_OBECNOSC = 1"));
        assertEquals(1, db.selectCountQuery("AUDYT_DZIEN", "ADZ_ID_AUTOR = 1 and ADZ_ID_REP = 17001 and ADZ_OBECNOSC = 0 and ADZ_SLO_TYP = 17072"));

        // jan's absences: his day of illness and his leave request
        menu.findViewById(R.id.absence_list_btn).performClick();
        AbsenceListScreen absences = SfaTestSupport.next(menu, AbsenceListScreen.class);
        ListView list = absences.findViewById(R.id.messagesListView);
        // At least two rows are awaited because the same list also carries presence rows, which
        // are opened further down.
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() >= 2);
        StringBuilder shown = new StringBuilder();
        // Every TextView of every row is collected through ExpensesTest.fields and joined with
        // '|', so the absence reasons may appear in any field of any row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ExpensesTest.fields(list.getAdapter().getView(i, null, list), TextView.class, new java.util.ArrayList<>())
                    .forEach(t -> shown.append(t.getText()).append('|'));
        }
        assertTrue(shown.toString(), shown.indexOf("Choroba") >= 0 && shown.indexOf("Urlop wypoczynkowy") >= 0);

        // the presence form, read-only: today's presence anna recorded, then jan's own day of 2 November
        PresenceFormScreen today = openPresence(absences, list, 3);
        // Without all, presence reads the first activity, its day count and the date label, so
        // today's record must show count 1 and today's date.
        assertEquals("Praca w terenie 1 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), presence(today, false));
        // The submit button is gone, so the form opened from this list is read-only.
        assertEquals(View.GONE, today.findViewById(R.id.presenceSubmitButton).getVisibility());
        PresenceFormScreen day = openPresence(absences, list, 2);
        // With all, both activities with their day counts, the distance and the note are read.
        assertEquals("Praca w terenie 0.5 Biuro 0.5 85 Szkolenie w biurze", presence(day, true));
        // A disabled activity spinner shows the subordinate's own older day cannot be edited
        // either.
        assertEquals(false, day.findViewById(R.id.presenceActivity1ActivitySelect).isEnabled());
    }

    /** The presence row of the absence list of the type (2 jan's work day, 3 anna's record) opened in its form. */
    private static PresenceFormScreen openPresence(AbsenceListScreen absences, ListView list, int type) {
        // Rows are scanned by presence flag and type, so the list's order does not matter; the
        // first match is opened.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AbsenceRowItem row = (AbsenceRowItem) list.getAdapter().getItem(i);
            if (row.isPresent && row.absenceType == type) {
                absences.onStop();
                list.performItemClick(null, i, 0);
                PresenceFormScreen form = SfaTestSupport.next(absences, PresenceFormScreen.class);
                Spinner activity = form.findViewById(R.id.presenceActivity1ActivitySelect);
                // The form loads its values after opening, so the wait holds until the activity
                // spinner shows a non-empty selection.
                SfaTestSupport.waitFor(() -> activity.getSelectedItem() != null && !"".equals(activity.getSelectedItem()));
                return form;
            }
        }
        // With no matching row the test fails with the type in the message.
        throw new AssertionError("no presence of type " + type);
    }

    /** The spinners' shown values, then (with all) the distance and the note, or else the date. */
    private static String presence(PresenceFormScreen form, boolean all) {
        StringBuilder shown = new StringBuilder();
        // With all, four spinners are read, then the distance and the note; otherwise two
        // spinners, then the date label. Each value is followed by a space and the result is
        // trimmed, so spinners showing "A" and "1" with the label "D" give "A 1 D".
        int[] spinners = all ? new int[] {R.id.presenceActivity1ActivitySelect, R.id.presenceActivity1DaysSelect,
                R.id.presenceActivity2ActivitySelect, R.id.presenceActivity2DaysSelect}
                : new int[] {R.id.presenceActivity1ActivitySelect, R.id.presenceActivity1DaysSelect};
        for (int id : spinners) {
            shown.append(((Spinner) form.findViewById(id)).getSelectedItem()).append(' ');
        }
        int[] texts = all ? new int[] {R.id.presenceDistanceCounterEditText, R.id.presenceNoteEditText}
                : new int[] {R.id.presenceCurrentDateLabel};
        for (int id : texts) {
            shown.append(((TextView) form.findViewById(id)).getText()).append(' ');
        }
        return shown.toString().trim();
    }

    /** The date picker of the button set to today plus the days. */
    private static void pick(AbsenceEditFormScreen form, int button, int days) {
        // The click opens a DatePickerDialog, taken as the latest dialog; adding days on
        // Calendar.DATE rolls month and year over, so 1 day on from the last day of a 30-day month
        // gives the 1st of the next month.
        form.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // updateDate takes the zero-based month that Calendar.MONTH returns, so no shift is
        // needed.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the positive-button callback, so the form holds the date
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String inDays(int days) {
        // Same day arithmetic as pick, formatted yyyy-MM-dd as the database columns and the date
        // buttons show it.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /** A new absence of the reason from today plus from to today plus to, saved: as save gives it. */
    private static String addAbsence(AbsenceListScreen absences, int reason, int from, int to) {
        // The new form is opened from the list's add menu item; reason is a spinner position, not
        // an id.
        shadowOf(absences).clickMenuItem(R.id.add_new_absence);
        AbsenceEditFormScreen form = SfaTestSupport.next(absences, AbsenceEditFormScreen.class);
        ((Spinner) form.findViewById(R.id.absence_reason_spinner)).setSelection(reason);
        pick(form, R.id.absence_beginning_date_picker, from);
        pick(form, R.id.absence_end_date_picker, to);
        return save(form);
    }

    /** Save pressed on the form: the refusal's message, or null when it closed. */
    private static String save(AbsenceEditFormScreen form) {
        // Idling after the click lets the save either finish the form or show its refusal alert.
        form.findViewById(R.id.absence_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A finishing form means the absence was accepted.
        if (form.isFinishing()) {
            return null;
        }
        AlertDialog refusal = SfaTestSupport.waitForAlert();
        // The refusal is dismissed before its message is read, so the next step starts with no
        // dialog open.
        refusal.dismiss();
        return SfaTestSupport.alertMessage(refusal);
    }

    @Test
    public void supervisorAddsAndEditsAnAbsenceOfHerSubordinate() {
        CoachingMenuScreen menu = auditJan(firstSynchronizationOnBehalfOfJan());
        menu.findViewById(R.id.absence_list_btn).performClick();
        AbsenceListScreen absences = SfaTestSupport.next(menu, AbsenceListScreen.class);
        // anna's setting offers adding
        RoboMenu options = new RoboMenu(absences);
        // Create and then prepare are called on a RoboMenu as the system would, so visibility set
        // in either callback applies before the add item is checked.
        absences.onCreateOptionsMenu(options);
        absences.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.add_new_absence).isVisible());
        shadowOf(absences).clickMenuItem(R.id.add_new_absence);
        AbsenceEditFormScreen form = SfaTestSupport.next(absences, AbsenceEditFormScreen.class);
        ((Spinner) form.findViewById(R.id.absence_reason_spinner)).setSelection(2);

        // a return before the start is refused; then a training from the 3rd to the 5th day on
        pick(form, R.id.absence_beginning_date_picker, 3);
        // Start 3 days on and end 1 day on put the end before the start.
        pick(form, R.id.absence_end_date_picker, 1);
        assertEquals(form.getString(R.string.start_date_greater_than_end_date_warning), save(form));
        // Moving only the end to 5 days on gives a valid span, and the save closes the form.
        pick(form, R.id.absence_end_date_picker, 5);
        assertEquals(null, save(form));
        SfaDatabase db = SFARuntime.getInstance().getSfaDb();
        // The new row is found by author 1, rep 2 and ADZ_ENUM_TYP 1, and its columns are read
        // under lower-case keys.
        Hashtable<String, String> saved = db.selectRowQuery("select * from AUDYT_DZIEN where ADZ_ID_AUTOR = 1 and ADZ_ID_REP = 2"
                + " and ADZ_ENUM_TYP = 1", null);
        // ADZ_ILOSC counts both end days: days 3, 4 and 5 on give 3.
        assertEquals("17072 " + inDays(3) + " " + inDays(5) + " 3", saved.get("adz_slo_typ") + " " + saved.get("adz_data_od")
                + " " + saved.get("adz_data_do") + " " + saved.get("adz_ilosc"));

        // a second absence from the 4th day overlaps it: refused
        assertEquals(absences.getString(R.string.absence_overlapped_periods), addAbsence(absences, 1, 4, 8));

        // the first, opened from the list, ends a day later; the change waits for the upload
        menu.findViewById(R.id.absence_list_btn).performClick();
        // The list is reopened from the menu, so it is loaded fresh with the saved absence.
        AbsenceListScreen list = SfaTestSupport.next(menu, AbsenceListScreen.class);
        ListView rows = list.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getCount() >= 3);
        int position = 0;
        // The loop takes the first row of absenceType 3 and expects one to exist.
        while (((AbsenceRowItem) rows.getAdapter().getItem(position)).absenceType != 3) {
            position++;
        }
        rows.performItemClick(null, position, 0);
        AbsenceEditFormScreen edit = SfaTestSupport.next(list, AbsenceEditFormScreen.class);
        // The edit form shows the saved end date as text in yyyy-MM-dd.
        assertEquals(inDays(5), ((TextView) edit.findViewById(R.id.absence_end_date_picker)).getText().toString());
        pick(edit, R.id.absence_end_date_picker, 6);
        assertEquals(null, save(edit));
        // The row keeps its ADZ_ID, so the edit updates it in place; the count below confirms no
        // second row was added.
        assertEquals(inDays(6), db.selectRowQuery("select ADZ_DATA_DO from AUDYT_DZIEN where ADZ_ID = " + saved.get("adz_id"), null)
                .get("adz_data_do"));
        assertEquals(1, db.selectCountQuery("AUDYT_DZIEN", "ADZ_ENUM_TYP = 1 and ADZ_ID_REP = 2"));
        // A single upload_update entry for AUDYT_DZIEN in scn_upload holds the change for the next
        // upload.
        assertEquals(1, db.selectCountQuery("scn_upload", "table_name = 'AUDYT_DZIEN' and type = 'upload_update'"));
    }

    /**
     * Checks the overlap rule where the new period fully encloses an existing one, not only where
     * the two partly overlap.
     */
    @Test
    public void anAbsenceAroundAnotherOneIsRefused() {
        CoachingMenuScreen menu = auditJan(firstSynchronizationOnBehalfOfJan());
        menu.findViewById(R.id.absence_list_btn).performClick();
        AbsenceListScreen absences = SfaTestSupport.next(menu, AbsenceListScreen.class);
        // Reason position 2 from 3 to 5 days on is accepted first.
        assertEquals(null, addAbsence(absences, 2, 3, 5));

        // from the 2nd to the 8th day it holds the first one whole: refused, nothing saved
        assertEquals(absences.getString(R.string.absence_overlapped_periods), addAbsence(absences, 1, 2, 8));
        // Only the first absence is stored for rep 2.
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("AUDYT_DZIEN", "ADZ_ENUM_TYP = 1 and ADZ_ID_REP = 2"));
    }
}
