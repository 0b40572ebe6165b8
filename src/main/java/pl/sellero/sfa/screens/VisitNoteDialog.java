/*
 * Shows a customer visit's note in a dialog, loads any stored text from the NOTATKA table, and
 * saves edits through a background task. The two constructors that take a visitId make the dialog
 * read-only. The constructors that take customerId and merchantId leave it editable, and onStart
 * then builds a CustomerVisit for them. onCreate must run before onStart, because onStart writes
 * into the EditText that onCreate looks up. A save writes the note row and a matching scn_upload
 * row in one transaction, then onPostExecute reports the outcome and notifies the listener.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Date;
import java.util.Hashtable;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class VisitNoteDialog extends Dialog implements
		android.view.View.OnClickListener {

	private static final String TAG = VisitNoteDialog.class.getSimpleName();

	private String title;

	private Context ctx;
	private EditText noteText;
	private Button okButton;
	private Button cancelButton;

	private CustomerVisit customerVisit;
	private OnNoteDialogCloseListener listener;

	private String customerId;
	private int merchantId;
	private int visitId = 0;

	private Date startDate;

	private String noteLabel;

	/**
	 * Makes the note load only once, so showing the dialog again does not overwrite text the user
	 * has typed.
	 */
	private boolean firstStart = true;
	/**
	 * Chooses upload_insert or upload_update for the upload row; onStart sets it to false when a
	 * stored note is found.
	 */
	private boolean isNewNote = true;

	private boolean isEditable = true;

	/**
	 * Set only by the seven-argument constructor: the dialog is prefilled from noteLabel instead
	 * of the database, and saving empty text closes it without writing.
	 */
	private boolean showPreviousVisitNote = false;

	/**
	 * Read-only; OK only closes the dialog and calls the listener.
	 */
	public VisitNoteDialog(Context ctx, String title, int visitId,
			OnNoteDialogCloseListener listener) {
		super(ctx);
		this.ctx = ctx;
		this.visitId = visitId;
		this.isEditable = false;
		this.title = title;
		this.listener = listener;
	}

	public VisitNoteDialog(Context ctx, int visitId) {
		super(ctx);
		this.ctx = ctx;
		this.visitId = visitId;
		this.isEditable = false;
		this.title = ctx.getString(R.string.visit_note_dialog_label);
	}

	/**
	 * Editable, but with no listener to notify.
	 */
	public VisitNoteDialog(Context ctx, String customerId, int merchantId) {
		super(ctx);
		this.ctx = ctx;
		this.customerId = customerId;
		this.merchantId = merchantId;
		this.title = ctx.getString(R.string.visit_note_dialog_label);
	}

	/**
	 * Editable; noteLabel becomes the initial text, and isNewNote comes from the caller.
	 */
	public VisitNoteDialog(Context ctx, String title, String customerId,
			int merchantId, boolean isNewNote, String noteLabel,
			OnNoteDialogCloseListener listener) {
		super(ctx);
		this.ctx = ctx;
		this.title = title;
		this.listener = listener;

		this.customerId = customerId;
		this.merchantId = merchantId;

		this.isNewNote = isNewNote;
		this.noteLabel = noteLabel;

		this.showPreviousVisitNote = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.visit_note_dialog_form);
		setTitle(title);

		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.FILL_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);

		noteText = (EditText) findViewById(R.id.visitNoteDialogText);
		noteText.setEnabled(isEditable);

		if (!isEditable) {
			// Removing the key listener blocks typing as well as disabling the field.
			noteText.setKeyListener(null);
		}

		okButton = (Button) findViewById(R.id.visitNoteDialogOkButton);
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.visitNoteDialogCancelButton);
		cancelButton.setOnClickListener(this);

		if (!isEditable) {
			cancelButton.setVisibility(View.GONE);
		}

		// Passed to addVisit if the visit still has no id when the note is saved.
		startDate = new Date();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (firstStart) {
			firstStart = false;

			int v = visitId;
			String str;
			// A customerId given without a visit id is resolved through CustomerVisit, so
			// customerId must parse as an int; for example "15" gives new CustomerVisit(15,
			// merchantId) and that visit's id.
			if (visitId == 0 && customerId != null) {
				customerVisit = new CustomerVisit(
						Integer.parseInt(customerId), merchantId);
				v = customerVisit.getVisitId();
			}

			if (showPreviousVisitNote) {
				str = noteLabel;
				noteText.setText(str);
			} else if (v > 0) {
				str = "select * from NOTATKA where NTK_ID_WIZYTA = " + v;

				Hashtable h = SFARuntime.getInstance().getSfaDb()
						.selectRowQuery(str, null);
				// An empty table means no note row exists, so isNewNote stays true.
				if (h.size() > 0) {
					if (h.get("ntk_txt") != null) {
						noteText.setText((CharSequence) h.get("ntk_txt"));

						isNewNote = false;
					}
				}
			}

			// Places the cursor after any loaded text.
			noteText.setSelection(noteText.getText().length());
		}

		// Runs on every start, not just the first; a successful save pairs it with
		// formActivityEnd.
		if (isEditable) {
			customerVisit.formActivityStart();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == okButton) {

			if (isEditable) {
				// The dialog stays open here, because onPostExecute decides whether to dismiss it.
				NoteSaveTask saveTask = new NoteSaveTask(this);
				saveTask.execute();
			} else {
				closeDialog();
			}

		} else if (view == cancelButton) {
			closeDialog();
		}
	}

	private void closeDialog() {
		this.dismiss();
		if (listener != null) {
			listener.onNoteDialogCLose();
		}
	}

	public class NoteSaveTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		private String noteTextStr;
		// 0 = saved, -1 = failed, -3 = empty note, other values come from addVisit
		private int res = -1;
		private Dialog mainDialog;

		public NoteSaveTask(Dialog mainDialog) {
			this.mainDialog = mainDialog;
		}

		@Override
		protected void onPreExecute() {

			// The progress dialog is shown only when the context is an Activity that is not
			// finishing, and onPostExecute checks it for null.
			if (ctx instanceof Activity) {
				final Activity activity = (Activity) ctx;
				if (activity != null && !activity.isFinishing()) {
					progressDialog = ProgressDialog.show(ctx, "",
							ctx.getString(R.string.message_please_wait), true);
				}
			}

			// Reads the text on the UI thread, before doInBackground runs.
			noteTextStr = noteText.getText().toString();
		}

		@Override
		protected Void doInBackground(Void... voids) {

			if (showPreviousVisitNote && noteTextStr.isEmpty()) {
				res = -3;
				return null;
			}

			SQLiteDatabase database = SFARuntime.getInstance().getSfaDb()
					.getWritableDatabase();
			DatabaseUtils.InsertHelper sql = new DatabaseUtils.InsertHelper(
					database, "NOTATKA");
			DatabaseUtils.InsertHelper uploadSql = new DatabaseUtils.InsertHelper(
					database, "scn_upload");

			// The note and its upload row are committed together; setTransactionSuccessful is
			// reached only when both replace calls return a row id other than -1, and otherwise
			// endTransaction rolls back.
			database.beginTransaction();
			try {

				int v = 0;
				// Re-reads the id because the visit may have been created since onStart; if it is
				// still 0, addVisit creates the visit, and a nonzero result is kept in res as the
				// outcome.
				customerVisit.refreshVisitId();

				if (customerVisit.getVisitId() == 0) {
					v = customerVisit.addVisit(startDate);
				}

				if (v == 0) {
					ContentValues values = new ContentValues();
					values.put("NTK_ID_WIZYTA",
							String.valueOf(customerVisit.getVisitId()));
					values.put("NTK_TXT", noteTextStr);

					long t = sql.replace(values);
					if (t > -1) {
						// Reads the stored row back as a string, which becomes the fields of the
						// upload record.
						String query = "select * from NOTATKA where NTK_ID_WIZYTA = "
								+ String.valueOf(customerVisit.getVisitId());
						String param = SFARuntime.getInstance().getSfaDb()
								.selectRowQueryAsString(query);

						ContentValues upl = new ContentValues();
						upl.put("table_name", "NOTATKA");
						upl.put("fields", param);

						if (isNewNote) {
							upl.put("type", "upload_insert");
						} else {
							upl.put("type", "upload_update");
						}

						upl.put("is_main_table", "0");

						long r = uploadSql.replace(upl);
						if (r > -1) {
							res = 0;
							database.setTransactionSuccessful();
						}
					}
				} else {
					res = v;
				}
			} catch (Exception e) {
				Bpower2Logs.Companion.i(TAG,
						"Visit note saving exception:" + e.getMessage());
			} finally {
				sql.close();
				uploadSql.close();
				database.endTransaction();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Only 0 (saved) and -3 (empty note) dismiss the dialog; -1 and -2 leave it open so
			// the user can retry.
			if (res == 0) {
				Toast.makeText(ctx, R.string.message_form_save_ok,
						Toast.LENGTH_SHORT).show();
				customerVisit.formActivityEnd();
				mainDialog.dismiss();
			} else if (res == -1) {
				Toast.makeText(ctx, R.string.message_form_save_failed,
						Toast.LENGTH_LONG).show();
			} else if (res == -2) {
				DialogFactory
						.getAlertDialog(
								ctx,
								ctx.getString(R.string.message_id_range_max))
						.show();
			} else if (res == -3) {
				mainDialog.dismiss();
			}

			// The listener is called after every outcome, including failures where the dialog
			// stays open.
			if (listener != null) {
				listener.onNoteDialogCLose();
			}
		}
	}

	/**
	 * Called when the dialog closes, or after a save attempt finishes whatever its result.
	 */
	public interface OnNoteDialogCloseListener {
		void onNoteDialogCLose();
	}

}
