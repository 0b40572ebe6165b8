/*
 * Drives orders end to end under Robolectric with the ShadowAbsSpinnerOnDevice shadow installed.
 * The path runs from a synchronized main screen, through the customer picked in
 * CustomerListActivity, to OrderPreviousScreen with that customer's documents, and on to
 * OrderScreen. Saves and confirmations there are checked in the ZLECENIE_SP and PRODINFO_ZS
 * tables. previousOrders builds the documents screen into the static documentsScreen controller;
 * open must come next to record the started intent in launched and stop the documents, and
 * returnTo then restarts them and hands back the result. The view helpers search view trees depth
 * first and build list and grid rows through their adapters, so no layout pass is needed.
 */
package pl.sellero.sfa.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.ownwork.PresenceTest;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.OrderPreviousScreen;
import pl.sellero.sfa.screens.OrderScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;

/** Orders, from the main screen's previous orders through a customer's documents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbsSpinnerOnDevice.class)
public class OrderTest {
    /**
     * Static so that previousOrders, open and returnTo all drive the same documents screen; each
     * previousOrders call replaces it.
     */
    static ActivityController<OrderPreviousScreen> documentsScreen;
    /** The intent of the screen that the documents started last. */
    static Intent launched;

    @Before
    public void setUp() throws Exception {
        // Only the runtime is started here, because each test runs its own first synchronization
        // through mainScreen.
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // The flag that tests set to true before an order screen opens is put back to false, so
        // the next test starts with it off.
        ShadowAbsSpinnerOnDevice.quiet = false;
        SfaTestSupport.stop();
    }

    /** The main screen that the first synchronization opens, as jan. */
    static MainScreen mainScreen() {
        SynchExchangeScreen exchange = SfaTestSupport.firstSynchronization("jan", "jan123");
        // The first synchronization ends on the exchange screen, whose action button moves on to
        // the main screen.
        exchange.findViewById(R.id.synchExchangeActionButton).performClick();
        return SfaTestSupport.next(exchange, MainScreen.class);
    }

    /** Clicks the row of the list at the position, as a tap on it would. */
    static void clickRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // The adapter's item id is passed as the click's id, so listeners that read the id get
        // what a real tap would give them.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** Taps the product's row of the order grid and saves the quantity in the dialog that opens. */
    static void enterQuantity(RecyclerView grid, int row, String quantity) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        // A holder is created and bound by hand for the row, so the click reaches the row's own
        // listener without the grid being laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        holder.itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first EditText under the dialog's main layout takes the quantity. If there is none,
        // findView returns null and setText throws NullPointerException.
        LinearLayout fields = dialog.findViewById(R.id.monitoringDialogFormMainLayout);
        ((EditText) findView(fields, EditText.class)).setText(quantity);
        dialog.findViewById(R.id.monitoringDialogFormSaveButton).performClick();
        // the save reads the dialog's fields in the background behind a progress dialog: the user waits for it
        Dialog saving = ShadowDialog.getLatestDialog();
        // If the latest dialog is not a progress dialog, the wait ends at once; otherwise it lasts
        // until that dialog is hidden.
        SfaTestSupport.waitFor(() -> !(saving instanceof ProgressDialog) || !saving.isShowing());
    }

    static View findView(View root, Class<?> type) {
        // Returns the first match in pre-order, with the root checked first, or null when nothing
        // matches.
        List<View> found = findViews(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<View> findViews(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        // The root itself counts, so a root of the type is always the first entry.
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
        // The label is compared with contentEquals, so a text matches on its characters alone,
        // whatever CharSequence holds it.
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

    /** The row of the list whose view shows the text, or -1. */
    static int rowOf(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        // The null check lets callers poll before the adapter is set: the loop ends at once and -1
        // comes back.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Every TextView of the freshly built row view is tried, and only an exact text match
            // counts.
            for (View label : findViews(adapter.getView(i, null, list), TextView.class)) {
                if (text.contentEquals(((TextView) label).getText())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The customer's documents (OrderPreviousScreen) opened from the main screen. */
    static OrderPreviousScreen previousOrders(MainScreen main, String customer) {
        main.findViewById(R.id.main_screen_previous_orders_btn).performClick();
        // The started request is only peeked and left in place for next. Its intent is kept to
        // deliver the customer list's result under the matching request code.
        Intent chooser = shadowOf(main).peekNextStartedActivityForResult().intent;
        CustomerListActivity customers = SfaTestSupport.next(main, CustomerListActivity.class);
        ListView list = customers.findViewById(R.id.customersListView);
        SfaTestSupport.waitFor(() -> rowOf(list, customer) >= 0);
        clickRow(list, rowOf(list, customer));
        // The customer list finishes after a row is picked. Its result intent is then handed to
        // the main screen as if the list had returned.
        SfaTestSupport.waitFor(customers::isFinishing);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, shadowOf(customers).getResultIntent());
        // Idling lets the main screen handle the result and start the documents screen, whose
        // intent is read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // setup takes the documents screen through create, start and resume.
        documentsScreen = Robolectric.buildActivity(OrderPreviousScreen.class, shadowOf(main).getNextStartedActivity()).setup();
        return documentsScreen.get();
    }

    /** The screen that the documents started, the documents stopped behind it as on a device. */
    static <T extends Activity> T open(Class<T> type) {
        // Kept for returnTo, which must hand the result back under this same request.
        launched = shadowOf(documentsScreen.get()).peekNextStartedActivityForResult().intent;
        T screen = SfaTestSupport.next(documentsScreen.get(), type);
        // Pausing and stopping the documents lets returnTo restart them in the same lifecycle
        // order Android uses.
        documentsScreen.pause().stop();
        return screen;
    }

    /** The documents shown again with the result of the screen that they started. */
    static void returnTo(Activity finished) {
        // Needs open first, which sets launched. The documents are restarted, given the result,
        // then resumed, so they see the result before resuming, as on a device.
        documentsScreen.restart();
        shadowOf(documentsScreen.get()).receiveResult(launched, Activity.RESULT_OK, shadowOf(finished).getResultIntent());
        documentsScreen.resume();
    }

    /** Picks the entry of the row's context menu, as a long press and a tap on it would. */
    static void contextMenu(ListView list, int row, int itemId) {
        // Selecting the row and idling scroll the list so that the row has a child view.
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only the children on screen, so the row's index is taken relative to
        // the first visible position.
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        // Robolectric shows the context menu as an alert whose list holds the MenuItems.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getItemId() == itemId) {
                clickRow(entries, i);
                return;
            }
        }
        // The test fails if no entry of the menu has that id.
        fail("no entry " + itemId);
    }

    @Test
    public void newOrderNeedsTheWorkDayAndIsPricedByTheServer() {
        MainScreen main = mainScreen();

        OrderPreviousScreen documents = previousOrders(main, "Delikatesy Centrum");
        // a new order needs the work day registered first
        newDocument(documents, "Zamowienie");
        // Without a registered work day, the new document entry gives only this warning.
        AlertDialog warning = SfaTestSupport.waitForAlert();
        assertEquals(documents.getString(R.string.presence_not_registered_warning), SfaTestSupport.alertMessage(warning));
        warning.dismiss();

        // The wait lasts until the screen that registerPresence returns has finished, so the work
        // day is stored before the second try.
        SfaTestSupport.waitFor(PresenceTest.registerPresence(main, 2, 2)::isFinishing);
        newDocument(documents, "Zamowienie");
        // two price lists for the customer: the second one, the promotional list, is chosen
        AlertDialog priceLists = SfaTestSupport.waitForAlert();
        assertEquals(2, priceLists.getListView().getAdapter().getCount());
        assertEquals("Cennik promocyjny", priceLists.getListView().getAdapter().getItem(1).toString());
        // Row 1 is clicked after its label has been checked.
        clickRow(priceLists.getListView(), 1);
        // Set just before the order screen opens; tearDown resets it.
        ShadowAbsSpinnerOnDevice.quiet = true;
        OrderScreen order = SfaTestSupport.next(documents, OrderScreen.class);
        // the screen opens on the conditions, the products are entered on the first tab
        String confirmLabel = order.getString(R.string.button_confirm_label);
        // The confirm button is searched for by its label across the whole window, and its
        // presence marks the screen as built.
        SfaTestSupport.waitFor(() -> findButton(order.getWindow().getDecorView(), confirmLabel) != null);
        // The second EditText of the header takes the remarks, which the saved row's ZSP_UWAGI is
        // checked against later.
        LinearLayout header = order.findViewById(R.id.form_main_layout);
        ((EditText) findViews(header, EditText.class).get(1)).setText("Dostawa rano");
        TabHost tabs = order.findViewById(R.id.order_tabhost);
        tabs.setCurrentTab(0);
        SfaTestSupport.waitFor(() -> order.findViewById(R.id.recycler) != null);
        RecyclerView grid = order.findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 2);
        // Each row is found by product name in the fixed column, so the test holds whatever order
        // the grid lists the products in.
        enterQuantity(grid, gridRow(order, "Woda mineralna 0,5 l"), "3");
        enterQuantity(grid, gridRow(order, "Sok jablkowy 1 l"), "2");

        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the second tab, after the looper has idled, the confirm button is clicked. Its
        // question is answered yes, which sends the order to be priced.
        findButton(order.getWindow().getDecorView(), confirmLabel).performClick();
        AlertDialog question = SfaTestSupport.waitForAlert();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the stand-in priced the order and gave it its number
        AlertDialog evaluated = SfaTestSupport.waitForAlert();
        // The evaluation alert ends with the document number that the server returned.
        assertEquals(order.getString(R.string.orderEvaluationRes) + " ZS/1.", SfaTestSupport.alertMessage(evaluated));
        evaluated.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The alert's positive button ends the screen, and only then is the saved row read.
        SfaTestSupport.waitFor(order::isFinishing);

        // one confirmed order with the server's gross value (12.90 net + 8% VAT) and its two lines
        Hashtable<String, String> saved = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select ZSP_DOK_NAZWA, ZSP_FLAGA1, ZSP_WART_BRUTTO, ZSP_UWAGI, ZSP_ID_KLIENT from ZLECENIE_SP where ZSP_ID_KLIENT = 102", null);
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("ZLECENIE_SP", "ZSP_ID_KLIENT = 102"));
        // selectRowQuery returns the column names in lower case, as the keys show. The name has a
        // two-digit part that varies, so it is matched by pattern.
        assertTrue(saved.get("zsp_dok_nazwa").matches("ZA/2/\\d\\d/000002"));
        // The flag, gross value, remarks and customer are joined into one string, so one assertion
        // shows all four values when it fails.
        assertEquals("3 13.932 Dostawa rano 102", saved.get("zsp_flaga1") + " " + saved.get("zsp_wart_brutto") + " "
                + saved.get("zsp_uwagi") + " " + saved.get("zsp_id_klient"));
        // The order's lines are checked as the whole stored PIZ_TXT string.
        assertEquals("001001000003001002000002", SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP in (select ZSP_ID from ZLECENIE_SP where ZSP_ID_KLIENT = 102)", null).get("piz_txt"));
    }

    /** The texts that the views under the root show. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Texts come in pre-order of the view tree, with empty texts included as empty strings.
        for (View view : findViews(root, TextView.class)) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    @Test
    public void previousOrdersListNewDocumentsAndTheCustomersPastDocuments() {
        OrderPreviousScreen documents = previousOrders(mainScreen(), "Hurtownia Mazowsze");
        ListView list = documents.findViewById(R.id.messagesListView);
        // The list fills after the screen opens; the wait ends once the processed order's row
        // appears.
        SfaTestSupport.waitFor(() -> rowOf(list, "ZA/2/25/000101") >= 0);
        String prefix = documents.getString(R.string.visit_list_new_order_prefix) + " ";
        List<String> entries = new ArrayList<>();
        List<String> past = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a String array with the shown name at index 1. Names that start with
            // the new-order prefix are entries for new documents, and the rest are past documents.
            String name = ((String[]) list.getAdapter().getItem(i))[1];
            (name.startsWith(prefix) ? entries : past).add(name);
        }
        // the order types, the standalone van-selling invoice; not the hidden recall type
        assertTrue(entries.containsAll(List.of(prefix + "Zamowienie", prefix + "Zamowienie hurtowe", prefix + "Faktura VAT")));
        assertFalse(entries.contains(prefix + "Wycofanie zamowienia"));
        // processed before cancelled; neither another rep's unsent order nor one dated ahead
        assertEquals(List.of("ZA/2/25/000101", "ZA/2/25/000102"), past);
    }

    @Test
    public void processedOrderIsListedWithItsTotalAndPreviewedWithItsLines() {
        OrderPreviousScreen documents = previousOrders(mainScreen(), "Hurtownia Mazowsze");
        ListView list = documents.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> rowOf(list, "ZA/2/25/000101") >= 0);
        // the list gives the day, the volume and the gross value
        assertTrue(texts(list.getAdapter().getView(rowOf(list, "ZA/2/25/000101"), null, list)).contains("2025-11-03, 0.00 / 13.93"));
        clickRow(list, rowOf(list, "ZA/2/25/000101"));
        ShadowAbsSpinnerOnDevice.quiet = true;
        OrderScreen order = open(OrderScreen.class);
        LinearLayout header = order.findViewById(R.id.form_main_layout);
        // The header is read once it holds both EditTexts: the number and the remarks.
        SfaTestSupport.waitFor(() -> findViews(header, EditText.class).size() == 2);
        // a processed order is shown, not edited: its fields are locked and there is nothing to confirm
        List<View> fields = findViews(header, EditText.class);
        assertEquals("ZA/2/25/000101 Dostawa do rampy", ((EditText) fields.get(0)).getText() + " " + ((EditText) fields.get(1)).getText());
        assertTrue(!fields.get(0).isEnabled() && !fields.get(1).isEnabled());
        // No button with the confirm label exists anywhere in the window.
        assertEquals(null, findButton(order.getWindow().getDecorView(), order.getString(R.string.button_confirm_label)));
        // only its two lines with their quantities
        RecyclerView grid = grid(order, order.findViewById(R.id.order_tabhost), 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        assertTrue(texts(order.getWindow().getDecorView()).containsAll(List.of("Woda mineralna 0,5 l", "Sok jablkowy 1 l", "3", "2")));
    }

    @Test
    public void twoLinesOfAProductShowTheirSummedQuantity() {
        OrderPreviousScreen documents = previousOrders(mainScreen(), "Sklep Pod Lipami");
        ListView list = documents.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> rowOf(list, "ZA/2/25/000103") >= 0);
        clickRow(list, rowOf(list, "ZA/2/25/000103"));
        ShadowAbsSpinnerOnDevice.quiet = true;
        OrderScreen order = open(OrderScreen.class);
        grid(order, order.findViewById(R.id.order_tabhost), 1);
        shadowOf(Looper.getMainLooper()).idle();
        // 2 and 3 waters: the product's row shows 5
        List<String> shown = texts(order.getWindow().getDecorView());
        // The absence of "2" is checked across every text in the window, so no view may show a
        // quantity of 2 anywhere.
        assertTrue(shown.toString(), shown.contains("5") && !shown.contains("2"));
    }

    /** Opens the new document entry of the type from the customer's documents. */
    static void newDocument(OrderPreviousScreen documents, String type) {
        ListView list = documents.findViewById(R.id.messagesListView);
        String entry = documents.getString(R.string.visit_list_new_order_prefix) + " " + type;
        // The entry's text is the new-order prefix, a space and the type name, matched exactly by
        // rowOf.
        SfaTestSupport.waitFor(() -> rowOf(list, entry) >= 0);
        clickRow(list, rowOf(list, entry));
    }

    /** The products tab of the order screen once the grid shows its rows. */
    static RecyclerView grid(Activity screen, TabHost tabs, int rows) {
        // The products are on tab 0, which is shown first. The wait lasts until the recycler is
        // found and its adapter holds at least the given number of rows.
        tabs.setCurrentTab(0);
        SfaTestSupport.waitFor(() -> screen.findViewById(R.id.recycler) != null);
        RecyclerView grid = screen.findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= rows);
        return grid;
    }

    /** The grid row of the product, found by its name in the grid's fixed column. */
    static int gridRow(Activity screen, String product) {
        // Product names live in a separate fixed-column list, and its row indexes are the ones the
        // callers pass on to enterQuantity for the grid.
        RecyclerView names = screen.findViewById(R.id.fixed_column_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) names.getAdapter();
        for (int row = 0; row < adapter.getItemCount(); row++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(names, adapter.getItemViewType(row));
            adapter.bindViewHolder(holder, row);
            // Each row is created and bound by hand and matched on an exact text of its view; -1
            // comes back when no row shows the product.
            if (texts(holder.itemView).contains(product)) {
                return row;
            }
        }
        return -1;
    }

    @Test
    public void savedOrderIsReopenedAndItsQuantitiesChanged() {
        MainScreen main = mainScreen();
        SfaTestSupport.waitFor(PresenceTest.registerPresence(main, 2, 2)::isFinishing);
        OrderPreviousScreen documents = previousOrders(main, "Delikatesy Centrum");
        newDocument(documents, "Zamowienie");
        // Picks the second price list, as in the first order test.
        clickRow(SfaTestSupport.waitForAlert().getListView(), 1);
        ShadowAbsSpinnerOnDevice.quiet = true;
        OrderScreen order = open(OrderScreen.class);
        String confirmLabel = order.getString(R.string.button_confirm_label);
        SfaTestSupport.waitFor(() -> findButton(order.getWindow().getDecorView(), confirmLabel) != null);
        // an order without products isn't saved: "no" goes back to the products
        order.onBackPressed();
        AlertDialog empty = SfaTestSupport.waitForAlert();
        assertEquals(order.getString(R.string.order_no_product_message), SfaTestSupport.alertMessage(empty));
        empty.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TabHost tabs = order.findViewById(R.id.order_tabhost);
        RecyclerView grid = grid(order, tabs, 2);
        enterQuantity(grid, gridRow(order, "Woda mineralna 0,5 l"), "3");
        enterQuantity(grid, gridRow(order, "Sok jablkowy 1 l"), "2");
        // saved with the back key, not confirmed, once the header is filled in
        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) findViews(order.findViewById(R.id.form_main_layout), EditText.class).get(1)).setText("Po 10");
        // With products and remarks set, the back key asks to save the changed data, and yes saves
        // without confirming the order.
        order.onBackPressed();
        AlertDialog save = SfaTestSupport.waitForAlert();
        assertEquals(order.getString(R.string.message_data_changed), SfaTestSupport.alertMessage(save));
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(order::isFinishing);
        Hashtable<String, String> saved = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select ZSP_ID, ZSP_DOK_NAZWA, ZSP_FLAGA1 from ZLECENIE_SP where ZSP_ID_KLIENT = 102", null);
        // A back-key save leaves flag 1, while the order confirmed in the first test has 3.
        assertEquals("1", saved.get("zsp_flaga1"));

        // the list shows the saved order and reopens it for editing
        returnTo(order);
        ListView list = documents.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> rowOf(list, saved.get("zsp_dok_nazwa")) >= 0);
        clickRow(list, rowOf(list, saved.get("zsp_dok_nazwa")));
        OrderScreen edit = open(OrderScreen.class);
        SfaTestSupport.waitFor(() -> findButton(edit.getWindow().getDecorView(), confirmLabel) != null);
        RecyclerView lines = grid(edit, edit.findViewById(R.id.order_tabhost), 2);
        enterQuantity(lines, gridRow(edit, "Woda mineralna 0,5 l"), "5");
        enterQuantity(lines, gridRow(edit, "Sok jablkowy 1 l"), "4");
        edit.onBackPressed();
        AlertDialog changed = SfaTestSupport.waitForAlert();
        assertEquals(edit.getString(R.string.message_data_changed), SfaTestSupport.alertMessage(changed));
        changed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(edit::isFinishing);

        // the same order, still unsent, with the new quantities
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("ZLECENIE_SP", "ZSP_ID_KLIENT = 102 and ZSP_FLAGA1 = 1"));
        // The whole line string of the same order id is compared after the quantities were
        // changed.
        assertEquals("001001000005001002000004", SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP = " + saved.get("zsp_id"), null).get("piz_txt"));
    }

    @Test
    public void processedOrderIsRecalledOnceThroughTheServer() {
        MainScreen main = mainScreen();
        SfaTestSupport.waitFor(PresenceTest.registerPresence(main, 2, 2)::isFinishing);
        OrderPreviousScreen documents = previousOrders(main, "Hurtownia Mazowsze");
        ListView list = documents.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> rowOf(list, "ZA/2/25/000101") >= 0);
        // The recall is started from the order row's context menu.
        contextMenu(list, rowOf(list, "ZA/2/25/000101"), R.id.customerCardMenuRecall);
        ShadowAbsSpinnerOnDevice.quiet = true;
        OrderScreen recall = open(OrderScreen.class);
        String confirmLabel = recall.getString(R.string.button_confirm_label);
        SfaTestSupport.waitFor(() -> findButton(recall.getWindow().getDecorView(), confirmLabel) != null);
        // the recall takes a number of its own and the order's lines
        String number = ((EditText) findViews(recall.findViewById(R.id.form_main_layout), EditText.class).get(0)).getText().toString();
        // The recall gets a number of its own, matched by pattern because part of it varies.
        assertTrue(number, number.matches("ZR/2/\\d\\d/\\d{6}"));
        TabHost tabs = recall.findViewById(R.id.order_tabhost);
        // The recall opens with the order's two lines already in the grid.
        assertEquals(2, grid(recall, tabs, 2).getAdapter().getItemCount());
        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        findButton(recall.getWindow().getDecorView(), confirmLabel).performClick();
        AlertDialog question = SfaTestSupport.waitForAlert();
        // Confirming a recall asks its own question, and yes sends it to be evaluated.
        assertEquals(recall.getString(R.string.order_condition_save_recall_question), SfaTestSupport.alertMessage(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the stand-in evaluated the recall
        AlertDialog evaluated = SfaTestSupport.waitForAlert();
        assertEquals(recall.getString(R.string.orderEvaluationRes) + " ZS/1.", SfaTestSupport.alertMessage(evaluated));
        evaluated.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(recall::isFinishing);

        // The recall's row is found through its ZSP_DZIECKO link to the order 34201.
        Hashtable<String, String> recalled = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select ZSP_ID, ZSP_DOK_NAZWA, ZSP_FLAGA1, ZSP_SLO_DOK_TYP from ZLECENIE_SP where ZSP_DZIECKO = 34201", null);
        assertEquals(number + " 3 34101", recalled.get("zsp_dok_nazwa") + " " + recalled.get("zsp_flaga1") + " " + recalled.get("zsp_slo_dok_typ"));
        // The order's ZSP_RODZIC holds the recall's id, so the two rows point at each other.
        assertEquals(recalled.get("zsp_id"), SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select ZSP_RODZIC from ZLECENIE_SP where ZSP_ID = 34201", null).get("zsp_rodzic"));
        // The recall stores the same line string as the order it recalls.
        assertEquals("001001000003001002000002", SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP = " + recalled.get("zsp_id"), null).get("piz_txt"));

        // recalled once: a second recall offers the first one's preview instead
        returnTo(recall);
        // Once the documents are back, the recall's row shows up under its own number.
        SfaTestSupport.waitFor(() -> rowOf(list, number) >= 0);
        // A second recall of the same order finds the existing recall and asks whether to show it
        // instead.
        contextMenu(list, rowOf(list, "ZA/2/25/000101"), R.id.customerCardMenuRecall);
        AlertDialog related = SfaTestSupport.waitForAlert();
        assertEquals(documents.getString(R.string.related_order_recall_show_question), SfaTestSupport.alertMessage(related));
        related.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        OrderScreen shown = open(OrderScreen.class);
        // The preview opens with the recall's id in the visit id extra.
        assertEquals(recalled.get("zsp_id"), String.valueOf(shown.getIntent().getIntExtra(OrderScreen.ORDER_SCREEN_VISIT_ID, 0)));
        // Still exactly one recall row links to the order.
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("ZLECENIE_SP", "ZSP_DZIECKO = 34201"));
    }
}
