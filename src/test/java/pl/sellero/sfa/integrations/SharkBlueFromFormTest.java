package pl.sellero.sfa.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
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
import pl.sellero.sfa.services.SharkBlueNotificationManager;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.services.SharkBlueService;
import pl.sellero.sfa.system.BackgroundWorkTest;
import pl.sellero.sfa.utils.vispera.NewFetchBlueSharkResponseAsyncTask;
import pl.sellero.sfa.utils.vispera.VisperaUtils;
import pl.sellero.sfa.visits.VisitRunTest;
import pl.sellero.sfa.visits.VisitTodayTest;
import vispera.VisperaApiStandIn;

/**
 * Shark Blue started from the menu of the visit's monitoring form (the visit
 * of the visits seed, monitoring form 22001), its report fetched from the Vispera service (the
 * stand-in of stubs/vispera, where the server's registry points the app) into the form's grid: by
 * the background service for ewa (the background mode by her seed in integrations.json), by the form
 * itself for ela (the foreground mode by hers); and Shark Blue's error broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class SharkBlueFromFormTest {

    private static final String SHARK_BLUE = "co.vispera.shark.blue";
    private VisperaApiStandIn api;

    /** The rep's day (startWithDayOf), and the Vispera service where the server's registry says it is. */
    private void start(String login) throws Exception {
        startWithDayOf(login);
        api = new VisperaApiStandIn(URI.create(VisperaUtils.getBaseUrl()).getPort(), "sfa", "secret");
    }

    /** The stand-in started, then the rep's synchronization (Shark Blue on the rep's monitoring form, integrations.json) and work day. */
    static void startWithDayOf(String login) throws Exception {
        // a zone with a name, which Date.toString() shows as "CET" rather than as an offset
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Warsaw"));
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization(login, login + "123");
        VisitTodayTest.registerWorkDay(login);
        VisitRunTest.locateDeviceAt(52.2297, 21.0122);
    }

    @After
    public void tearDown() throws Exception {
        if (api != null) {
            api.stop();
        }
        stop();
    }

    static void stop() throws Exception {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        ShadowAbsSpinnerOnDevice.quiet = false;
        SharkBlueRunningServiceSharedData.getInstance().setEmpty();
        SfaTestSupport.stop();
        TimeZone.setDefault(null);
    }

    static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** The monitoring form of the rep's started visit at the first customer of the rep's route of 2 March 2026. */
    static ActivityController<MonitoringScreen> openMonitoringForm(String login) {
        CustomerCardScreen card = VisitRunTest.openCard(SfaTestSupport.loginToMainScreen(login, login + "123"));
        card.findViewById(R.id.customerVisitStartButton).performClick();
        return openMonitoringForm(card);
    }

    /** The monitoring form opened from the list of the visit's forms on the card. */
    static ActivityController<MonitoringScreen> openMonitoringForm(CustomerCardScreen card) {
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

    static void installSharkBlue(Context context) {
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
    static List<String> rowFields(RecyclerView grid, int row) {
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
        start("ewa");
        MonitoringScreen screen = openMonitoringForm("ewa").get();
        // not installed: offered from the market
        shadowOf(screen).clickMenuItem(R.id.launch_vispera_app);
        AlertDialog missing = SfaTestSupport.waitForAlert();
        assertEquals(screen.getString(R.string.vispera_not_found_alert_dialog_message), SfaTestSupport.alertMessage(missing));
        missing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + SHARK_BLUE, shadowOf(screen).getNextStartedActivity().getDataString());

        // Shark Blue's visits of the store in the Vispera service: an old one, and today's with water seen in the cooler,
        // juice not available and a foreign cola
        String sku = "{\"sku\":{\"id\":%s,\"customer_id\":\"%s\",\"display_name\":\"%s\"},\"extra_infos\":{\"price_selected\":\"%s\",\"available\":%s}}";
        String water = String.format(sku, 1, "1001", "Woda", "3.5", true);
        api.addVisit("older", "101", "2000-01-01T10:00:00", "{}");
        api.addVisit("vv1", "101", VisperaUtils.getVisitDay() + "T23:59:00", "{\"id\":\"vv1\",\"report\":[" + water + ","
                + String.format(sku, 9, "", "Cola", "4.0", true) + "," + String.format(sku, 2, "1002", "Sok", "", false)
                + "],\"image_set_reports\":[{\"display_type\":\"cooler\",\"report\":[" + water + "]}]}");
        installSharkBlue(screen);
        shadowOf(screen).clickMenuItem(R.id.launch_vispera_app);
        assertEquals("app://open.shark?store_code=101", shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals(List.of("5000001"), column("select WKT_ID_WIZYTA from WIZYTA_KONTENER where WKT_ENUM_TYP = 106"));

        // in the background mode the launch started the service that fetches the visit's report
        Intent start = BackgroundWorkTest.nextStartedService(SharkBlueService.class);
        SharkBlueService service = Robolectric.buildService(SharkBlueService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        assertEquals(SharkBlueNotificationManager.NOTIFICATION_ID.intValue(), shadowOf(service).getLastForegroundNotificationId());
        // the newest visit of the store today is read and marked downloaded; its product, with the price in the
        // range of the server's script (2.4 to 4.0), and the foreign one are kept
        SfaTestSupport.waitFor(() -> api.downloaded.contains("vv1")
                && !column("select 1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 101").isEmpty()
                && !column("select 1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 107").isEmpty());
        assertEquals(List.of("vv1"), new ArrayList<>(api.downloaded));
        assertEquals(List.of("5000001|1001|cooler,|3.5"), column("select WKT_ID_WIZYTA || '|' || WKT_ID_OBIEKT1 || '|' || WKT_TEKST4"
                + " || '|' || WKT_DEC1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 101"));
        assertEquals(1, column("select 1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 107").size());

        // the receiver declared in the manifest turns the notification into "downloaded"; its tap opens the card,
        // and the form opened again shows the product seen by Shark Blue as available
        SfaTestSupport.waitFor(() -> SharkBlueRunningServiceSharedData.getInstance().isDataDownloaded());
        Notification downloaded = shadowOf(screen.getSystemService(NotificationManager.class))
                .getNotification(SharkBlueNotificationManager.NOTIFICATION_ID);
        assertEquals(screen.getString(R.string.shark_blue_notification_downloaded_title), shadowOf(downloaded).getContentTitle().toString());
        CustomerCardScreen card = Robolectric.buildActivity(CustomerCardScreen.class, shadowOf(downloaded.contentIntent).getSavedIntent())
                .setup().get();
        RecyclerView grid = openMonitoringForm(card).get().findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> rowFields(grid, 0).get(0).equals("1"));
        for (int row = 1; row < grid.getAdapter().getItemCount(); row++) {
            assertEquals(List.of("0", ""), rowFields(grid, row));
        }
    }

    @Test
    public void sharkBlueInTheForegroundIsStartedAndItsReportFetchedByTheForm() throws Exception {
        start("ela");
        MonitoringScreen screen = openMonitoringForm("ela").get();
        installSharkBlue(screen);
        shadowOf(screen).clickMenuItem(R.id.launch_vispera_app);
        assertEquals("app://open.shark?store_code=101", shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals(List.of("5100001"), column("select WKT_ID_WIZYTA from WIZYTA_KONTENER where WKT_ENUM_TYP = 106"));
        // in the foreground mode, back from Shark Blue, the form's own menu offers the fetch of its report
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.fetch_vispera_app_report).isVisible());

        // Shark Blue's visit of the store in the Vispera service: water seen in the cooler, juice not available
        String sku = "{\"sku\":{\"id\":%s,\"customer_id\":\"%s\",\"display_name\":\"%s\"},\"extra_infos\":{\"price_selected\":\"%s\",\"available\":%s}}";
        String water = String.format(sku, 1, "1001", "Woda", "3.5", true);
        api.addVisit("vv1", "101", VisperaUtils.getVisitDay() + "T23:59:00", "{\"id\":\"vv1\",\"report\":[" + water + ","
                + String.format(sku, 2, "1002", "Sok", "", false) + "],\"image_set_reports\":[{\"display_type\":\"cooler\",\"report\":[" + water + "]}]}");
        shadowOf(screen).clickMenuItem(R.id.fetch_vispera_app_report);
        // the product seen by Shark Blue is marked available in the grid, the others stay empty
        RecyclerView grid = screen.findViewById(R.id.recycler);
        SfaTestSupport.waitFor(() -> rowFields(grid, 0).get(0).equals("1"));
        assertEquals(List.of("vv1"), new ArrayList<>(api.downloaded));
        assertEquals(List.of("5100001|1001"), column("select WKT_ID_WIZYTA || '|' || WKT_ID_OBIEKT1 from WIZYTA_KONTENER where WKT_ENUM_TYP = 101"));
        for (int row = 1; row < grid.getAdapter().getItemCount(); row++) {
            assertEquals(List.of("", ""), rowFields(grid, row));
        }
    }

    @Test
    public void anErrorBroadcastOfSharkBlueEndsItsRunAndIsShownOnTheForm() throws Exception {
        start("ewa");
        ActivityController<MonitoringScreen> controller = openMonitoringForm("ewa");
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
