/*
 * Robolectric tests of the rep-forms screen opened from the main screen's rep-forms button. Each
 * test starts the shared test support in setUp and stops it in tearDown, then synchronizes and
 * logs in before registering presence, because the screen shows a not-registered warning until the
 * work day is registered. The helper forms opens the screen, and titles reads any list adapter as
 * plain strings, so the tests find rows by title and not by a fixed position. One test follows a
 * form from the task list to the started form activity and into the history tab; the other checks
 * that a once-only form already filled on an earlier day is left out.
 */
package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentTabHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.RepFormHistoryScreen;
import pl.sellero.sfa.screens.RepFormsListScreen;

/** The rep's own forms of the registered work day and the forms of his past days. */
@RunWith(RobolectricTestRunner.class)
public class RepFormsTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /**
     * Clicks the rep-forms button and returns the next RepFormsListScreen started from the main
     * screen, so each call gives a fresh screen instance.
     */
    private static RepFormsListScreen forms(MainScreen main) {
        main.findViewById(R.id.main_screen_rep_forms_btn).performClick();
        return SfaTestSupport.next(main, RepFormsListScreen.class);
    }

    /**
     * A CustomerVisitItem row gives its title and any other row gives String.valueOf of the item,
     * so a null item becomes "null". The list is rebuilt on every call, which lets waitFor poll it
     * until the adapter has loaded.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            titles.add(item instanceof CustomerVisitItem ? ((CustomerVisitItem) item).getTitle() : String.valueOf(item));
        }
        return titles;
    }

    @Test
    public void ownFormsOpenOnTheRegisteredDayAndStayInTheHistory() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");

        // no forms before the work day is registered
        RepFormsListScreen unregistered = forms(main);
        // Before registration only the warning alert appears, so this screen is finished and the
        // screen is opened again after presence is registered.
        assertEquals(unregistered.getString(R.string.presence_not_registered_warning), SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        unregistered.finish();
        PresenceTest.registerPresence(main, 1, 0);
        // Holds until PresenceHandler reports the work day registered, so the second opening does
        // not hit the warning again.
        SfaTestSupport.waitFor(() -> new pl.sellero.sfa.data.PresenceHandler().isWorkDayRegistered());

        RepFormsListScreen screen = forms(main);
        ListView tasks = screen.findViewById(R.id.forms_list_view);
        // One known title signals that the list has loaded; the report form is then located by its
        // title.
        SfaTestSupport.waitFor(() -> titles(tasks).contains("Ankieta przedstawiciela"));
        int report = titles(tasks).indexOf("Raport dnia");
        // performItemClick needs a row view, so one is built from the adapter for that position;
        // the started intent is then read from the activity's shadow.
        tasks.performItemClick(tasks.getAdapter().getView(report, null, tasks), report, report);
        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewFormActivity.class.getName(), form.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing extra fails the check instead of passing by
        // default.
        assertEquals(17001, form.getIntExtra("sfa_new_form_fragemnt_form_id", 0));
        assertEquals(2000001, form.getIntExtra("sfa_new_form_fragemnt_visit_id", 0));

        // the history: the day of 3 November with its filled form
        ((FragmentTabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The tab switch posts work to the main looper; idling it lets the history fragment build
        // its list before findViewById looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView days = screen.findViewById(R.id.messagesListView);
        // Right after the tab switch the adapter may still be null, so it is checked first; titles
        // would throw on a null adapter.
        SfaTestSupport.waitFor(() -> days.getAdapter() != null && titles(days).contains("2026-11-03 Jan Nowak"));
        int day = titles(days).indexOf("2026-11-03 Jan Nowak");
        days.performItemClick(days.getAdapter().getView(day, null, days), day, day);
        // Clicking the day opens its history screen, whose list must hold exactly one filled form.
        RepFormHistoryScreen history = SfaTestSupport.next(screen, RepFormHistoryScreen.class);
        ListView filled = history.findViewById(R.id.forms_list_view);
        SfaTestSupport.waitFor(() -> filled.getAdapter().getCount() == 1);
        assertEquals("Raport dnia", titles(filled).get(0));
    }

    @Test
    public void aFormFilledOnceOnAnEarlierDayIsNotOfferedAgain() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        PresenceTest.registerPresence(main, 1, 0);
        // Same registration as in the first test; without it the screen would show the warning and
        // no list.
        SfaTestSupport.waitFor(() -> new pl.sellero.sfa.data.PresenceHandler().isWorkDayRegistered());

        // the yearly stock-taking, filled on 2 November, may be filled once only
        ListView tasks = forms(main).findViewById(R.id.forms_list_view);
        // Waiting for a title that is always offered proves the list has loaded, so the missing
        // once-only form is not just an empty list.
        SfaTestSupport.waitFor(() -> titles(tasks).contains("Ankieta przedstawiciela"));
        assertFalse(titles(tasks).contains("Inwentaryzacja roczna"));
    }
}
