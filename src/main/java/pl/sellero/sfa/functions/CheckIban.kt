/*
 * Defers the check by storing the argument string on the shared dependency and scheduling
 * checkIbanNow() to run before save. It returns one at once.
 */
package pl.sellero.sfa.functions

import java.math.BigDecimal

import pl.sellero.sfa.data.SimpleFormItem

class CheckIban(currentItem: SimpleFormItem, dependency: SfiDependency) : SfiFunction(currentItem, dependency) {
    override fun executeFunction(argString: String?): BigDecimal {
        dependency.argString = argString
        dependency.actionBeforeSave = "checkIbanNow()"

        return BigDecimal.ONE
    }
}
