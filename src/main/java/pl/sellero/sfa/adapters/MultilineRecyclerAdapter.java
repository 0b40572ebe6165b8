/*
 * Shows a list in a RecyclerView where each item is a stack of TextViews, their count fixed at
 * construction. Holders are built with that many text views, styled by an optional font setter or
 * a default, and wired to optional click listeners. Binding fills the texts, restores colours and
 * background, lets an optional colour selector override them, and hides the separator on the last
 * item. The listeners and font setter are read when holders are created, so they must be set
 * before then.
 */
package pl.sellero.sfa.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.adapters.row.MultilineViewHolder;

public class MultilineRecyclerAdapter extends RecyclerView.Adapter<MultilineViewHolder> {
    private List<MultilineRowItem> itemList;
    private View.OnClickListener onRowClickListener;
    private View.OnLongClickListener onLongClickListener;
    private FontAppearanceSetter fontAppearanceSetter;
    private MultilineColorSelector colorSelector;

    /**
     * Set only in the constructor, so every holder gets the same number of text views and the bind
     * loop the same bound.
     */
    private int numberOfRows = 0;


    public MultilineRecyclerAdapter(int numberOfRow){
        this.numberOfRows = numberOfRow;
    }

    @NonNull
    @Override
    public MultilineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.multiline_row_layout, parent, false);
        MultilineViewHolder vh = new MultilineViewHolder(v);
        createRows(vh, parent.getContext());
        setRowsFontSize(vh, parent.getContext());
        // Each row view keeps the text colours it has now as its tag, its own colours for onBind.
        for (TextView rowView : vh.getRowViews()) {
            rowView.setTag(rowView.getTextColors());
        }
        // The same listener object serves every row; one set after this holder was created never
        // reaches it.
        if(onRowClickListener!=null){
            v.setOnClickListener(onRowClickListener);
        }
        if(onLongClickListener!=null){
            v.setOnLongClickListener(onLongClickListener);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull MultilineViewHolder holder, int position) {
        MultilineRowItem row = itemList.get(position);
        // Missing texts are cleared so recycled rows show no stale text. Texts beyond numberOfRows
        // are not shown. Each row view gets its own text colours back, kept as its tag.
        for (int i = 0; i < numberOfRows; i++){
            holder.getRowView(i).setTextColor((ColorStateList) holder.getRowView(i).getTag());
            if(i<row.rowTexts.size()){
                holder.getRowView(i).setText(row.rowTexts.get(i));
            }else{
                holder.getRowView(i).setText("");
            }
        }
        // The texts' colours and the background are reset on every bind, then the selector, if
        // set, may override them.
        holder.itemView.setBackgroundColor(row.color);
        if(colorSelector != null) {
            colorSelector.setRowColor(itemList.get(position), holder, holder.getMainView());
        }

        // Only the last item hides its separator; a recycled holder bound anywhere else turns it
        // back on.
        if(position == itemList.size()-1){
            holder.getSeparatorView().setVisibility(View.GONE);
        }else{
            holder.getSeparatorView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Before setData is called, or after it is given null, the adapter reports no items.
        return itemList!=null? itemList.size(): 0;
    }

    public void setData(List<MultilineRowItem> itemslist){
        itemList = itemslist;
        // notifyDataSetChanged rebinds every visible row, so separators and colours are refreshed
        // for the new list.
        this.notifyDataSetChanged();
    }

    private void createRows(MultilineViewHolder holder, Context context){
        for (int i = 0; i < numberOfRows; i++) {
            holder.addRowView(new TextView(context));
        }
    }

    private void setRowsFontSize(MultilineViewHolder holder, Context context){
        if(fontAppearanceSetter != null){
            // A custom font setter replaces the default completely; the default styles only the
            // first text view.
            fontAppearanceSetter.setFontAppearance(holder, context);
        }else{
            setDefaultRowsFontSize(holder, context);
        }

    }

    private void setDefaultRowsFontSize(MultilineViewHolder holder, Context context){
        // setTextAppearance(int) exists from API 23, and LOLLIPOP_MR1 is 22, so older devices use
        // the overload that takes a Context.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            holder.getRowView(0).setTextAppearance(android.R.style.TextAppearance_Medium);
        }else{
            holder.getRowView(0).setTextAppearance(context, android.R.style.TextAppearance_Medium);
        }
    }

    public void setColorSelector(MultilineColorSelector colorSelector) {
        this.colorSelector = colorSelector;
    }

    public void setOnRowClickListener(View.OnClickListener onRowClickListener){
        this.onRowClickListener = onRowClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener){
        this.onLongClickListener = onLongClickListener;
    }
    public MultilineRowItem getItem(int position) {
        // Returns null rather than throwing when position is at or past the end of the list.
        return itemList.size()>position? itemList.get(position) : null;
    }

    public void setFontAppearanceSetter(FontAppearanceSetter fontAppearanceSetter) {
        this.fontAppearanceSetter = fontAppearanceSetter;

    }

    public interface FontAppearanceSetter{
        void setFontAppearance(MultilineViewHolder holder, Context context);
    }

    /**
     * Called after the default colours and background are applied on each bind, so whatever it
     * sets wins for that bind.
     */
    public interface MultilineColorSelector{
        void setRowColor(MultilineRowItem rowItem, MultilineViewHolder holder, View mainView);
    }
}
