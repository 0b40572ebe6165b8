/*
 * Dependency exception naming two field labels, the field and the one dependent on it, passed in
 * that order to the constructor and read back through getters.
 */
package pl.sellero.sfa.functions.exception;

public class DifferenceFieldsValueException extends DependancyException {
    private String fieldLabel;
    private String dependentFieldLabel;

    public DifferenceFieldsValueException(String label, String dependentLabel) {
        fieldLabel = label;
        dependentFieldLabel = dependentLabel;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public String getDependentFieldLabel() {
        return dependentFieldLabel;
    }
}
