package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.NewCustomersContractsScreen;

/** Job 13: the contracts of the rep's new customers, from the customer list menu. */
@RunWith(RobolectricTestRunner.class)
public class NewCustomersContractsTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    @Test
    public void theRepsOwnAgreementsAreListedAndOpenReadOnly() {
        CustomerListActivity list = CustomerListTest.openCustomerList(SfaTestSupport.loginToMainScreen("jan", "jan123"));
        shadowOf(list).clickMenuItem(R.id.new_customers_contracts_list);
        NewCustomersContractsScreen screen = SfaTestSupport.next(list, NewCustomersContractsScreen.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.period_dialog_cancel).performClick();

        // jan's agreement for Sklep Pod Lipami; anna's for Delikatesy Centrum is not his
        RecyclerView rows = screen.findViewById(R.id.multiline_list);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getItemCount() > 0);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        assertEquals(true, ContractsTest.shows(rows, "Sklep Pod Lipami"));
        assertEquals(true, ContractsTest.shows(rows, "Umowa nowego klienta"));

        rows.getChildAt(0).performClick();
        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(12402, form.getIntExtra("sfa_new_form_fragemnt_form_id", 0));
        assertEquals(12001, form.getIntExtra("sfa_new_form_fragemnt_visit_id", 0));
        assertEquals(true, form.getBooleanExtra("no_edit_allowed", false));
    }
}
