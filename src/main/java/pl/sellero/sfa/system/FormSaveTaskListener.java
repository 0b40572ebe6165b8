/*
 * Callback reporting a newly saved row's id and an integer overall save result.
 */
package pl.sellero.sfa.system;

public interface FormSaveTaskListener {

    void newRowSaved(int rowId);

    void savingResult(int result);
}
