/*
 * Wraps a row layout whose text lines are added after construction. Each TextView passed to
 * addRowView is both recorded in rowViews and attached to the main layout, so list indices follow
 * the order views were added. Font and colour setters read these views by index.
 */
package pl.sellero.sfa.adapters.row;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;

/**
 * Row contains multiple TextViews
 *
 */
public class MultilineViewHolder extends RecyclerView.ViewHolder {

    private ViewGroup mainView; // main layout containing all TextViews
    private View separatorView;
    private List<TextView> rowViews;

    public MultilineViewHolder(View multilineRow) {
        super(multilineRow);
        mainView = (ViewGroup) multilineRow.findViewById(R.id.multiline_main_layout);
        separatorView = multilineRow.findViewById(R.id.multiline_separator_layout);

        rowViews = new ArrayList<>();
    }

    /**
     * The view is recorded in the list before addView runs. ViewGroup.addView throws
     * IllegalStateException for a view that already has a parent, including one added here before.
     */
    public void addRowView(TextView rowView) {
        rowViews.add(rowView);
        mainView.addView(rowView);
    }

    public TextView getRowView(int index) {
        return rowViews.get(index);
    }

    public List<TextView> getRowViews() {
        return rowViews;
    }

    public View getMainView() {
        return mainView;
    }

    public View getSeparatorView() {
        return separatorView;
    }
}
