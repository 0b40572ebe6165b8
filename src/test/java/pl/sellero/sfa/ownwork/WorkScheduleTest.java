package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.WorkScheduleCalendarScreen;
import pl.sellero.sfa.screens.WorkScheduleListScreen;

/** Job 34: the work schedule, from the calendar of months to the route of one day. */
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

    /** The calendar's cell of the day, or null while another month is shown. */
    private static View day(GridView days, String date) {
        for (int i = 7; i < days.getAdapter().getCount(); i++) {
            View cell = days.getAdapter().getView(i, null, days);
            if (date.equals(cell.findViewById(R.id.calendar_day_gridcell).getTag())) {
                return cell;
            }
        }
        return null;
    }

    @Test
    public void theRouteOfADayOpensFromTheCalendar() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        main.findViewById(R.id.main_screen_work_schedule_btn).performClick();
        WorkScheduleCalendarScreen calendar = SfaTestSupport.next(main, WorkScheduleCalendarScreen.class);

        // back (or on) to November 2026, a month at a time
        Calendar now = Calendar.getInstance();
        int months = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) - (2026 * 12 + Calendar.NOVEMBER);
        for (int i = 0; i < Math.abs(months); i++) {
            calendar.findViewById(months > 0 ? R.id.prevMonth : R.id.nextMonth).performClick();
        }
        GridView days = calendar.findViewById(R.id.calendar);
        SfaTestSupport.waitFor(() -> day(days, "2026-11-16") != null);
        View cell = day(days, "2026-11-16");
        // two customers on the route of the 16th
        assertEquals("2 ", ((TextView) cell.findViewById(R.id.num_events_per_day)).getText().toString());
        cell.findViewById(R.id.calendar_day_gridcell).performClick();
        WorkScheduleListScreen route = SfaTestSupport.next(calendar, WorkScheduleListScreen.class);
        ListView customers = route.findViewById(R.id.workScheduleListView);
        SfaTestSupport.waitFor(() -> customers.getAdapter().getCount() == 2);
        assertEquals("Pruszkow, Przemyslowa 5", ((TextView) customers.getAdapter().getView(1, null, customers)
                .findViewById(R.id.workScheduleCityTextView)).getText().toString());

        // the route was planned by no one of his: jan may not edit it
        shadowOf(route).clickMenuItem(R.id.edit_work_schedule_menu);
        assertEquals(route.getString(R.string.work_schedule_not_editable), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(route).getNextStartedActivity());
    }
}
