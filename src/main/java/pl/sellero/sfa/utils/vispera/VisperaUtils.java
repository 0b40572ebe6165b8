/*
 * Builds the request pieces for an external visit API from values in the system registry: base and
 * login URLs, the visits data endpoint, query paths per customer, request headers and the SSO
 * credential object. Each getter reads the registry on every call and falls back to an empty
 * string or a fixed default when a key is unset. The project id in each visit path comes from the
 * customer's KLI_SLO_TYP in the local KLIENT table, mapped through a per-type registry key, so
 * getVisitsParameters and getVisitReportParameters each run one database query. Visit dates are
 * the current day in UTC.
 */
package pl.sellero.sfa.utils.vispera;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;

public class VisperaUtils {
    public static final String SSO_BASE_URL = "interface_vispera_sso_base_url";
    public static final String BASE_URL = "interface_vispera_api_base_url";
    /**
     * Format pattern rather than a plain key: getClientsProjectId fills %s with the customer's
     * KLI_SLO_TYP, so type "A" reads "interface_vispera_api_project_id_A".
     */
    public static final String CLIENT_PROJECT_ID = "interface_vispera_api_project_id_%s";
    public static final String ACCEPT_HEADER = "interface_vispera_api_header_accept";
    public static final String CONTENT_TYPE_HEADER = "interface_vispera_api_header_content_type";
    public static final String SSO_LOGIN_ENDPOINT = "interface_vispera_sso_login_endpoint";
    public static final String DATA_ENDPOINT = "interface_vispera_api_data_endpoint";
    public static final String SS0_USERNAME = "interface_vispera_sso_username";
    public static final String SS0_USER_PASSWORD = "interface_vispera_sso_password";
    public static final String SS0_GRAND_TYPE = "interface_vispera_sso_grant_type";
    public static final String SS0_SCOPE = "interface_vispera_sso_scope";
    public static final String SS0_CLIENT_ID = "interface_vispera_sso_client_id";
    public static final String SS0_CLIENT_SECRET = "interface_vispera_sso_client_secret";
    public static final String DATE_FORMAT = "%s-%02d-%02d";

    public static String getBaseUrl() {
        return SysRegistryUtils.getInstance().getStringRegistryValue(BASE_URL, "");
    }

    public static String getSsoBaseUrl() {
        return SysRegistryUtils.getInstance().getStringRegistryValue(SSO_BASE_URL, "");

    }

    public static String getLoginEndpoint() {
        return SysRegistryUtils.getInstance().getStringRegistryValue(SSO_LOGIN_ENDPOINT, "");

    }

    public static String getVisitsEndpoint() {
        final String endpoint = SysRegistryUtils.getInstance().getStringRegistryValue(DATA_ENDPOINT, "");
        // Base URL and endpoint are joined with one slash, so base B and endpoint E give "B/E";
        // the visit paths from getVisitsParameters are appended after that.
        return String.format("%s/%s", getBaseUrl(), endpoint);
    }

    public static String getVisitsParameters(String customerId, String time) {
        final String projectId = getClientsProjectId(customerId);
        final String day = getVisitDay();
        // time is expected as hours and minutes, e.g. "14:30" becomes "T14:30:00" and started_at
        // becomes "<day>T14:30:00"; an empty time leaves only the day, and a null time throws on
        // isEmpty.
        final String timeVal = time.isEmpty() ? "" : "T" + time + ":00";
        // The same customer id is used both for the project lookup and as store_code.
        return String.format("/%s/visits?store_code=%s&started_at=%s", projectId, customerId, day + timeVal);
    }

    public static String getVisitReportParameters(String customerId, String vispId) {
        final String projectId = getClientsProjectId(customerId);
        // Points at the prices of visit vispId inside the customer's project.
        return String.format("/%s/visits/%s/prices", projectId, vispId);
    }

    public static Map<String, String> getHeadersMap(String token) {
        final SysRegistryUtils sysRegistryUtils = SysRegistryUtils.getInstance();

        final HashMap<String, String> map = new HashMap<>();
        // The token is sent as a bearer token; a null token becomes the text "Bearer null".
        map.put("Authorization", "Bearer " +token);
        map.put("Accept", sysRegistryUtils.getStringRegistryValue(ACCEPT_HEADER, "*/*"));
        map.put("Content-Type", sysRegistryUtils.getStringRegistryValue(CONTENT_TYPE_HEADER, "application/json"));
        return map;
    }

    public static VisperaObject.Auth getAuthObject() {
        // The six SSO values are passed positionally, so their order is what maps them onto the
        // Auth constructor's parameters; each is an empty string when its key is unset.
        return new VisperaObject.Auth(SysRegistryUtils.getInstance().getStringRegistryValue(SS0_USERNAME, ""),
                SysRegistryUtils.getInstance().getStringRegistryValue(SS0_USER_PASSWORD, ""),
                SysRegistryUtils.getInstance().getStringRegistryValue(SS0_GRAND_TYPE, ""),
                SysRegistryUtils.getInstance().getStringRegistryValue(SS0_SCOPE, ""),
                SysRegistryUtils.getInstance().getStringRegistryValue(SS0_CLIENT_ID, ""),
                SysRegistryUtils.getInstance().getStringRegistryValue(SS0_CLIENT_SECRET, ""));
    }

    public static String getVisitDay() {
        final Calendar calendar = (Calendar) Calendar.getInstance().clone();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Calendar and formatter are both set to UTC, so near midnight the returned day can differ
        // from the device's local date.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The pattern "yyyy-MM-dd" gives four-digit year, then two-digit month and day; the "%s"
        // format returns that text unchanged.
        return String.format("%s", sdf.format(calendar.getTime()));
    }

    public static String getClientsProjectId(String customerId) {
        // customerId is bound as a query argument, and only the first matching row is read.
        final Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("SELECT KLI_SLO_TYP from KLIENT where KLI_ID = ?", new String[]{customerId});
        // "96" is used both when no KLIENT row matches and as the registry default when the
        // per-type key is unset.
        String projectId = "96";

        if (cursor.moveToFirst()) {
            projectId = SysRegistryUtils.getInstance().
                    getStringRegistryValue(String.format(CLIENT_PROJECT_ID, cursor.getString(0)), "96");
        }
        // The cursor is closed on both paths, whether or not a row was found.
        cursor.close();
        return projectId;
    }
}
