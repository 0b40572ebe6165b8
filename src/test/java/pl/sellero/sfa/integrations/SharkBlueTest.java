package pl.sellero.sfa.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.MonitoringScreen;
import sharkblue.SharkBlueResultsProvider;

/**
 * Shark Blue launched offline from the menu of ewa's monitoring form (her seed in
 * integrations.json) hands its result back to the form's launcher; the app reads the result from
 * Shark Blue's provider (the stand-in SharkBlueResultsProvider, registered as the host would),
 * saves it for the visit and shows it in the grid of the form opened again. Its start in the
 * background mode and its errors are in SharkBlueFromFormTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SharkBlueTest {

    private AlertDialog waiting;

    @Before
    public void setUp() throws Exception {
        SharkBlueFromFormTest.startWithDayOf("ewa");
        Robolectric.buildContentProvider(SharkBlueResultsProvider.class).create("co.vispera.shark.odr.cp");
        SharkBlueResultsProvider.RESULTS.clear();
    }

    @After
    public void tearDown() throws Exception {
        SharkBlueFromFormTest.stop();
    }

    @Test
    public void theResultOfTheOfflineLaunchIsReadFromSharkBlueAndEndsInTheGrid() {
        MonitoringScreen screen = SharkBlueFromFormTest.openMonitoringForm("ewa").get();
        SharkBlueFromFormTest.installSharkBlue(screen);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.launch_vispera_app_offline).isVisible());
        ShadowActivity.IntentForResult launch = launchOffline(screen);

        // Shark Blue's result, in parts in its provider: in the cooler water at 3.5 and 4.2, juice at 8.0, tea not
        // available and a product of no customer id; juice on the shelf too
        String sku = "{\"sku\":{\"id\":\"%s\",\"customer_id\":\"%s\"},\"extra_infos\":{\"price\":\"%s\",\"available\":%s}}";
        SharkBlueResultsProvider.RESULTS.put("V-77", List.of(
                "{\"id\":\"R-1\",\"activities\":[{\"id\":\"A\",\"image_sets\":[{\"id\":\"I1\",\"display_type\":\"cooler\","
                        + "\"odr_engines\":[\"e1\"],\"report\":{\"sku_list\":[" + String.format(sku, "s1", "1001", "3.5|4.2", true) + ",",
                String.format(sku, "s2", "1002", "8.0", true) + "," + String.format(sku, "s3", "1003", "9.9", false) + ","
                        + String.format(sku, "s4", "", "1.0", true) + "]}},{\"id\":\"I2\",\"display_type\":\"shelf\",\"odr_engines\":[\"e2\"],"
                        + "\"report\":{\"sku_list\":[" + String.format(sku, "s2", "1002", "8.0", true) + "]}}]}]}"));
        shadowOf(screen).receiveResult(launch.intent, Activity.RESULT_OK, new Intent().putExtra("co.vispera.shark.blue.visitId", "V-77"));

        // the available products of the price list with the displays they stand on, each with its price in the range of
        // the server's script over both price lists (water 2.4 to 4.0, juice 7.8 to 11.2, so 4.2 is dropped and juice at
        // 8.0 of the promotional list is kept); the form's card is opened to go on with the visit
        assertEquals(List.of("1001|cooler|R-1|3.5", "1002|cooler, shelf|R-1|8"), SharkBlueFromFormTest.column(
                "select WKT_ID_OBIEKT1 || '|' || WKT_TEKST4 || '|' || WKT_TEKST1 || '|' || WKT_DEC1"
                + " from WIZYTA_KONTENER where WKT_ENUM_TYP = 101 and WKT_ID_WIZYTA = 5000001 order by 1"));
        assertEquals(false, waiting.isShowing());
        Intent card = shadowOf(screen).getNextStartedActivity();
        assertEquals("22001", card.getStringExtra("form_to_open"));
        assertTrue(card.getBooleanExtra("start_visit", false));
        CustomerCardScreen cardScreen = Robolectric.buildActivity(CustomerCardScreen.class, card).setup().get();
        MonitoringScreen again = SharkBlueFromFormTest.openMonitoringForm(cardScreen).get();
        RecyclerView grid = again.findViewById(R.id.recycler);
        RecyclerView names = again.findViewById(R.id.fixed_column_list);
        for (int row = 0; row < grid.getAdapter().getItemCount(); row++) {
            String name = SharkBlueFromFormTest.rowFields(names, row).get(0);
            assertEquals(name, name.startsWith("Woda") || name.startsWith("Sok") ? "1" : "0", SharkBlueFromFormTest.rowFields(grid, row).get(0));
        }

        // Shark Blue ended with an error: logged for the visit, and the user is told
        int logged = SharkBlueFromFormTest.column("select 1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 102").size();
        shadowOf(again).receiveResult(launchOffline(again).intent, Activity.RESULT_CANCELED, null);
        assertEquals(again.getString(R.string.blue_shark_error_data_occurred), SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        assertEquals(logged + 1, SharkBlueFromFormTest.column("select 1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 102").size());
    }

    @Test
    public void aProductOfTheResultWithoutItsExtraInfosIsLeftOut() {
        MonitoringScreen screen = SharkBlueFromFormTest.openMonitoringForm("ewa").get();
        SharkBlueFromFormTest.installSharkBlue(screen);
        ShadowActivity.IntentForResult launch = launchOffline(screen);

        // water in the cooler at 3.5, and juice of which Shark Blue gives a price but no extra infos
        SharkBlueResultsProvider.RESULTS.put("V-78", List.of("{\"id\":\"R-2\",\"activities\":[{\"id\":\"A\",\"image_sets\":[{\"id\":\"I1\","
                + "\"display_type\":\"cooler\",\"odr_engines\":[\"e1\"],\"report\":{\"sku_list\":[{\"sku\":{\"id\":\"s1\",\"customer_id\":\"1001\"},"
                + "\"extra_infos\":{\"price\":\"3.5\",\"available\":true}},{\"sku\":{\"id\":\"s2\",\"customer_id\":\"1002\"},\"price_infos\":{\"price\":\"8.0\"}}]}}]}]}"));
        shadowOf(screen).receiveResult(launch.intent, Activity.RESULT_OK, new Intent().putExtra("co.vispera.shark.blue.visitId", "V-78"));

        assertEquals(List.of("1001|cooler|R-2|3.5"), SharkBlueFromFormTest.column("select WKT_ID_OBIEKT1 || '|' || WKT_TEKST4 || '|' || WKT_TEKST1"
                + " || '|' || WKT_DEC1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 101 and WKT_ID_WIZYTA = 5000001"));
    }

    /** "Launch offline" from the form's menu: the user waits for Shark Blue, started for its result. */
    private ShadowActivity.IntentForResult launchOffline(MonitoringScreen screen) {
        shadowOf(screen).clickMenuItem(R.id.launch_vispera_app_offline);
        waiting = SfaTestSupport.waitForAlert();
        assertEquals(screen.getString(R.string.waiting_for_receive_data_from_vispera), SfaTestSupport.alertMessage(waiting));
        assertEquals("app://open.shark?store_code=101", shadowOf(screen).getNextStartedActivity().getDataString());
        return shadowOf(screen).getNextStartedActivityForResult();
    }
}
