/*
 * Turns a piece of text into a black-on-white Bitmap by laying out a TextView from the text_image
 * layout at its natural size. The width limit is scaled from the page width given to the
 * constructor. Each call also records how many lines the text wrapped into, so getLineCount must
 * be read after getTextImage to describe that image.
 */
package pl.sellero.sfa.htmltopdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import pl.sellero.sfa.R;

public class TextImage {
	private Activity activity;
	private int pageWidth;
	/**
	 * Set by every getTextImage call and read through getLineCount, so it always describes the
	 * most recently rendered text; it is 0 before the first call.
	 */
	private int lineCount = 0;

	public TextImage(Activity activity, int pageWidth) {
		this.activity = activity;
		this.pageWidth = pageWidth;
	}

	public Bitmap getTextImage(String text, int width, int textSize) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.text_image, null);

		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setDrawingCacheEnabled(true);
		textView.setBackgroundColor( Color.WHITE );
		textView.setText(text);
		textView.setTextColor( Color.BLACK );
		textView.setTextSize(textSize);
		// The cast to double keeps the ratio from truncating to 0, as integer division would; for
		// example, width 100 and pageWidth 500 give 0.2 * 3500 = 700 as the maximum width.
		textView.setMaxWidth((int) ( (double) width / pageWidth * 3500 ));
		textView.measure(MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		textView.layout(0, 0, textView.getMeasuredWidth(),
				textView.getMeasuredHeight());
		// Read only after layout, because the TextView knows how many lines it wrapped into only
		// once it has been laid out.
		lineCount = textView.getLineCount();
		textView.buildDrawingCache(true);

		return Bitmap.createBitmap( textView.getDrawingCache() );
	}

	/**
	 * Returns the default display's width in pixels, taken from the activity's window manager.
	 */
	public int getDisplayWidth() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		return size.x;
	}

	public int getLineCount() {
		return lineCount;
	}
}
