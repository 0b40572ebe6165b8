/*
 * Opens reports from the main screen's reports dialog and checks four things: what ReportScreen
 * loads into its WebView, the chart that ReportGraph shows, the spreadsheet export, and the error
 * paths. setUp synchronizes and logs in before each test and keeps the main screen in a field.
 * openReport uses that field to click the reports button, then drives the dialog's single spinner
 * twice, first for the group and then for the report. shownHtml returns only once the WebView has
 * been loaded, and the chart tests call it before they look for the chart screen.
 */
package pl.sellero.sfa.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.ReportGraph;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.ReportsDialog;

/** Reports chosen in ReportsDialog from the main screen, shown as HTML with their charts, exported to a spreadsheet. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * The main screen of the logged-in session, set anew in each setUp.
     */
    private MainScreen main;

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
        main = SfaTestSupport.loginToMainScreen("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The group and then the report picked by name in the two steps of ReportsDialog. */
    private ReportScreen openReport(String group, String report) {
        main.findViewById(R.id.main_screen_reports_btn).performClick();
        // The dialog opened by the reports button, read as the latest dialog shown.
        ReportsDialog dialog = (ReportsDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.reports_dialog_spinner);
        Button submit = dialog.findViewById(R.id.reports_dialog_submit_button);
        // The same spinner serves both steps. After the first submit it is expected to list the
        // group's reports, so the second select looks for the report among them.
        select(spinner, group);
        submit.performClick();
        select(spinner, report);
        submit.performClick();
        return SfaTestSupport.next(main, ReportScreen.class);
    }

    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Items are compared with equals, so only an item equal to the name string matches. No
            // match throws an AssertionError naming it rather than leaving the first item
            // selected.
            if (spinner.getAdapter().getItem(i).equals(name)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String shownHtml(ReportScreen screen) {
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.reportWebView));
        // Waits until the screen has called loadDataWithBaseURL on the WebView, then returns the
        // data of that last call, which is the HTML without its base URL.
        SfaTestSupport.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        return web.getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void customersReportIsShownAndExportedToASpreadsheet() throws Exception {
        ReportScreen screen = openReport("Sprzedaz", "Klienci");
        String html = shownHtml(screen);
        assertTrue(html, html.contains("<tr><td>Sklep Pod Lipami</td><td>Warszawa</td></tr>"));
        assertTrue(html, html.contains("<tr><td>Hurtownia Mazowsze</td><td>Pruszkow</td></tr>"));
        // the report's chart opens by itself, with the values of its data table
        ReportGraph graph = SfaTestSupport.next(screen, ReportGraph.class);
        BarDataSet bars = (BarDataSet) ((BarChart) graph.findViewById(R.id.bar_chart_graph)).getData().getDataSets().get(0);
        assertEquals("Klienci", bars.getLabel());
        // The y values of the first data set's entries, in entry order.
        assertEquals(List.of(1f, 2f, 3f), bars.getEntries().stream().map(Entry::getY).collect(Collectors.toList()));

        shadowOf(screen).clickMenuItem(R.id.export_report_item);
        AlertDialog saved = SfaTestSupport.waitForAlert();
        // The export confirms with an alert whose message names the folder under external storage.
        assertTrue(SfaTestSupport.alertMessage(saved).startsWith("Report saved to SFA/reports/"));
        // Only names ending in .xls are listed, and exactly one is expected.
        File[] files = new File(Environment.getExternalStorageDirectory(), "SFA/reports").listFiles((d, n) -> n.endsWith(".xls"));
        assertEquals(1, files.length);
        // named after the report chosen in the dialog
        assertTrue(files[0].getName(), files[0].getName().startsWith("Klienci "));
        List<String> cells = new ArrayList<>();
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(files[0]))) {
            // POI's getStringCellValue throws for numeric cells, so every cell of the first sheet
            // is expected to hold text.
            for (Row row : book.getSheetAt(0)) {
                for (Cell cell : row) {
                    cells.add(cell.getStringCellValue());
                }
            }
        }
        // containsAll checks only that the values are present, not the order of the cells.
        assertTrue(cells.toString(), cells.containsAll(List.of("Klient", "Sklep Pod Lipami", "Delikatesy Centrum", "Pruszkow")));
    }

    @Test
    public void eachBarOfTheChartStandsAboveItsOwnLabel() throws ReflectiveOperationException {
        ReportScreen screen = openReport("Sprzedaz", "Klienci");
        shownHtml(screen);
        ReportGraph graph = SfaTestSupport.next(screen, ReportGraph.class);
        BarChart chart = graph.findViewById(R.id.bar_chart_graph);
        // the x axis' labels, as the chart's stand-in keeps them
        Field formatter = AxisBase.class.getDeclaredField("valueFormatter");
        formatter.setAccessible(true);
        IAxisValueFormatter axis = (IAxisValueFormatter) formatter.get(chart.getXAxis());
        // the total's row comes first in the data table, the customers' bars still carry their names
        List<String> labels = new ArrayList<>();
        for (Entry bar : ((BarDataSet) chart.getData().getDataSets().get(0)).getEntries()) {
            // Each bar's label is what the axis formatter returns for that bar's x value.
            labels.add(axis.getFormattedValue(bar.getX(), chart.getXAxis()));
        }
        assertEquals(List.of("Sklep Pod Lipami", "Delikatesy Centrum", "Hurtownia Mazowsze"), labels);
        // The total is the first entry of the second data set, and its x value maps to a label of
        // its own.
        Entry total = ((BarDataSet) chart.getData().getDataSets().get(1)).getEntries().get(0);
        assertEquals("Razem", axis.getFormattedValue(total.getX(), chart.getXAxis()));
    }

    @Test
    public void rangeIsCheckedAndAFailingScriptIsReported() {
        ReportScreen screen = openReport("Sprzedaz", "Okres");
        AlertDialog range = SfaTestSupport.waitForAlert();
        DatePicker from = range.findViewById(R.id.reportRangeFromDatePicker);
        DatePicker to = range.findViewById(R.id.reportRangeToDatePicker);
        // DatePicker months are zero-based, so month 2 is the third month, as the 03 in the
        // expected HTML shows.
        from.updateDate(2026, 2, 10);
        to.updateDate(2026, 2, 9);
        // An end before the start is refused with a toast, and the range dialog stays open for
        // another try.
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(screen.getString(R.string.start_date_greater_than_end_date_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(range.isShowing());
        // Once the end is after the start, the same button accepts the range and the report is
        // loaded with both dates.
        to.updateDate(2026, 2, 31);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shownHtml(screen).contains("<p>2026-03-10 - 2026-03-31</p>"));

        ReportScreen failing = openReport("Sprzedaz", "Bledny");
        // The failing report is recognised by its error toast, and its WebView was never loaded,
        // so the last load is null.
        SfaTestSupport.waitFor(() -> failing.getString(R.string.report_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf((WebView) failing.findViewById(R.id.reportWebView)).getLastLoadDataWithBaseURL());
    }
}
