/*
 * Stores, reads and removes one Bluetooth address in a private SharedPreferences file; each static
 * method opens the same named file through the given Context, so no instance or setup is needed.
 */
package pl.sellero.sfa.zebra;

import android.content.Context;
import android.content.SharedPreferences;

public class ZebraPrefs {
    private static final String PREFS_NAME = "ZebraPrefs";
    private static final String PREF_BLUETOOTH_ADDRESS = "bluetoothAddress";

    public static void saveBluetoothAddress(Context context, String bluetoothAddress) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_BLUETOOTH_ADDRESS, bluetoothAddress).apply();
    }

    public static String loadBluetoothAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when no address has been saved yet or after clearBluetoothAddress.
        return prefs.getString(PREF_BLUETOOTH_ADDRESS, null);
    }

    public static void clearBluetoothAddress(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // clear() empties the whole ZebraPrefs file, not only the address key; apply() writes in
        // the background and does not report failure.
        prefs.edit().clear().apply();
    }
}
