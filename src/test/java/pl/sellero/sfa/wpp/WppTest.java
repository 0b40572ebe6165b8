/*
 * Tests the WPP tab of a customer card, down to a stage answer that is saved and sent.
 * programmes() switches to the tab and waits for its list. Clicks then lead to the stage list, a
 * details screen from its menu, and a stage's form, whose one field is filled and saved on
 * leaving. The saved result and its position are read back locally, then a full synchronization
 * has to deliver both to the server under the same result id. The second test checks that the
 * card's menu widens the list to programmes that have ended.
 */
package pl.sellero.sfa.wpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.customers.ContactPersonsTest;
import pl.sellero.sfa.fragments.WppListFragment;
import pl.sellero.sfa.plans.SalesPlansTest;
import pl.sellero.sfa.plans.ShadowTabHostWithTabs;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.WppDefDetilsScreen;
import pl.sellero.sfa.screens.WppElementListScreen;
import pl.sellero.sfa.screens.WppElementScreen;
import pl.sellero.sfa.system.SynchronizationTask;

/** The WPP programmes of a customer from the card's WPP tab, their stages and details, and a stage's form filled and sent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabHostWithTabs.class)
public class WppTest {

    /**
     * Only the first synchronization is needed here; no work day is registered.
     */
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
     * Builds a fresh row view with nothing to reuse, so rows can be read whether or not the list
     * is laid out, and returns the text of the TextView with the given id.
     */
    private static String row(ListAdapter adapter, ListView list, int position, int id) {
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Walks the view tree depth first and appends, in child order, the text of every TextView,
     * EditTexts and buttons included; a view that is neither kind adds nothing.
     */
    private static void texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** The programmes list of the card's WPP tab, once the tab lists some. */
    private static ListView programmes(CustomerCardScreen card) {
        FragmentTabHost tabs = card.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("visit_tab_wpp");
        // The tab's fragment is made after the switch, so the wait checks in turn that it exists,
        // is a WppListFragment, has a view, and lists at least one programme.
        SfaTestSupport.waitFor(() -> {
            Fragment tab = card.getSupportFragmentManager().findFragmentByTag("visit_tab_wpp");
            return tab instanceof WppListFragment && tab.getView() != null
                    && ((ListView) tab.getView().findViewById(R.id.messagesListView)).getAdapter().getCount() > 0;
        });
        // The list is looked up again only after the wait has shown that each step of this chain
        // is non-null.
        return card.getSupportFragmentManager().findFragmentByTag("visit_tab_wpp").getView().findViewById(R.id.messagesListView);
    }

    @Test
    public void programmesTheirStagesAndDetailsAreShownAndAStageIsFilled() throws Exception {
        CustomerCardScreen card = SalesPlansTest.openCard();
        ListView programmes = programmes(card);
        // the active programmes running today, the latest first
        ListAdapter adapter = programmes.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Promocja kawy", row(adapter, programmes, 0, R.id.row1_text));
        assertEquals("2026-01-01 - 2099-12-31", row(adapter, programmes, 0, R.id.row2_text));
        assertEquals("Gazetka", row(adapter, programmes, 1, R.id.row1_text));

        // The click gets a view built by the adapter, since the list's own children are not laid
        // out.
        programmes.performItemClick(adapter.getView(0, null, programmes), 0, 0);
        WppElementListScreen stages = SfaTestSupport.next(card, WppElementListScreen.class);
        ListView stageList = stages.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> stageList.getAdapter().getCount() > 0);
        // its active stages, not the characteristic one
        assertEquals(2, stageList.getAdapter().getCount());
        assertEquals("Ekspozycja", row(stageList.getAdapter(), stageList, 0, R.id.row1_text));
        assertEquals("Kontrola ekspozycji", row(stageList.getAdapter(), stageList, 0, R.id.row2_text));
        assertEquals("Ustawienie ekspozycji", row(stageList.getAdapter(), stageList, 1, R.id.row2_text));

        // The details open from the stage list's menu, not from a row.
        shadowOf(stages).clickMenuItem(R.id.wpp_show_details);
        WppDefDetilsScreen details = SfaTestSupport.next(stages, WppDefDetilsScreen.class);
        View table = details.findViewById(R.id.wpp_details_table);
        List<String> shown = new ArrayList<>();
        // The table fills in after the screen opens, so on each poll its texts are gathered again
        // from scratch until the product name shows up.
        SfaTestSupport.waitFor(() -> {
            shown.clear();
            texts(table, shown);
            return shown.contains("Kawa Mocna 250g");
        });
        // Passing the gathered texts as the message shows everything found if one of the expected
        // texts is missing.
        assertTrue(shown.toString(), shown.containsAll(List.of("Promocja", "Promocja kawy", "Ekspozycja kawy przy kasie", "2026-01-01")));

        // a stage opens its form, filled and saved on leaving
        stageList.performItemClick(stageList.getAdapter().getView(1, null, stageList), 1, 0);
        WppElementScreen stage = SfaTestSupport.next(stages, WppElementScreen.class);
        assertEquals("Kawa na polce przy kasie", ((TextView) stage.findViewById(R.id.wpp_element_description_view)).getText().toString());
        TabHost form = stage.findViewById(android.R.id.tabhost);
        // The form's tab content is built after the screen opens; openTab turning non-null means
        // it is ready for the field search.
        SfaTestSupport.waitFor(() -> SfaTestSupport.openTab(form) != null);
        List<EditText> fields = ContactPersonsTest.views(form.getCurrentView(), EditText.class, new ArrayList<>());
        // This stage's form has exactly one text field, and it takes the answer.
        assertEquals(1, fields.size());
        fields.get(0).setText("6");
        SfaTestSupport.saveOnLeaving(stage);
        // The join returns the result header together with its position, so one row carries the
        // stage, form, customer and rep ids as well as the answer.
        String saved = "select * from WPP_FORM_WYNIK join WPP_FORM_WYNIK_POZ on WFP_ID_WYNIK = WFW_ID";
        SfaTestSupport.waitFor(() -> !SFARuntime.getInstance().getSfaDb().selectRowQuery(saved, null).isEmpty());
        Hashtable<String, String> answer = SFARuntime.getInstance().getSfaDb().selectRowQuery(saved, null);
        // The six values are compared as one list, so a failure shows them all; 16511 appears both
        // as the form id and as wfp_nr, and the typed text comes back in the integer column
        // wfp_int.
        assertEquals(List.of("16502", "16511", "102", "2", "16511", "6"), List.of(answer.get("wfw_id_etap"), answer.get("wfw_id_form"),
                answer.get("wfw_id_klient"), answer.get("wfw_id_rep"), answer.get("wfp_nr"), answer.get("wfp_int")));

        // and sent to the server
        assertTrue(SfaTestSupport.awaitSynchronization(SfaTestSupport.synchronize(SynchronizationTask.SYNCH_ALL)));
        // The sent position is looked up by the local result id, so the check requires the server
        // row to carry the id the device gave it.
        Map<String, String> sent = SfaTestSupport.serverRows("WPP_FORM_WYNIK_POZ").stream()
                .filter(r -> answer.get("wfw_id").equals(r.get("WFP_ID_WYNIK"))).findFirst().orElseThrow();
        assertEquals("6", sent.get("WFP_INT"));
        assertEquals("16502", SfaTestSupport.serverRows("WPP_FORM_WYNIK").stream()
                .filter(r -> answer.get("wfw_id").equals(r.get("WFW_ID"))).findFirst().orElseThrow().get("WFW_ID_ETAP"));

        // the other stage offered opens its own form
        stageList.performItemClick(stageList.getAdapter().getView(0, null, stageList), 0, 0);
        // The stage at position 0 opens a different form, which is told apart by one of its texts.
        TabHost check = SfaTestSupport.next(stages, WppElementScreen.class).findViewById(android.R.id.tabhost);
        SfaTestSupport.waitFor(() -> SfaTestSupport.openTab(check) != null);
        // The list is reused, so it is cleared before this form's texts are gathered.
        shown.clear();
        texts(check.getCurrentView(), shown);
        assertTrue(shown.toString(), shown.contains("Facingi kawy przy kontroli"));
    }

    @Test
    public void showingOutdatedProgrammesListsOneThatHasEnded() {
        CustomerCardScreen card = SalesPlansTest.openCard();
        ListView programmes = programmes(card);
        assertEquals(2, programmes.getAdapter().getCount());

        // the menu's show-outdated item adds the programme that ended in June 2025
        shadowOf(card).clickMenuItem(R.id.wpp_show_outdated);
        // The menu action reloads the same list in place, so the ListView already held is polled
        // until its adapter reports a third row, listed after the two running programmes.
        SfaTestSupport.waitFor(() -> programmes.getAdapter().getCount() == 3);
        assertEquals("Promocja zimowa", row(programmes.getAdapter(), programmes, 2, R.id.row1_text));
        assertEquals("2025-01-01 - 2025-06-30", row(programmes.getAdapter(), programmes, 2, R.id.row2_text));
    }
}
