/*
 * Callback for a chosen vacation reason, its id, and whether a record exists.
 */
package pl.sellero.sfa.data;

public interface VacationReasonListener {
    void onVacationReasonSelected(boolean recordExists, int reasonId, String reason);
}
