/*
 * Resolves a customer's web-side id from its local SFA id by sending a stored SQL text to a remote
 * SQL API. The SQL text is kept in the local SQL_ZAPYTANIE table under an id read from a registry
 * entry. getSqlQuery reads it, fills in the customer id and flattens its whitespace.
 * getWebCustomerIdBySfaId then posts it and takes kli_id from the first row of the JSON reply. The
 * answer arrives asynchronously through the listener, and only on success.
 */
package pl.sellero.sfa.functions;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.api.OnFinishResponseListener;
import pl.sellero.sfa.api.ResponseResultType;
import pl.sellero.sfa.api.sql.ApiSql;
import pl.sellero.sfa.data.SysRegistryUtils;

public class SqlzReader {

    public static final String CLIENT_ID_EMPTY_VALUE = "";

    public static void getWebCustomerIdBySfaId(Context context, String sfaId, OnFinishResponseListener<String> onFinishResponseListener) {
        String sqlzId = SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_api_customer_get_bp2id_by_sfaid_sqlzid", CLIENT_ID_EMPTY_VALUE);
        String sqlZapytanie = getSqlQuery(sqlzId, sfaId);
        // The listener runs only for RESULT_OK. RESULT_FAILED and RESULT_FAILURE each show their
        // own toast, and any other result type is ignored, so the caller gets no callback in those
        // cases.
        ApiSql.postApiSql(context, sqlZapytanie, (apiResultType, serviceResponse) -> {
            if (apiResultType.equals(ResponseResultType.RESULT_OK)) {
                onFinishResponseListener.finish(apiResultType, getCustomerIdBySqlResponse(serviceResponse));
            } else if (apiResultType.equals(ResponseResultType.RESULT_FAILED)) {
                Toast.makeText(context, context.getString(R.string.api_response_error_try_again_later), Toast.LENGTH_SHORT).show();
            } else if (apiResultType.equals(ResponseResultType.RESULT_FAILURE)) {
                Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * When no row matches sqlzId, the empty starting text goes through placeholder handling and
     * comes back empty. The cursor is closed in finally even if reading the column fails.
     */
    public static String getSqlQuery(String sqlzId, String customerId){
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String query = "SELECT SQLZ_ZAPYTANIE FROM SQL_ZAPYTANIE WHERE SQLZ_ID = ?";
        String[] params = {
                sqlzId //0
        };
        Cursor cursor = db.rawQuery(query, params);

        String sqlZapytanie = "";
        try {
            if (cursor.moveToFirst()) {
                sqlZapytanie = cursor.getString(cursor.getColumnIndex("SQLZ_ZAPYTANIE"));
            }
        } finally {
            cursor.close();
        }
        return replaceParamInSql(sqlZapytanie, customerId);
    }

    /**
     * Replaces every $CustomerID$ with param, then trims, turns newlines and tabs into spaces and
     * collapses runs of spaces. For example, "SELECT *\n\tFROM k WHERE id = $CustomerID$" with
     * param 7 becomes "SELECT * FROM k WHERE id = 7". A null param leaves the placeholder
     * unchanged.
     */
    private static String replaceParamInSql(String sql, String param) {
        if (param != null && sql.contains("$CustomerID$")) {
            sql = sql.replace("$CustomerID$", param);
        }

        sql = sql.trim();
        sql = sql.replaceAll("\n", " ");
        sql = sql.replaceAll("\t", " ");
        sql = sql.replaceAll("( )+", " ");
        return sql;
    }

    /**
     * Expects a JSON object whose sql array holds at least one object with a kli_id string.
     * Malformed JSON, a missing key or an empty array all end in JSONException and return
     * CLIENT_ID_EMPTY_VALUE.
     */
    private static String getCustomerIdBySqlResponse(String serviceResponse) {
        try {
            JSONObject jsonObject = new JSONObject(serviceResponse);
            JSONArray sqlJSONArray = jsonObject.getJSONArray("sql");
            return sqlJSONArray.getJSONObject(0).getString("kli_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return CLIENT_ID_EMPTY_VALUE;
    }

}
