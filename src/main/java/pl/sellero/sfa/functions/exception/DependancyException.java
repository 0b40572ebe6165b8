/*
 * Checked base exception for the dependency exceptions here, holding an optional message to show
 * that stays null when the no-argument constructor is used.
 */
package pl.sellero.sfa.functions.exception;

public class DependancyException extends Exception {

    private static final long serialVersionUID = 7069526643394050725L;

    protected String messageToShow;


    public DependancyException() {

    }

    /**
     * The text is kept apart from Throwable's message: it is never passed up, so getMessage()
     * stays null.
     */
    public DependancyException(String messageToShow) {
        this.messageToShow = messageToShow;
    }

    public String getMessageToShow() {
        return messageToShow;
    }

}
