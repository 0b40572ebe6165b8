/*
 * Callback that CustomDatePicker invokes with its zero-based month and its year after each button
 * click.
 */
package pl.sellero.sfa.data;

public interface CustomDatePickerListener {
    public void onDateChanged(int month, int year);
}
