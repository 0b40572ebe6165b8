/*
 * No-op PerformanceMonitor whose newTrace always returns null, creating no trace.
 */
package pl.sellero.sfa.common.firebaseperfmonitoring

import com.google.firebase.perf.metrics.Trace

object DummyPerformanceMonitor : PerformanceMonitor {
    override fun newTrace(name: String): Trace? = null
}
