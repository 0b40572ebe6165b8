/*
 * Lists the messages the current rep has sent, reloading them every time the fragment starts. A
 * background task fetches each message, with the author taken from the stored rep id, and runs a
 * second query for each message's receiver names. It fills two collections in the same order:
 * display rows for the adapter, and receiversList, which holds every receiver's full name for each
 * message. A tap reads the message id from the row's tag and joins that position's receivers into
 * text for MessageContentScreen. An options menu item opens AddMessageFormScreen.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.screens.AddMessageFormScreen;
import pl.sellero.sfa.screens.MessageContentScreen;

public class SentMessagesListFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private ArrayList<String[]> receiversList;
	private ProgressDialog progressDialog;
	/**
	 * Read once, when the fragment is built, from the persisted "rep_id" value (default empty). It
	 * is pasted straight into the message query.
	 */
	private final String userId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
	private ListView messagesListView;
	private SentMessagesAdapter sentMessagesAdapter;
	private boolean firstResume = true;
	
	private View fragmentView = null;
	private Activity parentActivity = null;
	/**
	 * Blocks a second tap from starting another screen before the first one opens. onStop clears
	 * it, so taps work again after returning.
	 */
	private boolean isMessageScreenStarting = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.parentActivity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached, so the list and adapter are built only once even if
		// onCreateView is called again.
		if (fragmentView == null) {
			fragmentView = inflater.inflate(R.layout.messages_list, container, false);
			
			messagesListView = (ListView) fragmentView.findViewById(R.id.messagesListView);
			sentMessagesAdapter = new SentMessagesAdapter(this);
			messagesListView.setAdapter(sentMessagesAdapter);
			messagesListView.setOnItemClickListener(this);
		}
		return fragmentView;
	}



	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the list is refreshed after coming back from the new-message
		// form or a message screen.
		new GetSentMessagesList().execute();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		isMessageScreenStarting = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (!firstResume && sentMessagesAdapter.getCount() == 0) {
			Toast.makeText(parentActivity, R.string.messages_no_messages_text, Toast.LENGTH_SHORT).show();
			firstResume = false;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.messages_options, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {		
		case R.id.new_message:
			Intent i;
			i = new Intent(parentActivity, AddMessageFormScreen.class);
			i.putExtra("mode", 1);
			startActivity(i);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
    }
	
	/**
	 * Loads sent messages off the UI thread and hands them to the adapter in onPostExecute.
	 */
	public class GetSentMessagesList extends AsyncTask<String, Void, Void> {

		private Vector<String[]> messages;

		@Override
		protected void onPreExecute() {
			if (parentActivity != null && !parentActivity.isFinishing()) {
				progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
			}
		}

		@Override
		protected Void doInBackground(String... params) {

			messages = new Vector<String[]>();
			// Rebuilt on each load. onItemClick reads it by list position, so it must stay in the
			// same order as the adapter rows.
			receiversList = new ArrayList<String[]>();

			// dane uzytkownika
			String userQuery = "select distinct SMS_ID, SMS_TEMAT, SMS_DATA from SMS inner join SMS_REP on SMS.SMS_ID = SMS_REP.SMSR_ID_SMS where SMS_ID_AUTOR = "
					+ userId + " order by SMS_DATA desc";
			Cursor userCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(userQuery, null);

			String[] row, recieversRows;
			String recieverQuery;
			Cursor recieverCursor;
			while (userCursor.moveToNext()) {
				recieverQuery = "select REP_IMIE, REP_NAZWISKO from (SMS inner join SMS_REP on SMS.SMS_ID = SMS_REP.SMSR_ID_SMS) inner join REP on REP.REP_ID = SMS_REP.SMSR_ID_REP where SMS_ID = "
						+ userCursor.getString(0);
				recieverCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(recieverQuery, null);
				// Sized from the cursor's row count, so each receiver fills exactly one slot.
				recieversRows = new String[recieverCursor.getCount()];
				int counter = 0;

				while (recieverCursor.moveToNext()) {
					recieversRows[counter] = recieverCursor.getString(0) + " " + recieverCursor.getString(1);
					counter++;
				}
				
				// Added in the same loop step as the display row, so index n here matches adapter
				// row n.
				receiversList.add(recieversRows);

				row = new String[4];// title, receiver, date, message id,

				// The loop above left the cursor at its end. moveToFirst rewinds it so the first
				// receiver can be used for the summary column and returns false when there are
				// none.
				boolean hasReciever = recieverCursor.moveToFirst();

				row[0] = userCursor.getString(1);
				row[1] = hasReciever ? recieverCursor.getString(0) + " " + recieverCursor.getString(1) : "";
				// With three receivers, the column shows the first receiver's full name followed
				// by ", ...". With one receiver it shows only that name.
				if (recieverCursor.getCount() > 1) {
					row[1] += ", ...";
				}
				
				recieverCursor.close();

				// Keeps the first 16 characters. A timestamp in the form yyyy-MM-dd HH:mm:ss
				// becomes yyyy-MM-dd HH:mm, dropping the seconds.
				row[2] = userCursor.getString(2).substring(0, 16);
				row[3] = userCursor.getString(0);
				
				messages.add(row);
				recieverCursor.close();
			}

			userCursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			// The adapter and dialog are touched only while the activity is still live.
			if (parentActivity != null && !parentActivity.isFinishing()) {
				sentMessagesAdapter.setData(messages);
				sentMessagesAdapter.notifyDataSetChanged();
				progressDialog.dismiss();

				if (sentMessagesAdapter.getCount() == 0) {
					Toast.makeText(parentActivity, R.string.messages_no_messages_text, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Holds one String[] per row, in the order title, receiver summary, date, message id, as built
	 * by the load task.
	 */
	private class SentMessagesAdapter extends BaseAdapter {

		private Vector<String[]> sentMessagesVector = new Vector<String[]>();
		private SentMessagesListFragment screen = null;
		
		public SentMessagesAdapter(SentMessagesListFragment screen) {
			this.screen = screen;
		}
		
		/**
		 * Only swaps the reference. The caller must call notifyDataSetChanged afterwards.
		 */
		public void setData(Vector<String[]> sentMessagesVector) {
			this.sentMessagesVector = sentMessagesVector;
		}

		@Override
		public int getCount() {
			return this.sentMessagesVector.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item objects or ids. onItemClick uses the row's tag and the list
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = null;
			if (convertView == null) {
				LayoutInflater inflater = parentActivity.getLayoutInflater();
				row = inflater.inflate(R.layout.messages_row, null);
			}
			else {
				row = convertView;
			}

			TextView titleTextView = (TextView) row.findViewById(R.id.messageRowTitleTextView);
			titleTextView.setText(this.sentMessagesVector.get(position)[0]);

			TextView authorTextView = (TextView) row.findViewById(R.id.messageRowAuthorTextView);
			authorTextView.setText(this.sentMessagesVector.get(position)[1]);

			TextView dateTextView = (TextView) row.findViewById(R.id.messageRowDateTextView);
			dateTextView.setText(this.sentMessagesVector.get(position)[2]);

			// The tag is keyed by a resource id so it can be read back with getTag in onItemClick.
			row.setTag(R.string.tag_message_id, this.sentMessagesVector.get(position)[3]);
			
			return row;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (!isMessageScreenStarting) {
			isMessageScreenStarting = true;
			
			String id_msg = String.valueOf(view.getTag(R.string.tag_message_id));
			Intent i = new Intent(parentActivity, MessageContentScreen.class);
			String[] recievers = receiversList.get(position);
			// Joins all receivers with ", ", so three names n0, n1, n2 become "n0, n1, n2".
			String recieversStr = "" + recievers[0];
			for (int j = 1; j < recievers.length; j++) {
				recieversStr += ", " + recievers[j];
			}
			i.putExtra("message_id", id_msg);
			i.putExtra("message_type", 0);
			i.putExtra("message_receivers_text", recieversStr);
			startActivity(i);
		}
	}
}
