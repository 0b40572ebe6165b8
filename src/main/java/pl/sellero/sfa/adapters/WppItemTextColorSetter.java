/*
 * Colors every text line of a multiline WPP row: group labels always take the color WppColors
 * gives for their type, while other rows take the inactive color when isActive is false and their
 * type's color otherwise.
 */
package pl.sellero.sfa.adapters;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.adapters.row.MultilineViewHolder;
import pl.sellero.sfa.fragments.wpp.WppColors;

public class WppItemTextColorSetter implements MultilineRecyclerAdapter.MultilineColorSelector
{
    @Override
    public void setRowColor(MultilineRowItem data, MultilineViewHolder holder, View rowView)
    {
        int color;
        if (data.type.equals(MultilineRowItem.Type.GROUP_LABEL))
        {
            color = Color.parseColor(WppColors.getTextColor(data.type));
        }
        else
        {
            color = !data.isActive
                    ? Color.parseColor(WppColors.getInactiveTextColor())
                    : Color.parseColor(WppColors.getTextColor(data.type));
        }

        // The one chosen color goes to each TextView the holder returns.
        for (TextView textView: holder.getRowViews())
        {
            textView.setTextColor(color);
        }
    }
}
