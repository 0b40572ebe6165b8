/*
 * A single completion callback; the error paths in ResponseError pass a null response.
 */
package pl.sellero.sfa.api;

public interface OnFinishResponseListener<ResponseType> {
    void finish(ResponseResultType type, ResponseType responseType);
}
