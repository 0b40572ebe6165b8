package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customerlist.CustomersListFragment;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.OrderPreviousScreen;

/** Job 8: the customer list in the modes of its starters hands each its result. */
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

    @Test
    public void pickAndMultiChoiceReturnTheCustomersToTheirStarters() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");

        // previous orders (mode 2, pick one): the picked customer's orders open
        main.findViewById(R.id.main_screen_previous_orders_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        CustomerListActivity pick = started(main);
        ListView list = pick.findViewById(R.id.customersListView);
        list.performItemClick(list.getChildAt(2), 2, 0);
        SfaTestSupport.waitFor(pick::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        Intent orders = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderPreviousScreen.class.getName(), orders.getComponent().getClassName());
        assertEquals("101", orders.getStringExtra("order_screen_client_id"));

        // the customer list's delete (mode 1, several): the ticked ones (one ticked twice is not) are deleted
        CustomerListActivity customers = CustomerListTest.openCustomerList(main);
        shadowOf(customers).clickMenuItem(R.id.delete_menu);
        request = shadowOf(customers).peekNextStartedActivityForResult();
        CustomerListActivity choose = started(customers);
        assertEquals(CustomersListFragment.MODE_CHOOSE_MULTI, choose.getIntent().getIntExtra(CustomersListFragment.MODE, -1));
        list = choose.findViewById(R.id.customersListView);
        list.getChildAt(0).performClick();
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        shadowOf(choose).clickMenuItem(R.id.confirm_menu);
        assertEquals(List.of("103"), shadowOf(choose).getResultIntent().getSerializableExtra(CustomersListFragment.SELECTED_CUSTOMERS_LIST));
        assertTrue(choose.isFinishing());
        shadowOf(customers).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        ListView shown = customers.findViewById(R.id.customersListView);
        SfaTestSupport.waitFor(() -> shown.getAdapter().getCount() == 2);
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("KLIENT", "KLI_ID = 103 and KLI_IS_DELETED = 1"));
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_upload", "type = 'upload_delete' and fields like '%103'"));
    }

    @Test
    public void theCoachingsDistanceFilterKeepsTheLocatedCustomersNearby() {
        MainScreen main = CustomerMapTest.annaAuditsJan();
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0150);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // within 20 km: Hurtownia Mazowsze (16 km) too, but its location isn't confirmed
        main.findViewById(R.id.main_screen_coaching_btn).performClick();
        CoachingMenuScreen menu = SfaTestSupport.next(main, CoachingMenuScreen.class);
        menu.findViewById(R.id.filter_customers_by_distance_btn).performClick();
        Dialog distance = ShadowDialog.getLatestDialog();
        ((EditText) distance.findViewById(R.id.maximum_distance_input)).setText("20");
        distance.findViewById(R.id.distance_dialog_ok_button).performClick();
        CustomerListActivity screen = started(menu);
        assertEquals(CustomersListFragment.MODE_FILTER_BY_DISTANCE, screen.getIntent().getIntExtra(CustomersListFragment.SECOND_MODE, -1));
        ListView list = screen.findViewById(R.id.customersListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Delikatesy Centrum|Sklep Pod Lipami", CustomerListTest.rowName(list, 0) + "|" + CustomerListTest.rowName(list, 1));
    }
}
