/*
 * Starts a ZXing barcode scan from either an Activity or a support Fragment. Both entry points
 * build an IntentIntegrator bound to the caller and hand it to one shared setup. The result
 * therefore comes back to that caller's onActivityResult under the given request code.
 */
package pl.sellero.sfa.functions;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SysRegistryUtils;

public class QRCodeScanner {

    public static void openInActivity(Activity activity, Context context, int requestCode) {
        open(context, new IntentIntegrator(activity), requestCode);
    }

    public static void openInFragment(Fragment fragment, Context context, int requestCode) {
        open(context, IntentIntegrator.forSupportFragment(fragment), requestCode);
    }

    private static void open(Context context, IntentIntegrator integrator, int requestCode) {
        integrator.setCaptureActivity(CaptureActivity.class);
        int screenRotationRegistryValue = SysRegistryUtils.getInstance().getRegistryValue("barcode_scanner_screen_rotation", 0);
        // Registry value 0, also the default when missing, locks orientation; any other value lets
        // the scanner rotate.
        integrator.setOrientationLocked(screenRotationRegistryValue == 0);
        integrator.setBeepEnabled(true);
        // Accepts every format the library knows, not only QR codes.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt(context.getString(R.string.scan_code));
        integrator.setRequestCode(requestCode);
        integrator.initiateScan();
    }
}
