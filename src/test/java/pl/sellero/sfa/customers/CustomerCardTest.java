/*
 * Opens a customer's card from the customer list and checks the fragment behind each tab. openCard
 * is shared by the other customer tests: it logs in, opens the list, clicks a row by position and
 * waits until the card's current tab has its fragment. current looks that fragment up in the
 * support FragmentManager under the tag of the tab host's current tab.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.fragments.CustomerVisitMainFragment;
import pl.sellero.sfa.fragments.OrderPreviousFragment;
import pl.sellero.sfa.fragments.PreviousVisitsListFragment;
import pl.sellero.sfa.fragments.StoreDocumentsHistoryFragment;
import pl.sellero.sfa.fragments.VisitFormListFragment;
import pl.sellero.sfa.fragments.WppListFragment;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.CustomerListActivity;

/** The customer card opened from the customer list, and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class CustomerCardTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The card of the customer at the position of the list that the main screen opens. */
    public static CustomerCardScreen openCard(int position) {
        // Every call logs in again and opens a new customer list, so callers pass only a row
        // position.
        CustomerListActivity list = CustomerListTest.openCustomerList(SfaTestSupport.loginToMainScreen("jan", "jan123"));
        ListView view = list.findViewById(R.id.customersListView);
        // The row must already be laid out, since getChildAt returns only rows that were created;
        // openCustomerList is relied on to have done that.
        view.performItemClick(view.getChildAt(position), position, 0);
        CustomerCardScreen card = SfaTestSupport.next(list, CustomerCardScreen.class);
        // Waiting on the fragment, not just the activity, means the tab host has built its default
        // tab before callers inspect the card.
        SfaTestSupport.waitFor(() -> current(card) != null);
        return card;
    }

    static Fragment current(CustomerCardScreen card) {
        FragmentTabHost tabs = card.findViewById(android.R.id.tabhost);
        // Null until the tab host has added the fragment for its current tab, which is the
        // condition the waits poll for.
        return card.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
    }

    @Test
    public void theCardShowsTheCustomerAndEachTab() {
        CustomerCardScreen card = openCard(0);
        TextView title = card.findViewById(R.id.customerCardTitleTextView);
        SfaTestSupport.waitFor(() -> title.getText().toString().contains("Delikatesy Centrum"));
        assertTrue(current(card) instanceof CustomerVisitMainFragment);

        // the default tabs: visit, WPP (list mode 1), history, sales documents, store documents
        FragmentTabHost tabs = card.findViewById(android.R.id.tabhost);
        // Tags and expected fragment classes are parallel arrays: index i of one matches index i
        // of the other.
        String[] tags = {"visit_tab_visit", "visit_tab_wpp", "visit_tab_visit_history", "visit_tab_sales_doc", "visit_tab_warehouse_doc"};
        Class<?>[] types = {VisitFormListFragment.class, WppListFragment.class, PreviousVisitsListFragment.class,
                OrderPreviousFragment.class, StoreDocumentsHistoryFragment.class};
        for (int i = 0; i < tags.length; i++) {
            tabs.setCurrentTabByTag(tags[i]);
            Class<?> type = types[i];
            // The class is copied into an effectively final local for the lambda. The wait also
            // requires the fragment to be resumed, because a fragment can be found under its tag
            // before it reaches that state.
            SfaTestSupport.waitFor(() -> type.isInstance(current(card)) && current(card).isResumed());
        }
    }
}
