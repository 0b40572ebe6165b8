/*
 * Drives the sales plan screens under Robolectric, using data that setUp loads before each test by
 * running the first synchronization with the test login. openCard goes from the main screen
 * through the customer list to a customer card. openPlans then opens the card's month dialog,
 * steps it back to the wanted month and waits for the plan list. The tests read the list rows, the
 * plan form's fields and the database table that the form writes. openCard is static, and the
 * public variant lets other test classes reuse it after their own synchronization.
 */
package pl.sellero.sfa.plans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SalesPlanFormScreen;
import pl.sellero.sfa.screens.SalesPlanListScreen;
import pl.sellero.sfa.screens.SalesPlanStartDialog;

/** A customer's sales plans of a month, from the customer visit tab, one shown and changed. */
@RunWith(RobolectricTestRunner.class)
public class SalesPlansTest {

    @Before
    public void setUp() throws Exception {
        // The runtime is started first, then the synchronization fills the database that every
        // test here reads; tearDown stops the runtime after each test.
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The card of the first customer of the list that the main screen opens (Delikatesy Centrum, 102). */
    public static CustomerCardScreen openCard() {
        // Position 0 is the top row of the customer list once it is laid out.
        return openCard(0);
    }

    /** The card of the customer at this position of the list that the main screen opens. */
    static CustomerCardScreen openCard(int position) {
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        main.findViewById(R.id.main_screen_customers_btn).performClick();
        CustomerListActivity customers = SfaTestSupport.next(main, CustomerListActivity.class);
        ListView list = customers.findViewById(R.id.customersListView);
        // The customer rows load after the screen opens, so the click waits until the adapter
        // holds at least one.
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        // A ListView has no child views until it is measured and laid out. The 2000-pixel height
        // gives rows for the first positions, and getChildAt(position) matches the position
        // because the list starts scrolled to the top.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.performItemClick(list.getChildAt(position), position, 0);
        CustomerCardScreen card = SfaTestSupport.next(customers, CustomerCardScreen.class);
        // The card's sale button is looked up until it exists, which marks the card as built.
        SfaTestSupport.waitFor(() -> card.findViewById(R.id.customerCardSaleButton) != null);
        return card;
    }

    /** The card's plans of that month, picked in the month dialog of the card's sale button. */
    private static SalesPlanListScreen openPlans(CustomerCardScreen card, int year, int month) {
        card.findViewById(R.id.customerCardSaleButton).performClick();
        // The sale button's click shows the month dialog, which is read as the latest dialog
        // Robolectric recorded.
        SalesPlanStartDialog months = (SalesPlanStartDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        // Calendar months are zero-based on both sides, so the difference counts whole months. A
        // month two years and one month back gives 2 * 12 + 1 = 25 clicks on the minus button. A
        // month after the current one gives a negative count, so the loop makes no clicks.
        int back = (now.get(Calendar.YEAR) - year) * 12 + now.get(Calendar.MONTH) - month;
        for (int i = 0; i < back; i++) {
            months.findViewById(R.id.customDatePickerMonthMinus).performClick();
        }
        months.findViewById(R.id.sales_plan_start_dialog_select_button).performClick();
        SalesPlanListScreen plans = SfaTestSupport.next(card, SalesPlanListScreen.class);
        // The list is read only after the latest dialog is no longer showing.
        SfaTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return plans;
    }

    private static String text(View view, int id) {
        // The view of that id must be a TextView, or the cast throws ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void plansOfTheCustomerAreListedAndOneIsChanged() {
        CustomerCardScreen card = openCard();
        SalesPlanListScreen plans = openPlans(card, 2026, Calendar.MARCH);
        ListView list = plans.findViewById(R.id.messagesListView);
        // the producer and the brand plan of March, not their value rows, nor April's, nor another customer's
        ListAdapter rows = list.getAdapter();
        assertEquals(2, rows.getCount());
        // Each row is built fresh through getView with no convert view, so the list needs no
        // layout pass here.
        View producer = rows.getView(0, null, list);
        assertEquals(plans.getString(R.string.month_name_march) + " 2026", text(producer, R.id.salesPlanRowTitleTextView));
        assertEquals("Producent Alfa", text(producer, R.id.salesPlanRowDateTextView));
        assertEquals("Marka Beta", text(rows.getView(1, null, list), R.id.salesPlanRowDateTextView));

        // The producer row opens the plan form with the plan's stored quantity and value in its
        // edit fields.
        list.performItemClick(producer, 0, 0);
        SalesPlanFormScreen form = SfaTestSupport.next(plans, SalesPlanFormScreen.class);
        TextView amount = form.findViewById(R.id.salesPlanDetailsAmountPlanEditText);
        assertEquals("50.0", amount.getText().toString());
        assertEquals("1500.0", ((TextView) form.findViewById(R.id.salesPlanDetailsValuePlanEditText)).getText().toString());

        // A quantity that is not a number is refused with the fill-all-fields error alert, and the
        // form stays open for another try.
        amount.setText("pięćdziesiąt");
        form.findViewById(R.id.salesPlanDetailsSubmitButton).performClick();
        assertEquals(form.getString(R.string.sales_plan_fill_all_fields_error), SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));

        amount.setText("60");
        form.findViewById(R.id.salesPlanDetailsSubmitButton).performClick();
        // The form finishes only after a successful save, so the table is read only after that.
        SfaTestSupport.waitFor(form::isFinishing);
        // The first count checks that the new quantity of the edited plan reached the table. The
        // second checks that a different row keeps its value column as the text '1500.0', compared
        // as a string.
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("PLAN_SPRZEDAZY_KLI", "PSK_ID = 16201 and PSK_ILOSC = 60"));
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("PLAN_SPRZEDAZY_KLI", "PSK_ID = 16202 and PSK_WARTOSC = '1500.0'"));
    }

    @Test
    public void theMonthOfANewPlanStaysAsPickedWhenPickedAgain() {
        // The current month is picked, so openPlans makes zero clicks on the minus button.
        Calendar now = Calendar.getInstance();
        SalesPlanListScreen plans = openPlans(openCard(), now.get(Calendar.YEAR), now.get(Calendar.MONTH));
        // The new plan form opens from an item of the list screen's options menu.
        shadowOf(plans).clickMenuItem(R.id.new_sales_plan);
        SalesPlanFormScreen form = SfaTestSupport.next(plans, SalesPlanFormScreen.class);
        Button month = form.findViewById(R.id.salesPlanDetailsDateSelectionButton);
        String shown = month.getText().toString();

        // the month dialog of the form, confirmed twice without a change, keeps the month
        for (int i = 0; i < 2; i++) {
            month.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.sales_plan_start_dialog_select_button).performClick();
            // Idling the main looper runs whatever the select button posted, so the button text is
            // read after it has been set again.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, month.getText().toString());
        }
    }

    @Test
    public void theRealisationOfABrandPlanIsCalculatedFromTheOrdersOfItsMonth() {
        // Hurtownia Mazowsze (103), the second of the list, and its brand plan of November 2025
        CustomerCardScreen card = openCard(1);
        // A count of 1 shows that only this customer's plan of that month is listed.
        SalesPlanListScreen plans = openPlans(card, 2025, Calendar.NOVEMBER);
        ListView list = plans.findViewById(R.id.messagesListView);
        assertEquals(1, list.getAdapter().getCount());
        View brand = list.getAdapter().getView(0, null, list);
        list.performItemClick(brand, 0, 0);
        SalesPlanFormScreen form = SfaTestSupport.next(plans, SalesPlanFormScreen.class);

        // jan's order of that month has no product lines of the plans' form: the calculation ends with nothing realised
        form.findViewById(R.id.salesPlanDetailsCalculateButton).performClick();
        SfaTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Both expected texts are built with String.format under the default locale: four decimals
        // for the quantity and two for the value.
        assertEquals(String.format("%.4f", 0.0), ((TextView) form.findViewById(R.id.salesPlanDetailsAmountRealizationEditText)).getText().toString());
        assertEquals(String.format("%.2f", 0.0), ((TextView) form.findViewById(R.id.salesPlanDetailsValueRealizationEditText)).getText().toString());
    }
}
