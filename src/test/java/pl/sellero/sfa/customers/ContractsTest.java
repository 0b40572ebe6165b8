/*
 * Checks the contract screens reached from the customer card: the contract list, one contract's
 * header and conditions tabs, and one condition's details. The helpers search a view tree for a
 * TextView with exactly the given text, wait until a list's adapter is set and reaches a row count
 * before laying it out, and click the card's contracts button. Two tests each follow one contract
 * down to a condition, and the third opens a customer with no contracts and expects an empty list
 * after the no-data toast.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.ContractConditionScreen;
import pl.sellero.sfa.screens.ContractListScreen;
import pl.sellero.sfa.screens.ContractScreen;

/** A customer's contracts, one contract and its conditions, from the customer card. */
@RunWith(RobolectricTestRunner.class)
public class ContractsTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /**
     * Returns true as soon as any TextView in the tree, the root included, has exactly this text;
     * TextView subclasses such as buttons count too. The comparison is exact, so a partial text or
     * different spacing does not match.
     */
    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The null check keeps the poll from throwing while the list has no adapter yet; after the
     * count is reached the list is laid out so its rows exist.
     */
    static ListView loaded(ListView list, int count) {
        SfaTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Clicks the card's contracts button and returns the list screen that the click started.
     */
    static ContractListScreen openContracts(CustomerCardScreen card) {
        card.findViewById(R.id.contractsButton).performClick();
        return SfaTestSupport.next(card, ContractListScreen.class);
    }

    @Test
    public void theContractsOfTheCustomersGroupOpenWithTheirConditions() {
        // 102 is in the contract's customer group: two contracts
        CustomerCardScreen card = CustomerCardTest.openCard(0);
        ContractListScreen contracts = openContracts(card);
        ListView list = loaded(contracts.findViewById(R.id.repositoryDocsListView), 2);
        // The root view is searched, so text anywhere on the screen satisfies these asserts, not
        // only text inside the rows.
        View root = list.getRootView();
        assertEquals(true, shows(root, "Umowa promocyjna"));
        assertEquals(true, shows(root, "2026-01-01 - 2027-06-30"));

        // performItemClick takes the row view and its position; the id argument is 0 here.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ContractScreen contract = SfaTestSupport.next(contracts, ContractScreen.class);
        SfaTestSupport.waitFor(() -> shows(contract.getWindow().getDecorView(), "Promocja wody"));

        // The second tab holds the conditions; its list view exists only once that tab's content
        // is created, hence the wait for a non-null view before the count is awaited.
        FragmentTabHost tabs = contract.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        SfaTestSupport.waitFor(() -> contract.findViewById(R.id.repositoryDocsListView) != null);
        ListView conditions = loaded(contract.findViewById(R.id.repositoryDocsListView), 2);
        // the condition's value names the product of TOWAR3; the other shows its value as stored
        assertEquals(true, shows(conditions, "Woda mineralna 0,5 l"));
        assertEquals(true, shows(conditions, "500"));
        // Opening the first condition starts the details screen, and the wait ends once a text of
        // its details is shown.
        conditions.performItemClick(conditions.getChildAt(0), 0, 0);
        ContractConditionScreen condition = SfaTestSupport.next(contract, ContractConditionScreen.class);
        SfaTestSupport.waitFor(() -> shows(condition.getWindow().getDecorView(), "Co miesiac"));
    }

    @Test
    public void aConditionWithoutASubgroupOpensItsDetails() {
        CustomerCardScreen card = CustomerCardTest.openCard(0);
        ContractListScreen contracts = openContracts(card);
        ListView list = loaded(contracts.findViewById(R.id.repositoryDocsListView), 2);
        // Position 1 opens the second contract, which has a single condition.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ContractScreen contract = SfaTestSupport.next(contracts, ContractScreen.class);
        SfaTestSupport.waitFor(() -> shows(contract.getWindow().getDecorView(), "Regal przy kasie"));

        FragmentTabHost tabs = contract.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        SfaTestSupport.waitFor(() -> contract.findViewById(R.id.repositoryDocsListView) != null);
        ListView conditions = loaded(contract.findViewById(R.id.repositoryDocsListView), 1);
        // its one condition has no subgroup: its details show what the list passed on
        conditions.performItemClick(conditions.getChildAt(0), 0, 0);
        ContractConditionScreen condition = SfaTestSupport.next(contract, ContractConditionScreen.class);
        SfaTestSupport.waitFor(() -> shows(condition.getWindow().getDecorView(), "Obrot miesieczny"));
        // The details must show the value that the list passed on as well as the condition's name.
        assertEquals(true, shows(condition.getWindow().getDecorView(), "300"));
    }

    @Test
    public void aCustomerOutsideTheGroupHasNoContracts() {
        CustomerCardScreen card = CustomerCardTest.openCard(2);
        ContractListScreen contracts = openContracts(card);
        // No count wait is used because the list stays empty. The toast therefore marks the end of
        // loading, and only then is the count of zero asserted.
        ListView list = contracts.findViewById(R.id.repositoryDocsListView);
        // the synchronization's toast is the latest until the list's own one comes
        SfaTestSupport.waitFor(() -> contracts.getString(R.string.no_data_to_present).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
    }
}
