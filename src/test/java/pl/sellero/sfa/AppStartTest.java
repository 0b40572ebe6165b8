/*
 * Checks that the app starts on the login screen. Robolectric builds the app's Application and
 * LoginScreen. The test then asserts that the screen is open with its user name and password
 * fields, that no database exists yet, and that the next started service is LogbookService.
 */
package pl.sellero.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.sellero.sfa.screens.LoginScreen;
import pl.sellero.sfa.system.LogbookService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsToTheLoginScreen() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SFAApplication);
        // The permissions are granted before LoginScreen is built, so its setup runs with storage
        // and camera already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        LoginScreen login = Robolectric.buildActivity(LoginScreen.class).setup().get();

        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.loginUsernameTextView) instanceof EditText);
        assertTrue(login.findViewById(R.id.loginPasswordTextView) instanceof EditText);
        // no database yet, and the log book service started
        assertFalse(SFARuntime.getInstance().getSfaDb().isDatabaseExists());
        // getNextStartedService takes the oldest start that no one has read yet, so this asserts
        // LogbookService was the service the app started.
        assertEquals(LogbookService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
