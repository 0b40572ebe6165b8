/*
 * Receives the caller-supplied dialog id and the pressed button's DialogInterface constant.
 */
package pl.sellero.sfa.system;

public interface DialogFactoryListener {

	void dialogButtonPressed(int dialogId, int buttonId);
}
