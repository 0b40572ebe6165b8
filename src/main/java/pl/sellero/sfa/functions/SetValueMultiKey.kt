/*
 * Defers work to setValueMultiKeyNow() by storing the argument string on the shared dependency and
 * registering that action both on request and before save. It returns zero.
 */
package pl.sellero.sfa.functions

import java.math.BigDecimal

import pl.sellero.sfa.data.SimpleFormItem

class SetValueMultiKey(currentItem: SimpleFormItem, sfiDependency: SfiDependency) : SfiFunction(currentItem, sfiDependency) {
    override fun executeFunction(argString: String?): BigDecimal {
        getDependency().argString = argString
        getDependency().actionOnRequest = "setValueMultiKeyNow()"
        getDependency().actionBeforeSave = "setValueMultiKeyNow()"

        return BigDecimal.ZERO
    }
}
