/*
 * Stand-in for the Zebra Link-OS SDK (com.zebra.sdk), which Maven Central does not serve. A
 * printer is a device and is not rebuilt here: instead of a Bluetooth link, the bytes written to this connection
 * are appended to a file that a run can read: <folder>/<address>.prn, the address with each ':'
 * made '_'. The folder is the system property "zebra.printer.dir", else "zebra-printer" in
 * java.io.tmpdir (the app's cache folder on a device). open() creates the folder and opens the
 * file; writing or closing a connection that is not open fails.
 */
package com.zebra.sdk.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BluetoothConnection implements Connection {

    private final String address;
    private OutputStream out;

    public BluetoothConnection(String address) {
        this.address = address;
    }

    /**
     * The file that this connection's bytes go to.
     */
    public static File outputFile(String address) {
        String folder = System.getProperty("zebra.printer.dir",
                new File(System.getProperty("java.io.tmpdir"), "zebra-printer").getPath());
        return new File(folder, address.replace(':', '_') + ".prn");
    }

    @Override
    public void open() throws ConnectionException {
        if (out != null) {
            return;
        }
        File file = outputFile(address);
        file.getParentFile().mkdirs();
        try {
            out = new FileOutputStream(file, true);
        } catch (IOException e) {
            throw new ConnectionException("Cannot open " + file + ": " + e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return out != null;
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        if (out == null) {
            throw new ConnectionException("Connection to " + address + " is not open");
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        }
    }

    @Override
    public void close() throws ConnectionException {
        if (out == null) {
            throw new ConnectionException("Connection to " + address + " is not open");
        }
        try {
            out.close();
        } catch (IOException e) {
            throw new ConnectionException(e.getMessage());
        } finally {
            out = null;
        }
    }
}
