/*
 * Declares one callback through which a caller receives an integer save result.
 */
package pl.sellero.sfa.system;

public interface MultiFormSaveTaskListener {
    
    void multiSaveResult(int result);

}
