/*
 * Opens a customer's card through SalesPlansTest.openCard and then its repository document list.
 * It follows one document from the download question to the files stored under external storage
 * and the view intent that opens it. A second document's download fails and is reported with a
 * toast. setUp's synchronization supplies the documents the list shows.
 */
package pl.sellero.sfa.repository;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.plans.SalesPlansTest;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.RepositoryDocsListScreen;

/** The repository documents of a customer, downloaded from the server and opened. */
@RunWith(RobolectricTestRunner.class)
public class RepositoryDocsTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    @Test
    public void documentIsDownloadedAndOpened() throws Exception {
        // The first customer of the list, reached the same way as in the plan tests.
        CustomerCardScreen card = SalesPlansTest.openCard();
        card.findViewById(R.id.repositoryButton).performClick();
        RepositoryDocsListScreen screen = SfaTestSupport.next(card, RepositoryDocsListScreen.class);
        ListView list = screen.findViewById(R.id.repositoryDocsListView);
        // The list is read only after the latest dialog has closed.
        SfaTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // the active elements of the repository
        ListAdapter docs = list.getAdapter();
        assertEquals(2, docs.getCount());
        assertEquals("Cennik marzec", ((TextView) docs.getView(0, null, list).findViewById(R.id.headerText)).getText().toString());

        // not on the device yet: downloaded on yes, stored, decoded and handed to a viewer
        list.performItemClick(docs.getView(0, null, list), 0, 0);
        // A document not yet on the device asks before downloading, and the positive button starts
        // the download.
        AlertDialog download = SfaTestSupport.waitForAlert();
        assertEquals(screen.getString(R.string.new_version_of_file_found_on_server), SfaTestSupport.alertMessage(download));
        download.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File opened = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/temp/Cennik.txt");
        // The decoded copy appears in the temp folder under its file name. The stored copy is kept
        // in the repo folder under a numeric name. Both are checked after the dialog has closed.
        SfaTestSupport.waitFor(opened::exists);
        SfaTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Cennik na marzec 2026: kawa 12,50 zl.\n", Files.readString(opened.toPath()));
        assertEquals(true, new File(Environment.getExternalStorageDirectory(), "SFA/pdata/repo/16401.dat").exists());
        // The viewer is started from the application context, so its intent is read from the
        // application's shadow, not the screen's.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());

        // a document that the server doesn't hold
        list.performItemClick(docs.getView(1, null, list), 1, 0);
        // The same question is answered yes. The failure comes later as a toast, so the test waits
        // for that toast's text.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(() -> screen.getString(R.string.photo_download_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
