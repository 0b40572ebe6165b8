/*
 * Follows a customer's contact persons from the customer card through listing, adding on the form,
 * opening the mail chooser and removal, checking the screens and the KLIENT_OSOBA table. The
 * static helpers are shared: views collects matching views from a tree and is reused by
 * CustomerFormTest, loaded waits for a row count and lays the list out, persons counts rows of
 * customer 102, and backAndSave answers the form's leave question with yes. The single test has to
 * run its steps in order, since each one relies on the rows that the previous step added or
 * removed.
 */
package pl.sellero.sfa.customers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.ContactPersonFormScreen;
import pl.sellero.sfa.screens.ContactPersonsListScreen;
import pl.sellero.sfa.screens.ContactPersonsRemoveScreen;

/** A customer's contact persons: list, add, e-mail, remove. */
@RunWith(RobolectricTestRunner.class)
public class ContactPersonsTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        SfaTestSupport.firstSynchronization("jan", "jan123");
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /**
     * Depth-first walk that appends each view of the given type to found and returns that same
     * list. A matching ViewGroup is added without descending into it, so matches nested under it
     * are not collected. Callers pass a new list on each call, because calls only append.
     */
    public static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Polls until the adapter holds count rows, then measures and lays out the list so its
     * children exist; it returns the same list so calls can be chained.
     */
    static ListView loaded(ListView list, int count) {
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() == count);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Counts KLIENT_OSOBA rows of customer 102 that also match the given SQL condition, appended
     * verbatim; passing "1" therefore counts all of that customer's persons.
     */
    static long persons(String where) {
        return SFARuntime.getInstance().getSfaDb().selectCountQuery("KLIENT_OSOBA", "KOS_ID_KLIENT = 102 and " + where);
    }

    /**
     * Leaving the form raises its confirmation dialog, and the positive button saves; a validation
     * alert, if any, comes after it as a separate dialog that the caller waits for.
     */
    static AlertDialog backAndSave(ContactPersonFormScreen form) {
        form.onBackPressed();
        AlertDialog question = SfaTestSupport.waitForAlert();
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return question;
    }

    @Test
    public void personsAreListedAddedMailedAndRemoved() {
        // Position 0 of the customer list opens the card of customer 102, the customer that
        // persons counts against.
        CustomerCardScreen card = CustomerCardTest.openCard(0);
        card.findViewById(R.id.customer_person_contacts_list_button).performClick();
        // The started intent is built into an ActivityController instead of being taken with
        // SfaTestSupport.next, so the list screen's lifecycle can be paused, stopped and restarted
        // near the end.
        ActivityController<ContactPersonsListScreen> lists = Robolectric.buildActivity(ContactPersonsListScreen.class,
                shadowOf(card).getNextStartedActivity()).setup();
        ContactPersonsListScreen screen = lists.get();
        ListView list = loaded(screen.findViewById(R.id.customer_personslist_List), 2);
        assertEquals("Adam Lis", ((TextView) list.getChildAt(0).findViewById(R.id.imienazwisko_Text)).getText().toString());
        assertEquals("Kierownik", ((TextView) list.getChildAt(1).findViewById(R.id.stanowisko_Text)).getText().toString());
        // Adam can be removed, so the action bar's menu offers removal once the persons are read
        Menu options = ((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // The removal item becomes visible only after the persons are read, so its visibility is
        // polled instead of being asserted once.
        SfaTestSupport.waitFor(() -> options.findItem(R.id.remove_persons).isVisible());

        // a new person: the first name is mandatory
        shadowOf(screen).clickMenuItem(R.id.add_person);
        ContactPersonFormScreen form = SfaTestSupport.next(screen, ContactPersonFormScreen.class);
        View layout = form.findViewById(R.id.personForm_Id);
        // The form builds its fields after it opens; four EditTexts are expected, the first being
        // the first name and the second the last name, as the database check below confirms.
        SfaTestSupport.waitFor(() -> views(layout, EditText.class, new ArrayList<>()).size() == 4);
        List<EditText> fields = views(layout, EditText.class, new ArrayList<>());
        fields.get(1).setText("Nowak");
        // Saving with only the last name filled in must fail. The next alert is the
        // mandatory-field message, and dismissing it leaves the form open for the retry.
        backAndSave(form);
        AlertDialog mandatory = SfaTestSupport.waitForAlert();
        assertEquals("Field Imie is mandatory", SfaTestSupport.alertMessage(mandatory));
        mandatory.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fields.get(0).setText("Olga");
        // Position 1 of the first spinner is the choice that the saved row must carry as
        // KOS_SLO_FUNKCJA 12101.
        Spinner function = views(layout, Spinner.class, new ArrayList<>()).get(0);
        function.setSelection(1);
        layout.getRootView().measure(0, 0);
        layout.getRootView().layout(0, 0, 480, 2000);
        backAndSave(form);
        SfaTestSupport.waitFor(form::isFinishing);
        // Exactly one row must hold every entered value plus KOS_EDYT = 1; the removal step below
        // offers only editable persons, and this person is one of them.
        assertEquals(1, persons("KOS_IMIE = 'Olga' and KOS_NAZWISKO = 'Nowak' and KOS_SLO_FUNKCJA = 12101 and KOS_EDYT = 1"));

        // Adam's card offers his e-mail address
        list.performItemClick(list.getChildAt(0), 0, 0);
        ContactPersonFormScreen adam = SfaTestSupport.next(screen, ContactPersonFormScreen.class);
        View adamLayout = adam.findViewById(R.id.personForm_Id);
        SfaTestSupport.waitFor(() -> views(adamLayout, Button.class, new ArrayList<>()).size() > 0);
        List<Button> buttons = views(adamLayout, Button.class, new ArrayList<>());
        // The last button in the form is the mail button. Clicking it starts a chooser whose
        // EXTRA_INTENT holds the ACTION_SEND intent carrying the address.
        buttons.get(buttons.size() - 1).performClick();
        Intent chooser = shadowOf(adam).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("adam.lis@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // only editable persons can be removed: Adam and Olga, not Ewa
        shadowOf(screen).clickMenuItem(R.id.remove_persons);
        ContactPersonsRemoveScreen remove = SfaTestSupport.next(screen, ContactPersonsRemoveScreen.class);
        // Three persons exist at this point (the two listed plus the one just added), but only two
        // are removable. Removing the first leaves two, which persons("1") confirms along with a
        // count of zero for the removed id.
        ListView removable = loaded(remove.findViewById(R.id.customer_personslist_List), 2);
        // Clicking a row ticks it, and the accept item deletes the ticked persons at once, so the
        // counts are checked straight after.
        removable.getChildAt(0).performClick();
        shadowOf(remove).clickMenuItem(R.id.accept_remove_persons);
        assertEquals(0, persons("KOS_ID = 12001"));
        assertEquals(2, persons("1"));

        // Olga removed too: back on the list, removal is no longer offered
        shadowOf(screen).clickMenuItem(R.id.remove_persons);
        ContactPersonsRemoveScreen again = SfaTestSupport.next(screen, ContactPersonsRemoveScreen.class);
        // The list screen is stopped while the removal screen works and is restarted afterwards;
        // the wait below then expects the removal item to be hidden, since no removable person is
        // left.
        lists.pause().stop();
        loaded(again.findViewById(R.id.customer_personslist_List), 1).getChildAt(0).performClick();
        shadowOf(again).clickMenuItem(R.id.accept_remove_persons);
        lists.restart().resume();
        SfaTestSupport.waitFor(() -> !options.findItem(R.id.remove_persons).isVisible());
    }
}
