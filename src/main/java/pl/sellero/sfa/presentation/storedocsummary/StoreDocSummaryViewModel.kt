/*
 * View model with no members of its own, relying entirely on BaseViewModel.
 */
package pl.sellero.sfa.presentation.storedocsummary

import pl.sellero.sfa.presentation.base.BaseViewModel

class StoreDocSummaryViewModel : BaseViewModel() {

}
