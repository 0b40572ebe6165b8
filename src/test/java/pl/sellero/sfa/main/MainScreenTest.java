/*
 * Drives the main screen through Robolectric after a first synchronization and login. It checks
 * that each button or menu entry starts the expected activity with the expected mode extra, that
 * the coaching entry depends on whether the user supervises someone, and that ending the work day
 * needs a registered presence before synchronization is offered and the app closes. mainScreen
 * builds the logged-in screen. open checks the next started intent, then builds and finishes the
 * target activity, collecting any crash into failures instead of stopping at the first one. Each
 * test ends by asserting that failures is empty, so one run reports every screen that would not
 * start.
 */
package pl.sellero.sfa.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.ownwork.PresenceTest;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.presentation.customerlist.CustomersListFragment;
import pl.sellero.sfa.screens.AboutScreen;
import pl.sellero.sfa.screens.ClientNotesActivity;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.EndOfWorkDayDialog;
import pl.sellero.sfa.screens.ExpensesScreen;
import pl.sellero.sfa.screens.LogViewActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.MessagesScreen;
import pl.sellero.sfa.screens.OrderPreviousScreen;
import pl.sellero.sfa.screens.PresenceScreen;
import pl.sellero.sfa.screens.QuickDPCFAccessDialog;
import pl.sellero.sfa.screens.RepFormsListScreen;
import pl.sellero.sfa.screens.ReportsDialog;
import pl.sellero.sfa.screens.SettingsScreen;
import pl.sellero.sfa.screens.StoreProductsListScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.screens.SynchParamsScreen;
import pl.sellero.sfa.screens.VacationRequestScreen;
import pl.sellero.sfa.screens.VisitTodayScreen;
import pl.sellero.sfa.screens.WebServiceScreen;
import pl.sellero.sfa.screens.WorkScheduleCalendarScreen;

/** The main screen after login, its entries, and the end of the work day. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Filled per test instance, and JUnit creates a new instance for each test method, so entries
     * do not carry over between tests; a screen that throws while being created adds "SimpleName:
     * exception" here.
     */
    private final List<String> failures = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The main screen after the first synchronization and login, once MainStructureTask has drawn its entries. */
    private static MainScreen mainScreen(String login, String password, boolean supervisor) {
        SynchExchangeScreen exchange = SfaTestSupport.startFirstSynchronization(login, password);
        // For a supervisor an alert lists whom she can act for; clicking item 0 picks the first
        // entry before the synchronization is awaited.
        if (supervisor) {
            // she works on behalf of her subordinate
            shadowOf(SfaTestSupport.waitForAlert()).clickOnItem(0);
        }
        // The exchange screen's tech info is the assertion message, so a failed synchronization
        // shows its reason.
        assertTrue(SfaTestSupport.techInfo(exchange), SfaTestSupport.awaitSynchronization(exchange));
        MainScreen main = SfaTestSupport.loginToMainScreen(login, password);
        ViewGroup webButtons = main.findViewById(R.id.main_screen_web_buttons_layout);
        // waitFor polls this condition, so the screen is returned only once at least one web
        // button has been added.
        SfaTestSupport.waitFor(() -> webButtons.getChildCount() > 0);
        return main;
    }

    /** The activity that the main screen started last, of the type, with the extra; created as Android would. */
    private ShadowActivity.IntentForResult open(MainScreen main, Class<? extends Activity> type, String key, Object value) {
        // Idling the main looper runs the work posted by the click, so the started intent is
        // recorded before it is taken below.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The explicit component is compared by class name, which also ties each row's expected
        // class to the intent really started.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // A null key skips the extra check; the simple name labels the assertion so a mismatch
        // shows which screen got the wrong mode.
        if (key != null) {
            assertEquals(type.getSimpleName(), value, started.intent.getExtras().get(key));
        }
        // The activity is created, started and resumed with the real intent and then finished;
        // catching Throwable records exceptions and errors alike so the caller's loop goes on to
        // the next entry.
        try {
            Robolectric.buildActivity(type, started.intent).setup().get().finish();
        } catch (Throwable e) {
            failures.add(type.getSimpleName() + ": " + e);
        }
        // The recorded intent is returned so callers can send a result back with receiveResult or
        // read its request code.
        return started;
    }

    @Test
    public void afterLoginEachEntryOpensItsScreen() {
        MainScreen main = mainScreen("jan", "jan123", false);
        // jan supervises nobody
        assertEquals(View.GONE, main.findViewById(R.id.main_screen_coaching_btn).getVisibility());

        // Each row holds the view or menu id, the expected activity class, the extra key and its
        // expected value, with a null key where no extra is checked.
        Object[][] buttons = {
            {R.id.main_screen_customers_btn, CustomerListActivity.class, CustomersListFragment.MODE, CustomersListFragment.MODE_SHOW},
            {R.id.main_screen_visits_today_btn, VisitTodayScreen.class, null, null},
            {R.id.main_screen_presence_btn, PresenceScreen.class, null, null},
            {R.id.main_screen_messages_btn, MessagesScreen.class, null, null},
            {R.id.main_screen_store_btn, StoreProductsListScreen.class, null, null},
            {R.id.main_screen_expenses_btn, ExpensesScreen.class, ExpensesScreen.MODE, ExpensesScreen.MODE_SHOW},
            {R.id.main_screen_holiday_btn, VacationRequestScreen.class, null, null},
            {R.id.main_screen_work_schedule_btn, WorkScheduleCalendarScreen.class,
                WorkScheduleCalendarScreen.CALENDAR_MODE, WorkScheduleCalendarScreen.MODE_SHOW},
            {R.id.main_screen_rep_forms_btn, RepFormsListScreen.class, null, null},
            {R.id.main_screen_client_notes_btn, ClientNotesActivity.class, null, null},
            {R.id.main_menu_synch, SynchParamsScreen.class, null, null},
            {R.id.main_menu_settings, SettingsScreen.class, null, null},
            {R.id.main_menu_about, AboutScreen.class, null, null},
            {R.id.main_menu_sql_log, LogViewActivity.class, null, null},
            {R.id.main_menu_web_page, WebServiceScreen.class, null, null},
        };
        for (Object[] entry : buttons) {
            View button = main.findViewById((Integer) entry[0]);
            // Ids with no view on the screen are treated as options menu items; clickMenuItem's
            // boolean is asserted so an item the menu does not handle fails.
            if (button != null) {
                button.performClick();
            } else {
                assertTrue(shadowOf(main).clickMenuItem((Integer) entry[0]));
            }
            // The unchecked casts depend on the row layout above; a row with a wrong element type
            // throws ClassCastException here.
            open(main, (Class<? extends Activity>) entry[1], (String) entry[2], entry[3]);
        }

        // the dialogs
        main.findViewById(R.id.main_screen_reports_btn).performClick();
        // Reports and quick access open dialogs rather than activities, so the latest dialog's
        // type is checked instead of a started intent.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReportsDialog);
        main.findViewById(R.id.main_screen_quick_dpcf_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof QuickDPCFAccessDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // previous orders: a customer picked from the list, then his orders
        main.findViewById(R.id.main_screen_previous_orders_btn).performClick();
        // open already builds and finishes one customer list; a second instance is built from the
        // same intent below to make the actual pick.
        ShadowActivity.IntentForResult pick = open(main, CustomerListActivity.class, CustomersListFragment.MODE,
                CustomersListFragment.MODE_CHOOSE_ONE);
        CustomerListActivity customers = Robolectric.buildActivity(CustomerListActivity.class, pick.intent).setup().get();
        ListView list = customers.findViewById(R.id.customersListView);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        // The list is measured and laid out by hand at 480 by 2000 so getChildAt(0) returns a real
        // row view for the item click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        SfaTestSupport.waitFor(customers::isFinishing);
        // The picked customer's result code and intent are handed back to the main screen, which
        // answers by starting the previous orders screen.
        shadowOf(main).receiveResult(pick.intent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
        // The mode extra is expected as the Integer 13 and the client id as the string of the
        // first listed customer, 102.
        Intent orders = open(main, OrderPreviousScreen.class, "order_screen_mode", 13).intent;
        assertEquals("102", orders.getStringExtra("order_screen_client_id"));

        // Compared as a list so that a failure message prints every screen that crashed.
        assertEquals(new ArrayList<>(), failures);
    }

    @Test
    public void theCoachingEntryIsShownToTheSupervisor() {
        // The supervisor flag makes mainScreen answer the alert listing her subordinates.
        MainScreen main = mainScreen("anna", "anna123", true);
        View coaching = main.findViewById(R.id.main_screen_coaching_btn);
        assertEquals(View.VISIBLE, coaching.getVisibility());
        coaching.performClick();
        open(main, CoachingMenuScreen.class, null, null);
        assertEquals(new ArrayList<>(), failures);
    }

    @Test
    public void theWorkDayEndsOnceRegisteredThenSynchronizesAndTheAppCloses() {
        MainScreen main = mainScreen("jan", "jan123", false);
        View endOfWorkDay = main.findViewById(R.id.main_screen_end_of_work_day_btn);
        endOfWorkDay.performClick();
        // Without a registered presence the button only warns; the end-of-work-day dialog is not
        // shown yet.
        AlertDialog warning = SfaTestSupport.waitForAlert();
        assertEquals(main.getString(R.string.presence_not_registered_warning), SfaTestSupport.alertMessage(warning));
        warning.dismiss();

        // the work day registered: a half day in the field and a half in the office
        SfaTestSupport.waitFor(PresenceTest.registerPresence(main, 2, 2)::isFinishing);

        // With presence registered, the same button now opens the end-of-work-day dialog, whose
        // positive button confirms.
        endOfWorkDay.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EndOfWorkDayDialog);
        dialog.findViewById(R.id.end_of_work_day_positive_button).performClick();
        // startup_synch_after_finish_day is 1: the synchronization is offered first
        AlertDialog question = SfaTestSupport.waitForAlert();
        assertEquals(main.getString(R.string.make_synch_on_app_exit_question), SfaTestSupport.alertMessage(question));
        // While the question is shown, the presence state already reports the regular finalization
        // procedure.
        assertEquals(PresenceHandler.REGULAR_FINALIZATION_PROCEDURE, new PresenceHandler().isValidOperationalState());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult synch = open(main, SynchParamsScreen.class, null, null);
        // The synchronization screen is started with request code 0, and a cancelled result from
        // it still leads the main screen to finish.
        assertEquals(0, synch.requestCode);
        shadowOf(main).receiveResult(synch.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        assertEquals(new ArrayList<>(), failures);
    }
}
