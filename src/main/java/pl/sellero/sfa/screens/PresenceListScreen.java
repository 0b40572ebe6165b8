/*
 * Shows the reps whose REP_ID_SZEF is the REP matched through X_REP to the current user's rep id,
 * with their presence or absence for today, and writes the user's choices to AUDYT_DZIEN. onCreate
 * loads the dictionary options and binds an empty adapter. The first onStart runs GetDataTask,
 * which builds rows off the main thread and hands them to the adapter in onPostExecute. On back,
 * if the adapter reports user edits, a dialog leads to saveData. saveData validates the rows, then
 * updates or inserts one AUDYT_DZIEN row per rep.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.PresenceListAdapter;
import pl.sellero.sfa.adapters.row.PresenceReasonRowItem;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.DialogFactory;

public class PresenceListScreen extends BaseActivity {
	
	private ListView listView;
	private PresenceListAdapter adapter;
	/**
	 * Replaced as a whole by GetDataTask.onPostExecute; saveData and checkAbsenceReasons iterate
	 * whichever list was set last.
	 */
	private List<PresenceReasonRowItem> itemList;
	/**
	 * onStart runs every time the activity becomes visible, so the load is limited to the first
	 * start; a later reload would overwrite itemList and the user's unsaved choices.
	 */
	private boolean isFirstStart = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presence_list_layout);
		
		ActionBar bar = getSupportActionBar();
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setIcon(R.drawable.ic_launcher);
		bar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.presence_reason_list_label));
		
		listView = (ListView) findViewById(R.id.precense_listview);
		// Read on the main thread before the adapter exists, because the adapter needs the options
		// at construction.
		List<String[]> spinnerValues = loadSpinnerValue();
		itemList = new ArrayList<PresenceReasonRowItem>();
		adapter = new PresenceListAdapter(this, itemList, spinnerValues);
		listView.setAdapter(adapter);
	}
	
	private List<String[]> loadSpinnerValue(){
		List<String[]> values = new ArrayList<String[]>();
		
		// The "0" entry is the placeholder that checkAbsenceReasons treats as no reason chosen for
		// an absent rep.
		values.add(new String[]{"0", "--brak--"});
		
		String sql = "select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = 366";
		
		Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);
		while(cur.moveToNext()){
			values.add(new String[]{cur.getString(0), cur.getString(1)});
		}
		cur.close();
		
		return values;
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		if(isFirstStart){
			isFirstStart = false;
			new GetDataTask().execute();
		}
	}

	@Override
	public void onBackPressed(){
		// With no edits the screen closes without asking; nothing is written in that case.
		if(adapter.getDataChangedByUser()){
			showSaveQuestionDialog();
		}
		else{
			finish();
		}
	}
	
	private void showSaveQuestionDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Captured because inside the anonymous listener, this refers to the listener, not the
		// activity.
		final Activity thisAct = this;
		
		builder.setMessage(R.string.message_data_changed)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// If validation fails, saveData shows an alert and does not finish, so the user
				// stays on the list to pick a reason.
				saveData();
			}
		}).setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				thisAct.finish();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Stops at the first absent row whose reason is still "0" and puts that rep's name in place of
	 * [NAME] in the alert; an empty list passes.
	 */
	private boolean checkAbsenceReasons(){
		boolean check = true;
		String repName = "";
		
		for(PresenceReasonRowItem item : itemList){
			if(!item.isPresent && item.reason.equals("0")){
				check = false;
				repName = item.name;
				break;
			}
		}
		
		if(!check){
			DialogFactory.getAlertDialog(this, getString(R.string.no_reason_for_rep_absence_msg).replace("[NAME]", repName)).show();
		}
		
		return check;
	}
	
	private void saveData(){
		
		if(checkAbsenceReasons()){
		
			setResult(RESULT_OK);
			// Every row is written, changed or not: rows loaded with today's AUDYT_DZIEN id are
			// updated, the rest get a new row.
			for(PresenceReasonRowItem item : itemList){
				if(item.dayId != 0){
					updateAbsenceDay(item);
				}
				else{
					saveAbsenceDay(item);
				}
			}
			
			setResult(RESULT_OK);
			
			finish();
		}
	}
	
	private void saveAbsenceDay(PresenceReasonRowItem item){
		// periodId is set only by GetDataTask when an earlier absence period covering today
		// exists; that period is cut to end yesterday so the new row starts today without overlap.
		if(item.periodId != 0){
			updatePreviousPeriod(item.periodId);
		}
		
		GregorianCalendar gc = new GregorianCalendar();
        // Start time is stored with milliseconds, in the form HH:mm:ss.SSS.
        SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm:ss.SSS");
        String hour = sdfHour.format(gc.getTime());

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdfDate.format(new Date());

        //adding new entry to AUDYT_DZIEN table
        ContentValues initialValues = new ContentValues();
        // The author is the logged-in rep, while ADZ_ID_REP is the rep in the row; GetDataTask
        // filters on both.
        initialValues.put("ADZ_ID_AUTOR", SFARuntime.getInstance().getSfaPersistence().getRepId(false));
        initialValues.put("ADZ_ID_REP", item.repId);
        initialValues.put("ADZ_DATA_OD", date);
        initialValues.put("ADZ_DATA", date);
        // ADZ_ENUM_TYP 1 and ADZ_DATA equal to ADZ_DATA_OD are the conditions GetDataTask's join
        // uses, so this row is found as today's row on the next load.
        initialValues.put("ADZ_ENUM_TYP", 1);
        initialValues.put("ADZ_POCZATEK", hour);
        initialValues.put("ADZ_KONIEC", "00:00:00");
        initialValues.put("ADZ_KONIEC_AUTO", "1900-01-01 00:00:00");
        
        initialValues.put("ADZ_NUM1", 0);
        initialValues.put("ADZ_NUM2", 0);
        initialValues.put("ADZ_KONIEC_AUTO", "1900-01-01 00:00:00");
        
        if (item.isPresent) {
            // Both values come from the registry under these keys, with the numbers passed as the
            // second argument.
            int presenceSLO_ID = SysRegistryUtils.getInstance().getRegistryValue("audit_day_presence_default_type_id", 158);
            int presenceQuantity = SysRegistryUtils.getInstance().getRegistryValue("audit_day_presence_default_quantity_id", 173);
            
            initialValues.put("ADZ_OBECNOSC", 1);
            initialValues.put("ADZ_ILOSC", presenceQuantity);
            initialValues.put("ADZ_SLO_TYP", presenceSLO_ID);
            initialValues.put("ADZ_DATA_DO", date);
        } else {
            initialValues.put("ADZ_OBECNOSC", 0);
            initialValues.put("ADZ_SLO_TYP", item.reason);
            initialValues.put("ADZ_ILOSC", 0);
            // An absent row runs to the end date chosen in the row, while a present row both
            // starts and ends today.
            initialValues.put("ADZ_DATA_DO", item.getAbsenceEndString());
        }       
        
        DatabaseUtils.getInstance().saveToTableWithRange("161", "AUDYT_DZIEN", initialValues, "ADZ_ID");
        
        // finish() only requests closing; saveData's loop keeps going and writes the remaining
        // rows.
        finish();
	}
	
	/**
	 * Closes an absence period by setting its end date to yesterday; Calendar.add rolls across
	 * months, so on the 1st of a month the end becomes the last day of the previous month.
	 */
	private void updatePreviousPeriod(int id){
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		ContentValues cv = new ContentValues();
		cv.put("ADZ_DATA_DO", sdf.format(c.getTime()));
		
	    SFARuntime.getInstance().getSfaDb().getWritableDatabase()
	    		.update("AUDYT_DZIEN", cv, "ADZ_ID = ?", new String[]{id + ""});
		
	    // The updated id is passed to updateDataForUpload, as after every direct update on this
	    // screen.
	    DatabaseUtils.getInstance().updateDataForUpload(id, "AUDYT_DZIEN", "ADZ_ID");	
	}
	
	/**
	 * Only presence, type, quantity and end date are changed; author, rep and start fields of
	 * today's row stay as stored.
	 */
	private void updateAbsenceDay(PresenceReasonRowItem item) {
        ContentValues initialValuesWF = new ContentValues();

        if (item.isPresent) {
            initialValuesWF.put("ADZ_OBECNOSC", 1);
            
            int presenceSLO_ID = SysRegistryUtils.getInstance().getRegistryValue("audit_day_presence_default_type_id", 158);
            int presenceQuantity = SysRegistryUtils.getInstance().getRegistryValue("audit_day_presence_default_quantity_id", 173);
            
            initialValuesWF.put("ADZ_ILOSC", presenceQuantity);
            initialValuesWF.put("ADZ_SLO_TYP", presenceSLO_ID);
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            String date = sdfDate.format(new Date());
            initialValuesWF.put("ADZ_DATA_DO", date);
                       
        } else {
            initialValuesWF.put("ADZ_OBECNOSC", 0);
            initialValuesWF.put("ADZ_SLO_TYP", item.reason);
            initialValuesWF.put("ADZ_ILOSC", 0);
            
            initialValuesWF.put("ADZ_DATA_DO", item.getAbsenceEndString());
        }

        SFARuntime.getInstance().getSfaDb().getWritableDatabase()
        		.update("AUDYT_DZIEN", initialValuesWF, "ADZ_ID = ?", new String[]{item.dayId + ""});       
        
        DatabaseUtils.getInstance().updateDataForUpload(item.dayId, "AUDYT_DZIEN", "ADZ_ID");
        
        finish();
    }
	
	/**
	 * doInBackground fills only tempItemList; itemList and the adapter are touched in
	 * onPostExecute, on the main thread.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void>{
		
		private List<PresenceReasonRowItem> tempItemList;

		@Override
		protected Void doInBackground(Void... params) {
			tempItemList = new ArrayList<PresenceReasonRowItem>();
			PresenceReasonRowItem item;
			
			// Bound twice: once as the author filter of the join and once as r1.REP_ID.
			String actRepId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

			// The left join keeps reps that have no row for today, with null ADZ columns; today's
			// date is inlined as text while the ids are bound.
			String query = "SELECT r3.REP_ID, r3.REP_NAZWISKO, r3.REP_IMIE, r3.REP_SLO_RODZAJ, ADZ_OBECNOSC, ADZ_SLO_TYP, ADZ_ID, ADZ_DATA_DO "
					+ "FROM X_REP xr, REP r1, REP r2, REP r3 "
					+ "left join AUDYT_DZIEN on ADZ_ID_REP = r3.REP_ID AND ADZ_ID_AUTOR = ? AND ADZ_DATA = '" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "' " 
					+ " AND ADZ_ENUM_TYP = 1"
                    + " AND ADZ_DATA = ADZ_DATA_OD "
                    + "WHERE xr.XR_ID_REP = r1.REP_ID AND xr.XR_NR_UIO = 207 AND r1.REP_ID = ? AND xr.XR_TXT = r2.REP_LOGIN AND r3.REP_ID_SZEF = r2.REP_ID AND r3.REP_WOLNE4 = 'A' "
                    + "order by r3.REP_NAZWISKO, r3.REP_IMIE, r3.REP_ID";
			
			Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery(query, new String[]{actRepId, actRepId});
			
			String buffor = "";
	
			String[] hiddenRepsPositions = null;
			// A comma-separated list of REP_SLO_RODZAJ values to hide, for example "3, 7" gives
			// "3" and " 7", which are trimmed to 3 and 7.
			String hiddenRepsPositionsStr = SysRegistryUtils.getInstance().getStringRegistryValue("employees_list_hide_positions", "");
	        
			if (hiddenRepsPositionsStr.indexOf(",") > -1) {
	            hiddenRepsPositions = hiddenRepsPositionsStr.split(",");
	        } else {
	            hiddenRepsPositions = new String[] {hiddenRepsPositionsStr};
	        }
			
			while(cur.moveToNext()){
				//adding records to list only when are not hidden 
				boolean add = true;
				for (String position : hiddenRepsPositions) {
                    try {
                        // Entries that do not parse as integers, including the single "" from an
                        // empty setting, are skipped by the catch, so they hide nobody.
                        if (Integer.parseInt(position.trim()) == cur.getInt(3)) {
                            add = false;
                            break;
                        }
                    } catch (Exception ex) {
                    }
                }
				
				if(add){
					item = new PresenceReasonRowItem();
					buffor = cur.getString(1) + " " + cur.getString(2); 
					item.name = buffor;
					item.repId = cur.getInt(0);
					
					// A null ADZ_OBECNOSC means no row for today, so the item keeps its default
					// values and dayId stays 0.
					if(!cur.isNull(4)){
						item.isPresent = cur.getInt(4) == 1 ? true : false;
						item.reason = cur.getString(5);
						item.dayId = cur.getInt(6);						
						item.setAbsenceDateFromString(cur.getString(7));
					}
					tempItemList.add(item);
				}
			}
			cur.close();
			
			// Rows without today's row are checked for an absence period by this author and rep
			// that spans today; the first match fills reason, end date and periodId, so saving
			// later closes that period.
			for(PresenceReasonRowItem i : tempItemList){
	            if (i.dayId != 0) {

	            } else {
	            	String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	            	String actRepValue = SFARuntime.getInstance().getSfaPersistence().getRepId(false);
	            	
	            	// Dates are compared as yyyy-MM-dd strings, which order the same way as the
	            	// dates themselves.
	            	cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select ADZ_SLO_TYP, ADZ_DATA_DO, ADZ_ID from AUDYT_DZIEN where ADZ_ID != ? and ADZ_DATA_OD <= ? and ADZ_DATA_DO >= ? and ADZ_ID_AUTOR = ? and ADZ_ID_REP = ? and ADZ_OBECNOSC = 0",
	                        new String[]{i.dayId + "", date, date, actRepValue, i.repId + ""});
	                
	                if (cur.moveToFirst()) {
	                    i.reason = cur.getString(0);
	                    i.setAbsenceDateFromString(cur.getString(1));
	                    i.periodId = cur.getInt(2);
	                }
	                
	                cur.close();
	            }
	        }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			itemList = tempItemList;
			adapter.setData(itemList);
			adapter.notifyDataSetChanged();
		}
	}
}
