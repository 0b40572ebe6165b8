/*
 * Asks the server asynchronously how long the given token's session still lasts and reports the
 * result through the listener. A bad base URL fails at once on the caller's thread. Otherwise
 * Retrofit delivers exactly one of the two callbacks.
 */
package pl.sellero.sfa.api.checkSession.function;

import android.content.Context;

import pl.sellero.sfa.api.CloudApi;
import pl.sellero.sfa.api.OnFinishResponseListener;
import pl.sellero.sfa.api.ResponseError;
import pl.sellero.sfa.api.ResponseResultType;
import pl.sellero.sfa.api.RetrofitClient;
import pl.sellero.sfa.api.checkSession.responseModel.CheckSessionResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiCheckSession {
    private static final String TAG = ApiCheckSession.class.getSimpleName();

    public static void getCheckToken(Context context, String token, OnFinishResponseListener<CheckSessionResponse> onFinishResponseListener) {
        if (!ResponseError.baseUrlContainsHttpOrHttps()) {
            // Reported as RESULT_FAILURE, the same as a network error, and with no toast.
            ResponseError.handleFailure(context, TAG, onFinishResponseListener, "BASE_URL not contains http or https");
            return;
        }

        CloudApi api = RetrofitClient.getInstance().create(CloudApi.class);
        Call<CheckSessionResponse> call = api.getCheckToken(token);

        call.enqueue(new Callback<CheckSessionResponse>() {
            @Override
            public void onResponse(Call<CheckSessionResponse> call, Response<CheckSessionResponse> response) {
                if (response.isSuccessful()) {
                    // The parsed body is passed on as it is; TokenTools reads forMinutes from it.
                    onFinishResponseListener.finish(ResponseResultType.RESULT_OK, response.body());
                } else {
                    // A non-success status becomes RESULT_FAILED, and the code, for example 401,
                    // is logged as text.
                    ResponseError.handleResponseFailed(context, TAG, onFinishResponseListener, String.valueOf(response.code()));
                }
            }

            @Override
            public void onFailure(Call<CheckSessionResponse> call, Throwable t) {
                // Network and conversion errors arrive here and become RESULT_FAILURE with the
                // exception message.
                ResponseError.handleFailure(context, TAG, onFinishResponseListener, t.getMessage());
            }
        });

    }
}
