/*
 * A single callback that asks an implementer to show a dialog, with no arguments and no result.
 */
package pl.sellero.sfa.fragments

interface VoucherAlreadyInUseErrorListener {
    fun showVoucherAlreadyInUserDialog()
}
