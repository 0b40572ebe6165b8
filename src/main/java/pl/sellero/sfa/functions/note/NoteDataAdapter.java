/*
 * List adapter that shows one row per customer, with client name, address and note text, from the
 * list given to setData. setData replaces the whole list and redraws it; getView reuses rows
 * through a ViewHolder tag and binds a click listener that opens a NotePreviewDialog only when the
 * note text fills its lines. Positions serve as item ids.
 */
package pl.sellero.sfa.functions.note;

import android.content.Context;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.note.ClientNoteData;
import pl.sellero.sfa.data.note.NoteData;
import pl.sellero.sfa.dialogs.NotePreviewDialog;

public class NoteDataAdapter extends BaseAdapter {
    /**
     * Line count at which a note counts as filling its row; here it is only compared with the
     * TextView's own line count and is never applied to the view.
     */
    private static final int MAX_LINES = 3;

    private final LayoutInflater inflater;
    /**
     * Starts empty, so getCount works before the first setData call.
     */
    private List<ClientNoteData> clientNoteDataList = new ArrayList<>();

    public NoteDataAdapter(final Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(final List<ClientNoteData> data) {
        // A null list becomes an empty one; a non-null list is kept as the same reference, not
        // copied.
        this.clientNoteDataList = null == data
                ? new ArrayList<ClientNoteData>(0)
                : data;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return clientNoteDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return clientNoteDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row is inflated only when there is no recycled view, and a recycled view already
        // carries its ViewHolder as its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.client_notes_row, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ClientNoteData data = clientNoteDataList.get(position);
        viewHolder.tvClientTitle.setText(data.getClientName());
        viewHolder.tvAddress.setText(data.getAddress());

        final NoteData noteData = data.getNoteData();
        // The note text is cleared, and only set again when the label has non-whitespace content.
        viewHolder.tvNote.setText(null);
        if (noteData != null && noteData.getLabel() != null) {
            if (!noteData.getLabel().trim().isEmpty()) {
                viewHolder.tvNote.setText(noteData.getLabel());
            }
        }
        final ViewHolder finalViewHolder = viewHolder;
        // The listener is reset on every bind, so a recycled row opens the note for its current
        // position; the check runs at click time, after the TextView has been laid out.
        convertView.setOnClickListener(v -> {
            if (shouldShowFullDialog(finalViewHolder.tvNote)) {
                NotePreviewDialog dialog = new NotePreviewDialog(inflater.getContext(), data.getNoteData());
                dialog.show();
            }
        });

        return convertView;
    }

    /**
     * True only with at least MAX_LINES lines and either an ellipsized last line or exactly
     * MAX_LINES lines: 2 lines give false, 3 give true, and 4 give true only if the last line is
     * ellipsized. An unlaid TextView has no Layout and gives false.
     */
    private boolean shouldShowFullDialog(TextView textView) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return false;
        }
        int lineCount = textView.getLineCount();
        if (lineCount < MAX_LINES) {
            return false;
        }
        if (layout.getEllipsisCount(lineCount - 1) > 0) {
            return true;
        }
        if (lineCount == MAX_LINES) {
            return true;
        }
        return false;
    }

    /**
     * Holds the three views of a row, so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        final TextView tvClientTitle;
        final TextView tvAddress;
        final TextView tvNote;

        ViewHolder(View view) {
            tvClientTitle = (TextView) view.findViewById(R.id.tvClientTitle);
            tvAddress = (TextView) view.findViewById(R.id.tvAddress);
            tvNote = (TextView) view.findViewById(R.id.tvNote);
        }
    }
}
