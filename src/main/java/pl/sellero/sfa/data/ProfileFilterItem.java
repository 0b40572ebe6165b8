/*
 * Holds one profile filter condition (a field index, an expected value, a comparison operator and
 * the connector that joins it to the previous condition) and tests a candidate string against it.
 * checkValue picks equality, inequality or pattern matching by the stored operator, and any other
 * operator yields false.
 */
package pl.sellero.sfa.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileFilterItem {

    private static final String TAG = ProfileFilterItem.class.getSimpleName();
    
    public static final String FIELDS_OPERATOR_OR = "LUB";
    public static final String FIELDS_OPERATOR_AND = "I";
    
    public static final String OPERATOR_EQUAL = "=";
    public static final String OPERATOR_NOT_EQUAL = "<>";
    public static final String OPERATOR_LIKE = "*";
    
    private String uipIndex = "";
    private String value = "";
    private String operatorValue = "";
    private String fieldsOperatorValue = "";
    
    /**
     * Both operators are trimmed so that padded input such as " = " or " LUB " still equals the
     * constants; a null operator or fieldsOperator throws NullPointerException here.
     */
    public ProfileFilterItem(String uipIndex, String value, String operator, String fieldsOperator){
        this.uipIndex = uipIndex;
        this.value = value;
        this.operatorValue = operator.trim();
        this.fieldsOperatorValue = fieldsOperator.trim();
    }
    
    public String getUipIndex() {
        return uipIndex;
    }

    public String getValue() {
        return value;
    }

    public String getOperatorValue() {
        return operatorValue;
    }

    public String getFieldsOperatorValue() {
        return fieldsOperatorValue;
    }
    
    /**
     * With a null argument, "=" gives false and "<>" gives true, because equalsIgnoreCase(null) is
     * false; the "*" branch skips null and returns false.
     */
    public boolean checkValue(String value){
        boolean result = false;
        
        if(operatorValue.equals(OPERATOR_EQUAL)){
            if(this.value.equalsIgnoreCase(value)) {
                result = true;
            }
        } else if(operatorValue.equals(OPERATOR_NOT_EQUAL)){
            if(!this.value.equalsIgnoreCase(value)) {
                result = true;
            }
        } else if(operatorValue.equals(OPERATOR_LIKE) && value != null){
            // "%" acts as a wildcard, matched case-insensitively
            Pattern p = Pattern.compile(this.value.replace("%", ".*"), Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(value);
            // matches() needs the whole input to fit, so a stored "ab%" becomes "ab.*" and matches
            // "ABcd" but not "xab".
            if (m.matches()){
                result = true;
            }
        }
        
        return result;
    }
}
