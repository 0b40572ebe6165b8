/*
 * Resolves the URL of a web report for a report id and a customer. The stored link and its
 * parameter suffix are read from the local SQLite database, then placeholder tokens are replaced
 * with values for the current rep, the customer's tax id, today's date and the customers on
 * today's active route. getReportUrl drives the flow: getUrlFromReportDataTable runs first, then
 * urlReplacer computes every replacement value through the other helpers before substituting. When
 * the lookup yields an empty string, no substitution is done and an empty URL is returned.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class WebReportDataPreparer {

    private static final String TAG = WebReportDataPreparer.class.getSimpleName();

    /**
     * Tokens are replaced with String.replace, so they match literally, not as regular
     * expressions, and every occurrence in the URL is replaced.
     */
    private static final String CUSTOMER_ID_KEY = "$CustomerID$";
    private static final String USER_ID_KEY = "$UserID$";
    private static final String CUSTOMER_TAX_ID_KEY = "$CustomerTaxID$";
    private static final String CUSTOMER_TAX_ID_PURE_KEY = "$CustomerTaxIDPure$";
    private static final String CURRENT_DATE_KEY = "$CurrentDate$";
    private static final String CURRENT_ROUTE_CUSTOMER_LIST_KEY = "$CurrentRouteCustomerList$";

    private static final String EMPTY_VALUE = "";
    private static final String TAX_SEPARATOR = "-";

    public WebReportDataPreparer() {

    }

    public static String getReportUrl(String uuir, String customerId) {
        String reportUrlFromTable = getUrlFromReportDataTable(uuir);

        // An empty string here means no row matched, and returning early skips the route and
        // customer queries done by urlReplacer.
        if (reportUrlFromTable.isEmpty()) {
            return EMPTY_VALUE;
        }

        return urlReplacer(customerId, reportUrlFromTable);
    }

    private static String getUrlFromReportDataTable(String uuir){
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        // Only rows of report type 2 are read, and only the first matching row is used.
        String sql = "select URD_ODNOSNIK, URD_ODNOSNIK_PARAM from UI_RAPORTDANE where URD_ID_UIR = ? AND URD_RAPORT_TYP = 2";

        Cursor cursor = db.rawQuery(sql, new String[]{uuir});

        String urlWithParameter = EMPTY_VALUE;

        if(cursor.moveToFirst()) {
            String defaultUrl = cursor.getString(cursor.getColumnIndex("URD_ODNOSNIK"));
            String urlParam = cursor.getString(cursor.getColumnIndex("URD_ODNOSNIK_PARAM"));

            // A null parameter column adds nothing, so a link "abc" with a null parameter gives
            // "abc".
            urlWithParameter = defaultUrl + (urlParam != null ? urlParam : EMPTY_VALUE);
        }
        cursor.close();

        return urlWithParameter;
    }

    private static String urlReplacer(String customerId, String reportUrlFromTable) {
        String currentUserId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
        String currentCustomerTaxId = getCustomerTaxId(customerId);
        String currentCustomerTaxIdPure = getCustomerTaxIdPure(currentCustomerTaxId);
        String currentDate = getCurrentDate();
        // Needs the rep id and the date computed above, which is why this call comes after them.
        String currentRouteCustomerList = getCurrentRouteCustomerList(currentUserId, currentDate);

        // Each token is replaced even when its value is empty, so an unknown tax id turns
        // "$CustomerTaxID$" into an empty string.
        return reportUrlFromTable
                .replace(CUSTOMER_ID_KEY, customerId)
                .replace(USER_ID_KEY, currentUserId)
                .replace(CUSTOMER_TAX_ID_KEY, currentCustomerTaxId)
                .replace(CUSTOMER_TAX_ID_PURE_KEY, currentCustomerTaxIdPure)
                .replace(CURRENT_DATE_KEY, currentDate)
                .replace(CURRENT_ROUTE_CUSTOMER_LIST_KEY, currentRouteCustomerList);
    }

    private static String getCurrentRouteCustomerList(String currentUserId, String currentDate) {

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        //noinspection StringBufferReplaceableByString
        StringBuilder builder = new StringBuilder();
        builder.append("select t.TRA_ID_KLIENT from TRASA_NAZWA TN ");
        builder.append("left join TRASA t on TN.TRN_ID = T.TRA_ID_TRASA left ");
        builder.append("join KLIENT k on k.KLI_ID = t.TRA_ID_KLIENT ");
        builder.append("left join SLOWNIK s on s.SLO_ID=t.TRA_SORT ");
        builder.append("left join SLOWNIK sl on sl.SLO_ID=k.KLI_SLO_TYP ");
        // Selects customers on the route assigned to this rep for the given date with the active
        // flag set. The deletion statuses come from the registry entry
        // "customers_list_show_status_enums" (default "0") and are inserted as the body of an IN
        // list.
        builder.append("where TN.TRN_ID_REP = ? and TRN_DATA = '").append(currentDate).append("' and TRN_AKTYW = 1 and k.KLI_IS_DELETED IN(")
                .append(SysRegistryUtils.getInstance().getStringRegistryValue("customers_list_show_status_enums", "0")).append(")");

        Cursor cursor = db.rawQuery(builder.toString(), new String[]{currentUserId});

        List<String> clientsIdList = new ArrayList<>();

        while (cursor.moveToNext()) {
            clientsIdList.add(cursor.getString(0));
        }
        cursor.close();

        // Ids are joined with commas and no spaces, so ids 5 and 7 give "5,7"; no rows give an
        // empty string.
        return TextUtils.join(",", clientsIdList);
    }

    private static String getCurrentDate() {
        // The yyyy-MM-dd text uses the device's default time zone and is the value compared with
        // TRN_DATA in the route query.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static String getCustomerTaxIdPure(String currentCustomerTaxId) {
        // Removes every "-" and then trims, so "123-456-78-90" becomes "1234567890".
        return currentCustomerTaxId.replace(TAX_SEPARATOR, EMPTY_VALUE).trim();
    }

    /**
     * Looks for the customer form field named "kli_nip". When it is absent, orElse yields null,
     * getValue throws, and the catch logs the message and returns an empty string.
     */
    private static String getCustomerTaxId(String customerId) {
        try{
            CustomerFormItem customerTaxId = CustomersList.getInstance()
                    .getCustomerForm(customerId)
                    .stream()
                    .filter(it -> it.getFieldName().equals("kli_nip"))
                    .findFirst()
                    .orElse(null);

            return customerTaxId.getValue();
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, e.getMessage());
            return EMPTY_VALUE;
        }
    }
}
