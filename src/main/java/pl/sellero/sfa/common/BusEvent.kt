/*
 * Closed set of events carried by RxBus; RefreshCustomers has no payload.
 */
package pl.sellero.sfa.common

sealed class BusEvent {
    object RefreshCustomers : BusEvent()
}
