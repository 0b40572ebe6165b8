/*
 * Factory for named performance traces; both overloads default interrupt to false and must return
 * a non-null PerformanceTrace.
 */
package pl.sellero.sfa.common.perfmonitoring.monitor

import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace

interface PerformanceMonitor {
    fun getTrace(
        trace: String, params: Map<String, Any>?, interrupt: Boolean = false
    ): PerformanceTrace
    fun getTrace(
        trace: Traces, params: Map<String, Any>?, interrupt: Boolean = false
    ): PerformanceTrace
}
