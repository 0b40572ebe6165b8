/*
 * Contract for creating a Firebase Trace by name, where an implementation may return null.
 */
package pl.sellero.sfa.common.firebaseperfmonitoring

import com.google.firebase.perf.metrics.Trace

interface PerformanceMonitor {
    fun newTrace(name: String): Trace?
}
