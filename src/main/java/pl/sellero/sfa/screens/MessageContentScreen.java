/*
 * Shows one sent or received message from the local database and, for a received one, lets the
 * current rep mark it as read. onCreate reads the message id and type from the intent extras and
 * reveals the read-status views for received messages. The first onStart runs
 * GetMessageContentTask, which queries in the background and fills the views on the UI thread.
 * onClick then writes the read time into SMS_CZYTANY and shows it.
 */
package pl.sellero.sfa.screens;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class MessageContentScreen extends BaseActivity implements View.OnClickListener {
	private TextView messageSubject;
	private TextView messageDate;
	private TextView messageContent;
	private TextView messageContentLabel;
	private TextView messageAuthor;
	private TextView messageReadTimeTextView;
	private Button readButton;
	/**
	 * Per instance, so the task and onClick read the id set by this screen's own onCreate.
	 */
	private String messageId;
	private String messageReceiversText;
	/**
	 * Holds the activity as a listener so the Runnable in GetMessageContentTask, where this means
	 * the Runnable, can attach the activity to the read button.
	 */
	final View.OnClickListener onClickListener = this;

	public static final String MESSAGE_ID = "message_id";
	public static final String MESSAGE_RECEIVERS_TEXT = "message_receivers_text";
	public static final String MESSAGE_TYPES = "message_type";
	public static final int MESSAGE_TYPE_SENT = 0;
	public static final int MESSAGE_TYPE_RECEIVED = 1;
	/**
	 * Makes onStart start the loading task only once per instance, so coming back to the screen
	 * does not query again.
	 */
	private boolean firstStart = true;
	/**
	 * Only the two constants above are used; without extras it stays 0, which equals
	 * MESSAGE_TYPE_SENT.
	 */
	private int messageType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_content);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		ab.setIcon(R.drawable.ic_launcher);
		ab.setTitle(getString(R.string.app_name) + " - " + getString(R.string.messages_content_screen_title));

		messageAuthor = (TextView) findViewById(R.id.messageContentAuthorText);
		messageSubject = (TextView) findViewById(R.id.messageContentSubjectText);
		messageDate = (TextView) findViewById(R.id.messageContentDateText);
		messageContent = (TextView) findViewById(R.id.messageContentText);
		messageContentLabel = (TextView) findViewById(R.id.messageContentAuthorLabel);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			messageId = extras.getString(MESSAGE_ID);
			int incomeType = extras.getInt(MESSAGE_TYPES);
			// Sent messages show a receivers list passed in by the caller, because the query
			// returns only the author; any other type is handled as received and shows the read
			// button and the read-time views.
			if (incomeType == MESSAGE_TYPE_SENT) {
				messageReceiversText = extras.getString(MESSAGE_RECEIVERS_TEXT);
				messageType = MESSAGE_TYPE_SENT;
			} else {
				messageType = MESSAGE_TYPE_RECEIVED;
				readButton =(Button)findViewById(R.id.message_read_button);
				readButton.setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.messageContentDateLabel)).setText(R.string.recieved_message_date_label);
				findViewById(R.id.messageReadTimeLabel).setVisibility(View.VISIBLE);
				messageReadTimeTextView = ((TextView)findViewById(R.id.messageReadTimeValue));
				messageReadTimeTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (firstStart) {
			firstStart = false;
			new GetMessageContentTask().execute();
		}
	}

	public class GetMessageContentTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String currentUserRepId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);
			String sql = "";
			// Both queries bind messageId and the current rep id: for a sent message the rep must
			// be its author, for a received one a receiver. The left join leaves SMSCZ_DATA null
			// until that receiver has read the message.
			if (messageType == MESSAGE_TYPE_SENT) {
				sql = "select SMS_TEMAT, REP_IMIE, REP_NAZWISKO, SMS_DATA, SMS_TRESC, SMSCZ_DATA from (SMS inner join REP on SMS.SMS_ID_AUTOR = REP.REP_ID) inner join SMS_REP on SMS_REP.SMSR_ID_SMS = SMS.SMS_ID left join SMS_CZYTANY on SMSCZ_ID_SMS = SMS.SMS_ID and SMSCZ_ID_REP = SMS_REP.SMSR_ID_REP where SMS.SMS_ID = ?";
				sql+=" and SMS.SMS_ID_AUTOR = ?";
			} else {
				sql = "select SMS_TEMAT, REP_IMIE, REP_NAZWISKO, SMS_DATA, SMS_TRESC, SMSCZ_DATA from (SMS inner join REP on SMS.SMS_ID_AUTOR = REP.REP_ID) inner join SMS_REP on SMS_REP.SMSR_ID_SMS = SMS.SMS_ID left join SMS_CZYTANY on SMSCZ_ID_SMS = SMS.SMS_ID and SMSCZ_ID_REP = SMS_REP.SMSR_ID_REP where SMS.SMS_ID = ?";
				sql+=" and SMS_REP.SMSR_ID_REP = ?";
			}
			SQLiteDatabase sfaDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			final Cursor cursor = sfaDb.rawQuery(sql, new String[] { messageId, currentUserRepId });
			// Only the first row is shown, because a sent message with several receivers yields
			// one row per receiver. With no rows the views keep their layout text.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Views may only be touched on the UI thread, so the cursor stays open here and is
				// closed inside the Runnable after its last read.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						messageSubject.setText(cursor.getString(0));
						// Stored timestamps are cut to 16 characters, so a value shaped yyyy-MM-dd
						// HH:mm:ss.SSS shows as yyyy-MM-dd HH:mm.
						String date = cursor.getString(3).substring(0, 16);
						messageDate.setText(date);
						messageContent.setText(cursor.getString(4));
						if (messageType == MESSAGE_TYPE_SENT) {
							messageContentLabel.setText(getString(R.string.message_add_receivers_list_label));
							messageAuthor.setText(messageReceiversText);
						} else {
							messageContentLabel.setText(getString(R.string.message_content_author_label));
							messageAuthor.setText(cursor.getString(1) + " " + cursor.getString(2));
							// A non-null read time means the message was already marked, so the
							// button is disabled and gets no listener; otherwise the listener is
							// attached here, only after the load.
							if (cursor.getString(5) != null) {
								readButton.setEnabled(false);
								messageReadTimeTextView.setText(cursor.getString(5).substring(0, 16));
							} else {
								messageReadTimeTextView.setText(R.string.no_value_clear_label);
								readButton.setOnClickListener(onClickListener);
							}
						}
						cursor.close();
					}
				});
			} else {
				cursor.close();
			}
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		// Disabling the clicked button first keeps a second tap from writing another read row.
		v.setEnabled(false);
		ContentValues messageContent = new ContentValues();
		messageContent.put("SMSCZ_ID_SMS", messageId);
		messageContent.put("SMSCZ_ID_REP", SFARuntime.getInstance().getSfaPersistence().getRepId(false));
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		messageContent.put("SMSCZ_DATA", timeStamp);
		// Saves the message id, the current rep id and the read time, naming the two id columns in
		// the last argument. The shown time comes from the same timeStamp string, so the screen
		// and the row agree.
		DatabaseUtils.getInstance().saveToTableWithoutRange("SMS_CZYTANY", messageContent, new String[] { "SMSCZ_ID_SMS",
				"SMSCZ_ID_REP" });
		messageReadTimeTextView.setText(timeStamp.substring(0, 16));
	}
}
