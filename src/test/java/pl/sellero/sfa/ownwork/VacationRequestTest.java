/*
 * Drives the leave screens as a user would, by clicking buttons, menu items and list rows, and
 * takes each newly started screen from `SfaTestSupport.next`. It checks the outcome twice: in the
 * texts the screens show and in the rows written to the app's database through `SFARuntime`. Each
 * test first synchronizes and logs in, either directly as jan or through the `SubordinatesTest`
 * helpers, and then opens the request list with `list`. The list is opened again whenever a
 * finished screen has left it out of date.
 */
package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.VacationAbsenceReportScreen;
import pl.sellero.sfa.screens.VacationBalanceReportScreen;
import pl.sellero.sfa.screens.VacationRequestAddScreen;
import pl.sellero.sfa.screens.VacationRequestPreviewScreen;
import pl.sellero.sfa.screens.VacationRequestScreen;

/** Leave requests listed, added, previewed and decided on, the leave balance and the absence report. */
@RunWith(RobolectricTestRunner.class)
public class VacationRequestTest {

    @Before
    public void setUp() throws Exception {
        // Paired with `SfaTestSupport.stop()` after each test, so every test runs between exactly
        // one start and one stop.
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    private static VacationRequestScreen list(MainScreen main) {
        // Opens a fresh `VacationRequestScreen` from the main screen each time it is called; the
        // first test calls it again after the add screen finishes so the list is reloaded.
        main.findViewById(R.id.main_screen_holiday_btn).performClick();
        return SfaTestSupport.next(main, VacationRequestScreen.class);
    }

    private static String text(View view, int id) {
        // Throws `ClassCastException` if the view with this id is not a `TextView`, and
        // `NullPointerException` if the row has no view with this id.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void leaveIsRequestedForAnOrderedPeriodAndReported() {
        // The first synchronization must precede the login and use the same credentials.
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");

        VacationRequestScreen list = list(main);
        shadowOf(list).clickMenuItem(R.id.vacationRequestAdd);
        VacationRequestAddScreen add = SfaTestSupport.next(list, VacationRequestAddScreen.class);
        Spinner type = add.findViewById(R.id.vacationRequestTypeSelect);
        // Index 1 is selected next, so the test waits until the type spinner's adapter exists and
        // holds exactly two entries.
        SfaTestSupport.waitFor(() -> type.getAdapter() != null && type.getAdapter().getCount() == 2);
        type.setSelection(1);
        // the period ends before it begins: refused
        ((TextView) add.findViewById(R.id.vacationRequestDateFromButton)).setText("2027-01-12");
        ((TextView) add.findViewById(R.id.vacationRequestDateToButton)).setText("2027-01-08");
        // From 2027-01-12 to 2027-01-08 ends before it starts, so submitting shows the
        // date-difference alert instead of saving.
        add.findViewById(R.id.vacationRequestSubmitButton).performClick();
        assertEquals(add.getString(R.string.vacation_request_add_date_diff_error), SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        ((TextView) add.findViewById(R.id.vacationRequestDateToButton)).setText("2027-01-15");
        add.findViewById(R.id.vacationRequestSubmitButton).performClick();
        // With the end moved to 2027-01-15, submitting asks for confirmation; the positive button
        // saves, and the screen then finishes.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(add::isFinishing);
        // The saved request is found by its start date; `selectRowQuery` returns the columns under
        // lower-case keys.
        Hashtable<String, String> request = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select URW_ID, URW_ID_ZATW, URW_SLO_TYP, URW_SLO_STATUS from URLOP_WNIOSEK where URW_DATA_OD = '2027-01-12'", null);
        // Joining the four columns with spaces lets one assertion compare them all against the
        // expected values.
        assertEquals("2000001 1 17042 2742", request.get("urw_id") + " " + request.get("urw_id_zatw") + " "
                + request.get("urw_slo_typ") + " " + request.get("urw_slo_status"));

        // the new request heads the list and opens in the preview
        list = list(main);
        ListView rows = list.findViewById(R.id.messagesListView);
        // Three rows means the new request plus the two the list already held.
        SfaTestSupport.waitFor(() -> rows.getAdapter().getCount() == 3);
        // `getView(0, ...)` builds the top row's view straight from the adapter, without any
        // layout pass.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Oczekuje (Urlop na zadanie) 2027-01-12 - 2027-01-15",
                text(row, R.id.vacationStatusTextView) + " " + text(row, R.id.vacationFromToDatesTextView));
        rows.performItemClick(row, 0, 0);
        VacationRequestPreviewScreen preview = SfaTestSupport.next(list, VacationRequestPreviewScreen.class);
        // The preview fills `mainLayout` only after a delay, so the test waits for its six
        // children before reading their texts.
        SfaTestSupport.waitFor(() -> preview.mainLayout.getChildCount() == 6);
        StringBuilder shown = new StringBuilder();
        // `ExpensesTest.fields` gathers every `TextView` under the layout; their texts are joined
        // with `|` into one string to search.
        ExpensesTest.fields(preview.mainLayout, TextView.class, new java.util.ArrayList<>()).forEach(t -> shown.append(t.getText()).append('|'));
        for (String value : new String[] {"Urlop na zadanie", "2027-01-15", "Oczekuje"}) {
            // The failure message carries both the shown text and the missing value.
            assertEquals(shown + " " + value, true, shown.indexOf(value) >= 0);
        }

        // the balance and the absences of November
        shadowOf(list).clickMenuItem(R.id.vacationRequestBalance);
        // The balance report is opened from the list screen's menu, not from the preview's.
        VacationBalanceReportScreen balance = SfaTestSupport.next(list, VacationBalanceReportScreen.class);
        assertEquals("Jan Nowak 20.0 dni 4.0 dni", text(balance.getWindow().getDecorView(), R.id.vacationBalanceReportEmployee) + " "
                + text(balance.getWindow().getDecorView(), R.id.vacationBalanceCurrentOverallText) + " " + text(balance.getWindow().getDecorView(), R.id.vacationBalancePreviuslyUnusedText));
        // The absence report is started from the preview's menu; it first shows a dialog asking
        // for the date range.
        shadowOf(preview).clickMenuItem(R.id.vacationAbsenceReport);
        Dialog dates = ShadowDialog.getLatestDialog();
        ((TextView) dates.findViewById(R.id.vacation_absence_report_date_from_button)).setText("2026-11-01");
        ((TextView) dates.findViewById(R.id.vacation_absence_report_date_to_button)).setText("2026-11-30");
        dates.findViewById(R.id.vacation_absence_report_generate_button).performClick();
        VacationAbsenceReportScreen report = SfaTestSupport.next(preview, VacationAbsenceReportScreen.class);
        TableLayout table = report.findViewById(R.id.vacationAbsenceReportTable);
        // Only the table's last row is checked, which the expected values place on 2026-11-03.
        TableRow absence = (TableRow) table.getChildAt(table.getChildCount() - 1);
        assertEquals("2026-11-03 Choroba", ((TextView) absence.getChildAt(0)).getText() + " " + ((TextView) absence.getChildAt(1)).getText());
    }

    @Test
    public void supervisorDeniesAPendingRequestOfHerSubordinate() {
        // The supervisor's first synchronization and her audit of jan come from
        // `SubordinatesTest`, so this list shows jan's requests.
        MainScreen main = SubordinatesTest.firstSynchronizationOnBehalfOfJan();
        SubordinatesTest.auditJan(main);

        // jan's requests; the pending one, of February, is denied with a reason
        VacationRequestScreen list = list(main);
        ListView rows = list.findViewById(R.id.messagesListView);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        View pending = rows.getAdapter().getView(0, null, rows);
        // The row at position 0 is the pending February request.
        assertEquals("2027-02-01 - 2027-02-02", text(pending, R.id.vacationFromToDatesTextView));
        rows.performItemClick(pending, 0, 0);
        VacationRequestPreviewScreen preview = SfaTestSupport.next(list, VacationRequestPreviewScreen.class);
        SfaTestSupport.waitFor(() -> preview.mainLayout.getChildCount() == 6);
        shadowOf(preview).clickMenuItem(R.id.deny_vacation_request);
        Dialog reason = ShadowDialog.getLatestDialog();
        ((Spinner) reason.findViewById(R.id.vacation_reason_spinner)).setSelection(0);
        ((TextView) reason.findViewById(R.id.vacation_reason_text)).setText("termin zajety");
        reason.findViewById(R.id.vacation_reason_ok_btn).performClick();
        assertEquals(true, preview.isFinishing());
        // The journal entry is joined to its request through `UWD_ID_URLOP` and found by the
        // remark typed into the dialog.
        Hashtable<String, String> decision = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select UWD_ID, UWD_ID_EDYTOR, UWD_SLO_STATUS2, UWD_SLO_POWOD, URW_SLO_STATUS from URLOP_WNIOSEK_DZIENNIK"
                        + " join URLOP_WNIOSEK on URW_ID = UWD_ID_URLOP where UWD_UWAGI = 'termin zajety'", null);
        assertEquals("1000001 1 2746 17081 2746", decision.get("uwd_id") + " " + decision.get("uwd_id_edytor") + " "
                + decision.get("uwd_slo_status2") + " " + decision.get("uwd_slo_powod") + " " + decision.get("urw_slo_status"));
    }
}
