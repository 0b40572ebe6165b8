/*
 * Captures a finger-drawn signature as one stroked Path and exports it. Touch events go from
 * dispatchTouchEvent to processEvent, and touchDown and touchMove extend the path while sharing
 * the last raw point, the last curve end and one reused dirty rectangle; onDraw only strokes the
 * path. getSignatureBitmap renders the path on white, and saveSignature compresses that bitmap to
 * JPEG and writes it as Base64 text, returning one of the status constants. clear empties the path
 * so later exports count as empty.
 */
package pl.sellero.sfa.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

import org.apache.commons.net.util.Base64;

import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class SignatureScreen extends View {

    private static final boolean DITHER_FLAG = true;
    private static final boolean GESTURE_RENDERING_ANTIALIAS = true;

    /**
     * Results of saveSignature; both negative values mean no complete signature file was written.
     */
    public static final int EMPTY_SIGNATURE = -1;
    public static final int SAVE_SIGNATURE_FAIL = -2;
    public static final int SAVE_SIGNATURE_OK = 1;

    Context ctx;

    public SignatureScreen(Context context) {
        super(context);
        ctx = context;
        init();
    }

    public SignatureScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init();
    }

    public SignatureScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        init();
    }


    private final String TAG = getClass().getSimpleName();


    /**
     * When false, dispatchTouchEvent returns false, so touches are left unconsumed and the path
     * stays unchanged.
     */
    private boolean mCapturing = true;

    /**
     * X coordinate of the last point added to the path
     */
    private float mX;
    /**
     * Y coordinate of the last point added to the path
     */
    private float mY;
    /**
     * {@link android.graphics.Paint} used for several purposes. Refer to
     * source code of {@link #onDraw(android.graphics.Canvas)} for details.
     */
    private Paint mPaint = new Paint();
    /**
     * Rendering output path
     */
    private Path mPath = new Path();
    /**
     * Reusable {@link android.graphics.Rect} instance
     */
    private final Rect mInvalidRect = new Rect();

    /**
     * End of the last quadratic segment; the next segment starts here and its dirty rectangle
     * begins around it.
     */
    private float mCurveEndX;
    private float mCurveEndY;
    /**
     * Pixel padding around each point of the dirty rectangle; it exceeds half the 8-pixel stroke
     * width so stroke edges and round caps are repainted.
     */
    private int mInvalidateExtraBorder = 10;


    /**
     * Runs from each constructor after all field initializers, so mPaint and mPath already exist
     * even though they are declared below the constructors.
     */
    private void init() {
        setWillNotDraw(false);
        mPaint.setAntiAlias(GESTURE_RENDERING_ANTIALIAS);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(8f);
        mPaint.setDither(DITHER_FLAG);
        mPath.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Keeps parents such as scrolling containers from intercepting the gesture, even when
        // capturing is off.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (mCapturing) {
            processEvent(event);
            return true;
        }
        return false;
    }

    private boolean processEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                invalidate();
                return true;
            // A move repaints only the new segment's area; the other actions repaint the whole
            // view.
            case MotionEvent.ACTION_MOVE:
                Rect rect = touchMove(event);
                if (rect != null) {
                    invalidate(rect);
                }
                return true;
            case MotionEvent.ACTION_UP:
                touchUp(event, false);
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchUp(event, true);
                invalidate();
                return true;
        }
        return false;
    }

    /**
     * Smooths the stroke: the previous raw point is the control point and the midpoint between it
     * and the new point is the curve end. Example: previous (100,100) and new (120,80) draw a
     * curve to (110,90), and the returned rectangle covers the old curve end, (100,100) and
     * (110,90), each padded by 10. It is the shared mInvalidRect, so it must be used before the
     * next event.
     */
    private Rect touchMove(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        final float previousX = mX;
        final float previousY = mY;

        final Rect invalidateRect = mInvalidRect;

        final int border = mInvalidateExtraBorder;
        invalidateRect.set((int) mCurveEndX - border, (int) mCurveEndY - border,
                (int) mCurveEndX + border, (int) mCurveEndY + border);

        float cX = mCurveEndX = (x + previousX) / 2;
        float cY = mCurveEndY = (y + previousY) / 2;

        mPath.quadTo(previousX, previousY, cX, cY);

        // union with the control point of the new curve
        invalidateRect.union((int) previousX - border, (int) previousY - border,
                (int) previousX + border, (int) previousY + border);

        // union with the end point of the new curve
        invalidateRect.union((int) cX - border, (int) cY - border,
                (int) cX + border, (int) cY + border);

        // The raw point, not the midpoint, becomes the next control point.
        mX = x;
        mY = y;

        return invalidateRect;
    }

    private void touchUp(MotionEvent event, boolean cancel) {
    }

    /**
     * Starts a new subpath without clearing earlier strokes, so a signature can hold many strokes;
     * the control point and the curve end both start at the touch point.
     */
    private void touchDown(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        mX = x;
        mY = y;

        mPath.moveTo(x, y);

        final int border = mInvalidateExtraBorder;
        mInvalidRect.set((int) x - border, (int) y - border, (int) x + border,
                (int) y + border);

        mCurveEndX = x;
        mCurveEndY = y;
    }

    /**
     * After rewind the path is empty, so getSignatureBitmap returns null until something is drawn
     * again.
     */
    public void clear() {
        mPath.rewind();
        invalidate();
    }

    public boolean isCapturing() {
        return mCapturing;
    }

    public void setIsCapturing(boolean capture) {
        mCapturing = capture;
    }

    /**
     * Returns null when nothing was drawn. The bitmap takes the current view size, so before
     * layout, with a zero width or height, createBitmap throws.
     */
    public Bitmap getSignatureBitmap() {
        if (mPath.isEmpty()) {
            Bpower2Logs.Companion.i(TAG, "mPath is EMpty");
            return null;
        }
        Bpower2Logs.Companion.i(TAG, "getting mPath");
        Bitmap signatureBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(signatureBitmap);
        // The new ARGB bitmap is transparent and JPEG drops alpha, so without this fill the
        // background would encode as black.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return signatureBitmap;
    }

    /**
     * The file path is the two arguments joined with no separator, so signatureDir needs its own
     * trailing slash, e.g. "dir/" and "sig.txt". The directory is created even when the signature
     * turns out empty.
     */
    public int saveSignature(String signatureDir, String signatureFileNameExt) {
        int result = EMPTY_SIGNATURE;
        Bpower2Logs.Companion.i("SignatureScreen", signatureDir + signatureFileNameExt);
        File signatureDirFile = new File(signatureDir);
        if (!signatureDirFile.exists()) signatureDirFile.mkdirs();
        ByteArrayOutputStream JPEG_file = new ByteArrayOutputStream();
        Bitmap signatureBMP = getSignatureBitmap();
        if (null == signatureBMP) {
            result = EMPTY_SIGNATURE;
        } else {
            // Quality 40; the file receives the Base64 text of these bytes, not raw JPEG.
            signatureBMP.compress(Bitmap.CompressFormat.JPEG, 40, JPEG_file);
            byte[] JPEG_byte = JPEG_file.toByteArray();
            String JPEG_base64 = new String(new Base64().encodeToString(JPEG_byte));
            File signatureBase64File = new File(signatureDir + signatureFileNameExt);

            BufferedWriter bw = null;
            try {
                bw = new BufferedWriter(new FileWriter(signatureBase64File));
                bw.write(JPEG_base64);
                bw.flush();
                result = SAVE_SIGNATURE_OK;
            } catch (Exception e1) {
                Bpower2Logs.Companion.e(SignatureScreen.class.getSimpleName(), "save signature ex " + e1.getMessage());
                result = SAVE_SIGNATURE_FAIL;
            } finally {
                try {
                    // Errors on close are ignored; the result is already decided.
                    bw.close();
                } catch (Exception e) {
                }
                ;
            }
        }
        return result;
    }
}
