/*
 * Drives the messages feature through Robolectric against the database filled by a first
 * synchronization, checking both the rows shown on screen and the rows written to the database.
 * One test opens the newest received message, marks it read, and sees the unread count in the
 * title drop. The other switches to the sent tab, tries to submit a new message with no receiver,
 * then picks a receiver and saves it. Each test starts from the main screen that setUp reaches by
 * logging in.
 */
package pl.sellero.sfa.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.screens.AddMessageFormScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.MessageContentScreen;
import pl.sellero.sfa.screens.MessagesScreen;

/** Received and sent messages from the main screen, one read and marked read, one written. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * The main screen reached by setUp's login; both tests begin their navigation here.
     */
    private MainScreen main;

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        // The login on the next line uses the same credentials as this synchronization.
        SfaTestSupport.firstSynchronization("jan", "jan123");
        main = SfaTestSupport.loginToMainScreen("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    private MessagesScreen openMessages() {
        // The messages button on the main screen starts the messages activity, and next returns
        // that started activity typed as MessagesScreen.
        main.findViewById(R.id.main_screen_messages_btn).performClick();
        return SfaTestSupport.next(main, MessagesScreen.class);
    }

    /**
     * Both parts of the condition must hold at the same time: the adapter has exactly count rows,
     * and a latest dialog exists and is closed. Before any dialog has been shown, getLatestDialog
     * is null and the condition stays false.
     */
    private static ListAdapter loadedList(MessagesScreen screen, int count) {
        // the list of the tab shown, once its loading is over
        SfaTestSupport.waitFor(() -> ((ListView) screen.findViewById(R.id.messagesListView)).getAdapter().getCount() == count
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        // The adapter is looked up again after the wait rather than reused from inside the
        // condition.
        return ((ListView) screen.findViewById(R.id.messagesListView)).getAdapter();
    }

    private static String text(android.view.View row, int id) {
        // Reads the text of a TextView inside a list row; if the row has no view with that id,
        // getText fails with a NullPointerException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void receivedMessageIsReadAndMarkedRead() {
        MessagesScreen messages = openMessages();
        ListView list = messages.findViewById(R.id.messagesListView);
        // The received tab is the one shown first, and it must hold two rows.
        ListAdapter received = loadedList(messages, 2);
        // newest first; one of the two is unread
        android.view.View newest = received.getView(0, null, list);
        assertEquals("Spotkanie", text(newest, R.id.messageRowTitleTextView));
        assertEquals("Anna Kowalska", text(newest, R.id.messageRowAuthorTextView));
        // A title ending in "(1)" means one of the two received messages is counted as unread.
        assertTrue(messages.getTitle().toString().endsWith("(1)"));

        // Clicking position 0 opens the content screen of the newest message.
        list.performItemClick(newest, 0, 0);
        MessageContentScreen content = SfaTestSupport.next(messages, MessageContentScreen.class);
        TextView body = content.findViewById(R.id.messageContentText);
        // The body is waited for rather than read straight after the screen starts.
        SfaTestSupport.waitFor(() -> body.getText().toString().equals("Spotkanie w piatek o 10."));
        content.findViewById(R.id.message_read_button).performClick();
        // After a single click, the read button is disabled.
        assertFalse(content.findViewById(R.id.message_read_button).isEnabled());
        // The read mark is a row in SMS_CZYTANY pairing message 16002 with rep 2, and exactly one
        // such row must exist.
        assertEquals(1, SFARuntime.getInstance().getSfaDb().selectCountQuery("SMS_CZYTANY", "SMSCZ_ID_SMS = 16002 and SMSCZ_ID_REP = 2"));

        // A fresh MessagesScreen is built directly, not through navigation, so it loads its list
        // and title again from the database.
        MessagesScreen again = Robolectric.buildActivity(MessagesScreen.class).setup().get();
        loadedList(again, 2);
        assertTrue(again.getTitle().toString().endsWith("(0)"));
    }

    @Test
    public void newMessageNeedsAReceiverAndIsSaved() throws Exception {
        MessagesScreen messages = openMessages();
        // The received tab finishes loading before the tab is switched, so the two loadings do not
        // overlap.
        loadedList(messages, 2);
        FragmentTabHost tabs = messages.findViewById(android.R.id.tabhost);
        // Tab 1 is the sent tab; loadedList then waits for its single row.
        tabs.setCurrentTab(1);
        ListAdapter sent = loadedList(messages, 1);
        assertEquals("Anna Kowalska", text(sent.getView(0, null, null), R.id.messageRowAuthorTextView));

        shadowOf(messages).clickMenuItem(R.id.new_message);
        AddMessageFormScreen form = SfaTestSupport.next(messages, AddMessageFormScreen.class);
        // The private receivers field is read by reflection. The wait below ends only when this
        // field is non-null and non-empty, so the form is used only after its receivers have
        // loaded.
        Field receivers = AddMessageFormScreen.class.getDeclaredField("receivers");
        receivers.setAccessible(true);
        SfaTestSupport.waitFor(() -> {
            try {
                Vector<?> v = (Vector<?>) receivers.get(form);
                return v != null && !v.isEmpty();
            } catch (IllegalAccessException e) {
                // After setAccessible(true) the field is readable; wrapping the checked exception
                // in an AssertionError lets the lambda fail the test without declaring a throw.
                throw new AssertionError(e);
            }
        });
        ((TextView) form.findViewById(R.id.messageAddSubjectEditText)).setText("Zamowienie");
        ((TextView) form.findViewById(R.id.messageAddContentEditText)).setText("Prosze o cennik.");
        // With a subject and a body but no receiver, submitting must raise the no-receiver alert.
        // The alert is dismissed so that the next getLatestDialog returns the receiver choice
        // dialog.
        form.findViewById(R.id.messageAddSubmitButton).performClick();
        assertEquals(form.getString(R.string.message_add_no_receiver_selected_error),
                SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

        form.findViewById(R.id.messageAddReceiversButton).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = choice.getListView();
        int anna = -1;
        // Scans every option and keeps the index of the last one whose text matches; anna stays -1
        // if none matches.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (options.getAdapter().getItem(i).toString().equals("Kowalska Anna")) {
                anna = i;
            }
        }
        assertTrue(anna >= 0);
        // Checks the entry and confirms it; idling the main looper then runs the posted work, so
        // the label is updated before it is read.
        shadowOf(options).performItemClick(anna);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The label is the resource text, a space, and the chosen name.
        assertEquals(form.getString(R.string.message_add_receivers_list_label) + " Kowalska Anna",
                ((TextView) form.findViewById(R.id.messageAddCurrentlySelectedReceiversText)).getText().toString());

        form.findViewById(R.id.messageAddSubmitButton).performClick();
        // The second submit shows a confirmation alert; its positive button saves, and the form
        // then finishes.
        SfaTestSupport.waitForAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(form::isFinishing);
        // Joining SMS to SMS_REP on the message id gives the author and the receiver in one row;
        // the keys of the returned Hashtable are lower-case column names.
        Hashtable<?, ?> saved = SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select SMS_ID, SMS_ID_AUTOR, SMS_TRESC, SMSR_ID_REP from SMS join SMS_REP on SMSR_ID_SMS = SMS_ID where SMS_TEMAT = 'Zamowienie'", null);
        assertEquals("2", String.valueOf(saved.get("sms_id_autor")));
        assertEquals("Prosze o cennik.", saved.get("sms_tresc"));
        assertEquals("1", String.valueOf(saved.get("smsr_id_rep")));
        // Only a lower bound of 2000000 is checked for the new id, not an exact value.
        assertTrue(Integer.parseInt(String.valueOf(saved.get("sms_id"))) >= 2000000);
        // the sent tab lists it first, with its date
        MessagesScreen again = Robolectric.buildActivity(MessagesScreen.class).setup().get();
        // As before, the received tab loads before switching to the sent tab.
        loadedList(again, 2);
        ((FragmentTabHost) again.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The sent tab now holds two rows, and the new message is at position 0.
        assertEquals("Zamowienie", text(loadedList(again, 2).getView(0, null, null), R.id.messageRowTitleTextView));
    }
}
