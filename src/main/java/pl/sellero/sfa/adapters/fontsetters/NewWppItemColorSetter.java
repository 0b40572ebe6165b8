/*
 * Colours a multiline row from its item. Inactive items take the inactive background and text
 * colours from WppColors, and active ones take the colours WppColors gives for the item's type.
 * All row text views get the text colour, and the selector view gets a state-list background that
 * is gray when pressed or focused and the chosen colour otherwise. Color.parseColor throws
 * IllegalArgumentException if a returned string is not a parsable colour.
 */
package pl.sellero.sfa.adapters.fontsetters;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

import pl.sellero.sfa.adapters.MultilineRecyclerAdapter;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.adapters.row.MultilineViewHolder;
import pl.sellero.sfa.fragments.wpp.WppColors;

/**
 * Color setter for MultilineRowItem
 * Colors are taken from WppColors class.
 */
public class NewWppItemColorSetter implements MultilineRecyclerAdapter.MultilineColorSelector {

    @SuppressWarnings("deprecation")
    @Override
    public void setRowColor(MultilineRowItem data, MultilineViewHolder holder, View selector) {

        // click color
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.GRAY));
        drawable.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(Color.GRAY));

        int bgColor;
        int textColor;
        if (!data.isActive) {
            bgColor = Color.parseColor(WppColors.getInactiveBackgroundColor());
            textColor = Color.parseColor(WppColors.getInactiveTextColor());

        } else {
            bgColor = Color.parseColor(WppColors.getBackgroundColor(data.type));
            textColor = Color.parseColor(WppColors.getTextColor(data.type));
        }

        // Every row text gets the same color. The background colour is the click-colour drawable's
        // default state, set on the main view.
        for (TextView textView : holder.getRowViews()) {
            textView.setTextColor(textColor);
        }
        // The empty state set matches every state, and StateListDrawable uses the first matching
        // entry. This default must therefore be added after the pressed and focused entries, or
        // the gray click colour would never show.
        drawable.addState(new int[0], new ColorDrawable(bgColor));
        selector.setBackgroundDrawable(drawable);
    }
}
