/*
 * Lists the sales rep's expense records from the local database and lets the user open one in
 * ExpenseFormScreen or, in a separate delete mode, tick expenses and remove them. The mode comes
 * from the starting intent, and switching mode starts a new instance of this activity with the
 * other mode and finishes the current one. GetListTask reloads the rows on every start into string
 * arrays that ExpensesAdapter renders, and it also records each expense id as unticked in
 * deleteItems. Checkbox changes update deleteItems, and the delete menu action hands the ticked
 * ids to ExpenseDeleteTask, which deletes each row, queues an upload_delete record for
 * synchronization and then reopens the screen in show mode.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ExpensesScreen extends BaseActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {


    private final static String TAG = "ExpensesScreen";
    private ExpensesAdapter expensesAdapter;
    private ListView expensesListView;
    private ProgressDialog progressDialog;
    /**
     * Maps each expense id (KSZ_ID as text) to whether it is ticked for deletion; getView unboxes
     * the value, so every id shown in delete mode needs an entry, which GetListTask provides.
     */
    private Hashtable<String, Boolean> deleteItems = new Hashtable<String, Boolean>();
    public static final String MODE = "mode";
    public static final int MODE_SHOW = 0;
    public static final int MODE_DELETE = 1;
    /**
     * Either MODE_SHOW or MODE_DELETE, read once in onCreate; it is not changed afterwards, and a
     * mode switch goes through a new activity instance instead.
     */
    private int mode;
    // EDIT REQUEST CODE
    public static final int EDIT_EXPENSE_REQUEST = 0;

    

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(this.getString(R.string.app_name)+" - "+this.getString(R.string.expenses_title_bar));
        setContentView(R.layout.expenses);
        
        Intent startIntent = this.getIntent();
        // If the extra is missing, the screen opens in MODE_SHOW.
        mode = startIntent.getIntExtra(MODE, MODE_SHOW);
        
        expensesListView = (ListView) findViewById(R.id.expensesListView);
        expensesAdapter = new ExpensesAdapter(this);
        expensesListView.setAdapter(expensesAdapter);
        expensesListView.setOnItemClickListener(this);

        // The dialog is shown at once; GetListTask.onPreExecute shows it again and onPostExecute
        // dismisses it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Uses the yyyy-MM-dd text form that is compared directly with DZP_DATA values, so an
        // expense counts as editable only when its work day string equals this one.
        currentDate = sdf.format(new Date(System.currentTimeMillis()));
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // The list reloads on every start, so returning from ExpenseFormScreen shows any edits.
        new GetListTask().execute("", "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.expenses_options, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.new_expense_menu:
        	PresenceHandler presenceHandler = new PresenceHandler();
        	// An expense can be added only when the work day is registered; otherwise the click is
        	// still consumed by returning true, and nothing happens.
        	if (presenceHandler.isWorkDayRegistered(this))
        	{
        		startActivity(new Intent(this, ExpenseFormScreen.class));
        	}
            return true;
        case R.id.delete_menu:
        	PresenceHandler presenceHandler2 = new PresenceHandler();
        	if (presenceHandler2.isWorkDayRegistered(this))
        	{
	        	// In show mode the delete action only restarts the screen in delete mode; in
	        	// delete mode it commits the ticked ids or, with nothing loaded, returns to show
	        	// mode.
	        	if(mode==MODE_SHOW)
	    		{
		    		Intent intent = new Intent(this, ExpensesScreen.class);
					intent.putExtra(MODE, MODE_DELETE);
		    		this.startActivity(intent);
		            finish();
	    		}
	    		else
	    		{
	    			// The size counts every loaded id, ticked or not, so with any expense loaded
	    			// the task runs; an empty key vector makes it delete nothing but still refresh
	    			// into show mode.
	    			if (deleteItems.size() > 0)
	    			{
	        			progressDialog = ProgressDialog.show(this, "", getString(R.string.message_saving), true);
			        	ExpenseDeleteTask expenseDeleteTask = new ExpenseDeleteTask();
			    	    Vector<String> keys = new Vector<String>();
			    	    Enumeration<String> enumeration = deleteItems.keys();
			    	    // Only ids whose value is true are passed to the delete task.
			    	    while (enumeration.hasMoreElements())
			    	    {
			    	    	String key = enumeration.nextElement();
			    	    	if (deleteItems.get(key).booleanValue())
			    	    	{
			    	    		keys.add(key);
			    	    	}
			    	    	
			    	    }	
			        	
			        	expenseDeleteTask.execute(keys);
	    			}
	    			else
	    			{
	    				Intent intent = new Intent(this, ExpensesScreen.class);
	    				intent.putExtra(MODE, MODE_SHOW);
	    				this.startActivity(intent);
	    				finish();
	    			}
	    		}
        	}
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only for EDIT_EXPENSE_REQUEST with RESULT_OK; any other request code or result
        // is ignored.
        if (requestCode == EDIT_EXPENSE_REQUEST && resultCode == RESULT_OK) {
            new GetListTask().execute(new String[] {});
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
     * android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// editing expense
    	String expenseId = String.valueOf(view.getTag(R.string.tag_expense_id));
    	// The row tag holds the KSZ_ID string set in getView; it is parsed with Integer.valueOf,
    	// so a non-numeric tag would throw NumberFormatException.
    	Bpower2Logs.Companion.i(TAG, "expenseId:"+expenseId);
    	// True only when the expense's work day date equals today's date.
    	boolean isEditable = expensesAdapter.getIsEditable(position);
        Intent nci = new Intent(this, ExpenseFormScreen.class);
        nci.putExtra("expense_id", Integer.valueOf(expenseId));
        nci.putExtra("is_editable", isEditable);
        startActivity(nci);
    }    
    
    public class GetListTask extends AsyncTask<String, Void, Void> {

        private Vector<String[]> expenses;

        protected void onPreExecute() {
            progressDialog.show();
        }

        protected Void doInBackground(String... pars) {
        	expenses = new Vector<String[]>();        
            String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
            // Takes the rep's most recent work day by date; it is compared with currentDate to set
            // isCurrentDateRegistered.
            String sql = "select DZP_DATA from DZIENPRACY where DZP_ID_REP = "+repId+" order by DZP_DATA desc limit 1";
    		// If the result has no dzp_data entry, String.valueOf yields the text "null", which
    		// never equals currentDate.
    		String dzpData = String.valueOf(SFARuntime.getInstance().getSfaDb().selectRowQuery(sql, null).get("dzp_data"));
    		if (dzpData.equals(currentDate))
    		{
    			isCurrentDateRegistered = true;
    		}
    		// The left joins keep expenses that have no matching work day or dictionary entry, and
    		// those rows return null for DZP_DATA and SLO_NAZWA; rows are ordered by newest
    		// invoice date first, with ties broken by the higher KSZ_ID.
    		sql = "select KSZ_ID, KSZ_NR_FAKTURY, KSZ_DATA_FAKTURY, KSZ_KWOTA_NETTO, DZP_DATA, SLO_NAZWA " +
    				"from KOSZT K  "+
    				"left join DZIENPRACY D on K.KSZ_ID_OBIEKTU=D.DZP_ID " +
    				"left join SLOWNIK s on s.SLO_ID=k.KSZ_NUM1 " +
    				"where KSZ_ID_REP="+repId+" order by KSZ_DATA_FAKTURY desc, KSZ_ID desc";
    		SQLiteDatabase sqLiteDatabase = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
    		Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
    		while (cursor.moveToNext()) {
    			// The array order differs from the column order: for example, index 0 comes from
    			// column 1 (the invoice number) and index 2 from column 0 (KSZ_ID).
    			String[] exps = new String[6]; //invoice number, invoice date, KSZ_ID, net amount, editable flag, reason
    			exps[0] = cursor.getString(1);
    			exps[1] = cursor.getString(2);
    			exps[2] = cursor.getString(0);
    			// Each loaded id starts unticked, and a reload overwrites any earlier tick for the
    			// same id.
    			deleteItems.put(exps[2], false);
    			exps[3] = cursor.getString(3);
    			// The flag is "1" only when the linked work day date equals today; a null
    			// DZP_DATA, meaning no work day is linked, gives "0".
    			if(!currentDate.equals(cursor.getString(4)))
    			{
    				exps[4] = "0";
    			}
    			else
    			{
    				exps[4] = "1";
    			}
    			exps[5] = cursor.getString(5);
    			expenses.add(exps);
    		}
    		cursor.close();
    		return null;
        }

        protected void onPostExecute(Void unused) {
        	// Runs on the UI thread and replaces the adapter's whole vector before it notifies the
        	// list.
        	expensesAdapter.setData(expenses);        	
            expensesAdapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }
    }

    private class ExpensesAdapter extends BaseAdapter {

        private Vector<String[]> expensesVector = new Vector<String[]>();
        private ExpensesScreen activity;
        
        public ExpensesAdapter(ExpensesScreen _activity) {
            activity = _activity;
        }

        public void setData(Vector<String[]> vector) {
            expensesVector = vector;
        }

        public int getCount() {
            return expensesVector.size();
        }

        /**
         * getItem and getItemId return placeholders; callers use getIsEditable and the row tag
         * instead.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }
        
        /**
         * Reads the editable flag at index 4; only the exact string "1" gives true.
         */
        public boolean getIsEditable(int position) {
            boolean result = false;
            if ("1".equals(expensesVector.get(position)[4])) {
           		result = true;
            }
           return result;
}        

        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so every field, the tag, the checkbox state and the
            // background are set again for each position.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.expenses_row, null);
            }
            if (expensesVector.size() > 0) {
            	TextView numberTV = ((TextView) convertView.findViewById(R.id.expensesRowNumberTextView));
            	numberTV.setText(expensesVector.get(position)[0]);
                TextView dateTV = ((TextView) convertView.findViewById(R.id.expensesRowDateTextView));
                dateTV.setText(expensesVector.get(position)[1]);
                TextView valueTV = ((TextView) convertView.findViewById(R.id.expensesRowValueView));
                valueTV.setText(expensesVector.get(position)[3]);
                TextView reasonTV = ((TextView) convertView.findViewById(R.id.expensesReasonTextView));
                reasonTV.setText(expensesVector.get(position)[5]);
                
                
                // onItemClick reads this tag to find the expense to open.
                convertView.setTag(R.string.tag_expense_id, expensesVector.get(position)[2]);
                if (mode == MODE_DELETE)
                {
	                CheckBox deleteCheckBox = ((CheckBox) convertView.findViewById(R.id.expensesRowDeleteCheckBox));
	                // The listener and tag are set before setChecked below, so restoring the state
	                // on a recycled row fires onCheckedChanged for this row's id and writes back
	                // the same value.
	                deleteCheckBox.setOnCheckedChangeListener(activity);
	                deleteCheckBox.setTag(R.string.tag_expense_id, expensesVector.get(position)[2]);
	                // Expenses that cannot be edited still show a checkbox, but it is disabled.
	                if("0".equals(expensesVector.get(position)[4]))
	                {
	                	deleteCheckBox.setEnabled(false);
	                	deleteCheckBox.setVisibility(View.VISIBLE);
	                }
	                else
	                {
	                	deleteCheckBox.setEnabled(true);
	                	deleteCheckBox.setVisibility(View.VISIBLE);
	                	if (deleteItems.get(expensesVector.get(position)[2]))
	                	{
	                		deleteCheckBox.setChecked(true);
	                	}
	                	else
	                	{
	                		deleteCheckBox.setChecked(false);
	                	}
	                }
                }
                else
                {
                	((LinearLayout) convertView.findViewById(R.id.customersRowDeleteLinearLayout)).setVisibility(View.GONE);
                }
            }
            //LIGHTGRAY
            if("0".equals(expensesVector.get(position)[4])) //LIGHTGRAY
            {
            	// Rows that cannot be edited are grey and editable ones white; this is reset on
            	// every call because views are recycled.
            	convertView.setBackgroundColor(Color.LTGRAY);
            }
            else
            {
            	convertView.setBackgroundColor(Color.WHITE);
            }
            return convertView;
        }
    }

	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag was set in getView to the KSZ_ID of this checkbox's row.
		String expenseId = String.valueOf(buttonView.getTag(R.string.tag_expense_id));
    	Bpower2Logs.Companion.i(TAG, "checked id:"+expenseId);
		deleteItems.put(expenseId, isChecked);
	}



	/**
	 * Set to true by GetListTask when the rep's latest work day is today.
	 */
	private boolean isCurrentDateRegistered = false;
	/**
	 * Replaced in onCreate before any list task compares against it.
	 */
	private String currentDate = "1990-01-01";
    
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {

	}
	
	/**
	 * Deletes the given ids one after another and stops at the first synchronization record that
	 * cannot be inserted.
	 */
	private class ExpenseDeleteTask  extends AsyncTask<Vector<String>, Void, Integer> {

		public static final int RESULT_ERROR = -1;
		public static final int RESULT_OK = 0;
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Integer doInBackground(Vector<String>... params) {
			int result = RESULT_OK;
			if (params[0].size() > 0)
			{
				String whereString = null;
				// Only the first primary key column of KOSZT is used; for example, a key column X
				// and id 15 give the clause "X = 15".
				Vector<String> primaryKeys = SFARuntime.getInstance().getSfaDb().getPrimaryKeysFromTable("KOSZT");
				for (int i = 0; i < params[0].size(); i++)
				{
					whereString =	primaryKeys.get(0) + " = " + params[0].get(i);
					long deleteResult = SFARuntime.getInstance().getSfaDb().deleteRowQuery("KOSZT", whereString);
					// A synchronization record is queued only for rows that were actually deleted.
					if (deleteResult > 0)
					{
						// for synchronization
						ContentValues cv = new ContentValues();
						cv.put("table_name", "KOSZT");
						StringBuilder builder = new StringBuilder();
						builder.append(primaryKeys.get(0));
						// The fields value is the key column name, the separator string resource
						// and the id, joined in that order.
						builder.append(getString(R.string.synchronization_data_value_separator));
						builder.append(params[0].get(i));
						cv.put("fields", builder.toString());
						cv.put("type", "upload_delete");
						long insertReuslt = SFARuntime.getInstance().getSfaDb().insertRowQuery("scn_upload", cv);
						// An insert result of -1 ends the loop, so later ids stay undeleted;
						// onPostExecute refreshes whatever the result is.
						if (insertReuslt == -1)
						{
							result = RESULT_ERROR;
							break;
						}
					}
				}
				
			}
			return Integer.valueOf(result);
		}
		
	    protected void onPostExecute(Integer result) {
	        // Runs after the whole loop finishes, so the reopened list reflects every delete that
	        // succeeded.
	        refreshList();
	    }
	}
	
	private void refreshList()
	{
		// Reopens the screen in show mode and dismisses the dialog before finish, so the dialog is
		// not left attached to a finishing activity.
		Intent intent = new Intent(this, ExpensesScreen.class);
		intent.putExtra(MODE, MODE_SHOW);
		this.startActivity(intent);
        progressDialog.dismiss();
        finish();
	}
	
    public void showErrorDialog(int errorGeneralId) {

        // Shows a one-button alert with the given string resource id; pressing OK only cancels the
        // dialog.
        AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);
        alertDialog2.setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog2.setMessage(errorGeneralId);
        AlertDialog alertDialog3 = alertDialog2.create();
        alertDialog3.show();
    }	
}
