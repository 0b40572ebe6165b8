/*
 * Lifecycle contract for a named trace: start, milestones and data updates, then finish and
 * disposal.
 */
package pl.sellero.sfa.common.perfmonitoring.trace

interface PerformanceTrace {

    fun getName(): String

    fun updateData(data: Map<String, Any>)

    fun start()

    fun addMilestone(milestone: String)

    fun finish(interrupt: Boolean = false)

    fun isDisposed() : Boolean

    fun dispose()
}
