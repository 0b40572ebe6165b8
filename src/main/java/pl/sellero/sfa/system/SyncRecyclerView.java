/*
 * Extends RecyclerView so content can be scrolled by a pixel delta while skipping the
 * scroll-listener notifications. It does this by rerunning RecyclerView's private scroll steps
 * through reflection. scrollWithoutDispatch reads the private layout manager and suppression flag,
 * zeroes the axes the layout cannot scroll, and hands off to scrollInternalWithoutDispatch. That
 * method drives the layout manager, nested scrolling, edge glows and redraws. Every lookup goes
 * through getClass().getSuperclass(), so it reaches RecyclerView's members only when the
 * instance's class is SyncRecyclerView itself. The class also keeps a position-tracking scroll
 * listener and an optional gesture detector that sees every touch.
 */
package pl.sellero.sfa.system;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.os.TraceCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class SyncRecyclerView extends androidx.recyclerview.widget.RecyclerView {
    private static final String TAG = "SyncRecyclerView";

    public SyncRecyclerView(Context context) {
        super(context);
    }

    public SyncRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Scrolls like RecyclerView.scrollBy, but without notifying scroll listeners;
    // private RecyclerView members are reached through reflection.
    public void scrollWithoutDispatch(int dx, int dy) {
        RecyclerView.LayoutManager mLayout = null;
        // Defaults to true so that if the reflective read fails, the scroll branch below is
        // skipped instead of scrolling a suppressed layout.
        boolean mLayoutFrozen = true;

        try {
            Field layoutField = this.getClass().getSuperclass().getDeclaredField("mLayout");
            layoutField.setAccessible(true);
            mLayout = (RecyclerView.LayoutManager)layoutField.get(this);

            Field mLayoutFrozenField  = this.getClass().getSuperclass().getDeclaredField("mLayoutSuppressed");
            mLayoutFrozenField.setAccessible(true);
            mLayoutFrozen = (Boolean) mLayoutFrozenField.get(this);

        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "SyncRecyclerView exception " + e.getMessage());
        }


        if (mLayout == null) {
            Bpower2Logs.Companion.e(TAG, "Cannot scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
        } else if (!mLayoutFrozen) {
            boolean canScrollHorizontally = mLayout.canScrollHorizontally();
            boolean canScrollVertically = mLayout.canScrollVertically();
            if (canScrollHorizontally || canScrollVertically) {
                // Example: a vertical-only layout with dx=30 and dy=50 calls the internal scroll
                // with (0, 50, null). Passing no event means no glows are pulled and no touch
                // coordinates are moved.
                this.scrollInternalWithoutDispatch(canScrollHorizontally ? dx : 0, canScrollVertically ? dy : 0, (MotionEvent)null);
            }
        }

    }

    /**
     * Returns true when either axis consumed any pixels. Example: y=50 near the list end where the
     * layout consumes 20 gives consumedY=20, unconsumedY=30 and true. Any reflective failure is
     * logged, and the result reflects whatever was consumed before it.
     */
    boolean scrollInternalWithoutDispatch(int x, int y, MotionEvent event) {
        int consumedX = 0;
        int consumedY = 0;
        int unconsumedX = 0;
        int unconsumedY = 0;

        try {
            Class<?> clazz = this.getClass().getSuperclass();
            // Pending adapter updates are applied before the layout manager measures the scroll.
            invokeMethod("consumePendingUpdateOperations");
            RecyclerView.Adapter adapter = getObjectFromSuperClass("mAdapter", RecyclerView.Adapter.class);

            // Without an adapter the layout scroll is skipped and consumed stays zero, but the
            // decoration, nested-scroll and scrollbar steps below still run.
            if (adapter != null) {
                invokeMethod("startInterceptRequestLayout");
                invokeMethod("onEnterLayoutOrScroll");
                androidx.recyclerview.widget.RecyclerView.LayoutManager mLayout = getObjectFromSuperClass("mLayout", RecyclerView.LayoutManager.class);
                androidx.recyclerview.widget.RecyclerView.Recycler mRecycler = getObjectFromSuperClass("mRecycler", RecyclerView.Recycler.class);
                androidx.recyclerview.widget.RecyclerView.State mState = getObjectFromSuperClass("mState", RecyclerView.State.class);
                // The trace tag is a private static field; Field.get ignores the instance for
                // statics.
                TraceCompat.beginSection(getObjectFromSuperClass("TRACE_SCROLL_TAG", String.class));


                if (x != 0) {
                    consumedX = mLayout.scrollHorizontallyBy(x, mRecycler, mState);
                    unconsumedX = x - consumedX;
                }

                if (y != 0) {
                    consumedY = mLayout.scrollVerticallyBy(y, mRecycler, mState);
                    unconsumedY = y - consumedY;
                }

                TraceCompat.endSection();
                invokeMethod("repositionShadowingViews");
                invokeMethod("onExitLayoutOrScroll");

                // Closes the bracket opened by startInterceptRequestLayout and onEnterLayoutOrScroll above;
                // both must stay balanced.
                Method method = clazz.getDeclaredMethod("stopInterceptRequestLayout", boolean.class);
                method.setAccessible(true);
                method.invoke(this, false);
            }

            // The list is fetched as an ArrayList and read through the List interface. A redraw is
            // forced so decorations are drawn at the new offsets.
            List<RecyclerView.ItemDecoration> mItemDecorations = getObjectFromSuperClass("mItemDecorations", ArrayList.class);

            if (!mItemDecorations.isEmpty()) {
                this.invalidate();
            }

            int[] mScrollOffset = getObjectFromSuperClass("mScrollOffset", int[].class);
            int[] mNestedOffsets = getObjectFromSuperClass("mNestedOffsets", int[].class);
            // dispatchNestedScroll writes into mScrollOffset how far a nested-scrolling parent
            // moved this view. The last touch position and any event are shifted by that amount so
            // later touch deltas stay relative to the moved view, and mNestedOffsets accumulates
            // it.
            if (this.dispatchNestedScroll(consumedX, consumedY, unconsumedX, unconsumedY, mScrollOffset)) {
                Field mLastTouchXField = clazz.getDeclaredField("mLastTouchX");
                Field mLastTouchYField = clazz.getDeclaredField("mLastTouchY");
                mLastTouchXField.setAccessible(true);
                mLastTouchYField.setAccessible(true);
                int mLastTouchX = mLastTouchXField.getInt(this);
                int mLastTouchY = mLastTouchYField.getInt(this);
                mLastTouchX -= mScrollOffset[0];
                mLastTouchY -= mScrollOffset[1];
                mLastTouchXField.set(this, mLastTouchX);
                mLastTouchYField.set(this, mLastTouchY);
                if (event != null) {
                    event.offsetLocation((float)mScrollOffset[0], (float)mScrollOffset[1]);
                }

                mNestedOffsets[0] += mScrollOffset[0];
                mNestedOffsets[1] += mScrollOffset[1];
            } else if (ViewCompat.getOverScrollMode(this) != View.OVER_SCROLL_NEVER) {
                if (event != null) {
                    Method method = clazz.getDeclaredMethod("pullGlows", float.class, float.class, float.class, float.class);
                    method.setAccessible(true);
                    method.invoke(this, event.getX(), (float)unconsumedX, event.getY(), (float)unconsumedY);
                }

                Method method = clazz.getDeclaredMethod("considerReleasingGlowsOnScroll", int.class, int.class);
                method.setAccessible(true);
                method.invoke(this, x, y);

            }

            // awakenScrollBars returns false when it did not trigger a redraw, so an invalidate is
            // issued to show the new position.
            if (!this.awakenScrollBars()) {
                this.invalidate();
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "SyncRecyclerView exception while scrolling " + e.getMessage());
            e.printStackTrace();
        }
        return consumedX != 0 || consumedY != 0;
    }

    /**
     * Each call adds the given listener to the scroll listeners without removing one added
     * earlier, so repeated calls register several listeners.
     */
    public void setPositionTracker(PositionTrackingOnScrollListener positionTracker) {
        this.positionTracker = positionTracker;
        addOnScrollListener(positionTracker);
    }

    public PositionTrackingOnScrollListener getPositionTracker() {
        return positionTracker;
    }

    private PositionTrackingOnScrollListener positionTracker;

    /**
     * Handles only declared methods with no parameters; methods taking arguments are looked up
     * inline with their parameter types.
     */
    private void invokeMethod(String methdoName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method method = this.getClass().getSuperclass().getDeclaredMethod(methdoName);
        method.setAccessible(true);
        method.invoke(this);
    }

    /**
     * clazz.cast throws ClassCastException when the field holds another type, and lets null
     * through.
     */
    private <T> T getObjectFromSuperClass(String fieldName, Class<T> clazz) throws NoSuchFieldException, IllegalAccessException {
        Field field = this.getClass().getSuperclass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return clazz.cast(field.get(this));
    }

    GestureDetectorCompat mDetector;

    public void setmDetector(GestureDetectorCompat mDetector) {
        this.mDetector = mDetector;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The detector receives each touch event before normal handling, and its return value does
        // not affect the result.
        if (mDetector != null)
            mDetector.onTouchEvent(e);
        return super.onTouchEvent(e);
    }
}
