/*
 * Styles only the view at index 0 of a multiline row with medium platform text appearance, black
 * colour and bold, leaving the other row views as they are. The holder must already hold at least
 * one row view.
 */
package pl.sellero.sfa.adapters.fontsetters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.MultilineRecyclerAdapter;
import pl.sellero.sfa.adapters.row.MultilineViewHolder;

/**
 * Font setter for MultilineRowItem
 * Header and first row will have bigger font than rest
 *
 */
public class BoldHeaderSmall implements MultilineRecyclerAdapter.FontAppearanceSetter {
    @Override
    public void setFontAppearance(MultilineViewHolder holder, Context context) {

        // first row is bold
        TextView firstRow = holder.getRowView(0);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            firstRow.setTextAppearance(android.R.style.TextAppearance_Medium);
            firstRow.setTextColor(context.getColor(R.color.BLACK));
        } else {
            firstRow.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            holder.getRowView(0).setTextColor(context.getResources().getColor(R.color.BLACK));
        }

        // getTypeface() here returns the typeface that setTextAppearance just applied, so bold is
        // layered on the medium appearance and not on whatever typeface the view had before.
        firstRow.setTypeface(firstRow.getTypeface(), Typeface.BOLD);
    }
}
