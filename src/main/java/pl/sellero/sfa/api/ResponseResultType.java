/*
 * RESULT_FAILED marks a non-success HTTP reply; RESULT_FAILURE marks a transport error or an
 * unusable base URL.
 */
package pl.sellero.sfa.api;

public enum ResponseResultType {
    RESULT_OK,
    RESULT_FAILED,
    RESULT_FAILURE
}
