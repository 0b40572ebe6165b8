/*
 * Binds a list of TripleRowItem models to rows of up to three text lines, an absence-type icon, an
 * optional check mark and an optional checkbox, reusing inflated rows through a RowHolder stored
 * as the view tag. getView fills each row from the current list and wires checkbox and row-tap
 * listeners that write the checked state back into the item's extraBoolean1. It then lets an
 * optional ColorSelector recolor the row. The checkbox and large-font flags are read only when a
 * row is inflated, so they must be set before the list first draws. setData and checkBox change
 * only the model, and the caller must notify the adapter to redraw.
 */
package pl.sellero.sfa.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.AbsenceRowItem;
import pl.sellero.sfa.adapters.row.TripleRowItem;

/**
 * Class for adapter which displays items in 3 text rows for each item
 */
public class TrippleRowAdapter extends BaseAdapter
{
    /**
     * Held by reference; the checkbox listeners and checkBox(int) change its items in place.
     */
    private List<? extends TripleRowItem> data;
    private Context activityContext;
    private ColorSelector colorSelector;
    /**
     * Read only when a row view is inflated; recycled rows keep whatever checkbox setup they were
     * built with.
     */
    private boolean showRowCheckBox = false;
    /**
     * Like showRowCheckBox, applied to the second text line only when a row is inflated.
     */
    private boolean enlargeSecendRowFont = false;

    /**
     * Structure that represents graphical items of list element (3 text fields, type image, check box and check mark)
     */
    public class RowHolder
    {
        public TextView row1;
        public TextView row2;
        public TextView row3;
        public ImageView typeImage;
        /**
         * Stays null unless showRowCheckBox was true when the row was inflated; getView uses null
         * to skip all checkbox wiring.
         */
        public CheckBox checkBox = null;
        public ImageView checkMarkView = null;
    }

    /**
     * Hook called at the end of every getView, after text, icons and visibility are set, so its
     * colors are applied last on each bind.
     */
    public interface ColorSelector
    {
        void setRowColor(TripleRowItem data, RowHolder holder, View rowView);
    }

    public TrippleRowAdapter(Context activityContext, List<? extends TripleRowItem> data)
    {
        this.activityContext = activityContext;
        this.data = data;
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public TripleRowItem getItem(int position)
    {
        return data.get(position);
    }

    public void setData(List<? extends TripleRowItem> data)
    {
        this.data = data;
    }

    public List<? extends TripleRowItem> getData()
    {
        return data;
    }

    @Override
    public long getItemId(int position)
    {
        // Uses the model's own itemId rather than the position, so ids follow items when the list
        // is reordered.
        return data.get(position).itemId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        RowHolder holder;
        // New rows are inflated and their child views looked up once; recycled rows get the same
        // RowHolder back from the tag.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(activityContext).inflate(R.layout.triple_row_item, null);

            holder = new RowHolder();
            holder.row1 = (TextView) convertView.findViewById(R.id.row1_text);
            holder.row2 = (TextView) convertView.findViewById(R.id.row2_text);

            if (enlargeSecendRowFont)
            {
                // The one-argument setTextAppearance exists from API 23, which is above
                // LOLLIPOP_MR1; older releases need the Context overload.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                {
                    holder.row2.setTextAppearance(android.R.style.TextAppearance_Medium);
                }
                else
                {
                    holder.row2.setTextAppearance(activityContext, android.R.style.TextAppearance_Medium);
                }

            }

            holder.row3 = (TextView) convertView.findViewById(R.id.row3_text);
            holder.typeImage = (ImageView) convertView.findViewById(R.id.presence_type_image);
            holder.checkMarkView = (ImageView) convertView.findViewById(R.id.row_check_mark);

            // Only here is the checkbox fetched and made visible, so holder.checkBox stays null
            // for rows built while the flag was off.
            if (showRowCheckBox)
            {
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.row_checkbox);
                holder.checkBox.setVisibility(View.VISIBLE);
            }

            convertView.setTag(holder);
        }
        else
        {
            holder = (RowHolder) convertView.getTag();
        }

        TripleRowItem itemModel = data.get(position);


        setNotNullText(holder.row1, itemModel.firstRow);
        setNotNullText(holder.row2, itemModel.secondRow);
        setNotNullText(holder.row3, itemModel.thirdRow);

        if (holder.checkBox != null)
        {
            // The new listener, holding this position, is attached before setChecked below.
            // setChecked fires whichever listener is installed, so in the other order a recycled
            // row's old listener would write the new state into the item it showed before.
            holder.checkBox.setOnCheckedChangeListener(new CheckBoxListener(position));
            // Taps on the texts or the type icon toggle the checkbox too, so the whole row acts as
            // the checkbox's touch area.
            OnRowClickListener clickListener = new OnRowClickListener(holder.checkBox, position);

            holder.row1.setOnClickListener(clickListener);
            holder.row2.setOnClickListener(clickListener);
            holder.row3.setOnClickListener(clickListener);
            holder.typeImage.setOnClickListener(clickListener);

            holder.checkBox.setChecked(itemModel.extraBoolean1);
        }

        // Only AbsenceRowItem rows show the icon, with the drawable picked from absenceType and,
        // for ABSENCE_TYPE_ABSENT_DAY and ABSENCE_TYPE_KOS_ABSENCE, from isPresent; every other
        // item type hides it with GONE.
        if (itemModel instanceof AbsenceRowItem)
        {
            AbsenceRowItem presItem = (AbsenceRowItem) itemModel;
            holder.typeImage.setVisibility(View.VISIBLE);

            if (presItem.absenceType == AbsenceRowItem.ABSENCE_TYPE_VACATION)
                holder.typeImage.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.work_holiday));

            else if (presItem.absenceType == AbsenceRowItem.ABSENCE_TYPE_ABSENT_DAY)
            {
                if (presItem.isPresent)
                    holder.typeImage.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.work_presence));
                else
                    holder.typeImage.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.work_absence));
            }

            else if (presItem.absenceType == AbsenceRowItem.ABSENCE_TYPE_KOS_ABSENCE)
            {
                if (presItem.isPresent)
                    holder.typeImage.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.work_presence_audit));
                else
                    holder.typeImage.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.work_absence_audit));
            }
        }
        else holder.typeImage.setVisibility(View.GONE);

        if (itemModel.showCheckMarkView) holder.checkMarkView.setVisibility(View.VISIBLE);
        else holder.checkMarkView.setVisibility(View.GONE);

        if (colorSelector != null)
            colorSelector.setRowColor(itemModel, holder, convertView);

        return convertView;
    }

    public void setShowRowCheckBox(boolean showRowCheckBox)
    {
        this.showRowCheckBox = showRowCheckBox;
    }

    /**
     * Flips extraBoolean1 in the model only; the checkbox shows the new value once the adapter is
     * notified and the row rebinds.
     */
    public void checkBox(int position)
    {
        data.get(position).extraBoolean1 = !data.get(position).extraBoolean1;
    }

    public void setColorSelector(ColorSelector colorSelector)
    {
        this.colorSelector = colorSelector;
    }

    /**
     * A null text hides the view with GONE so the row shrinks; an empty string still shows an
     * empty, visible line.
     */
    private void setNotNullText(TextView textView, String text)
    {
        if (text != null)
        {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
        else textView.setVisibility(View.GONE);
    }

    /**
     * Listener for the row's texts and icon: toggles the captured checkbox and copies its new
     * state into the item at the captured position.
     */
    private class OnRowClickListener implements View.OnClickListener
    {
        private CheckBox checkBox;
        private int position;

        public OnRowClickListener(CheckBox checkBox, int position)
        {
            this.checkBox = checkBox;
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            checkBox.setChecked(!checkBox.isChecked());
            // The setChecked above has already run this row's CheckBoxListener for the same
            // position, which stored the same value; this write repeats it.
            data.get(position).extraBoolean1 = checkBox.isChecked();
        }
    }

    /**
     * Copies direct checkbox taps into extraBoolean1 of the item at the position captured when the
     * row was last bound.
     */
    private class CheckBoxListener implements CompoundButton.OnCheckedChangeListener
    {
        private int position;

        public CheckBoxListener(int position)
        {
            this.position = position;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            data.get(position).extraBoolean1 = isChecked;
        }
    }

    /**
     * Takes effect only for rows inflated after the call, since getView checks the flag only when
     * it creates a view.
     */
    public void setEnlargeSecendRowFont(boolean enlargeSecendRowFont)
    {
        this.enlargeSecendRowFont = enlargeSecendRowFont;
    }
}
