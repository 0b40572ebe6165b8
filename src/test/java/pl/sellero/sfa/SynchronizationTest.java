/*
 * Drives login and synchronization end to end through the app's screens, against the local sync
 * server that SfaTestSupport starts from seed data. setUp and tearDown start and stop it around
 * each test, so each test begins with a fresh runtime. Most tests run firstSynchronization first
 * and then act on the downloaded data, the settings or the files under SFA on external storage.
 * annasUpload and annasRequest act as a second user's device by sending raw requests through
 * ServerRequest to the same address and port.
 */
package pl.sellero.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.sellero.sfa.SfaTestSupport.alertMessage;
import static pl.sellero.sfa.SfaTestSupport.awaitSynchronization;
import static pl.sellero.sfa.SfaTestSupport.firstSynchronization;
import static pl.sellero.sfa.SfaTestSupport.techInfo;
import static pl.sellero.sfa.SfaTestSupport.waitForAlert;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.screens.LoginScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.system.ServerRequest;
import pl.sellero.sfa.system.SynchronizationTask;

/** Login, first and later synchronizations, work on behalf, FTP updates and logs. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

    @Before
    public void setUp() throws Exception {
        // Must run before any screen is built: it resets the singletons, grants the permissions
        // and points server_address and server_port at this test's server.
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        // Waits for AsyncTasks and timers and closes the screens before stopping the server, so
        // none of this test's work runs on into the next one.
        SfaTestSupport.stop();
    }

    @Test
    public void firstSynchronizationReachesTheMainScreen() {
        SynchExchangeScreen exchange = firstSynchronization("jan", "jan123");
        // jan's customers and the REP rows are downloaded, rep_id found by his login
        assertEquals(3, SFARuntime.getInstance().getSfaDb().selectCountQuery("KLIENT", "1"));
        assertEquals("2", SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""));

        // After a first synchronization, the action button starts MainScreen with IS_FIRST_SYNCH
        // set. The false default makes a missing extra fail the assertion.
        exchange.findViewById(R.id.synchExchangeActionButton).performClick();
        Intent main = shadowOf(exchange).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(SynchExchangeScreen.IS_FIRST_SYNCH, false));
    }

    @Test
    public void loginOpensTheMainScreenOnlyWithTheDownloadedPassword() {
        firstSynchronization("jan", "jan123");

        // jan124 differs from the downloaded jan123, so LoginScreen shows the
        // wrong-name-or-password alert instead of going on.
        LoginScreen wrong = SfaTestSupport.login("jan", "jan124");
        assertEquals(wrong.getString(R.string.message_login_wrong_username_password), alertMessage(waitForAlert()));

        assertNotNull(SfaTestSupport.loginToMainScreen("jan", "jan123"));
        // and the cloud API's session opened beside it
        SfaTestSupport.waitFor(() -> !SFARuntime.getInstance().getSfaPersistence().getString("token", "").isEmpty());
    }

    @Test
    public void theMainScreenIsBuiltForARepWithNoOwnProducer() {
        // ula's registry leaves the own producer (towary_wlasne) empty
        firstSynchronization("ula", "ula123");
        SfaTestSupport.loginToMainScreen("ula", "ula123");
        // Passes once the latest dialog is gone, meaning MainScreen was built without leaving one
        // open. Otherwise waitFor fails with "timed out" after 60 seconds.
        SfaTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void synchronizationSendsLocalChangesAndReceivesTheServers() throws Exception {
        firstSynchronization("jan", "jan123");
        // jan renames a customer in the app (queued in scn_upload) ...
        ContentValues customer = new ContentValues();
        // The whole row is copied into ContentValues, so updateInTable writes back every column
        // with only KLI_NAZWA changed.
        try (Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from KLIENT where KLI_ID = 101", null)) {
            c.moveToFirst();
            android.database.DatabaseUtils.cursorRowToContentValues(c, customer);
        }
        customer.put("KLI_NAZWA", "Sklep Pod Debami");
        assertEquals(DatabaseUtils.RESULT_OK, DatabaseUtils.getInstance().updateInTable(101, "KLIENT", customer, "KLI_ID"));
        // ... while anna, on another device, renames another one and removes a third
        annasUpload("{\"table\":\"KLIENT\",\"type\":\"upload_update\",\"fields_data\":"
                + "[{\"KLI_ID\":[\"102\"]},{\"KLI_NAZWA\":[\"Delikatesy Rynek\"]}]},"
                + "{\"table\":\"KLIENT\",\"type\":\"upload_delete\",\"fields_data\":[{\"KLI_ID\":[\"103\"]}]}");

        // SYNCH_ALL both sends jan's queued change and downloads anna's, so one run covers both
        // directions.
        SynchExchangeScreen exchange = SfaTestSupport.synchronize(SynchronizationTask.SYNCH_ALL);
        assertTrue(techInfo(exchange), awaitSynchronization(exchange));

        // The row comes back with lower-case keys, hence kli_nazwa.
        Hashtable received = SFARuntime.getInstance().getSfaDb().selectRowQuery("select KLI_NAZWA from KLIENT where KLI_ID = 102", null);
        assertEquals("Delikatesy Rynek", received.get("kli_nazwa"));
        assertEquals(0, SFARuntime.getInstance().getSfaDb().selectCountQuery("KLIENT", "KLI_ID = 103"));
        // An empty scn_upload means jan's queued change was sent and left the queue.
        assertEquals(0, SFARuntime.getInstance().getSfaDb().selectCountQuery("scn_upload", "1"));
        // and reaches the server's data: a new device of anna's downloads it
        String annas = annasRequest("SFA/anna.zip", "action", "downloadzip", "remote_name", "anna_new_device");
        try (ZipFile download = new ZipFile(annas)) {
            String data = new String(download.getInputStream(download.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(data.contains("Sklep Pod Debami"));
        }
    }

    /** anna's synchronization on another device sends these changes (the elements of its upload_data), packed as the app packs them. */
    public static void annasUpload(String elements) throws java.io.IOException {
        // The zip is written to the path that the upload request then names in its file parameter.
        File zip = new File(Environment.getExternalStorageDirectory(), "SFA/anna.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sfau.dat"));
            out.write(("{\"upload_data\":[" + elements + "]}").getBytes(StandardCharsets.UTF_8));
        }
        // A null answer would mean the server refused the upload or the network failed.
        assertNotNull(annasRequest(null, "action", "upload_zip_img", "file", "SFA/anna.zip"));
    }

    /** A request of anna's device to the server that this device is set to, as the app makes them. */
    private static String annasRequest(String output, String... namesAndValues) {
        // The defaults go in first, so the name and value pairs can override them. The download
        // above replaces remote_name with anna_new_device this way.
        Hashtable<String, String> params = new Hashtable<>();
        params.put("user_name", "anna");
        params.put("user_pass", "anna123");
        params.put("remote_name", "anna_device");
        params.put("publication_name", "FuxSFA");
        // namesAndValues is read two at a time: name at i, value at i + 1.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        String url = SFARuntime.getInstance().getSfaPersistence().getString("server_address", "") + ":"
                + SFARuntime.getInstance().getSfaPersistence().getString("server_port", "") + "/sfa/synch";
        // output is the file the answer is saved to, or null when only success matters. connect
        // returns null for a refused request or a network error, as synchronizationErrorsAreShown
        // checks.
        return new ServerRequest(url, params, output).connect();
    }

    @Test
    public void supervisorSynchronizesOnBehalfOfASubordinate() {
        // anna is a supervisor, so her first synchronization asks which subordinate to work for.
        // The list is searched by the entry text rather than by position, and the click starts the
        // synchronization for jan.
        SynchExchangeScreen exchange = SfaTestSupport.startFirstSynchronization("anna", "anna123");
        AlertDialog subordinates = waitForAlert();
        int jan = 0;
        while (!subordinates.getListView().getItemAtPosition(jan).equals("Nowak Jan")) {
            jan++;
        }
        shadowOf(subordinates).clickOnItem(jan);
        assertTrue(techInfo(exchange), awaitSynchronization(exchange));

        // rms_selected_user holds the chosen subordinate's rep id, 2, the same id jan gets as
        // rep_id. His 3 customer links are downloaded under it.
        assertEquals(2, SFARuntime.getInstance().getSfaPersistence().getInt("rms_selected_user", 0));
        assertEquals(3, SFARuntime.getInstance().getSfaDb().selectCountQuery("R1KLI_REP", "R1KR_ID_REP = 2"));
    }

    @Test
    public void ftpUpdateUnpacksTheHelpOffersTheNewAppAndSendsTheLogs() throws Exception {
        SynchExchangeScreen exchange = firstSynchronization("jan", "jan123");
        File sfa = new File(Environment.getExternalStorageDirectory(), "SFA");
        File log = new File(sfa, "synch.log");
        // The log is written after the synchronization but before the update question is answered,
        // so the update step that follows finds it.
        Files.writeString(log.toPath(), "log line");

        // The new-versions question comes after the successful first synchronization; answering
        // yes fetches the help and the new app.
        AlertDialog update = waitForAlert();
        assertEquals(exchange.getString(R.string.message_new_versions_available), alertMessage(update));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog install = waitForAlert();
        assertEquals(exchange.getString(R.string.message_new_app_version_install), alertMessage(install));
        // the help unpacked with its version, the log sent (and removed), the new app offered to the installer
        assertTrue(new File(sfa, "help/index.html").exists() && new File(sfa, "help.ver").exists());
        // The log's removal shows that it was sent.
        assertFalse(log.exists());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the install starts ACTION_INSTALL_PACKAGE with SFA/SFA.apk on external storage
        // as its data.
        Intent installer = shadowOf(exchange).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertTrue(installer.getData().getPath().endsWith("SFA/SFA.apk"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void synchronizationErrorsAreShown() throws Exception {
        // With the wrong password the server refuses, and the tech info ends with the error prefix
        // followed by code 111.
        SynchExchangeScreen refused = SfaTestSupport.startFirstSynchronization("jan", "jan124");
        assertFalse(awaitSynchronization(refused));
        assertTrue(techInfo(refused), techInfo(refused).endsWith(refused.getString(R.string.synch_error_message_prefix) + " 111"));

        firstSynchronization("jan", "jan123");
        // another synchronization of jan still runs on the server
        Field busy = SfaTestSupport.server.getClass().getDeclaredField("busyUsers");
        busy.setAccessible(true);
        ((Set<String>) busy.get(SfaTestSupport.server)).add("jan");
        SynchExchangeScreen concurrent = SfaTestSupport.synchronize(SynchronizationTask.SYNCH_GET);
        assertFalse(awaitSynchronization(concurrent));
        assertTrue(techInfo(concurrent).contains(concurrent.getString(R.string.synch_error_no_more_concurrent_requests_allowed)));

        // a refused request (here 404, no such file) and a network error give no answer
        assertNull(annasRequest(null, "file_name", "none.txt"));
        SfaTestSupport.server.stop();
        // Setting server to null makes stop() in tearDown skip stopping it again. Later requests
        // meet a closed port and get a network error.
        SfaTestSupport.server = null;
        assertNull(annasRequest(null, "action", "getlastupload"));
        // With no server, SYNCH_GET fails and the tech info shows the network error message.
        SynchExchangeScreen offline = SfaTestSupport.synchronize(SynchronizationTask.SYNCH_GET);
        assertFalse(awaitSynchronization(offline));
        assertTrue(techInfo(offline).contains(offline.getString(R.string.synch_m_t_net_error)));
    }
}
