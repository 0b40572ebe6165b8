/*
 * Receives only the outcome type of a token check or re-login, with no body.
 */
package pl.sellero.sfa.api;

public interface TokenToolsFinishListener {
    void finishResponse(ResponseResultType type);
}
