/*
 * Process-wide singleton that schedules a single delayed start of BarReportService, flagged with
 * the ReportProgressTimer extra. It also stores a flag that other code sets while a bar report
 * runs. A timer is created only when none exists, and the reference is kept after the task fires,
 * so clearTimer must be called before startTimer can schedule again.
 */
package pl.sellero.sfa.system;

import android.content.Context;
import android.content.Intent;

import java.util.Timer;
import java.util.TimerTask;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ReportProgressTimer {

    private Timer timer;
    private boolean barReportExecuting = false;

    public static final String REPORT_PREF_LAST_PROG_GEN = "report_preferences_last_progress_generation";

    private static final ReportProgressTimer instance = new ReportProgressTimer();

    private ReportProgressTimer(){
    }

    public static ReportProgressTimer getInstance() {
        return instance;
    }

    public void startTimer(){
        // The registry value is in seconds, and 0, the default, disables scheduling. For example,
        // 30 schedules one run after 30000 ms.
        int interval = SysRegistryUtils.getInstance().getRegistryValue("widget_task_exec_auto_refresh_period", 0);
        if (interval > 0) {
            startTimer(interval * 1000);
        }
    }

    public void startTimer(int timeout){
        if(timer==null){
            timer = new Timer();
            TimerTask task = new ReportTimerTask();
            timer.schedule(task, timeout);
        }
    }

    public void clearTimer(){
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    public boolean isBarReportExecuting() {
        return barReportExecuting;
    }

    public void setBarReportExecuting(boolean barReportExecuting) {
        this.barReportExecuting = barReportExecuting;
    }

    private static class ReportTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                Context conttext = SFARuntime.getInstance().getAppContext();
                Intent intent = new Intent(conttext, BarReportService.class);
                intent.putExtra("ReportProgressTimer", true);
                conttext.startService(intent);
            } catch (Exception ex) {
                // Failures are only logged, because an exception escaping run would terminate the
                // Timer's thread.
                Bpower2Logs.Companion.e("ReportTimerTask", "generate report ex " + ex.getMessage());
            }
        }
    }
}
