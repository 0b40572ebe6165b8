/*
 * Tests starting and ending a visit on a customer card, and holds helpers that other visit tests
 * reuse. The helpers open the card from the day's visit list, start a visit and click one of its
 * forms, fake a GPS fix, and read one database row. One test checks the visit row, the GPS rows of
 * its start and end, and that ending sends the visit to the server. The other starts a visit with
 * no fix, where the app wants a reason before it creates the visit. Rows are written after the
 * clicks return, so each check polls with waitFor before it reads.
 */
package pl.sellero.sfa.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.app.AlertDialog;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.LocationManagerReasonDialog;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.screens.VisitTodayScreen;
import pl.sellero.sfa.system.SynchronizationTask;

/** A visit started and ended on the customer card, with the device's location. */
@RunWith(RobolectricTestRunner.class)
public class VisitRunTest {

    /**
     * A registered work day is needed before the visit list opens a card, and it is registered
     * through the screens after the first synchronization.
     */
    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("ewa", "ewa123");
        VisitTodayTest.registerWorkDay();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The visit tab of the first customer of ewa's route, opened from the list of visits. */
    public static CustomerCardScreen openCard() {
        return openCard(SfaTestSupport.loginToMainScreen("ewa", "ewa123"));
    }

    /** The visit tab of the first customer of the route of 2 March 2026, opened from the list of visits of the main screen. */
    public static CustomerCardScreen openCard(MainScreen main) {
        VisitTodayScreen visits = VisitTodayTest.openVisitsOf(main, 2026, 2, 2);
        ListView list = visits.findViewById(R.id.visitsTodayListView);
        // The click uses the list's first child view, which exists because openVisitsOf has
        // already measured and laid the list out.
        list.performItemClick(list.getChildAt(0), 0, 0);
        CustomerCardScreen card = SfaTestSupport.next(visits, CustomerCardScreen.class);
        // The start button shows up once the card has built its visit tab, so callers can click it
        // as soon as this returns.
        SfaTestSupport.waitFor(() -> card.findViewById(R.id.customerVisitStartButton) != null);
        return card;
    }

    /** The visit started on the card and the form at the position of its two forms opened. */
    public static void startAndOpenForm(CustomerCardScreen card, int position) {
        card.findViewById(R.id.customerVisitStartButton).performClick();
        ListView forms = card.findViewById(R.id.customerVisitListView);
        // Polling until both form rows are listed also confirms that the start click has taken
        // effect.
        SfaTestSupport.waitFor(() -> forms.getAdapter().getCount() == 2);
        // Without a window the list has no child views until it is measured and laid out; the
        // 2000-pixel height leaves room for both rows, so getChildAt(position) is not null.
        forms.measure(0, 0);
        forms.layout(0, 0, 480, 2000);
        forms.performItemClick(forms.getChildAt(position), position, position);
    }

    /**
     * Enables the GPS provider and gives it a last known location stamped with the current time;
     * it has to run before the start click for the visit to carry this position.
     */
    public static void locateDeviceAt(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Returns the query's first row with lower-case column keys, as the asserts read them; an
     * empty table means there is no row yet, which the callers poll on.
     */
    static Hashtable<String, String> row(String sql) {
        return SFARuntime.getInstance().getSfaDb().selectRowQuery(sql, null);
    }

    @Test
    public void aVisitStartsAndEndsWithTheLocationOfEachEventAndIsSent() throws Exception {
        locateDeviceAt(52.2297, 21.0122);
        CustomerCardScreen card = openCard();

        card.findViewById(R.id.customerVisitStartButton).performClick();
        // The visit row is written after the click returns, so the test polls for it before
        // reading.
        SfaTestSupport.waitFor(() -> !row("select WIZ_ID from WIZYTA where WIZ_ID_KLIENT = 101").isEmpty());
        Hashtable<String, String> visit = row("select * from WIZYTA where WIZ_ID_KLIENT = 101");
        assertEquals("5000001", visit.get("wiz_id"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), visit.get("wiz_dzien"));
        assertEquals("0", visit.get("wiz_zakonczona"));
        // Type 3 is the GPS row of the start and type 4 that of the end, and both point at the
        // visit by its id; pgs_x holds the latitude given to locateDeviceAt.
        Hashtable<String, String> start = row("select * from POZYCJA_GPS where PGS_ENUM_TYP = 3");
        assertEquals("5000001", start.get("pgs_id_obiekt"));
        assertEquals("52.2297", start.get("pgs_x"));

        card.findViewById(R.id.customerVisitEndButton).performClick();
        // Ending changes wiz_zakonczona from 0 to 1 on the same row rather than adding a visit.
        SfaTestSupport.waitFor(() -> "1".equals(row("select WIZ_ZAKONCZONA from WIZYTA where WIZ_ID = 5000001").get("wiz_zakonczona")));
        assertEquals("5000001", row("select * from POZYCJA_GPS where PGS_ENUM_TYP = 4").get("pgs_id_obiekt"));

        // one visited customer is the configured period: the visit is sent at once
        SynchExchangeScreen exchange = SfaTestSupport.next(card, SynchExchangeScreen.class);
        // The send screen learns from its intent extra which synchronization to run; the default
        // of -1 makes a missing extra fail the check.
        assertEquals(SynchronizationTask.SYNCH_SEND, exchange.getIntent().getIntExtra("synch_type", -1));
        assertEquals(true, SfaTestSupport.awaitSynchronization(exchange));
        // Server rows use upper-case column names, unlike the local rows.
        assertEquals("1", SfaTestSupport.serverRows("WIZYTA").stream().filter(r -> "5000001".equals(r.get("WIZ_ID")))
                .findFirst().orElseThrow().get("WIZ_ZAKONCZONA"));
    }

    /**
     * Robolectric's spinner calls its listener again on each setSelection, where a device doesn't
     * call it for the item already selected; the dialog's listener selects the item it is told of.
     */
    static void selectAsADevice(Spinner spinner) {
        // The dialog's own listener is kept before it is replaced, so the wrapper can forward to
        // it.
        AdapterView.OnItemSelectedListener dialog = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean inside;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // If the forwarded call sets the selection again, the spinner calls back at once;
                // the flag makes that nested call return, so each real selection reaches the
                // dialog once.
                if (!inside) {
                    inside = true;
                    dialog.onItemSelected(parent, view, position, id);
                    inside = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Test
    public void withoutALocationTheVisitStartsOnlyWithAReasonForIt() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is on but has no last known location, so the start finds no fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        CustomerCardScreen card = openCard();
        card.findViewById(R.id.customerVisitStartButton).performClick();
        // the location is mandatory on a visit start: not waiting for it asks for the reason
        AlertDialog question = SfaTestSupport.waitForAlert();
        assertEquals(card.getString(R.string.message_wait_for_location), SfaTestSupport.alertMessage(question));
        // Choosing not to wait leads to the reason dialog, which is shown later from the main
        // looper's queue, so the loop runs tasks until it appears.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        while (!(ShadowDialog.getLatestDialog() instanceof LocationManagerReasonDialog)) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        LocationManagerReasonDialog reasons = (LocationManagerReasonDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = reasons.findViewById(R.id.lm_reason_spinner);
        // Wrapping before idling sends the selection callbacks that idle runs through the guard.
        selectAsADevice(spinner);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, spinner.getCount());

        reasons.findViewById(R.id.lm_reason_ok_button).performClick();
        // Confirming with nothing selected only shows a toast and leaves the dialog open.
        assertEquals(card.getString(R.string.lm_reason_dialog_no_reason_selected), ShadowToast.getTextOfLatestToast());
        // "Inny powod" needs a note
        spinner.setSelection(2);
        reasons.findViewById(R.id.lm_reason_ok_button).performClick();
        assertEquals(card.getString(R.string.lm_reason_dialog_no_text_note), ShadowToast.getTextOfLatestToast());
        // Neither refused confirmation has created the visit.
        assertEquals(true, row("select WIZ_ID from WIZYTA where WIZ_ID_KLIENT = 101").isEmpty());

        ((EditText) reasons.findViewById(R.id.lm_reason_text_note)).setText("brak zasiegu w piwnicy");
        reasons.findViewById(R.id.lm_reason_ok_button).performClick();
        // A reason together with its note closes the dialog and starts the visit, and the start
        // GPS row stores both of them.
        assertEquals(false, reasons.isShowing());
        Hashtable<String, String> resign = row("select * from POZYCJA_GPS where PGS_ENUM_TYP = 3");
        assertEquals("5000001", resign.get("pgs_id_obiekt"));
        assertEquals("5336", resign.get("pgs_slo_powod"));
        assertEquals("brak zasiegu w piwnicy", resign.get("pgs_uwagi"));
        // A visit started this way is still open.
        assertEquals("0", row("select WIZ_ZAKONCZONA from WIZYTA where WIZ_ID = 5000001").get("wiz_zakonczona"));
    }
}
