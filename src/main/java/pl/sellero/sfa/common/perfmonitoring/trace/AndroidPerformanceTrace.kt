/*
 * Records one named performance trace through the persistence layer and runs the slow persistence
 * calls in coroutines on the IO dispatcher. start creates the monitoring record and stores its id.
 * addMilestone and finish then write against that id, and finish marks the trace disposed so that
 * later calls are rejected. The launched blocks share id and isDisposed, and a single-permit
 * semaphore serializes them, though it does not fix the order in which they run.
 */
package pl.sellero.sfa.common.perfmonitoring.trace

import java.util.concurrent.Semaphore
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import pl.sellero.sfa.common.perfmonitoring.persistence.PerformanceMonitoringPersistence
import pl.sellero.sfa.utils.sql.Bpower2Logs

class AndroidPerformanceTrace(
    private val persistence: PerformanceMonitoringPersistence,
    private val name: String,
    private val params: Map<String, Any>?,
) : PerformanceTrace, CoroutineScope {

    private var isDisposed: Boolean = false

    /**
     * Each trace owns its own Job, so its coroutines are not tied to any outer scope.
     */
    override val coroutineContext: CoroutineContext = Job() + Dispatchers.IO

    /**
     * With one permit, only one launched block reads or writes id and calls persistence at a time.
     */
    private val semaphore = Semaphore(1)
    /**
     * A value of -1 means the record is not created yet or createMonitoring failed; addMilestone
     * and finish drop their work while it holds.
     */
    private var id = -1L

    override fun getName(): String {
        return name
    }

    /**
     * Runs on the caller's thread without taking the permit, so it uses whatever id start has
     * stored by then.
     */
    override fun updateData(data: Map<String, Any>) {
        if (!isDisposed) {
            val res = persistence.updateTraceData(id, data) != -1
            Bpower2Logs.i(javaClass.simpleName, "Updated monitoring data: $res")
        } else {
            Bpower2Logs.e(javaClass.simpleName, "Can't update disposed trace")
        }
    }

    override fun start() {
        Bpower2Logs.i(javaClass.simpleName, "Start trace: $name")
        launch {
            semaphore.acquire()
            id = persistence.createMonitoring(name, params)
            Bpower2Logs.i(javaClass.simpleName, "Create monitoring: $id")

            if (id != -1L) {
                persistence.startTrace(id)
            } else
                Bpower2Logs.e(javaClass.simpleName, "No user id, or creation failed, trace is invalid!")

            // Released on every path so that queued milestone and finish blocks can proceed.
            semaphore.release()
        }
    }

    override fun addMilestone(milestone: String) {
        Bpower2Logs.i(javaClass.simpleName, "Add milestone $milestone for $name")
        // This takes the permit too, but a milestone whose coroutine runs before start's is logged and dropped.
        launch {
            semaphore.acquire()
            if (id == -1L) {
                Bpower2Logs.e(javaClass.simpleName, "Invalid id, trace has not been created!")
                semaphore.release()
                return@launch
            }

            if (isDisposed) {
                Bpower2Logs.e(javaClass.simpleName, "Can't save milestone to disposed trace!")
                semaphore.release()
                return@launch
            }

            persistence.saveMilestone(id, milestone)
            semaphore.release()
        }
    }

    override fun finish(interrupt: Boolean) {
        Bpower2Logs.i(javaClass.simpleName, "Finish trace: $name")
        launch {
            semaphore.acquire()
            if (id == -1L) {
                Bpower2Logs.e(javaClass.simpleName, "Invalid id, trace has not been created!")
                semaphore.release()
                return@launch
            }

            // A second finish ends here, because the first one disposed the trace.
            if (isDisposed) {
                Bpower2Logs.e(javaClass.simpleName, "Can't save milestone to disposed trace!")
                semaphore.release()
                return@launch
            }

            persistence.endTrace(id, interrupt)
            // The trace is disposed before the permit is released, so a block waiting on the
            // permit already sees the flag.
            dispose()
            semaphore.release()
        }
    }

    override fun isDisposed(): Boolean {
        return isDisposed
    }

    override fun dispose() {
        this.isDisposed = true
    }


}
