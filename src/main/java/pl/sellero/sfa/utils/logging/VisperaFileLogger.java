/*
 * Keeps a timestamped debug log. Every entry is sent to Bpower2Logs, and while the registry flag
 * is 1 or 2 it is also collected in memory until saveLog appends it to a file under external
 * storage. initialize must run before getInstance, which otherwise throws, and each call to
 * initialize replaces any earlier instance. When the file reaches the registry size limit, its
 * oldest lines are dropped by rewriting the file.
 */
package pl.sellero.sfa.utils.logging;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import timber.log.Timber;

public class VisperaFileLogger {


    private static final String TAG = VisperaFileLogger.class.getSimpleName();
    public static final String IS_SYSTEM_DEBUG_LOG_ACTIVE = "system_debug_log";
    public static final String SYSTEM_DEBUG_LOG_FILE_MAX_SIZE_MB = "system_debug_log_max_size_mb";
    private static VisperaFileLogger instance;

    private final SimpleDateFormat dateFormatter;

    private String fileName;
    private File file;
    private String log = "";


    @SuppressLint("SimpleDateFormat")
    public VisperaFileLogger(String fileName) {
        this.fileName = fileName;
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public static VisperaFileLogger getInstance() throws Exception {
        if (instance != null) {
            return instance;
        }

        throw new Exception("File logger not initialized!");
    }

    /**
     * The file is created here only while debug logging is on. If logging is off, a later append
     * in saveLog creates it, provided the SFA folder exists.
     */
    public static VisperaFileLogger initialize(String filename) throws IOException {
        instance = new VisperaFileLogger(filename);
        File root = Environment.getExternalStorageDirectory();
        instance.file = new File(root, "SFA/" + filename);
        if (!instance.file.exists() && isDebugLogActive()) {
            Timber.i("Creating new file!");
            instance.file.createNewFile();
            instance.file = new File(root, "SFA/" + filename);
        }

        return instance;
    }

    public void saveLog() {
        // While debug logging is off, nothing is written and the buffer is kept. No new entries
        // are buffered while it is off.
        if (isDebugLogActive()) {
            Timber.i("Saving Log!");
            int maxSize = SysRegistryUtils
                    .getInstance()
                    .getRegistryValue(SYSTEM_DEBUG_LOG_FILE_MAX_SIZE_MB, 10);
            // The registry limit is in megabytes with a default of 10, which is 10485760 bytes.
            long maxSizeBytes = maxSize * 1024 * 1024;

            try (FileOutputStream fos = new FileOutputStream(file, true)) {
                fos.write(log.getBytes());
                // The buffer is cleared only after a successful write, so entries survive a failed
                // write and are written on a later save.
                log = "";
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The size check runs after the append, so the file can go past the limit by the
            // amount of one save before it is trimmed.
            if (file.length() >= maxSizeBytes) {
                Timber.i("Resizing file!");
                resizeFile();
            }
        }
    }

    /**
     * Value 2 turns on both this log and the survey log. Any other value, including the default 0,
     * leaves both off.
     */
    public static boolean isDebugLogActive() {
        int systemDebugLogRegValue = SysRegistryUtils.getInstance().getRegistryValue(IS_SYSTEM_DEBUG_LOG_ACTIVE, 0);
        return systemDebugLogRegValue == 1 || systemDebugLogRegValue == 2;
    }

    public static boolean isSurveyLogActive() {
        return SysRegistryUtils.getInstance().getRegistryValue(IS_SYSTEM_DEBUG_LOG_ACTIVE, 0) == 2;
    }

    /**
     * Opens the file without append, so the given content replaces everything in it.
     */
    private void saveLogIgnoreSizeCheck(String fileContent) {
        Timber.i("Bytes to save: %s", fileContent.getBytes().length);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(fileContent.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the lines after index 10000, which drops the first 10001 lines; a shorter file
     * ends up empty. If reading fails, whatever was collected so far still overwrites the file.
     */
    private void resizeFile() {
        StringBuilder fileContent = new StringBuilder();

        try (FileInputStream is = new FileInputStream(file)) {
            String line;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
            long lineNr = 0;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    if (lineNr > 10000) {
                        fileContent.append(line).append("\n");
                    }
                    lineNr++;
                }
            } finally {
                bufferedReader.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        saveLogIgnoreSizeCheck(fileContent.toString());
    }

    public void log(final String level,
                    final String text) {
        Date now = new Date();
        // Each entry starts and ends with a newline, so a single-line entry takes two lines in the
        // file, a blank one and the text. Both lines count toward the 10000-line trim.
        String timedLog = String.format("\n%s: [%s] -\t%s\n", dateFormatter.format(now), level, text);
        Bpower2Logs.Companion.i(TAG, timedLog);
        if (isDebugLogActive()) {
            log += timedLog;
        }
    }
}
