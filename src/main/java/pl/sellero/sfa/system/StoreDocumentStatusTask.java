/*
 * Sets a warehouse document's status code in the background and queues the updated row for upload.
 * updateStatus runs on a worker thread inside a single transaction. It writes the new code into
 * DOKUMENT_MAG, reads the whole row back as a string and stores it in scn_upload as an
 * upload_update entry. The transaction is committed only when both steps succeed. onPostExecute
 * then gives the listener the outcome and the requested code on the main thread.
 */
package pl.sellero.sfa.system;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import pl.sellero.sfa.SFARuntime;

public class StoreDocumentStatusTask extends AsyncTask<Void, Void, Void> {

	private String doc_id;
	private int status;
	private StoreDocumentStatusTaskListener listener;
	/**
	 * Stays false unless the scn_upload write runs and returns a row id. It is written on the
	 * worker thread and read in onPostExecute.
	 */
	boolean result = false;

	// kody statusow przechowywane w bazie w DMG_FLAGA1
	public static final int STATUS_OPENED = 1;
	public static final int STATUS_DELETED = 2;
	public static final int STATUS_ACCEPTED = 3;
	public static final int STATUS_PRINTED = 4;
	public static final int STATUS_CANCELED = 5;
	public static final int STATUS_WAITING_FOR_APPROVAL = 6;

	public StoreDocumentStatusTask(String doc_id, int status, StoreDocumentStatusTaskListener listener) {
		this.doc_id = doc_id;
		this.status = status;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		updateStatus();
		return null;
	}

	protected void updateStatus() {
		SQLiteDatabase sfaDb = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
		sfaDb.beginTransaction();

		ContentValues values = new ContentValues();
		values.put("DMG_FLAGA1", status);
		// The upload entry is queued only when exactly one row was updated. With zero matches
		// result stays false, and the transaction ends without being committed.
		if (1 == SFARuntime.getInstance().getSfaDb().updateRowQuery("DOKUMENT_MAG", values, "DMG_ID=" + doc_id)) {
			// fields
			String fields = SFARuntime.getInstance().getSfaDb()
					.selectRowQueryAsString("select * from DOKUMENT_MAG where DMG_ID=" + doc_id);

			ContentValues params = new ContentValues();
			params.put("table_name", "DOKUMENT_MAG");
			params.put("fields", fields);
			params.put("type", "upload_update");
			params.put("is_main_table", "0");
			DatabaseUtils.InsertHelper iDH = new DatabaseUtils.InsertHelper(sfaDb, "scn_upload");
			long res = iDH.replace(params);
			if (res == -1) {
				result = false;
			} else {
				result = true;
			}
			iDH.close();
		}

		// endTransaction without setTransactionSuccessful rolls back everything done on sfaDb
		// since beginTransaction.
		if (result) {
			sfaDb.setTransactionSuccessful();
		}
		sfaDb.endTransaction();
	}

	@Override
	protected void onPostExecute(Void result) {
		// The Void parameter is always null here, so the success flag comes from the field set in
		// updateStatus.
		listener.updateStatusReady(this.result, status);
	}
}
