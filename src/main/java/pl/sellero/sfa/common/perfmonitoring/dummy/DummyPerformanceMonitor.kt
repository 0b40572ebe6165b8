/*
 * Disabled monitor whose two getTrace overloads ignore their arguments and return a new
 * DummyPerformanceTrace on each call, so callers get a usable trace without null checks.
 */
package pl.sellero.sfa.common.perfmonitoring.dummy

import pl.sellero.sfa.common.perfmonitoring.monitor.PerformanceMonitor
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace

object DummyPerformanceMonitor : PerformanceMonitor {
    override fun getTrace(trace: String, params: Map<String, Any>?, interrupt: Boolean
    ): PerformanceTrace {
        return DummyPerformanceTrace();
    }

    override fun getTrace(trace: Traces, params: Map<String, Any>?, interrupt: Boolean
    ): PerformanceTrace {
        return DummyPerformanceTrace()
    }
}
