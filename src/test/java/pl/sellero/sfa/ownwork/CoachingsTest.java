package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.adapters.row.TripleRowItem;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.CoachingsList;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.PeriodDialog;

/** Job 37: the coaching menu of a supervisor, her coachings listed, opened and a new one begun. */
@RunWith(RobolectricTestRunner.class)
public class CoachingsTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    @Test
    public void coachOpensHerCoachingsAndBeginsANewOne() {
        MainScreen main = SubordinatesTest.firstSynchronizationOnBehalfOfJan();
        main.findViewById(R.id.main_screen_coaching_btn).performClick();
        CoachingMenuScreen menu = SfaTestSupport.next(main, CoachingMenuScreen.class);
        // the absences need the subordinate of the day, not picked yet
        menu.findViewById(R.id.absence_list_btn).performClick();
        assertEquals(menu.getString(R.string.no_selected_sub_rep), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(menu).getNextStartedActivity());

        // her coachings, unfiltered: jan's done, piotr's open; neither is of today, so both read-only
        menu.findViewById(R.id.training_btn).performClick();
        CoachingsList list = SfaTestSupport.next(menu, CoachingsList.class);
        ((PeriodDialog) ShadowDialog.getLatestDialog()).getCancelButton().performClick();
        ListView rows = list.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            TripleRowItem item = (TripleRowItem) rows.getAdapter().getItem(i);
            rows.performItemClick(null, i, 0);
            Intent form = shadowOf(list).getNextStartedActivity();
            assertEquals(NewFormActivity.class.getName(), form.getComponent().getClassName());
            assertEquals(17011, form.getSerializableExtra("sfa_new_form_fragemnt_form_id"));
            boolean done = item.firstRow.equals("Jan Nowak");
            assertEquals(item.firstRow, done ? "2026-11-10 / Zakonczony" : "2026-11-12 / Otwarty", item.secondRow);
            assertTrue(form.getBooleanExtra("no_edit_allowed", false));
        }

        // a new coaching of a subordinate: a draft form for jan, editable
        shadowOf(list).clickMenuItem(R.id.add_coaching);
        AlertDialog from = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(from).clickOnItem(0);
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != from);
        AlertDialog subordinates = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, subordinates.getListView().getAdapter().getCount());
        shadowOf(subordinates).clickOnItem(0);
        Intent form = shadowOf(list).getNextStartedActivity();
        assertEquals("2", form.getStringExtra(CoachingsList.REP_ID_FOR_COACHING));
        assertEquals(CoachingsList.COACHING_STATUS_DRAFT, form.getIntExtra(CoachingsList.COACHING_STATUS, 0));
        assertEquals(17011, form.getSerializableExtra("sfa_new_form_fragemnt_form_id"));
        assertTrue(form.getBooleanExtra(CoachingsList.OPENED_BY_COACH, false));
        assertEquals(false, form.getBooleanExtra("no_edit_allowed", true));
    }
}
