/*
 * Runs the deferred multi-key action. The first comma-separated token of the stored argument
 * string picks a parameter set and a behaviour, the full string fills the parameters, and the
 * behaviour's result is returned.
 */
package pl.sellero.sfa.functions

import java.math.BigDecimal

import pl.sellero.sfa.data.SimpleFormItem
import pl.sellero.sfa.functions.behavior.FunctionBehaviorFactory
import pl.sellero.sfa.functions.behavior.parameters.FunctionParametersFactory

class SetValueMultiKeyNow(currentItem: SimpleFormItem, dependency: SfiDependency) : SfiFunction(currentItem, dependency) {
    override fun executeFunction(argString: String?): BigDecimal {
        // For example, "abc,1,2" gives "abc"; a string with no comma is used whole.
        val functionName = getDependency().argString.split(",")[0]

        val functionParameters = FunctionParametersFactory().create(functionName)

        if(functionParameters!=null) {
            functionParameters.setValidParameters(getDependency().argString)
            functionParameters.initParametersMap()

            val functionBehavior = FunctionBehaviorFactory(getCurrentItem(), getDependency(), functionParameters).create(functionName)
            return functionBehavior!!.execute()
        }
        // A name with no parameter set gives RESULT_FAIL.
        return RESULT_FAIL
    }
}
