/*
 * Sends a file as an OkHttp request body, copying it to the sink in reads of up to 1024 bytes and
 * passing the running total to a listener after each read is flushed. The length comes from the
 * file size and the media type from the given string.
 */
package pl.sellero.sfa.utils.internet;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CountingFileRequestBody extends RequestBody {

    private static final String TAG = CountingFileRequestBody.class.getSimpleName();
    private static final Integer SEGMENT_SIZE = 1024;

    private final File file;
    private final ProgressListener listener;
    private final String contentType;

    public CountingFileRequestBody(ProgressListener listener, String contentType, File file) {
        this.listener = listener;
        this.contentType = contentType;
        this.file = file;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(@NotNull BufferedSink sink) throws IOException {
        try (Source source = Okio.source(file)) {
            Long startTime = System.currentTimeMillis();

            Long sent = 0L;
            Long read = 0L;

            // Each read goes straight into the sink's buffer and is flushed at once, so the count
            // follows bytes passed on rather than bytes only buffered. A 10240-byte file gives at
            // least ten updates.
            while ((read = source.read(sink.getBuffer(), SEGMENT_SIZE)) != -1) {
                sent += read;
                sink.flush();
                this.listener.update(sent, startTime);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            throw e;
        }
    }

    public interface ProgressListener {
        void update(Long transferredBytes, Long startTime);
    }
}
