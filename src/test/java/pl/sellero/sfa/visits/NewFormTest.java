/*
 * Runs three end-to-end scenarios on the synchronized seed database under Robolectric. A visit's
 * form is opened from the customer card, refused by its mandatory-field and equal-fields checks,
 * then saved and read back from PRODINFO_FORM. An audit screen's read-only and editable tabs are
 * checked for row hiding and difference highlighting. A supplier's visit is started from the
 * card's supplier tab and looked up in WIZYTA. Robolectric only records the intent an activity
 * starts, so each test builds the next screen itself from that intent. The fields helpers collect
 * EditTexts depth-first, so field indices follow view order.
 */
package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;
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
import pl.sellero.sfa.ownwork.PresenceTest;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.screens.AuditNewFormScreen;
import pl.sellero.sfa.screens.CustomerVisitScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SfaMessageDialog;

/**
 * A visit's form, built from the UI_* tables of the seed, opened after its configured
 * message, filled and saved with its functions; the audit's functions hideEmptyRows and copyAndHighlightDifferences;
 * the form list of a supplier's visit (CustomerVisitScreen).
 */
@RunWith(RobolectricTestRunner.class)
public class NewFormTest {

    /**
     * Only starts the support environment; each test synchronizes on its own, as the user it
     * needs.
     */
    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /**
     * Depth-first walk that appends each EditText under view in child order, so index 0 is the
     * first field in layout order, which the tests and MonitoringTest.enter rely on. An EditText's
     * own children are not searched, and a view that is neither an EditText nor a ViewGroup adds
     * nothing. The list is appended to, not cleared, so callers pass a fresh one.
     */
    static void fields(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The fields of the form's open tab (Robolectric's TabHost keeps the tab's view to itself). */
    static List<EditText> fields(Activity screen) {
        List<EditText> found = new ArrayList<>();
        View tab = SfaTestSupport.openTab(screen.findViewById(android.R.id.tabhost));
        // openTab can return null while the tab is not yet built; the empty list then keeps a
        // waitFor on the field count polling instead of failing.
        if (tab != null) {
            fields(tab, found);
        }
        return found;
    }

    @Test
    public void theVisitsFormIsFilledAndSaved() {
        SfaTestSupport.firstSynchronization("ewa", "ewa123");
        VisitTodayTest.registerWorkDay();
        VisitRunTest.locateDeviceAt(52.2297, 21.0122);
        CustomerCardScreen card = VisitRunTest.openCard();
        // Starts the visit on the card and opens its first form, index 0, which shows its message
        // before the form activity is started.
        VisitRunTest.startAndOpenForm(card, 0);
        // the form's header line (the card has no header to show it) and then the message configured for
        // opening this form, its value looked up
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SfaMessageDialog);
        SfaMessageDialog message = (SfaMessageDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sprawdz lodowke u: Sklep Pod Lipami",
                ((TextView) message.findViewById(R.id.sfa_dialog_content_textview)).getText().toString());
        message.findViewById(R.id.sfa_dialog_ok_button).performClick();

        // The card only records the form's intent once the message is confirmed, so the test waits
        // for it and builds NewFormActivity from it.
        SfaTestSupport.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(NewFormActivity.class.getName(), intent.getComponent().getClassName());
        NewFormActivity form = Robolectric.buildActivity(NewFormActivity.class, intent).setup().get();
        // Index 0 is the facings count, and indices 1 and 2 are the code and its repetition, as
        // the two refusal messages below show.
        SfaTestSupport.waitFor(() -> fields(form).size() == 3);
        List<EditText> fields = fields(form);
        fields.get(1).setText("LOD-1");
        // Field 0 is left empty and the two codes differ, so the mandatory check has to be
        // reported before the equality check.
        fields.get(2).setText("LOD-2");
        // the number of facings is mandatory (UIP_OBOW): it is named and nothing is saved
        SfaTestSupport.saveOnLeaving(form);
        AlertDialog mandatory = SfaTestSupport.waitForAlert();
        assertEquals(form.getString(R.string.message_mandatory_field_empty).replace("[FIELD]", "Liczba facingow"),
                SfaTestSupport.alertMessage(mandatory));
        mandatory.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the dismissed alert is gone before the next save
        // attempt looks for an alert.
        shadowOf(Looper.getMainLooper()).idle();

        fields.get(0).setText("12");
        SfaTestSupport.saveOnLeaving(form);
        // checkIfFieldsAreEqualOnSave(5102) on the repeated code: no save while they differ
        AlertDialog differs = SfaTestSupport.waitForAlert();
        assertEquals("Value Kod lodowki ponownie differs from Kod lodowki", SfaTestSupport.alertMessage(differs));
        differs.dismiss();
        // The refused save must have written no row for form 5101 and reference 5000001.
        assertEquals(true, VisitRunTest.row("select PIF_ID from PRODINFO_FORM where PIF_ID_FORM = 5101 and PIF_ID_REF = 5000001").isEmpty());

        // Differs from field 1 only in case ("LOD-1" against "lod-1"), and the save then goes
        // through, so the equality check here ignores case.
        fields.get(2).setText("lod-1");
        SfaTestSupport.saveOnLeaving(form);
        String saved = "select * from PRODINFO_FORM where PIF_ID_FORM = 5101 and PIF_ID_REF = 5000001";
        // Waits for both the finishing form and the stored row, since either alone does not prove
        // the save completed.
        SfaTestSupport.waitFor(() -> form.isFinishing() && !VisitRunTest.row(saved).isEmpty());
        Hashtable<String, String> result = VisitRunTest.row(saved);
        assertEquals("5000001", result.get("pif_id_ref"));
        // The value is stored as XML: table 5101, item 1, field 5101 holding the typed facings 12;
        // field 5103 keeps the repeated code exactly as typed, in lower case.
        assertEquals(true, result.get("pif_wartosc").contains("<UITabela id=\"5101\"><Item id=\"1\"><UIPole id=\"5101\">12</UIPole>"));
        assertEquals(true, result.get("pif_wartosc").contains("<UIPole id=\"5103\">lod-1</UIPole>"));
    }

    @Test
    public void theAuditHidesEmptyRowsAndHighlightsDifferences() {
        AuditNewFormScreen audit = AuditTest.openAudit(AuditTest.startAVisit(AuditTest.auditJanToday()));
        // jan's form, read-only: hideEmptyRows(facings) shows only the products he counted (water and coffee)
        NewFormFragment audited = AuditTest.tab(audit, "Audited");
        SfaTestSupport.waitFor(() -> AuditTest.openTab(audited) != null && AuditTest.openTab(audited).findViewById(R.id.recycler) != null);
        RecyclerView grid = AuditTest.openTab(audited).findViewById(R.id.recycler);
        assertEquals(2, grid.getAdapter().getItemCount());

        NewFormFragment current = AuditTest.tab(audit, "Current");
        // The Current tab has a single editable field, the facings count compared against the
        // audited form.
        SfaTestSupport.waitFor(() -> AuditTest.fields(current).size() == 1);
        EditText facings = AuditTest.fields(current).get(0);
        // copyAndHighlightDifferences: a value other than jan's 3 is marked, his own is not
        facings.setText("5");
        // Highlighting runs only from this menu item, so every change of the value is followed by
        // a click before the background is read.
        shadowOf(audit).clickMenuItem(R.id.mark_different_values);
        assertEquals(0xFFFF8F4F, ((ColorDrawable) facings.getBackground()).getColor());
        facings.setText("3");
        shadowOf(audit).clickMenuItem(R.id.mark_different_values);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) facings.getBackground()).getColor());
    }

    @Test
    public void aSuppliersVisitHasItsOwnFormList() {
        SfaTestSupport.firstSynchronization("iga", "iga123");
        MainScreen main = SfaTestSupport.loginToMainScreen("iga", "iga123");
        // iga's work day, registered on the presence screen
        PresenceTest.registerWorkDay(main);
        CustomerCardScreen card = AuditTest.cardOfHurtowniaMazowsze(main);
        TabHost tabs = card.findViewById(android.R.id.tabhost);
        // in visit mode 1 the card lists the customer's suppliers, each visited on its own
        tabs.setCurrentTabByTag("visit_tab_supplier");
        // The supplier list fills asynchronously; the test waits for exactly two entries, the
        // second of which it opens.
        SfaTestSupport.waitFor(() -> card.findViewById(R.id.messagesListView) != null
                && ((ListView) card.findViewById(R.id.messagesListView)).getCount() == 2);
        ListView suppliers = card.findViewById(R.id.messagesListView);
        // Measuring and laying out the ListView creates its child views, so getChildAt(1) is not
        // null when the click is performed.
        suppliers.measure(0, 0);
        suppliers.layout(0, 0, 480, 2000);
        // Each supplier item is a String array whose index 1 holds the displayed name.
        assertEquals("Piekarnia Zlota", ((String[]) suppliers.getItemAtPosition(1))[1]);
        suppliers.performItemClick(suppliers.getChildAt(1), 1, 0);
        SfaTestSupport.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(CustomerVisitScreen.class.getName(), intent.getComponent().getClassName());
        CustomerVisitScreen visit = Robolectric.buildActivity(CustomerVisitScreen.class, intent).setup().get();
        SfaTestSupport.waitFor(() -> visit.findViewById(R.id.customerVisitStartButton) != null);
        VisitRunTest.locateDeviceAt(52.17, 20.8);
        visit.findViewById(R.id.customerVisitStartButton).performClick();
        ListView forms = visit.findViewById(R.id.customerVisitListView);
        // CustomerVisitScreen hosts the visit's form list; the visit is the supplier's
        String started = "select * from WIZYTA where WIZ_ID_REP = 31001";
        // Waits for both the filled form list and the new WIZYTA row, since the list can appear
        // before the visit is stored.
        SfaTestSupport.waitFor(() -> forms.getAdapter() != null && forms.getAdapter().getCount() > 0 && !VisitRunTest.row(started).isEmpty());
        // Result keys come back in lower case, as with pif_id_ref and pif_wartosc above.
        assertEquals("103", VisitRunTest.row(started).get("wiz_id_klient"));
        assertEquals("31002", VisitRunTest.row(started).get("wiz_num1"));
    }
}
