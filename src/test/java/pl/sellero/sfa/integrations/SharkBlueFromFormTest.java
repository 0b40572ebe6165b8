package pl.sellero.sfa.integrations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.sales.ShadowAbsSpinnerOnDevice;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.MonitoringScreen;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.services.SharkBlueService;
import pl.sellero.sfa.system.BackgroundWorkTest;
import pl.sellero.sfa.utils.vispera.NewFetchBlueSharkResponseAsyncTask;
import pl.sellero.sfa.utils.vispera.VisperaUtils;
import pl.sellero.sfa.visits.VisitRunTest;

/**
 * Job 38 from the visit: Shark Blue started from the menu of the visit's monitoring form (ewa's
 * visit of the visits seed, monitoring form 22001), its result fetched from the Vispera API
 * stand-in into the form's grid, and Shark Blue's error broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SharkBlueFromFormTest {

    private static final String SHARK_BLUE = "co.vispera.shark.blue";
    private VisperaApiStandIn api;

    @Before
    public void setUp() throws Exception {
        // the app reads the zone's offset from Date.toString(), which shows it as "GMT+01:00" on a device
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
        SfaTestSupport.start();
        api = new VisperaApiStandIn("sfa", "secret");
    }

    /** The server's registry with Shark Blue on the monitoring form in the mode given, then ewa's synchronization and work day. */
    private void synchronizeWithSharkBlueInMode(String mode) throws Exception {
        Field data = SfaTestSupport.server.getClass().getDeclaredField("data");
        data.setAccessible(true);
        Method setRegistry = data.getType().getDeclaredMethod("setRegistry", String.class, String.class);
        setRegistry.setAccessible(true);
        String[][] registry = {
            {"interface_vispera_api_enabled", "1"}, {"interface_vispera_api_available_uin22001", "1"}, {"interface_vispera_api_mode", mode},
            {"interface_vispera_sso_base_url", api.url()}, {"interface_vispera_sso_login_endpoint", "sso/token"},
            {"interface_vispera_sso_username", "sfa"}, {"interface_vispera_sso_password", "secret"},
            {"interface_vispera_api_base_url", api.url()}, {"interface_vispera_api_data_endpoint", "api/data"},
            {"interface_vispera_api_request_interval", "1"}, {"interface_vispera_api_max_waiting_time", "20"},
        };
        for (String[] entry : registry) {
            setRegistry.invoke(data.get(SfaTestSupport.server), entry[0], entry[1]);
        }
        SfaTestSupport.firstSynchronization("ewa", "ewa123");
        SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL(
                "insert into DZIENPRACY (DZP_ID, DZP_DATA, DZP_ID_REP, DZP_OBECNOSC, DZP_ZAKONCZONY, DZP_LICZNIK1) values (5000001, ?, 5001, 1, 0, 0)",
                new Object[] {new SimpleDateFormat("yyyy-MM-dd").format(new Date())});
        LocationManager manager = (LocationManager) SFARuntime.getInstance().getAppContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.2297);
        location.setLongitude(21.0122);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @After
    public void tearDown() throws Exception {
        api.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        ShadowAbsSpinnerOnDevice.quiet = false;
        SharkBlueRunningServiceSharedData.getInstance().setEmpty();
        SfaTestSupport.stop();
        TimeZone.setDefault(null);
    }

    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** The monitoring form of ewa's started visit at the first customer of her route of 2 March 2026. */
    private static ActivityController<MonitoringScreen> openMonitoringForm() {
        CustomerCardScreen card = VisitRunTest.openCard();
        card.findViewById(R.id.customerVisitStartButton).performClick();
        ListView forms = card.findViewById(R.id.customerVisitListView);
        SfaTestSupport.waitFor(() -> forms.getAdapter().getCount() > 0);
        // the monitoring form stands in the section "Monitoring" of the visit's forms
        card.findViewById(R.id.customerVisitFilterButton).performClick();
        ListView sections = SfaTestSupport.waitForAlert().getListView();
        int section = titles(sections).indexOf("Monitoring");
        sections.performItemClick(null, section, section);
        SfaTestSupport.waitFor(() -> titles(forms).contains("Monitoring polek"));
        int form = titles(forms).indexOf("Monitoring polek");
        forms.performItemClick(forms.getAdapter().getView(form, null, forms), form, form);
        SfaTestSupport.waitFor(() -> shadowOf(card).peekNextStartedActivity() != null);
        // Robolectric's spinners tell their listener of setSelection at once, a device only once laid out; the grid
        // selects its filter spinners in onStart before it has built them all, so here their listener isn't told:
        // by Robolectric's shadow, or by the sales tests' one, which the spinners keep once a test class of this
        // JVM that uses it built one first
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowAbsSpinnerOnDevice.quiet = true;
        ActivityController<MonitoringScreen> controller = Robolectric.buildActivity(MonitoringScreen.class, shadowOf(card).getNextStartedActivity()).setup();
        MonitoringScreen screen = controller.get();
        SfaTestSupport.waitFor(() -> screen.findViewById(R.id.recycler) != null);
        RecyclerView grid = screen.findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1);
        return controller;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            titles.add(item instanceof CustomerVisitItem ? ((CustomerVisitItem) item).getTitle() : String.valueOf(item));
        }
        return titles;
    }

    private static void installSharkBlue(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = SHARK_BLUE;
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName launcher = new ComponentName(SHARK_BLUE, SHARK_BLUE + ".MainActivity");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
    }

    /** The texts of the grid's row, as its holder shows them. */
    private static List<String> rowFields(RecyclerView grid, int row) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        List<String> texts = new ArrayList<>();
        texts(holder.itemView, texts);
        return texts;
    }

    private static void texts(View view, List<String> found) {
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void sharkBlueStartedFromTheMonitoringFormFillsItsGrid() throws Exception {
        synchronizeWithSharkBlueInMode("1");
        MonitoringScreen screen = openMonitoringForm().get();
        // not installed: offered from the market
        shadowOf(screen).clickMenuItem(R.id.launch_vispera_app);
        AlertDialog missing = SfaTestSupport.waitForAlert();
        assertEquals(screen.getString(R.string.vispera_not_found_alert_dialog_message), SfaTestSupport.alertMessage(missing));
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + SHARK_BLUE, shadowOf(screen).getNextStartedActivity().getDataString());

        installSharkBlue(screen);
        shadowOf(screen).clickMenuItem(R.id.launch_vispera_app);
        assertEquals("app://open.shark?store_code=101", shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals(List.of("5000001"), column("select WKT_ID_WIZYTA from WIZYTA_KONTENER where WKT_ENUM_TYP = 106"));

        // Shark Blue's visit of the store, on the products of the visit's assortment (1001 from the server's script)
        SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL("create table TEMP_VISIT_BLUESHARK_PRICE_DATA"
                + " as select '1001' as PRD_ID, 'Woda' as PRD_NAME, 3.0 as PRICE_MIN, 4.0 as PRICE_MAX");
        String sku = "{\"sku\":{\"id\":%s,\"customer_id\":\"%s\",\"display_name\":\"%s\"},\"extra_infos\":{\"price\":\"%s\",\"available\":%s}}";
        String water = String.format(sku, 1, "1001", "Woda", "3.5", true);
        api.addVisit("vv1", "101", VisperaUtils.getVisitDay() + "T23:59:00", "{\"id\":\"vv1\",\"report\":[" + water + ","
                + String.format(sku, 2, "1002", "Sok", "", false) + "],\"image_set_reports\":[{\"display_type\":\"cooler\",\"report\":[" + water + "]}]}");
        shadowOf(screen).clickMenuItem(R.id.fetch_vispera_app_report);
        RecyclerView grid = screen.findViewById(R.id.recycler);
        // the product seen by Shark Blue is marked available in the grid, the others stay empty
        SfaTestSupport.waitFor(() -> rowFields(grid, 0).get(0).equals("1"));
        assertEquals(List.of("vv1"), new ArrayList<>(api.downloaded));
        assertEquals(List.of("5000001|1001"), column("select WKT_ID_WIZYTA || '|' || WKT_ID_OBIEKT1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 101"));
        for (int row = 1; row < grid.getAdapter().getItemCount(); row++) {
            assertEquals(List.of("", ""), rowFields(grid, row));
        }
    }

    @Test
    public void anErrorBroadcastOfSharkBlueEndsItsRunAndIsShownOnTheForm() throws Exception {
        synchronizeWithSharkBlueInMode("2");
        ActivityController<MonitoringScreen> controller = openMonitoringForm();
        MonitoringScreen screen = controller.get();
        installSharkBlue(screen);
        // in the background mode the launch keeps the run's data and starts the service that fetches the result
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clickMenuItem(R.id.launch_vispera_app);
        assertEquals("app://open.shark?store_code=101", shadowOf(screen).getNextStartedActivity().getDataString());
        BackgroundWorkTest.nextStartedService(SharkBlueService.class);
        assertEquals("5000001", SharkBlueRunningServiceSharedData.getInstance().getVisitId());
        assertEquals(List.of("5000001"), column("select WKT_ID_WIZYTA from WIZYTA_KONTENER where WKT_ENUM_TYP = 106"));

        // Shark Blue doesn't know the store: its start is forgotten, the run ended, and the form tells the user once
        screen.sendBroadcast(new Intent(SHARK_BLUE + ".broadcast.ERROR").putExtra(SHARK_BLUE + ".errorCode", "deeplinkError")
                .putExtra(SHARK_BLUE + ".storeCode", "101"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), column("select WKT_ID_WIZYTA from WIZYTA_KONTENER where WKT_ENUM_TYP = 106"));
        assertEquals(true, SharkBlueRunningServiceSharedData.getInstance().isEmpty());
        assertEquals(20, NewFetchBlueSharkResponseAsyncTask.lock);
        controller.pause().resume();
        AlertDialog told = SfaTestSupport.waitForAlert();
        assertEquals(screen.getString(R.string.sfa_id_not_found_in_bs_message).replace("SFA_ID_KEY", "101"), SfaTestSupport.alertMessage(told));
        told.dismiss();
        controller.pause().resume();
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }
}
