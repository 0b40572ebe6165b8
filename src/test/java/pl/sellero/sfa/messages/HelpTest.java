/*
 * Checks that the help pages unpacked during the first synchronization are shown by HelpScreen
 * from the customer card's info button. It also checks that, once the index file is deleted, the
 * same button shows a toast saying there are no help files.
 */
package pl.sellero.sfa.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.plans.SalesPlansTest;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.HelpScreen;

/** The help pages that the FTP update unpacks, opened from the customer visit tab. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    @Test
    public void helpFromTheUpdateIsShown() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        // Two alerts follow the first synchronization: the first is accepted and the second
        // declined, after which the help index must exist in external storage.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        File index = new File(Environment.getExternalStorageDirectory(), "SFA/help/index.html");
        assertTrue(index.exists());

        CustomerCardScreen card = SalesPlansTest.openCard();
        card.findViewById(R.id.customerCardinfoButton).performClick();
        HelpScreen help = SfaTestSupport.next(card, HelpScreen.class);
        // The WebView is expected to load the index as a file URL built from its path.
        assertEquals("file:///" + index.getPath(), shadowOf((WebView) help.findViewById(R.id.helpWebView)).getLastLoadedUrl());

        // without the help files the tab says so
        assertTrue(index.delete());
        // With index.html deleted, the info button shows the no-help-files toast instead of
        // opening HelpScreen.
        card.findViewById(R.id.customerCardinfoButton).performClick();
        assertEquals(card.getString(R.string.message_no_help_files), ShadowToast.getTextOfLatestToast());
    }
}
