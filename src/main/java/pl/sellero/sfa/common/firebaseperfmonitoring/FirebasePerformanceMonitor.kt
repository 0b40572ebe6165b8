/*
 * Backs PerformanceMonitor with the FirebasePerformance instance, fetched once per monitor object,
 * and passes each requested name to its newTrace.
 */
package pl.sellero.sfa.common.firebaseperfmonitoring

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

class FirebasePerformanceMonitor : PerformanceMonitor {
    private val firebasePerformance = FirebasePerformance.getInstance()

    override fun newTrace(name: String): Trace? = firebasePerformance?.newTrace(name)
}
