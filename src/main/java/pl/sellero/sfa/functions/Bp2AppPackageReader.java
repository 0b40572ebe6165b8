/*
 * Returns the first installed application among up to nine package names configured in registry
 * keys bpower2_application_run_package_name1 through bpower2_application_run_package_name9. The
 * keys are checked in numeric order, and an empty string is returned when none is set or
 * installed.
 */
package pl.sellero.sfa.functions;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import pl.sellero.sfa.data.SysRegistryUtils;

public class Bp2AppPackageReader {
    private static final String EMPTY_VALUE = "";

    public static String getBp2AppPackage(Context context) {
        SysRegistryUtils sysRegistryUtils = SysRegistryUtils.getInstance();
        // Arrays.asList keeps key order, so name1 has priority over name2 and so on. If name1 is
        // not installed and name2 is, name2 is returned even when later names are installed too.
        List<String> appPackages = Arrays.asList(
                sysRegistryUtils.getStringRegistryValue(
                        "bpower2_application_run_package_name1", EMPTY_VALUE),
                sysRegistryUtils.getStringRegistryValue(
                        "bpower2_application_run_package_name2", EMPTY_VALUE),
                sysRegistryUtils.getStringRegistryValue(
                        "bpower2_application_run_package_name3", EMPTY_VALUE),
                sysRegistryUtils.getStringRegistryValue(
                        "bpower2_application_run_package_name4", EMPTY_VALUE),
                sysRegistryUtils.getStringRegistryValue(
                        "bpower2_application_run_package_name5", EMPTY_VALUE),
                sysRegistryUtils.getStringRegistryValue(
                        "bpower2_application_run_package_name6", EMPTY_VALUE),
                sysRegistryUtils.getStringRegistryValue(
                        "bpower2_application_run_package_name7", EMPTY_VALUE),
                sysRegistryUtils.getStringRegistryValue(
                        "bpower2_application_run_package_name8", EMPTY_VALUE),
                sysRegistryUtils.getStringRegistryValue(
                        "bpower2_application_run_package_name9", EMPTY_VALUE)
        );
        for (String appPackage : appPackages) {
            if (isAppInstalled(context, appPackage)) {
                return appPackage;
            }
        }
        return EMPTY_VALUE;
    }

    private static boolean isAppInstalled(final Context context, final String packageName) {
        // Unset keys come back as the empty default and are rejected here without querying
        // PackageManager.
        if (packageName == null || packageName.isEmpty()) return false;
        try {
            final PackageManager packageManager = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // next line is enough to report the app installed; the returned info is not used.
            packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
