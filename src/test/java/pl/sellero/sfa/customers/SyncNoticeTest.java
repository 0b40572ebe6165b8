/*
 * Robolectric test of the notice shown after a scheduled synchronization. Another device's upload
 * is queued first, then the scheduled-sync flag is set in shared preferences and the schedule
 * check is run. After the prompt is confirmed and the exchange ends, the exchange screen shows a
 * notice that counts the rep's new customers, and the screen finishes only once the notice is
 * dismissed. added builds the uploaded rows.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.SynchronizationTest;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SyncNoticeDlg;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.system.SynchronizationSchedule;

/** After a scheduled synchronization, the notice of what it brought (new customers of the rep). */
@RunWith(RobolectricTestRunner.class)
public class SyncNoticeTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** What a synchronization sends for a customer added for the rep: its KLIENT and R1KLI_REP rows. */
    static String added(int id, String name, int rep) {
        // Returns two comma-joined JSON objects without enclosing brackets, so callers join
        // several with commas; for example, added(33010, "Kiosk Nowy Swiat", 2) yields KLI_ID
        // "33010" and R1KR_ID_REP "2". The name is inserted unescaped, so it must not contain a
        // double quote.
        return "{\"table\":\"KLIENT\",\"type\":\"upload_insert\",\"fields_data\":[{\"KLI_ID\":[\"" + id + "\"]},{\"KLI_NAZWA\":[\"" + name
                + "\"]},{\"KLI_MIEJSCOWOSC\":[\"Warszawa\"]},{\"KLI_SLO_TYP\":[\"101\"]},{\"KLI_ID_REJON\":[\"1\"]},{\"KLI_IS_DELETED\":[\"0\"]}]},"
                + "{\"table\":\"R1KLI_REP\",\"type\":\"upload_insert\",\"fields_data\":[{\"R1KR_ID_KLIENT\":[\"" + id + "\"]},{\"R1KR_ID_REP\":[\"" + rep + "\"]}]}";
    }

    @Test
    public void aScheduledSynchronizationTellsOfTheRepsNewCustomers() throws Exception {
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        // anna, on her device, adds a customer for jan and one for herself and synchronizes: only jan's counts
        SynchronizationTest.annasUpload(added(33010, "Kiosk Nowy Swiat", 2) + "," + added(33011, "Bar Mleczny", 1));

        // commit writes the flag synchronously, so checkScheduledSync reads it on the next line.
        main.getSharedPreferences("synchronization_preferences_name", 0).edit().putBoolean("make_scheduled_synchronization", true).commit();
        SynchronizationSchedule.checkScheduledSync(main);
        // The scheduled synchronization waits for the user's confirmation before it starts.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the queued start of the exchange screen before next looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        SynchExchangeScreen exchange = SfaTestSupport.next(main, SynchExchangeScreen.class);
        // The screen's technical info is the failure message if the synchronization does not
        // succeed.
        assertTrue(SfaTestSupport.techInfo(exchange), SfaTestSupport.awaitSynchronization(exchange));

        exchange.findViewById(R.id.synchExchangeActionButton).performClick();
        // The notice is recognised by its dialog class first, so an unrelated alert is not taken
        // for it.
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SyncNoticeDlg);
        AlertDialog notice = SfaTestSupport.waitForAlert();
        // The message is the label, a colon, the count and a newline; only one of the two uploaded
        // customers is counted.
        assertEquals(exchange.getString(R.string.sync_notice_customers) + ": 1\n", SfaTestSupport.alertMessage(notice));
        // The exchange screen stays open while the notice is shown, and finishes only after its
        // button is pressed.
        assertFalse(exchange.isFinishing());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(exchange::isFinishing);
    }
}
