/*
 * Creates behaviours for a form item, selected either by enum value or by its string id. Each call
 * builds a new instance and passes the factory's parameters, item and dependency to it.
 */
package pl.sellero.sfa.functions.behavior

import pl.sellero.sfa.data.SimpleFormItem
import pl.sellero.sfa.functions.SfiDependency
import pl.sellero.sfa.functions.behavior.parameters.FunctionParameters

class FunctionBehaviorFactory(
    private var formItem: SimpleFormItem,
    private var itemDependency: SfiDependency,
    private var parameters: FunctionParameters
) {

    /**
     * id is the exact, case-sensitive string that create(String) matches.
     */
    enum class FunctionBehaviorName(val id: String) {
        COOLER_ASSEMBLY("coolerAssembly")
    }

    /**
     * The when covers every enum entry, so this overload returns a behaviour for any valid name.
     */
    fun create(name: FunctionBehaviorName): FunctionBehavior? =
        when (name) {
            FunctionBehaviorName.COOLER_ASSEMBLY -> CoolerAssemblyBehavior(
                parameters,
                formItem,
                itemDependency
            )
        }


    /**
     * Returns null for any string that matches no enum id.
     */
    fun create(name: String): FunctionBehavior? =
        when (name) {
            FunctionBehaviorName.COOLER_ASSEMBLY.id -> CoolerAssemblyBehavior(
                parameters,
                formItem,
                itemDependency
            )
            else -> null
        }

}
