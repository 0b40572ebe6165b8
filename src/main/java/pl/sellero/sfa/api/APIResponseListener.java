package pl.sellero.sfa.api;

import android.content.Context;

/**
 * Receives the answer of a successful cloud request; failures are shown as a toast in the
 * listener's context.
 */
public interface APIResponseListener {
    Context getApiResponseContext();

    void onResponse(String response);
}
