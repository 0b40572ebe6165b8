package pl.sellero.sfa.common

/**
 * Screens of the Bpower2 app that SFA opens; id goes to it as the "sfa_id" extra.
 */
enum class BpowerScreenType(val id: Int) {
    PROCESSES_MAIN(1),
    PROCESSES_GROUP_LIST(2),
    PROCESSES_GROUP_CURRENT_TASKS(3),
    PROCESSES_GROUP_COMPLETED_TASKS(4),
    MESSAGES_ALL(5),
    MESSAGES_MAIN(6),
    MESSAGES_RECEIVED(7),
    MESSAGES_SENT(8),
    MESSAGES_WORK(9),
    LOGIN(10)
}
