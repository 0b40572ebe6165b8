/*
 * Shows WppItem entries as expandable cards with a type title, promotion number, promotion and
 * stocking ranges, and a details table. Each item's expanded flag lives in the model, so bind
 * restores that state without animation when a holder is reused. A tap flips both the flag and the
 * layout with animation. The list is given by reference through setWppItemList without notifying,
 * and a null list counts as empty.
 */
package pl.sellero.sfa.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.wpp.WppItem;
import pl.sellero.sfa.functions.WppTableCreator;

public class WppItemRecyclerAdapter extends RecyclerView.Adapter<WppItemRecyclerAdapter.ViewHolder>
{
    private static final String EMPTY_VALUE = "";
    private List<WppItem> wppItemList;
    /**
     * Used for titles and table building and can be swapped with setContext, while row inflation
     * uses the parent's context.
     */
    private Context context;

    public WppItemRecyclerAdapter(Context context)
    {
        this.context = context;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setWppItemList(List<WppItem> wppItemList)
    {
        this.wppItemList = wppItemList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // With attachToRoot false, RecyclerView attaches the view itself while the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wpp_item_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position)
    {
        WppItem wppItem = wppItemList.get(position);
        holder.bind(wppItem);
    }

    @Override
    public int getItemCount()
    {
        if(wppItemList == null)
        {
            return 0;
        }
        return wppItemList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private TextView tvTitle;
        private TextView tvPromotionNumber;
        private TextView tvPromotionDate;
        private TextView tvStockDate;
        private TableLayout tableLayout;
        private ExpandableLayout expandableLayout;
        private ImageView ivArrow;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvPromotionNumber = itemView.findViewById(R.id.tv_promotion_number);
            tvPromotionDate = itemView.findViewById(R.id.promotion_date);
            tvStockDate = itemView.findViewById(R.id.stock_date);
            tableLayout = itemView.findViewById(R.id.table_layout_details);
            expandableLayout = itemView.findViewById(R.id.expandable_layout);
            ivArrow = itemView.findViewById(R.id.iv_arrow);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Flips the model flag, then toggles the layout from its own current state. Example:
            // for a collapsed card, expanded becomes true, isExpanded() is false, and
            // setExpandable(false, true) expands it with the up arrow.
            WppItem wppItem = wppItemList.get(getAdapterPosition());
            wppItem.setExpanded(!wppItem.isExpanded());
            boolean isExpanded = expandableLayout.isExpanded();
            setExpandable(isExpanded, true);
        }

        private void bind(WppItem wppItem)
        {
            tvTitle.setText(getTitle(wppItem));
            tvPromotionNumber.setText(wppItem.getNumberOfPromotion());
            tvPromotionDate.setText(getPromotionDate(wppItem));
            tvStockDate.setText(getStockDate(wppItem));
            // Runs on every bind, handing the item and this row's table layout to WppTableCreator.
            new WppTableCreator(context, wppItem, tableLayout).createTable();
            // The argument means collapse, so it is the negated model state: an expanded item
            // gives false and opens at once without animation.
            setExpandable(!wppItem.isExpanded(), false);
            setVisibility();
        }

        /**
         * true collapses the layout and shows the down arrow; false expands it and shows the up
         * arrow.
         */
        private void setExpandable(boolean expandable, boolean animate)
        {
            if(expandable)
            {
                ivArrow.setImageResource(R.drawable.ic_arrow_drop_down);
                expandableLayout.collapse(animate);
            }
            else
            {
                ivArrow.setImageResource(R.drawable.ic_arrow_drop_up);
                expandableLayout.expand(animate);
            }
        }

        private void setVisibility()
        {
            // Registry value 0, also the default, shows the promotion number; any other value
            // hides it.
            int registryValue = SysRegistryUtils.getInstance().getRegistryValue("wpp_list_hide_promo_number", 0);
            boolean showNumberOfPromotion = registryValue == 0;
            tvPromotionNumber.setVisibility(showNumberOfPromotion ? View.VISIBLE: View.GONE);
        }
    }

    private String getPromotionDate(WppItem wppItem)
    {
        String from = wppItem.getPromotionFrom();
        String to = wppItem.getPromotionTo();

        // Every hyphen becomes a dot and outer spaces are trimmed before the " - " separator is
        // added, so "1-2-3" and "4-5-6" give "1.2.3 - 4.5.6".
        from = from.replaceAll("-", ".").trim();
        to = to.replaceAll("-", ".").trim();

        return from + " - " + to;
    }

    private String getStockDate(WppItem wppItem)
    {
        String from = wppItem.getStockingFrom();
        String to = wppItem.getStockingTo();

        // Same formatting as getPromotionDate, applied to the stocking range.
        from = from.replaceAll("-", ".").trim();
        to = to.replaceAll("-", ".").trim();

        return from + " - " + to;
    }

    private String getTitle(WppItem wppItem)
    {
        // Types other than INCOMING and ONGOING get an empty title.
        switch (wppItem.getWppItemType())
        {
            case INCOMING:
                return context.getString(R.string.wpp_incoming_label);
            case ONGOING:
                return context.getString(R.string.wpp_ongoing_label);
            default:
                return EMPTY_VALUE;
        }
    }
}
