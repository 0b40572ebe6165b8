/*
 * Callback contract through which a synchronization run reports progress as current/max or
 * indeterminate, technical and informational messages, and its final outcome with execution time
 * and collected errors.
 */
package pl.sellero.sfa.system;

import java.util.Vector;

public interface SynchronizationTaskListener
{
	public void setCurrentProgress(int current, int max);
	public void setIndeterminateProgress(boolean indeterminate);
	public void messageTechnical(String text);
	public void messageInfo(String text);
	public void synchronizationResult(int execTime, Vector<String> errorsVector, boolean success);
}
