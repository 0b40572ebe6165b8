package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.sales.ShadowAbsSpinnerOnDevice;
import pl.sellero.sfa.screens.MonitoringScreen;
import pl.sellero.sfa.screens.ReportScreen;

/**
 * The monitoring product grid of a visit; a row with a price and no mandatory facings is refused on saving,
 * a shelf's row with a chosen reason passes, and a grid that passes its form check (ReportScreen in form mode) is saved.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAbsSpinnerOnDevice.class)
public class MonitoringTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("ewa", "ewa123");
        VisitTodayTest.registerWorkDay();
    }

    @After
    public void tearDown() throws Exception {
        ShadowAbsSpinnerOnDevice.quiet = false;
        SfaTestSupport.stop();
    }

    /** Types the values into the fields of the product's row of the grid. */
    static void enter(RecyclerView grid, int row, String... values) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        List<EditText> fields = new ArrayList<>();
        NewFormTest.fields(holder.itemView, fields);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
    }

    /** The visit's monitoring form. */
    static MonitoringScreen openMonitoring() {
        return openMonitoring(1, 2);
    }

    /** The only form of the visit's section, opened from the customer card's form list as the app opens it. */
    static MonitoringScreen openMonitoring(int section, int rows) {
        VisitRunTest.locateDeviceAt(52.2297, 21.0122);
        CustomerCardScreen card = VisitRunTest.openCard();
        card.findViewById(R.id.customerVisitStartButton).performClick();
        ListView forms = card.findViewById(R.id.customerVisitListView);
        SfaTestSupport.waitFor(() -> forms.getAdapter().getCount() == 2);
        // the form stands in the given section of forms
        card.findViewById(R.id.customerVisitFilterButton).performClick();
        AlertDialog sections = SfaTestSupport.waitForAlert();
        sections.getListView().performItemClick(null, section, section);
        SfaTestSupport.waitFor(() -> forms.getAdapter().getCount() == 1);
        forms.measure(0, 0);
        forms.layout(0, 0, 480, 2000);
        forms.performItemClick(forms.getChildAt(0), 0, 0);

        SfaTestSupport.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals(MonitoringScreen.class.getName(), intent.getComponent().getClassName());
        ShadowAbsSpinnerOnDevice.quiet = true;
        MonitoringScreen screen = Robolectric.buildActivity(MonitoringScreen.class, intent).setup().get();
        SfaTestSupport.waitFor(() -> screen.findViewById(R.id.recycler) != null);
        RecyclerView grid = screen.findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= rows);
        return screen;
    }

    /** On the laid-out grid, the product's value cells stand side by side at the height of its name. */
    private static void assertValuesBesideTheName(MonitoringScreen screen, int row) {
        RecyclerView names = screen.findViewById(R.id.fixed_column_list);
        RecyclerView grid = screen.findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> grid.findViewHolderForAdapterPosition(row) != null && names.findViewHolderForAdapterPosition(row) != null);
        View name = names.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.static_monitoring_row_textview);
        ViewGroup cells = grid.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.monitoringRowFormLayout);
        int[] nameAt = new int[2];
        int[] first = new int[2];
        int[] second = new int[2];
        name.getLocationOnScreen(nameAt);
        cells.getChildAt(0).getLocationOnScreen(first);
        cells.getChildAt(1).getLocationOnScreen(second);
        assertEquals(nameAt[1], first[1]);
        assertEquals(first[1], second[1]);
        assertTrue(second[0] > first[0]);
    }

    @Test
    public void aRowWithoutItsMandatoryFieldIsRefusedOnSaving() {
        MonitoringScreen screen = openMonitoring();
        RecyclerView grid = screen.findViewById(R.id.recycler);
        assertValuesBesideTheName(screen, 1);
        enter(grid, 0, "4", "250");
        enter(grid, 1, "2");
        // a price without the mandatory facings is refused
        enter(grid, 2, "", "199");
        screen.onBackPressed();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog refused = SfaTestSupport.waitForAlert();
        assertEquals(screen.getString(R.string.message_mandatory_field_empty).replace("[FIELD]", "Facingi"),
                SfaTestSupport.alertMessage(refused));
    }

    @Test
    public void aShelfRowWithAChosenReasonPassesTheShelfCheck() {
        // the shelf form stands in the last section; its shelf holds the water
        MonitoringScreen screen = openMonitoring(4, 1);
        enter(screen.findViewById(R.id.recycler), 0, "2");
        screen.onBackPressed();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the reason passes: saving goes on to the form check
        SfaTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertEquals(ReportScreen.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void theGridIsSavedAfterItsFormCheck() {
        MonitoringScreen screen = openMonitoring();
        RecyclerView grid = screen.findViewById(R.id.recycler);
        enter(grid, 0, "4", "250");
        enter(grid, 1, "2");
        screen.onBackPressed();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the form check of the seed (ReportScreen in form mode) runs first and hands its result back to the grid
        SfaTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ReportScreen.class.getName(), check.intent.getComponent().getClassName());
        ReportScreen report = Robolectric.buildActivity(ReportScreen.class, check.intent).setup().get();
        SfaTestSupport.waitFor(report::isFinishing);
        shadowOf(screen).receiveResult(check.intent, shadowOf(report).getResultCode(), shadowOf(report).getResultIntent());
        String saved = "select group_concat(PIM_TXT, '') as TXT from PRODINFO_MERCH where PIM_ID_UIN = 22001 order by PIM_NR";
        SfaTestSupport.waitFor(() -> !VisitRunTest.row("select PIM_NR from PRODINFO_MERCH where PIM_ID_UIN = 22001").isEmpty());
        // the check's warning was shown before the grid was saved all the same
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && !(d instanceof ProgressDialog) && "Sprawdz ceny u: Sklep Pod Lipami".equals(SfaTestSupport.alertMessage((AlertDialog) d))));
        // two products' rows (the product id in 6 digits, then 3 digits of facings and 5 of price)
        String text = VisitRunTest.row(saved).get("txt");
        assertEquals(28, text.length());
        assertEquals("001001" + "004" + "00250", text.substring(0, 14));
        assertEquals("002" + "00000", text.substring(20));
    }
}
