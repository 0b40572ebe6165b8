/*
 * Robolectric tests that drive the warehouse document screens and then check toasts and the rows
 * written to DOKUMENT_MAG, MAGAZYN, PRODINFO_DM and scn_upload. Most tests go from the main screen
 * to the store products list and on to the documents screen. outgoingDocuments, tab and position
 * find a document's row, and products opens its details on the positions tab. longPress and pick
 * drive the row's context menu, and stock reads one stock row's quantity.
 * ShadowAbsSpinnerOnDevice.quiet is static state: products sets it and tearDown clears it, and
 * SfaTestSupport.start and stop frame every test.
 */
package pl.sellero.sfa.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.ownwork.PresenceTest;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.fragments.StoreDocumentDetailsHeaderFragment;
import pl.sellero.sfa.fragments.StoreDocumentsFragmentList;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.presentation.storedocsummary.StoreDocSummaryActivity;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.StoreDocumentDetailsMain;
import pl.sellero.sfa.screens.StoreDocumentsMain;
import pl.sellero.sfa.screens.StoreProductsListScreen;
import pl.sellero.sfa.system.ConfirmStoreDocumentTask;

/**
 * Warehouse documents sent to jan, opened, accepted with their button into his van stock by batch,
 * and a confirmation refused; jan's own issue documents accepted against his stock from the outgoing list
 * and opened again, and the summary of one; a customer's
 * document accepted in his visit only once he has signed its summary.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbsSpinnerOnDevice.class)
public class StoreDocumentsTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // products switches spinner listeners off through a static field, which would otherwise
        // stay set for the next test run in the same process. So it is reset here, before the
        // support teardown.
        ShadowAbsSpinnerOnDevice.quiet = false;
        SfaTestSupport.stop();
    }

    @Test
    public void incomingDocumentsAreListedOpenedAndAccepted() {
        MainScreen main = OrderTest.mainScreen();
        // Presence is registered before the store button is used. This waits until the presence
        // screen has finished.
        SfaTestSupport.waitFor(PresenceTest.registerPresence(main, 2, 2)::isFinishing);
        main.findViewById(R.id.main_screen_store_btn).performClick();
        StoreProductsListScreen store = SfaTestSupport.next(main, StoreProductsListScreen.class);
        shadowOf(store).clickMenuItem(R.id.store_products_list_menu_documents_option);
        StoreDocumentsMain documents = SfaTestSupport.next(store, StoreDocumentsMain.class);
        // Runs the tab host's pending fragment transaction, so that findFragmentById below returns
        // the incoming tab's list fragment and not null.
        ShadowLooper.idleMainLooper();
        StoreDocumentsFragmentList incoming = (StoreDocumentsFragmentList) documents
                .getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        ListView list = incoming.getView().findViewById(R.id.storeDocumentsListView);
        // Waits for the asynchronous load. Each adapter item is a String[] whose first element is
        // the document number, so the newest-first order can be read from item 0.
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // newest first
        assertEquals("MM/1/2026", ((String[]) list.getAdapter().getItem(0))[0]);

        // Leaves the details open on the products tab with spinner listeners quiet, after checking
        // that both positions loaded.
        StoreDocumentDetailsMain details = products(list, "MM/1/2026");

        // accepted with its button on the header: each batch comes into jan's van stock as a new row
        ((TabHost) details.findViewById(R.id.storedoc_tabhost)).setCurrentTab(0);
        // Switching back to tab 0 replaces the tab content fragment, so the header fragment is
        // only found after the looper runs.
        ShadowLooper.idleMainLooper();
        Fragment header = details.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        assertTrue(header instanceof StoreDocumentDetailsHeaderFragment);
        // its Numer shows the document's number
        ArrayList<View> number = new ArrayList<>();
        header.getView().findViewsWithText(number, "MM/1/2026", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, number.size());
        ArrayList<View> accept = new ArrayList<>();
        header.getView().findViewsWithText(accept,
                details.getString(R.string.store_document_details_accept_button_label), View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches the button by its label. If the label is not shown, get(0)
        // throws and the test fails here.
        accept.get(0).performClick();
        // The accept asks for confirmation first, and the details screen finishes once the
        // positive answer has been handled.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(details::isFinishing);
        SfaDatabase db = SFARuntime.getInstance().getSfaDb();
        // Flag value 3 on DMG_FLAGA1 is what these tests read as accepted. The refused issue
        // document below keeps 1.
        assertEquals(1, db.selectCountQuery("DOKUMENT_MAG", "DMG_ID = 23001 and DMG_FLAGA1 = 3"));
        // Stock type 3 rows for representative 2. Each batch of the document gets its own row,
        // keyed by its batch id: 5 of product 1001 under batch 23001 here, and 3 of 1002 under
        // 23002 next.
        assertEquals(1, db.selectCountQuery("MAGAZYN", "MAG_ID_REP = 2 and MAG_ENUM_TYP = 3 and MAG_ID_TOW3 = 1001"
                + " and MAG_ID_PARTIA = 23001 and MAG_ILOSC = 5"));
        assertEquals(1, db.selectCountQuery("MAGAZYN", "MAG_ID_REP = 2 and MAG_ENUM_TYP = 3 and MAG_ID_TOW3 = 1002"
                + " and MAG_ID_PARTIA = 23002 and MAG_ILOSC = 3"));
        // The existing stock row 14001 keeps its 24, so the batches are added as new rows and not
        // merged into it.
        assertEquals(24, stock(14001));
        // One upload entry for the document and one insert entry per new stock row, 2 in all.
        assertEquals(1, db.selectCountQuery("scn_upload", "table_name = 'DOKUMENT_MAG'"));
        assertEquals(2, db.selectCountQuery("scn_upload", "table_name = 'MAGAZYN' and type = 'upload_insert'"));

        // an unknown direction is wrong input: nothing is written and the list tells why
        ShadowToast.reset();
        // The task is run directly, with the incoming list fragment as the place where its result
        // is shown. The arguments carry a direction the task does not accept.
        new ConfirmStoreDocumentTask("23002", ConfirmStoreDocumentTask.STORE_DOCUMENT, 3, 0,
                ConfirmStoreDocumentTask.STATUS_ACCEPTED, 23001, incoming).execute();
        SfaTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(documents.getString(R.string.store_amounts_message_wrong_input_data),
                ShadowToast.getTextOfLatestToast());
        // Document 23002 still counts once with flag 3 after the refused task.
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery(
                "DOKUMENT_MAG", "DMG_ID = 23002 and DMG_FLAGA1 = 3"));
    }

    /** The outgoing tab of the documents that the store screen opens from the main screen. */
    private static ListView outgoingDocuments(MainScreen main) {
        // The same path from the main screen as the first test, ending on the outgoing tab.
        main.findViewById(R.id.main_screen_store_btn).performClick();
        StoreProductsListScreen store = SfaTestSupport.next(main, StoreProductsListScreen.class);
        shadowOf(store).clickMenuItem(R.id.store_products_list_menu_documents_option);
        // Waiting for WZ/3/2026 confirms that the outgoing list has finished loading before any
        // row is read by position.
        return tab(SfaTestSupport.next(store, StoreDocumentsMain.class), 1, "WZ/3/2026");
    }

    /** The list of the documents' tab (0 incoming, 1 outgoing), once it shows the document. */
    private static ListView tab(StoreDocumentsMain documents, int tab, String name) {
        ((TabHost) documents.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        // The switch only attaches the tab's fragment once the main looper runs. Without this, the
        // lookup below would still find the previous tab's fragment.
        ShadowLooper.idleMainLooper();
        ListView list = documents.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent)
                .getView().findViewById(R.id.storeDocumentsListView);
        // Polls until the named document is in the adapter, since the list fills asynchronously
        // after the tab switch.
        SfaTestSupport.waitFor(() -> position(list, name) >= 0);
        return list;
    }

    /**
     * A linear scan comparing the first column of each row with the name. It returns the first
     * match, or -1 when the document is not listed.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((String[]) list.getAdapter().getItem(i))[0])) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the document of the list on its products tab, once its two positions show. */
    private static StoreDocumentDetailsMain products(ListView list, String name) {
        // Clicking the row starts StoreDocumentDetailsMain, which next takes from the list's
        // activity.
        OrderTest.clickRow(list, position(list, name));
        StoreDocumentDetailsMain details = SfaTestSupport.next((Activity) list.getContext(), StoreDocumentDetailsMain.class);
        // the header's form built first, as it shows
        ViewGroup header = details.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent)
                .getView().findViewById(R.id.form_main_layout);
        // The header form must have been built before leaving its tab. An empty form means its
        // fragment has not finished.
        SfaTestSupport.waitFor(() -> header.getChildCount() > 0);
        // The products tab builds a filter dialog whose spinners get setSelection calls. With
        // quiet set, those calls reach no listener, as on a device where the dialog is not yet
        // laid out.
        ShadowAbsSpinnerOnDevice.quiet = true;
        ((TabHost) details.findViewById(R.id.storedoc_tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        RecyclerView positions = details.getSupportFragmentManager()
                .findFragmentById(android.R.id.tabcontent).getView().findViewById(R.id.recycler);
        // This helper only suits documents with exactly two positions. With any other count the
        // wait is never satisfied.
        SfaTestSupport.waitFor(() -> positions.getAdapter() != null && positions.getAdapter().getItemCount() == 2);
        return details;
    }

    /** Long-presses the document's row; true when its context menu opened. */
    private static boolean longPress(ListView list, String name) {
        // Robolectric does not lay out the list on its own. Without measure and layout it has no
        // child views, and getChildAt would return null.
        list.measure(0, 0);
        // A 2000-pixel height makes room for every row, so the first visible position is 0 and the
        // child index equals the adapter position from position().
        list.layout(0, 0, 480, 2000);
        // showContextMenuForChild returns false when no context menu is created for that row. The
        // tests rely on this for accepted documents, which offer no actions.
        return list.showContextMenuForChild(list.getChildAt(position(list, name)));
    }

    /** Picks the item of the context menu that the long press opened. */
    private static void pick(int itemId) {
        // The context menu opened by the long press is shown as an AlertDialog, so the latest
        // dialog is assumed to be that menu.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Items are matched by menu id rather than by their place in the list.
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                OrderTest.clickRow(menu.getListView(), i);
                return;
            }
        }
        // Reached only when no item has the id, so a missing action fails the test with its id.
        throw new AssertionError("no menu item " + itemId);
    }

    /**
     * longForQuery returns the first column of the first row and throws when the query finds no
     * row. The int id is concatenated straight into the SQL.
     */
    private static long stock(int magId) {
        return DatabaseUtils.longForQuery(SFARuntime.getInstance().getSfaDb().getReadableDatabase(),
                "select MAG_ILOSC from MAGAZYN where MAG_ID = " + magId, null);
    }

    @Test
    public void anIssueDocumentIsAcceptedAgainstStockOnceAndNotAboveIt() {
        MainScreen main = OrderTest.mainScreen();
        SfaTestSupport.waitFor(PresenceTest.registerPresence(main, 2, 2)::isFinishing);
        ListView list = outgoingDocuments(main);
        // Starting quantities: 24 in row 14001 and 10 in row 14002. The later checks subtract from
        // these.
        assertEquals(24, stock(14001));
        assertEquals(10, stock(14002));

        // an accepted document offers no actions
        assertFalse(longPress(list, "WZ/3/2026"));

        // 50 juices asked, 10 held: refused, nothing written
        ShadowToast.reset();
        // An open document offers the menu, so the long press must succeed before its accept item
        // is picked.
        assertTrue(longPress(list, "WZ/2/2026"));
        pick(R.id.storeOutDocMenuAccept);
        SfaTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.store_amounts_message_not_enough_amount), ShadowToast.getTextOfLatestToast());
        // After the refusal, the juice row still holds 10, the document keeps flag 1, and no
        // upload entry was queued.
        assertEquals(10, stock(14002));
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery(
                "DOKUMENT_MAG", "DMG_ID = 35002 and DMG_FLAGA1 = 1"));
        assertEquals(0, SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_upload", "table_name in ('magazyn', 'DOKUMENT_MAG')"));

        // 5 waters and 3 juices: both taken from stock, the document accepted, all queued for upload
        SfaTestSupport.waitFor(() -> position(list, "WZ/1/2026") >= 0);
        assertTrue(longPress(list, "WZ/1/2026"));
        pick(R.id.storeOutDocMenuAccept);
        // The accept runs in the background, so the test polls until the document's flag becomes
        // 3.
        SfaTestSupport.waitFor(() -> SFARuntime.getInstance().getSfaDb().selectCountQuery(
                "DOKUMENT_MAG", "DMG_ID = 35001 and DMG_FLAGA1 = 3") == 1);
        // Worked through: water 24 - 5 = 19 and juice 10 - 3 = 7, each taken from its one existing
        // stock row.
        assertEquals(19, stock(14001));
        assertEquals(7, stock(14002));
        // the positions stay as they were, codes whole
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("PRODINFO_DM",
                "PIG_ID_DOK_MAG = 35001 and PIG_NR = 2 and PIG_TXT = '10020003S00001'"));
        // Two upload entries, one for each changed stock row, and one for the accepted document.
        assertEquals(2, SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_upload", "table_name = 'magazyn'"));
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_upload", "table_name = 'DOKUMENT_MAG'"));
        SfaTestSupport.waitFor(() -> position(list, "WZ/1/2026") >= 0);
        // After the accept, the same row no longer offers a context menu.
        assertFalse(longPress(list, "WZ/1/2026"));
        // its products open after the accept, which read the stock queue
        products(list, "WZ/1/2026");
    }

    @Test
    public void twoLinesOfAProductAreSavedAsTheAmountTakenFromStock() {
        MainScreen main = OrderTest.mainScreen();
        SfaTestSupport.waitFor(PresenceTest.registerPresence(main, 2, 2)::isFinishing);
        ListView list = outgoingDocuments(main);

        // 2 and 3 waters: 5 taken from the one stock row, and the document keeps those 5, not 8
        assertTrue(longPress(list, "WZ/4/2026"));
        // WZ/4/2026 holds two lines of the same water product.
        pick(R.id.storeOutDocMenuAccept);
        SfaTestSupport.waitFor(() -> SFARuntime.getInstance().getSfaDb().selectCountQuery(
                "DOKUMENT_MAG", "DMG_ID = 35004 and DMG_FLAGA1 = 3") == 1);
        // 24 - (2 + 3) = 19, both lines taken from the single stock row 14001.
        assertEquals(19, stock(14001));
        // group_concat with an empty separator joins the positions' PIG_TXT values in PIG_NR
        // order. The whole string is then compared as one value, so both the count of positions
        // and their text are checked.
        assertEquals("10010005W00004", SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select group_concat(PIG_TXT, '') as txt from (select PIG_TXT from PRODINFO_DM"
                        + " where PIG_ID_DOK_MAG = 35004 order by PIG_NR)", null).get("txt"));
    }

    @Test
    public void aReceiptsProductIsSavedFromItsDialogAndRemovedInDeleteMode() {
        MainScreen main = OrderTest.mainScreen();
        SfaTestSupport.waitFor(PresenceTest.registerPresence(main, 2, 2)::isFinishing);
        ListView list = outgoingDocuments(main);
        // PZ/1/2026 is found in the outgoing list. The steps below repeat products, but they wait
        // for more than one position instead of exactly two.
        SfaTestSupport.waitFor(() -> position(list, "PZ/1/2026") >= 0);
        OrderTest.clickRow(list, position(list, "PZ/1/2026"));
        StoreDocumentDetailsMain details = SfaTestSupport.next((Activity) list.getContext(), StoreDocumentDetailsMain.class);
        ViewGroup header = details.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent)
                .getView().findViewById(R.id.form_main_layout);
        SfaTestSupport.waitFor(() -> header.getChildCount() > 0);
        ShadowAbsSpinnerOnDevice.quiet = true;
        ((TabHost) details.findViewById(R.id.storedoc_tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        RecyclerView grid = details.getSupportFragmentManager()
                .findFragmentById(android.R.id.tabcontent).getView().findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1);
        // The count before deletion, compared after the removal.
        int shown = grid.getAdapter().getItemCount();
        // The raw adapter is taken so the test can create and bind a row itself, as the grid is
        // never laid out and has no child rows.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();

        // a quantity saved in the product's dialog shows in its row
        OrderTest.enterQuantity(grid, 0, "7");
        // A view holder made outside the grid shows what the adapter would render for position 0.
        RecyclerView.ViewHolder row = adapter.createViewHolder(grid, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        // The row's texts are the failure message, so a missing quantity shows what the row held.
        assertTrue(OrderTest.texts(row.itemView).toString(), OrderTest.texts(row.itemView).contains("7"));

        // the first product ticked in delete mode, then the removal confirmed
        shadowOf(details).clickMenuItem(R.id.vm_delete);
        // Binding again after entering delete mode gives a row that shows the checkbox for
        // ticking.
        adapter.bindViewHolder(row, 0);
        OrderTest.findView(row.itemView, android.widget.CheckBox.class).performClick();
        shadowOf(details).clickMenuItem(R.id.vm_confirm_removal);
        android.app.Dialog removing = ShadowDialog.getLatestDialog();
        // If the latest dialog is not a progress dialog, the condition holds at once. Otherwise
        // the test waits until the removal's progress dialog closes.
        SfaTestSupport.waitFor(() -> !(removing instanceof android.app.ProgressDialog) || !removing.isShowing());
        // Exactly one product fewer after the ticked one is removed.
        assertEquals(shown - 1, grid.getAdapter().getItemCount());
    }

    @Test
    public void aNewDocumentIsOfferedAndOpenedOnlyForTypesWithAProductForm() {
        MainScreen main = OrderTest.mainScreen();
        SfaTestSupport.waitFor(PresenceTest.registerPresence(main, 2, 2)::isFinishing);
        // The list's context is the documents activity whose options menu holds the add action.
        StoreDocumentsMain documents = (StoreDocumentsMain) outgoingDocuments(main).getContext();

        // the return type, whose header form has no product form, is left out of the types
        shadowOf(documents).clickMenuItem(R.id.add_store_document_menu);
        AlertDialog types = SfaTestSupport.waitForAlert();
        // Two types are offered, with the issue type second.
        assertEquals(2, types.getListView().getCount());
        assertEquals("Wydanie WZ", types.getListView().getAdapter().getItem(1));
        // Choosing item 1 opens a new document of that type.
        shadowOf(types).clickOnItem(1);

        // the new issue document's screen reads the types and builds its header form
        StoreDocumentDetailsMain details = SfaTestSupport.next(documents, StoreDocumentDetailsMain.class);
        ViewGroup header = details.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent)
                .getView().findViewById(R.id.form_main_layout);
        // The header form filled with views shows that the new document's type was read and its
        // form built.
        SfaTestSupport.waitFor(() -> header.getChildCount() > 0);
    }

    @Test
    public void anAcceptedDocumentsSummaryListsItsHeaderAndProducts() {
        // No presence is registered here. The documents screen still opens through the store
        // screen.
        ListView outgoing = outgoingDocuments(OrderTest.mainScreen());
        StoreDocumentsMain documents = (StoreDocumentsMain) outgoing.getContext();
        // an incoming document's products shown first, limited to its batches, and left with back
        StoreDocumentDetailsMain incoming = products(tab(documents, 0, "MM/1/2026"), "MM/1/2026");
        // Back finishes the details screen, so the documents screen is current again for the
        // outgoing tab.
        incoming.onBackPressed();
        assertTrue(incoming.isFinishing());
        StoreDocumentDetailsMain details = products(tab(documents, 1, "WZ/3/2026"), "WZ/3/2026");

        // read-only products with a BARCODE field offer the summary
        shadowOf(details).clickMenuItem(R.id.show_summary);
        StoreDocSummaryActivity summary = SfaTestSupport.next(details, StoreDocSummaryActivity.class);
        WebView page = summary.findViewById(R.id.storeDocSummaryText);
        // The summary loads its HTML into the WebView asynchronously. The shadow records the last
        // data loaded.
        SfaTestSupport.waitFor(() -> shadowOf(page).getLastLoadData() != null);
        String html = shadowOf(page).getLastLoadData().data;
        assertTrue(html, html.contains("Numer : WZ/3/2026<br>Uwagi: Wydane<br>"));
        // Each opening th tag, with any attributes, becomes "|" before comparing. For example, a
        // th with a style attribute around "Produkt " ends up as "|Produkt </th>".
        assertTrue(html, html.replaceAll("<th[^>]*>", "|").contains("<tr>|Produkt </th>|Ilosc</th>|Kod </th></tr>"
                + "<tr>|Woda mineralna 0,5 l</th>|2</th>|W00003</th></tr><tr>|Sok jablkowy 1 l</th>|4</th>|S00003</th></tr>"));
        // a preview: nothing to sign or accept
        assertEquals(View.GONE, summary.findViewById(R.id.storeDocSummaryConfirm).getVisibility());
    }

    @Test
    public void theSummaryGoesBackToConfirmOnlyWithTheSignatureThatTheTypeAsksFor() {
        MainScreen main = OrderTest.mainScreen();
        // as the document's header screen opens it before a signed acceptance; no screen reaches that branch,
        // as only a visit's type-104 row hands on an ordering customer and nothing adds such a row
        StoreDocSummaryActivity summary = Robolectric.buildActivity(StoreDocSummaryActivity.class,
                new Intent(main, StoreDocSummaryActivity.class).putExtra("mag_doc_id", 35001)).setup().get();
        WebView page = summary.findViewById(R.id.storeDocSummaryText);
        SfaTestSupport.waitFor(() -> shadowOf(page).getLastLoadData() != null);

        ShadowToast.reset();
        // The first confirm is made with an empty signature pad.
        summary.findViewById(R.id.storeDocSummaryConfirm).performClick();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // Without a signature the confirm is refused with a toast, and the screen stays open.
        assertEquals(summary.getString(R.string.magazine_doc_signature_necessary), ShadowToast.getTextOfLatestToast());
        assertFalse(summary.isFinishing());

        // One stroke on the pad is enough for the second confirm to pass.
        sign(summary);
        summary.findViewById(R.id.storeDocSummaryConfirm).performClick();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(summary::isFinishing);
        // The result carries the document id back as a String, even though it was passed in as an
        // int, together with the path of the saved signature image.
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        Intent result = shadowOf(summary).getResultIntent();
        assertEquals("35001", result.getStringExtra(StoreDocSummaryActivity.RETURN_DOC_ID));
        // The signature file must exist and hold data. File.length returns 0 for a missing file.
        assertTrue(new File(result.getStringExtra(StoreDocSummaryActivity.SIGNATURE_PATH)).length() > 0);
    }

    /** Draws a stroke on the summary's signature pad. */
    private static void sign(StoreDocSummaryActivity summary) {
        // The touch events go straight to the pad view, with no window or hit-testing involved.
        View pad = summary.findViewById(R.id.storeDocSummarySignature);
        // Down at (10, 10), then move and up at (120, 60), with event times 0, 10 and 20 on one
        // gesture. Together they form one line segment.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 60, 0));
    }
}
