package pl.sellero.sfa.interfaces;

/**
 * Callbacks carry no value, so an observer must read the current form value itself.
 */
public interface FormItemObserver {
    void notifyFormValueChanged();
}
