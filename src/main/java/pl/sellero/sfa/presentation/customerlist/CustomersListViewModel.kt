/*
 * Passes customer list item clicks from the view to subscribers, through a subject that only this
 * class feeds.
 */
package pl.sellero.sfa.presentation.customerlist

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import pl.sellero.sfa.presentation.base.BaseViewModel
import java.util.concurrent.TimeUnit

/**
 * Customers list view model
 */
class CustomersListViewModel : BaseViewModel() {
    private val itemClickedSubject = PublishSubject.create<OnItemClickModel>()
    /**
     * throttleFirst emits the first click, then drops any others for 2000 ms.
     */
    val onItemClick: Observable<OnItemClickModel> = itemClickedSubject
        .throttleFirst(2000, TimeUnit.MILLISECONDS)

    fun itemClicked(data: OnItemClickModel) {
        itemClickedSubject.onNext(data)
    }
}
