package pl.sellero.sfa.system;

import java.util.Vector;

import pl.sellero.sfa.data.SimpleFormItem;

/**
 * Interface for background SFI structure builder task
 *
 */
public interface SimpleFormBuilderTaskListener {

    /**
     * Callback informing that SFI structure has been build and is ready to use
     * @param formItems SFI structure
     */
    public void formReady(Vector<SimpleFormItem> formItems);
}
