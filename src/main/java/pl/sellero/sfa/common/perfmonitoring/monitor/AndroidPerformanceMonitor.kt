/*
 * Hands out named performance traces and logs activity lifecycle events. getTrace keeps one
 * AndroidPerformanceTrace per name in cache and reuses it until it reports disposed; with
 * interrupt set, it finishes the old trace as interrupted and replaces it. init must run first,
 * because it stores the context, builds the persistence helper given to every new trace and
 * registers this object for lifecycle callbacks. The callbacks time the created-to-started and
 * started-to-stopped intervals with uptime stamps held in two fields shared by all activities.
 */
package pl.sellero.sfa.common.perfmonitoring.monitor

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import pl.sellero.sfa.SFAApplication
import pl.sellero.sfa.SFARuntime
import pl.sellero.sfa.common.perfmonitoring.persistence.PerformanceMonitoringPersistence
import pl.sellero.sfa.common.perfmonitoring.persistence.PerformanceMonitoringSfaDbHelper
import pl.sellero.sfa.common.perfmonitoring.trace.AndroidPerformanceTrace
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace
import pl.sellero.sfa.data.SfaDatabase
import pl.sellero.sfa.utils.sql.Bpower2Logs

/**
 * init stores an application Context in this singleton, which is what the suppressed lint check
 * flags.
 */
@SuppressLint("StaticFieldLeak")
object AndroidPerformanceMonitor : Application.ActivityLifecycleCallbacks, PerformanceMonitor {
    /**
     * Keyed by trace name; entries are only overwritten, never removed, so a disposed trace stays
     * until its name is requested again.
     */
    private val cache: MutableMap<String, PerformanceTrace> = mutableMapOf()
    /**
     * Set by init, so creating a trace before init throws UninitializedPropertyAccessException.
     */
    private lateinit var dbHelper: PerformanceMonitoringPersistence
    private var context : Context? = null

    /**
     * Uptime stamp of the latest onActivityCreated, or 0 until one occurs.
     */
    private var createDestroyTime: Long = 0
    /**
     * Uptime stamp of the latest onActivityStarted, read when an activity stops.
     */
    private var startStopTime: Long = 0

    /**
     * Milliseconds since boot, excluding deep sleep, so changes to the wall clock do not distort
     * intervals.
     */
    private fun getTime() = SystemClock.uptimeMillis()

    /**
     * A stamp of 1000 with the clock now at 3500 gives (3500 - 1000) / 1000.0 = 2.5; the Double
     * divisor keeps the fraction.
     */
    private fun diffInSeconds(startTime: Long) = (getTime() - startTime) / 1000.0

    fun init(context: Context) {
        AndroidPerformanceMonitor.context = context

        // Trace persistence uses the runtime's SFA database together with its file path under
        // DATABASE_PATH.
        val sfaDb = SFARuntime.getInstance().sfaDb
        val sfaDbPath = SfaDatabase.DATABASE_PATH + "sfa_db"
        // The cast in the next step requires context to be the SFAApplication, and any other
        // Context throws ClassCastException.
        dbHelper = PerformanceMonitoringSfaDbHelper(context, sfaDb, sfaDbPath)

        (context as SFAApplication).registerActivityLifecycleCallbacks(this)
    }

    override fun getTrace(
        trace: String, params: Map<String, Any>?, interrupt: Boolean
    ): PerformanceTrace {
        Bpower2Logs.i(AndroidPerformanceMonitor::class.java.simpleName, "Getting trace $trace")
        // Interrupt path: a live cached trace under this name is finished with true, then a fresh
        // trace always replaces it.
        if (interrupt) {
            // takeIf yields null both for a missing entry and for a disposed one, so finish runs
            // only on an existing trace that is not yet disposed.
            cache[trace].takeIf { !(it?.isDisposed() ?: false) }?.finish(true)
            val t = AndroidPerformanceTrace(dbHelper, trace, params)
            cache[trace] = t
            return t
        }
        // Reuse path: a live cached trace is returned as is, and the params passed in are not
        // applied to it.
        val traceInCache = cache[trace].takeIf { !(it?.isDisposed() ?: false) }
        if (traceInCache != null) {
            cache[trace] = traceInCache
            return traceInCache
        }

        // No entry or a disposed one: create and cache a new trace with these params.
        val t = AndroidPerformanceTrace(dbHelper, trace, params)
        cache[trace] = t
        return t
    }

    /**
     * Delegates through trace.traceName, so a Traces value and its name string share one cache
     * entry.
     */
    override fun getTrace(
        trace: Traces, params: Map<String, Any>?, interrupt: Boolean
    ): PerformanceTrace = getTrace(trace.traceName, params, interrupt)

    override fun onActivityResumed(activity: Activity) {
        Bpower2Logs.i(AndroidPerformanceMonitor::class.java.simpleName,
            "Activity (${activity?.localClassName}) resumed"
        )
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Bpower2Logs.i(
            AndroidPerformanceMonitor::class.java.simpleName,
            "Activity saved instance state (${activity?.localClassName})"
        )
    }

    override fun onActivityPaused(activity: Activity) {
        Bpower2Logs.i(
            AndroidPerformanceMonitor::class.java.simpleName,
            "Activity (${activity?.localClassName}) paused"
        )
    }

    override fun onActivityStarted(activity: Activity) {
        // Starts the interval that onActivityStopped reports.
        startStopTime = getTime()
        Bpower2Logs.i(
            AndroidPerformanceMonitor::class.java.simpleName,
            "Activity (${activity?.localClassName}) started"
        )
        // Seconds since the most recent onActivityCreated; if no activity has been created, the
        // stamp is 0 and this prints uptime in seconds.
        Bpower2Logs.i(AndroidPerformanceMonitor::class.java.simpleName,
            "Time between create and destroy: ${diffInSeconds(createDestroyTime)}"
        )
    }

    override fun onActivityDestroyed(activity: Activity) {
        Bpower2Logs.i(
            AndroidPerformanceMonitor::class.java.simpleName,
            "Activity (${activity?.localClassName}) destroyed"
        )
    }

    override fun onActivityStopped(activity: Activity) {
        Bpower2Logs.i(
            AndroidPerformanceMonitor::class.java.simpleName,
            "Activity (${activity?.localClassName}) stopped"
        )
        // Seconds since the most recent onActivityStarted, e.g. started at 10000 and stopped at
        // 14200 gives 4.2; with overlapping activities, the later start overwrites the stamp.
        Bpower2Logs.i(AndroidPerformanceMonitor::class.java.simpleName,
            "Time before activity started and stopped: ${diffInSeconds(startStopTime)}"
        )
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The log below calls getTime again, so the printed value can differ slightly from the
        // stored stamp.
        createDestroyTime = getTime()
        Bpower2Logs.i(
            AndroidPerformanceMonitor::class.java.simpleName,
            "Activity (${activity?.localClassName}) created: ${getTime()}"
        )
    }
}
