package pl.sellero.sfa.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.functions.VisperaResponseDataPerformer;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.services.SharkBlueNotificationManager;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.services.SharkBlueService;
import pl.sellero.sfa.system.BackgroundWorkTest;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;
import pl.sellero.sfa.utils.vispera.VisperaUtils;

/**
 * Job 38: Shark Blue's result read back from the other app's provider (the stand-in
 * SharkBlueResultsProvider) and fetched by the background service, on ola's seed (integrations.json);
 * its start from the visit's monitoring form is in SharkBlueFromFormTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SharkBlueTest {

    private static final String VISIT = "190000001";
    private MainScreen main;

    private VisperaApiStandIn api;

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        api = new VisperaApiStandIn("sfa", "secret");
        // the server's registry points the app at the Vispera stand-in
        Field data = SfaTestSupport.server.getClass().getDeclaredField("data");
        data.setAccessible(true);
        Method setRegistry = data.getType().getDeclaredMethod("setRegistry", String.class, String.class);
        setRegistry.setAccessible(true);
        String[][] registry = {
            {"interface_vispera_sso_base_url", api.url()}, {"interface_vispera_sso_login_endpoint", "sso/token"},
            {"interface_vispera_sso_username", "sfa"}, {"interface_vispera_sso_password", "secret"},
            {"interface_vispera_api_base_url", api.url()}, {"interface_vispera_api_data_endpoint", "api/data"},
            {"interface_vispera_api_request_interval", "1"}, {"interface_vispera_api_max_waiting_time", "20"},
        };
        for (String[] entry : registry) {
            setRegistry.invoke(data.get(SfaTestSupport.server), entry[0], entry[1]);
        }
        SynchExchangeScreen exchange = SfaTestSupport.firstSynchronization("ola", "ola123");
        exchange.findViewById(R.id.synchExchangeActionButton).performClick();
        main = SfaTestSupport.next(exchange, MainScreen.class);
        SfaTestSupport.waitFor(() -> ((LinearLayout) main.findViewById(R.id.main_screen_web_buttons_layout)).getChildCount() > 0);
        Robolectric.buildContentProvider(SharkBlueResultsProvider.class).create("co.vispera.shark.odr.cp");
        SharkBlueResultsProvider.RESULTS.clear();
    }

    @After
    public void tearDown() throws Exception {
        api.stop();
        SharkBlueRunningServiceSharedData.getInstance().setEmpty();
        SfaTestSupport.stop();
    }

    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (android.database.Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** The price ranges that the visit form's server script leaves for the visit: 3.0 to 4.0 for 1001. */
    private static void priceRanges() {
        SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL("create table TEMP_VISIT_BLUESHARK_PRICE_DATA"
                + " as select '1001' as PRD_ID, 'Woda' as PRD_NAME, 3.0 as PRICE_MIN, 4.0 as PRICE_MAX");
    }

    @Test
    public void theResultIsReadFromSharkBlueAndSavedForTheVisit() {
        priceRanges();
        // the result of the launch that the monitoring form reads offline
        BlueSharkOfflineVisitData visit = BlueSharkOfflineVisitData.getInstance();
        visit.setReadBlueSharkDataOnline(false);
        visit.setReadBlueSharkDataOffline(true);
        visit.setBlueSharkOfflineVisitData(VISIT, "101", "1");
        String sku = "{\"sku\":{\"id\":\"%s\",\"customer_id\":\"%s\"},\"extra_infos\":{\"price\":\"%s\",\"available\":%s}}";
        SharkBlueResultsProvider.RESULTS.put("V-77", List.of(
                "{\"id\":\"R-1\",\"activities\":[{\"id\":\"A\",\"image_sets\":[{\"id\":\"I1\",\"display_type\":\"cooler\","
                        + "\"odr_engines\":[\"e1\"],\"report\":{\"sku_list\":[" + String.format(sku, "s1", "1001", "3.5|4.2", true) + ",",
                String.format(sku, "s2", "1002", "2.0", true) + "," + String.format(sku, "s3", "1003", "9.9", false) + ","
                        + String.format(sku, "s4", "", "1.0", true) + "]}},{\"id\":\"I2\",\"display_type\":\"shelf\",\"odr_engines\":[\"e2\"],"
                        + "\"report\":{\"sku_list\":[" + String.format(sku, "s2", "1002", "2.0", true) + "]}}]}]}"));

        new VisperaResponseDataPerformer(main).handleDataByActivityResultLauncher(main,
                new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("co.vispera.shark.blue.visitId", "V-77")));
        // available products of the visit's own assortment, with the displays they stand on; of 3.5|4.2 the one in range
        assertEquals(List.of("1001|cooler|R-1|3.5", "1002|cooler, shelf|R-1|2"), column("select WKT_ID_OBIEKT1 || '|' || WKT_TEKST4 || '|' || WKT_TEKST1 || '|' || WKT_DEC1"
                + " from WIZYTA_KONTENER where WKT_ENUM_TYP = 101 and WKT_ID_WIZYTA = " + VISIT + " order by 1"));
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals("1", card.getStringExtra("form_to_open"));
        assertTrue(card.getBooleanExtra("start_visit", false));

        // Shark Blue ended with an error: logged for the visit, and the user is told
        int logged = column("select 1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 102").size();
        visit.setReadBlueSharkDataOffline(true);
        new VisperaResponseDataPerformer(main).handleDataByActivityResultLauncher(main, new ActivityResult(Activity.RESULT_CANCELED, null));
        assertEquals(main.getString(R.string.blue_shark_error_data_occurred), SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        assertEquals(logged + 1, column("select 1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 102").size());
    }

    @Test
    public void theBackgroundServiceFetchesTheVisitsReportFromTheVisperaApi() {
        String sku = "{\"sku\":{\"id\":%s,\"customer_id\":\"%s\",\"display_name\":\"%s\"},\"extra_infos\":{\"price\":\"%s\",\"available\":%s}}";
        String one = String.format(sku, 1, "1001", "Woda", "3.5", true);
        String foreign = String.format(sku, 9, "", "Cola", "4.0", true);
        api.addVisit("older", "101", "2000-01-01T10:00:00", "{}");
        api.addVisit("vv1", "101", VisperaUtils.getVisitDay() + "T23:59:00", "{\"id\":\"vv1\",\"report\":[" + one + "," + foreign + ","
                + String.format(sku, 2, "1002", "Sok", "", false) + "],\"image_set_reports\":[{\"display_type\":\"cooler\",\"report\":[" + one + "]}]}");
        BlueSharkOfflineVisitData.getInstance().setReadBlueSharkDataOffline(false);
        priceRanges();

        // as the monitoring form does: the running fetch's data first
        SharkBlueRunningServiceSharedData shared = SharkBlueRunningServiceSharedData.getInstance();
        shared.setCustomerId("101");
        shared.setVisitId(VISIT);
        shared.setFormId("1");
        shared.setStartDate("2026-01-01 10:00:00");
        SharkBlueRunningServiceSharedData.startBlueSharkBackground(main, "101", VISIT, "1", "2026-01-01 10:00:00");
        Intent start = BackgroundWorkTest.nextStartedService(SharkBlueService.class);
        SharkBlueService service = Robolectric.buildService(SharkBlueService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        assertEquals(SharkBlueNotificationManager.NOTIFICATION_ID.intValue(), shadowOf(service).getLastForegroundNotificationId());

        // the newest visit of the store today is read and marked downloaded; its product and the foreign one are kept
        SfaTestSupport.waitFor(() -> api.downloaded.contains("vv1")
                && !column("select 1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 101 and WKT_ID_WIZYTA = " + VISIT).isEmpty()
                && !column("select 1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 107 and WKT_ID_WIZYTA = " + VISIT).isEmpty());
        assertEquals(List.of("1001|cooler,"), column("select WKT_ID_OBIEKT1 || '|' || WKT_TEKST4 from WIZYTA_KONTENER"
                + " where WKT_ENUM_TYP = 101 and WKT_ID_WIZYTA = " + VISIT));
        assertEquals(1, column("select 1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 107 and WKT_ID_WIZYTA = " + VISIT).size());
        // the receiver declared in the manifest turns the notification into "downloaded"
        SfaTestSupport.waitFor(() -> SharkBlueRunningServiceSharedData.getInstance().isDataDownloaded());
        Notification downloaded = shadowOf(main.getSystemService(NotificationManager.class))
                .getNotification(SharkBlueNotificationManager.NOTIFICATION_ID);
        assertEquals(main.getString(R.string.shark_blue_notification_downloaded_title), shadowOf(downloaded).getContentTitle().toString());
    }
}
