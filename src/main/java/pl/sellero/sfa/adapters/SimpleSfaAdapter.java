/*
 * Shows a list of SimpleRowItem texts, one per row, and shades rows whose isSelected flag is set.
 * Selection state is held in the items themselves. clearSelection resets it, and the change
 * appears the next time the rows are rebound.
 */
package pl.sellero.sfa.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.SimpleRowItem;

/**
 * Generic adapter for ListView component
 *
 */
public class SimpleSfaAdapter extends BaseAdapter {

    private List<SimpleRowItem> data;
    private Context activityContext;

    public SimpleSfaAdapter(Context ctx, List<SimpleRowItem> data) {
        this.activityContext = ctx;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public SimpleRowItem getItem(int idx) {
        return data.get(idx);
    }

    @Override
    public long getItemId(int idx) {
        // Row ids come from each item's itemId, not from its position.
        return data.get(idx).itemId;
    }

    @Override
    public View getView(int idx, View v, ViewGroup vg) {
        TextView tv;
        View rowView = v;
        if (v == null) {
            rowView = LayoutInflater.from(activityContext).inflate(R.layout.simple_row,
                    null);
            tv = rowView.findViewById(R.id.simple_row_text);
            // The TextView is cached in the view's tag, so recycled rows skip the lookup.
            rowView.setTag(tv);

        } else {
            tv = (TextView) rowView.getTag();
        }

        tv.setText(data.get(idx).text);

        // Both branches set a background, so a recycled row never keeps the previous row's
        // highlight; selected rows are grey and the rest are white.
        if (data.get(idx).isSelected) {
            rowView.setBackgroundColor(Color.parseColor("#c0c0c0"));
        } else {
            rowView.setBackgroundColor(Color.parseColor("#ffffff"));

        }

        return rowView;
    }

    /**
     * Only the flags are cleared; the visible rows change once they are bound again.
     */
    public void clearSelection() {
        for (SimpleRowItem itm: data) {
            itm.isSelected = false;
        }
    }

    public void setData(List<SimpleRowItem> newData) {
        this.data = newData;
    }
}
