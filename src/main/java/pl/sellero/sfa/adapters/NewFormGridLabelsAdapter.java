/*
 * Displays the title of each TableRowContainer as a label in a RecyclerView column whose width is
 * supplied from outside. onCreateViewHolder inflates an empty row layout and appends a TextView
 * built in code. onBindViewHolder then only swaps the label text. setColumnWidth has to be called
 * before holders are created, because the width is read only when a holder is built.
 */
package pl.sellero.sfa.adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.newforms.TableRowContainer;

public class NewFormGridLabelsAdapter
        extends RecyclerView.Adapter<NewFormGridLabelsAdapter.RowHolder> {

    /**
     * Holder for one label row; its labelView is filled in by onCreateViewHolder, not by the
     * constructor.
     */
    public class RowHolder extends RecyclerView.ViewHolder {

        public TextView labelView;

        public RowHolder(View view) {
            super(view);
        }
    }

    private Activity mActivity;

    /**
     * Label width in pixels; it stays 0 until setColumnWidth is called.
     */
    private int columnWidth;

    private List<TableRowContainer> rows;

    public NewFormGridLabelsAdapter(List<TableRowContainer> rows, Activity activity) {
        this.rows = rows;
        this.mActivity = activity;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.mActivity.getLayoutInflater()
                .inflate(R.layout.empyt_row, parent, false);

        RowHolder holder = new RowHolder(view);

        holder.labelView = new TextView(mActivity);
        holder.labelView.setMaxLines(2);
        // Equal minimum and maximum line counts make every label two lines tall, so rows keep the
        // same height whatever the title length.
        holder.labelView.setMinLines(2);
        holder.labelView.setGravity(Gravity.CENTER_VERTICAL);

        // The current columnWidth is fixed into each holder as it is created; holders already
        // built keep their old width after setColumnWidth changes it.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(columnWidth,
                                                                           LinearLayout.LayoutParams.WRAP_CONTENT);

        tvParams.gravity = Gravity.CENTER_VERTICAL;
        holder.labelView.setLayoutParams(tvParams);
        LinearLayout row = view.findViewById(R.id.empty_row_layout);
        row.addView(holder.labelView);

        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder,
                                 int position) {
        holder.labelView.setText(rows.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        // A null row list yields zero items instead of failing.
        return this.rows == null ? 0 : this.rows.size();
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }
}
