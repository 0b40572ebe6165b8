/*
 * Keeps two lists scrolling together vertically. A touch that starts while the partner list is
 * idle attaches a one-off scroll listener to the touched list, and that listener replays each
 * vertical delta onto the partner until the touched list goes idle. The offset recorded at the
 * down event is kept in mLastY so the up event can compare against it.
 */
package pl.sellero.sfa.system;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerVIewOnTouchItemListener implements RecyclerView.OnItemTouchListener {

    private int mLastY;
    private SyncRecyclerView secondRecycler;

    public RecyclerVIewOnTouchItemListener(SyncRecyclerView secondRecycler){
        this.secondRecycler=secondRecycler;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Only an idle list opens a new sync session, so a list that is already scrolling keeps
        // its current listener.
        if (rv.getScrollState()==RecyclerView.SCROLL_STATE_IDLE) {
            onTouchEvent(rv, e);
        }
        // Returning true while the partner scrolls swallows this gesture, so a drag here cannot
        // fight a fling on the partner.
        return secondRecycler.getScrollState()!=RecyclerView.SCROLL_STATE_IDLE;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        // The cast requires this listener to be attached only to a SyncRecyclerView; any other
        // RecyclerView throws ClassCastException.
        handleTouchEvent((SyncRecyclerView) rv,e,  secondRecycler);
    }

    private void handleTouchEvent(SyncRecyclerView recyclerView, final MotionEvent e, RecyclerView relatedRecyclerView) {
        final PositionTrackingOnScrollListener positionTracker = recyclerView.getPositionTracker();
        int action = e.getAction();
        if(action == MotionEvent.ACTION_DOWN && relatedRecyclerView.getScrollState()==RecyclerView.SCROLL_STATE_IDLE) {
            mLastY = positionTracker.getScrolledY();
            RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
                private RecyclerView mTo;
                // init hands the partner list to the anonymous class and returns it, so the
                // listener is created and set up in one expression.
                private RecyclerView.OnScrollListener init(RecyclerView to){
                    this.mTo=to;
                    return this;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int

                        dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    mTo.scrollBy(0,dy);
                }

                @Override
                public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // clean up when going into idle
                        recyclerView.removeOnScrollListener(this);
                    }
                }
            }.init(relatedRecyclerView);
            recyclerView.addOnScrollListener(listener);
        } else {
            int scrolledY = positionTracker.getScrolledY();
            // If the finger lifts at the offset it went down at, nothing scrolled and no idle
            // transition will come to remove the listener, so the listeners are cleared here
            // instead.
            if(action == MotionEvent.ACTION_UP && mLastY==scrolledY) {
                // clean up when user abruptly aborts scrolling without any actual change
                recyclerView.clearOnScrollListeners();
            }
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }}
