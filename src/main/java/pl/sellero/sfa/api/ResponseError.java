/*
 * Shared error reporting for the asynchronous API calls. Each handler first tells the listener the
 * outcome with a null response, then logs the message, and only then shows a toast if asked to.
 */
package pl.sellero.sfa.api;

import android.content.Context;
import android.widget.Toast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ResponseError {
    private static final String HTTP_KEY = "http";
    private static final String HTTPS_KEY = "https";

    public static void handleResponseFailed(Context context, String tag, OnFinishResponseListener onFinishResponseListener, String response) {
        handleResponseFailed(context, tag, onFinishResponseListener, response, false);
    }

    /**
     * Used when the server answered with a non-success status; callers pass the code as text, for
     * example "404", which ends up in the log.
     */
    public static void handleResponseFailed(Context context, String tag, OnFinishResponseListener onFinishResponseListener, String response, Boolean showToast) {
        onFinishResponseListener.finish(ResponseResultType.RESULT_FAILED, null);
        Bpower2Logs.Companion.e(tag, response);
        if (showToast) {
            Toast.makeText(context, context.getString(R.string.api_response_error_try_again_later), Toast.LENGTH_SHORT).show();
        }
    }

    public static void handleFailure(Context context, String tag, OnFinishResponseListener onFinishResponseListener, String response) {
        handleFailure(context, tag, onFinishResponseListener, response, false);
    }

    /**
     * Used for transport failures and for a base URL without http. A null showToast would fail
     * when unboxed.
     */
    public static void handleFailure(Context context, String tag, OnFinishResponseListener onFinishResponseListener, String response, Boolean showToast) {
        onFinishResponseListener.finish(ResponseResultType.RESULT_FAILURE, null);
        Bpower2Logs.Companion.e(tag, response);
        if (showToast) {
            Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A substring test anywhere in the URL, not a prefix test. Because "https" contains "http",
     * any URL with https already passes the first check.
     */
    public static boolean baseUrlContainsHttpOrHttps() {
        return ApiKeys.BASE_URL.contains(HTTP_KEY) || ApiKeys.BASE_URL.contains(HTTPS_KEY);
    }
}
