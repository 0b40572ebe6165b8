/*
 * Chooses one of two values from the current item's value and writes it into the dependency's
 * dependentField view. The stored argument begins with a filter list, found by getFilterValues,
 * and the rest is split by commas into the value for a match and the value for no match.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;

public class SetValueInDependantFieldNow extends SfiFunction {

    public SetValueInDependantFieldNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {

        String args = getDependency().argString;

        String valuesToCheck = getFilterValues(0, args);

        // Skips the filter text plus one separator character, so the filter must start the string.
        // "[A, B], X, Y" leaves " X, Y"; "A, X, Y" also leaves " X, Y".
        String valuesToReplace = args.substring(valuesToCheck.length()+1);

        Set<String> values = new HashSet<>();
        // Bracketed filters lose their brackets before being split, so "[A, B]" yields entries A
        // and B.
        String v = valuesToCheck.startsWith("[") ? valuesToCheck.substring(1, valuesToCheck.length() - 1) : valuesToCheck;
        for (String val : v.split(",")) {
            values.add(val.trim());
        }

        String[] valuesAfterOpeartion = valuesToReplace.split(",");
        // A match is an ALL entry or an entry equal to the item's value. In either branch the
        // value NIL leaves the dependent field untouched.
        if (values.contains("ALL") || values.contains(currentItem.getValue())) {
            String valueToSet = valuesAfterOpeartion[0].trim();
            if (!valueToSet.equals("NIL"))
                FormUtils.updateFormView(getDependency().dependentField, valueToSet);
        } else {
            String valueToSet = valuesAfterOpeartion[1].trim();
            if (!valueToSet.equals("NIL"))
                FormUtils.updateFormView(getDependency().dependentField, valueToSet);
        }

        return BigDecimal.ZERO;
    }

    private static String getFilterValues(int pattern, String parametersString){
        Pattern valuesPattern = Pattern.compile("\\[.*?\\]");
        Matcher valueMatcher = valuesPattern.matcher(parametersString);
        boolean found = false;
        // find runs pattern + 1 times, so 0 returns the first bracketed group with its brackets
        // included; the lazy match stops at the first ]. With no group, the result is the text
        // before the first comma, or the whole string if there is no comma.
        for(int i = 0; i <= pattern; i++){
            found = valueMatcher.find();
        }
        if (!found) {
            int comma = parametersString.indexOf(',');
            return comma < 0 ? parametersString : parametersString.substring(0, comma);
        }
        return valueMatcher.group();
    }

}
