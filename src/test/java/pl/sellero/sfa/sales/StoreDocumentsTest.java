package pl.sellero.sfa.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.fragments.StoreDocumentDetailsHeaderFragment;
import pl.sellero.sfa.fragments.StoreDocumentsFragmentList;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.StoreDocumentDetailsMain;
import pl.sellero.sfa.screens.StoreDocumentsMain;
import pl.sellero.sfa.screens.StoreProductsListScreen;
import pl.sellero.sfa.system.ConfirmStoreDocumentTask;
import pl.sellero.sfa.system.StoreDocumentStatusTask;

/** Job 26: warehouse documents sent to jan, opened, accepted, and a confirmation refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbsSpinnerOnDevice.class)
public class StoreDocumentsTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        ShadowAbsSpinnerOnDevice.quiet = false;
        SfaTestSupport.stop();
    }

    @Test
    public void incomingDocumentsAreListedOpenedAndAccepted() {
        MainScreen main = OrderTest.mainScreen();
        main.findViewById(R.id.main_screen_store_btn).performClick();
        StoreProductsListScreen store = SfaTestSupport.next(main, StoreProductsListScreen.class);
        shadowOf(store).clickMenuItem(R.id.store_products_list_menu_documents_option);
        StoreDocumentsMain documents = SfaTestSupport.next(store, StoreDocumentsMain.class);
        ShadowLooper.idleMainLooper();
        StoreDocumentsFragmentList incoming = (StoreDocumentsFragmentList) documents
                .getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
        ListView list = incoming.getView().findViewById(R.id.storeDocumentsListView);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // newest first
        assertEquals("MM/1/2026", ((String[]) list.getAdapter().getItem(0))[0]);

        OrderTest.clickRow(list, 0);
        StoreDocumentDetailsMain details = SfaTestSupport.next(documents, StoreDocumentDetailsMain.class);
        ShadowLooper.idleMainLooper();
        assertTrue(details.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent)
                instanceof StoreDocumentDetailsHeaderFragment);
        ShadowAbsSpinnerOnDevice.quiet = true;
        ((TabHost) details.findViewById(R.id.storedoc_tabhost)).setCurrentTab(1);
        ShadowLooper.idleMainLooper();
        RecyclerView positions = details.getSupportFragmentManager()
                .findFragmentById(android.R.id.tabcontent).getView().findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> positions.getAdapter() != null && positions.getAdapter().getItemCount() == 2);

        new StoreDocumentStatusTask("23001", StoreDocumentStatusTask.STATUS_ACCEPTED, incoming).execute();
        SfaTestSupport.waitFor(() -> SFARuntime.getInstance().getSfaDb().selectCountQuery(
                "DOKUMENT_MAG", "DMG_ID = 23001 and DMG_FLAGA1 = 3") == 1);
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery(
                "scn_upload", "table_name = 'DOKUMENT_MAG'"));

        // an unknown direction is wrong input: nothing is written and the list tells why
        ShadowToast.reset();
        new ConfirmStoreDocumentTask("23002", ConfirmStoreDocumentTask.STORE_DOCUMENT, 3, 0,
                ConfirmStoreDocumentTask.STATUS_ACCEPTED, 23001, incoming).execute();
        SfaTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(documents.getString(R.string.store_amounts_message_wrong_input_data),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery(
                "DOKUMENT_MAG", "DMG_ID = 23002 and DMG_FLAGA1 = 3"));
    }
}
