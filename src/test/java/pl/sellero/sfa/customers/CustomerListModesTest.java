/*
 * Checks the customer list when other screens open it in its pick, multi-choice, distance-filter
 * and substitute modes, and what each of those screens does with the customers returned. started
 * waits until the list that a screen opened has rows and lays them out, and edits collects every
 * EditText under a view. Results are handed back by hand: the shadow keeps the list's result
 * intent, and the test delivers it to the starting screen through receiveResult or the activity
 * result registry. setUp only starts the environment, leaving the synchronization to each test or
 * to the helper it calls.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.ownwork.PresenceTest;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.presentation.customerlist.CustomersListFragment;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.OrderPreviousScreen;
import pl.sellero.sfa.screens.VisitFormScreen;
import pl.sellero.sfa.visits.VisitRunTest;

/** The customer list in the modes of its starters hands each its result. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListModesTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The list that the starter opened, loaded and laid out. */
    static CustomerListActivity started(Activity starter) {
        CustomerListActivity screen = SfaTestSupport.next(starter, CustomerListActivity.class);
        ListView list = screen.findViewById(R.id.customersListView);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return screen;
    }

    /**
     * Collects every EditText in depth-first order; it only appends, so callers that poll clear
     * the list before each call.
     */
    static void edits(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                edits(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void pickAndMultiChoiceReturnTheCustomersToTheirStarters() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");

        // previous orders (mode 2, pick one): the picked customer's orders open
        main.findViewById(R.id.main_screen_previous_orders_btn).performClick();
        // The request is peeked, which leaves it in place for started to take; its intent is
        // needed later to hand the result back.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        CustomerListActivity pick = started(main);
        ListView list = pick.findViewById(R.id.customersListView);
        // Position 2 of the pick list is the customer whose id 101 the orders screen must receive.
        list.performItemClick(list.getChildAt(2), 2, 0);
        SfaTestSupport.waitFor(pick::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The shadow does not deliver the result by itself, so the pick's result is passed back to
        // the main screen under the original request intent, and the main screen then starts the
        // previous orders screen.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        Intent orders = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderPreviousScreen.class.getName(), orders.getComponent().getClassName());
        assertEquals("101", orders.getStringExtra("order_screen_client_id"));

        // the customer list's delete (mode 1, several): the ticked ones (one ticked twice is not) are deleted
        CustomerListActivity customers = CustomerListTest.openCustomerList(main);
        shadowOf(customers).clickMenuItem(R.id.delete_menu);
        request = shadowOf(customers).peekNextStartedActivityForResult();
        CustomerListActivity choose = started(customers);
        // The delete item opens the list with MODE_CHOOSE_MULTI, read back from the started
        // intent.
        assertEquals(CustomersListFragment.MODE_CHOOSE_MULTI, choose.getIntent().getIntExtra(CustomersListFragment.MODE, -1));
        list = choose.findViewById(R.id.customersListView);
        // Row 0 is clicked twice, which ticks it and then unticks it; with row 1 ticked once, only
        // id 103 comes back.
        list.getChildAt(0).performClick();
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        shadowOf(choose).clickMenuItem(R.id.confirm_menu);
        assertEquals(List.of("103"), shadowOf(choose).getResultIntent().getSerializableExtra(CustomersListFragment.SELECTED_CUSTOMERS_LIST));
        assertTrue(choose.isFinishing());
        // Delivering the result makes the customer list delete the chosen customer and reload it;
        // the checks below expect two rows, the deleted flag and an upload_delete row.
        shadowOf(customers).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        ListView shown = customers.findViewById(R.id.customersListView);
        SfaTestSupport.waitFor(() -> shown.getAdapter().getCount() == 2);
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("KLIENT", "KLI_ID = 103 and KLI_IS_DELETED = 1"));
        // The LIKE pattern matches an upload_delete row whose fields end with the deleted id.
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_upload", "type = 'upload_delete' and fields like '%103'"));
    }

    @Test
    public void theCoachingsDistanceFilterKeepsTheLocatedCustomersNearby() {
        MainScreen main = CustomerMapTest.annaAuditsJan();
        // The location shadow reports an enabled GPS provider whose last known fix is at these
        // coordinates and stamped with the current time.
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0150);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // within 20 km: Hurtownia Mazowsze (16 km) too, but its location isn't confirmed
        CoachingMenuScreen menu = SfaTestSupport.coachingMenu(main);
        menu.findViewById(R.id.filter_customers_by_distance_btn).performClick();
        Dialog distance = ShadowDialog.getLatestDialog();
        ((EditText) distance.findViewById(R.id.maximum_distance_input)).setText("20");
        // Entering 20 and pressing OK opens the list; the distance filter arrives as the
        // SECOND_MODE extra rather than MODE.
        distance.findViewById(R.id.distance_dialog_ok_button).performClick();
        CustomerListActivity screen = started(menu);
        assertEquals(CustomersListFragment.MODE_FILTER_BY_DISTANCE, screen.getIntent().getIntExtra(CustomersListFragment.SECOND_MODE, -1));
        ListView list = screen.findViewById(R.id.customersListView);
        // The two rows' names are joined with "|" so that one assert checks both the names and
        // their order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Delikatesy Centrum|Sklep Pod Lipami", CustomerListTest.rowName(list, 0) + "|" + CustomerListTest.rowName(list, 1));
    }

    @Test
    public void theSubstitutePickedForAVisitFormIsSavedWithIt() {
        // ela, for whom the server turns the exchange of customers on for the shelf survey (form 5201), on her work day
        SfaTestSupport.firstSynchronization("ela", "ela123");
        MainScreen main = SfaTestSupport.loginToMainScreen("ela", "ela123");
        PresenceTest.registerWorkDay(main);
        // the survey of Sklep Pod Lipami (101), changed and left: the substitute is asked for first
        VisitRunTest.locateDeviceAt(52.2297, 21.0122);
        CustomerCardScreen card = VisitRunTest.openCard(main);
        VisitRunTest.startAndOpenForm(card, 1);
        // The card starts the form asynchronously, so the next started activity is polled before
        // it is taken.
        SfaTestSupport.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        VisitFormScreen form = SfaTestSupport.next(card, VisitFormScreen.class);
        List<EditText> fields = new ArrayList<>();
        // The form's fields appear later, so the list is rebuilt on every poll until exactly two
        // EditTexts exist; clearing first keeps earlier passes from adding to the count.
        SfaTestSupport.waitFor(() -> {
            fields.clear();
            edits(form.getWindow().getDecorView(), fields);
            return fields.size() == 2;
        });
        // Typing into the first field changes the form, so leaving it raises a question first;
        // idling the main looper lets that dialog be posted before waitForAlert.
        fields.get(0).setText("4");
        form.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Answering yes to the first dialog leads to the substitute question, which is identified
        // by its message before it is accepted.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog ask = SfaTestSupport.waitForAlert();
        assertEquals(form.getString(R.string.choose_substitute_client), SfaTestSupport.alertMessage(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // mode 5 (substitute): of her other customers only the verified new one (102), nothing picked is refused
        CustomerListActivity substitute = started(form);
        // The form opens the list with MODE_CHOOSE_SUBSTITUE, read back from the started intent.
        assertEquals(CustomersListFragment.MODE_CHOOSE_SUBSTITUE, substitute.getIntent().getIntExtra(CustomersListFragment.MODE, -1));
        ListView list = substitute.findViewById(R.id.customersListView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Delikatesy Centrum", CustomerListTest.rowName(list, 0));
        // Confirming with nothing ticked shows a toast and keeps the list open; only after a row
        // is ticked does confirming bring up a dialog whose yes finishes the list.
        shadowOf(substitute).clickMenuItem(R.id.confirm_menu);
        assertEquals(substitute.getString(R.string.no_substitute_client_selected), ShadowToast.getTextOfLatestToast());
        list.getChildAt(0).performClick();
        shadowOf(substitute).clickMenuItem(R.id.confirm_menu);
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(substitute::isFinishing);
        assertEquals("102", shadowOf(substitute).getResultIntent().getStringExtra(CustomersListFragment.SELECTED_CUSTOMER_ID));
        // back to the form's fragment under the code that the form's registry gave its request (Robolectric records another);
        // the substitute is written both ways, and the survey saved
        Map<String, Integer> codes = ReflectionHelpers.getField(form.getActivityResultRegistry(), "mKeyToRc");
        form.getActivityResultRegistry().dispatchResult(codes.get("FragmentManager:StartActivityForResult"), Activity.RESULT_OK,
                shadowOf(substitute).getResultIntent());
        // The link is stored on both customers: a kli_num row on 101 pointing to 102, polled
        // because it is saved after the result arrives, and a KLI_SLO row on 102.
        SfaTestSupport.waitFor(() -> SFARuntime.getInstance().getSfaDb().selectCountQuery("kli_num", "KLN_ID_KLIENT = 101 and KLN_NR = 902 and KLN_NUM = 102") == 1);
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("KLI_SLO", "KLS_ID_KLIENT = 102 and KLS_NR = 901"));
        // The survey row for visit 5100001 and form 5201 appears once saving completes, so it is
        // polled as well.
        SfaTestSupport.waitFor(() -> SFARuntime.getInstance().getSfaDb().selectCountQuery("PRODINFO_MERCH", "PIM_ID_WIZYTA = 5100001 and PIM_ID_UIN = 5201") == 1);
    }
}
