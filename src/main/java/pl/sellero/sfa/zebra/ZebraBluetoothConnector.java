/*
 * Before a product barcode is scanned, makes sure a known Zebra printer has been chosen. Bluetooth
 * must be on and permitted, and at least one device must be paired. If the saved printer address
 * belongs to a paired device, the QR scanner opens straight away. Otherwise the saved address is
 * cleared and the user picks a device, whose address is saved before the scanner opens. The
 * scanner is started in the given activity with the request code from
 * ZebraProductBarcodeInterpreter.
 */
package pl.sellero.sfa.zebra;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import pl.sellero.sfa.R;
import pl.sellero.sfa.functions.QRCodeScanner;
import pl.sellero.sfa.zebra.model.DeviceData;

public class ZebraBluetoothConnector {

    private final Context context;

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, and isBluetoothNotEnabled
     * treats that as disabled.
     */
    private final BluetoothAdapter bluetoothAdapter;

    private final Activity activity;

    public ZebraBluetoothConnector(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void showZebraPrinterBluetoothData() {

        if (isBluetoothNotEnabled()) {
            Toast.makeText(context, context.getString(R.string.bluetooth_is_not_active), Toast.LENGTH_SHORT).show();
            return;
        }

        // A null address means the Bluetooth permissions have not been granted
        if (bluetoothAdapter.getAddress() == null) {
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.bluetooth_permissions_required))
                    .setPositiveButton(context.getString(R.string.go_label), ((dialogInterface, i) -> openAppSettings()))
                    .show();
            return;
        }

        Set<BluetoothDevice> pairedDevices = getPairedDevices();

        if (pairedDevices.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.empty_paired_bluetooth_devices), Toast.LENGTH_SHORT).show();
            return;
        }

        List<DeviceData> devicesList = new ArrayList<>();

        for (BluetoothDevice device : pairedDevices) {
            // Devices in the imaging major class get the print type label and all others get the
            // other type label; the label is appended to the device name.
            String type = (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING)
                    ? context.getString(R.string.print_type)
                    : context.getString(R.string.other_type);

            devicesList.add(new DeviceData(device.getName() + " " + type, device.getAddress()));
        }

        // Names and addresses are both filled from this one sorted list, so the chooser's index
        // which picks the address of the name shown at that position.
        devicesList.sort(Comparator.comparing(DeviceData::getName));

        List<String> deviceNames = new ArrayList<>();
        List<String> deviceAddresses = new ArrayList<>();

        for (DeviceData devices : devicesList) {
            deviceNames.add(devices.getName());
            deviceAddresses.add(devices.getAddress());
        }

        String bluetoothAddress = ZebraPrefs.loadBluetoothAddress(context);

        // The saved address counts only while that device is still paired.
        if (bluetoothAddress != null && deviceAddresses.contains(bluetoothAddress)) {
            QRCodeScanner.openInActivity(activity, this.context, ZebraProductBarcodeInterpreter.ZEBRA_PRODUCT_BARCODE_REQUEST_CODE);
        } else {
            String title = this.context.getString(R.string.select_bluetooth_device);
            ZebraPrefs.clearBluetoothAddress(this.context);
            new AlertDialog.Builder(this.context)
                    .setTitle(title)
                    .setItems(deviceNames.toArray(new String[0]), (dialog, which) -> {
                        ZebraPrefs.saveBluetoothAddress(this.context, deviceAddresses.get(which));
                        QRCodeScanner.openInActivity(activity, this.context, ZebraProductBarcodeInterpreter.ZEBRA_PRODUCT_BARCODE_REQUEST_CODE);
                    })
                    .setPositiveButton(this.context.getString(R.string.bt_settings), (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        this.context.startActivity(intent);
                    })
                    .setNegativeButton(this.context.getString(R.string.button_cancel_label), (dialogInterface, which) -> dialogInterface.dismiss())
                    .show();
        }
    }

    /**
     * Opens this app's details page in the system settings, where the Bluetooth permissions can be
     * granted.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    private boolean isBluetoothNotEnabled() {
        return bluetoothAdapter == null || !bluetoothAdapter.isEnabled();
    }

    private Set<BluetoothDevice> getPairedDevices() {
        return bluetoothAdapter.getBondedDevices();
    }
}
