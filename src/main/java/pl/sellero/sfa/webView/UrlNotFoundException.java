package pl.sellero.sfa.webView;

/**
 * Unchecked exception that carries only a message.
 */
public class UrlNotFoundException extends RuntimeException {
    public UrlNotFoundException(String message) {
        super (message);
    }
}
