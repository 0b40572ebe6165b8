/*
 * Tests the expenses list and form of a rep, whose new expenses need a registered work day and a
 * free id in the rep's KOSZT range. Helpers chain together: list opens ExpensesScreen from the
 * main screen, add opens a new form from its menu, and fill enters the two text fields, optionally
 * picks a reason, presses Back and confirms the save alert. fill returns at once, so callers wait
 * either for the form to finish or for an error. fields is a generic depth-first view search, also
 * used by CoachingsTest. Each test synchronizes and logs in by itself.
 */
package pl.sellero.sfa.ownwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.screens.ExpenseFormScreen;
import pl.sellero.sfa.screens.ExpensesScreen;
import pl.sellero.sfa.screens.MainScreen;

/** Expenses of the registered work day, listed, added, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ExpensesTest {

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
    }

    @After
    public void tearDown() throws Exception {
        SfaTestSupport.stop();
    }

    /** The views of the built form, in their order, of the given type. */
    static <T extends View> List<T> fields(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static ExpensesScreen list(MainScreen main) {
        main.findViewById(R.id.main_screen_expenses_btn).performClick();
        ExpensesScreen screen = SfaTestSupport.next(main, ExpensesScreen.class);
        // The screen is returned only while it is not finishing.
        SfaTestSupport.waitFor(() -> !screen.isFinishing());
        return screen;
    }

    /** The form with the invoice number and net amount entered and the reason picked, then Back. */
    private static ExpenseFormScreen fill(ExpenseFormScreen form, String number, String amount, boolean isNew) {
        // Waits for exactly two EditTexts, the invoice number and then the net amount.
        SfaTestSupport.waitFor(() -> fields(form.mainLayout, EditText.class, new ArrayList<>()).size() == 2);
        List<EditText> texts = fields(form.mainLayout, EditText.class, new ArrayList<>());
        texts.get(0).setText(number);
        texts.get(1).setText(amount);
        if (isNew) {
            // Only a new form gets reason position 2; an edited form keeps its stored reason.
            fields(form.mainLayout, Spinner.class, new ArrayList<>()).get(0).setSelection(2);
        }
        // Back is sent as a key event, and the save question that follows is confirmed with its
        // positive button.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return form;
    }

    private static ExpenseFormScreen add(ExpensesScreen list, String number, String amount) {
        shadowOf(list).clickMenuItem(R.id.new_expense_menu);
        return fill(SfaTestSupport.next(list, ExpenseFormScreen.class), number, amount, true);
    }

    @Test
    public void expensesAreAddedEditedAndDeletedWithinTheIdRange() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        SfaDatabase db = SFARuntime.getInstance().getSfaDb();

        // no expense before the work day is registered
        ExpensesScreen list = list(main);
        shadowOf(list).clickMenuItem(R.id.new_expense_menu);
        // Before presence is registered, the new-expense menu only shows the warning alert.
        assertEquals(list.getString(R.string.presence_not_registered_warning), SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        // Positions 1 and 0 register one activity, and the wait holds until PresenceHandler
        // reports the day as registered.
        PresenceTest.registerPresence(main, 1, 0);
        SfaTestSupport.waitFor(() -> new pl.sellero.sfa.data.PresenceHandler().isWorkDayRegistered());

        // the net amount is mandatory
        ExpenseFormScreen form = add(list, "501", "");
        // An empty amount raises the mandatory alert naming "Kwota netto". The form is then
        // finished by hand, because the save did not close it.
        assertEquals(form.getString(R.string.message_mandatory_field_empty).replace("[FIELD]", "Kwota netto"),
                SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        form.finish();
        ExpenseFormScreen first = add(list, "501", "40.50");
        SfaTestSupport.waitFor(first::isFinishing);
        ExpenseFormScreen second = add(list, "502", "12");
        SfaTestSupport.waitFor(second::isFinishing);
        // jan's range of KOSZT ids (2000000 to 2000002) is used up
        add(list, "503", "7");
        // The third add is refused with the id-range alert, and the count of rep 2's rows with
        // KSZ_NUM1 17032 stays at 2.
        assertEquals(list.getString(R.string.message_id_range_max), SfaTestSupport.alertMessage(SfaTestSupport.waitForAlert()));
        assertEquals(2, db.selectCountQuery("KOSZT", "KSZ_ID_REP = 2 and KSZ_NUM1 = 17032"));

        // the list shows both, the newest first; the second is edited
        list = list(main);
        ListView rows = list.findViewById(R.id.expensesListView);
        SfaTestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        View row = rows.getAdapter().getView(0, null, rows);
        // Row 0 is the expense added last: number 502, value 12, reason Parking.
        assertEquals("502 12 Parking", ((TextView) row.findViewById(R.id.expensesRowNumberTextView)).getText() + " "
                + ((TextView) row.findViewById(R.id.expensesRowValueView)).getText() + " "
                + ((TextView) row.findViewById(R.id.expensesReasonTextView)).getText());
        rows.performItemClick(row, 0, 0);
        // Editing passes isNew false, so the reason spinner is untouched and only the amount
        // changes from 12 to 15.
        ExpenseFormScreen edit = fill(SfaTestSupport.next(list, ExpenseFormScreen.class), "502", "15", false);
        SfaTestSupport.waitFor(edit::isFinishing);
        // KSZ_ID 2000002 is the last id of the range, taken by the second expense.
        assertEquals("15", db.selectRowQuery("select KSZ_KWOTA_NETTO from KOSZT where KSZ_ID = 2000002", null).get("ksz_kwota_netto"));

        // delete mode: the first expense is checked and deleted, and its deletion queued
        shadowOf(list).clickMenuItem(R.id.delete_menu);
        ExpensesScreen delete = SfaTestSupport.next(list, ExpensesScreen.class);
        ListView deleteRows = delete.findViewById(R.id.expensesListView);
        SfaTestSupport.waitFor(() -> deleteRows.getAdapter().getCount() == 2);
        ((CheckBox) deleteRows.getAdapter().getView(1, null, deleteRows).findViewById(R.id.expensesRowDeleteCheckBox)).setChecked(true);
        shadowOf(delete).clickMenuItem(R.id.delete_menu);
        SfaTestSupport.waitFor(delete::isFinishing);
        assertEquals(1, db.selectCountQuery("KOSZT", "KSZ_ID_REP = 2"));
        // One KOSZT row remains for rep 2, and one upload_delete entry for KOSZT is queued in
        // scn_upload.
        assertEquals(1, db.selectCountQuery("scn_upload", "table_name = 'KOSZT' and type = 'upload_delete'"));
    }

    @Test
    public void anInvoiceDateWhosePickerIsCancelledIsSavedAsADate() {
        ExpenseFormScreen form = newExpenseForm();
        // the invoice date, today by default, opened in its picker and the picker cancelled
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Clicks every button whose text is today's date; that button opens the picker read next
        // as the latest dialog.
        for (Button button : fields(form.mainLayout, Button.class, new ArrayList<>())) {
            if (today.equals(button.getText().toString())) {
                button.performClick();
            }
        }
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
        // fill returns the form, and that form's isFinishing is the condition of the wait.
        SfaTestSupport.waitFor(fill(form, "601", "10", true)::isFinishing);
        assertEquals(today, SFARuntime.getInstance().getSfaDb().selectRowQuery(
                "select KSZ_DATA_FAKTURY from KOSZT where KSZ_NR_FAKTURY = '601'", null).get("ksz_data_faktury"));
    }

    @Test
    public void anExpenseOfARepWithoutAnIdRangeIsNotSaved() {
        // iga (visitgrid.json) has an id range for her work days but none for KOSZT
        SfaTestSupport.firstSynchronization("iga", "iga123");
        MainScreen main = SfaTestSupport.loginToMainScreen("iga", "iga123");
        PresenceTest.registerPresence(main, 1, 0);
        SfaTestSupport.waitFor(() -> new pl.sellero.sfa.data.PresenceHandler().isWorkDayRegistered());

        // The save fails with a toast, the form stays open, and no KOSZT row exists for rep 31001.
        ExpenseFormScreen form = add(list(main), "601", "25");
        SfaTestSupport.waitFor(() -> form.getString(R.string.message_form_save_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertEquals(0, SFARuntime.getInstance().getSfaDb().selectCountQuery("KOSZT", "KSZ_ID_REP = 31001"));
    }

    @Test
    public void theFormsTabButtonsFocusTheirFirstShownField() {
        ExpenseFormScreen form = newExpenseForm();
        // the second tab holds only the hidden notes: its button focuses nothing, the first tab's the invoice number
        List<Button> tabs = fields(form.tabsLayout, Button.class, new ArrayList<>());
        // tabsLayout holds two buttons. Clicking the second must leave the form open; clicking the
        // first must focus the first EditText.
        assertEquals(2, tabs.size());
        tabs.get(1).performClick();
        assertEquals(false, form.isFinishing());
        tabs.get(0).performClick();
        assertTrue(fields(form.mainLayout, EditText.class, new ArrayList<>()).get(0).isFocused());
    }

    /** jan's new expense form, once his work day is registered. */
    private static ExpenseFormScreen newExpenseForm() {
        SfaTestSupport.firstSynchronization("jan", "jan123");
        MainScreen main = SfaTestSupport.loginToMainScreen("jan", "jan123");
        PresenceTest.registerPresence(main, 1, 0);
        SfaTestSupport.waitFor(() -> new pl.sellero.sfa.data.PresenceHandler().isWorkDayRegistered());
        ExpensesScreen list = list(main);
        shadowOf(list).clickMenuItem(R.id.new_expense_menu);
        ExpenseFormScreen form = SfaTestSupport.next(list, ExpenseFormScreen.class);
        // The form is returned once both text fields exist.
        SfaTestSupport.waitFor(() -> fields(form.mainLayout, EditText.class, new ArrayList<>()).size() == 2);
        return form;
    }
}
