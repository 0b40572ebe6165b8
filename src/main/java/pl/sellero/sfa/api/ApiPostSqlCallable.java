/*
 * Runs one SQL text against the cloud request endpoint and returns the raw response body, or an
 * empty string on any failure. After a non-successful reply it logs in again, stores the new token
 * and retries once.
 */
package pl.sellero.sfa.api;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.api.login.modelResponse.AuthResponse;
import pl.sellero.sfa.api.sql.RequestBody;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import retrofit2.Call;
import retrofit2.Response;

public class ApiPostSqlCallable implements Callable<String> {
    private static final String TAG = ApiPostSqlCallable.class.getSimpleName();
    private static final String EMPTY_VALUE = "";

    private String sqlQuery;

    public ApiPostSqlCallable(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    @Override
    public String call() {
        // No request is made unless the base URL passes ResponseError's http substring test.
        if (!ResponseError.baseUrlContainsHttpOrHttps()) {
            return EMPTY_VALUE;
        }

        CloudApi api = RetrofitClient.getInstance().create(CloudApi.class);

        String token = SFARuntime.getInstance().getSfaPersistence().getString("token", EMPTY_VALUE);
        // JSONObject.quote escapes quotes and newlines in the query, so the body stays valid JSON.
        String sqlBody = "{\"sql\":" + JSONObject.quote(sqlQuery) + "}";
        Call<String> call = api.postRequest(token, new RequestBody(sqlBody, "/forms/method/sql", "POST", true));
        try {
            // execute() is synchronous, so call() blocks its thread for up to three round trips:
            // request, login and retry.
            Response<String> response = call.execute();
            if (!response.isSuccessful()) {
                // Any non-success status triggers the re-login, not only an authorisation error.
                Call<List<AuthResponse>> reLogin = api.loginCall(CloudApiServiceUtils.getUserKey(), ApiKeys.SCOPE);
                Response<List<AuthResponse>> result = reLogin.execute();
                if (result.isSuccessful()) {
                    String newToken = result.body().get(0).getCloudToken();
                    SFARuntime.getInstance().getSfaPersistence().setString("token", newToken);
                    // retry the request once with the refreshed token
                    response = api.postRequest(newToken, new RequestBody(sqlBody, "/forms/method/sql", "POST", true)).execute();
                    if (response.isSuccessful()) {
                        return response.body();
                    }
                }
                return EMPTY_VALUE;
            }
            return response.body();
        } catch (Throwable throwable) {
            Bpower2Logs.Companion.e(TAG, throwable.getMessage());
            return EMPTY_VALUE;
        }
    }
}
