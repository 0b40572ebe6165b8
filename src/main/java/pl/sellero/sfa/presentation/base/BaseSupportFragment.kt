/*
 * AndroidX base fragment that disposes the collected RxJava subscriptions when its view is
 * destroyed. It offers getTrace overloads that all delegate to SfaPerformanceMonitor.instance and
 * take either a Traces value (through its traceName) or a raw name, with optional params and an
 * optional interrupt flag.
 */
package pl.sellero.sfa.presentation.base

import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace

abstract class BaseSupportFragment : Fragment() {

    protected val disposables = CompositeDisposable()

    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    protected fun getTrace(trace : Traces, params : Map<String, Any>?, interrupt : Boolean = false): PerformanceTrace =
            SfaPerformanceMonitor.instance.getTrace(trace.traceName, params, interrupt)

    protected fun getTrace(name : String, params : Map<String, Any>?, interrupt : Boolean = false): PerformanceTrace =
            SfaPerformanceMonitor.instance.getTrace(name, params, interrupt)

    /**
     * The overloads without params pass null. The overloads without interrupt call the monitor's
     * two-argument form or use false.
     */
    protected fun getTrace(name : String): PerformanceTrace = SfaPerformanceMonitor.instance.getTrace(name, null)

    protected fun getTrace(trace : Traces): PerformanceTrace = SfaPerformanceMonitor.instance.getTrace(trace.traceName, null)

    protected fun getTrace(name : String, interrupt : Boolean): PerformanceTrace = getTrace(name, null, interrupt)

    protected fun getTrace(trace : Traces, interrupt : Boolean): PerformanceTrace = SfaPerformanceMonitor.instance.getTrace(trace.traceName, null, interrupt)

    override fun onDestroyView() {
        // Unlike the platform base, this clears before calling super.onDestroyView.
        disposables.clear()
        super.onDestroyView()
    }
}
