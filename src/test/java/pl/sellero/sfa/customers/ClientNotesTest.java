package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.ClientNotesActivity;
import pl.sellero.sfa.screens.MainScreen;

/** Job 12: the notes of the last visits of today's customers, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ClientNotesTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    static ClientNotesActivity openNotes(MainScreen main) {
        main.findViewById(R.id.main_screen_client_notes_btn).performClick();
        return SfaTestSupport.next(main, ClientNotesActivity.class);
    }

    @Test
    public void todaysCustomersAreListedWithTheNoteOfTheirLastVisit() {
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        // no route today: nothing to show, the screen closes
        ClientNotesActivity empty = openNotes(main);
        SfaTestSupport.waitFor(empty::isFinishing);

        // today's route (a date the seed can't hold) with 101 and 103
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL(
                "insert into TRASA_NAZWA (TRN_ID, TRN_AKTYW, TRN_DATA, TRN_ID_REP, TRN_NAZWA) values (12001, 1, ?, 2, 'Dzis')", new Object[]{today});
        SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL(
                "insert into TRASA (TRA_ID_TRASA, TRA_ID_KLIENT, TRA_NUM2, TRA_NUM3) values (12001, 101, 1, 1), (12001, 103, 2, 2)");
        ClientNotesActivity notes = openNotes(main);
        ListView list = notes.findViewById(R.id.listView);
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        assertEquals("Sklep Pod Lipami", ((TextView) list.getChildAt(0).findViewById(R.id.tvClientTitle)).getText().toString());
        assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tvNote)).getText().toString().contains("Zamowic wode na lato"));
        assertEquals("Hurtownia Mazowsze", ((TextView) list.getChildAt(1).findViewById(R.id.tvClientTitle)).getText().toString());
    }
}
