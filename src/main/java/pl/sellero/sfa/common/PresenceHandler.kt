/*
 * Contract for checking work-day registration and reading the current day as strings.
 */
package pl.sellero.sfa.common

interface PresenceHandler {

    fun isWorkDayRegistered() : Boolean
    fun getCurrentDay() : Array<String>
}
