package pl.sellero.sfa.system;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * One POST to the synchronization server. The params go as form fields; a "file" param names a
 * file under external storage that is sent as the multipart part "file", beside the other
 * fields. The answer is returned as text, or, with an output path, stored in that file under
 * external storage. The certificate check follows RetrofitCreator.
 */
public class ServerRequest {
    private static final String TAG = ServerRequest.class.getSimpleName();
    private static final String FILE_PARAM = "file";

    private final String url;
    private final Map<String, String> params;
    private final String relativeOutputPath;

    public ServerRequest(String url, Map<String, String> params) {
        this(url, params, null);
    }

    public ServerRequest(String url, Map<String, String> params, String relativeOutputPath) {
        this.url = url;
        this.params = params;
        this.relativeOutputPath = relativeOutputPath;
    }

    /**
     * Returns the answer (with an output path, the path of the stored file), or null when the
     * request fails or the server answers with an error status.
     */
    public String connect() {
        boolean validateCertificate = SysRegistryUtils.getInstance().getRegistryValue("system_synch_server_check_certificate_validity", 0) == 1;
        try {
            OkHttpClient client = (validateCertificate ? RetrofitCreator.getHttpsClient() : RetrofitCreator.getUnsafeClient())
                    .newBuilder().readTimeout(5, TimeUnit.MINUTES).build();
            Request request = new Request.Builder().url(url).post(params.containsKey(FILE_PARAM) ? multipartBody() : formBody()).build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    Bpower2Logs.Companion.e(TAG, "server answered " + response.code() + " for " + params.get("action"));
                    return null;
                }
                if (relativeOutputPath == null) {
                    return response.body().string();
                }
                File output = new File(Environment.getExternalStorageDirectory(), relativeOutputPath);
                try (BufferedSink sink = Okio.buffer(Okio.sink(output))) {
                    sink.writeAll(response.body().source());
                }
                return output.getPath();
            }
        } catch (IOException | RuntimeException e) {
            Bpower2Logs.Companion.e(TAG, "request " + params.get("action") + " failed: " + e);
            return null;
        }
    }

    private FormBody formBody() {
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        return body.build();
    }

    private MultipartBody multipartBody() {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().equals(FILE_PARAM)) {
                File file = new File(Environment.getExternalStorageDirectory(), param.getValue());
                body.addFormDataPart(FILE_PARAM, file.getName(),
                        okhttp3.RequestBody.create(MediaType.parse("application/octet-stream"), file));
            } else {
                body.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        return body.build();
    }
}
