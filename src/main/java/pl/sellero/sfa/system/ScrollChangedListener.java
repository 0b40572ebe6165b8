/*
 * Single-method callback that receives a scroll change as four int values, the last two named old.
 */
package pl.sellero.sfa.system;

public interface ScrollChangedListener {
    void onScrollChanged(int l, int t, int oldl, int oldt);
}
