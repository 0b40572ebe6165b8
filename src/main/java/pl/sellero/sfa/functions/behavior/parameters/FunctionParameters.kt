/*
 * Base class for named positional parameters. get looks up the name's index in map and returns
 * that list entry with surrounding whitespace trimmed.
 */
package pl.sellero.sfa.functions.behavior.parameters

abstract class FunctionParameters {

    protected lateinit var list : List<String>
    protected lateinit var map : HashMap<String,Int>

    fun get(name:String) : String {
        // An unmapped name fails at the !! operator, and calling get before both lateinit fields
        // are set throws.
        return list[map[name]!!].trim()
    }

    abstract fun setValidParameters(paramsString : String)

    abstract fun initParametersMap()

}
