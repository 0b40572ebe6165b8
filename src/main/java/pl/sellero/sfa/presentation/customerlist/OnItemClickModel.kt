/*
 * Carries which customer was clicked and its list position.
 */
package pl.sellero.sfa.presentation.customerlist

data class OnItemClickModel(
    val customerId: String,
    val position: Int
)
