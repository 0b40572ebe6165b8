/*
 * ScrollView that reports each scroll position change to an optional listener once the normal
 * ScrollView handling has run.
 */
package pl.sellero.sfa.system;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {
	
	private ScrollChangedListener listener;

	public CustomScrollView(Context context) {
		super(context);
	}
	
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// When no listener is set, the view scrolls like a plain ScrollView.
		if(listener != null)
			listener.onScrollChanged(l, t, oldl, oldt);
	}
	
	public void setListener(ScrollChangedListener listener) {
		this.listener = listener;
	}

}
