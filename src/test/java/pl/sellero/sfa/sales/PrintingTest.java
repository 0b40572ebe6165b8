/*
 * Tests price-label printing from the customer card in Robolectric. A paired Bluetooth printer is
 * faked, and the scanner's answer is fed back as an activity result. The filled label dialog adds
 * entries to PrintQueueSingleton, and the queue dialog then prints them to a file in the folder
 * named by the zebra.printer.dir property. Each test walks customers(), customerCard(),
 * pairPrinter() and scan() in that order. The singleton queue and the system property are the
 * shared state, so both are reset before and after every test.
 */
package pl.sellero.sfa.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zebra.sdk.comm.BluetoothConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.data.PrintQueueSingleton;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MainScreen;

/**
 * Price labels of a customer's products, found by their barcodes, queued and printed on the
 * paired Zebra printer (the stand-in writes what it gets to a file).
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    /**
     * Bluetooth address of the faked printer; it also picks the file that
     * BluetoothConnection.outputFile reads back after printing.
     */
    private static final String PRINTER = "AC:3F:A4:00:00:01";
    /**
     * Barcode that resolves to the tea product whose two name lines and price of 7.99 the label
     * dialog shows.
     */
    private static final String TEA = "5900000210019";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        // Without this permission, the paired-device list and the connection to the printer would
        // be refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Points printer output at the per-test temporary folder; one test later swaps it for a
        // path that can't be created.
        System.setProperty("zebra.printer.dir", folder.getRoot().getPath());
        // The queue is a process-wide singleton, so labels left by another test would change every
        // queued() count.
        PrintQueueSingleton.getInstance().clearData();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("zebra.printer.dir");
        PrintQueueSingleton.getInstance().clearData();
        SfaTestSupport.stop();
    }

    /** The customer list that the main screen opens. */
    private static CustomerListActivity customers() {
        MainScreen main = OrderTest.mainScreen();
        main.findViewById(R.id.main_screen_customers_btn).performClick();
        CustomerListActivity customers = SfaTestSupport.next(main, CustomerListActivity.class);
        ListView list = customers.findViewById(R.id.customersListView);
        // The tests tap rows 0 and 1, so at least two customers must be loaded.
        SfaTestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
        list.measure(0, 0);
        // Giving the ListView a size makes it create its row views, which customerCard() then
        // reaches through getChildAt(position).
        list.layout(0, 0, 480, 2000);
        return customers;
    }

    /** The card of the customer at the position of the list, on its visit tab. */
    private static CustomerCardScreen customerCard(CustomerListActivity customers, int position) {
        ListView list = customers.findViewById(R.id.customersListView);
        // the scanners that an earlier card started are done with
        while (shadowOf(customers).getNextStartedActivity() != null) {
            // Drains every intent already started, so the peekNextStartedActivity check below sees
            // only the intent from this tap.
            continue;
        }
        // the list takes one tap in two seconds
        SfaTestSupport.waitFor(() -> list.performItemClick(list.getChildAt(position), position, 0)
                && shadowOf(customers).peekNextStartedActivity() != null);
        CustomerCardScreen card = SfaTestSupport.next(customers, CustomerCardScreen.class);
        // The card is ready for the tests only once its print button exists.
        SfaTestSupport.waitFor(() -> card.findViewById(R.id.printPriceButton) != null);
        return card;
    }

    /** Bluetooth on, with the printer paired. */
    private static void pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(printer).setName("ZQ320");
        // The faked device gets the imaging major class through BluetoothClass's int constructor,
        // called by reflection.
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        // The printer becomes the only bonded device, so it is row 0 of the device choice.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    /** The scanner that the app started answers with the code, as the camera app would. */
    private static Dialog scan(CustomerCardScreen card, String code) {
        org.robolectric.shadows.ShadowActivity.IntentForResult scanner = shadowOf(card).getNextStartedActivityForResult();
        // The scanner must have been started for a result with request code 102; any other started
        // activity fails here.
        assertEquals(102, scanner.requestCode);
        // The code goes back in the SCAN_RESULT extra with RESULT_OK, the same shape the price
        // list's scan uses.
        shadowOf(card).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        // Waits until the label dialog, recognised by its add-to-queue button, is the latest one
        // showing.
        SfaTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnAddToQueue) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Looks through the window's decor view, so any view of the dialog can be found by id.
        return text(dialog.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int queued() {
        // Counts every queued label, whichever customer it belongs to, which is how the test shows
        // that another customer's empty card leaves the queue untouched.
        return PrintQueueSingleton.getInstance().getPrintDataInfoList().size();
    }

    @Test
    public void labelsOfScannedProductsAreQueuedForTheCustomerAndPrinted() throws Exception {
        CustomerListActivity customers = customers();
        CustomerCardScreen card = customerCard(customers, 0);
        ShadowToast.reset();
        card.findViewById(R.id.printQueue).performClick();
        // Before anything is queued, opening the queue only toasts that it is empty.
        assertEquals(card.getString(R.string.empty_queue_data), ShadowToast.getTextOfLatestToast());

        // the printer is chosen from the paired devices, then the scanner opens
        pairPrinter();
        card.findViewById(R.id.printPriceButton).performClick();
        AlertDialog devices = SfaTestSupport.waitForAlert();
        // Each device row is its name followed by the print-type label.
        assertEquals("ZQ320 " + card.getString(R.string.print_type), devices.getListView().getAdapter().getItem(0));
        OrderTest.clickRow(devices.getListView(), 0);
        Dialog label = scan(card, TEA);

        // the label script's data for this customer and product: the current visit's price only
        assertEquals("Herbata czarna 100 szt", text(label, R.id.etProductLineOne));
        assertEquals("Herbata ekspresowa", text(label, R.id.etProductLineTwo));
        assertEquals(View.GONE, label.findViewById(R.id.radioLastVisit).getVisibility());
        // String.format uses the default locale, so the expected text matches whatever decimal
        // separator the app shows.
        assertEquals("Current visit: " + String.format("%.2f", 7.99), text(label, R.id.radioCurrentVisit));
        ((RadioButton) label.findViewById(R.id.radioCurrentVisit)).setChecked(true);
        // no number of copies: refused
        label.findViewById(R.id.btnAddToQueue).performClick();
        // With no copy count, the add is refused with a toast and nothing is queued.
        assertEquals(card.getString(R.string.enter_copy_value), ShadowToast.getTextOfLatestToast());
        assertEquals(0, queued());
        ((EditText) label.findViewById(R.id.etNumberOfCopy)).setText("2");
        label.findViewById(R.id.btnAddToQueue).performClick();
        assertEquals(1, queued());
        // The button's caption counts the labels added from this dialog.
        assertEquals("Add to queue (1)", text(label, R.id.btnAddToQueue));

        // scanned again from the dialog, the saved printer kept: a price of one's own, cut to cents
        label.findViewById(R.id.btnScan).performClick();
        label = scan(card, TEA);
        ((RadioButton) label.findViewById(R.id.radioOtherPrice)).setChecked(true);
        ((EditText) label.findViewById(R.id.editTextOtherPrice)).setText("5.499");
        // The price is cut, not rounded: 5.499 becomes 5.49 and not 5.50.
        assertEquals("5.49", text(label, R.id.editTextOtherPrice));
        ((EditText) label.findViewById(R.id.etNumberOfCopy)).setText("1");
        label.findViewById(R.id.btnAddToQueue).performClick();
        assertEquals(2, queued());
        ((AlertDialog) label).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // the queue is the customer's: another customer's card has none
        ShadowToast.reset();
        // Customer 1's card reports an empty queue while the two labels of customer 0 stay queued.
        customerCard(customers, 1).findViewById(R.id.printQueue).performClick();
        assertEquals(card.getString(R.string.empty_queue_data), ShadowToast.getTextOfLatestToast());
        assertEquals(2, queued());

        // the queue dialog lists both labels
        card.findViewById(R.id.printQueue).performClick();
        AlertDialog queue = SfaTestSupport.waitForAlert();
        RecyclerView rows = (RecyclerView) OrderTest.findView(queue.getWindow().getDecorView(), RecyclerView.class);
        assertEquals(2, rows.getAdapter().getItemCount());
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rows.getAdapter();
        // A holder created and bound by hand for position 0, then 1, exposes each row's texts.
        RecyclerView.ViewHolder row = adapter.createViewHolder(rows, 0);
        adapter.bindViewHolder(row, 0);
        // Both name lines are joined with one space.
        assertEquals("Herbata czarna 100 szt Herbata ekspresowa", text(row.itemView, R.id.nameLineOneTv));
        assertEquals("Price: " + String.format("%.2f", 7.99) + " (" + card.getString(R.string.current_type_price_label) + ")",
                text(row.itemView, R.id.priceTv));
        assertEquals("Copies: 2", text(row.itemView, R.id.numberOfCopyTv));
        adapter.bindViewHolder(row, 1);
        assertEquals("Price: " + String.format("%.2f", 5.49) + " (" + card.getString(R.string.other_type_price_label) + ")",
                text(row.itemView, R.id.priceTv));

        // the printer can't be reached: an error, the queue kept
        File unreachable = folder.newFile("not-a-folder");
        // A path under a regular file can't become a folder, so writing fails; the test expects
        // the error alert and a queue still holding two labels.
        System.setProperty("zebra.printer.dir", new File(unreachable, "printer").getPath());
        queue.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(() -> card.getString(R.string.print_error_occurred).equals(alertText()));
        assertEquals(2, queued());

        // printed: each label as many times as asked, filled in; then the queue is emptied
        System.setProperty("zebra.printer.dir", folder.getRoot().getPath());
        queue.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(() -> card.getString(R.string.delete_from_queue).equals(alertText()));
        // Reads back everything the connection wrote for the printer's address.
        String printed = new String(Files.readAllBytes(BluetoothConnection.outputFile(PRINTER).toPath()));
        String first = "^XA^FO20,20^A0N,30,30^FDHerbata czarna 100 szt^FS^FO20,60^A0N,25,25^FDHerbata ekspresowa^FS"
                + "^FO20,100^A0N,40,40^FD" + String.format("%.2f", 7.99) + "^FS^FO20,150^A0N,20,20^FD"
                + String.format("%.2f", 7.99) + "^FS^FO20,180^BCN,60^FD" + TEA + "^FS^XZ";
        // Copies are printed in queue order. The first label appears twice for its two copies,
        // then the second label once. Replacing the price changes both places in the script where
        // it appears.
        assertEquals(first + first + first.replace(String.format("%.2f", 7.99), String.format("%.2f", 5.49)), printed);
        // Confirming the delete prompt empties the queue and closes the queue dialog.
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(() -> queued() == 0 && !queue.isShowing());
    }

    @Test
    public void aPriceOfOnlyAPointIsRefusedAndANameWithADollarIsPrinted() throws Exception {
        CustomerCardScreen card = customerCard(customers(), 0);
        pairPrinter();
        card.findViewById(R.id.printPriceButton).performClick();
        OrderTest.clickRow(SfaTestSupport.waitForAlert().getListView(), 0);
        Dialog label = scan(card, TEA);
        ((EditText) label.findViewById(R.id.etProductLineOne)).setText("Herbata $1");
        ((EditText) label.findViewById(R.id.etNumberOfCopy)).setText("1");
        RadioButton other = label.findViewById(R.id.radioOtherPrice);
        other.setChecked(true);
        ((EditText) label.findViewById(R.id.editTextOtherPrice)).setText(".");
        label.findViewById(R.id.btnAddToQueue).performClick();
        assertEquals(card.getString(R.string.error_price_cannot_be_zero), ShadowToast.getTextOfLatestToast());
        ((RadioButton) label.findViewById(R.id.radioCurrentVisit)).setChecked(true);
        // The radio is moved away and back to "other price" before the valid price is typed.
        other.setChecked(true);
        ((EditText) label.findViewById(R.id.editTextOtherPrice)).setText("4.5");
        label.findViewById(R.id.btnAddToQueue).performClick();
        // 4.5 with one copy is accepted: exactly one label is queued.
        assertEquals(1, queued());
        ((AlertDialog) label).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        card.findViewById(R.id.printQueue).performClick();
        AlertDialog queue = SfaTestSupport.waitForAlert();
        RecyclerView rows = (RecyclerView) OrderTest.findView(queue.getWindow().getDecorView(), RecyclerView.class);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rows.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(rows, 0);
        adapter.bindViewHolder(row, 0);
        // The edited first line, dollar sign included, is what the queue row shows.
        assertEquals("Herbata $1 Herbata ekspresowa", text(row.itemView, R.id.nameLineOneTv));
        queue.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SfaTestSupport.waitFor(() -> card.getString(R.string.delete_from_queue).equals(alertText()));
        String printed = new String(Files.readAllBytes(BluetoothConnection.outputFile(PRINTER).toPath()));
        // The name reaches the label's first text field exactly as typed.
        assertTrue(printed.startsWith("^XA^FO20,20^A0N,30,30^FDHerbata $1^FS"));
    }

    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it is excluded; otherwise its message during
        // printing would be read. Any other case gives an empty string, and the waits keep
        // polling.
        return dialog instanceof AlertDialog && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)
                ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : "";
    }
}
