/*
 * Tests the visit-history tab of the customer card. One test follows a history entry to
 * PreviousVisitScreen and its list of forms, then opens the monitoring grid from it with the
 * spinners behaving as on a device. The other leaves the card while the history is loading and
 * checks that the progress dialog closes with it. The system property and the shadow's quiet flag
 * are global, so tearDown resets both after every test.
 */
package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.sales.ShadowAbsSpinnerOnDevice;
import pl.sellero.sfa.screens.MonitoringScreen;
import pl.sellero.sfa.screens.PreviousVisitScreen;
import pl.sellero.sfa.screens.VisitTodayScreen;

/** The customer's previous visits on his card, and the forms filled on one of them. */
@RunWith(RobolectricTestRunner.class)
public class PreviousVisitsTest {

    /**
     * Both tests need the synchronized seed and a registered work day before the route and the
     * card are opened.
     */
    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("ewa", "ewa123");
        VisitTodayTest.registerWorkDay();
    }

    @After
    public void tearDown() throws Exception {
        // Resetting here, in @After, also clears the property when an assertion fails before the
        // end of the first test.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        ShadowAbsSpinnerOnDevice.quiet = false;
        SfaTestSupport.stop();
    }

    @Test
    public void aPreviousVisitShowsTheFormsFilledOnIt() {
        // Opens the route for the given day; the row clicked below is at index 2.
        VisitTodayScreen visits = VisitTodayTest.openVisitsOf(SfaTestSupport.loginToMainScreen("ewa", "ewa123"), 2026, 2, 2);
        ListView route = visits.findViewById(R.id.visitsTodayListView);
        // the visited customer, Delikatesy Centrum, is the last row
        route.performItemClick(route.getChildAt(2), 2, 0);
        CustomerCardScreen card = SfaTestSupport.next(visits, CustomerCardScreen.class);
        SfaTestSupport.waitFor(() -> card.findViewById(R.id.customerVisitStartButton) != null);
        ((TabHost) card.findViewById(android.R.id.tabhost)).setCurrentTabByTag("visit_tab_visit_history");

        // The history fills asynchronously, so the test polls until exactly one entry is listed.
        SfaTestSupport.waitFor(() -> card.findViewById(R.id.messagesListView) != null
                && ((ListView) card.findViewById(R.id.messagesListView)).getCount() == 1);
        ListView history = card.findViewById(R.id.messagesListView);
        // History items are plain Strings of the visit's time and the name of the person who made
        // it.
        assertEquals("2026-03-02 09:00 Ewa Wisniewska", history.getItemAtPosition(0));
        history.performItemClick(null, 0, 0);

        PreviousVisitScreen previous = SfaTestSupport.next(card, PreviousVisitScreen.class);
        // The chosen entry is handed on as the String extra visit_prev_visit_id, here 5001.
        assertEquals("5001", previous.getIntent().getStringExtra("visit_prev_visit_id"));
        ListView forms = previous.findViewById(R.id.visitPrevListView);
        SfaTestSupport.waitFor(() -> forms.getCount() > 0);
        // Items are CustomerVisitItem objects, listed here with the monitoring form first and the
        // display-cabinet form second.
        assertEquals("Monitoring polek", ((pl.sellero.sfa.data.CustomerVisitItem) forms.getItemAtPosition(0)).getTitle());
        assertEquals("Ekspozycja lodowki", ((pl.sellero.sfa.data.CustomerVisitItem) forms.getItemAtPosition(1)).getTitle());

        // the monitoring grid, restricted by the form's result (facings 2 and 3 left out), lists water alone
        forms.performItemClick(null, 0, 0);
        // the grid's filter spinners as on a device (SharkBlueFromFormTest.openMonitoringForm)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowAbsSpinnerOnDevice.quiet = true;
        // Built from the intent PreviousVisitScreen recorded when its first form was clicked.
        MonitoringScreen grid = Robolectric.buildActivity(MonitoringScreen.class, shadowOf(previous).getNextStartedActivity()).setup().get();
        SfaTestSupport.waitFor(() -> grid.findViewById(R.id.recycler) != null
                && ((RecyclerView) grid.findViewById(R.id.recycler)).getAdapter() != null
                && ((RecyclerView) grid.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
        // Only one product row passes the restriction from the form's result.
        assertEquals(1, ((RecyclerView) grid.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void theCardIsLeftWhileItsHistoryLoads() {
        VisitTodayScreen visits = VisitTodayTest.openVisitsOf(SfaTestSupport.loginToMainScreen("ewa", "ewa123"), 2026, 2, 2);
        ListView route = visits.findViewById(R.id.visitsTodayListView);
        route.performItemClick(route.getChildAt(2), 2, 0);
        // Runs the click's queued work so the card's start intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Kept as an ActivityController rather than through SfaTestSupport.next, so the test can
        // drive the card's lifecycle itself later.
        ActivityController<CustomerCardScreen> card = Robolectric.buildActivity(CustomerCardScreen.class, shadowOf(visits).getNextStartedActivity()).setup();
        SfaTestSupport.waitFor(() -> card.get().findViewById(R.id.customerVisitStartButton) != null);
        ((TabHost) card.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("visit_tab_visit_history");
        // Runs pending fragment transactions so the history tab is attached and its progress
        // dialog is shown before it is looked up.
        card.get().getSupportFragmentManager().executePendingTransactions();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The dialog must still be showing, so the history load has not ended when the card is
        // left.
        assertEquals(true, progress instanceof ProgressDialog && progress.isShowing());

        // the user leaves the card before the list has loaded: its dialog goes with it, and the load's end
        // (run as the test ends) finds no screen to show the list on
        card.pause().stop().destroy();
        // Destroying the card has to close its dialog.
        assertEquals(false, progress.isShowing());
    }
}
