/*
 * Renders an HTML string into a Bitmap. It inflates the report layout and loads the markup into
 * its WebView. It then measures and lays the view out at its natural size and copies the view's
 * drawing cache into the returned bitmap.
 */
package pl.sellero.sfa.htmltopdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;

import pl.sellero.sfa.R;

public class HtmlImage {

	public static Bitmap getImageFromHtml( Activity activity, String html ) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.report, null);

		WebView reportView = (WebView) layout.findViewById(R.id.reportWebView);
		reportView.setDrawingCacheEnabled(true);
		reportView.loadDataWithBaseURL( null, html, "text/html", "utf-8", null);
		// Unspecified measure specs let the WebView choose its own width and height, and layout
		// then applies that measured size, so the drawing cache is built at those dimensions.
		reportView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
			     MeasureSpec.UNSPECIFIED));
			reportView.layout(0, 0, reportView.getMeasuredWidth(), reportView.getMeasuredHeight());

		layout.buildDrawingCache(true);
		
		return Bitmap.createBitmap( reportView.getDrawingCache() );
	}
}
