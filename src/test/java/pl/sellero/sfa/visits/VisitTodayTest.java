package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.ownwork.PresenceTest;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.MessagesScreen;
import pl.sellero.sfa.screens.VisitTodayScreen;

/** The visits of a day, picked on the main screen, from jan's route in the seed. */
@RunWith(RobolectricTestRunner.class)
public class VisitTodayTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("ewa", "ewa123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** ewa's work day of today, registered as present on the presence screen of her main screen. */
    public static void registerWorkDay() {
        registerWorkDay("ewa");
    }

    /** The rep's work day of today (the password: the login and 123, as in the seed), registered on the rep's main screen. */
    public static void registerWorkDay(String login) {
        MainScreen main = SfaTestSupport.loginToMainScreen(login, login + "123");
        PresenceTest.registerWorkDay(main);
        // back on the main screen, which opens the messages after a registered day (taken here, not among the later screens)
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        SfaTestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(MessagesScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    static VisitTodayScreen openVisitsOf(MainScreen main, int year, int month, int day) {
        main.findViewById(R.id.main_screen_visits_today_btn).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VisitTodayScreen screen = SfaTestSupport.next(main, VisitTodayScreen.class);
        ListView list = screen.findViewById(R.id.visitsTodayListView);
        SfaTestSupport.waitFor(() -> screen.getTitle().toString().contains("/"));
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return screen;
    }

    private static String rowText(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.workScheduleOrderTextView)).getText().toString();
    }

    @Test
    public void theRouteOfThePickedDayListsItsCustomersVisitedLast() {
        MainScreen main = SfaTestSupport.loginToMainScreen("ewa", "ewa123");
        VisitTodayScreen screen = openVisitsOf(main, 2026, 2, 2);
        ListView list = screen.findViewById(R.id.visitsTodayListView);

        // the active route only; 102 has a visit with a form that day, so it is counted and put last
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("1 / 1, Sklep Pod Lipami", rowText(list, 0));
        assertEquals("3 / 3, Hurtownia Mazowsze", rowText(list, 1));
        assertEquals("2 / 2, Delikatesy Centrum", rowText(list, 2));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.customerVisistListRowDot).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.customerVisistListRowDot).getVisibility());
        assertEquals(true, screen.getTitle().toString().endsWith("(1/3)"));

        // without a registered work day a row opens nothing
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        SfaTestSupport.waitForAlert().dismiss();

        registerWorkDay();
        screen.onStop();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent card = shadowOf(screen).getNextStartedActivity();
        assertEquals(CustomerCardScreen.class.getName(), card.getComponent().getClassName());
        assertEquals("101", card.getStringExtra("customer_id"));
    }
}
