package pl.sellero.sfa.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.OrderPreviousScreen;
import pl.sellero.sfa.screens.OrderScreen;
import pl.sellero.sfa.screens.PresenceScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;

/** Job 24: orders, from the main screen's previous orders through a customer's documents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbsSpinnerOnDevice.class)
public class OrderTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        ShadowAbsSpinnerOnDevice.quiet = false;
        SfaTestSupport.stop();
    }

    /** The main screen that the first synchronization opens, as jan. */
    static MainScreen mainScreen() {
        SynchExchangeScreen exchange = SfaTestSupport.firstSynchronization("jan", "jan123");
        exchange.findViewById(R.id.synchExchangeActionButton).performClick();
        return SfaTestSupport.next(exchange, MainScreen.class);
    }

    /** Clicks the row of the list at the position, as a tap on it would. */
    static void clickRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** The work day registered from the main screen, as PresenceScreen takes it. */
    static void registerPresence(MainScreen main) {
        main.findViewById(R.id.main_screen_presence_btn).performClick();
        PresenceScreen screen = SfaTestSupport.next(main, PresenceScreen.class);
        Spinner activity1 = screen.findViewById(R.id.presenceActivity1ActivitySelect);
        SfaTestSupport.waitFor(() -> activity1.getAdapter() != null);
        activity1.setSelection(1);
        ((Spinner) screen.findViewById(R.id.presenceActivity1DaysSelect)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.presenceActivity2ActivitySelect)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.presenceActivity2DaysSelect)).setSelection(2);
        ((TextView) screen.findViewById(R.id.presenceDistanceCounterEditText)).setText("10");
        screen.findViewById(R.id.presenceSubmitButton).performClick();
        SfaTestSupport.waitFor(screen::isFinishing);
    }

    /** Taps the product's row of the order grid and saves the quantity in the dialog that opens. */
    static void enterQuantity(RecyclerView grid, int row, String quantity) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        holder.itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout fields = dialog.findViewById(R.id.monitoringDialogFormMainLayout);
        ((EditText) findView(fields, EditText.class)).setText(quantity);
        dialog.findViewById(R.id.monitoringDialogFormSaveButton).performClick();
    }

    static View findView(View root, Class<?> type) {
        List<View> found = findViews(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<View> findViews(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findViews(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static Button findButton(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The customer's documents (OrderPreviousScreen) opened from the main screen. */
    static OrderPreviousScreen previousOrders(MainScreen main, int customerRow) {
        main.findViewById(R.id.main_screen_previous_orders_btn).performClick();
        Intent chooser = shadowOf(main).peekNextStartedActivityForResult().intent;
        CustomerListActivity customers = SfaTestSupport.next(main, CustomerListActivity.class);
        ListView list = customers.findViewById(R.id.customersListView);
        SfaTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > customerRow);
        clickRow(list, customerRow);
        SfaTestSupport.waitFor(customers::isFinishing);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, shadowOf(customers).getResultIntent());
        return SfaTestSupport.next(main, OrderPreviousScreen.class);
    }

    @Test
    public void newOrderNeedsTheWorkDayAndIsPricedByTheServer() {
        MainScreen main = mainScreen();

        OrderPreviousScreen documents = previousOrders(main, 0);
        ListView list = documents.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        // a new order needs the work day registered first
        clickRow(list, 0);
        AlertDialog warning = SfaTestSupport.waitForAlert();
        assertEquals(documents.getString(R.string.presence_not_registered_warning), SfaTestSupport.alertMessage(warning));
        warning.dismiss();

        registerPresence(main);
        clickRow(list, 0);
        // two price lists for the customer: the second one, the promotional list, is chosen
        AlertDialog priceLists = SfaTestSupport.waitForAlert();
        assertEquals(2, priceLists.getListView().getAdapter().getCount());
        assertEquals("Cennik promocyjny", priceLists.getListView().getAdapter().getItem(1).toString());
        clickRow(priceLists.getListView(), 1);
        ShadowAbsSpinnerOnDevice.quiet = true;
        OrderScreen order = SfaTestSupport.next(documents, OrderScreen.class);
        // the screen opens on the conditions, the products are entered on the first tab
        String confirmLabel = order.getString(R.string.button_confirm_label);
        SfaTestSupport.waitFor(() -> findButton(order.getWindow().getDecorView(), confirmLabel) != null);
        LinearLayout header = order.findViewById(R.id.form_main_layout);
        ((EditText) findViews(header, EditText.class).get(1)).setText("Dostawa rano");
        TabHost tabs = order.findViewById(R.id.order_tabhost);
        tabs.setCurrentTab(0);
        SfaTestSupport.waitFor(() -> order.findViewById(R.id.recycler) != null);
        RecyclerView grid = order.findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 2);
        enterQuantity(grid, 0, "3");
        enterQuantity(grid, 1, "2");

        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        findButton(order.getWindow().getDecorView(), confirmLabel).performClick();
        AlertDialog question = SfaTestSupport.waitForAlert();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the stand-in priced the order and gave it its number
        AlertDialog evaluated = SfaTestSupport.waitForAlert();
        assertEquals(order.getString(R.string.orderEvaluationRes) + " ZS/1.", SfaTestSupport.alertMessage(evaluated));
        evaluated.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(order::isFinishing);

        // one confirmed order with the server's gross value (12.90 net + 8% VAT) and its two lines
        Hashtable<String, String> saved = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select ZSP_DOK_NAZWA, ZSP_FLAGA1, ZSP_WART_BRUTTO, ZSP_UWAGI, ZSP_ID_KLIENT from ZLECENIE_SP", null);
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("ZLECENIE_SP", "1"));
        assertTrue(saved.get("zsp_dok_nazwa").matches("ZA/2/\\d\\d/000002"));
        assertEquals("3 13.932 Dostawa rano 102", saved.get("zsp_flaga1") + " " + saved.get("zsp_wart_brutto") + " "
                + saved.get("zsp_uwagi") + " " + saved.get("zsp_id_klient"));
        assertEquals("001001000003001002000002", SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_UIN = 14002", null).get("piz_txt"));
    }
}
