/*
 * Callback interface through which code enables or disables a contact button.
 */
package pl.sellero.sfa.data;

public interface ContactActionListener {

	public void setContactButtonEnable(boolean state);

}
