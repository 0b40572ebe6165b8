/*
 * Base activity that ties coroutines and RxJava subscriptions to the activity lifecycle and
 * forwards performance-trace requests to SfaPerformanceMonitor.instance. onCreate creates a fresh
 * Job, which is combined with Dispatchers.Default, so coroutines launched in this scope run off
 * the main thread. onDestroy disposes the collected subscriptions and cancels that job, which
 * cancels its child coroutines.
 */
package pl.sellero.sfa.presentation.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace

abstract class BaseActivity : AppCompatActivity(), CoroutineScope {
    /**
     * This field is lateinit and assigned in onCreate, so reading coroutineContext or launching a
     * coroutine before onCreate throws.
     */
    protected lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    protected val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
    }

    // getTrace function(s) with arguments

    protected fun getTrace(trace : Traces, params : Map<String, Any>?, interrupt : Boolean = false): PerformanceTrace = getTrace(trace.traceName, params, interrupt)

    /**
     * The Traces overload delegates here using the enum's traceName. The overloads without params
     * pass null for params.
     */
    protected fun getTrace(name : String, params : Map<String, Any>?, interrupt : Boolean = false): PerformanceTrace =
            SfaPerformanceMonitor.instance.getTrace(name, params, interrupt)

    // getTrace function(s) without arguments

    protected fun getTrace(name : String): PerformanceTrace = SfaPerformanceMonitor.instance.getTrace(name, null)

    protected fun getTrace(trace : Traces): PerformanceTrace = SfaPerformanceMonitor.instance.getTrace(trace.traceName, null)

    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    // Destroy

    override fun onDestroy() {
        // clear disposes every added subscription but leaves the container usable, unlike dispose.
        // The cleanup runs before super.onDestroy.
        disposables.clear()
        job.cancel()
        super.onDestroy()
    }
}
