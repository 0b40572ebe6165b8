/*
 * Callbacks a visit form task uses to deliver the loaded form name and fields, and to report
 * saves.
 */
package pl.sellero.sfa.system;

import java.util.Hashtable;

public interface VisitFormDataTaskListener {
	
	public abstract void dataReady(StringBuilder formName, Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> formFields);

	public abstract void dataSaved(boolean result, boolean batchUpdateOnSave);
	
}
