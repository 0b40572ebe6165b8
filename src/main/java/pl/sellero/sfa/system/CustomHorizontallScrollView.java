package pl.sellero.sfa.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that passes every scroll offset change to one optional listener. A
 * disabled one ignores touches, so it only moves when scrollTo is called on it.
 */
public class CustomHorizontallScrollView extends HorizontalScrollView {

	private ScrollChangedListener listener;

	public CustomHorizontallScrollView(Context context) {
		super(context);
	}

	public CustomHorizontallScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomHorizontallScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null)
			listener.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isEnabled() && super.onInterceptTouchEvent(ev);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isEnabled() && super.onTouchEvent(ev);
	}

	public void setListener(ScrollChangedListener listener) {
		this.listener = listener;
	}

}
