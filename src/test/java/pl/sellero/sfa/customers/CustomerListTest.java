/*
 * Drives the customer list under Robolectric, starting from a first synchronization for the rep's
 * login. Each test opens the list from the main screen and waits for its adapter to fill. One test
 * checks the three rows and narrows them by a search. It then opens a customer's card and renames
 * the customer in the card's form, and replays the list's stop, restart and start so the list
 * reloads the new name. The other test builds a one-condition filter, declines to save it, and
 * hands the filter screen's result back to the list.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.CustomerFilterListScreen;
import pl.sellero.sfa.screens.CustomerFormScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;

/** The customer list opened from the main screen: browse, search, filter, pick. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {

    @Before
    public void setUp() throws Exception {
        // The environment must be started before the first synchronization, which fills the
        // database each test then reads.
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        // Stopping after every test keeps one test's state from reaching the next.
        SfaTestSupport.stop();
    }

    /** The customer list that the main screen's customers button opens, loaded. */
    static CustomerListActivity openCustomerList(MainScreen main) {
        main.findViewById(R.id.main_screen_customers_btn).performClick();
        CustomerListActivity screen = SfaTestSupport.next(main, CustomerListActivity.class);
        ListView list = screen.findViewById(R.id.customersListView);
        // The rows arrive after the click, so layout waits until the adapter reports at least one
        // row.
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        // ListView builds its row children only on layout, so getChildAt returns null until the
        // list is measured and laid out.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return screen;
    }

    /**
     * The position is a child index, so it matches the adapter position only while the first row
     * is at the top; the list must already be laid out.
     */
    static String rowName(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.customersRowNameTextView)).getText().toString();
    }

    @Test
    public void theListShowsJansCustomersBySearchAndOpensTheCard() {
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        CustomerListActivity screen = openCustomerList(main);
        ListView list = screen.findViewById(R.id.customersListView);

        // The synchronized data gives this rep exactly three customers, in the name order asserted
        // below.
        assertEquals(3, list.getAdapter().getCount());
        // adding is unblocked, but without the advanced handling there's no list of new customers
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.new_customers_list_menu).isVisible());
        assertEquals("Delikatesy Centrum", rowName(list, 0));
        assertEquals("Hurtownia Mazowsze", rowName(list, 1));
        assertEquals("Sklep Pod Lipami", rowName(list, 2));

        ((TextView) screen.findViewById(R.id.customersSearchEditText)).setText("sklep");
        screen.findViewById(R.id.customersSearchButton).performClick();
        // The term matches only one of the three names, and only if case is ignored, so a count of
        // one shows the search ran case-insensitively.
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);

        // The adapter changed, so the old children are stale; the list is laid out again before
        // its single row is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        CustomerCardScreen card = SfaTestSupport.next(screen, CustomerCardScreen.class);
        // The card gets the clicked customer's id through the intent extra, not through the row's
        // position.
        assertEquals("101", card.getIntent().getStringExtra(CustomerCardScreen.KLIENT_ID));

        // renamed on the details of its card: back on the list, covered meanwhile, it shows the new name
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // The card covers the list, so the list is stopped here; the later restart and start are
        // what make it reload.
        device.callActivityOnStop(screen);
        SfaTestSupport.waitFor(() -> CustomerCardTest.current(card) != null);
        card.findViewById(R.id.customer_card_details_button).performClick();
        CustomerFormScreen form = SfaTestSupport.next(card, CustomerFormScreen.class);
        View layout = form.findViewById(R.id.customerFormMainLayout);
        // Form fields are found by the text they hold, so the wait also proves the form loaded
        // this customer.
        SfaTestSupport.waitFor(() -> CustomerFormTest.field(layout, "Sklep Pod Lipami") != null);
        CustomerFormTest.field(layout, "Sklep Pod Lipami").setText("Sklep Pod Debami");
        CustomerFormTest.backAndSave(form);
        SfaTestSupport.waitFor(form::isFinishing);
        // The restart then start mirror a device returning to the list, and the count stays three
        // while the third row's name changes.
        device.callActivityOnRestart(screen);
        device.callActivityOnStart(screen);
        // Each adapter item is a String array whose first element is the row's name.
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 3 && "Sklep Pod Debami".equals(((String[]) list.getAdapter().getItem(2))[0]));
    }

    @Test
    public void aFilterOnTheTownLeavesItsCustomers() {
        CustomerListActivity screen = openCustomerList(SfaTestSupport.loginToMainScreen("jan", "jan123"));
        ListView list = screen.findViewById(R.id.customersListView);
        shadowOf(screen).clickMenuItem(R.id.filter_menu);
        // The request intent is peeked before next() takes the filter screen, so the same intent
        // can be returned with receiveResult later.
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        CustomerFilterListScreen filter = SfaTestSupport.next(screen, CustomerFilterListScreen.class);
        SfaTestSupport.waitFor(() -> filter.findViewById(R.id.customerFilterAddConditionButton) != null);

        // a condition without a field is refused
        filter.findViewById(R.id.customerFilterAddConditionButton).performClick();
        // Run with an added row but no field chosen, the filter raises the empty-row alert instead
        // of finishing.
        filter.findViewById(R.id.customerFilterGoButton).performClick();
        AlertDialog empty = SfaTestSupport.waitForAlert();
        assertEquals(filter.getString(R.string.dpcf_filters_empty_row_error), SfaTestSupport.alertMessage(empty));
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // town = Pruszkow, not saved under a name
        View rows = filter.findViewById(R.id.customerFilterRowsLayout);
        // The row's spinners are gathered in layout order; the first one picks the field.
        List<Spinner> spinners = ContactPersonsTest.views(rows, Spinner.class, new ArrayList<>());
        Spinner field = spinners.get(0);
        // If no item has the label, nothing is selected and the filter keeps its default field.
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (field.getAdapter().getItem(i).equals("Miejscowosc")) {
                field.setSelection(i);
            }
        }
        // The layout is redone after each selection so that views changed by the selection exist
        // before the next one is touched.
        layOut(filter);
        spinners.get(1).setSelection(1);
        layOut(filter);
        ContactPersonsTest.views(rows, EditText.class, new ArrayList<>()).get(0).setText("Pruszkow");
        filter.findViewById(R.id.customerFilterGoButton).performClick();
        AlertDialog save = SfaTestSupport.waitForAlert();
        assertEquals(filter.getString(R.string.message_filter_settings_save), SfaTestSupport.alertMessage(save));
        // The negative button declines saving the condition under a name, and the filter screen
        // then finishes.
        save.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SfaTestSupport.waitFor(filter::isFinishing);

        // An OK result with no data makes the list apply the condition, leaving one customer.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("Hurtownia Mazowsze", rowName(list, 0));
    }

    /**
     * Lays out the whole window, not just one list, so spinners and edit texts in nested rows get
     * sizes and children.
     */
    static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(0, 0);
        root.layout(0, 0, 480, 2000);
        SfaTestSupport.waitFor(() -> true);
    }
}
