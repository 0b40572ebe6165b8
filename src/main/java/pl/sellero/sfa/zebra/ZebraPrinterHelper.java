/*
 * Prints one or more label jobs to a Zebra printer over a single Bluetooth connection. It opens
 * the connection to the first job's address, fills each job's ZPL template with its values, writes
 * it once per copy and then closes. The connection field is the state shared by connect, send and
 * disconnect: connectToPrinter sets it and disconnectFromPrinter resets it to null, so the finally
 * block closes only what the normal path left open. Failures are logged and rethrown as a new
 * ConnectionException that carries only the message.
 */
package pl.sellero.sfa.zebra;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.zebra.model.PrintDataInfo;

public class ZebraPrinterHelper {

    private final static String TAG = ZebraPrinterHelper.class.getSimpleName();
    private Connection connection;

    public void print(PrintDataInfo printDataInfo) throws ConnectionException {
        List<PrintDataInfo> data = new ArrayList<>();
        data.add(printDataInfo);
        print(data);
    }

    public void print(List<PrintDataInfo> printDataInfoList) throws ConnectionException {
        try {
            // Every job in the list goes to the first job's address; an empty list throws
            // IndexOutOfBoundsException before any connection is made.
            connectToPrinter(printDataInfoList.get(0).getBluetoothAddress());

            for (PrintDataInfo temp : printDataInfoList) {
                int count = temp.getNumberOfCopy();
                // A copy count of zero or less sends nothing for that job. A count of 3 sends the
                // same filled template three times.
                for (int i = 0; i < count; i++) {
                    String preparedZpl = getZplCode(temp);
                    sendZplData(preparedZpl);
                }
            }
            // The connection is reset to null here, so the finally block skips a second close
            // after a normal run.
            disconnectFromPrinter();
        } catch (ConnectionException e) {
            Bpower2Logs.Companion.e(TAG, e.getMessage());
            throw new ConnectionException(e.getMessage());
        } finally {
            // Reached with a live connection when the connect check or a write fails, so the
            // printer link is still released.
            if (connection != null) {
                try {
                    disconnectFromPrinter();
                } catch (ConnectionException ignored) {
                    // Already logged; the original failure is the one reported.
                }
            }
        }
    }

    private String getZplCode(PrintDataInfo printDataInfo) {
        // Each placeholder is replaced at every place it occurs, in the order shown, on a copy of
        // the template.
        String zplCode = printDataInfo.getZplCode();
        // Each value is regex replacement text, so the names, which may hold a '$' or '\', are
        // quoted. A null value throws.
        return zplCode.replaceAll("@basicPrice", printDataInfo.getPrice())
                .replaceAll("@priceForLiter", printDataInfo.getLiterPrice())
                .replaceAll("@firstName", Matcher.quoteReplacement(printDataInfo.getNameLineOne()))
                .replaceAll("@secondName", Matcher.quoteReplacement(printDataInfo.getNameLineTwo()))
                .replaceAll("@barcode", printDataInfo.getBarcode());
    }

    private void connectToPrinter(String bluetoothAddress) throws ConnectionException {
        connection = new BluetoothConnection(bluetoothAddress);
        connection.open();
        try {
            // Asking for the control language makes the printer answer. An unknown language
            // throws, which leaves the connection open for print's finally block to close.
            ZebraPrinterFactory.getInstance(connection).getPrinterControlLanguage();
        } catch (ZebraPrinterLanguageUnknownException e) {
            Bpower2Logs.Companion.e(TAG, e.getMessage());
            throw new ConnectionException(e.getMessage());
        }
    }

    private void sendZplData(String zplCode) throws ConnectionException {
        // Writes are skipped without an error when the link is not connected.
        if (connection != null && connection.isConnected()) {
            // getBytes() uses the platform default charset.
            connection.write(zplCode.getBytes());
        }
    }

    private void disconnectFromPrinter() throws ConnectionException {
        if (connection != null) {
            try {
                if (connection.isConnected()) {
                    connection.close();
                }
            } catch (ConnectionException e) {
                Bpower2Logs.Companion.e(TAG, e.getMessage());
                throw new ConnectionException(e.getMessage());
            } finally {
                // The field is reset even if close throws, so later calls never reuse or retry a
                // half-closed connection.
                connection = null;
            }
        }
    }

}
