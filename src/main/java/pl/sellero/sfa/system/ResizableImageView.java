/*
 * Image view that, once enabled with setIsResizable, lets a pinch scale it between 0.5 and 2.5
 * times the size it had at the first pinch. The touch listener feeds multi-pointer events to a
 * ScaleGestureDetector. Its listener recomputes width and height and replaces the layout params.
 * Single-finger events are left to normal handling.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ResizableImageView extends ImageView {

    private ScaleGestureDetector mScaleDetector;
    private float mScaleFactor = 1.f;
    private int initialWidth = 0;
    private int initialHeight = 0;
    private final ImageView view = this;
    boolean isResizable = false;
    private boolean isMutliTouchEvent;

    public ResizableImageView(Activity activity) {
        super(activity);
        initDetectors(activity);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors(context);
    }

    private void initDetectors(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.setOnTouchListener(new TouchListener());
    }

    public void setIsResizable(boolean isResizable) {
        this.isResizable = isResizable;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            mScaleFactor *= detector.getScaleFactor();


            // The factor is clamped to 0.5 to 2.5, so repeated pinches can neither shrink the view
            // to nothing nor grow it without bound.
            mScaleFactor = Math.max(0.5f, Math.min(mScaleFactor, 2.5f));

            // The size before the first pinch is a fixed base, so scaling never compounds on an
            // already scaled size. For example, a 200x100 view at factor 1.5 becomes 300x150.
            if (initialWidth == 0) {
                initialWidth = view.getWidth();
                initialHeight = view.getHeight();
            }

            view.getLayoutParams();
            int width = (int) (initialWidth * mScaleFactor);
            int height = (int) (initialHeight * mScaleFactor);
            // Fresh LinearLayout params, centred horizontally, replace the current ones instead of
            // editing them.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            view.setLayoutParams(layoutParams);
            view.setAdjustViewBounds(true);
            view.invalidate();


            return true;
        }
    }

    private class TouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean value = false;
            if (isResizable) {

                if (event.getPointerCount() > 1) {
                    mScaleDetector.onTouchEvent(event);
                    isMutliTouchEvent = true;
                }

                // A lone pointer is consumed only on the UP that ends a pinch, which also resets
                // the multi-touch flag. Other single-finger events return false.
                if (event.getPointerCount() == 1) {
                    if (event.getAction() != MotionEvent.ACTION_UP || !isMutliTouchEvent) {
                        return value;
                    }
                    isMutliTouchEvent = false;
                }
                value = true;

            }
            return value;

        }
    }
}
