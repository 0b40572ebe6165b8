/*
 * Holds the positional arguments of a cooler assembly function. setValidParameters splits a
 * comma-separated string into exactly twelve entries, and initParametersMap maps each name to a
 * position, so the inherited get can read a value by name. Both must run before get, in either
 * order.
 */
package pl.sellero.sfa.functions.behavior.parameters

class CoolerAssemblyParameters : FunctionParameters() {

    companion object {

        const val COOLER_TYPE_FIELD_ID = "coolerTypeFieldId"
        const val PLANOGRAM_FIELD_ID = "planogramFieldId"
        const val PLANOGRAM_USAGE_FIELD_ID = "planogramUsageFieldId"
        const val CUSTOMER_SEGMENT_VALUE = "customerSegmentValue"
        const val PLANOGRAM_MATRIX_NAME = "planogramMatrixName"
        const val CUSTOMER_SEGMENT_MATRIX_COL = "customerSegmentMatrixCol"
        const val COOLER_TYPE_MATRIX_COL = "coolerTypeMatrixCol"
        const val PLANOGRAM_TYPE_MATRIX_COL = "planogramTypeMatrixCol"
        const val PLANOGRAM_USAGE_MATRIX_COL = "planogramUsageMatrixCol"
        const val PLANOGRAM_ID_MATRIX_COL = "planogramIdMatrixCol"
        const val DEFAULT_VALUE = "defaultValue"

        /**
         * Twelve entries are required but only eleven names are mapped, so position 0 can never be
         * read through get.
         */
        const val PARAMETERS_COUNT = 12
    }


    override fun setValidParameters(paramsString: String) {
        // There is no escaping, so a value that contains a comma changes the count and is
        // rejected. An empty string splits to one empty entry and is also rejected.
        val list: List<String> = paramsString.split(",")
        if (list.size == PARAMETERS_COUNT) {
            this.list = list
        } else {
            throw IllegalArgumentException("Invalid arguments list size. Expected $PARAMETERS_COUNT got ${list.size}")
        }
    }

    override fun initParametersMap() {
        map = HashMap<String, Int>()
        // Numbering starts at 1. For example, COOLER_TYPE_FIELD_ID reads list[1] and DEFAULT_VALUE
        // reads list[11], the last of the twelve entries.
        var i = 1;
        map[COOLER_TYPE_FIELD_ID] = i++;
        map[PLANOGRAM_FIELD_ID] = i++;
        map[PLANOGRAM_USAGE_FIELD_ID] = i++;
        map[CUSTOMER_SEGMENT_VALUE] = i++;
        map[PLANOGRAM_MATRIX_NAME] = i++;
        map[CUSTOMER_SEGMENT_MATRIX_COL] = i++;
        map[COOLER_TYPE_MATRIX_COL] = i++;
        map[PLANOGRAM_TYPE_MATRIX_COL] = i++;
        map[PLANOGRAM_USAGE_MATRIX_COL] = i++;
        map[PLANOGRAM_ID_MATRIX_COL] = i++;
        map[DEFAULT_VALUE] = i++;
    }
}
