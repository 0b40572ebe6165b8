package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.sales.ShadowAbsSpinnerOnDevice;
import pl.sellero.sfa.screens.MonitoringScreen;

/** Job 21: the monitoring product grid of a visit; a row with a price and no mandatory facings is refused on saving. */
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

    @Test
    public void aRowWithoutItsMandatoryFieldIsRefusedOnSaving() {
        VisitRunTest.locateDeviceAt(52.2297, 21.0122);
        CustomerCardScreen card = VisitRunTest.openCard();
        card.findViewById(R.id.customerVisitStartButton).performClick();
        ListView forms = card.findViewById(R.id.customerVisitListView);
        SfaTestSupport.waitFor(() -> forms.getAdapter().getCount() == 2);
        // the monitoring form stands in the second section of forms
        card.findViewById(R.id.customerVisitFilterButton).performClick();
        AlertDialog sections = SfaTestSupport.waitForAlert();
        sections.getListView().performItemClick(null, 1, 1);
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
        SfaTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1);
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
}
