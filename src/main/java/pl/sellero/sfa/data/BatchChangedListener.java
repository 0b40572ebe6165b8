/*
 * Callback interface that receives the new batch number string when it changes.
 */
package pl.sellero.sfa.data;

public interface BatchChangedListener {
    void onBatchNumChanged(String batchNumber);
}
