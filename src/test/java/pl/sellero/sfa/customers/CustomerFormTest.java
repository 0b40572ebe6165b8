/*
 * Covers the customer form in edit and create modes: editing a name from the card's details
 * button, adding a customer of a chosen type from the list menu, and which form a new customer's
 * details open with. Each save goes through backAndSave, which presses back, expects the
 * data-changed question and answers yes. A missing mandatory field then shows a second alert,
 * which the test dismisses before filling the field and saving again. Results are read from the
 * KLIENT and R1KLI_REP tables through the runtime's database.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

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
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.CustomerFormScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;

/** A customer added from the list menu, or edited from the card's details button; mandatory fields. */
@RunWith(RobolectricTestRunner.class)
public class CustomerFormTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The first EditText under the view that holds the text. */
    static EditText field(View view, String text) {
        if (view instanceof EditText && ((EditText) view).getText().toString().equals(text)) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Back on the form, yes to "data changed". */
    static void backAndSave(CustomerFormScreen form) {
        // The back key is sent through onKeyDown with a key-down event rather than onBackPressed,
        // so the form's own key handling decides what follows.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog question = SfaTestSupport.waitForAlert();
        // Checking the message makes the test fail here if a different dialog comes up first,
        // rather than at the click.
        assertEquals(form.getString(R.string.message_data_changed), SfaTestSupport.alertMessage(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void anEditedNameIsSavedOnceTheMandatoryNameIsGiven() {
        CustomerCardScreen card = CustomerCardTest.openCard(0);
        card.findViewById(R.id.customer_card_details_button).performClick();
        CustomerFormScreen form = SfaTestSupport.next(card, CustomerFormScreen.class);
        View layout = form.findViewById(R.id.customerFormMainLayout);
        SfaTestSupport.waitFor(() -> field(layout, "Delikatesy Centrum") != null);
        EditText name = field(layout, "Delikatesy Centrum");

        // An empty name makes the save fail validation; the same field is reused for the retry,
        // since the form stays open.
        name.setText("");
        backAndSave(form);
        AlertDialog mandatory = SfaTestSupport.waitForAlert();
        // The marker " (*)" is stripped so the comparison holds whether or not the message carries
        // it.
        assertEquals("Field Nazwa is mandatory", SfaTestSupport.alertMessage(mandatory).replace(" (*)", ""));
        mandatory.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        name.setText("Delikatesy Nowe");
        backAndSave(form);
        SfaTestSupport.waitFor(form::isFinishing);
        // The row is read back with the lowercased column name as its key.
        assertEquals("Delikatesy Nowe", SFARuntime.getInstance().getSfaDb()
                .selectRowQuery("select KLI_NAZWA from KLIENT where KLI_ID = 102", null).get("kli_nazwa"));
    }

    @Test
    public void aNewCustomerOfAChosenTypeIsAddedFromTheListMenu() {
        CustomerListActivity list = CustomerListTest.openCustomerList(SfaTestSupport.loginToMainScreen("jan", "jan123"));
        shadowOf(list).clickMenuItem(R.id.new_customer_menu);
        CustomerFormScreen form = SfaTestSupport.next(list, CustomerFormScreen.class);
        // the types of jan's card configuration with SLO_NUM1 = 0
        AlertDialog types = SfaTestSupport.waitForAlert();
        // Exactly one type is offered, and picking item 0 lets the form build its fields.
        assertEquals(1, types.getListView().getAdapter().getCount());
        shadowOf(types).clickOnItem(0);
        View layout = form.findViewById(R.id.customerFormMainLayout);
        // More than two EditTexts means the form has built its fields; the first is the name and
        // the second the town, as the database check below confirms.
        SfaTestSupport.waitFor(() -> ContactPersonsTest.views(layout, EditText.class, new ArrayList<>()).size() > 2);
        List<EditText> fields = ContactPersonsTest.views(layout, EditText.class, new ArrayList<>());
        fields.get(0).setText("Kiosk Na Rogu");
        fields.get(1).setText("Piaseczno");
        backAndSave(form);
        // Name and town alone are not enough: the customer type is mandatory too.
        AlertDialog mandatory = SfaTestSupport.waitForAlert();
        assertEquals("Field Typ klienta is mandatory", SfaTestSupport.alertMessage(mandatory).replace(" (*)", ""));
        mandatory.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The first spinner is the type, and position 1 is what the check below expects as
        // KLI_SLO_TYP 101; the root is laid out after the selection and before saving.
        Spinner type = ContactPersonsTest.views(layout, Spinner.class, new ArrayList<>()).get(0);
        type.setSelection(1);
        layout.getRootView().measure(0, 0);
        layout.getRootView().layout(0, 0, 480, 2000);
        backAndSave(form);
        SfaTestSupport.waitFor(form::isFinishing);
        // the first id of jan's KLIENT range, assigned to him
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("KLIENT",
                "KLI_ID = 2100001 and KLI_NAZWA = 'Kiosk Na Rogu' and KLI_MIEJSCOWOSC = 'Piaseczno' and KLI_SLO_TYP = 101"));
        // The new customer must also be linked to rep id 2 in R1KLI_REP.
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("R1KLI_REP", "R1KR_ID_KLIENT = 2100001 and R1KR_ID_REP = 2"));
    }

    @Test
    public void aNewCustomersDetailsShowTheFormOfTheRepsPosition() {
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        CustomerListActivity list = CustomerListTest.openCustomerList(main);
        shadowOf(list).clickMenuItem(R.id.new_customer_menu);
        CustomerFormScreen form = SfaTestSupport.next(list, CustomerFormScreen.class);
        shadowOf(SfaTestSupport.waitForAlert()).clickOnItem(0);
        View layout = form.findViewById(R.id.customerFormMainLayout);
        SfaTestSupport.waitFor(() -> ContactPersonsTest.views(layout, EditText.class, new ArrayList<>()).size() > 2);
        List<EditText> fields = ContactPersonsTest.views(layout, EditText.class, new ArrayList<>());
        fields.get(0).setText("Kiosk Na Rogu");
        fields.get(1).setText("Piaseczno");
        // Same input as in the previous test, but the type is chosen before the first save, so no
        // mandatory-field alert comes up.
        ContactPersonsTest.views(layout, Spinner.class, new ArrayList<>()).get(0).setSelection(1);
        layout.getRootView().measure(0, 0);
        layout.getRootView().layout(0, 0, 480, 2000);
        backAndSave(form);
        SfaTestSupport.waitFor(form::isFinishing);

        // type 101 has the shop form for jan's position (202) and the main form for another one: the details show the shop form
        CustomerListActivity again = CustomerListTest.openCustomerList(main);
        ListView rows = again.findViewById(R.id.customersListView);
        // The new customer appears at row 2 of the reopened list, read through rowName.
        assertEquals("Kiosk Na Rogu", CustomerListTest.rowName(rows, 2));
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        CustomerCardScreen card = SfaTestSupport.next(again, CustomerCardScreen.class);
        // The details button is polled because the card builds it some time after opening.
        SfaTestSupport.waitFor(() -> card.findViewById(R.id.customer_card_details_button) != null);
        card.findViewById(R.id.customer_card_details_button).performClick();
        CustomerFormScreen details = SfaTestSupport.next(card, CustomerFormScreen.class);
        View detailsLayout = details.findViewById(R.id.customerFormMainLayout);
        SfaTestSupport.waitFor(() -> field(detailsLayout, "Kiosk Na Rogu") != null);
        // Exactly one Spinner in the details is what identifies the form shown for the rep's
        // position.
        assertEquals(1, ContactPersonsTest.views(detailsLayout, Spinner.class, new ArrayList<>()).size());
    }
}
