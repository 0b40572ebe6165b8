package pl.sellero.sfa.presentation.receivedmessages;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SysRegistryUtils;

/**
 * Each row is a String[]: 0 title, 1 author, 2 date, 3 message id, and 4 non-null once the message
 * is read.
 */
class ReceivedMessagesAdapter extends BaseAdapter {

	private List<String[]> receivedMessages = new ArrayList<>();
	private int[] rowColors;
	private int[] unReadColors;
	private int[] readColors;

	public ReceivedMessagesAdapter() {
		// Index 0 is the text color and index 1 the row background.
		unReadColors = new int[2];
		unReadColors[0] = getColorFromRegistry(
				"message_color_unread_item_text", "000000");
		unReadColors[1] = getColorFromRegistry(
			  "message_color_unread_item_background", "FFFFFF");

		readColors = new int[2];
		readColors[0] = getColorFromRegistry(
			  "message_color_read_item_text", "404040");
		readColors[1] = getColorFromRegistry(
			  "message_color_read_item_background", "FFFFFF");
	}

	@Override
	public int getCount() {
		return receivedMessages.size();
	}

	@Override
	public Object getItem(int position) {
		// No item objects or ids are exposed; clicks read the message id from the row tag instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setData(List<String[]> receivedMessages) {
		// The list is kept as given, and callers must call notifyDataSetChanged afterwards.
		this.receivedMessages = receivedMessages;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			rowView = inflater.inflate(R.layout.messages_row, null);
		}

		// Colors are set on every bind, because a recycled view still carries the previous row's
		// colors.
		if (receivedMessages.get(position)[4] != null) {
			rowColors = readColors;
		} else {
			rowColors = unReadColors;
		}

			TextView titleTextView = rowView.findViewById(R.id.messageRowTitleTextView); 
			titleTextView.setText(receivedMessages.get(position)[0]);
			titleTextView.setTextColor(rowColors[0]);

			TextView authorTextView = rowView.findViewById(R.id.messageRowAuthorTextView); 
			authorTextView.setText(receivedMessages.get(position)[1]);
			authorTextView.setTextColor(rowColors[0]);

			TextView dateTextView = rowView.findViewById(R.id.messageRowDateTextView); 
			dateTextView.setText(receivedMessages.get(position)[2]);
			dateTextView.setTextColor(rowColors[0]);

			rowView.setTag(R.string.tag_message_id, receivedMessages.get(position)[3]);

			rowView.setBackgroundColor(rowColors[1]);

		return rowView;
	}

	/**
	 * Registry values are hex without '#', for example "404040" becomes #404040; a malformed value
	 * makes Color.parseColor throw IllegalArgumentException.
	 */
	int getColorFromRegistry(String name, String defaultValue) {
		return Color.parseColor("#"+SysRegistryUtils.getInstance().getStringRegistryValue(name, defaultValue));
	}

}
