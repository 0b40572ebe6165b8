/*
 * Lets a vertical drag resize two stacked views in a ConstraintLayout by changing their vertical
 * weights. onTouch compares each event's raw Y with the last position that triggered a change.
 * Once the finger has moved more than 15 pixels, 2 points of weight pass between the two views,
 * and the cloned ConstraintSet is written back to the layout. The Ratio held here is the shared
 * state, and the reset methods replace it with one of two presets.
 */
package pl.sellero.sfa.fragments.wpp;

import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class SliderHelper implements View.OnTouchListener {

    private static final Float RATIO_CHANGE_STEP = 2f;
    private static final Float MIN_MOVEMENT_LENGTH = 15f;

    /**
     * Starting from either preset, steps of 2 keep both weights even and their sum at 100.
     * Clamping then only trims them to the 0..100 range.
     */
    private final Ratio DEFAULT_RATIO = new Ratio( 40f, 60f);
    private final Ratio INIT_RATIO = new Ratio( 100f, 0f);


    private Ratio currentRatio = new Ratio(INIT_RATIO.top, INIT_RATIO.bottom);
    /**
     * The raw Y at which the ratio last changed, or where the touch went down.
     */
    private Float prevScreenVertPos = 0f;

    public static class SliderViews {

        private ConstraintLayout layout;
        private ConstraintSet constraints;

        private Integer topId;
        private Integer bottomId;

        public SliderViews(ConstraintLayout layout) {
            this.layout = layout;

            this.constraints = new ConstraintSet();
            // Snapshot of the layout's constraints at construction. Every applyChanges writes this
            // snapshot back with new weights.
            constraints.clone(layout);
        }

        public void setTopId(Integer topId) {
            this.topId = topId;
        }

        public void setBottomId(Integer bottomId) {
            this.bottomId = bottomId;
        }
    }

    private SliderViews views;

    public SliderHelper(SliderViews views) {
        this.views = views;
    }

    public void resetToDefaultRatio() {
        currentRatio = new Ratio(DEFAULT_RATIO.top, DEFAULT_RATIO.bottom);
        prevScreenVertPos = 1000f;
    }

    public void resetToInitRatio() {
        currentRatio = new Ratio(INIT_RATIO.top, INIT_RATIO.bottom);
        prevScreenVertPos = 0f;
    }

    /**
     * topId and bottomId must both be set first, because they are unboxed to int here.
     */
    public void applyChanges() {
        views.constraints.setVerticalWeight(views.topId, currentRatio.top.floatValue());
        views.constraints.setVerticalWeight(views.bottomId, currentRatio.bottom.floatValue());

        views.constraints.applyTo(views.layout);
    }

    private void adjustRatio(Float currentScreenVertPos) {

        // Positive when the finger moved up. Example: from 500 to 480 gives 20, which is over 15,
        // so the bottom view gains 2 and the top loses 2.
        Float movement = this.prevScreenVertPos - currentScreenVertPos;

        if(isMinUpMovementDone(movement)) {
            currentRatio.adjustUp(RATIO_CHANGE_STEP);
            this.prevScreenVertPos = currentScreenVertPos;
            return;
        }

        if(isMinDownMovementDone(movement)) {
            currentRatio.adjustDown(RATIO_CHANGE_STEP);
            this.prevScreenVertPos = currentScreenVertPos;
            return;
        }
    }

    private boolean isMinDownMovementDone(Float yMovement) {
        return yMovement < -MIN_MOVEMENT_LENGTH;
    }


    private boolean isMinUpMovementDone(Float yMovement) {
        return yMovement > MIN_MOVEMENT_LENGTH;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Resetting on ACTION_DOWN makes the first movement 0, so a new touch never jumps the
        // ratio.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            prevScreenVertPos = motionEvent.getRawY();
        }
        adjustRatio(motionEvent.getRawY());
        applyChanges();
        view.performClick();
        // Every event is consumed, so the view receives no further touch handling.
        return true;
    }

    public Boolean isBottomViewCollapsed() {
        // True for a bottom weight under 5. With even weights that means 0, 2 or 4.
        return currentRatio.bottom < 5;
    }

    public static class Ratio {

        private static final Integer UNIFY_UP = 1;
        private static final Integer UNIFY_DOWN = 2;


        private Float top;
        private Float bottom;


        private Ratio(Float top, Float bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        void adjustUp(Float step) {
            this.bottom += step;
            this.top -= step;
            unifySize(UNIFY_UP);
        }

        void adjustDown(Float step) {
            this.bottom -= step;
            this.top += step;
            unifySize(UNIFY_DOWN);
        }

        /**
         * Only the bounds the current direction can cross are checked: moving up can only push
         * bottom over 100 or top under 0.
         */
        private void unifySize(Integer up) {
            if(up.equals(UNIFY_UP)) {
                if(bottom > 100f) bottom = 100f;
                if(top < 0f) top = 0f;
            }

            if(up.equals(UNIFY_DOWN)) {
                if(bottom < 0f) bottom = 0f;
                if(top > 100f) top = 100f;
            }
        }
    }
}
