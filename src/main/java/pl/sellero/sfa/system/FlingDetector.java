package pl.sellero.sfa.system;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import pl.sellero.sfa.SFARuntime;

/**
 * Motion detector to get scroll gesture and hide virtual keyboard
 * usage: fragView.setOnTouchListener( new OnTouchListener() {
 * 				final GestureDetector gestureDetector = new GestureDetector(this.getActivity(), new FlingDetector(this.getActivity()));
 * 				@Override
 * 				public boolean onTouch(View v, MotionEvent event) {
 * 					return gestureDetector.onTouchEvent(event);
 * 				}
 * 			});
 */
public class  FlingDetector extends GestureDetector.SimpleOnGestureListener {

	private Activity act;

	public FlingDetector(Activity activity) {
		this.act = activity;
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Nothing to hide unless a view in the window holds focus.
		if (act.getWindow().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) SFARuntime.getInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(act.getWindow().getCurrentFocus()
				.getWindowToken(), 0);
		}
		// Returning false leaves the scroll unconsumed, so the view still scrolls normally.
		return false;
	}
}
