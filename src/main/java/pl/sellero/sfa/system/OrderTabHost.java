/*
 * Tab host that can refuse a switch to the first tab until the order conditions fragment accepts
 * its mandatory fields.
 */
package pl.sellero.sfa.system;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.OrderConditionsFragment;

public class OrderTabHost extends FragmentTabHost {
    private OrderConditionsFragment conditionsFragment;

    public OrderTabHost(Context context) {
        super(context);
    }

    public OrderTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With registry flag sales_doc_complete_header_before_items_is_required at 1, moving to tab 0
     * calls checkMandatory and switches only if it returns true; with no fragment set, the switch
     * goes ahead.
     */
    public void setCurrentTab(int index) {
        boolean changeTabAccepted = true;
        int isRequiredCompleteHeaderBeforeItems = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_complete_header_before_items_is_required", 0);
        if (isRequiredCompleteHeaderBeforeItems == 1 && index == 0 &&
                conditionsFragment != null) {
            changeTabAccepted = conditionsFragment.checkMandatory();
        }
        if (changeTabAccepted) {
            super.setCurrentTab(index);
        }
    }

    public void setConditionsFragment(OrderConditionsFragment f) {
        conditionsFragment = f;
    }
}
