/*
 * Logs jan in after a first synchronization and checks two FTP settings that the main structure
 * copies from the registry into the default shared preferences. One test edits the upload folder
 * on the settings screen and follows the new value to the registry and, after a full
 * synchronization, to the server's USER_REGISTRY row. The other checks that the password is masked
 * only in its summary. Both tests wait on a preference before opening the settings, since it is
 * filled in the background.
 */
package pl.sellero.sfa.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SettingsScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;

/** The settings opened from the main screen: jan's own FTP upload folder (mainscreen.json) edited. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    @Test
    public void anEditedUploadFolderIsSavedSentAndUsed() throws Exception {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        // the main structure fills the settings from the registry, jan's own entry editable
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Polling this source key until it reads 1 ensures the settings were filled before the
        // screen opens; only then is the folder expected to be enabled.
        SfaTestSupport.waitFor(() -> prefs.getInt("main_settings_help_ftp_send_directory_source", 0) == 1);
        // clickMenuItem returns whether the menu handled the item, so the assert fails if the
        // settings entry is missing.
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_settings));
        SettingsScreen settings = SfaTestSupport.next(main, SettingsScreen.class);
        EditTextPreference folder = (EditTextPreference) settings.findPreference("main_settings_help_ftp_send_directory");
        assertTrue(folder.isEnabled());
        folder.setText("uploads/jan");
        // Runs what the change posted to the main looper before the registry is read.
        shadowOf(Looper.getMainLooper()).idle();

        // the upload reads the new folder, and the next synchronization sends it to the server
        assertEquals("uploads/jan", SysRegistryUtils.getInstance().getStringRegistryValue("updater_ftp_upload_directory", ""));
        SynchExchangeScreen exchange = SfaTestSupport.synchronize(SynchronizationTask.SYNCH_ALL);
        assertTrue(SfaTestSupport.techInfo(exchange), SfaTestSupport.awaitSynchronization(exchange));
        // Server rows are maps of strings, so the rep id is compared as "2". get() throws if no
        // row matches, which fails the test.
        Map<String, String> row = SfaTestSupport.serverRows("USER_REGISTRY").stream()
                .filter(r -> "2".equals(r.get("REU_ID_REP")) && "updater_ftp_upload_directory".equals(r.get("REU_ENTRY_NAME")))
                .findFirst().get();
        assertEquals("uploads/jan", row.get("REU_ENTRY_VALUE"));
    }

    @Test
    public void theFtpPasswordIsShownMaskedButKept() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        // the main structure copies the FTP password of the registry (base.json) into the settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        SfaTestSupport.waitFor(() -> "sfa-ftp".equals(prefs.getString("main_settings_help_ftp_password", "")));
        assertTrue(shadowOf(main).clickMenuItem(R.id.main_menu_settings));
        SettingsScreen settings = SfaTestSupport.next(main, SettingsScreen.class);
        // The summary shows seven asterisks, while the next assertion reads the unmasked value
        // from the same preferences.
        assertEquals("*******", settings.findPreference("main_settings_help_ftp_password").getSummary().toString());
        // only the summary is masked: the stored password stays as it was
        assertEquals("sfa-ftp", prefs.getString("main_settings_help_ftp_password", ""));
    }
}
