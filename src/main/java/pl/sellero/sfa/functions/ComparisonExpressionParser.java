/*
 * Evaluates simple textual comparisons. splitExpression cuts an expression at its operator into
 * left, right and operator strings, and evaluateExpresion trims and compares them. Comparisons use
 * String.compareTo, which is lexicographic rather than numeric, so "10" < "9" is true.
 */
package pl.sellero.sfa.functions;

public class ComparisonExpressionParser {

    /**
     * Sides and operator are trimmed first. For "in", the right side loses its first character and
     * last two characters, is split on commas, and the method returns true when the left side
     * equals any trimmed entry. An unrecognised operator yields false.
     */
    public static boolean evaluateExpresion(String left, String right, String operation)
    {
        left = left.trim();
        right = right.trim();
        operation = operation.trim();
        if (operation.compareToIgnoreCase("in") == 0)
        {
            right = right.substring(1, right.length()-2);
            String tab[] = right.split(",");
            for (String t : tab) {
                if (left.equals(t.trim())) return true;
            }
            return false;
        }
        // Lexicographic ordering: "abc" compared with "abd" gives a negative value, so "<" and
        // "<=" hold.
        int val = left.compareTo(right);
        if (operation.equals("=")) return (val == 0);
        else
        if (operation.equals("<")) return (val < 0);
        else
        if (operation.equals(">")) return (val > 0);
        else
        if (operation.equals("<=")) return (val <= 0);
        else
        if (operation.equals(">=")) return (val >= 0);
        else
        if (operation.equals("<>")) return (val != 0);
        else return false;
    }

    /**
     * Returns {left, right, operator} with the sides untrimmed. Example: "x <= 5" gives "x ", " 5"
     * and "<=". All three entries stay null when no operator is found. Only the first two split
     * pieces are kept, so "a=b=c" yields "a" and "b". There must be text after the operator,
     * otherwise split returns one piece and reading help[1] throws. The "in" case matches those
     * two letters anywhere in the expression and is tried last.
     */
    public static String[] splitExpression(String expression)
    {
        String tab[] = new String[3]; //left, right, operator
        String help[];
        // two-character operators are checked before their one-character parts
        if (expression.indexOf("<=") > -1)
        {
            help = expression.split("<=");
            tab[0] = help[0];
            tab[1] = help[1];
            tab[2] = "<=";
        }
        else
        if (expression.indexOf(">=") > -1)
        {
            help = expression.split(">=");
            tab[0] = help[0];
            tab[1] = help[1];
            tab[2] = ">=";
        }
        else
        if (expression.indexOf("<>") > -1)
        {
            help = expression.split("<>");
            tab[0] = help[0];
            tab[1] = help[1];
            tab[2] = "<>";
        }
        else
        if (expression.indexOf("=") > -1)
        {
            help = expression.split("=");
            tab[0] = help[0];
            tab[1] = help[1];
            tab[2] = "=";
        }
        else
        if (expression.indexOf(">") > -1)
        {
            help = expression.split(">");
            tab[0] = help[0];
            tab[1] = help[1];
            tab[2] = ">";
        }
        else
        if (expression.indexOf("<") > -1)
        {
            help = expression.split("<");
            tab[0] = help[0];
            tab[1] = help[1];
            tab[2] = "<";
        }
        else
        if (expression.indexOf("in") > -1)
        {
            help = expression.split("in");
            tab[0] = help[0];
            tab[1] = help[1];
            tab[2] = "in";
        }
        return tab;
    }

}
