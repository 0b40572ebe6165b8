package pl.sellero.sfa.common.perfmonitoring.persistence

/**
 * Stores performance monitoring: one record per monitored run and an ordered list of named
 * milestones for it. The id from createMonitoring goes to every other method; -1 means no record
 * was created.
 */
interface PerformanceMonitoringPersistence {

    /**
     * Creates monitoring instance inside database.
     *
     * @param monitoringName Represents name of monitoring.
     * @param data Map of monitoring meta data.
     * @return Monitoring id. Can be [-1] if error occurs.
     */
    fun createMonitoring(monitoringName: String, data: Map<String, Any>?): Long

    /**
     * Update monitoring data.
     *
     * @param monitoringId Monitoring id.
     * @param data Map of monitoring meta data.
     * @return Effected rows.
     */
    fun updateTraceData(monitoringId: Long, data: Map<String, Any>): Int

    /**
     * Start monitoring trace.
     *
     * @param monitoringId Monitoring id.
     */
    fun startTrace(monitoringId: Long)

    /**
     * Save monitoring trace milestone.
     *
     * @param monitoringId Monitoring id.
     * @param name Milestone name.
     */
    fun saveMilestone(monitoringId: Long, name: String)

    /**
     * End monitoring trace.
     *
     * @param monitoringId Monitoring id.
     * @param interrupt Value that indicates monitoring interruption.
     */
    fun endTrace(monitoringId: Long, interrupt: Boolean = false)
}
