package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.common.BusEvent;
import pl.sellero.sfa.common.RxBus;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.CustomerFilterListScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;

/** Job 8: the customer list opened from the main screen: browse, search, filter, pick. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The customer list that the main screen's customers button opens, loaded. */
    static CustomerListActivity openCustomerList(MainScreen main) {
        main.findViewById(R.id.main_screen_customers_btn).performClick();
        CustomerListActivity screen = SfaTestSupport.next(main, CustomerListActivity.class);
        ListView list = screen.findViewById(R.id.customersListView);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return screen;
    }

    static String rowName(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.customersRowNameTextView)).getText().toString();
    }

    @Test
    public void theListShowsJansCustomersBySearchAndOpensTheCard() {
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        CustomerListActivity screen = openCustomerList(main);
        ListView list = screen.findViewById(R.id.customersListView);

        assertEquals(3, list.getAdapter().getCount());
        // adding is unblocked, but without the advanced handling there's no list of new customers
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.new_customers_list_menu).isVisible());
        assertEquals("Delikatesy Centrum", rowName(list, 0));
        assertEquals("Hurtownia Mazowsze", rowName(list, 1));
        assertEquals("Sklep Pod Lipami", rowName(list, 2));

        // a customer renamed elsewhere shows once the app announces RefreshCustomers (a deleted form draft)
        SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL("update KLIENT set KLI_NAZWA = 'Delikatesy Rynek' where KLI_ID = 102");
        RxBus.INSTANCE.publish(BusEvent.RefreshCustomers.INSTANCE);
        SfaTestSupport.waitFor(() -> "Delikatesy Rynek".equals(((String[]) list.getAdapter().getItem(0))[0]));

        ((TextView) screen.findViewById(R.id.customersSearchEditText)).setText("sklep");
        screen.findViewById(R.id.customersSearchButton).performClick();
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);

        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        CustomerCardScreen card = SfaTestSupport.next(screen, CustomerCardScreen.class);
        assertEquals("101", card.getIntent().getStringExtra(CustomerCardScreen.KLIENT_ID));
    }

    @Test
    public void aFilterOnTheTownLeavesItsCustomers() {
        CustomerListActivity screen = openCustomerList(SfaTestSupport.loginToMainScreen("jan", "jan123"));
        ListView list = screen.findViewById(R.id.customersListView);
        shadowOf(screen).clickMenuItem(R.id.filter_menu);
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        CustomerFilterListScreen filter = SfaTestSupport.next(screen, CustomerFilterListScreen.class);
        SfaTestSupport.waitFor(() -> filter.findViewById(R.id.customerFilterAddConditionButton) != null);

        // a condition without a field is refused
        filter.findViewById(R.id.customerFilterAddConditionButton).performClick();
        filter.findViewById(R.id.customerFilterGoButton).performClick();
        AlertDialog empty = SfaTestSupport.waitForAlert();
        assertEquals(filter.getString(R.string.dpcf_filters_empty_row_error), SfaTestSupport.alertMessage(empty));
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // town = Pruszkow, not saved under a name
        View rows = filter.findViewById(R.id.customerFilterRowsLayout);
        List<Spinner> spinners = ContactPersonsTest.views(rows, Spinner.class, new ArrayList<>());
        Spinner field = spinners.get(0);
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (field.getAdapter().getItem(i).equals("Miejscowosc")) {
                field.setSelection(i);
            }
        }
        layOut(filter);
        spinners.get(1).setSelection(1);
        layOut(filter);
        ContactPersonsTest.views(rows, EditText.class, new ArrayList<>()).get(0).setText("Pruszkow");
        filter.findViewById(R.id.customerFilterGoButton).performClick();
        AlertDialog save = SfaTestSupport.waitForAlert();
        assertEquals(filter.getString(R.string.message_filter_settings_save), SfaTestSupport.alertMessage(save));
        save.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SfaTestSupport.waitFor(filter::isFinishing);

        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("Hurtownia Mazowsze", rowName(list, 0));
    }

    static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(0, 0);
        root.layout(0, 0, 480, 2000);
        SfaTestSupport.waitFor(() -> true);
    }
}
