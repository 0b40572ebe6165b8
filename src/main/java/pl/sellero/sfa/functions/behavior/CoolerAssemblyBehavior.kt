/*
 * Sets a form item's value to a planogram taken from a configurable matrix table, driven by three
 * other form fields and the customer's segment. execute first runs initControlValues, which reads
 * the fields and looks up the segment; when that fails or the usage field does not match
 * CONDITION_VALUE, the item gets the configured default. Otherwise getPlanogramId queries the
 * matrix: a found id is matched against the item's dictionary entries by selectValue, and a
 * missing one opens an alert whose button press restores the default. The companion flag
 * IS_DIALOG_SHOWN is shared by all instances, so only one such alert is open at a time.
 */
package pl.sellero.sfa.functions.behavior

import android.content.Context
import android.database.Cursor
import java.math.BigDecimal

import pl.sellero.sfa.R
import pl.sellero.sfa.SFARuntime
import pl.sellero.sfa.data.SimpleFormItem
import pl.sellero.sfa.functions.SfiDependency
import pl.sellero.sfa.functions.SfiFunction
import pl.sellero.sfa.functions.behavior.parameters.FunctionParameters
import pl.sellero.sfa.presentation.newform.FormUtils
import pl.sellero.sfa.system.DialogFactory
import pl.sellero.sfa.system.DialogFactoryListener

class CoolerAssemblyBehavior(
    parameters: FunctionParameters,
    formItem: SimpleFormItem,
    itemDependency: SfiDependency
) : FunctionBehavior(parameters, formItem, itemDependency), DialogFactoryListener {

    /**
     * Filled only by getPlanogramId, with an empty string when the matrix has no matching row.
     */
    private lateinit var planogramValue: String
    private lateinit var planogramUsageValue: String
    private lateinit var coolerType: String
    private lateinit var planogramTypeFieldValue: String
    private lateinit var clientId: String
    /**
     * Assigned only when the segment query returns a row, so it may stay uninitialized; callers
     * check isInitialized before reading it.
     */
    private lateinit var customerSegmentIdValue: String

    /**
     * Returns RESULT_FAIL only on the no-planogram path, even when no new alert opens because one
     * is already shown.
     */
    override fun execute(): BigDecimal {
        // initControlValues must run first because it fills every field the later checks and
        // queries read.
        if (!initControlValues() || !planogramUsageIsSet()) {
            formItem.setValue(parameters.get(DEFAULT_VALUE))
            FormUtils.updateFormView(formItem)
            return SfiFunction.RESULT_FINE
        }

        // Reached only after initControlValues returned true, so customerSegmentIdValue, which the
        // query binds, is initialized here.
        getPlanogramId()

        // planogramValue is set to an empty string when the matrix has no row, and an empty string
        // counts as missing.
        if (this::planogramValue.isInitialized && 0 < planogramValue.length) {
            selectValue()
            return SfiFunction.RESULT_FINE
        }

        showDialog()
        return SfiFunction.RESULT_FAIL
    }

    private fun planogramUsageIsSet(): Boolean =
        this::planogramUsageValue.isInitialized && planogramUsageValue == CONDITION_VALUE

    /**
     * Compares the first column of each dictionary entry, as a string, with planogramValue; with
     * several matches each sets the value in turn, so the last wins, and with none the item keeps
     * its current value.
     */
    private fun selectValue() {
        if (0 < formItem.getSloValues().capacity()) {
            val sloValues = formItem.getSloValues()
            for (value in sloValues) {
                val iValue = value[SLO_VALUE_POS].toString()
                if (iValue == planogramValue) {
                    formItem.setValue(value[SLO_VALUE_POS])
                    FormUtils.updateFormView(formItem)
                }
            }
        }
    }

    private fun showDialog() {
        if (!IS_DIALOG_SHOWN) {
            if (planogramUsageValue == CONDITION_VALUE) {
                // Raised before the alert is shown so that repeated execute calls do not stack
                // alerts; only dialogButtonPressed clears it.
                IS_DIALOG_SHOWN = true
                val alert = DialogFactory.getAlertDialog(
                    formItem.getEnClosingActivity() as Context,
                    prepareMessage(formItem.getEnClosingActivity().getString(R.string.cooler_assembly_no_planogram_message)),
                    0, this
                )
                alert.show()
            }
        }
    }

    /**
     * Turns each of the three dictionary ids into its SLO_NAZWA name, falling back to
     * empty_label_with_brackets when no row exists. It then fills the message's first three "?"
     * marks in order: segment, cooler type, planogram type. For example, "? / ? / ?" becomes
     * "Retail / Small / Standard". Extra marks stay, and missing ones are skipped because
     * replaceFirst then changes nothing.
     */
    private fun prepareMessage(message: String?): String {
        var customerSegment = formItem.getEnClosingActivity().getString(R.string.empty_label_with_brackets)
        var coolerTypeName = formItem.getEnClosingActivity().getString(R.string.empty_label_with_brackets)
        var planogramType = formItem.getEnClosingActivity().getString(R.string.empty_label_with_brackets)
        val sfaDb = SFARuntime.getInstance().sfaDb
        val db = sfaDb.readableDatabase
        var cursor: Cursor
        cursor = db.rawQuery(
            "SELECT SLO_NAZWA FROM SLOWNIK WHERE SLO_ID = ?",
            arrayOf(customerSegmentIdValue)
        )
        if (cursor.moveToFirst()) {
            customerSegment = cursor.getString(0)
        }
        cursor.close()
        cursor = db.rawQuery(
            "SELECT SLO_NAZWA FROM SLOWNIK WHERE SLO_ID = ?",
            arrayOf(coolerType)
        )
        if (cursor.moveToFirst()) {
            coolerTypeName = cursor.getString(0)
        }
        cursor.close()
        cursor = db.rawQuery(
            "SELECT SLO_NAZWA FROM SLOWNIK WHERE SLO_ID = ?",
            arrayOf(planogramTypeFieldValue)
        )
        if (cursor.moveToFirst()) {
            planogramType = cursor.getString(0)
        }
        cursor.close()
        var msg = message!!.replaceFirst("?", customerSegment)
        msg = msg.replaceFirst("?", coolerTypeName)
        msg = msg.replaceFirst("?", planogramType)

        return msg
    }

    /**
     * Any button on the alert clears the shared flag and puts the default value back.
     */
    override fun dialogButtonPressed(dialogId: Int, buttonId: Int) {
        IS_DIALOG_SHOWN = false
        setDefaultValue()
    }

    private fun setDefaultValue() {
        formItem.setValue(parameters.get(DEFAULT_VALUE))
        FormUtils.updateFormView(formItem)
    }


    /**
     * Always reads all three fields, including the usage value, before returning. It returns false
     * when the cooler type or planogram type is empty; because of &&, the segment lookup runs only
     * when both are set.
     */
    private fun initControlValues(): Boolean {
        val formDataAccess = formItem.getFormDataAccess()
        clientId = formDataAccess.getCustomerId().toString()
        var formField = formItem.getFormDataAccess()
            .getFormFieldById(parameters.get(COOLER_TYPE_FIELD_ID).toInt())

        coolerType = formField.getValue()

        formField = formItem.getFormDataAccess()
            .getFormFieldById(parameters.get(PLANOGRAM_FIELD_ID).toInt())
        planogramTypeFieldValue = formField.getValue()

        formField = formItem.getFormDataAccess()
            .getFormFieldById(parameters.get(PLANOGRAM_USAGE_FIELD_ID).toInt())
        planogramUsageValue = formField.getValue()

        return isCoolerAndPlanogramTypeSet() && getCustomerSegmentId()
    }

    /**
     * Builds the matrix query from GET_PLANOGRAM_ID_SCRIPT and keeps only the first row's first
     * column.
     */
    private fun getPlanogramId() {
        val sfaDb = SFARuntime.getInstance().sfaDb
        val db = sfaDb.readableDatabase

        // Table and column names come from the parameters, so those placeholders are filled in textually, in order;
        // the compared values stay as placeholders and are bound.
        val identifiers: List<String?> = listOf(
            parameters.get(PLANOGRAM_MATRIX_PLANOGRAM_ID_COL),
            parameters.get(PLANOGRAM_MATRIX),
            parameters.get(PLANOGRAM_MATRIX_CUSTOMER_SEGMENT_COL),
            null,
            parameters.get(PLANOGRAM_MATRIX_COOLER_TYPE_COL),
            null,
            parameters.get(PLANOGRAM_MATRIX_PLANOGRAM_TYPE_COL),
            null,
            parameters.get(PLANOGRAM_MATRIX_PLANOGRAM_USAGE_COL),
            null
        )
        // The script has ten "?" marks, so split gives eleven parts; part i+1 follows placeholder
        // i. Non-null entries become identifiers, while each null entry puts back a "?" for
        // binding. For table T, id column P and segment column S, this gives "SELECT P FROM T
        // WHERE S = ? AND …".
        val parts = GET_PLANOGRAM_ID_SCRIPT.split("?")
        val queryBuilder = StringBuilder(parts[0])
        for (i in identifiers.indices) {
            queryBuilder.append(identifiers[i] ?: "?").append(parts[i + 1])
        }
        val query: String = queryBuilder.toString()
        val cursor = db.rawQuery(
            query,
            arrayOf(customerSegmentIdValue, coolerType, planogramTypeFieldValue, planogramUsageValue)
        )
        if (cursor.moveToFirst()) {
            planogramValue = cursor.getString(0)
        } else {
            planogramValue = ""
        }
        cursor.close()
    }

    /**
     * Finds the customer's kli_slo row whose kls_nr equals the customerSegmentValue parameter, and
     * succeeds only when that row exists and its value is non-empty.
     */
    private fun getCustomerSegmentId(): Boolean {
        val sfaDb = SFARuntime.getInstance().sfaDb
        val db = sfaDb.readableDatabase
        val cursor = db.rawQuery(
            GET_CUSTOMER_SEGMENT_ID_VALUE_SCRIPT,
            arrayOf(parameters.get(CUSTOMER_SEGMENT_VALUE), clientId)
        )
        if (cursor.moveToFirst()) {
            customerSegmentIdValue = cursor.getString(0)
        }
        cursor.close()
        return this::customerSegmentIdValue.isInitialized && 0 < customerSegmentIdValue.length
    }

    private fun isCoolerAndPlanogramTypeSet(): Boolean =
        0 < coolerType.length && 0 < planogramTypeFieldValue.length

    companion object {
        /**
         * A mutable companion property, so every CoolerAssemblyBehavior instance reads and writes
         * the same flag.
         */
        var IS_DIALOG_SHOWN = false
        /**
         * The usage field must equal this exact string, or execute falls back to the default
         * value.
         */
        private const val CONDITION_VALUE = "7321"
        /**
         * Keys looked up in parameters; the three field-id entries are converted with toInt before
         * use.
         */
        private const val COOLER_TYPE_FIELD_ID = "coolerTypeFieldId"
        private const val PLANOGRAM_FIELD_ID = "planogramFieldId"
        private const val PLANOGRAM_USAGE_FIELD_ID = "planogramUsageFieldId"
        private const val DEFAULT_VALUE = "defaultValue"
        private const val CUSTOMER_SEGMENT_VALUE = "customerSegmentValue"
        /**
         * Table and column names written straight into the planogram query text, not bound.
         */
        private const val PLANOGRAM_MATRIX = "planogramMatrixName"
        private const val PLANOGRAM_MATRIX_PLANOGRAM_ID_COL = "planogramIdMatrixCol"
        private const val PLANOGRAM_MATRIX_CUSTOMER_SEGMENT_COL = "customerSegmentMatrixCol"
        private const val PLANOGRAM_MATRIX_COOLER_TYPE_COL = "coolerTypeMatrixCol"
        private const val PLANOGRAM_MATRIX_PLANOGRAM_TYPE_COL = "planogramTypeMatrixCol"
        private const val PLANOGRAM_MATRIX_PLANOGRAM_USAGE_COL = "planogramUsageMatrixCol"
        /**
         * Index of the element compared and assigned in each dictionary entry.
         */
        private const val SLO_VALUE_POS = 0

        /**
         * Placeholders 1, 2, 3, 5, 7 and 9 are filled with identifiers; 4, 6, 8 and 10 are left
         * for bound values.
         */
        const val GET_PLANOGRAM_ID_SCRIPT =
            "SELECT ? FROM ? WHERE ? = ? AND ? = ? AND ? = ? AND ? = ? "

        const val GET_CUSTOMER_SEGMENT_ID_VALUE_SCRIPT =
            "SELECT kls_slo FROM kli_slo WHERE kls_nr = ? AND kls_id_klient = ?"
    }
}
