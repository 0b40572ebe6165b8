/*
 * Builds a new, empty parameters object for a function name given as an enum or as its string id.
 * The caller must still call initParametersMap and setValidParameters on the result.
 */
package pl.sellero.sfa.functions.behavior.parameters

class FunctionParametersFactory {

    enum class FunctionParametersName(val id : String){
        COOLER_ASSEMBLY("coolerAssembly")
    }

    fun create(name : FunctionParametersName): FunctionParameters?  {
        return when(name){
            FunctionParametersName.COOLER_ASSEMBLY -> CoolerAssemblyParameters()
        }
    }

    fun create(name : String): FunctionParameters?  {
        // The match is exact and case-sensitive, and any other string gives null.
        return if(name == FunctionParametersName.COOLER_ASSEMBLY.id)
            CoolerAssemblyParameters()
        else
            null
    }

}
