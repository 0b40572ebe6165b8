package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SimpleFormScreen;
import pl.sellero.sfa.screens.WorkScheduleCalendarScreen;
import pl.sellero.sfa.screens.WorkScheduleEditFormScreen;
import pl.sellero.sfa.screens.WorkScheduleItemEditFormScreen;
import pl.sellero.sfa.screens.WorkScheduleListScreen;

/** The work schedule, from the calendar of months to the route of one day, its edit forms, customers added and its copy. */
@RunWith(RobolectricTestRunner.class)
public class WorkScheduleTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The calendar's cell of the day, or null while no month or another month is shown. */
    private static View day(GridView days, String date) {
        for (int i = 7; days.getAdapter() != null && i < days.getAdapter().getCount(); i++) {
            View cell = days.getAdapter().getView(i, null, days);
            if (date.equals(cell.findViewById(R.id.calendar_day_gridcell).getTag())) {
                return cell;
            }
        }
        return null;
    }

    /** The calendar moved back (or on) to November 2026, a month at a time, and the cell of the day. */
    private static View novemberDay(WorkScheduleCalendarScreen calendar, String date) {
        Calendar now = Calendar.getInstance();
        int months = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) - (2026 * 12 + Calendar.NOVEMBER);
        for (int i = 0; i < Math.abs(months); i++) {
            // as the user, each month pressed once the calendar's loading dialog has closed
            SfaTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            calendar.findViewById(months > 0 ? R.id.prevMonth : R.id.nextMonth).performClick();
        }
        GridView days = calendar.findViewById(R.id.calendar);
        SfaTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && day(days, date) != null);
        return day(days, date);
    }

    private static void click(WorkScheduleCalendarScreen calendar, String date) {
        day(calendar.findViewById(R.id.calendar), date).findViewById(R.id.calendar_day_gridcell).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The empty day's route opened from the calendar, made of the customers ticked at these positions of the list that its add menu opens. */
    public static WorkScheduleListScreen tickedRoute(WorkScheduleCalendarScreen calendar, String date, int... positions) {
        SfaTestSupport.waitFor(() -> day(calendar.findViewById(R.id.calendar), date) != null);
        click(calendar, date);
        WorkScheduleListScreen route = SfaTestSupport.next(calendar, WorkScheduleListScreen.class);
        SfaTestSupport.waitFor(() -> route.getTitle().toString().endsWith("(0)"));
        addTickedCustomers(route, positions.length, positions);
        return route;
    }

    /** The customers ticked at these positions of the list that the route's add menu opens, added to the route, which then shows this many. */
    private static void addTickedCustomers(WorkScheduleListScreen route, int shown, int... positions) {
        shadowOf(route).clickMenuItem(R.id.add_work_schedule_menu);
        ShadowActivity.IntentForResult request = shadowOf(route).peekNextStartedActivityForResult();
        CustomerListActivity choose = SfaTestSupport.next(route, CustomerListActivity.class);
        ListView list = choose.findViewById(R.id.customersListView);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() >= 3);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int position : positions) {
            list.getChildAt(position).performClick();
        }
        shadowOf(choose).clickMenuItem(R.id.confirm_menu);
        shadowOf(route).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        ListView customers = route.findViewById(R.id.workScheduleListView);
        SfaTestSupport.waitFor(() -> customers.getAdapter().getCount() == shown);
    }

    /** jan's calendar of the work schedule, opened from his main screen after his first synchronization. */
    private static WorkScheduleCalendarScreen jansCalendar() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        main.findViewById(R.id.main_screen_work_schedule_btn).performClick();
        return SfaTestSupport.next(main, WorkScheduleCalendarScreen.class);
    }

    /** jan's route of a November day, opened from the calendar of his main screen, which counts its customers. */
    private static WorkScheduleListScreen jansRouteOf(String date, int count) {
        WorkScheduleCalendarScreen calendar = jansCalendar();
        View cell = novemberDay(calendar, date);
        assertEquals(count + " ", ((TextView) cell.findViewById(R.id.num_events_per_day)).getText().toString());
        cell.findViewById(R.id.calendar_day_gridcell).performClick();
        WorkScheduleListScreen route = SfaTestSupport.next(calendar, WorkScheduleListScreen.class);
        ListView customers = route.findViewById(R.id.workScheduleListView);
        SfaTestSupport.waitFor(() -> customers.getAdapter().getCount() == count);
        return route;
    }

    /** Back on the changed form and yes to saving it. */
    private static void save(SimpleFormScreen form) {
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void theRouteOfADayOpensFromTheCalendar() {
        // two customers on the route of the 16th
        WorkScheduleListScreen route = jansRouteOf("2026-11-16", 2);
        ListView customers = route.findViewById(R.id.workScheduleListView);
        assertEquals("Pruszkow, Przemyslowa 5", ((TextView) customers.getAdapter().getView(1, null, customers)
                .findViewById(R.id.workScheduleCityTextView)).getText().toString());

        // the route was planned by no one of his: jan may not edit it
        shadowOf(route).clickMenuItem(R.id.edit_work_schedule_menu);
        assertEquals(route.getString(R.string.work_schedule_not_editable), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(route).getNextStartedActivity());
    }

    @Test
    public void jansOwnRouteIsEditedAndCopiedToAnotherDay() {
        WorkScheduleListScreen route = jansRouteOf("2026-11-23", 3);
        ListView customers = route.findViewById(R.id.workScheduleListView);
        SfaDatabase db = SFARuntime.getInstance().getSfaDb();

        // his own route: its name is mandatory, then name and description saved and queued
        shadowOf(route).clickMenuItem(R.id.edit_work_schedule_menu);
        WorkScheduleEditFormScreen edit = SfaTestSupport.next(route, WorkScheduleEditFormScreen.class);
        SfaTestSupport.waitFor(() -> ExpensesTest.fields(edit.mainLayout, EditText.class, new ArrayList<>()).size() == 2);
        List<EditText> texts = ExpensesTest.fields(edit.mainLayout, EditText.class, new ArrayList<>());
        texts.get(0).setText("");
        save(edit);
        assertEquals(edit.getString(R.string.message_mandatory_field_empty).replace("[FIELD]",
                edit.getString(R.string.work_schedule_name_field_label)), SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        texts.get(0).setText("Trasa Pruszkow");
        texts.get(1).setText("Trzy sklepy");
        save(edit);
        SfaTestSupport.waitFor(edit::isFinishing);
        assertEquals("Trasa Pruszkow|Trzy sklepy|2026-11-23|3", db.selectRowQuery(
                "select TRN_NAZWA || '|' || TRN_OPIS || '|' || TRN_DATA || '|' || TRN_ILE_KLIENT as r from TRASA_NAZWA where TRN_ID = 37001", null).get("r"));
        assertEquals(1, db.selectCountQuery("scn_upload", "table_name = 'TRASA_NAZWA' and type = 'upload_update'"));

        // the first customer of the route: his order and the purpose of the visit
        customers.performItemClick(customers.getAdapter().getView(0, null, customers), 0, 0);
        WorkScheduleItemEditFormScreen item = SfaTestSupport.next(route, WorkScheduleItemEditFormScreen.class);
        SfaTestSupport.waitFor(() -> ExpensesTest.fields(item.mainLayout, EditText.class, new ArrayList<>()).size() == 1);
        ExpensesTest.fields(item.mainLayout, EditText.class, new ArrayList<>()).get(0).setText("7");
        ExpensesTest.fields(item.mainLayout, Spinner.class, new ArrayList<>()).get(0).setSelection(1);
        save(item);
        SfaTestSupport.waitFor(item::isFinishing);
        assertEquals("7 37012", db.selectRowQuery(
                "select TRA_NUM3 || ' ' || TRA_SORT as r from TRASA where TRA_ID_TRASA = 37001 and TRA_ID_KLIENT = 101", null).get("r"));

        // copied: not onto itself, not onto anna's route of the 25th, onto the empty 24th as a new route
        shadowOf(route).clickMenuItem(R.id.copy_work_schedule_menu);
        WorkScheduleCalendarScreen copy = SfaTestSupport.next(route, WorkScheduleCalendarScreen.class);
        novemberDay(copy, "2026-11-23");
        click(copy, "2026-11-23");
        assertEquals(copy.getString(R.string.work_schedule_copy_mirroring_alert), ShadowToast.getTextOfLatestToast());
        click(copy, "2026-11-25");
        AlertDialog overwrite = SfaTestSupport.waitForAlert();
        assertEquals(copy.getString(R.string.work_schedule_copy_exist_warning), SfaTestSupport.alertMessage(overwrite));
        overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(() -> copy.getString(R.string.work_schedule_copy_error_blocked).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, db.selectCountQuery("TRASA", "TRA_ID_TRASA = 37002"));
        click(copy, "2026-11-24");
        SfaTestSupport.waitFor(copy::isFinishing);
        assertEquals(copy.getString(R.string.message_work_schedule_copy_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("2000001", db.selectRowQuery("select TRN_ID from TRASA_NAZWA where TRN_ID_REP = 2 and TRN_DATA = '2026-11-24'"
                + " and TRN_NUM1 = 2", null).get("trn_id"));
        assertEquals(3, db.selectCountQuery("TRASA", "TRA_ID_TRASA = 2000001 and TRA_NUM1 = 2"));
        assertEquals("7", db.selectRowQuery("select TRA_NUM3 from TRASA where TRA_ID_TRASA = 2000001 and TRA_ID_KLIENT = 101", null).get("tra_num3"));
        assertEquals("2000001", db.selectRowQuery("select ZAK_MIN from ZAKRES where ZAK_ID_REP = 2 and ZAK_TABELA = 10", null).get("zak_min"));
        assertEquals(4, db.selectCountQuery("scn_upload", "table_name = 'TRASA' and type = 'upload_insert'"
                + " or table_name = 'TRASA_NAZWA' and type = 'upload_insert'"));
    }

    @Test
    public void customersTickedOnTheListMakeTheRouteOfAnEmptyDay() {
        WorkScheduleCalendarScreen calendar = jansCalendar();

        // anna planned the 25th for him: nothing may be added to it
        novemberDay(calendar, "2026-11-25").findViewById(R.id.calendar_day_gridcell).performClick();
        WorkScheduleListScreen planned = SfaTestSupport.next(calendar, WorkScheduleListScreen.class);
        ListView plannedCustomers = planned.findViewById(R.id.workScheduleListView);
        SfaTestSupport.waitFor(() -> plannedCustomers.getAdapter().getCount() == 1);
        shadowOf(planned).clickMenuItem(R.id.add_work_schedule_menu);
        assertEquals(planned.getString(R.string.work_schedule_not_editable), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(planned).getNextStartedActivity());

        // the empty 26th: two customers ticked on the list make its route
        calendar.onStop();
        tickedRoute(calendar, "2026-11-26", 0, 2);
        SfaDatabase db = SFARuntime.getInstance().getSfaDb();
        assertEquals("2000001", db.selectRowQuery("select TRN_ID from TRASA_NAZWA where TRN_ID_REP = 2 and TRN_DATA = '2026-11-26'"
                + " and TRN_NUM1 = 2", null).get("trn_id"));
        assertEquals(2, db.selectCountQuery("TRASA", "TRA_ID_TRASA = 2000001 and TRA_NUM1 = 2"));
        assertEquals(2, db.selectCountQuery("scn_upload", "table_name = 'TRASA' and type = 'upload_insert'"));
    }

    @Test
    public void customersAddedTwiceToTheRouteOfADayAreCountedAndQueuedOnce() {
        WorkScheduleCalendarScreen calendar = jansCalendar();
        novemberDay(calendar, "2026-11-26");

        // two customers make the route of the empty 26th, which counts them
        WorkScheduleListScreen route = tickedRoute(calendar, "2026-11-26", 0, 2);
        SfaDatabase db = SFARuntime.getInstance().getSfaDb();
        String count = "select TRN_ILE_KLIENT from TRASA_NAZWA where TRN_ID = 2000001";
        assertEquals("2", db.selectRowQuery(count, null).get("trn_ile_klient"));

        // a third one added to it on the same screen: only he is inserted and queued
        addTickedCustomers(route, 3, 1);
        assertEquals("3", db.selectRowQuery(count, null).get("trn_ile_klient"));
        assertEquals(3, db.selectCountQuery("scn_upload", "table_name = 'TRASA' and type = 'upload_insert'"));
    }
}
