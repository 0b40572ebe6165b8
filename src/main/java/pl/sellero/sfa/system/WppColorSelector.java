/*
 * Colours rows of two list adapters by item state, using text and background colours read once
 * from the registry when the selector is built. For triple-row items it has three cases: active
 * and mandatory, active, and inactive. Multiline items use only active and inactive. In both cases
 * the row background becomes a state list that shows gray while pressed or focused and the state
 * colour otherwise.
 */
package pl.sellero.sfa.system;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

import pl.sellero.sfa.adapters.MultilineRecyclerAdapter;
import pl.sellero.sfa.adapters.TrippleRowAdapter;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.adapters.row.MultilineViewHolder;
import pl.sellero.sfa.adapters.row.TripleRowItem;
import pl.sellero.sfa.data.SysRegistryUtils;

public class WppColorSelector implements TrippleRowAdapter.ColorSelector, MultilineRecyclerAdapter.MultilineColorSelector {

	/**
	 * Registry values are hex strings without the leading '#', for example "BCBCBC" becomes
	 * "#BCBCBC"; a malformed value makes Color.parseColor throw and the selector cannot be
	 * constructed.
	 */
	int inActiveTextColor = Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_canceled_item_text", "BCBCBC"));
	int inActiveBackgroundColor = Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_canceled_item_background", "FFFFFF"));
	int activeTextColor = Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_processed_item_text", "404040"));
	int activeBackGroundColor = Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_processed_item_background", "FFFFFF"));
	int mandatoryColor = Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_mandatory_item_text", "000000"));
	int mandatoryBackgroud = Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_mandatory_item_background", "FF7575"));

	@Override
	public void setRowColor(TripleRowItem item, TrippleRowAdapter.RowHolder holder, View oneToColor) {

		StateListDrawable stateListDrawable = new StateListDrawable();
		// StateListDrawable uses the first entry whose states match, so the pressed and focused
		// entries must be added before the empty-state default, which matches every state.
		stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.GRAY));
		stateListDrawable.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(Color.GRAY));


		// An inactive item gets the canceled colours even when extraBoolean1 is set, so the
		// mandatory colours apply only to active items.
		if(item.isActive) {
			if (item.extraBoolean1) {
				stateListDrawable.addState(new int[0] , new ColorDrawable(mandatoryBackgroud));
				holder.row1.setTextColor(mandatoryColor);
				holder.row2.setTextColor(mandatoryColor);
				holder.row3.setTextColor(mandatoryColor);

			} else {
				stateListDrawable.addState(new int[0] , new ColorDrawable(activeBackGroundColor));
				holder.row1.setTextColor(activeTextColor);
				holder.row2.setTextColor(activeTextColor);
				holder.row3.setTextColor(activeTextColor);
			}
		} else {
			stateListDrawable.addState(new int[0] , new ColorDrawable(inActiveBackgroundColor));
			holder.row1.setTextColor(inActiveTextColor);
			holder.row2.setTextColor(inActiveTextColor);
			holder.row3.setTextColor(inActiveTextColor);
		}
		oneToColor.setBackgroundDrawable(stateListDrawable);
	}

	@Override
	public void setRowColor(MultilineRowItem item, MultilineViewHolder holder, View oneToColor) {

		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.GRAY));
		stateListDrawable.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(Color.GRAY));

		// Starts with the inactive text colour and switches only for active items; multiline rows
		// have no mandatory case.
		int color = inActiveTextColor;
		if(item.isActive) {
			stateListDrawable.addState(new int[0] , new ColorDrawable(activeBackGroundColor));
			color = activeTextColor;
		} else {
			stateListDrawable.addState(new int[0] , new ColorDrawable(inActiveBackgroundColor));
		}
		// Every view the holder returns is coloured, however many lines the row has.
		for(TextView tv : holder.getRowViews() ) {
			tv.setTextColor(color);
		}
		oneToColor.setBackgroundDrawable(stateListDrawable);

	}
}
