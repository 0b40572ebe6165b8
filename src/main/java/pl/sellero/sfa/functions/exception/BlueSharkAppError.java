/*
 * Process-wide holder of a deep-link error flag and an sfa id, reached through one lazily created
 * static instance whose values persist until destroy is called.
 */
package pl.sellero.sfa.functions.exception;

public class BlueSharkAppError {
    private boolean isDeepLinkError = false;
    private String sfaId = "";
    private static BlueSharkAppError instance;


    public void setDeepLinkError(boolean hasDeepLinkError) {
        this.isDeepLinkError = hasDeepLinkError;
    }

    public void setSfaId(String sfaId) {
        this.sfaId = sfaId;
    }


    public boolean isDeepLinkError() {
        return isDeepLinkError;
    }

    public String getSfaId() {
        return sfaId;
    }

    public static BlueSharkAppError getInstance() {
        if (instance == null) {
            instance = new BlueSharkAppError();
        }
        return instance;
    }

    /**
     * Drops the instance, so the next getInstance call starts again with the flag false and the id
     * empty.
     */
    public static void destroy() {
        instance = null;
    }
}
