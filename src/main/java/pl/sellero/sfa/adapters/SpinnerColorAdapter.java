/*
 * Spinner adapter that shows each ColorSpinnerRow's text in that row's own text color. The closed
 * spinner view and the drop-down rows share initView, and only the drop-down rows get extra
 * padding. Counts and lookups go through the adapter's own data reference, which is also handed to
 * ArrayAdapter.
 */
package pl.sellero.sfa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.sellero.sfa.adapters.row.ColorSpinnerRow;

public class SpinnerColorAdapter extends ArrayAdapter<ColorSpinnerRow>{

    private List<ColorSpinnerRow> data;
    private Context ctx;

    public SpinnerColorAdapter(Context ctx, List<ColorSpinnerRow> data){
        super(ctx, android.R.layout.simple_spinner_item, data);
        this.data = data;
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        // A null list yields zero entries.
        return this.data == null ? 0 : this.data.size();
    }

    @Override
    public ColorSpinnerRow getItem(int position) {
        return this.data == null ? null : this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every entry reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return initView(position, convertView, true);
    }

    /**
     * Builds or reuses one spinner row; dropDown is true only for entries of the opened list.
     */
    private View initView(int position, View convertView, boolean dropDown){
        View tmpView = convertView;
        // Padding is applied only when a view is freshly inflated; a reused view keeps whatever
        // padding it was created with.
        if(tmpView == null){
            tmpView = LayoutInflater.from(ctx).inflate(android.R.layout.simple_spinner_item,
                    null);
            TextView tv = (TextView)tmpView.findViewById(android.R.id.text1);

            //drop-down rows get extra padding
            if(dropDown) tv.setPadding(10, 30, 50, 30);
            tmpView.setTag(tv);
        }
        // The tag holds the row's TextView, set when the view was inflated, so a reused view needs
        // no lookup.
        TextView labelView = (TextView)tmpView.getTag();
        // Color and text are both reset on every call because the view may have shown another
        // entry before.
        labelView.setTextColor(this.data.get(position).textColor);
        labelView.setText(this.data.get(position).text);
        return tmpView;
    }
}
