/*
 * Loads one vacation request row by id on a background thread and turns its six columns into a
 * list of read-only SimpleFormItems. The list is handed to the listener when the task completes.
 * doInBackground runs buildPreviewForm, which calls addFormItem once per column. Each call appends
 * to the shared formItems vector, which onPostExecute then passes to formReady. Items of type 6
 * also get dictionary entries from SLOWNIK: either the whole category or the single matching
 * entry, depending on mode.
 */
package pl.sellero.sfa.system;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;

public class VacationRequestFormBuilderTask extends AsyncTask<Void, Void, Void>{
	
	/**
	 * Picks how a type-6 item is filled: editable loads every entry of the category named by the
	 * value, non-editable loads only the entry whose id equals the value.
	 */
	public static final int MODE_EDITABLE = 0;
	public static final int MODE_NONEDITABLE = 1;
	
	private SimpleFormBuilderTaskListener listener;
	private int formId;
	private int mode;
	private Context ctx;
		
	/**
	 * Filled during doInBackground and passed as-is to the listener once the background work
	 * finishes.
	 */
	private Vector<SimpleFormItem> formItems;
	
	public VacationRequestFormBuilderTask(int formId, int mode, SimpleFormBuilderTaskListener listener, Context ctx){
		this.formId = formId;
		this.mode = mode;
		this.listener = listener;
		this.ctx = ctx;
		formItems =  new Vector<SimpleFormItem>();
	}
	
	protected Void doInBackground(Void... arg0) {
		buildPreviewForm();
		return null;
	}

	protected void onPostExecute(Void result) {
		listener.formReady(formItems);
	}

	private void buildPreviewForm(){
		String query = "select URW_DATA_UTW, URW_SLO_TYP, URW_DATA_OD, URW_DATA_DO, URW_SLO_STATUS, URW_UWAGI from URLOP_WNIOSEK where URW_ID = " + formId;			
		SQLiteDatabase ldb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor form = ldb.rawQuery(query, null);
		// When no row matches formId, nothing is added and the listener receives an empty list.
		if(form.getCount() > 0){			
			form.moveToFirst();
			
			// Keeps the first 19 characters of the stored timestamp (date plus time to seconds),
			// so the column must hold at least that many characters.
			addFormItem("",  ctx.getString(R.string.vacation_request_label_creation_time), 4, false, false, true, form.getString(0).substring(0, 19), 1);
			addFormItem("",  ctx.getString(R.string.vacation_request_label_vacation_type), 6, false, false, true, form.getString(1), 2);
			// The first 10 characters keep only the date part of the begin and end columns.
			addFormItem("",  ctx.getString(R.string.vacation_request_label_vacation_begin), 4, false, false, true, form.getString(2).substring(0, 10), 3);
			addFormItem("",  ctx.getString(R.string.vacation_request_label_vacation_end), 4, false, false, true, form.getString(3).substring(0, 10), 4);
			addFormItem("",  ctx.getString(R.string.vacation_request_label_form_status), 6, false, false, true, form.getString(4), 5);
			addFormItem("",  ctx.getString(R.string.vacation_request_label_notice), 15, false, false, true, form.getString(5), 6);
		}
		form.close();
	}

	private void addFormItem(String fieldName, String label, int type, boolean editable, boolean mandatory, boolean visible, String value, int fieldNum){
		SimpleFormItem item = new SimpleFormItem();
		item.setLabel(label);
		item.setEditable(editable);
		item.setMandatory(mandatory);
		item.setType(type);
		item.setVisible(visible);
		item.setTableName("URLOP_WNIOSEK");
		item.setFieldName(fieldName);
		item.setFieldNum(fieldNum);
		
		// An empty string means no dictionary lookup is needed; it stays empty for non-type-6
		// items and for a mode other than the two constants.
		String sloValuesQuery = "";
		//SLO fields 
		if(item.getType() == 6){
			if(mode == MODE_EDITABLE){
				sloValuesQuery = "select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = " + value + " order by SLO_SORT"; 
			}else if(mode == MODE_NONEDITABLE){
				sloValuesQuery = "select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID = " + value;
			}
		}else{
			item.setValue(value);			
		}
		
		// If the lookup returns no rows, a type-6 item is added with neither a value nor a
		// dictionary list.
		if(!sloValuesQuery.equals("")){
			SQLiteDatabase ldb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();					
			Cursor sloValues = ldb.rawQuery(sloValuesQuery, null);
			if(sloValues.moveToFirst()){
				Vector<String[]> values = new Vector<String[]>();			
				while(!sloValues.isAfterLast()) {
					// Each pair holds the dictionary id first and its display name second.
					values.add(new String[] { sloValues.getString(0), sloValues.getString(1) });
					sloValues.moveToNext();
				}						
				item.setSloValues(values);
				item.setValue(value);
			}
			sloValues.close();
		}
		
		formItems.add(item);
	}
	
}
