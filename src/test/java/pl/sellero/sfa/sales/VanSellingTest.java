/*
 * Issues a van-selling invoice for one customer and checks what confirming it writes: the document
 * row, its product lines and the van's stock. The steps are presence registration, previous
 * orders, a new "Faktura VAT" document, quantities on the grid of tab 3, a payment text on tab 1,
 * then confirm and a yes to the question. The database is queried only once the screen is
 * finishing.
 */
package pl.sellero.sfa.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.ownwork.PresenceTest;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.OrderPreviousScreen;
import pl.sellero.sfa.screens.SalesVansellingScreen;

/** Van-selling documents, from the main screen's previous orders. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbsSpinnerOnDevice.class)
public class VanSellingTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // quiet is a static flag of the shadow, so it is reset here; otherwise it would carry into
        // the next test.
        ShadowAbsSpinnerOnDevice.quiet = false;
        SfaTestSupport.stop();
    }

    @Test
    public void invoiceFromTheVanIsConfirmedWithinItsStock() {
        MainScreen main = OrderTest.mainScreen();
        // The method reference evaluates registerPresence once, at this line, and then polls
        // isFinishing on the activity that it returned.
        SfaTestSupport.waitFor(PresenceTest.registerPresence(main, 2, 2)::isFinishing);
        OrderPreviousScreen documents = OrderTest.previousOrders(main, "Delikatesy Centrum");
        OrderTest.newDocument(documents, "Faktura VAT");
        // Set just before the invoice screen opens, so the shadow's quiet mode applies while that
        // screen is built.
        ShadowAbsSpinnerOnDevice.quiet = true;
        SalesVansellingScreen invoice = OrderTest.open(SalesVansellingScreen.class);
        String confirmLabel = invoice.getString(R.string.button_confirm_label);
        // The confirm button appearing marks the form as built; it is found by its label text
        // anywhere under the decor view.
        SfaTestSupport.waitFor(() -> OrderTest.findButton(invoice.getWindow().getDecorView(), confirmLabel) != null);
        TabHost tabs = invoice.findViewById(android.R.id.tabhost);
        RecyclerView grid = OrderTest.grid(invoice, tabs, 3);
        // more than the van holds is cut to its stock, a product that it lacks to nothing
        OrderTest.enterQuantity(grid, OrderTest.gridRow(invoice, "Woda mineralna 0,5 l"), "30");
        String cut = invoice.getString(R.string.message_quantity_in_form_changed);
        SfaTestSupport.waitFor(() -> cut.equals(ShadowToast.getTextOfLatestToast()));
        OrderTest.enterQuantity(grid, OrderTest.gridRow(invoice, "Herbata czarna 100 szt"), "2");
        OrderTest.enterQuantity(grid, OrderTest.gridRow(invoice, "Sok jablkowy 1 l"), "4");
        tabs.setCurrentTab(1);
        // Idling the main looper lets the switch to tab 1 lay out its views before the second
        // EditText is looked up and filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) OrderTest.findViews(invoice.findViewById(R.id.form_main_layout), EditText.class).get(1)).setText("Gotowka");
        OrderTest.findButton(invoice.getWindow().getDecorView(), confirmLabel).performClick();
        AlertDialog question = SfaTestSupport.waitForAlert();
        assertEquals(invoice.getString(R.string.sales_doc_condition_save_confirm_question), SfaTestSupport.alertMessage(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(invoice::isFinishing);

        // the invoice is confirmed with the lines that the van covers, and the van's stock goes down
        Hashtable<String, String> saved = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select ZSP_ID, ZSP_DOK_NAZWA, ZSP_FLAGA1, ZSP_FLAGA2, ZSP_UWAGI from ZLECENIE_SP where ZSP_SLO_DOK_TYP = 241 and ZSP_ID_KLIENT = 102", null);
        // The assertion message is the saved name itself, so a failure shows it. The pattern is
        // FA/2/, two digits, a slash and six digits.
        assertTrue(saved.get("zsp_dok_nazwa"), saved.get("zsp_dok_nazwa").matches("FA/2/\\d\\d/\\d{6}"));
        assertEquals("3 103 Gotowka", saved.get("zsp_flaga1") + " " + saved.get("zsp_flaga2") + " " + saved.get("zsp_uwagi"));
        assertEquals("001001000024001003000000001002000004", SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP = " + saved.get("zsp_id"), null).get("piz_txt"));
        // The inner query orders the rep's MAGAZYN rows of type 3 by product id, so group_concat
        // joins them as id:quantity pairs in that order.
        assertEquals("1001:0,1002:6,1003:0", SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select group_concat(MAG_ID_TOW3 || ':' || MAG_ILOSC) as stock from (select * from MAGAZYN where MAG_ID_REP = 2 and MAG_ENUM_TYP = 3 order by MAG_ID_TOW3)", null).get("stock"));
    }
}
