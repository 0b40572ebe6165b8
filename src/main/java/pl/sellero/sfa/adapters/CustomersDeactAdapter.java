/*
 * Feeds a list view with rows of up to three lines of text, reusing inflated rows through a holder
 * kept as the view's tag. Each item's extraInt1 picks a colour pair from the map; a pair member of
 * 0 leaves that part of the row as it was.
 */
package pl.sellero.sfa.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.TripleRowItem;
import pl.sellero.sfa.data.SysRegistryUtils;

public class CustomersDeactAdapter extends BaseAdapter {

	private Context activityContext;
	private List<TripleRowItem> data;
	/**
	 * Maps extraInt1 to a two-element array: index 0 is the text colour and index 1 the background
	 * colour, with 0 meaning "do not set".
	 */
	private Map<Integer, Integer[]> colors;

	/**
	 * Replaces the list only; the caller must notify the adapter for the view to refresh.
	 */
	public void setData(List<TripleRowItem> data){
	    this.data = data;
	}

	public CustomersDeactAdapter(Context context, List<TripleRowItem> data, Map<Integer, Integer[]> colors){
		this.data = data;
		this.activityContext = context;
		this.colors = colors;
	}
	
	@Override
	public int getCount() {
		// getCount, getItem and getItemId all read the current list, so it must not be null.
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id reported for a position is the item's own itemId, not the position itself.
		return data.get(position).itemId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RowHolder holder = null;
		ColorDrawable bgcolor;
		StateListDrawable sld;
    	if(convertView == null){
    		// no row is convertible

			convertView = LayoutInflater.from(activityContext).inflate(R.layout.customer_deactivation_row,null);
            holder = new RowHolder();

			holder.row1 = (TextView) convertView.findViewById(R.id.row1_text);
			holder.row2 = (TextView) convertView.findViewById(R.id.row2_text);
			holder.row3 = (TextView) convertView.findViewById(R.id.row3_text);
			
			convertView.setTag(holder);
    	} else{
    		// A recycled row already carries its holder, so the findViewById lookups run once per
    		// inflated row.
    		holder = (RowHolder) convertView.getTag();

    	}

    	TripleRowItem row = data.get(position);
    	holder.row1.setText(row.firstRow);
    	holder.row2.setText(row.secondRow);
		// A null or empty third line hides its view with GONE, so the row shrinks to two lines.
		if(row.thirdRow != null && !row.thirdRow.isEmpty()){
        	holder.row3.setVisibility(View.VISIBLE);
        	holder.row3.setText(row.thirdRow);
		} else{
			holder.row3.setVisibility(View.GONE);
		}
		
		//set row color
		Integer[] color = colors.get(row.extraInt1);
		if(color[1].intValue()!=0){
			sld = new StateListDrawable();
			// A StateListDrawable uses the first state set that matches, and the empty set added
			// last matches every state, so the pressed and focused entries must come before it.
			sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.GRAY)); // this one has to be first
			sld.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.GRAY));
			bgcolor = new ColorDrawable(color[1].intValue());
			sld.addState(new int[]{}, bgcolor);
			convertView.setBackgroundDrawable(sld);		
		}
		//set text color
		if(color[0].intValue()!=0) {
			holder.row1.setTextColor(color[0].intValue());
			holder.row2.setTextColor(color[0].intValue());
			holder.row3.setTextColor(color[0].intValue());
		}


		return convertView;
	}
	
	

	
    private class RowHolder{
	    TextView row3, row2, row1;

	}
    
    
    private int getValueFromReg(String key) {
    	SysRegistryUtils connFac = SysRegistryUtils.getInstance();
    	return connFac.getRegistryValue(key, 0);
	}

}
