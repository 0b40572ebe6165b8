/*
 * A callback pair: one method receives a parsed response, the other a thrown error.
 */
package pl.sellero.sfa.api;

public interface OnCloudResponseListener<ResponseType> {
    void handleResponse(ResponseType response);
    void handleError(Throwable throwable);
}
