package pl.sellero.sfa.plans;

import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost keeps its tabs to itself and puts no indicator into the TabWidget, as
 * Android does for each tab added: this one adds the tab's label there too, so that screens that
 * size their tabs (DPCFDetailsScreen) run as on a device. Its TabWidget is found among its own views,
 * as Android's is, also in a fragment's view not yet on the screen (NewFormFragment's WPP mode).
 */
@Implements(TabHost.class)
public class ShadowTabHostWithTabs extends ShadowTabHost {

    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec spec) {
        super.addTab(spec);
        TabWidget tabs = getTabWidget();
        TextView indicator = new TextView(tabs.getContext());
        indicator.setText(((ShadowTabSpec) Shadow.extract(spec)).getIndicatorLabel());
        tabs.addView(indicator);
    }

    @Implementation
    @Override
    protected TabWidget getTabWidget() {
        return realView.findViewById(android.R.id.tabs);
    }
}
