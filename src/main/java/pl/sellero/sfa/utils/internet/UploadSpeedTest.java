/*
 * Measures upload speed by posting a test file as a multipart form to a URL in the background.
 * test() returns the shared speed object at once, and that object keeps being updated while the
 * upload runs. The done listener fires when the call ends, so callers should read the speed after
 * that.
 */
package pl.sellero.sfa.utils.internet;

import java.io.File;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Builder;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@Builder
@AllArgsConstructor
public class UploadSpeedTest implements SpeedTest {

    public static final String ASSETS_TEST_FILE_NAME = "10_MB_test.dat";

    private final File testFile;
    private final DataTransferSpeed speed;
    private final UploadSpeedTestDoneListener listener;
    private final String uploadUrl;
    private final Long testDuration;
    private final TimeUnit timeUnit;

    @Override
    public DataTransferSpeed test() {

        // The call timeout caps the whole upload at testDuration, so a slow link ends the test
        // early; the done listener still fires in that case.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .callTimeout(testDuration, timeUnit)
                .build();

        RequestBody fileBody = new CountingFileRequestBody(
                (bytes, startTime) -> {
                    speed.setBps(countBps(bytes, startTime));
                }, "application/octet-stream", testFile);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(fileBody)
                .build();
        client.newCall(
                new Request.Builder()
                    .url(uploadUrl)
                    .post(requestBody)
                    .build()
                ).enqueue(
                    new UploadSpeedTestCallback(listener)
                );
        return speed;
    }

    private float countBps(Long bytes, Long startTime) {
        // For example, 5242880 bytes after 2500 ms gives 2.5 s, which is 2097152 bytes per second.
        float timeSpent = (System.currentTimeMillis() - startTime) / 1000.0F;
        return bytes / timeSpent;
    }

    public interface UploadSpeedTestDoneListener {

        void onTestDone();

    }
}
