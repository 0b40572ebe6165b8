/*
 * Runs an SQL text through the cloud's generic request endpoint and hands the outcome to a
 * callback. The first postApiSql checks the base URL, then the token through TokenTools. Only
 * after that check passes does it read the stored token and enqueue the Retrofit call, so the
 * token read must stay inside the callback. The second overload wraps an APIResponseListener
 * around the first: it passes on the body on success and shows a toast otherwise.
 */
package pl.sellero.sfa.api.sql;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.api.APIResponseListener;
import pl.sellero.sfa.api.CloudApi;
import pl.sellero.sfa.api.OnFinishResponseListener;
import pl.sellero.sfa.api.ResponseError;
import pl.sellero.sfa.api.ResponseResultType;
import pl.sellero.sfa.api.RetrofitClient;
import pl.sellero.sfa.api.TokenTools;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs an SQL text on the cloud (legacy/request to /forms/method/sql) and hands on its JSON
 * answer, {"sql":[{...row...}]}. The token is checked first and renewed by a login when needed.
 */
public class ApiSql {
    private static final String TAG = ApiSql.class.getSimpleName();

    public static void postApiSql(Context context, String sql, OnFinishResponseListener<String> onFinishResponseListener) {
        if (!ResponseError.baseUrlContainsHttpOrHttps()) {
            ResponseError.handleFailure(context, TAG, onFinishResponseListener, "BASE_URL not contains http or https");
            return;
        }
        new TokenTools(context).checkValidityToken(type -> {
            // Any result other than RESULT_OK is passed on with a null answer, and no request is
            // sent.
            if (!type.equals(ResponseResultType.RESULT_OK)) {
                onFinishResponseListener.finish(type, null);
                return;
            }
            CloudApi api = RetrofitClient.getInstance().create(CloudApi.class);
            String token = SFARuntime.getInstance().getSfaPersistence().getString("token", "");
            // JSONObject.quote escapes the SQL so the body stays valid JSON; for example, a"b
            // becomes {"sql":"a\"b"}.
            String body = "{\"sql\":" + JSONObject.quote(sql) + "}";
            api.postRequest(token, new RequestBody(body, "/forms/method/sql", "POST", true)).enqueue(new Callback<String>() {
                @Override
                public void onResponse(Call<String> call, Response<String> response) {
                    if (response.isSuccessful()) {
                        onFinishResponseListener.finish(ResponseResultType.RESULT_OK, response.body());
                    } else {
                        // A non-2xx status goes to the failure handler with its code as text, for
                        // example "500".
                        ResponseError.handleResponseFailed(context, TAG, onFinishResponseListener, String.valueOf(response.code()));
                    }
                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // Network or conversion errors end here with the throwable's message.
                    ResponseError.handleFailure(context, TAG, onFinishResponseListener, t.getMessage());
                }
            });
        });
    }

    public static void postApiSql(Context context, String sql, APIResponseListener listener) {
        postApiSql(context, sql, (type, response) -> {
            if (type.equals(ResponseResultType.RESULT_OK)) {
                listener.onResponse(response);
            } else {
                Context listenerContext = listener.getApiResponseContext();
                if (listenerContext != null) {
                    // RESULT_FAILED shows the try-again-later message, and any other failing type
                    // shows the connection-error message. A listener with a null context gets no
                    // toast.
                    Toast.makeText(listenerContext, listenerContext.getString(type.equals(ResponseResultType.RESULT_FAILED)
                            ? R.string.api_response_error_try_again_later : R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
