package pl.sellero.sfa.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.DPCFDetailsScreen;
import pl.sellero.sfa.screens.DPCFScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.QuickDPCFAccessDialog;
import pl.sellero.sfa.screens.SalesPlanStartDialog;

/** Job 29: DPCF plans from the main screen's quick access, of a month picked, one opened. */
@RunWith(RobolectricTestRunner.class)
public class DpcfTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    private static ListAdapter loadedPlans(DPCFScreen screen) {
        SfaTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return ((ListView) screen.findViewById(R.id.messagesListView)).getAdapter();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void plansOfAMonthAreListedAndOneIsShown() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        main.findViewById(R.id.main_screen_quick_dpcf_btn).performClick();
        QuickDPCFAccessDialog quick = (QuickDPCFAccessDialog) ShadowDialog.getLatestDialog();
        quick.findViewById(R.id.quickDPCFDialogButtonD).performClick();
        DPCFScreen current = SfaTestSupport.next(main, DPCFScreen.class);
        loadedPlans(current);

        // the month changed to March 2026 with the picker's month buttons
        shadowOf(current).clickMenuItem(R.id.DPCF_plan_change_month);
        SalesPlanStartDialog months = (SalesPlanStartDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        int back = (now.get(Calendar.YEAR) - 2026) * 12 + now.get(Calendar.MONTH) - Calendar.MARCH;
        for (int i = 0; i < back; i++) {
            months.findViewById(R.id.customDatePickerMonthMinus).performClick();
        }
        months.findViewById(R.id.sales_plan_start_dialog_select_button).performClick();
        assertTrue(current.isFinishing());
        DPCFScreen march = SfaTestSupport.next(current, DPCFScreen.class);
        ListAdapter plans = loadedPlans(march);
        ListView list = march.findViewById(R.id.messagesListView);
        // the D plans of March only, by subtype name
        assertEquals(2, plans.getCount());
        View first = plans.getView(0, null, list);
        assertEquals("Sprzedaz ilosciowa", text(first, R.id.salesPlanRowTitleTextView));
        assertEquals("brak, , 100", text(first, R.id.salesPlanRowDateTextView));
        assertEquals("Sprzedaz wartosciowa", text(plans.getView(1, null, list), R.id.salesPlanRowTitleTextView));

        // the plan opens in DPCFDetailsScreen (whose tab widths Robolectric's TabHost, which adds no tab views, can't set)
        list.performItemClick(first, 0, 0);
        Intent details = shadowOf(march).getNextStartedActivity();
        assertEquals(DPCFDetailsScreen.class.getName(), details.getComponent().getClassName());
        assertEquals("16102", details.getStringExtra("dpcf_plan_id"));
        assertEquals(1, details.getIntExtra("dpcf_plan_status", 0));
    }
}
