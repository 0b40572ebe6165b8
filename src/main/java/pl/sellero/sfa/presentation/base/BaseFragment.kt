/*
 * Deprecated base class for platform Fragment subclasses that collects RxJava subscriptions and
 * disposes them whenever the fragment's view is destroyed.
 */
package pl.sellero.sfa.presentation.base

import android.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

@Deprecated("Exists only for compatibility reasons, new fragments should extend from BaseSupportFragment",
    ReplaceWith("BaseFragment()", "pl.sellero.sfa.presentation.base.BaseSupportFragment"))
abstract class BaseFragment : Fragment() {

    protected val disposables = CompositeDisposable()

    protected fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleanup is tied to the view rather than the fragment, so subscriptions added for one
        // view do not outlive it. Here, clearing happens after super.onDestroyView.
        disposables.clear()
    }
}
