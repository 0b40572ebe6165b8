/*
 * Turns the end of an OkHttp call into a single done signal, whether the call failed or got a
 * response.
 */
package pl.sellero.sfa.utils.internet;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class UploadSpeedTestCallback implements Callback {

    private final UploadSpeedTest.UploadSpeedTestDoneListener listener;

    public UploadSpeedTestCallback(UploadSpeedTest.UploadSpeedTestDoneListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(@NotNull Call call, @NotNull IOException e) {
        listener.onTestDone();
    }

    @Override
    public void onResponse(@NotNull Call call, @NotNull Response response) {
        // The response body is never read; closing it frees the connection.
        listener.onTestDone();
        response.close();
    }
}
