/*
 * Tests the DPCF plan screens under Robolectric, with `ShadowTabHostWithTabs` in place of the tab
 * host's shadow. The month is changed through `SalesPlanStartDialog`, which finishes the current
 * `DPCFScreen` and starts a new one. The test builds that new screen itself through an
 * `ActivityController`, so it can stop and restart the screen around each details screen.
 * `loadedPlans` waits for loading before any adapter is read. `rows` and `label` turn the details
 * tables into strings such as a label cell and a value cell joined by `=`, so one assertion
 * compares a whole table against an expected list.
 */
package pl.sellero.sfa.plans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.DPCFDetailsScreen;
import pl.sellero.sfa.screens.DPCFScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.QuickDPCFAccessDialog;
import pl.sellero.sfa.screens.SalesPlanStartDialog;

/** DPCF plans from the main screen's quick access, of a month picked, two opened with their tabs, and the P tab's plan. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTabHostWithTabs.class)
public class DpcfTest {

    @Before
    public void setUp() throws Exception {
        // Paired with `SfaTestSupport.stop()` in `tearDown`, so each test runs between one start
        // and one stop.
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    private static ListAdapter loadedPlans(DPCFScreen screen) {
        // Assumes a dialog has already been shown, since `getLatestDialog` is read on every poll;
        // the adapter is read only after that dialog has closed.
        SfaTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return ((ListView) screen.findViewById(R.id.messagesListView)).getAdapter();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The texts of each row of the layout, a row's cells joined by "=". */
    private static List<String> rows(ViewGroup layout) {
        List<String> rows = new ArrayList<>();
        // Each child must be a `ViewGroup` whose children are `TextView`s, or the casts throw. A
        // row holding one empty `TextView` becomes `""`, and a two-cell row with texts `A` and `B`
        // becomes `A=B`.
        for (int i = 0; i < layout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) layout.getChildAt(i);
            // The first cell starts the string, so a row with no children fails here with
            // `NullPointerException`.
            StringBuilder cells = new StringBuilder(((TextView) row.getChildAt(0)).getText());
            for (int j = 1; j < row.getChildCount(); j++) {
                cells.append('=').append(((TextView) row.getChildAt(j)).getText());
            }
            rows.add(cells.toString());
        }
        return rows;
    }

    @Test
    public void plansOfAMonthAreListedAndTwoAreShown() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        // Opens `QuickDPCFAccessDialog`, which is read as the latest dialog; its D button then
        // starts `DPCFScreen` from the main screen.
        main.findViewById(R.id.main_screen_quick_dpcf_btn).performClick();
        QuickDPCFAccessDialog quick = (QuickDPCFAccessDialog) ShadowDialog.getLatestDialog();
        quick.findViewById(R.id.quickDPCFDialogButtonD).performClick();
        DPCFScreen current = SfaTestSupport.next(main, DPCFScreen.class);
        loadedPlans(current);

        // the month changed to March 2026 with the picker's month buttons
        shadowOf(current).clickMenuItem(R.id.DPCF_plan_change_month);
        SalesPlanStartDialog months = (SalesPlanStartDialog) ShadowDialog.getLatestDialog();
        Calendar now = Calendar.getInstance();
        // Counts how many months lie between now and March 2026, with `Calendar.MONTH` counted
        // from zero. For May 2027 that is (2027 - 2026) * 12 + 4 - 2 = 14 presses of month-minus;
        // a date before March 2026 gives a negative count, and the loop then does not run.
        int back = (now.get(Calendar.YEAR) - 2026) * 12 + now.get(Calendar.MONTH) - Calendar.MARCH;
        for (int i = 0; i < back; i++) {
            months.findViewById(R.id.customDatePickerMonthMinus).performClick();
        }
        months.findViewById(R.id.sales_plan_start_dialog_select_button).performClick();
        // Selecting a month finishes the current list rather than reloading it in place.
        assertTrue(current.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so the intent for March has been started; that intent is then
        // built into a fully set-up screen whose lifecycle the test controls.
        ActivityController<DPCFScreen> marchScreen = Robolectric.buildActivity(DPCFScreen.class, shadowOf(current).getNextStartedActivity()).setup();
        DPCFScreen march = marchScreen.get();
        ListAdapter plans = loadedPlans(march);
        ListView list = march.findViewById(R.id.messagesListView);
        // the D plans of March only, by subtype name
        assertEquals(3, plans.getCount());
        View first = plans.getView(0, null, list);
        assertEquals("Sprzedaz ilosciowa", text(first, R.id.salesPlanRowTitleTextView));
        // The row's date text view holds the subjects and the value, joined by commas.
        assertEquals("brak, ALFA, 100", text(first, R.id.salesPlanRowDateTextView));
        // by subtype, then subjects: the plan with subjects is second
        View withSubjects = plans.getView(1, null, list);
        assertEquals("Sprzedaz ilosciowa", text(withSubjects, R.id.salesPlanRowTitleTextView));
        assertEquals("brak, ALFA, BETA, 300", text(withSubjects, R.id.salesPlanRowDateTextView));
        assertEquals("Sprzedaz wartosciowa", text(plans.getView(2, null, list), R.id.salesPlanRowTitleTextView));

        // it opens in DPCFDetailsScreen: its data by the columns of PLAN_DEF, then its subjects
        DPCFDetailsScreen details = open(marchScreen, list, withSubjects, 1);
        TabHost tabs = details.findViewById(android.R.id.tabhost);
        assertEquals(4, tabs.getTabWidget().getChildCount());
        ViewGroup basic = details.findViewById(R.id.DPCF_basic_data_table);
        // The basic-data table fills after a delay, so the test waits for all 16 rows before
        // reading them.
        SfaTestSupport.waitFor(() -> basic.getChildCount() == 16);
        String none = details.getString(R.string.dpcf_basic_data_no_value_label);
        assertEquals(List.of(label(details, R.string.dpcf_basic_data_type_label) + "Dystrybucja",
                label(details, R.string.dpcf_basic_data_subtype_label) + "Sprzedaz ilosciowa",
                label(details, R.string.dpcf_basic_data_plan_type_label) + "Miesieczny",
                label(details, R.string.dpcf_basic_data_creator_label) + "Kowalska Anna",
                label(details, R.string.dpcf_basic_data_employee_label) + "Nowak Jan",
                label(details, R.string.dpcf_basic_data_start_label) + "2026-03-01",
                label(details, R.string.dpcf_basic_data_end_label) + "2026-03-31",
                label(details, R.string.dpcf_basic_data_value_type_label) + details.getString(R.string.sales_plan_details_value_label),
                label(details, R.string.dpcf_basic_data_plan_value_label) + "300",
                label(details, R.string.dpcf_basic_data_refresh_time) + none,
                label(details, R.string.dpcf_basic_data_exec_value) + none,
                label(details, R.string.dpcf_basic_data_exec_percent) + none,
                label(details, R.string.dpcf_basic_data_plan_number_a_label) + "10",
                label(details, R.string.dpcf_basic_data_plan_number_b_label) + "5",
                label(details, R.string.dpcf_basic_data_notice_label) + "Alfa i Beta",
                label(details, R.string.dpcf_basic_data_status_label) + "Zatwierdzony"), rows(basic));

        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup subjects = details.findViewById(R.id.dpcf_subject_main_layout);
        // Each label cell reads the string plus `:`, and `rows` adds the `=` between cells.
        String item = details.getString(R.string.dpcf_basic_data_item_label) + ":=";
        String type = details.getString(R.string.dpcf_basic_data_item_type_label) + ":=";
        String description = details.getString(R.string.dpcf_basic_data_item_description_label) + ":=";
        assertEquals(List.of(item + "ALFA", type + details.getString(R.string.sales_plan_details_producer_label), description + "Producent Alfa", "",
                item + "BETA", type + details.getString(R.string.sales_plan_details_brand_label), description + "Marka Beta", ""), rows(subjects));

        // back to the list, the first plan, one without subjects (its subject a producer), opens with no subjects tab
        details.finish();
        // After the details screen finishes, the list is restarted and resumed, and `loadedPlans`
        // waits for it to reload.
        marchScreen.restart().resume();
        plans = loadedPlans(march);
        DPCFDetailsScreen plan = open(marchScreen, list, plans.getView(0, null, list), 0);
        assertEquals(3, ((TabHost) plan.findViewById(android.R.id.tabhost)).getTabWidget().getChildCount());
        ViewGroup data = plan.findViewById(R.id.DPCF_basic_data_table);
        // Without a subjects tab, the item type, item and description rows join the basic data, so
        // the table grows from 16 to 19 rows.
        SfaTestSupport.waitFor(() -> data.getChildCount() == 19);
        assertEquals(List.of(label(plan, R.string.dpcf_basic_data_type_label) + "Dystrybucja",
                label(plan, R.string.dpcf_basic_data_subtype_label) + "Sprzedaz ilosciowa",
                label(plan, R.string.dpcf_basic_data_plan_type_label) + "Miesieczny",
                label(plan, R.string.dpcf_basic_data_creator_label) + "Kowalska Anna",
                label(plan, R.string.dpcf_basic_data_employee_label) + "Nowak Jan",
                label(plan, R.string.dpcf_basic_data_start_label) + "2026-03-01",
                label(plan, R.string.dpcf_basic_data_end_label) + "2026-03-31",
                label(plan, R.string.dpcf_basic_data_item_type_label) + plan.getString(R.string.sales_plan_details_producer_label),
                label(plan, R.string.dpcf_basic_data_item_label) + "ALFA",
                label(plan, R.string.dpcf_basic_data_item_description_label) + "Producent Alfa",
                label(plan, R.string.dpcf_basic_data_value_type_label) + plan.getString(R.string.sales_plan_details_value_label),
                label(plan, R.string.dpcf_basic_data_plan_value_label) + "100",
                label(plan, R.string.dpcf_basic_data_refresh_time) + none,
                label(plan, R.string.dpcf_basic_data_exec_value) + none,
                label(plan, R.string.dpcf_basic_data_exec_percent) + none,
                label(plan, R.string.dpcf_basic_data_plan_number_a_label) + "0",
                label(plan, R.string.dpcf_basic_data_plan_number_b_label) + "0",
                label(plan, R.string.dpcf_basic_data_notice_label) + "",
                label(plan, R.string.dpcf_basic_data_status_label) + "Zatwierdzony"), rows(data));

        // back to the list, its P tab: the P plan of March opens with its type named
        plan.finish();
        marchScreen.restart().resume();
        loadedPlans(march);
        ((TabHost) march.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        plans = loadedPlans(march);
        list = march.findViewById(R.id.messagesListView);
        // The P tab lists exactly one plan for March.
        assertEquals(1, plans.getCount());
        View p = plans.getView(0, null, list);
        assertEquals("brak, ALFA, 40", text(p, R.id.salesPlanRowDateTextView));
        DPCFDetailsScreen planP = open(marchScreen, list, p, 0);
        ViewGroup dataP = planP.findViewById(R.id.DPCF_basic_data_table);
        SfaTestSupport.waitFor(() -> dataP.getChildCount() == 19);
        // Only the first row is checked; it names the P plan's type.
        assertEquals(label(planP, R.string.dpcf_basic_data_type_label) + "Promocja", rows(dataP).get(0));
    }

    /** The plan's row tapped: its details open, the list stopped behind them. */
    private static DPCFDetailsScreen open(ActivityController<DPCFScreen> screen, ListView list, View row, int position) {
        // The position is also passed as the item id.
        list.performItemClick(row, position, position);
        DPCFDetailsScreen details = SfaTestSupport.next(screen.get(), DPCFDetailsScreen.class);
        // The list is paused and stopped so that the later `restart().resume()` starts from a
        // stopped activity, as when another screen covers it.
        screen.pause().stop();
        return details;
    }

    private static String label(DPCFDetailsScreen screen, int id) {
        // Adds the `=` that `rows` puts between a label cell and its value cell, so the expected
        // strings match its output.
        return screen.getString(id) + "=";
    }
}
