/*
 * Abstract focus listener that carries form context for subclasses: a field id, a field id with a
 * product id, or an array of field ids. Each constructor sets only its own fields, so the others
 * stay 0 or null.
 */
package pl.sellero.sfa.system;

import android.view.View;

abstract public class FormFieldFocusListener implements View.OnFocusChangeListener {

    protected int fieldId;
    protected String productId;
    protected int[] newFormFieldIds;

    public FormFieldFocusListener(int fieldId) {
        this.fieldId = fieldId;
    }

    public FormFieldFocusListener(int fieldId, String productId) {
        this.fieldId = fieldId;
        this.productId = productId;
    }

    public FormFieldFocusListener(int[] formFieldIds) {
        this.newFormFieldIds = formFieldIds;
    }

    @Override
    public abstract void onFocusChange(View v, boolean hasFocus);
}
