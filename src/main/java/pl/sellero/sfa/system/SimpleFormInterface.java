/*
 * Declares the calls a simple form screen offers: its main layout, focusing and setting item
 * values, save choices, closing with the items, and a notice that the form is built.
 */
package pl.sellero.sfa.system;

import android.widget.LinearLayout;

import java.util.Vector;

import pl.sellero.sfa.data.SimpleFormItem;

/**
 * Interface for simple form activities (fragments)
 *
 */
public interface SimpleFormInterface {

    public LinearLayout getMainLayout();

    public void setFocusedFieldId(int sfiId);

    public void setFormItemValue(SimpleFormItem sfiToSet);

    public boolean showSaveDialog();

    public boolean isSaveFromAlways();

    public void closeFormScreen(Vector<SimpleFormItem> formItems);

    public void dontSaveForm();

    public void formBuilt();
}
