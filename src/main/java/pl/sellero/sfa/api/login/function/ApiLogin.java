/*
 * Logs in asynchronously with the encoded user key and the configured scope, and hands the first
 * AuthResponse of the returned list to the listener. A non-success or empty reply becomes
 * RESULT_FAILED, and a transport error becomes RESULT_FAILURE.
 */
package pl.sellero.sfa.api.login.function;

import android.content.Context;

import java.util.List;

import pl.sellero.sfa.api.ApiKeys;
import pl.sellero.sfa.api.CloudApi;
import pl.sellero.sfa.api.CloudApiServiceUtils;
import pl.sellero.sfa.api.OnFinishResponseListener;
import pl.sellero.sfa.api.ResponseError;
import pl.sellero.sfa.api.ResponseResultType;
import pl.sellero.sfa.api.RetrofitClient;
import pl.sellero.sfa.api.login.modelResponse.AuthResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiLogin {
    private static final String TAG = ApiLogin.class.getSimpleName();

    public static void postLogin(Context context, OnFinishResponseListener<AuthResponse> onFinishResponseListener) {
        if (!ResponseError.baseUrlContainsHttpOrHttps()) {
            // Without an http base URL no request is sent, and the listener gets RESULT_FAILURE
            // immediately.
            ResponseError.handleFailure(context, TAG, onFinishResponseListener, "BASE_URL not contains http or https");
            return;
        }
        CloudApi api = RetrofitClient.getInstance().create(CloudApi.class);
        Call<List<AuthResponse>> call = api.loginCall(CloudApiServiceUtils.getUserKey(), ApiKeys.SCOPE);

        call.enqueue(new Callback<List<AuthResponse>>() {
            @Override
            public void onResponse(Call<List<AuthResponse>> call, Response<List<AuthResponse>> response) {
                if (isResponseResultOk(response)) {
                    // Only element 0 is used; any further entries in the list are ignored.
                    onFinishResponseListener.finish(ResponseResultType.RESULT_OK, response.body().get(0));
                } else {
                    // Also reached for a 200 reply with a null or empty list, so the logged code
                    // can read "200".
                    ResponseError.handleResponseFailed(context, TAG, onFinishResponseListener, String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<List<AuthResponse>> call, Throwable t) {
                ResponseError.handleFailure(context, TAG, onFinishResponseListener, t.getMessage());
            }
        });

    }

    /**
     * Guards the get(0) call: success alone is not enough, the list must exist and hold at least
     * one entry.
     */
    private static boolean isResponseResultOk(Response<List<AuthResponse>> response) {
        return response.isSuccessful() && response.body() != null && response.body().size() > 0;
    }
}
