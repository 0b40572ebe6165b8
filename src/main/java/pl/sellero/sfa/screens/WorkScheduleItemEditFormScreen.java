/*
 * Shows one route stop from the TRASA table with its KLIENT customer, as a two-field form, and in
 * editable mode saves the edited values and queues an upload record. onStart reads the intent
 * extras and, on the first start only, builds the field-to-column map and runs the background task
 * in READ mode. Its onPostExecute either finishes the activity when no customer row was loaded or
 * calls showForm, which adds the customer header views and hands getFormItems to the
 * SimpleFormAdapter. closeFormScreen either cancels or runs the task in UPDATE mode, and dataSaved
 * then reports the outcome and finishes on success.
 */
package pl.sellero.sfa.screens;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormAdapter;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class WorkScheduleItemEditFormScreen  extends SimpleFormScreen implements View.OnClickListener {

	
	/**
	 * Intent extra keys: the route id and customer id are read as ints with 0 as default, and the
	 * mode as one of the MODE_ constants.
	 */
	public static final String WORK_SCHEDULE_ID = "work_schedule_id";
	public static final String WORK_SCHEDULE_CUSTOMER_ID = "work_schedule_customer_id";
	public static final String WORK_SCHEDULE_MODE = "work_schedule_mode";
	
	/**
	 * MODE_SHOW_ONLY is the default and also applies to any mode value other than MODE_EDITABLE.
	 */
	public static final int MODE_SHOW_ONLY = 0;
	public static final int MODE_EDITABLE = 1;
	
	private int workScheduleId;
	private int workScheduleCustomerId;

	private Vector<SimpleFormItem> formItems;
	private Vector<ColumnMap> colID2colName = new Vector<ColumnMap>();
	private ProgressDialog progressDialog;
	
	/**
	 * Both rows are keyed by lowercase column names, as every lookup below assumes; they stay null
	 * until READ finds them.
	 */
	Hashtable<String, String> workScheduleData = null ; 
	Hashtable<String, String> customerData = null;
	
	private static final String TAG = WorkScheduleItemEditFormScreen.class.getSimpleName() ;
	private int mode = MODE_SHOW_ONLY;
	
	/**
	 * onStart runs again when the user comes back from CustomerCardScreen, so this flag keeps the
	 * data load and form build to one run per activity instance.
	 */
	private boolean firstStart = true ;
	/**
	 * Pairs of SLO_ID and SLO_NAZWA used as the choices of form field 2; filled on the background
	 * thread before the form is built.
	 */
	Vector<String[]> sloValues ;
	
	private Button buttonShowCustomer ;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		drawSubtitleBar();
		
		workScheduleId = this.getIntent().getIntExtra(WORK_SCHEDULE_ID, 0) ;
		workScheduleCustomerId = getIntent().getIntExtra(WORK_SCHEDULE_CUSTOMER_ID, 0);

		
		if ( this.getIntent().getIntExtra(WORK_SCHEDULE_MODE,MODE_SHOW_ONLY ) == MODE_EDITABLE){
			this.mode = MODE_EDITABLE ;
		}

		// Checked after the intent extra, so a registry value of 1 forces read-only even when the
		// caller asked for MODE_EDITABLE.
		if ( SysRegistryUtils.getInstance().getRegistryValue("work_plan_edit_mode", 0) == 1 ){
			mode = MODE_SHOW_ONLY ;						
		}
		
		if ( firstStart ){
			
			firstStart=false;
			
			colID2colName = buildColMap() ;
			
			progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
	
			 // Created before the task starts because readInputData appends to it rather than
			 // creating it.
			 sloValues = new Vector<String[]>();
			
			new WorkScheduleFormDataTask().execute(new Integer[]{WorkScheduleFormDataTask.READ});
	
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and the form is submitted instead; the activity is finished through
		// closeFormScreen or dataSaved, not by this key.
		if ( keyCode == KeyEvent.KEYCODE_BACK ){
			simpleFormAdapter.submitForm();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void formBuilt() {
		// Closes the dialog opened in onStart once the adapter has built the form.
		progressDialog.dismiss();
	}

	@Override
	public void setFormItemValue(SimpleFormItem formItem) {
		
		// The field number is mapped to its column name and lowercased to match the row keys, e.g.
		// field 1 -> "TRA_NUM3" -> "tra_num3".
		if ( workScheduleData != null ){ // if we have something in the db
			formItem.setValue(workScheduleData.get(getColNameByFieldID(formItem.getFieldNum()).toLowerCase()));
		}
	}
	
	/**
	 * A new task is created for every run; the Integer parameter selects READ or UPDATE, and the
	 * chosen mode is kept so onPostExecute knows which path ran.
	 */
	private class WorkScheduleFormDataTask extends AsyncTask<Integer,Void,Boolean>{

		public static final int RESULT_OK = 0; 
		public static final int RESULT_ERROR = -1;
		
		
		
		public static final int READ = 0;
		public static final int UPDATE = 1;
		
		/**
		 * Set to RESULT_ERROR by saveData when either replace fails or an exception is caught;
		 * only UPDATE reads it.
		 */
		private int result = RESULT_OK;
		private int mode ; 	
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			Boolean ret = true ;
			
			mode = params[0];
			
			switch(mode){
			
			case WorkScheduleFormDataTask.READ:
				System.err.println("WorkScheduleFormDataTask READ");
				readInputData();
				break ;
			
			case WorkScheduleFormDataTask.UPDATE:
				System.err.println("WorkScheduleFormDataTask UPDATE");
				saveData();
				break ;
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			// After a save the dialog is closed and dataSaved decides whether to finish or stay
			// open.
			if ( mode == WorkScheduleFormDataTask.UPDATE ){
				progressDialog.dismiss();
				
				if ( this.result == RESULT_ERROR ){
					dataSaved(false);
				}else{
					dataSaved(true);
				}				
			}
			
			if ( mode == WorkScheduleFormDataTask.READ ){
				// customerData is null both when workScheduleId was 0 and when no KLIENT row
				// matched, and in either case the screen closes with RESULT_CANCELED.
				if ( customerData == null ){
					progressDialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}else{
					showForm();
				}
			}
		}

		private void readInputData(){
			
			String query = "" ; 
			
			// With an id of 0 no query runs, so both rows stay null and the READ post-step cancels
			// the screen.
			if ( workScheduleId != 0 ){
				query = "select * from TRASA where TRA_ID_TRASA  = " + workScheduleId +
						" and TRA_ID_KLIENT = " + workScheduleCustomerId;
				
				workScheduleData = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
				
				query = "select * from KLIENT where KLI_ID  = " + workScheduleCustomerId ;
				
				customerData = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);

				SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
				// Dictionary entries of category 10 are the choices offered for the purpose field.
				Cursor slo_values = db.rawQuery("select SLO_ID,SLO_NAZWA from slownik where slo_id_kateg=10", null);
			
				while (slo_values.moveToNext()) {
					String [] values = new String[]{slo_values.getString(0),slo_values.getString(1)};
					sloValues.add(values);
				}
				slo_values.close();
			}
			
		}
		/**
		 * Builds a full TRASA row from the loaded values plus the form values, replaces it, then
		 * records the stored row in scn_upload, all in one transaction that commits only when both
		 * replaces succeed.
		 */
		private void saveData(){
			
			String query = "";
			
			SQLiteDatabase sfaDB = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
			sfaDB.beginTransaction();
			
			DatabaseUtils.InsertHelper trasa=new DatabaseUtils.InsertHelper(sfaDB,"TRASA");
			DatabaseUtils.InsertHelper uploadTrans=new DatabaseUtils.InsertHelper(sfaDB,"scn_upload");

			try {
			
				ContentValues document = new ContentValues() ;
				
				// The key columns and the other loaded values are copied first so the replaced row
				// keeps them; only the mapped form columns change.
				document.put("TRA_ID_TRASA", workScheduleData.get("tra_id_trasa")) ;
				document.put("TRA_ID_KLIENT", workScheduleData.get("tra_id_klient")); 
				document.put("TRA_GODZ", workScheduleData.get("tra_godz"));
				document.put("TRA_SORT", workScheduleData.get("tra_sort"));
				document.put("TRA_NUM1", workScheduleData.get("tra_num1"));
				document.put("TRA_NUM2", workScheduleData.get("tra_num2"));
				document.put("TRA_NUM3", workScheduleData.get("tra_num3"));
				document.put("TRA_NUM4", workScheduleData.get("tra_num4"));				
				
				// Form values overwrite the copied ones by mapped column, e.g. field 2 writes
				// TRA_SORT.
				for(int i=0;i<formItems.size();i++) {
					SimpleFormItem formItem = formItems.get(i); 
					String fieldName = getColNameByFieldID(formItem.getFieldNum());
					
					document.put(fieldName, formItem.getValue());
				}					
				
				System.err.println("TRASA values -> " + document);
				
				long id = trasa.replace(document);
				
				// InsertHelper.replace returns -1 when the row could not be written.
				if ( id == (long) (-1) ){ // insert failed 

					result = RESULT_ERROR ;
				
				}else{ 

					// The row is read back after the replace so the upload record carries the
					// values as stored.
					query = "select * from TRASA"
							+ " where TRA_ID_TRASA ="+workScheduleData.get("tra_id_trasa")
							+ " and TRA_ID_KLIENT="+workScheduleData.get("tra_id_klient") ;	
					
					String fieldsAfterInsert = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(query);
										
					document = new ContentValues();
					
					document.put("table_name", "TRASA");
					document.put("fields", fieldsAfterInsert);
					document.put("type", "upload_update");
					document.put("is_main_table", "0");
					
					// The queued upload entry holds the TRASA row as a string and is typed
					// upload_update.
					id = uploadTrans.replace(document);
					if ( id == (long)(-1) ){
						result = RESULT_ERROR;
					}else {
						// This is the only place the transaction is marked successful; every other
						// path is rolled back by endTransaction in finally.
						sfaDB.setTransactionSuccessful();
					}
				}
				
			} catch (Exception e) {
				// Exceptions are logged and turned into a failed save, which keeps the screen
				// open.
				result = RESULT_ERROR ;
				Bpower2Logs.Companion.i(TAG, e.getMessage());
				
			} finally {
						
				trasa.close();
				uploadTrans.close();
				// Runs last on every path, committing only if setTransactionSuccessful was
				// reached.
				sfaDB.endTransaction();
			}
									
		}
		
	}

	@Override
	public void closeFormScreen( Vector<SimpleFormItem> formItems ) {
		// A null item list or read-only mode closes the screen without saving.
		if ( formItems == null || mode == MODE_SHOW_ONLY){
			this.setResult(RESULT_CANCELED);
			finish();

		}else{
			// Stored in the field so saveData can read the submitted items on the background
			// thread.
			this.formItems = formItems;
			progressDialog = ProgressDialog.show(this, "", getString(R.string.message_saving), true);
			new WorkScheduleFormDataTask().execute(new Integer[]{WorkScheduleFormDataTask.UPDATE});
		}
	}
	
	
	private void dataSaved(boolean result){
		if( result ){
			Toast.makeText(this, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
			this.setResult(RESULT_OK, this.getIntent());
			this.finish();
		}else{
			// On failure the screen stays open, so the user can try saving again.
			Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Linear search over the map; an unknown field number yields an empty string.
	 */
	private String getColNameByFieldID(int ID){
		String value = "";
		for(int i=0;i<colID2colName.size();i++){
			if(colID2colName.get(i).getID()==ID){
				value = colID2colName.get(i).Name();
				break;
			}
		}
		
		return value;
	}
	/**
	 * Field numbers here must match those set in getFormItems: 1 is TRA_NUM3 and 2 is TRA_SORT.
	 */
	private Vector<ColumnMap> buildColMap(){
		Vector<ColumnMap> tmpV = new Vector<ColumnMap>();
		
		tmpV.add(new ColumnMap(1,"TRA_NUM3"));
		tmpV.add(new ColumnMap(2,"TRA_SORT"));
		
		return tmpV;
	}	
	
	/**
	 * Editability of both fields follows the mode; field 1 is a mandatory integer, and field 2 is
	 * a dictionary field backed by sloValues.
	 */
	private Vector<SimpleFormItem> getFormItems(){
		Vector<SimpleFormItem> formItems = new Vector<SimpleFormItem>();
		SimpleFormItem formItem = null;
		
			formItem = new SimpleFormItem();
		
			formItem.setFieldNum(1);
			formItem.setLabel(getString(R.string.work_schedule_item_label_order_by_PH));
			if( this.mode ==MODE_SHOW_ONLY){
				formItem.setEditable(false) ;
			}else{
				formItem.setEditable(true);
				formItem.setLen1(9);
			}
			
			formItem.setMandatory(true);
			formItem.setVisible(true);
			formItem.setType(SimpleFormItem.TYPE_INTEGER);
			formItem.setDefaultValue("");
			formItems.add(formItem);
			
			formItem = new SimpleFormItem();
			
			formItem.setFieldNum(2);
			formItem.setLabel(getString(R.string.work_schedule_item_label_purpose));
			if( this.mode ==MODE_SHOW_ONLY){
				formItem.setEditable(false) ;
			}else{
				formItem.setEditable(true);
			}
			formItem.setVisible(true);
			formItem.setType(SimpleFormItem.TYPE_SLOWNIK);
			formItem.setSloValues(sloValues);
			formItems.add(formItem);
			
		
		return formItems;
	}
	
	/**
	 * Pairs a form field number with the TRASA column it reads from and writes to.
	 */
	private class ColumnMap {
		private int colID;
		private String colName;
		
		public ColumnMap(int colID, String colName){
			this.colID = colID ; 
			this.colName = colName ;
		}
		
		public int getID(){
			return colID;
		}
		
		public String Name(){
			return colName ; 
		}
	}

	@Override
	public void onClick(View clicked) {

		if ( clicked == buttonShowCustomer ){
			Intent intent = new Intent(WorkScheduleItemEditFormScreen.this, CustomerCardScreen.class);
	        // The customer id is passed as a string extra, with workplan_mode set to true.
	        intent.putExtra("customer_id", "" + this.workScheduleCustomerId);
	        intent.putExtra("workplan_mode", true);
	        startActivity(intent);
		}
		
	}
	
	
	/**
	 * Called only after READ loaded customerData; adds name, town, address, the customer button, a
	 * one-pixel separator and the order line above the form.
	 */
	private void showForm() {

		TextView tvName = new TextView(this);
		
		SpannableString content = new SpannableString(this.customerData.get("kli_nazwa")) ; 
		content.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), 0);
		
		tvName.setText(content);
		tvName.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		tvName.setTextColor(Color.BLACK);
		mainLayout.addView(tvName);
		
		TextView tvTown = new TextView(this);
		tvTown.setText(this.customerData.get("kli_miejscowosc"));
		tvTown.setTextColor(Color.GRAY);
		mainLayout.addView(tvTown);

		TextView tvAddr = new TextView(this);
		tvAddr.setText(this.customerData.get("kli_ulica") + ", " + this.customerData.get("kli_nrdomu"));
		mainLayout.addView(tvAddr);
		
		tvAddr.setTextColor(Color.GRAY);

		this.buttonShowCustomer = new Button(this) ; 
		buttonShowCustomer.setText(getString(R.string.work_schedule_item_label_customer));
		
		buttonShowCustomer.setOnClickListener(this);
		mainLayout.addView(buttonShowCustomer);

		
		View splitter = new View(this);
		splitter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
		splitter.setBackgroundColor(Color.rgb(51, 51, 51));
		mainLayout.addView(splitter);
		
		TextView tvOrder = new TextView(this);
		// A missing tra_num2 or the literal text "null" is shown as 0, and the 0 is stored back
		// into the row so saveData copies it too.
		if ( this.workScheduleData.get("tra_num2") == null || this.workScheduleData.get("tra_num2").toLowerCase().equals("null")){
			this.workScheduleData.put("tra_num2", String.valueOf(0));
		}
		tvOrder.setText(getString(R.string.work_schedule_edit_item_order_text_field) + " " + workScheduleData.get("tra_num2") ) ;
		tvOrder.setTextColor(Color.GRAY);
		mainLayout.addView(tvOrder);
		
		// Built last, after mode and sloValues are final, because getFormItems reads both.
		simpleFormAdapter = new SimpleFormAdapter(0, this);
		simpleFormAdapter.formReady( getFormItems() );

	}
}
