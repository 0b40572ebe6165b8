/*
 * Composes a message to one or more reps and stores it through FormSaveTask. onStart loads the
 * receiver list in the background unless it was restored from saved state. The receiver button
 * opens a multi-choice dialog built lazily from that list; its selections are kept as list indexes
 * in selectedItemsSet. Submit checks receivers, subject and content, asks for confirmation, then
 * builds SMS and SMS_REP form items and runs an insert whose outcome arrives in savingResult. The
 * receiver list, selected indexes and text fields survive activity recreation through the
 * instance-state bundle.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class AddMessageFormScreen extends AppCompatActivity implements View.OnClickListener, FormSaveTaskListener {
	
	private static final String MESSAGE_ALL_AVAILABLE_RECEIVERS = "sfa_all_available_receiver";
	private static final String MESSAGE_RECEIVER_SET = "sfa_message_recivers_set";
	// text fields
	private static final String MESSAGE_SUBJECT = "sfa_message_subject";
	private static final String MESSAGE_CONTENT = "sfa_message_content";
	private static final String MESSAGE_FIRST_RECEIVER = "sfa_message_first_receiver";
	// DB table names
	private static final String SMS_TABLE_NAME = "SMS";
	private static final String SMS_REP_TABLE_NAME = "SMS_REP";
	/**
	 * Read once when the activity is constructed. It is the message author and is excluded from
	 * the receiver list.
	 */
	private final String userId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
	
	// receiver selection dialog
	private AlertDialog receiversSelectDialog;
	private AlertDialog infoDialog;
	private Button receiverSelectionButton;
	private Button receiverSubmitButton;
	private Button receiversCancelButton;
	private TextView currentReceivers;
	// message fields
	private EditText messageSubject;
	private EditText messageContent;
	// receiver selection data structures
	private Vector<String[]> receivers = null;
	/**
	 * Holds indexes into receivers, not rep ids, so it only makes sense with the same receivers
	 * vector. That is why both are saved and restored together.
	 */
	private HashSet<Integer> selectedItemsSet;

	private ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_add_form);
		// sort title fields
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.messages_add_screen_title));
		// sort other components
		selectedItemsSet = new HashSet<Integer>();
		receiverSelectionButton = (Button) findViewById(R.id.messageAddReceiversButton);
		receiverSelectionButton.setOnClickListener(this);
		receiverSubmitButton = (Button) findViewById(R.id.messageAddSubmitButton);
		receiverSubmitButton.setOnClickListener(this);
		receiversCancelButton = (Button) findViewById(R.id.messageAddCancelButton);
		receiversCancelButton.setOnClickListener(this);
		currentReceivers = (TextView) findViewById(R.id.messageAddCurrentlySelectedReceiversText);
		messageSubject = (EditText) findViewById(R.id.messageAddSubjectEditText);
		messageContent = (EditText) findViewById(R.id.messageAddContentEditText);
		// restore data
		if (savedInstanceState != null) {
			// restore receivers array
			receivers = (Vector<String[]>) savedInstanceState.getSerializable(MESSAGE_ALL_AVAILABLE_RECEIVERS);
			selectedItemsSet = (HashSet<Integer>) savedInstanceState.getSerializable(MESSAGE_RECEIVER_SET);
			// restore other fields
			messageSubject.setText(savedInstanceState.getString(MESSAGE_SUBJECT));
			messageContent.setText(savedInstanceState.getString(MESSAGE_CONTENT));
			// Must run after receivers is restored, because the label looks up names by index.
			setCurrentReceivers();
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Skipping the reload after a restore keeps the saved indexes pointing at the same
		// receivers.
		if (receivers == null) {
			// get receivers only when they were not restored
			System.err.println("GetMessageReceiversList");
			new GetMessageReceiversList().execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(MESSAGE_ALL_AVAILABLE_RECEIVERS, receivers);
		outState.putSerializable(MESSAGE_RECEIVER_SET, selectedItemsSet);
		outState.putString(MESSAGE_CONTENT, messageContent.getText().toString());
		outState.putString(MESSAGE_SUBJECT, messageSubject.getText().toString());
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Resets the label and appends the chosen names. E.g. selections {0, 2} over names A, B, C
	 * give the label followed by " A, C". Name order follows the set's iteration order, not the
	 * list order.
	 */
	private void setCurrentReceivers() {
		this.currentReceivers.setText(R.string.message_add_receivers_list_label);
		//add separator at first place 
		boolean firstSep = true;
		for (Integer key:selectedItemsSet) {
			String receiver = receivers.get(key)[0];
			if (firstSep) {
				currentReceivers.append(" " + receiver);
				firstSep = false;
			}
			else {
				currentReceivers.append(", " + receiver);
			}
			
		}
	}
	
	/**
	 * Check states start from selectedItemsSet, and each toggle flips membership directly in the
	 * set. OK only refreshes the label, so closing the dialog another way keeps the toggles but
	 * leaves the label stale.
	 */
	public void initSelectListDialog() {
		CharSequence[] options = new CharSequence[receivers.size()];
		for (int i = 0; i < receivers.size(); i++) {
			options[i] = receivers.get(i)[0];
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// sort title
		builder.setTitle(R.string.message_add_receivers_multichoice_label);
		// sort positive button
		builder.setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setCurrentReceivers();
			}
		});
		
		boolean[] initialSelectiions = new boolean[options.length];
		for (int i=0;i<initialSelectiions.length;i++) {
			initialSelectiions[i] = selectedItemsSet.contains(i);
		}
		
		builder.setMultiChoiceItems(options, initialSelectiions, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Flips membership instead of using isChecked. This stays in step with the dialog
				// because the check states were seeded from the same set.
				if (selectedItemsSet.contains(which)) {
					selectedItemsSet.remove(which);
				}
				else {
					selectedItemsSet.add(which);
				}
			}
		});
		
		receiversSelectDialog = builder.create();
	}
	
	@Override
	public void onClick(View v) {
		if (v == receiverSelectionButton) {
			// show multi choice dialog
			if (receivers == null) {
				return;
			}
			// The dialog is built once and reused. GetMessageReceiversList clears it so a newly
			// loaded list gets a fresh dialog.
			if (receiversSelectDialog == null) {
				initSelectListDialog();
			}
			receiversSelectDialog.show();
		}
		else if (v == receiversCancelButton) {
			// cancel pressed
			finish();
		}
		else if (v == receiverSubmitButton) {
			// save message to DB
			// check fields before proceeding
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// For validation errors the OK button only closes the dialog. The confirm branch adds
			// Yes and No instead.
			builder.setPositiveButton(R.string.button_ok_label, (dialog, id) -> dialog.cancel());
			// Checks run in order and only the first failure is reported.
			if (selectedItemsSet.size() == 0) {
				builder.setMessage(R.string.message_add_no_receiver_selected_error);
				infoDialog = builder.create();
				infoDialog.show();
			}
			else if (messageSubject.getText().toString().equals("")) {
				builder.setMessage(R.string.message_add_no_subject_error);
				infoDialog = builder.create();
				infoDialog.show();
			}
			else if (messageContent.getText().toString().equals("")) {
				builder.setMessage(R.string.message_add_no_message_content_error);
				infoDialog = builder.create();
				infoDialog.show();
			}
			else {
				//yes/no dialog
				builder.setMessage(R.string.message_form_before_save);
				//if yes -> startSaving();
				builder.setPositiveButton(R.string.button_yes_label, (dialog, id) -> startSaving());
				//if no -> cancel / do nothing
				builder.setNegativeButton(R.string.button_no_label, (dialog, id) -> dialog.cancel());
				infoDialog = builder.create();
				infoDialog.show();
			}
		}
	}
	
	//saves the message with a progress dialog
	private void startSaving() {

		//progress dialog
		progressDialog = ProgressDialog.show(this, "", getString(R.string.message_saving), true);
		
		Vector<SimpleFormItem> formElements = new Vector<SimpleFormItem>();
		//create message
		addFormItem(formElements, SMS_TABLE_NAME, 2, "SMS_ID_AUTOR", userId);
		addFormItem(formElements, SMS_TABLE_NAME, 4, "SMS_TEMAT", messageSubject.getText().toString());	
		addFormItem(formElements, SMS_TABLE_NAME, 15, "SMS_TRESC", messageContent.getText().toString());
		// the lists show the first 16 characters of the date
		addFormItem(formElements, SMS_TABLE_NAME, 4, "SMS_DATA", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		// add receiver ids
		for (Integer key:selectedItemsSet) {
			// add all selected items to the list
			int index = key.intValue();
			addFormItem(formElements, SMS_REP_TABLE_NAME, 2, "SMSR_ID_REP", receivers.get(index)[1]);
			Bpower2Logs.Companion.i(AddMessageFormScreen.class.getSimpleName(), receivers.get(index)[1]);
		}
		
		//save to SQL DB
		FormSaveTask saveFormTask = new FormSaveTask(this, FormSaveTask.MAKE_INSERT, 47, SMS_TABLE_NAME, "SMS_ID");
		saveFormTask.execute(formElements);
	}
	
	
	/*
	 * 	Add form item
	 */
	private void addFormItem(Vector<SimpleFormItem> formElements, String tableName, int type, String field, String value) {
		// A null vector is silently ignored.
		if(formElements != null) {
			SimpleFormItem formItem = new SimpleFormItem();
			formItem.setValue(value);
			formItem.setType(type);
			formItem.setTableName(tableName);
			formItem.setFieldName(field);			
			//set where clause
			if(tableName.equalsIgnoreCase(SMS_REP_TABLE_NAME)) {
				 
				 // Each receiver row gets a where clause that pairs SMSR_ID_SMS with a literal "?"
				 // and SMSR_ID_REP with that receiver's id.
				 Vector<String[]> whClause = new Vector<String[]>();
				 whClause.add(new String[]{"SMSR_ID_SMS", "?"});
				 whClause.add(new String[]{"SMSR_ID_REP", value});
				 formItem.setWhereClause(whClause);
			}
			formElements.add(formItem);
		}
	}
	
	@Override
	public void newRowSaved(int id) {
		
	}
	
	@Override
	public void savingResult(int results) {
		// The progress dialog is closed before any outcome is handled, including failures.
		progressDialog.dismiss();
		// RESULT_OK closes the screen and RESULT_LIMIT_ERROR shows the id-range dialog. Any other
		// result keeps the form open with its input.
		if (results == FormSaveTask.RESULT_OK) {
			Toast.makeText(this, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
			finish();
		} else if (results == FormSaveTask.RESULT_LIMIT_ERROR) {
			showInfoDialog();
		} else {
			Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	private void showInfoDialog() {
		AlertDialog dialog = DialogFactory.getAlertDialog(this, getString(R.string.message_id_range_max));
		dialog.show();
	}
	
	
	/**
	 * Fills receivers with reps under the user's manager plus the manager, excluding the user,
	 * with REP_WOLNE4 'A' or 'T', sorted by surname. It assigns the field on the main thread
	 * once the query has finished.
	 */
	public class GetMessageReceiversList extends AsyncTask<Void, Void, Void> {

		/**
		 * Filled on the worker thread and published to receivers only in onPostExecute on the main
		 * thread, so the UI never sees a half-built list.
		 */
		private Vector<String[]> loaded;

		@Override
		protected void onPostExecute(Void result) {
			receivers = loaded;
			// Forces the next button press to rebuild the dialog from the new list.
			receiversSelectDialog = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			loaded = new Vector<String[]>();
			String infoQuery = "select REP_ID_SZEF from REP where REP_ID = ?";
			Cursor kursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(infoQuery, new String[]{userId});
			// Null when the user has no REP row.
			String managerId = kursor.moveToFirst() ? kursor.getString(0) : null;
			kursor.close();
			String query = "select REP_NAZWISKO, REP_IMIE, REP_ID from REP where (REP_ID_SZEF = ? or REP_ID = ?) and REP_ID <> ? and REP_WOLNE4 IN ('A', 'T') order by REP_NAZWISKO";
			// a missing manager id matches no rows
			String managerArg = String.valueOf(managerId);
			Cursor dbKursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{managerArg, managerArg, userId});
			while (dbKursor.moveToNext()) {
				// The display name puts the surname first to match the sort order.
				String repName = dbKursor.getString(0) + " " + dbKursor.getString(1);
				String[] repItem = new String[]{repName, dbKursor.getString(2)};
				loaded.add(repItem);
			}
			dbKursor.close();
			return null;
		}
	}
	
}
