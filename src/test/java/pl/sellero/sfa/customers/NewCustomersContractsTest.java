package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.adapters.MultilineRecyclerAdapter;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.screens.CustomerFormScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.NewCustomersContractsScreen;

/** Job 13: a new customer's contract, filled as the customer is added, and the contracts of the rep's new customers, from the customer list menu. */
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

    /** The contract's number, the one field of its form's open tab, once the form is built. */
    private static EditText number(NewFormActivity contract) {
        TabHost tabs = contract.findViewById(android.R.id.tabhost);
        SfaTestSupport.waitFor(() -> tabs.getCurrentView() != null);
        List<EditText> fields = ContactPersonsTest.views(tabs.getCurrentView(), EditText.class, new ArrayList<>());
        assertEquals(1, fields.size());
        return fields.get(0);
    }

    @Test
    public void aNewCustomersContractIsFilledAndListedWithTheRepsOwn() {
        CustomerListActivity list = CustomerListTest.openCustomerList(SfaTestSupport.loginToMainScreen("jan", "jan123"));
        shadowOf(list).clickMenuItem(R.id.new_customer_menu);
        CustomerFormScreen customer = SfaTestSupport.next(list, CustomerFormScreen.class);
        shadowOf(SfaTestSupport.waitForAlert()).clickOnItem(0);
        View layout = customer.findViewById(R.id.customerFormMainLayout);
        SfaTestSupport.waitFor(() -> ContactPersonsTest.views(layout, CheckBox.class, new ArrayList<>()).size() == 1);
        List<EditText> fields = ContactPersonsTest.views(layout, EditText.class, new ArrayList<>());
        fields.get(0).setText("Kiosk Na Rogu");
        fields.get(1).setText("Piaseczno");
        ContactPersonsTest.views(layout, Spinner.class, new ArrayList<>()).get(0).setSelection(1);
        // the contract is to be signed: the customer is saved once its contract is
        ContactPersonsTest.views(layout, CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
        layout.getRootView().measure(0, 0);
        layout.getRootView().layout(0, 0, 480, 2000);
        CustomerFormTest.backAndSave(customer);
        AlertDialog needed = SfaTestSupport.waitForAlert();
        assertEquals(customer.getString(R.string.customer_contract_form_needed), SfaTestSupport.alertMessage(needed));
        needed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(() -> shadowOf(customer).peekNextStartedActivity() != null);
        Intent started = shadowOf(customer).getNextStartedActivity();
        NewFormActivity contract = Robolectric.buildActivity(NewFormActivity.class, started).setup().get();
        number(contract).setText("U/2026/7");
        contract.onBackPressed();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(contract::isFinishing);
        shadowOf(customer).receiveResult(started, shadowOf(contract).getResultCode(), shadowOf(contract).getResultIntent());
        SfaTestSupport.waitFor(customer::isFinishing);

        // listed with jan's agreement for Sklep Pod Lipami; anna's for Delikatesy Centrum is not his
        shadowOf(list).clickMenuItem(R.id.new_customers_contracts_list);
        NewCustomersContractsScreen screen = SfaTestSupport.next(list, NewCustomersContractsScreen.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.period_dialog_cancel).performClick();
        RecyclerView rows = screen.findViewById(R.id.multiline_list);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getItemCount() > 0);
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        assertEquals(true, ContractsTest.shows(rows, "Sklep Pod Lipami"));
        assertEquals(true, ContractsTest.shows(rows, "Umowa nowego klienta"));

        // the new customer's contract opens read-only with the number given
        assertEquals(true, ContractsTest.shows(rows, "Kiosk Na Rogu"));
        int kiosk = "Kiosk Na Rogu".equals(((MultilineRecyclerAdapter) rows.getAdapter()).getItem(0).rowTexts.get(0)) ? 0 : 1;
        rows.getChildAt(kiosk).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(12402, opened.getIntExtra("sfa_new_form_fragemnt_form_id", 0));
        assertEquals(true, opened.getBooleanExtra("no_edit_allowed", false));
        assertEquals("U/2026/7", number(Robolectric.buildActivity(NewFormActivity.class, opened).setup().get()).getText().toString());
    }
}
