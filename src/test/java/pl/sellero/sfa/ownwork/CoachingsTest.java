/*
 * Exercises a supervisor's coaching flow after SubordinatesTest's synchronization helper. The
 * coaching menu leads to CoachingsList, whose rows and new-coaching menu start NewFormActivity
 * with extras that carry the form id, the rep, the status and whether editing is allowed. The
 * first test only inspects those started intents. The second builds the started forms, fills the
 * two fields of the open tab, and leaves through the three-button question, checking after each
 * choice the status last written to the journal tables. Its helpers run in a fixed order:
 * newCoaching gives a form, fields fills it, leave raises the question, and lastStatus reads the
 * outcome.
 */
package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.adapters.row.TripleRowItem;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.CoachingsList;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.PeriodDialog;
import pl.sellero.sfa.screens.TrippleButtonDlg;

/** The coaching menu of a supervisor, her coachings listed, opened, a new one begun and saved (TrippleButtonDlg). */
@RunWith(RobolectricTestRunner.class)
public class CoachingsTest {

    @Before
    public void setUp() throws Exception {
        // No login here; each test runs its own synchronization through SubordinatesTest's helper.
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    @Test
    public void coachOpensHerCoachingsAndBeginsANewOne() {
        MainScreen main = SubordinatesTest.firstSynchronizationOnBehalfOfJan();
        CoachingMenuScreen menu = SfaTestSupport.coachingMenu(main);
        // the absences need the subordinate of the day, not picked yet
        menu.findViewById(R.id.absence_list_btn).performClick();
        // The absences button only shows a toast. The null next activity proves that no screen was
        // started.
        assertEquals(menu.getString(R.string.no_selected_sub_rep), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(menu).getNextStartedActivity());

        // her coachings, unfiltered: jan's done, piotr's open; neither is of today, so both read-only
        menu.findViewById(R.id.training_btn).performClick();
        CoachingsList list = SfaTestSupport.next(menu, CoachingsList.class);
        ((PeriodDialog) ShadowDialog.getLatestDialog()).getCancelButton().performClick();
        // The coaching list reuses the messagesListView id.
        ListView rows = list.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            // The row item is read before its click, so its lines can be compared with the intent
            // that the click starts.
            TripleRowItem item = (TripleRowItem) rows.getAdapter().getItem(i);
            rows.performItemClick(null, i, 0);
            Intent form = shadowOf(list).getNextStartedActivity();
            assertEquals(NewFormActivity.class.getName(), form.getComponent().getClassName());
            // Each row opens the same form id, 17011.
            assertEquals(17011, form.getSerializableExtra("sfa_new_form_fragemnt_form_id"));
            boolean done = item.firstRow.equals("Jan Nowak");
            // The expected second line depends on which rep the first line names; firstRow is
            // passed as the assertion message, so a failure names the row.
            assertEquals(item.firstRow, done ? "2026-11-10 / Zakonczony" : "2026-11-12 / Otwarty", item.secondRow);
            assertTrue(form.getBooleanExtra("no_edit_allowed", false));
        }

        // a new coaching of a subordinate: a draft form for jan, editable
        shadowOf(list).clickMenuItem(R.id.add_coaching);
        // The first dialog offers where the new coaching comes from. Item 0 leads to a second
        // dialog, and the wait ends only once the latest dialog is no longer the first one.
        AlertDialog from = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(from).clickOnItem(0);
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != from);
        AlertDialog subordinates = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second dialog lists two subordinates; item 0 yields rep id "2" as a string extra.
        assertEquals(2, subordinates.getListView().getAdapter().getCount());
        shadowOf(subordinates).clickOnItem(0);
        Intent form = shadowOf(list).getNextStartedActivity();
        assertEquals("2", form.getStringExtra(CoachingsList.REP_ID_FOR_COACHING));
        // getIntExtra defaults to 0, so a missing status extra fails the comparison with the draft
        // status.
        assertEquals(CoachingsList.COACHING_STATUS_DRAFT, form.getIntExtra(CoachingsList.COACHING_STATUS, 0));
        assertEquals(17011, form.getSerializableExtra("sfa_new_form_fragemnt_form_id"));
        assertTrue(form.getBooleanExtra(CoachingsList.OPENED_BY_COACH, false));
        // The default of true makes this assertion fail if the extra is missing, instead of
        // passing by default.
        assertEquals(false, form.getBooleanExtra("no_edit_allowed", true));
    }

    /** A new coaching of jan begun from the list, its form open. */
    private static NewFormActivity newCoaching(CoachingsList list) {
        shadowOf(list).clickMenuItem(R.id.add_coaching);
        AlertDialog from = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(from).clickOnItem(0);
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != from);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Robolectric records the started intent without launching the activity, so the form is
        // built by hand from that intent.
        NewFormActivity form = Robolectric.buildActivity(NewFormActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The form is returned only once its open tab holds exactly two EditTexts, the mark and
        // the note.
        SfaTestSupport.waitFor(() -> fields(form).size() == 2);
        return form;
    }

    /** The mark and the note of the coaching form's open tab. */
    private static List<EditText> fields(NewFormActivity form) {
        List<EditText> found = new ArrayList<>();
        // When openTab gives null, the list stays empty, so any size check waiting on it stays
        // false.
        View tab = SfaTestSupport.openTab(form.findViewById(android.R.id.tabhost));
        if (tab != null) {
            // Collection is depth-first in layout order, so index 0 is the mark and index 1 is the
            // note.
            ExpensesTest.fields(tab, EditText.class, found);
        }
        return found;
    }

    /** Back on the changed coaching: the question of its three buttons. */
    private static TrippleButtonDlg leave(NewFormActivity form) {
        // The wait requires both the dialog type and isShowing, so an older dialog still recorded
        // as latest does not end it.
        form.onBackPressed();
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TrippleButtonDlg
                && ShadowDialog.getLatestDialog().isShowing());
        return (TrippleButtonDlg) ShadowDialog.getLatestDialog();
    }

    /** The status in the journal of the coaching of jan saved last, "" while none is saved. */
    private static String lastStatus(SfaDatabase db) {
        // Takes the journal status of the newest AUDYT_DZIEN row of rep 2 with type 2 and an id
        // above 1000000, joined through UI_FS_WYNIK to UI_FS_DZIENNIK, and keeps only the highest
        // ADZ_ID.
        String status = (String) db.selectRowQuery("select FSZ_SLO_STATUS from AUDYT_DZIEN join UI_FS_WYNIK on FSW_ID_REF = ADZ_ID"
                + " join UI_FS_DZIENNIK on FSZ_ID_WYNIK = FSW_ID where ADZ_ID_REP = 2 and ADZ_ENUM_TYP = 2 and ADZ_ID > 1000000"
                + " order by ADZ_ID desc limit 1", null).get("fsz_slo_status");
        // A null status becomes "", so the assertions can compare against "" before anything is
        // saved.
        return status == null ? "" : status;
    }

    @Test
    public void theCoachingSaveQuestionSavesChecksADraftOrLeaves() {
        MainScreen main = SubordinatesTest.firstSynchronizationOnBehalfOfJan();
        CoachingMenuScreen menu = SfaTestSupport.coachingMenu(main);
        menu.findViewById(R.id.training_btn).performClick();
        CoachingsList list = SfaTestSupport.next(menu, CoachingsList.class);
        ((PeriodDialog) ShadowDialog.getLatestDialog()).getCancelButton().performClick();
        SfaDatabase db = SFARuntime.getInstance().getSfaDb();

        // the third button leaves without saving
        NewFormActivity form = newCoaching(list);
        // A change in the note field is what makes Back raise the question.
        fields(form).get(1).setText("Bez zapisu");
        TrippleButtonDlg question = leave(form);
        // Compares all three labels in one string, in the order positive, neutral, negative.
        assertEquals(form.getString(R.string.coaching_btn_label) + " " + form.getString(R.string.draft_btn_label) + " "
                + form.getString(R.string.no_btn_label), question.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " "
                + question.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + " " + question.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SfaTestSupport.waitFor(form::isFinishing);
        // The journal still has no status, so leaving with the negative button wrote nothing.
        assertEquals("", lastStatus(db));

        // the first checks the mandatory mark; the second saves a draft without it
        NewFormActivity draft = newCoaching(list);
        fields(draft).get(1).setText("Dobra rozmowa");
        // Choosing the positive button with the mark empty raises the mandatory-field alert, which
        // names the field, and no status is written.
        leave(draft).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog mandatory = SfaTestSupport.waitForAlert();
        assertEquals(draft.getString(R.string.message_mandatory_field_empty).replace("[FIELD]", "Ocena rozmowy"),
                SfaTestSupport.alertMessage(mandatory));
        mandatory.dismiss();
        assertEquals("", lastStatus(db));
        // The neutral button saves without the mark, and the status stored is
        // COACHING_STATUS_DRAFT, compared as a string.
        leave(draft).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        SfaTestSupport.waitFor(draft::isFinishing);
        assertEquals(String.valueOf(CoachingsList.COACHING_STATUS_DRAFT), lastStatus(db));

        // the first, with the mark given, saves the coaching as open
        NewFormActivity coaching = newCoaching(list);
        // Field 0 is the mark; giving it lets the positive button save.
        fields(coaching).get(0).setText("4");
        fields(coaching).get(1).setText("Dobra rozmowa");
        leave(coaching).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(coaching::isFinishing);
        // The coaching saved through the positive button has the literal status 11301.
        assertEquals("11301", lastStatus(db));
        // Two AUDYT_DZIEN rows of rep 2 by author 1 now exist, the draft and the coaching; the
        // form left without saving added none.
        assertEquals(2, db.selectCountQuery("AUDYT_DZIEN", "ADZ_ENUM_TYP = 2 and ADZ_ID_REP = 2 and ADZ_ID_AUTOR = 1 and ADZ_ID > 1000000"));

        // the list, opened again, holds today's coaching of jan with its answers
        list.finish();
        menu.findViewById(R.id.training_btn).performClick();
        CoachingsList again = SfaTestSupport.next(menu, CoachingsList.class);
        ((PeriodDialog) ShadowDialog.getLatestDialog()).getCancelButton().performClick();
        ListView rows = again.findViewById(R.id.messagesListView);
        // Four rows: the two from the synchronization plus the two saved in this test.
        SfaTestSupport.waitFor(() -> rows.getAdapter().getCount() == 4);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int open = 0;
        // Finds the first row whose second line is today's date followed by " / Otwarty".
        while (!(today + " / Otwarty").equals(((TripleRowItem) rows.getAdapter().getItem(open)).secondRow)) {
            open++;
        }
        rows.performItemClick(null, open, 0);
        // As in newCoaching, the form is built from the recorded intent.
        NewFormActivity saved = Robolectric.buildActivity(NewFormActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        SfaTestSupport.waitFor(() -> fields(saved).size() == 2);
        // Both fields reload in the same order as when they were filled.
        assertEquals("4 Dobra rozmowa", fields(saved).get(0).getText() + " " + fields(saved).get(1).getText());
    }
}
