package pl.sellero.sfa.system;

import android.content.ContentValues;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Soft-deletes customers. Each id queues an upload_delete row, then gets KLI_IS_DELETED = 1. It
 * stops at the first failure, and ids already processed stay marked.
 */
public class CustomerFormDeleteTask extends AsyncTask<ArrayList<String>, Void, Integer>
{

	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = -1;
	private static final String TAG = CustomerFormDeleteTask.class.getSimpleName();
	private String _tableName = "KLIENT";
	private String _deleteFlagField = "KLI_IS_DELETED";
	private CustomerFormSaveTaskListener _listener;

	/**
	 * Constructor sets task listener object used to notify thread about task completion
	 * 
	 * @param listener 		object of type 
	 * 						{@link pl.sellero.sfa.system.CustomerFormSaveTaskListener}
	 */
	public CustomerFormDeleteTask(CustomerFormSaveTaskListener listener)
	{
		_listener = listener;		
	}

	@Override
	protected Integer doInBackground(ArrayList<String>... params)
	{
		int result = RESULT_OK;
		
		// An empty list returns RESULT_OK without touching the database.
		if (params[0].size() > 0)
		{
			// Get table keys
			Vector<String> keys = SFARuntime.getInstance().getSfaDb().getPrimaryKeysFromTable(_tableName);

			for (int i = 0; i < params[0].size(); i++)
			{
				// Add record to upload
				ContentValues cv = new ContentValues();
				cv.put("table_name", _tableName);
				cv.put("fields", keys.get(0) + SFARuntime.getInstance().getAppContext().getString(R.string.synchronization_data_value_separator) + params[0].get(i));
				cv.put("type", "upload_delete");

				// The queue row is written before the flag. A failed update leaves it queued.
				long r = SFARuntime.getInstance().getSfaDb().insertRowQuery("scn_upload", cv);
				if (r > 0)
				{
					Bpower2Logs.Companion.i(TAG, "upload log stored");

					// Set IS_DELETE flag on selected item in database
					cv = new ContentValues();
					cv.put(_deleteFlagField, "1");
					
					// The id goes unquoted into the where clause.
					String whereClause = keys.get(0) + " = " + params[0].get(i);
	
					// Set delete flag
					r = SFARuntime.getInstance().getSfaDb().updateRowQuery(_tableName, cv, whereClause);
					
					// Zero updated rows, e.g. an unknown id, counts as an error.
					if (r == 0)
					{
						result = RESULT_ERROR;
						break;
					}
				}
				else
				{
					result = RESULT_ERROR;
					break;
				}
			}
			
			// Hide deleted item on CustomerList only when all selected items are properly marked for deletion
			// (their delete flag is set)
			if (result == RESULT_OK)
			{
				CustomersList.getInstance().hideCustomersById(params[0]);
			}
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// The second argument is always null for deletions.
		_listener.savingResult(result, null);
	}

}
