package pl.sellero.sfa.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.customers.CustomerCardTest;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.PricelistScreen;
import pl.sellero.sfa.screens.ProfitMarginCalculatorScreen;

/** The price list and the margin calculator, from the customer card's visit tab. */
@RunWith(RobolectricTestRunner.class)
public class PricelistTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The search dialog that the screen shows once the work before it has ended. */
    private static Dialog searchDialog() {
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.monitoringSearchDialogOkButton) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void search(Dialog dialog, String word) {
        ((TextView) dialog.findViewById(R.id.monitoringSearchDialogNameTextView)).setText(word);
        dialog.findViewById(R.id.monitoringSearchDialogOkButton).performClick();
    }

    private static String[] row(ListView list, int position) {
        return (String[]) list.getAdapter().getItem(position);
    }

    @Test
    public void thePriceListIsSearchedByTextAndBarcode() {
        CustomerCardScreen card = CustomerCardTest.openCard(0);
        card.findViewById(R.id.customerCardPricelistButton).performClick();
        // two price lists for the customer: the basic one is chosen
        AlertDialog choice = SfaTestSupport.waitForAlert();
        ListView choices = choice.getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        PricelistScreen screen = SfaTestSupport.next(card, PricelistScreen.class);
        ListView list = screen.findViewById(R.id.pricelistListView);
        TextView name = screen.findViewById(R.id.pricelist_name);

        // Skip lists the whole price list with its prices
        searchDialog().findViewById(R.id.monitoringSearchDialogSkipButton).performClick();
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
        assertTrue(name.getText().toString().endsWith("Cennik podstawowy"));
        assertEquals("Herbata czarna 100 szt", row(list, 0)[0]);
        assertEquals("7.99", row(list, 0)[1]);

        // a text search narrows it
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.vm_search));
        search(searchDialog(), "Sok");
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Sok jablkowy 1 l", row(list, 0)[0]);
        assertEquals("4.2", row(list, 0)[1]);

        // the scanner's code comes back as zxing's result and fills a new search dialog
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.vm_search));
        searchDialog().findViewById(R.id.monitoringSearchDialogScanButton).performClick();
        Intent scan = shadowOf(screen).peekNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5900000210019"));
        Dialog scanned = searchDialog();
        assertEquals("5900000210019",
                ((TextView) scanned.findViewById(R.id.monitoringSearchDialogNameTextView)).getText().toString());
        assertTrue(scanned.findViewById(R.id.monitoringSearchDialogOkButton).isEnabled());
        scanned.findViewById(R.id.monitoringSearchDialogOkButton).performClick();
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0)[0].startsWith("Herbata"));

        // an unknown code finds nothing and says so
        ShadowToast.reset();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.vm_search));
        search(searchDialog(), "5909999999999");
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 0 && ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.products_search_no_results_message), ShadowToast.getTextOfLatestToast());
    }

    private static EditText field(LinearLayout rows, int index) {
        return (EditText) ((LinearLayout) ((LinearLayout) rows.getChildAt(0)).getChildAt(index)).getChildAt(1);
    }

    @Test
    public void theMarginCalculatorComputesPricesAndRefusesAnImpossibleMargin() {
        CustomerCardScreen card = CustomerCardTest.openCard(0);
        card.findViewById(R.id.customerCardProfitMarginCalcButton).performClick();
        ProfitMarginCalculatorScreen calc = SfaTestSupport.next(card, ProfitMarginCalculatorScreen.class);
        TextView tax = calc.findViewById(R.id.profitMarginTaxRateSpinner);
        // the default rate of the registry, from the synchronized dictionary
        SfaTestSupport.waitFor(() -> "VAT 23%".contentEquals(tax.getText()));
        LinearLayout rows = calc.findViewById(R.id.profitMarginCalcLayout);

        // margin and markup from the netto purchase and brutto retail prices
        field(rows, 0).setText("80");
        field(rows, 3).setText("123");
        assertEquals("98.40", field(rows, 1).getText().toString());
        assertEquals("100.00", field(rows, 2).getText().toString());
        assertEquals("20.00%", field(rows, 4).getText().toString());
        assertEquals("25.00%", field(rows, 5).getText().toString());

        // the price on a margin: 100 at 20% gives 125 netto; Robolectric's TabHost keeps the tabs'
        // indicators out of the TabWidget, which a device holds and the calculator enables
        TabWidget tabs = ((FragmentTabHost) calc.findViewById(R.id.profit_fragmenttabhost)).getTabWidget();
        tabs.addView(new LinearLayout(calc));
        tabs.addView(new LinearLayout(calc));
        calc.findViewById(R.id.profitMarginCalcTypeSpinner).performClick();
        AlertDialog types = SfaTestSupport.waitForAlert();
        types.getListView().performItemClick(types.getListView().getAdapter().getView(1, null, types.getListView()), 1, 1);
        field(rows, 0).setText("100");
        field(rows, 4).setText("20");
        assertEquals("125.00", field(rows, 2).getText().toString());
        assertEquals("153.75", field(rows, 3).getText().toString());
        // a margin of 100% or more can't be typed: the third digit is refused and the price stays
        field(rows, 4).append("0");
        assertEquals("20", field(rows, 4).getText().toString());
        assertEquals("125.00", field(rows, 2).getText().toString());
    }
}
