/*
 * Contract for forms that a caller can tell to finish themselves.
 */
package pl.sellero.sfa.system;

public interface CompositeForm {
	
	void finishForm();
	
}
