/*
 * Drives one visit questionnaire through the app's screens and checks what it stores. It starts a
 * visit on the first customer's card and opens the second of its forms. It fills that form's two
 * text fields and leaves the form, then polls for the PRODINFO_MERCH row that leaving writes.
 */
package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.VisitFormScreen;

/** The simple questionnaire of a visit (ui_opis fields), filled and saved. */
@RunWith(RobolectricTestRunner.class)
public class VisitFormTest {

    /**
     * The order matters: the work day is registered against the database the first synchronization
     * fills, and without a registered day a customer row opens no card.
     */
    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("ewa", "ewa123");
        VisitTodayTest.registerWorkDay();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    @Test
    public void theQuestionnaireIsFilledAndSaved() {
        VisitRunTest.locateDeviceAt(52.2297, 21.0122);
        CustomerCardScreen card = VisitRunTest.openCard();
        VisitRunTest.startAndOpenForm(card, 1);

        // The card only records the activity it starts, so the test waits for that intent and
        // launches the form from it itself.
        SfaTestSupport.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(VisitFormScreen.class.getName(), intent.getComponent().getClassName());
        VisitFormScreen form = Robolectric.buildActivity(VisitFormScreen.class, intent).setup().get();
        List<EditText> fields = new ArrayList<>();
        // The list is cleared on each poll, so a retry counts the views present now and not the
        // sum of earlier passes.
        SfaTestSupport.waitFor(() -> {
            fields.clear();
            NewFormTest.fields(form.getWindow().getDecorView(), fields);
            return fields.size() == 2;
        });
        fields.get(0).setText("4");
        fields.get(1).setText("polki czyste");
        SfaTestSupport.saveOnLeaving(form);

        // the answers are kept as fixed-width text: the number in its 5 digits, then the remark
        String saved = "select * from PRODINFO_MERCH where PIM_ID_WIZYTA = 5000001 and PIM_ID_UIN = 5201";
        SfaTestSupport.waitFor(() -> !VisitRunTest.row(saved).isEmpty());
        // startsWith leaves whatever follows the remark unchecked.
        assertEquals(true, VisitRunTest.row(saved).get("pim_txt").startsWith("00004polki czyste"));
    }
}
