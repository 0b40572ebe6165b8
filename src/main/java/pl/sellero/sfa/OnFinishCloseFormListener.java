/*
 * Single-method callback interface; implementers supply finish(), which takes no arguments and
 * returns nothing.
 */
package pl.sellero.sfa;

public interface OnFinishCloseFormListener {
    void finish();
}
