/*
 * Shows a bitmap in an image view that, for photos, swaps FIT_CENTER for its own matrix so that it
 * can be zoomed and dragged. resetZoom rebuilds a fitted, centred matrix whenever the bitmap, the
 * photo flag or the view size changes. Touch events then post scales and translations onto that
 * matrix, and applyMatrix pulls each result back over the view before it is shown.
 */
package pl.sellero.sfa.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view of a form photo. While it shows a photo, two fingers zoom it (1x to 5x) and one
 * finger moves it; a placeholder image stays fitted and still.
 */
public class TouchScreen extends AppCompatImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;

    private final Matrix imageMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private boolean isPhoto = false;
    /**
     * Zoom relative to the fitted size, kept between MIN_SCALE and MAX_SCALE; the matrix itself
     * holds fit times this value.
     */
    private float scale = 1f;
    private float lastX, lastY;

    public TouchScreen(Context context) {
        this(context, null);
    }

    public TouchScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float newScale = Math.max(MIN_SCALE, Math.min(scale * factor, MAX_SCALE));
                // The factor is recomputed from the clamped scale so the matrix never passes the
                // limits: at scale 4, a pinch factor of 1.5 gives 6, which is clamped to 5, so the
                // matrix is scaled by 1.25.
                factor = newScale / scale;
                scale = newScale;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setIsPhoto(boolean isPhoto) {
        this.isPhoto = isPhoto;
        resetZoom();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /**
     * Back to the whole image fitted and centred in the view.
     */
    private void resetZoom() {
        scale = 1f;
        // FIT_CENTER stays for placeholders, empty drawables and a view not yet laid out;
        // onSizeChanged calls this again once the size is known.
        setScaleType(ScaleType.FIT_CENTER);
        if (isPhoto && getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            float dw = getDrawable().getIntrinsicWidth();
            float dh = getDrawable().getIntrinsicHeight();
            if (dw > 0 && dh > 0) {
                // The smaller ratio fits the whole image: a 2000x1000 bitmap in a 1000x1000 view
                // gets fit 0.5 and is moved down by 250.
                float fit = Math.min(getWidth() / dw, getHeight() / dh);
                imageMatrix.reset();
                imageMatrix.postScale(fit, fit);
                imageMatrix.postTranslate((getWidth() - dw * fit) / 2f, (getHeight() - dh * fit) / 2f);
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(imageMatrix);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The MATRIX check covers a photo whose matrix could not be built yet, as when the view
        // has no size.
        if (!isPhoto || getScaleType() != ScaleType.MATRIX) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves made while pinching or with two fingers only zoom; the position is still
                // updated below, so the next one-finger move starts without a jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on moving from where it is.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Keeps the image over the view: a side smaller than the view is centred, a larger one leaves
     * no gap at its edges.
     */
    private void applyMatrix() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        // No rotation or skew is ever applied, so the scale entries give the displayed size of the
        // drawable.
        float width = getDrawable().getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float height = getDrawable().getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        float dx = correction(values[Matrix.MTRANS_X], width, getWidth());
        float dy = correction(values[Matrix.MTRANS_Y], height, getHeight());
        imageMatrix.postTranslate(dx, dy);
        setImageMatrix(imageMatrix);
    }

    private static float correction(float translation, float imageSize, float viewSize) {
        if (imageSize <= viewSize) {
            // Centres a side smaller than the view: an image of 800 in a view of 1000 at
            // translation 50 gives 100 - 50 = 50, so the image starts at 100.
            return (viewSize - imageSize) / 2f - translation;
        }
        if (translation > 0) {
            // Pulls a gap at the left or top edge back to zero.
            return -translation;
        }
        if (translation + imageSize < viewSize) {
            // Closes a gap at the right or bottom edge: an image of 1500 in a view of 1000 at -600
            // ends at 900, so it moves by 100.
            return viewSize - imageSize - translation;
        }
        return 0;
    }
}
