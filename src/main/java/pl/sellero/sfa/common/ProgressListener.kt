/*
 * Callbacks for showing and hiding a progress indicator.
 */
package pl.sellero.sfa.common

interface ProgressListener {
    fun showProgress()
    fun dismissProgress()
}
