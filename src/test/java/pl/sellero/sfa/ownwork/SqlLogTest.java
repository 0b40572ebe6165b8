/*
 * Robolectric test of the SQL log viewer in the main menu, checked after a report run has failed.
 * The test submits two reports in turn from the reports dialog and waits for the report screen's
 * error toast. It then opens the log activity and compares the log text first in full and then
 * with the errors-only checkbox set.
 */
package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.LogViewActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.ReportsDialog;

/** The SQL log of the reports, all of it and its errors only, from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class SqlLogTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    @Test
    public void theLogShowsTheScriptsOfAFailedReportAndItsError() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        // the report "Bledny" (seed of the reports) fails in its script
        main.findViewById(R.id.main_screen_reports_btn).performClick();
        // The reports button opens a dialog, not an activity, so the dialog is taken from
        // ShadowDialog as the latest one and cast.
        ReportsDialog dialog = (ReportsDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.reports_dialog_spinner);
        Button submit = dialog.findViewById(R.id.reports_dialog_submit_button);
        // For each name every spinner entry is compared with equals, the match is selected and the
        // dialog is submitted, so the working report runs before the failing one. A name missing
        // from the adapter would leave the previous selection and submit it again.
        for (String name : new String[] {"Sprzedaz", "Bledny"}) {
            for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
                if (spinner.getAdapter().getItem(i).equals(name)) {
                    spinner.setSelection(i);
                }
            }
            submit.performClick();
        }
        // The report screen is fetched after both submits, and the wait polls the latest toast
        // until it equals the report error text.
        ReportScreen report = SfaTestSupport.next(main, ReportScreen.class);
        SfaTestSupport.waitFor(() -> report.getString(R.string.report_error_message).equals(ShadowToast.getTextOfLatestToast()));

        // The menu item is clicked through the activity's shadow, so no options menu has to be
        // shown on screen.
        shadowOf(main).clickMenuItem(R.id.main_menu_sql_log);
        LogViewActivity log = SfaTestSupport.next(main, LogViewActivity.class);
        TextView text = log.findViewById(R.id.log_text);
        String all = text.getText().toString();
        // The full log must contain both an executed-script entry and the error; the log text is
        // the assertion message, so a failure shows what was logged.
        assertTrue(all, all.contains("Executing:") && all.contains("NO_SUCH_TABLE"));
        // one entry a line
        assertTrue(all, all.split("\n\r").length > 1);
        ((CheckBox) log.findViewById(R.id.show_only_error_checkbox)).setChecked(true);
        // The same TextView is read again after the checkbox changes, so the filter rewrites the
        // shown text in place; only the error remains, without script entries.
        String errors = text.getText().toString();
        assertTrue(errors, errors.contains("NO_SUCH_TABLE") && !errors.contains("Executing:"));
    }
}
