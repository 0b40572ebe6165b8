package pl.sellero.sfa.interfaces;

import pl.sellero.sfa.data.SimpleFormItem;

public interface FormDataAccess {
    void registerObserver(SimpleFormItem item, int fieldId);

    void registerObserverInTable(SimpleFormItem item, int rowId, int fieldId);

    SimpleFormItem getFormFieldById(int id);

    SimpleFormItem getFormTableField(int rowId, int fieldId);

    /**
     * The default always throws IllegalStateException, so implementations without a customer id
     * must not have it called.
     */
    default int getCustomerId() throws IllegalStateException {
        throw new IllegalStateException("No customer id is set");
    }
}
