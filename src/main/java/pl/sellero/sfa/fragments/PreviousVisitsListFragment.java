/*
 * Lists a customer's earlier visits and opens a detail screen for the tapped row; in rep mode it
 * lists earlier work days that carry a form. On its first start DateLoadTask shows a progress
 * dialog and runs the SQL query for the chosen mode on a background thread. It fills the adapter
 * with display strings and fills visitIdList with one key per row, in the same order. A tap uses
 * that key: rep mode opens the form history, merch mode looks up that day's visits and lets the
 * user pick a supplier, and the default mode opens the visit directly.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.PreviousVisitScreen;
import pl.sellero.sfa.screens.RepFormHistoryScreen;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class PreviousVisitsListFragment extends Fragment implements OnItemClickListener {
	private static final String TAG = "PreviousVisitsListFragment";

	/**
	 * Parallel to the adapter rows: index i holds the key for row i, so both lists must always be
	 * filled together.
	 */
	private List<String> visitIdList;
	private ListView listView;
	private ArrayAdapter<String> adapter;
	private Activity parentActivity;
	private ProgressDialog progressDialog;
	
	private String customerId;
	private boolean showVisitByMerch;
	private boolean showVisitByRep;
	private boolean showWithCurrentDay;
	
	private boolean tabCreated = false;
	private boolean showRecentVisit;
	
	/**
	 * Blocks repeated taps from starting a second detail screen; it is cleared again in onStop.
	 */
	private boolean isVisitScreenStarting = false;
	
	private View fragmentView = null;
	
	/**
	 * Makes the list load only once per fragment instance; later starts do not reload it.
	 */
	private boolean firstStart = true;
	
	public final static String VISIT_HISTORY_BY_MERCH = "by_merch";
	public final static String VISIT_HISTORY_BY_REP = "previous_visit_list_fragment_by_rep";
	public final static String SHOW_WITH_CURRENT_DAY = "show_with_current_day";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments must be set with a "customer_id" entry. The three mode flags default to false,
		// which selects the plain per-visit list.
		customerId = getArguments().getString("customer_id");
		showVisitByMerch = getArguments().getBoolean(VISIT_HISTORY_BY_MERCH, false);
		showVisitByRep = getArguments().getBoolean(VISIT_HISTORY_BY_REP, false);
		showWithCurrentDay = getArguments().getBoolean(SHOW_WITH_CURRENT_DAY, false);
	}

	@Override
	public void onStart(){
		super.onStart();
		
		if(firstStart){
			firstStart = false;
			new DateLoadTask().execute();
		} else {
			// On a return to the fragment the cached rows stay as they are and only the scheduled
			// synchronisation is checked.
			SynchronizationSchedule.checkScheduledSync(parentActivity);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view and its adapter are cached, so a recreated view keeps the rows already
		// loaded. This relies on onAttach having set parentActivity before this call.
		if(fragmentView == null){
			View fragment = inflater.inflate(R.layout.messages_list, container, false);
	
			listView = (ListView) fragment.findViewById(R.id.messagesListView);
	
			adapter = new ArrayAdapter<String>(parentActivity, R.layout.visit_previous_list_row,
					R.id.visitPrevDayTextView);
			listView.setAdapter(adapter);
	
			listView.setOnItemClickListener(this);
			
			fragmentView = fragment;
		}

		return fragmentView;
	}

	@Override
	public void onAttach(Activity parent) {
		super.onAttach(parent);

		this.parentActivity = parent;
		
		// Registers with the customer card so that it can call showVisitOnTabChanged on this
		// fragment.
		if (this.parentActivity instanceof CustomerCardScreen){
			((CustomerCardScreen) this.parentActivity).setPreviousVisitsListFragment(this);
		}
	}

	@Override 
	public void onStop() {
		super.onStop();

		isVisitScreenStarting = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes the progress dialog if the screen goes away while a load is still running.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}
	
	public void onBackPressed(){
		parentActivity.onBackPressed();
	}

	/**
	 * Runs on the background thread. For each row it appends the display text to dataList and the
	 * matching key to visitIdList, so visitIdList must already hold a fresh list.
	 */
	protected void dataLoadingCode(List<String> dataList) {

		String answer;
		
		// Only entries dated before this day are listed; when the current day is included the limit moves to tomorrow
		Calendar today = Calendar.getInstance();
		if (showWithCurrentDay)
			today.add(Calendar.DATE, 1);
		Date tomorrow = today.getTime();
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
		String tomorrowStr = format1.format(tomorrow);

		SysRegistryUtils registry = SysRegistryUtils.getInstance();
		String skippedEmployeeTypes = registry
				.getStringRegistryValue("visit_history_skip_employees_positions", "");

		// The registry text is placed verbatim inside the NOT IN (...) clauses below, so it has to
		// be a valid SQL value list.
		String skipEmpCondition = skippedEmployeeTypes;
		
		String selectedRepId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
		String zeroRepId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);
		
		Cursor cursor = null;
		// Rep mode lists work days that have a form with PIF_ENUM_REF = 1 for either of the two
		// rep ids. Grouping by DZP_ID gives one row per day, and DZP_ID is the key passed to the
		// form history screen.
		if (showVisitByRep) {
			String query =
					"select DZP_ID, DZP_DATA, date(DZP_DATA) as d, REP_IMIE, REP_NAZWISKO "
						+ "FROM DZIENPRACY "
						+ "join PRODINFO_FORM on PIF_ID_REF = DZP_ID "
						+ "join REP on DZP_ID_REP = REP_ID "
						+ "where PIF_ENUM_REF = 1 "
						+ "and d < ? "
						+ "and REP_ID in (?, ?)"
						+ "group by DZP_ID order by DZP_DATA desc";
			
			cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query,
					new String[] { tomorrowStr, zeroRepId, selectedRepId});
			
			while (cursor.moveToNext()) {
				answer = cursor.getString(cursor.getColumnIndex("DZP_DATA"));
				answer = answer + " " + cursor.getString(cursor.getColumnIndex("REP_IMIE")) + " "
						+ cursor.getString(cursor.getColumnIndex("REP_NAZWISKO"));
				dataList.add(answer);
				visitIdList.add(cursor.getString(cursor.getColumnIndex("DZP_ID")));
			}
			cursor.close();
			
		} else if (showVisitByMerch) {
			// Merch mode gives one row per day and rep, leaving out reps whose kind is in the skip
			// list. The newest day comes first.
			String query = "select WIZ_DZIEN, date(WIZ_DZIEN) as d, WIZ_GODZ, REP_IMIE, REP_NAZWISKO"
					+ " from WIZYTA left join REP on WIZ_ID_REP = REP_ID where WIZ_ID_KLIENT = ?"
					+ " and d < ? and REP_SLO_RODZAJ NOT IN (" + skipEmpCondition
					+ ") group by WIZ_DZIEN, WIZ_ID_REP order by WIZ_DZIEN desc";
			cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query,
					new String[] { customerId, tomorrowStr });
			while (cursor.moveToNext()) {
				answer = cursor.getString(cursor.getColumnIndex("WIZ_DZIEN"));
				answer = answer + " " + cursor.getString(cursor.getColumnIndex("REP_IMIE")) + " "
						+ cursor.getString(cursor.getColumnIndex("REP_NAZWISKO"));
				dataList.add(answer);

				// The visit day serves as the key for this mode
				visitIdList.add(cursor.getString(cursor.getColumnIndex("WIZ_DZIEN")));
			}
			cursor.close();
		} else {
			// The default mode groups by day, hour and rep, so every visit time gets its own row,
			// and WIZ_ID is the key.
			String query = "select WIZ_ID,WIZ_DZIEN, date(WIZ_DZIEN) as d, WIZ_GODZ, REP_IMIE, REP_NAZWISKO"
					+ " from WIZYTA left join REP on WIZ_ID_REP = REP_ID where WIZ_ID_KLIENT = ?"
					+ " and d < ? and REP_SLO_RODZAJ NOT IN (" + skipEmpCondition
					+ ") group by WIZ_DZIEN, WIZ_GODZ, WIZ_ID_REP order by WIZ_DZIEN desc";
			cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query,
					new String[] { customerId, tomorrowStr });
			while (cursor.moveToNext()) {
				answer =  cursor.getString(cursor.getColumnIndex("WIZ_DZIEN"));
				String hourOpt = cursor.getString(cursor.getColumnIndex("WIZ_GODZ"));
				// Only an hour longer than five characters is cut to its first five characters,
				// for example "08:30:00" becomes "08:30". A null or shorter value adds no hour to
				// the row.
				if (hourOpt != null && hourOpt.length() > 5) {
					hourOpt = hourOpt.trim();
					hourOpt = hourOpt.substring(0, 5);
					answer += " " + hourOpt;
				}

				answer = answer + " " + cursor.getString(cursor.getColumnIndex("REP_IMIE")) + " "
						+ cursor.getString(cursor.getColumnIndex("REP_NAZWISKO"));
				dataList.add(answer);

				visitIdList.add(cursor.getString(cursor.getColumnIndex("WIZ_ID")));
			}
			cursor.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		if(isVisitScreenStarting){
			return;
		}
		
		// The position indexes visitIdList directly, because it holds one key per adapter row in
		// row order.
		String visitId = visitIdList.get(position);
		
		Bpower2Logs.Companion.i(TAG, "visitId:" + visitId);
		if(showVisitByRep){
			showPreviousFormsByRep(visitId);
		} else if (showVisitByMerch){
			// In this mode the key is a day. The query collects every visit to this customer on
			// that day as pairs of [WIZ_ID, supplier name], sorted by supplier name.
			Vector<String[]> merchantNames = new Vector<String[]>();
			SysRegistryUtils registry = SysRegistryUtils.getInstance();
			String skippedEmployeeTypes = registry
					.getStringRegistryValue("visit_history_skip_employees_positions", "");

			String skipEmpCondition = skippedEmployeeTypes;
						
			String query2 = "select WIZ_ID, DST_NAZWA, date(WIZ_DZIEN) as d from WIZYTA"
					+ " left join DOSTAWCA on WIZ_NUM1 = DST_ID"
					+ " left join REP on WIZ_ID_REP = REP_ID"
					+ " where d = ? AND WIZ_ID_KLIENT = ?"
					+ " and REP_SLO_RODZAJ NOT IN ("
					+ skipEmpCondition
					+ ") group by WIZ_DZIEN, WIZ_GODZ, WIZ_ID_REP order by DST_NAZWA";

			Cursor cursor2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query2,
					new String[] { visitId, customerId });
			while (cursor2.moveToNext()) {
				merchantNames.add(new String[] {cursor2.getString(cursor2.getColumnIndex("WIZ_ID")),
					cursor2.getString(cursor2.getColumnIndex("DST_NAZWA"))});
			}
			cursor2.close();
			
			showMerchantSelectDialog(merchantNames);
		} else {
			showPreviousVisitScreen(visitId, null);
		}
	}
	
	/**
	 * merchantName is null unless a supplier was chosen from the merch dialog. In rep mode this
	 * method does nothing, so auto-show cannot open a visit screen there.
	 */
	private void showPreviousVisitScreen(String visitId, String merchantName){
		if(showVisitByRep){
			return;
		}
		
		isVisitScreenStarting = true;
		Intent screen = new Intent(parentActivity, PreviousVisitScreen.class);
		screen.putExtra("visit_prev_customer_id", customerId);
		screen.putExtra("visit_prev_visit_id", visitId);
		screen.putExtra("visit_prev_merchant_name", merchantName);
		startActivity(screen);
	}
	
	private void showPreviousFormsByRep(String workDayId){
		isVisitScreenStarting = true;
		
		Intent screen = new Intent(parentActivity, RepFormHistoryScreen.class);
		screen.putExtra("rep_form_history_screen_work_day_id", workDayId);
		startActivity(screen);
	}
	
	/**
	 * With no entries it only shows a toast, with exactly one entry it opens that visit at once,
	 * and with more entries it lets the user choose.
	 */
	private void showMerchantSelectDialog(final Vector<String[]> merchantsArray){
		if(merchantsArray == null || merchantsArray.size() <= 0){
			Toast.makeText(parentActivity, R.string.pricelist_not_available_message, Toast.LENGTH_LONG).show();
			return;
		}
		
		if(merchantsArray.size() > 1){
			CharSequence[] dialogArray  = new CharSequence[merchantsArray.size()];
			for(int i = 0; i < merchantsArray.size(); i++){
				dialogArray[i] = merchantsArray.get(i)[1];
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			// A checked item of -1 means no item is preselected, and a tap on an item both closes
			// the dialog and opens that visit.
			builder.setSingleChoiceItems(dialogArray, -1, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showPreviousVisitScreen(merchantsArray.get(which)[0], merchantsArray.get(which)[1]);
				}				
			});
			
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}else {
			showPreviousVisitScreen(merchantsArray.get(0)[0], merchantsArray.get(0)[1]);
		}
	}
	
	/**
	 * When the registry flag is 1, the first key is opened, which is the newest because every
	 * query sorts descending. This happens only once per fragment instance, and onPostExecute
	 * calls it only when the list has rows.
	 */
	public void showVisit(){
		if(!tabCreated && SysRegistryUtils.getInstance().getRegistryValue("visit_tab_visit_history_auto_show_last", 0) == 1)
			showPreviousVisitScreen(visitIdList.get(0), null);
		tabCreated = true;
	}
	
	/**
	 * Opens the newest visit only while showRecentVisit is set, then clears that flag, so each
	 * setShowRecentVisit(true) causes at most one opening.
	 */
	public void showVisitOnTabChanged(){
		if(SysRegistryUtils.getInstance().getRegistryValue("visit_tab_visit_history_auto_show_last", 0) == 1){
			if(showRecentVisit)
				showPreviousVisitScreen(visitIdList.get(0), null);
			this.showRecentVisit = false;
		}
	}
	
	public void setShowRecentVisit(boolean showRecentVisit){
		this.showRecentVisit = showRecentVisit;
	}
	
	protected class DateLoadTask extends AsyncTask<Void, Void, Void> {

		List<String> dataList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before the query. The dialog is closed in onPostExecute or, if
			// the fragment is destroyed first, in onDestroy.
			progressDialog = ProgressDialog.show(parentActivity, "",	getString(R.string.message_please_wait), true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			dataList = new ArrayList<String>();
			// The key list is replaced here, on the worker thread, just before dataLoadingCode
			// fills it alongside dataList.
			visitIdList = new ArrayList<String>();
			dataLoadingCode(dataList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The screen was left during the load: its dialog went in onDestroy.
			if(!isAdded()){
				return;
			}
			Bpower2Logs.Companion.i(TAG, "dataList size " + dataList.size());			
			// Clearing first keeps rows from being duplicated when the adapter already holds
			// entries.
			adapter.clear();
			adapter.addAll(dataList);
			adapter.notifyDataSetChanged();

			progressDialog.dismiss();
			
			// Rep mode has its own text for an empty result. A non-empty result goes on to the
			// optional auto-show of the newest visit.
			String emptyMessage = showVisitByRep ? 
					getString(R.string.no_previous_task_msg) :
					getString(R.string.visit_list_previous_no_records_message);
			if(adapter.getCount() == 0){
				Toast.makeText(parentActivity, emptyMessage, Toast.LENGTH_SHORT)
					.show();
			}else {
				showVisit();
			}
		}

	}
}
