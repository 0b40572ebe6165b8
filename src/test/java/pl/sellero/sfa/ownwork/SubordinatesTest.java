package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.screens.AbsenceListScreen;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.LoginScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.PresenceListScreen;
import pl.sellero.sfa.screens.SubordinateList;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.screens.SynchParamsScreen;

/** Job 37: a supervisor works on behalf of a subordinate, picks him to audit, records the team's presence and sees his absences. */
@RunWith(RobolectricTestRunner.class)
public class SubordinatesTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** anna's first synchronization: she works on behalf of jan, the first of her two subordinates; then her login. */
    static MainScreen firstSynchronizationOnBehalfOfJan() {
        LoginScreen login = SfaTestSupport.login("anna", "anna123");
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SynchParamsScreen params = SfaTestSupport.next(login, SynchParamsScreen.class);
        params.findViewById(R.id.synchParamsSaveButton).performClick();
        params.findViewById(R.id.synchParamsRadioAll).performClick();
        params.findViewById(R.id.synchParamsSynchronizeButton).performClick();
        SynchExchangeScreen exchange = SfaTestSupport.next(params, SynchExchangeScreen.class);
        AlertDialog behalf = SfaTestSupport.waitForAlert();
        assertEquals(2, behalf.getListView().getAdapter().getCount());
        assertEquals("Nowak Jan", behalf.getListView().getAdapter().getItem(0).toString());
        shadowOf(behalf).clickOnItem(0);
        assertTrue(SfaTestSupport.techInfo(exchange), SfaTestSupport.awaitSynchronization(exchange));
        return SfaTestSupport.loginToMainScreen("anna", "anna123");
    }

    /** From the coaching menu anna picks jan, of her two subordinates, as the one she audits today (none picked: refused). */
    static CoachingMenuScreen auditJan(MainScreen main) {
        main.findViewById(R.id.main_screen_coaching_btn).performClick();
        CoachingMenuScreen menu = SfaTestSupport.next(main, CoachingMenuScreen.class);
        menu.findViewById(R.id.select_audited_person_btn).performClick();
        SubordinateList subordinates = SfaTestSupport.next(menu, SubordinateList.class);
        ListView reps = subordinates.findViewById(R.id.subordinate_list);
        SfaTestSupport.waitFor(() -> reps.getAdapter().getCount() == 2);
        subordinates.findViewById(R.id.choose_subrep_btn).performClick();
        assertEquals(subordinates.getString(R.string.no_selected_sub_rep), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        reps.performItemClick(null, 0, 0);
        subordinates.findViewById(R.id.choose_subrep_btn).performClick();
        SfaTestSupport.waitFor(subordinates::isFinishing);
        return menu;
    }

    @Test
    public void supervisorPicksASubordinateAndRecordsTheTeamsPresence() {
        MainScreen main = firstSynchronizationOnBehalfOfJan();
        SFAPersistence settings = SFARuntime.getInstance().getSfaPersistence();
        assertTrue(settings.isKosMode());

        CoachingMenuScreen menu = auditJan(main);
        assertEquals("2", settings.getSubRepId(new PresenceHandler()));
        assertEquals("2", settings.getRepId(true));

        // the team's presence today: jan present, piotr absent, first without a reason
        menu.findViewById(R.id.presence_list_btn).performClick();
        PresenceListScreen team = SfaTestSupport.next(menu, PresenceListScreen.class);
        ListView rows = team.findViewById(R.id.precense_listview);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        ((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.is_present_box)).performClick();
        team.onBackPressed();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog noReason = SfaTestSupport.waitForAlert();
        assertEquals(team.getString(R.string.no_reason_for_rep_absence_msg).replace("[NAME]", "Wrona Piotr"), SfaTestSupport.alertMessage(noReason));
        noReason.dismiss();
        Spinner reason = rows.getAdapter().getView(1, null, rows).findViewById(R.id.reason_spinner);
        reason.getOnItemSelectedListener().onItemSelected(reason, null, 2, 2);
        team.onBackPressed();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(team::isFinishing);
        SfaDatabase db = SFARuntime.getInstance().getSfaDb();
        assertEquals(1, db.selectCountQuery("AUDYT_DZIEN", "ADZ_ID_AUTOR = 1 and ADZ_ID_REP = 2 and ADZ_OBECNOSC = 1"));
        assertEquals(1, db.selectCountQuery("AUDYT_DZIEN", "ADZ_ID_AUTOR = 1 and ADZ_ID_REP = 17001 and ADZ_OBECNOSC = 0 and ADZ_SLO_TYP = 17072"));

        // jan's absences: his day of illness and his leave request
        menu.findViewById(R.id.absence_list_btn).performClick();
        AbsenceListScreen absences = SfaTestSupport.next(menu, AbsenceListScreen.class);
        ListView list = absences.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() >= 2);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ExpensesTest.fields(list.getAdapter().getView(i, null, list), TextView.class, new java.util.ArrayList<>())
                    .forEach(t -> shown.append(t.getText()).append('|'));
        }
        assertTrue(shown.toString(), shown.indexOf("Choroba") >= 0 && shown.indexOf("Urlop wypoczynkowy") >= 0);
    }
}
