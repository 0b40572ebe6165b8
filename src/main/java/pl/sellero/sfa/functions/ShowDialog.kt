/*
 * Shows an alert in the enclosing activity with the text between the first and last double quote
 * of the argument, then returns one.
 */
package pl.sellero.sfa.functions

import android.content.Context

import java.math.BigDecimal

import pl.sellero.sfa.data.SimpleFormItem
import pl.sellero.sfa.system.DialogFactory

class ShowDialog(currentItem: SimpleFormItem, dependency: SfiDependency) : SfiFunction(currentItem, dependency) {
    override fun executeFunction(argString: String?): BigDecimal {

        var start: Int = -1
        var end: Int = -1
        for (i in 0 until argString!!.length) {
            if (argString[i] == '"') {
                start = i
                break
            }
        }
        for (i in (argString.length - 1) downTo 0) {
            if (argString[i] == '"') {
                end = i
                break
            }
        }

        // For example, the argument x("Hi") has quotes at 1 and 4, so substring(2, 4) gives Hi.
        val finalArgs = argString.substring(start + 1, end)

        val waringDialog = DialogFactory.getAlertDialog(currentItem.enClosingActivity as Context, finalArgs)
        waringDialog.show()

        return BigDecimal.ONE
    }
}
