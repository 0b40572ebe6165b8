/*
 * Drives the client-notes screen, opened from the main screen's button, in Robolectric with a
 * fresh environment, first synchronization and login. The first test opens it before any route
 * exists for today and expects it to finish by itself. It then ticks two customers on today's work
 * schedule and expects two rows, each with its title, and the first with its last visit's note.
 * The second test feeds one row view back into the adapter for the other position and checks that
 * the note text is cleared for a customer that has none.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.ownwork.WorkScheduleTest;
import pl.sellero.sfa.screens.ClientNotesActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.WorkScheduleCalendarScreen;

/** The notes of the last visits of today's customers, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ClientNotesTest {

    /**
     * Every test starts from its own environment with the first synchronization already done for
     * the login it uses; the stop call in tearDown closes it.
     */
    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /**
     * Clicks the notes button and returns the activity that the click started, as
     * SfaTestSupport.next takes it from the main screen; the caller then waits on its list or on
     * its finishing.
     */
    static ClientNotesActivity openNotes(MainScreen main) {
        main.findViewById(R.id.main_screen_client_notes_btn).performClick();
        return SfaTestSupport.next(main, ClientNotesActivity.class);
    }

    @Test
    public void todaysCustomersAreListedWithTheNoteOfTheirLastVisit() {
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        // no route today: nothing to show, the screen closes
        ClientNotesActivity empty = openNotes(main);
        // The empty case runs first, while no route exists for today; once the schedule is ticked
        // below, the same main screen opens the notes again.
        SfaTestSupport.waitFor(empty::isFinishing);

        // jan plans today's route on his work schedule: Hurtownia Mazowsze and Sklep Pod Lipami ticked on the list
        main.findViewById(R.id.main_screen_work_schedule_btn).performClick();
        // The route date is today's, as a yyyy-MM-dd string, with list positions 1 and 2 ticked;
        // the notes screen lists only the customers of this route.
        WorkScheduleTest.tickedRoute(SfaTestSupport.next(main, WorkScheduleCalendarScreen.class), new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 1, 2);
        ClientNotesActivity notes = openNotes(main);
        ListView list = notes.findViewById(R.id.listView);
        // The adapter fills asynchronously, so its count is polled; 2 matches the two ticked
        // customers.
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // A ListView creates its child rows only during layout, so measuring it and laying it out
        // at 480 by 2000 makes both rows exist for getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        // Only the first row's note is asserted, and with contains, so other text in that view
        // does not break the check.
        assertEquals("Sklep Pod Lipami", ((TextView) list.getChildAt(0).findViewById(R.id.tvClientTitle)).getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tvNote)).getText().toString().contains("Zamowic wode na lato"));
        assertEquals("Hurtownia Mazowsze", ((TextView) list.getChildAt(1).findViewById(R.id.tvClientTitle)).getText().toString());
    }

    @Test
    public void aRecycledRowOfACustomerWithoutANoteShowsNoNote() {
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        main.findViewById(R.id.main_screen_work_schedule_btn).performClick();
        WorkScheduleTest.tickedRoute(SfaTestSupport.next(main, WorkScheduleCalendarScreen.class), new SimpleDateFormat("yyyy-MM-dd").format(new Date()), 1, 2);
        ClientNotesActivity notes = openNotes(main);
        ListView list = notes.findViewById(R.id.listView);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // the list scrolls: the row that showed Sklep Pod Lipami's note is reused for Hurtownia Mazowsze, which has none
        View row = list.getAdapter().getView(0, null, list);
        row = list.getAdapter().getView(1, row, list);
        assertEquals("Hurtownia Mazowsze", ((TextView) row.findViewById(R.id.tvClientTitle)).getText().toString());
        // The empty string proves the adapter resets the note field rather than leaving the
        // previous customer's note in the reused view.
        assertEquals("", ((TextView) row.findViewById(R.id.tvNote)).getText().toString());
    }
}
