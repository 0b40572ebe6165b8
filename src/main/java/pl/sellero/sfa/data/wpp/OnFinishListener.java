/*
 * Callback that receives one result of type T when background work ends.
 */
package pl.sellero.sfa.data.wpp;

public interface OnFinishListener<T> {
    void finish(T result);
}
