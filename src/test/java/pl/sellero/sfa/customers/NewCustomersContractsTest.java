/*
 * Robolectric tests that drive the contract screens through Android shadows. The first creates a
 * customer whose contract must be signed, fills the contract form that the save prompt opens, and
 * hands its result back to the customer form. It then opens the new-customers contracts list from
 * the customer list menu and reopens the new contract read-only. The second logs in as a
 * supervisor, opens the same list from the coaching menu, accepts a rep's contract, and checks the
 * row after the list returns to the front and is refiltered. The helpers number, row and filter
 * work only on forms and lists that are already built and, for row, laid out.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.CustomerFormScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.NewCustomersContractsScreen;

/** A new customer's contract, filled as the customer is added, and the contracts of the rep's new customers, from the customer list menu; the supervisor confirms one from her coaching menu. */
@RunWith(RobolectricTestRunner.class)
public class NewCustomersContractsTest {

    /**
     * Each test starts from a freshly started test environment, and tearDown stops it, so data
     * seeded by one test does not reach the next.
     */
    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The contract's number, the one field of its form's open tab, once the form is built. */
    private static EditText number(NewFormActivity contract) {
        TabHost tabs = contract.findViewById(android.R.id.tabhost);
        // The tab's content appears only after the form finishes building, so the test polls until
        // openTab returns a tab rather than reading the TabHost at once.
        SfaTestSupport.waitFor(() -> SfaTestSupport.openTab(tabs) != null);
        List<EditText> fields = ContactPersonsTest.views(tabs.getCurrentView(), EditText.class, new ArrayList<>());
        // Exactly one EditText is required, so a change in the form's layout fails here instead of
        // silently filling some other field.
        assertEquals(1, fields.size());
        return fields.get(0);
    }

    @Test
    public void aNewCustomersContractIsFilledAndListedWithTheRepsOwn() {
        // The first synchronization seeds the rep's data; the same credentials are then used to
        // log in to the main screen.
        SfaTestSupport.firstSynchronization("jan", "jan123");
        CustomerListActivity list = CustomerListTest.openCustomerList(SfaTestSupport.loginToMainScreen("jan", "jan123"));
        shadowOf(list).clickMenuItem(R.id.new_customer_menu);
        CustomerFormScreen customer = SfaTestSupport.next(list, CustomerFormScreen.class);
        // The new-customer form opens with a choice dialog, and its first item is taken before the
        // form's fields are built.
        shadowOf(SfaTestSupport.waitForAlert()).clickOnItem(0);
        View layout = customer.findViewById(R.id.customerFormMainLayout);
        // A single checkbox in the layout is the sign that the fields exist; the indexes used
        // below follow the order in which ContactPersonsTest.views finds views.
        SfaTestSupport.waitFor(() -> ContactPersonsTest.views(layout, CheckBox.class, new ArrayList<>()).size() == 1);
        List<EditText> fields = ContactPersonsTest.views(layout, EditText.class, new ArrayList<>());
        fields.get(0).setText("Kiosk Na Rogu");
        fields.get(1).setText("Piaseczno");
        // The second entry of the first spinner is chosen; like the field indexes above, which
        // spinner comes first depends on the traversal order.
        ContactPersonsTest.views(layout, Spinner.class, new ArrayList<>()).get(0).setSelection(1);
        // the contract is to be signed: the customer is saved once its contract is
        ContactPersonsTest.views(layout, CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
        // The root is measured and laid out in a fixed 480×2000 box so that every child has a size
        // and position before the form is saved.
        layout.getRootView().measure(0, 0);
        layout.getRootView().layout(0, 0, 480, 2000);
        CustomerFormTest.backAndSave(customer);
        // Saving with the contract checkbox set does not finish the form; it raises this alert,
        // and its positive button starts the contract form.
        AlertDialog needed = SfaTestSupport.waitForAlert();
        assertEquals(customer.getString(R.string.customer_contract_form_needed), SfaTestSupport.alertMessage(needed));
        needed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The contract activity is started only after the click has been handled, so the test
        // waits until an intent is queued.
        SfaTestSupport.waitFor(() -> shadowOf(customer).peekNextStartedActivity() != null);
        Intent started = shadowOf(customer).getNextStartedActivity();
        // Robolectric does not run started activities by itself, so the contract form is built
        // from the captured intent, and its result is delivered by hand further down.
        NewFormActivity contract = Robolectric.buildActivity(NewFormActivity.class, started).setup().get();
        number(contract).setText("U/2026/7");
        contract.onBackPressed();
        // Pressing back on the form asks for confirmation; the positive answer saves the contract
        // and finishes the activity.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(contract::isFinishing);
        // The contract's result code and data are delivered against the original intent, which
        // lets the customer form finish its save.
        shadowOf(customer).receiveResult(started, shadowOf(contract).getResultCode(), shadowOf(contract).getResultIntent());
        SfaTestSupport.waitFor(customer::isFinishing);

        // listed with jan's agreements for Sklep Pod Lipami and Delikatesy Centrum; anna's is not his
        shadowOf(list).clickMenuItem(R.id.new_customers_contracts_list);
        NewCustomersContractsScreen screen = SfaTestSupport.next(list, NewCustomersContractsScreen.class);
        // The list opens with a period dialog; cancelling it leaves the list with no period
        // filter, which gives 3 rows here.
        ShadowDialog.getLatestDialog().findViewById(R.id.period_dialog_cancel).performClick();
        RecyclerView rows = screen.findViewById(R.id.multiline_list);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getItemCount() > 0);
        // Three rows means the rep's two seeded contracts plus the one just added.
        assertEquals(3, rows.getAdapter().getItemCount());
        // The RecyclerView creates its child rows only during layout, and ContractsTest.shows and
        // getChildAt read those children.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
        assertEquals(true, ContractsTest.shows(rows, "Sklep Pod Lipami"));
        assertEquals(true, ContractsTest.shows(rows, "Umowa nowego klienta"));

        // the new customer's contract opens read-only with the number given
        assertEquals(true, ContractsTest.shows(rows, "Kiosk Na Rogu"));
        // row falls back to the last row when nothing matches, so the assertion just above is what
        // ensures this click lands on the new customer's row.
        rows.getChildAt(row(rows, "Kiosk Na Rogu")).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // Both extras must be read under exactly the keys the list screen writes, because a
        // missing key quietly returns the default (0 or false).
        assertEquals(12402, opened.getIntExtra("sfa_new_form_fragemnt_form_id", 0));
        assertEquals(true, opened.getBooleanExtra("no_edit_allowed", false));
        // Building the form from the same intent and finding the number typed earlier shows that
        // the save reached storage.
        assertEquals("U/2026/7", number(Robolectric.buildActivity(NewFormActivity.class, opened).setup().get()).getText().toString());
    }

    /** The first laid-out row that shows the text, or the last row. */
    private static int row(RecyclerView rows, String text) {
        // Only laid-out children are scanned, and the loop stops at the last one; with 3 children
        // and no match it returns 2. With no children it returns 0, and getChildAt(0) is then
        // null.
        int position = 0;
        while (position < rows.getChildCount() - 1 && !ContractsTest.shows(rows.getChildAt(position), text)) {
            position++;
        }
        return position;
    }

    @Test
    public void theSupervisorConfirmsANewContractOfHerRep() {
        // This returns the supervisor's main screen, already logged in.
        MainScreen main = DeactivationTest.anna();
        CoachingMenuScreen menu = SfaTestSupport.coachingMenu(main);
        menu.findViewById(R.id.new_customers_contracts_btn).performClick();
        NewCustomersContractsScreen screen = SfaTestSupport.next(menu, NewCustomersContractsScreen.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.period_dialog_cancel).performClick();
        RecyclerView rows = screen.findViewById(R.id.multiline_list);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getItemCount() > 0);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);

        // jan's new contract for Delikatesy Centrum, a verified customer, opens with the confirmation bar
        int position = row(rows, "Nowa umowa");
        // row can return the last row without a match, so the test checks that the chosen row
        // really shows the new contract.
        assertEquals(true, ContractsTest.shows(rows.getChildAt(position), "Nowa umowa"));
        rows.getChildAt(position).performClick();
        NewFormActivity contract = Robolectric.buildActivity(NewFormActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Stopping the list screen puts it in the background, so that the restart and start
        // further down run its return-to-front path, as on a device.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        // The bar with the accept action is shown when the supervisor opens a contract she can
        // decide on.
        assertEquals(View.VISIBLE, contract.findViewById(R.id.confirmation_bar).getVisibility());
        assertEquals("U/2026/5", number(contract).getText().toString());
        // Accepting asks for confirmation; the form finishes once it is confirmed.
        contract.findViewById(R.id.new_form_accept_button).performClick();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(contract::isFinishing);

        // the list in front again shows it accepted
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
        int row = position;
        // The adapter reloads asynchronously, so the rows are laid out again on every poll until
        // the same position shows the accepted state.
        SfaTestSupport.waitFor(() -> {
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 2000);
            return ContractsTest.shows(rows.getChildAt(row), "Zaakceptowany");
        });
        assertEquals(true, ContractsTest.shows(rows.getChildAt(row), "Delikatesy Centrum"));

        // filtered by "Zaakceptowany", then by all again: anna's undecided contract is not drawn accepted
        filter(screen, 2, 1);
        filter(screen, 0, 3);
        View undecided = rows.getChildAt(row(rows, "Kowalska Anna"));
        assertEquals(true, ContractsTest.shows(undecided, "Nowy wniosek"));
        TextView name = ContactPersonsTest.views(undecided, TextView.class, new ArrayList<>()).get(0);
        // The undecided row may reuse a view that was drawn as accepted, so its name colour is
        // compared against the accepted colour.
        assertNotEquals(Color.parseColor("#267F00"), name.getCurrentTextColor());
    }

    /** Filters the contracts of March 2026 by the doc type at the position in the period dialog, as the menu opens it, and lays the count rows out. */
    private static void filter(NewCustomersContractsScreen screen, int docType, int count) {
        // The menu item reopens the period dialog, and both DatePickers are set before submitting;
        // DatePicker months count from zero.
        shadowOf(screen).clickMenuItem(R.id.change_date_item);
        Dialog period = ShadowDialog.getLatestDialog();
        ((DatePicker) period.findViewById(R.id.periodDialogStart)).updateDate(2026, 2, 1);
        ((DatePicker) period.findViewById(R.id.periodDialogEnd)).updateDate(2026, 2, 31);
        ((Spinner) period.findViewById(R.id.peried_dialog_spinner)).setSelection(docType);
        period.findViewById(R.id.period_dialog_submit).performClick();
        RecyclerView rows = screen.findViewById(R.id.multiline_list);
        // Waiting for the exact count means a wrong filter shows up as a waitFor timeout rather
        // than as an assertion failure.
        SfaTestSupport.waitFor(() -> rows.getAdapter().getItemCount() == count);
        // A fresh layout is needed so that callers can read the rebound rows with getChildAt.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 2000);
    }
}
