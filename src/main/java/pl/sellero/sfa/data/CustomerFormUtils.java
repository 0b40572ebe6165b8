/*
 * Builds the Android views for one customer form item and answers yes/no questions about a
 * customer from registry settings, the customer's form fields and the local database.
 * createFormView stacks a title row over a value row, and its two-argument overload asks the item
 * to build its own value widget. checkCustomerStatus and checkAssetsInCC read values from
 * CustomersList using field numbers taken from SysRegistryUtils, with defaults where the registry
 * has no entry. getCustomerStatusSingle wraps the status check for reactive callers, and
 * checkAssetsInDb answers with a direct SQL existence query.
 */
package pl.sellero.sfa.data;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.utils.RxUtils;

public class CustomerFormUtils {
    /**
     * Delegates entirely to the item, so the kind of value widget depends on that
     * CustomerFormItem's buildView.
     */
    public static View getValueView(CustomerFormItem formItem, Activity activity) {
        return formItem.buildView(activity);
    }

    /**
     * Returns a vertical column with a title row holding the item's name in black text and a value
     * row below it; a null valueView leaves the value row empty, but both rows are still added, so
     * the title always shows.
     */
    public static LinearLayout createFormView(CustomerFormItem formItem, Activity activity, View valueView) {
        LinearLayout mainLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(mainLayoutParams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);


        LinearLayout titleLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleLayout.setLayoutParams(titleLayoutParams);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);


        TextView titleTextView = new TextView(activity);
        titleTextView.setText(formItem.getName());
        titleTextView.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
        titleLayout.addView(titleTextView);


        LinearLayout valueLayout = new LinearLayout(activity);
        valueLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        valueLayout.setGravity(Gravity.CENTER_VERTICAL);

        if (valueView != null) {
            // Replaces any layout params the caller set, forcing the value view to fill the row's
            // width and wrap its height.
            valueView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            valueLayout.addView(valueView);
        }

        mainLayout.addView(titleLayout);
        mainLayout.addView(valueLayout);


        return mainLayout;
    }

    public static LinearLayout createFormView(CustomerFormItem formItem, Activity activity) {
        return createFormView(formItem, activity, getValueView(formItem, activity));
    }

    /**
     * Reads the customer field whose number comes from the registry (default "142"), parses it as
     * an int, and returns true only if it is at most the upper limit (default 279) and not in the
     * comma-separated incorrect list (default "-2,-1,0"). With the defaults, 15 gives true, 0
     * gives false and 300 gives false. A non-numeric field value or list entry makes
     * Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    public static boolean checkCustomerStatus(String customerId) {
        boolean status = false;
        String statusFieldNoStr = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_geo_status_field_no", "142");
        int statusFieldNo = Integer.parseInt(CustomersList.getInstance().getCustomerFieldValue(customerId, statusFieldNoStr));
        String incorrectStatusesStr = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_geo_status_incorrect_values", "-2,-1,0");
        int correctValuesUpperLimit = SysRegistryUtils.getInstance().getRegistryValue("gps_location_customer_card_geo_status_correct_values_upper_limit", 279);
        if (statusFieldNo <= correctValuesUpperLimit) {
            List<Integer> wrongStatusesList = new ArrayList<>();
            // Entries are parsed without trimming, so an entry with a leading space such as " -1"
            // throws instead of matching.
            String[] incorrectStatusesTab = incorrectStatusesStr.split(",");
            for (String ins : incorrectStatusesTab) {
                wrongStatusesList.add(Integer.parseInt(ins));
            }
            if (!wrongStatusesList.contains(statusFieldNo)) {
                status = true;
            }
        }
        return status;
    }

    /**
     * Defers checkCustomerStatus until subscription and applies the schedulers from
     * RxUtils.applySingleSchedulers; an exception thrown by the check reaches the subscriber as an
     * error.
     */
    public static Single<Boolean> getCustomerStatusSingle(String customerId) {
        return Single.fromCallable(() -> checkCustomerStatus(customerId))
                .compose(RxUtils.applySingleSchedulers());
    }

    /**
     * Scans the customer's form items for the one whose field number equals the
     * "customer_status_assets_field_no" registry value and returns true only if its value is
     * exactly "1"; the loop stops at the first match. Any exception in the lookup or comparison is
     * logged at debug level and yields false.
     */
    public static boolean checkAssetsInCC(String customerId) {
        boolean status = false;

        String stockFieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_assets_field_no", "");

        try {
            List<CustomerFormItem> arrayList = CustomersList.getInstance().getCustomerForm(customerId);
            for (CustomerFormItem list : arrayList) {

                if (list.getUipBdNr().equals(stockFieldNo)) {
                    if (list.getValue().equals("1"))
                        status = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.d(CustomerFormUtils.class.getSimpleName(), e.getMessage());
        }

        return status;
    }

    /**
     * Returns true when at least one PLAN_REALIZACJA row for this customer has the two fixed type
     * and subtype codes; the selected column is never read, only whether a row exists.
     */
    public static boolean checkAssetsInDb(String customerId) {
        SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor c = database.rawQuery("select PLR_TEKST2 from PLAN_REALIZACJA where PLR_ID_KLIENT = ? and PLR_SLO_TYP = 2813 and PLR_SLO_PODTYP = 2866 ",
                new String[]{customerId});
        boolean result = c.moveToFirst();
        c.close();
        return result;
    }
}
