/*
 * Declares the logo stream the customer card view model exposes to observers.
 */
package pl.sellero.sfa.presentation.customercard

import io.reactivex.Observable
import pl.sellero.sfa.common.data.LogoModel

interface Outputs {
    val logoModel: Observable<LogoModel>
}
