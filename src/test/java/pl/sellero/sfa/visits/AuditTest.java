package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.fragments.VisitFormFragment;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.screens.AuditNewFormScreen;
import pl.sellero.sfa.screens.AuditOldFormScreen;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SfaMessagesDialog;
import pl.sellero.sfa.screens.SubordinateList;
import pl.sellero.sfa.ownwork.PresenceTest;
import pl.sellero.sfa.ownwork.SubordinatesTest;

/**
 * A supervisor's audit of a subordinate's visit form (AuditNewFormScreen, from the visit's form list in KOS mode),
 * opened after the form's collective messages (SfaMessagesDialog); and of an old questionnaire (AuditOldFormScreen).
 */
@RunWith(RobolectricTestRunner.class)
public class AuditTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** anna's first synchronization on behalf of jan, her login, her work day, and jan picked as the one she audits today. */
    static MainScreen auditJanToday() {
        MainScreen main = SubordinatesTest.firstSynchronizationOnBehalfOfJan();

        // anna's work day, registered on the presence screen; the subordinate it asks for is picked in the coaching menu
        PresenceTest.registerPresence(main, 1, 0);
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        CoachingMenuScreen menu = SfaTestSupport.coachingMenu(main);
        menu.findViewById(R.id.select_audited_person_btn).performClick();
        SubordinateList subordinates = SfaTestSupport.next(menu, SubordinateList.class);
        ListView reps = subordinates.findViewById(R.id.subordinate_list);
        SfaTestSupport.waitFor(() -> reps.getAdapter().getCount() == 2);
        reps.performItemClick(null, 0, 0);
        subordinates.findViewById(R.id.choose_subrep_btn).performClick();
        SfaTestSupport.waitFor(subordinates::isFinishing);
        return main;
    }

    /** The card of the customer Hurtownia Mazowsze, opened from the customer list of the main screen. */
    static CustomerCardScreen cardOfHurtowniaMazowsze(MainScreen main) {
        main.findViewById(R.id.main_screen_customers_btn).performClick();
        CustomerListActivity customers = SfaTestSupport.next(main, CustomerListActivity.class);
        ListView list = customers.findViewById(R.id.customersListView);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        int position = 0;
        while (!String.join("|", (String[]) list.getAdapter().getItem(position)).contains("Hurtownia Mazowsze")) {
            position++;
        }
        list.performItemClick(list.getChildAt(position), position, 0);
        CustomerCardScreen card = SfaTestSupport.next(customers, CustomerCardScreen.class);
        TabHost tabs = card.findViewById(android.R.id.tabhost);
        SfaTestSupport.waitFor(() -> card.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag()) != null);
        return card;
    }

    /** On the card of jan's customer Hurtownia Mazowsze, a visit started and the audit section of its forms shown. */
    static CustomerCardScreen startAVisit(MainScreen main) {
        CustomerCardScreen card = cardOfHurtowniaMazowsze(main);
        ((TabHost) card.findViewById(android.R.id.tabhost)).setCurrentTabByTag("visit_tab_visit");
        SfaTestSupport.waitFor(() -> card.findViewById(R.id.customerVisitStartButton) != null);
        VisitRunTest.locateDeviceAt(52.2297, 21.0122);
        card.findViewById(R.id.customerVisitStartButton).performClick();
        ListView forms = card.findViewById(R.id.customerVisitListView);
        SfaTestSupport.waitFor(() -> forms.getAdapter() != null && forms.getAdapter().getCount() > 0);
        card.findViewById(R.id.customerVisitFilterButton).performClick();
        AlertDialog sections = SfaTestSupport.waitForAlert();
        int audit = 0;
        while (!sections.getListView().getAdapter().getItem(audit).toString().equals("Audyt")) {
            audit++;
        }
        sections.getListView().performItemClick(null, audit, audit);
        SfaTestSupport.waitFor(() -> forms.getAdapter().getCount() == 2);
        forms.measure(0, 0);
        forms.layout(0, 0, 480, 2000);
        return card;
    }

    /** The audit screen of jan's form, opened from the audit section after its collective messages. */
    static AuditNewFormScreen openAudit(CustomerCardScreen card) {
        ListView forms = card.findViewById(R.id.customerVisitListView);
        forms.performItemClick(forms.getChildAt(0), 0, 0);
        SfaTestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof SfaMessagesDialog && d.isShowing()));
        SfaMessagesDialog messages = (SfaMessagesDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof SfaMessagesDialog).findFirst().get();
        List<TextView> texts = new ArrayList<>();
        texts(messages.findViewById(R.id.dialog_content_layout), texts);
        StringBuilder shown = new StringBuilder();
        texts.forEach(t -> shown.append(t.getText()).append('|'));
        // two of the form's three collective messages: the third's condition (a deleted customer) doesn't hold
        assertEquals("Audyt|Porownaj facingi z wizyta przedstawiciela|Termin|Sprawdz daty waznosci|", shown.toString());
        messages.findViewById(R.id.sfa_dialog_ok_button1).performClick();
        SfaTestSupport.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(AuditNewFormScreen.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AuditNewFormScreen.class, intent).setup().get();
    }

    static void texts(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The audit's tab (Current: anna's form, Audited: jan's), its form loaded. */
    static NewFormFragment tab(AuditNewFormScreen audit, String tag) {
        ((TabHost) audit.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        SfaTestSupport.waitFor(() -> audit.getSupportFragmentManager().findFragmentByTag(tag) != null
                && audit.getSupportFragmentManager().findFragmentByTag(tag).getView() != null
                && audit.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(android.R.id.tabhost) != null);
        return (NewFormFragment) audit.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The view of the form's open tab (Robolectric's TabHost keeps it to itself). */
    static View openTab(NewFormFragment form) {
        return SfaTestSupport.openTab(form.getView().findViewById(android.R.id.tabhost));
    }

    static List<EditText> fields(NewFormFragment form) {
        List<EditText> found = new ArrayList<>();
        if (openTab(form) != null) {
            NewFormTest.fields(openTab(form), found);
        }
        return found;
    }

    @Test
    public void theSupervisorAuditsTheSubordinatesForm() {
        AuditNewFormScreen audit = openAudit(startAVisit(auditJanToday()));
        NewFormFragment current = tab(audit, "Current");
        SfaTestSupport.waitFor(() -> fields(current).size() == 1);
        EditText facings = fields(current).get(0);
        // jan's value of the audited field is copied into anna's form
        shadowOf(audit).clickMenuItem(R.id.copy_previous_values);
        assertEquals("3", facings.getText().toString());
        facings.setText("5");
        SfaTestSupport.saveOnLeaving(audit);
        String saved = "select * from PRODINFO_FORM join WIZYTA on WIZ_ID = PIF_ID_REF where PIF_ID_FORM = 31201";
        SfaTestSupport.waitFor(() -> audit.isFinishing() && !VisitRunTest.row(saved).isEmpty());
        // on anna's own visit to the customer
        assertEquals("1", VisitRunTest.row(saved).get("wiz_id_rep"));
        assertEquals("103", VisitRunTest.row(saved).get("wiz_id_klient"));
        assertTrue(VisitRunTest.row(saved).get("pif_wartosc").contains("<UITabela id=\"31201\"><Item id=\"1\"><UIPole id=\"31211\">5</UIPole>"));
    }

    @Test
    public void theSupervisorSeesTheSubordinatesOldFormBesideHers() {
        CustomerCardScreen card = startAVisit(auditJanToday());
        ListView forms = card.findViewById(R.id.customerVisitListView);
        forms.performItemClick(forms.getChildAt(1), 1, 1);
        SfaTestSupport.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(AuditOldFormScreen.class.getName(), intent.getComponent().getClassName());
        AuditOldFormScreen audit = Robolectric.buildActivity(AuditOldFormScreen.class, intent).setup().get();
        // anna's own questionnaire, empty
        assertEquals(",", oldFormFields(audit, "Current", 1));
        // jan's answers on his last visit to the customer, not to be edited
        assertEquals("4,false,brak cen,false,", oldFormFields(audit, "Audited", 2));
        // her answer is kept on her own visit, not on jan's
        oldFormFields(audit, "Current", 1);
        List<EditText> answer = new ArrayList<>();
        NewFormTest.fields(audit.getSupportFragmentManager().findFragmentByTag("Current").getView(), answer);
        answer.get(0).setText("3");
        audit.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String saved = "select * from PRODINFO_MERCH join WIZYTA on WIZ_ID = PIM_ID_WIZYTA where PIM_ID_UIN = 31302";
        SfaTestSupport.waitFor(() -> !VisitRunTest.row(saved).isEmpty());
        assertEquals("1", VisitRunTest.row(saved).get("wiz_id_rep"));
        assertEquals("00003", VisitRunTest.row(saved).get("pim_txt"));
    }

    /** The values (and whether they may be edited) of the fields of the audit's old-form tab, once it holds so many. */
    static String oldFormFields(AuditOldFormScreen audit, String tag, int count) {
        ((TabHost) audit.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        List<EditText> found = new ArrayList<>();
        SfaTestSupport.waitFor(() -> {
            found.clear();
            VisitFormFragment form = (VisitFormFragment) audit.getSupportFragmentManager().findFragmentByTag(tag);
            if (form != null && form.getView() != null) {
                NewFormTest.fields(form.getView(), found);
            }
            return found.size() == count;
        });
        StringBuilder shown = new StringBuilder();
        found.forEach(f -> shown.append(f.getText()).append(count == 1 ? "" : "," + f.isEnabled()).append(','));
        return shown.toString();
    }

}
