/*
 * Base for form-item behaviours: it holds the parameters, form item and dependency, and subclasses
 * do their work in execute, returning a result code.
 */
package pl.sellero.sfa.functions.behavior

import java.math.BigDecimal

import pl.sellero.sfa.data.SimpleFormItem
import pl.sellero.sfa.functions.SfiDependency
import pl.sellero.sfa.functions.behavior.parameters.FunctionParameters

abstract class FunctionBehavior(
    protected var parameters: FunctionParameters,
    protected var formItem: SimpleFormItem,
    protected var itemDependency: SfiDependency
) {
    abstract fun execute(): BigDecimal
}
