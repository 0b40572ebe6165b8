package pl.sellero.sfa.system;

import java.util.Vector;

import pl.sellero.sfa.data.CustomerFormItem;

/**
 * Called on the UI thread when the build ends. The vector may be empty.
 */
public interface CustomerFormBuilderTaskListener
{
	/**
	 * Notifies the listener, that the form is created by the CustomerFormBuilder
	 *
	 * @param formItems 	list of the builded form
	 */
	public void formComplete(Vector<CustomerFormItem> formItems);
}
