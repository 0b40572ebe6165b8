/*
 * Answers connectivity questions using the Android connectivity and settings services. One check
 * returns a boolean for whether the active network uses a known transport. The other two return
 * the strings "1" or "0", one for the active network's type and one for airplane mode. All methods
 * are static and keep no state between calls.
 */
package pl.sellero.sfa.utils.internet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class InternetUtils {


    // <editor-fold defaultstate="collapsed" desc="Class variables">
    private static final String RESULT_ON = "1";
    private static final String RESULT_OFF = "0";
    // </editor-fold>


    public enum InternetType {
        MOBILE_TYPE, WIFI_TYPE
    }

    /**
     * On API 23 and later, returns true when the active network reports a Wi-Fi, cellular,
     * Ethernet or Bluetooth transport. Older versions fall back to the connected flag of the
     * active NetworkInfo. Having a transport alone does not show that internet traffic actually
     * gets through.
     */
    public static boolean checkConnection(Context context) {

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Network network = connectivityManager.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            return networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }

    /**
     * Compares only the active network's type with the requested one and does not check whether it
     * is connected. With no active network, both types give "0".
     */
    public static String isInternetOn(Context context, InternetType in) {
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNW = connec.getActiveNetworkInfo();
        if (activeNW != null) {
            switch (in) {
                case MOBILE_TYPE:
                    if (activeNW.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return RESULT_ON;
                    }

                    return RESULT_OFF;
                case WIFI_TYPE:
                    if (activeNW.getType() == ConnectivityManager.TYPE_WIFI) {
                        return RESULT_ON;
                    }
                    break;
            }
        }
        return RESULT_OFF;
    }

    public static String isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which gives "0".
        if (Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
            return RESULT_ON;
        } else {
            return RESULT_OFF;
        }
    }

}
