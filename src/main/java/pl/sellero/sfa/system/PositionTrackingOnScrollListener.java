/*
 * Scroll listener that keeps the total horizontal and vertical scroll distance of a RecyclerView
 * by summing every delta it is given.
 */
package pl.sellero.sfa.system;

import androidx.recyclerview.widget.RecyclerView;

public class PositionTrackingOnScrollListener extends RecyclerView.OnScrollListener {

    private int mScrolledX;
    private int mScrolledY;

    public int getScrolledX() {
        return mScrolledX;
    }

    public int getScrolledY() {
        return mScrolledY;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Totals start at 0 and are never reset, so they match the list offset only if attached
        // before any scrolling.
        mScrolledX += dx;
        mScrolledY += dy;
        super.onScrolled(recyclerView, dx, dy);
    }
}
