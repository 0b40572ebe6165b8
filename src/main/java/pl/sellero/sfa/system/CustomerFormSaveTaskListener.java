package pl.sellero.sfa.system;

/**
 * Customer Form Save Task Listener
 * <p>
 * Interface defining contract for results from Customer Form Task
 */

public interface CustomerFormSaveTaskListener {
    /**
     * Called on the UI thread with a RESULT_* code and the task's customerId.
     */
    void savingResult(int result, String customerId);
}
