/*
 * Opens the store list from the main screen and checks its listing and its search against the
 * seeded stock. Each test runs between SfaTestSupport.start and stop, and the main screen comes
 * from OrderTest.mainScreen.
 */
package pl.sellero.sfa.sales;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.StoreProductsListScreen;

/** The rep's stock, from the main screen's store entry, with its search. */
@RunWith(RobolectricTestRunner.class)
public class StoreProductsTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    @Test
    public void stockInHandIsListedAndSearched() {
        MainScreen main = OrderTest.mainScreen();
        main.findViewById(R.id.main_screen_store_btn).performClick();
        StoreProductsListScreen store = SfaTestSupport.next(main, StoreProductsListScreen.class);
        ListView list = store.findViewById(R.id.storeProductsListView);
        // the product with nothing left is not listed
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        ((EditText) store.findViewById(R.id.storeProductsSearchField)).setText("Sok");
        store.findViewById(R.id.storeProductsSearchButton).performClick();
        // The adapter is filled after the click, not during it, so the count is polled instead of
        // read at once; "Sok" leaves one of the two listed rows.
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        // Each adapter item is a String array, and its first element is compared with the full
        // product name.
        assertEquals("Sok jablkowy 1 l", ((String[]) list.getAdapter().getItem(0))[0]);
    }
}
