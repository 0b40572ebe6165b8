/*
 * Trace that records nothing: every action is a no-op, its name is empty, and isDisposed always
 * reports true.
 */
package pl.sellero.sfa.common.perfmonitoring.dummy

import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace

class DummyPerformanceTrace : PerformanceTrace {
    override fun isDisposed() = true
    override fun getName() = ""

    override fun addMilestone(milestone: String) {
        //do nothing
    }

    override fun start() {
        //do nothing
    }

    override fun finish(interrupt: Boolean) {
        //do nothing
    }

    override fun updateData(data: Map<String, Any>) {
        //do nothing
    }

    override fun dispose() {
        //do nothing
    }
}
