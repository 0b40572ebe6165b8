package pl.sellero.sfa.system;

import pl.sellero.sfa.data.SimpleFormFragmentAdapter;

/**
 * Class used to allow access to individual tabs' forms and their submission from the activity's tabHost.
 *
 */
public class StoreDocumentFormsCallback {

    /**
     * Created on first getInstance call. There is no locking, so use it from a single thread.
     */
    private static StoreDocumentFormsCallback instance;
    private SimpleFormFragmentAdapter simpleFormAdapter;

    /**
     * Class used to allow access to individual tabs' forms and their submission from the activity's tabHost.
     */
    protected StoreDocumentFormsCallback(){

    }

    /**
     * Return instance of the class
     * @return Instance of the class
     */
    public static StoreDocumentFormsCallback getInstance() {
        if (instance == null) {
            instance = new StoreDocumentFormsCallback();
        }
        return instance;
    }

    /**
     * Assign simple form adapter to the class
     * @param simpleFormAdapter simple form adapter
     */
    public void setFormAdapter(SimpleFormFragmentAdapter simpleFormAdapter) {
        this.simpleFormAdapter = simpleFormAdapter;
    }
    
    
    private boolean confirmDocument = false;
    private boolean cancelDocument = false;

    /**
     * Submit form with data input into List view
     * @param confirmDocument document confirmation flag
     * @param cancelDocument document cancellation flag
     */
    public void submitForm(boolean confirmDocument, boolean cancelDocument) {
        // The flags are set before submitting, so anything reading them during submission sees the
        // new values. They stay set until clearFlags.
        this.confirmDocument = confirmDocument;
        this.cancelDocument = cancelDocument;
        try {
            simpleFormAdapter.submitForm();
        } catch (Exception e) {
            // Any failure, including a missing adapter, is printed and the flags are cleared,
            // so the document is not treated as confirmed or cancelled.
            System.err.println("submitForm exception " + e.getMessage());
            clearFlags();
        }

    }

    /**
     * Clear useful flags
     */
    public void clearFlags() {
        confirmDocument = false;
        cancelDocument = false;
    }

    /**
     *
     * @return Is document confirmed ?
     */
    public boolean isConfirmDocument() {
        return confirmDocument;
    }

    /**
     *
     * @return Is document cancelled ?
     */
    public boolean isCancelDocument() {
        return cancelDocument;
    }
}
