/*
 * Splits function call text into arguments: getArgString takes the text between the first "(" and
 * the last ")", and getArgs cuts that text at top-level commas, so nested calls and bracket lists
 * stay whole.
 */
package pl.sellero.sfa.functions;

import java.util.ArrayList;
import java.util.List;

public class SfiFunctionParser {

    public SfiFunctionParser() {
    }

    /**
     * Example: "f(a, g(b, c))" gives "a, g(b, c)"; null or empty text gives "".
     */
    public static String getArgString(String text) {
        if (text != null && text.length() > 0)
            return text.substring(text.indexOf("(")+1, text.lastIndexOf(")"));
        else {
            return "";
        }
    }

    /**
     * Example trace for "a, g(b, c), [x,y]": "a" is balanced and is taken; " g(b" is not, so the
     * next comma is tried and " g(b, c)" is taken; " [x" is unbalanced and no comma follows, so
     * the loop ends and the rest is added, giving ["a", "g(b, c)", "[x,y]"].
     */
    public static String[] getArgs(String argString) {
        List<String> args = new ArrayList<String>();
        int posOfFunction = argString.indexOf(",");
        while (posOfFunction > -1) {
            String possibleArg = argString.substring(0, posOfFunction);
            // a comma inside unbalanced brackets belongs to a nested argument
            if (countMatches(possibleArg, "(") != countMatches(possibleArg, ")") ||
                    countMatches(possibleArg, "[") != countMatches(possibleArg, "]"))
                posOfFunction = argString.indexOf(",", posOfFunction+1);
            else {
                args.add(possibleArg.trim());
                posOfFunction++;
                // Drops the accepted argument and its comma, so the next search starts at 0 in the
                // shorter string.
                argString = argString.substring(posOfFunction, argString.length());
                posOfFunction = argString.indexOf(",");
            }
        }
        // The text after the last accepted comma is always the final argument, so input with no
        // commas yields a single element.
        args.add(argString.trim());
        return args.toArray(new String[args.size()]);
    }

    private static int countMatches(String haystack, String needle) {
        // The length difference equals the count times the needle length, so this counts correctly
        // only for the one-character needles used above.
        return (haystack.length() - haystack.replace(needle, "").length());
    }
}
