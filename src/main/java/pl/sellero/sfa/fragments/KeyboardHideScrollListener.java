/*
 * Hides the soft keyboard each time the scroll state of a list changes. It takes the input method
 * service from the application context and the window token of the view that holds focus in the
 * monitoring fragment's activity. onScroll does nothing.
 */
package pl.sellero.sfa.fragments;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import pl.sellero.sfa.SFARuntime;

class KeyboardHideScrollListener implements OnScrollListener {
    final RecyclerMonitoringFragment monitoringFragment;

    KeyboardHideScrollListener(RecyclerMonitoringFragment monitoringFragment) {
        this.monitoringFragment = monitoringFragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        InputMethodManager inputManager = (InputMethodManager) SFARuntime.getInstance().getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input manager needs a window token, so when no view has focus there is no keyboard
        // to hide and the call is skipped.
        if(monitoringFragment.mActivity.getWindow().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(monitoringFragment.mActivity.getWindow().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
