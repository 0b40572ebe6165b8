/*
 * Robolectric test of the new-customers list opened from the customer list menu. A period dialog
 * limits the rows by date, and cancelling it lists them all. Each row's name, status and decision
 * texts and its name colour are checked, and a row click opens that customer's card. setUp seeds
 * the rep's data before each test, so the test only logs in.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.NewCustomersListScreen;

/** The rep's new customers (those her logbook says she inserted) with their statuses, in a period or all; marta has the advanced handling. */
@RunWith(RobolectricTestRunner.class)
public class NewCustomersListTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("marta", "marta123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /**
     * The view found by id is cast to TextView, so an id that is absent or belongs to another view
     * type throws instead of returning text.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theNewCustomersShowWithTheirStatusesInAPeriodOrAll() {
        CustomerListActivity list = CustomerListTest.openCustomerList(SfaTestSupport.loginToMainScreen("marta", "marta123"));
        // The menu item must be visible for this login before it is clicked, since clickMenuItem
        // alone does not show what the user would see.
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.new_customers_list_menu).isVisible());
        shadowOf(list).clickMenuItem(R.id.new_customers_list_menu);
        NewCustomersListScreen screen = SfaTestSupport.next(list, NewCustomersListScreen.class);
        ListView rows = screen.findViewById(R.id.messagesListView);

        // 2026-03-01 only: Sklep Pod Lipami, inserted that day
        Dialog period = ShadowDialog.getLatestDialog();
        ((DatePicker) period.findViewById(R.id.periodDialogStart)).updateDate(2026, 2, 1);
        ((DatePicker) period.findViewById(R.id.periodDialogEnd)).updateDate(2026, 2, 1);
        period.findViewById(R.id.period_dialog_submit).performClick();
        // The adapter is null until the first load, hence the null check inside the wait.
        SfaTestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // getView with no convertView builds the row straight from the adapter, which needs no
        // layout.
        assertEquals("Sklep Pod Lipami", text(rows.getAdapter().getView(0, null, rows), R.id.newCustomerName));

        // all: both, not 103 (only 1103 was inserted), each with its own status and decision; no decision yet shows in red
        screen.onOptionsItemSelected(new RoboMenuItem());
        ShadowDialog.getLatestDialog().findViewById(R.id.period_dialog_cancel).performClick();
        SfaTestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        View first = rows.getAdapter().getView(0, null, rows);
        View second = rows.getAdapter().getView(1, null, rows);
        // The three texts are joined with "|" so that one assertion checks all of them together
        // with their order.
        assertEquals("Sklep Pod Lipami|Do weryfikacji|Brak decyzji", text(first, R.id.newCustomerName) + "|"
                + text(first, R.id.newCustomerStatus) + "|" + text(first, R.id.newCustomerDecision));
        assertEquals("Delikatesy Centrum|Zweryfikowany|Zaakceptowany", text(second, R.id.newCustomerName) + "|"
                + text(second, R.id.newCustomerStatus) + "|" + text(second, R.id.newCustomerDecision));
        // A row with no decision has its name drawn in red; a decided one keeps black.
        assertEquals(Color.RED, ((TextView) first.findViewById(R.id.newCustomerName)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) second.findViewById(R.id.newCustomerName)).getCurrentTextColor());

        // a new customer opens on his card
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        CustomerCardScreen card = SfaTestSupport.next(screen, CustomerCardScreen.class);
        // The card receives the customer id as a string extra.
        assertEquals("102", card.getIntent().getStringExtra("customer_id"));
    }
}
