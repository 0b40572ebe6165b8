/*
 * Styles every text line of a multiline row with the platform medium text appearance and the app's
 * black colour, then turns the view at index 0 bold on top of that. The holder must already hold
 * at least one row view, since getRowView(0) reads from its list.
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
 * All rows get medium font, first row is also bold
 *
 */
public class BoldHeaderMedium implements MultilineRecyclerAdapter.FontAppearanceSetter {
    @Override
    public void setFontAppearance(MultilineViewHolder holder, Context context) {

        for (TextView textView : holder.getRowViews()) {
            setTypeFaceMedium(textView, context);
        }

        // first row is bold
        holder.getRowView(0).setTypeface(holder.getRowView(0).getTypeface(), Typeface.BOLD);
    }

    @SuppressWarnings("deprecation")
    private void setTypeFaceMedium(TextView textView, Context context) {

        // API 23 and up use the context-free setTextAppearance and Context.getColor. Older levels
        // fall back to the deprecated overloads, which the method's suppression covers.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            textView.setTextAppearance(android.R.style.TextAppearance_Medium);
            textView.setTextColor(context.getColor(R.color.BLACK));
        } else {
            textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
            textView.setTextColor(context.getResources().getColor(R.color.BLACK));
        }
    }

}
