/*
 * Checks that ending the work day is refused while a visit still lacks one of its mandatory forms.
 * The audit form is saved first, so exactly one mandatory form stays missing. The end-of-day
 * dialog is confirmed and the question that follows is accepted. The list of unfinished visits
 * then shows that single visit, read by binding its row directly.
 */
package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.screens.AuditNewFormScreen;
import pl.sellero.sfa.screens.EndOfWorkDayDialog;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.UnfinishedVisitList;

/** The day's unfinished visits (UnfinishedVisitList), from the end of the work day (EndOfWorkDayDialog). */
@RunWith(RobolectricTestRunner.class)
public class UnfinishedVisitsTest {

    /**
     * Only starts the environment; AuditTest.auditJanToday prepares the user and the day itself.
     */
    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    @Test
    public void aVisitWithoutItsMandatoryFormKeepsTheDayOpen() {
        // anna's visit to Hurtownia Mazowsze: of her two mandatory forms the audit is saved, jan's form is not
        MainScreen main = AuditTest.auditJanToday();
        AuditNewFormScreen audit = AuditTest.openAudit(AuditTest.startAVisit(main));
        NewFormFragment current = AuditTest.tab(audit, "Current");
        // The audit's Current tab shows a single editable field once it is built.
        SfaTestSupport.waitFor(() -> AuditTest.fields(current).size() == 1);
        EditText facings = AuditTest.fields(current).get(0);
        facings.setText("5");
        SfaTestSupport.saveOnLeaving(audit);
        // Waits for the finished screen and the stored PRODINFO_FORM row of form 31201, so the
        // audit counts as saved before the end of the day is tried.
        SfaTestSupport.waitFor(() -> audit.isFinishing() && !VisitRunTest.row("select PIF_ID from PRODINFO_FORM where PIF_ID_FORM = 31201").isEmpty());

        main.findViewById(R.id.main_screen_end_of_work_day_btn).performClick();
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof EndOfWorkDayDialog);
        Dialog end = ShadowDialog.getLatestDialog();
        // Confirming the dialog triggers the check of the day's visits instead of closing the day.
        end.findViewById(R.id.end_of_work_day_positive_button).performClick();
        // the day doesn't end: the unfinished visits are offered instead
        AlertDialog question = SfaTestSupport.waitForAlert();
        assertEquals(main.getString(R.string.show_unfinished_visits_question), SfaTestSupport.alertMessage(question));
        // Accepting the question starts UnfinishedVisitList from the main screen.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        UnfinishedVisitList list = SfaTestSupport.next(main, UnfinishedVisitList.class);
        RecyclerView rows = list.findViewById(R.id.multiline_list);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // Binds row 0 into a fresh holder so its texts can be read without laying out the
        // RecyclerView.
        RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(0));
        rows.getAdapter().bindViewHolder(holder, 0);
        List<TextView> texts = new ArrayList<>();
        // Texts are collected in view order: index 0 is the customer's name and index 1 the
        // address line.
        AuditTest.texts(holder.itemView, texts);
        assertEquals("Hurtownia Mazowsze", texts.get(0).getText().toString());
        assertEquals("Pruszkow, Przemyslowa 5", texts.get(1).getText().toString());
    }
}
