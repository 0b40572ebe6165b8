/*
 * Checks the current form item's value as an account number before save. The value is stripped of
 * whitespace and uppercased, matched against a shape pattern, and then verified with the mod-97
 * checksum. On failure it runs an error function built from the stored argument string.
 */
package pl.sellero.sfa.functions

import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale

import kotlin.text.Regex
import kotlin.text.RegexOption

import pl.sellero.sfa.data.SimpleFormItem
import pl.sellero.sfa.functions.exception.DependancyException
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException
import pl.sellero.sfa.utils.sql.Bpower2Logs

class CheckIbanNow(currentItem: SimpleFormItem, dependency: SfiDependency) : SfiFunction(currentItem, dependency) {
    private lateinit var onError: SfiFunction

    @Throws(DependancyException::class, SfiFunctionParsingException::class)
    override fun executeFunction(argString: String?): BigDecimal {
        // The error function comes from the dependency's argString, which CheckIban stores, so
        // that call must run first; this method's own argument is ignored.
        onError = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), getDependency().argString)

        var iban = currentItem.value.replace("\\s".toRegex(), "").uppercase(Locale.getDefault())

        val ibanPattern = Regex("^([A-Z]{2})?([0-9A-Z]{9,30})$", RegexOption.IGNORE_CASE)

        // An empty value skips both checks and counts as fine.
        if (iban.isNotEmpty() && (!iban.matches(ibanPattern) || !isValidIbanChecksum(iban))) {
            onError.executeFunction(getDependency().argString)
            return RESULT_FAIL
        }

        Bpower2Logs.i(javaClass.simpleName, "FINE")
        return RESULT_FINE
    }

    private fun isValidIbanChecksum(ibanToBe: String): Boolean {
        var iban = ibanToBe
        //because for polish iban coll can be without prefix
        if (Character.isDigit(iban[0])) iban = "PL$iban"

        // move country code and check digits to the end, then turn letters into numbers (A = 10 ... Z = 35)
        iban = iban.substring(4) + iban.substring(0, 4)
        for (ch in 'A'..'Z') {
            iban = iban.replace(ch.toString(), (ch.code - 55).toString(), false)
        }
        // Letters map as the char code minus 55, so 'A' (65) becomes 10. The number is valid only
        // when its remainder modulo 97 is 1.
        return BigInteger(iban) % BigInteger.valueOf(97) == BigInteger.ONE
    }
}
