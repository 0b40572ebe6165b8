/*
 * Robolectric tests of the app's external integrations as configured by a seeded registry. setUp
 * completes the first synchronization, opens the main screen and waits for its web buttons. The
 * tests install a companion package at chosen versions through the shadow package manager, then
 * check the intents the app starts or broadcasts: the customer list menu action, the
 * synchronization hand-over chosen by version, web buttons opening the browser or an in-app
 * WebView, a camera photo handed to a page's file input, and a customer report link. Activities
 * whose content matters are built by hand from the captured intents.
 */
package pl.sellero.sfa.integrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.screens.WebServiceScreen;
import pl.sellero.sfa.system.SynchronizationTask;
import pl.sellero.sfa.webView.CarlsbergWebViewActivity;

/** The Bpower2 companion app's intents and versions, and the web pages and report links, on ola's seed (integrations.json). */
@RunWith(RobolectricTestRunner.class)
public class CompanionAppAndWebPagesTest {

    /**
     * The companion app's package name, used both to install it and to check intent targets.
     */
    private static final String BPOWER2 = "pl.sellero.bpower2";
    private Application app;
    private MainScreen main;

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        // The application context gives access to the shadow package manager and to the record of
        // sent broadcasts.
        app = RuntimeEnvironment.getApplication();
        // the main screen that the first synchronization opens, its data (and registry) read anew
        SynchExchangeScreen exchange = SfaTestSupport.firstSynchronization("ola", "ola123");
        exchange.findViewById(R.id.synchExchangeActionButton).performClick();
        main = SfaTestSupport.next(exchange, MainScreen.class);
        // The web buttons are added only after that data is loaded, so the wait keeps the tests
        // from seeing an empty layout.
        SfaTestSupport.waitFor(() -> ((LinearLayout) main.findViewById(R.id.main_screen_web_buttons_layout)).getChildCount() > 0);
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /**
     * Only the package name and version are registered. Installing again under the same name
     * replaces the version, which the hand-over test relies on when it moves from 2.1.0 to 2.0.4.
     */
    private void installBpower2(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = BPOWER2;
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static String sha256(String text) throws Exception {
        // BigInteger with signum 1 reads the digest as a positive number, and %064x keeps leading
        // zeros, giving 64 lowercase hex digits; the bytes come from the default charset.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes())));
    }

    @Test
    public void customerListOpensTheBpower2ScreenOfTheRegistry() throws Exception {
        main.findViewById(R.id.main_screen_customers_btn).performClick();
        CustomerListActivity list = SfaTestSupport.next(main, CustomerListActivity.class);

        // not installed: the first configured package is missing too, so the user is told
        shadowOf(list).clickMenuItem(R.id.bpower_workflows);
        // With nothing installed the user gets an alert, and no activity is queued.
        AlertDialog notInstalled = SfaTestSupport.waitForAlert();
        assertEquals(list.getString(R.string.bpower2_not_installed_body), SfaTestSupport.alertMessage(notInstalled));
        assertNull(shadowOf(list).getNextStartedActivity());

        // installed under the second configured name: screen number 5 of the registry is the fifth messages screen
        installBpower2("2.1.0");
        shadowOf(list).clickMenuItem(R.id.bpower_workflows);
        // Once the package is installed, the same menu item starts the companion's messages screen
        // instead of showing the alert.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("pl.sellero.filter.BPOWER2_MESSAGES_LIST", intent.getAction());
        assertEquals(BPOWER2, intent.getComponent().getPackageName());
        assertEquals("pl.sellero.presentation.messagelist.MessageListActivity", intent.getComponent().getClassName());
        assertEquals(9, intent.getIntExtra("sfa_id", 0));
        assertEquals("ola", intent.getStringExtra("login"));
        // The password is passed as the SHA-256 hex of the login's password, never as plain text.
        assertEquals(sha256("ola123"), intent.getStringExtra("password"));
    }

    @Test
    public void synchronizationHandsOverToBpower2ByItsVersion() {
        // at or above bpower2_application_required_version (2.0.5): Bpower2's own synchronization screen
        installBpower2("2.1.0");
        SynchExchangeScreen exchange = SfaTestSupport.synchronize(SynchronizationTask.SYNCH_ALL);
        assertTrue(SfaTestSupport.techInfo(exchange), SfaTestSupport.awaitSynchronization(exchange));
        Intent handOver = shadowOf(exchange).getNextStartedActivity();
        assertEquals(BPOWER2 + "/pl.sellero.sfa.screens.SynchExchangeScreen", handOver.getComponent().flattenToString());
        assertTrue(handOver.getBooleanExtra("synchronizationBp2BySfa", false));

        // an older Bpower2 is asked to synchronize by a broadcast with the synchronization type
        installBpower2("2.0.4");
        exchange = SfaTestSupport.synchronize(SynchronizationTask.SYNCH_ALL);
        assertTrue(SfaTestSupport.techInfo(exchange), SfaTestSupport.awaitSynchronization(exchange));
        // Broadcasts are filtered by action because others may have been sent; get throws if none
        // matches.
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "pl.sellero.bpower2.SYNCHRONIZE".equals(i.getAction())).findFirst().get();
        assertEquals(BPOWER2, broadcast.getComponent().getPackageName());
        assertEquals(SynchronizationTask.SYNCH_ALL, broadcast.getIntExtra("synchronization_type_name", -1));
    }

    @Test
    public void mainScreenWebButtonsAndPageOpenTheRegistryAddresses() {
        LinearLayout buttons = main.findViewById(R.id.main_screen_web_buttons_layout);
        Button routePlus = null;
        Button hr = null;
        // The buttons are found by their labels; if a label is absent its variable stays null and
        // the click below throws.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            if (b.getText().toString().equals("Route plus")) {
                routePlus = b;
            } else if (b.getText().toString().equals("HR")) {
                hr = b;
            }
        }

        // main_screen_web_page_browser 0: the browser, with the address joined from its parts
        routePlus.performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The data URI must equal the address the registry assembles from its parts, query
        // included.
        assertEquals("http://127.0.0.1:9/route?rep=19001", browser.getDataString());

        // main_screen_hr_page_browser 1: in the app
        hr.performClick();
        Intent inApp = shadowOf(main).getNextStartedActivity();
        assertEquals(CarlsbergWebViewActivity.class.getName(), inApp.getComponent().getClassName());
        CarlsbergWebViewActivity page = Robolectric.buildActivity(CarlsbergWebViewActivity.class, inApp).setup().get();
        // The page's WebView records the last URL it loaded, and the action bar title is the
        // button's label.
        assertEquals("http://127.0.0.1:9/hr", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("HR", page.getSupportActionBar().getTitle().toString());

        // the menu's web page, the same address in its own screen
        shadowOf(main).clickMenuItem(R.id.main_menu_web_page);
        WebServiceScreen webPage = SfaTestSupport.next(main, WebServiceScreen.class);
        // The web page screen loads its URL through the main looper, so the looper is idled before
        // the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:9/route?rep=19001",
                shadowOf((WebView) webPage.findViewById(R.id.web_service_view)).getLastLoadedUrl());
    }

    @Test
    public void aPhotoTakenForAFileInputOfThePageIsHandedToThePage() {
        // a camera on the device, and the HR page in the app
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        LinearLayout buttons = main.findViewById(R.id.main_screen_web_buttons_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().toString().equals("HR")) {
                buttons.getChildAt(i).performClick();
            }
        }
        CarlsbergWebViewActivity page = Robolectric.buildActivity(CarlsbergWebViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // the page's file input: the photo is taken, written where the camera was told, and the camera answers without data
        WebView web = page.findViewById(R.id.web_view);
        List<Uri[]> handed = new ArrayList<>();
        // The chrome client's file chooser is called directly; its callback collects the Uri
        // arrays handed to the page, and the file chooser parameters are passed as null.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, handed::add, null);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The chooser's first initial intent is the camera capture, and its EXTRA_OUTPUT is where
        // the photo is written.
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with an empty Intent acts like a camera that returns no data, so the page is
        // expected to receive the output URI it gave.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertEquals(photo.getPath(), handed.get(0)[0].getPath());
    }

    @Test
    public void customerReportLinkOpensInTheBrowserWithTheCustomersValues() {
        main.findViewById(R.id.main_screen_customers_btn).performClick();
        CustomerListActivity list = SfaTestSupport.next(main, CustomerListActivity.class);
        ListView customers = list.findViewById(R.id.customersListView);
        // The customer list loads asynchronously; two rows are expected before the list is laid
        // out and the first one is clicked.
        SfaTestSupport.waitFor(() -> customers.getAdapter() != null && customers.getAdapter().getCount() == 2);
        customers.measure(0, 0);
        customers.layout(0, 0, 480, 2000);
        customers.performItemClick(customers.getChildAt(0), 0, 0);
        CustomerCardScreen card = SfaTestSupport.next(list, CustomerCardScreen.class);
        // The reports button exists only once the card has finished building.
        SfaTestSupport.waitFor(() -> card.findViewById(R.id.customerCardReportsButton) != null);
        card.findViewById(R.id.customerCardReportsButton).performClick();
        ReportScreen reports = SfaTestSupport.next(card, ReportScreen.class);

        // the customer's reports (after "back to the customer"): a link of UI_RAPORTDANE, filled for the customer and the rep
        AlertDialog chooser = SfaTestSupport.waitForAlert();
        // The chooser offers two reports; item 1 is the link, which opens in the browser.
        assertEquals(2, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(1);
        Intent browser = shadowOf(reports).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The link's query carries the customer's id and the rep's id, filled from the card's
        // customer and the logged-in user.
        assertEquals("http://127.0.0.1:9/card?c=102&u=19001", browser.getDataString());
    }
}
