/*
 * Shows the contents of a log file kept in the app's private storage. A checkbox chooses between
 * the full log file and the error log file, and every change of the checkbox reads the chosen file
 * again and replaces the displayed text.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class LogViewActivity extends AppCompatActivity {

    /**
     * Its checked state is read on every load to pick the file name, so it must be bound before
     * the first load.
     */
    CheckBox checkBox;
    TextView logTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.logview_layout);
        checkBox = findViewById(R.id.show_only_error_checkbox);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The new state argument is ignored; getLogFromFile reads checkBox.isChecked()
                // directly.
                showSqlLog();
            }
        });
        logTextView = findViewById(R.id.log_text);
        // Runs only after both views are bound, because showSqlLog writes to logTextView.
        showSqlLog();
    }

    private void showSqlLog() {
        String log = getLogFromFile();
        logTextView.setText(log);
    }

    private String getLogFromFile() {
        StringBuilder logBuilder = new StringBuilder();
        BufferedReader reader = null;
        String baseFileName = "sfa_sql_log_file";
        if(checkBox.isChecked()) {
            baseFileName = "sfa_sql_error_log_file";
        }
        try {
            // The file is opened by name from the app's private files through the application
            // context.
            reader = new BufferedReader(new InputStreamReader(SFARuntime.getInstance().getAppContext().openFileInput(baseFileName)));
            String line;
            while((line = reader.readLine()) != null) {
                // Every line, including the last one, is followed by "\n\r".
                logBuilder.append(line).append("\n\r");
            }
        } catch (Exception ex) {

            // On any exception, such as the file not existing yet, the text read so far is
            // returned, which is empty if opening failed; the finally block still closes the
            // reader.
            return logBuilder.toString();
        } finally {
            // Errors while closing are ignored, so they never hide the text that was read.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex1) {
            }
        }
        return logBuilder.toString();
    }

    private String getLog() {

        StringBuilder logBuilder = new StringBuilder();
        Process process = null;
        InputStreamReader in = null;
        BufferedReader reader = null;
        try {
            String logCmd = "logcat -d -v time ReportsGeneratorTask:D, ReportScreen:D *:S";
            if (checkBox.isChecked()) {

                logCmd = "logcat -d -v time ReportsGeneratorTask:E, ReportScreen:E *:S";
            }
            process = Runtime.getRuntime().exec(logCmd);
            in = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(in);
            Runtime.getRuntime().exec("logcat -c");

            String line = null;
            while ((line = reader.readLine()) != null) {
                logBuilder.append(line + "\n\r");
            }

        } catch (IOException e) {
            Bpower2Logs.Companion.e("LogViewActivity", "logToFile IOException " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                Bpower2Logs.Companion.e("LogViewActivity","logToFile1 closing resources ex " + ex.getMessage());
            }
        }
        return logBuilder.toString();
    }
}
