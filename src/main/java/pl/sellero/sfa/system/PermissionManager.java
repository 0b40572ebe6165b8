/*
 * Runtime permission helpers: each check method returns true when the permission is already
 * granted, otherwise asks the system to show the request and returns false at once. The user's
 * answer arrives later in the activity's onRequestPermissionsResult under the given request code,
 * so the caller has to resume its work there. A separate dialog sends the user to this app's
 * system settings page, where a refused permission can be granted by hand.
 */
package pl.sellero.sfa.system;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import pl.sellero.sfa.R;

public class PermissionManager {
    /**
     * Request codes that tell the answers apart in the activity's result callback.
     */
    public static final int REQUEST_EXTERNAL_STOREGE_PERMISSION = 1;
    public static final int REQUEST_CALL_PHONE_PERMISSION = 2;
    public static final int REQUEST_PHONE_STATE_PERMISSION = 3;

    /**
     * A false result means the request is still pending, not that it was refused; the caller
     * should not assume either outcome until the callback.
     */
    public static boolean checkExternalStoragePermission(Activity activity, int requestCode) {
        boolean result = true;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            result = false;

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);

        } // Permission has already been granted
        return result;
    }

    /**
     * Same flow for fine location; if it stays refused, showNoGpsPermissionDialog below is the
     * route to the settings page.
     */
    public static boolean checkGpsPermission(Activity activity, int requestCode) {
        boolean result = true;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            result = false;

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    requestCode);

        } // Permission has already been granted
        return result;
    }


    public static boolean checkCallPermission(Activity activity, int requestCode) {
        boolean result = true;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            result = false;

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CALL_PHONE},
                    requestCode);

        } // Permission has already been granted
        return result;
    }

    public static boolean checkPhoneStatePermission(Activity activity, int requestCode) {
        boolean result = true;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            result = false;

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    requestCode);

        } // Permission has already been granted
        return result;
    }

    public static void showNoGpsPermissionDialog(
            final Context ctx) {
        // Yes/no dialog with code 1; only the positive button acts, opening the details settings
        // page of this app's package.
        DialogFactory.getYesNoAlertDialog(ctx,
                ctx.getString(R.string.gps_permission_not_granted_warning), 1,
                new DialogFactoryListener() {
                    @Override
                    public void dialogButtonPressed(int dialogCode,
                                                    int buttonStatus) {
                        if (buttonStatus == Dialog.BUTTON_POSITIVE) {
                            Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                            myAppSettings.setData(Uri.parse("package:" + ctx.getPackageName()));
                            // NEW_TASK lets the start work from a non-activity context; NO_HISTORY
                            // and EXCLUDE_FROM_RECENTS keep the settings screen out of the back
                            // stack and the recents list.
                            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            ctx.startActivity(myAppSettings);
                        }
                    }
                }).show();
    }
}
