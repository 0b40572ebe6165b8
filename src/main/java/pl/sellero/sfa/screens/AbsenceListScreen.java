/*
 * Lists a rep's absence-related records (vacation requests, work-day records and locally stored
 * audit-day entries) in one list, and opens the matching detail screen when a row is tapped. Each
 * onStart reloads the list through LoadingDataTask, which gathers rows from getKosAbsence and two
 * database queries, sorts them and hands them to the shared adapter. An intent extra runs the same
 * activity in a delete mode. There it lists only local entries not dated before today, with row
 * checkboxes, and the confirm menu item deletes the checked rows and closes the screen. Menu
 * visibility depends on a registry flag and on whether such local entries exist.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.TrippleRowAdapter;
import pl.sellero.sfa.adapters.row.AbsenceRowItem;
import pl.sellero.sfa.adapters.row.TripleRowItem;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class AbsenceListScreen extends BaseActivity {

	/**
	 * Intent extra key. When true, the screen lists only local entries with checkboxes and
	 * inflates the delete menu instead of the normal one.
	 */
	public static final String DELETE_MODE = "absence_list_screen_delete_mode";
	
	List<AbsenceRowItem> data;
	TrippleRowAdapter adapter;
	/**
	 * deleteMode is read once in onCreate. showDeleteOption is recomputed on every onStart and
	 * only controls the delete item in onPrepareOptionsMenu.
	 */
	boolean deleteMode = false;
	boolean showDeleteOption = false;
	
	private ImageView subRepBar;

	/**
	 * Set on the first row tap and cleared only in onStop, so further taps are ignored until the
	 * screen leaves the foreground. This keeps a double tap from opening two detail screens.
	 */
	private boolean isAbsenceScreenStarting = false;
	
    private ListView listView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_list);
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.rep_absence_label));
		// ACTION BAR
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.rep_absence_label));
		
		// Read before the adapter is built, so the checkbox column can be switched on right after.
		deleteMode = getIntent().getBooleanExtra(AbsenceListScreen.DELETE_MODE, false);
		// FORM GRID VIEW
        listView = (ListView) findViewById(R.id.messagesListView);
        // DATA COLLECTIONS
        data = new ArrayList<AbsenceRowItem>();
        adapter = new TrippleRowAdapter(this, data);
        if (deleteMode) {
        	adapter.setShowRowCheckBox(true);
        }
        
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnListItemClickLr());
        // SUBTITLE BAR
		subRepBar = (ImageView) findViewById(R.id.sub_rep_bar);
	}

	@Override
	protected void onStart() {
		super.onStart();
		drawSubtitleBar();
		// The task loads the list asynchronously. showDeleteOption is computed separately on the
		// main thread with its own query, not from the task's results.
		new LoadingDataTask().execute();
		showDeleteOption = !(getKosAbsence(true).isEmpty());
	}

	@Override
	public void onStop() {
		super.onStop();
		isAbsenceScreenStarting = false;
	}

	private void drawSubtitleBar() {
		SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		if (deleteMode) {
			menuInflater.inflate(R.menu.absence_list_delete_menu, menu);
		}
		else {
			menuInflater.inflate(R.menu.absence_list_menu, menu);
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!deleteMode) {
			MenuItem deleteAbsenceItem = menu.findItem(R.id.delete_absence_item);
			// When the registry value is 0, neither add nor delete is offered. Otherwise add stays
			// visible and delete appears only when a local entry dated today or later exists.
			if (SysRegistryUtils.getInstance().getRegistryValue("audit_presence_list_current_day_editable", 0) == 0) {
				// hide both delete and add
				deleteAbsenceItem.setVisible(false);
				MenuItem addAbsenceItem = menu.findItem(R.id.add_new_absence);
				addAbsenceItem.setVisible(false);
			}
			else {
				deleteAbsenceItem.setVisible(showDeleteOption);
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add_new_absence) {
			// Day id 0 with editable true opens the absence form for a new entry.
			startAbsenceDayScreen(0, true);
			return true;
		}
		if (item.getItemId() == R.id.delete_absence_item) {
			startDeleteMode();
			return true;
		}
		if (item.getItemId() == R.id.confirm_absence_item_removal) {
			// Deleting then finishing returns to the instance that launched delete mode, whose
			// onStart reloads the list without the removed rows.
			deleteSelectedItems();
			finish();
		}
		return false;
	}
	
	private void deleteSelectedItems() {
		// In delete mode the adapter holds only local rows, whose itemId is ADZ_ID, so checked
		// rows (extraBoolean1) are removed from AUDYT_DZIEN by that key.
		for (TripleRowItem itm:adapter.getData()) {
			if (itm.extraBoolean1) {
				DatabaseUtils.getInstance().deleteFormTable(itm.itemId+"", "AUDYT_DZIEN", "ADZ_ID");
			}
		}
	}
	
	private void startDeleteMode() {
		// Opens a second instance of this screen in delete mode instead of switching this one in
		// place.
		Intent intent = new Intent(this, AbsenceListScreen.class);
		intent.putExtra(AbsenceListScreen.DELETE_MODE, true);
		startActivity(intent);
	}
	
	private void startPresenceScreen(int workdayId, boolean editable) {
		Intent intent = new Intent(this, PresenceFormScreen.class);
		intent.putExtra("workday_id", workdayId);
		// editable selects AUDIT_MODE, so the presence form can be changed; otherwise VIEW_MODE
		// opens it as a preview.
		if (editable) {
			// if form editable
			intent.putExtra("visit_mode", PresenceScreen.AUDIT_MODE);
		}
		else {
			// if form shown as preview only
			intent.putExtra("visit_mode", PresenceScreen.VIEW_MODE);
		}
		startActivity(intent);

	}

	private void startAbsenceDayScreen(int dayId, boolean editable) {
			Intent intent = new Intent(this, AbsenceEditFormScreen.class);
			intent.putExtra("absence_edit_form_screen_day_id", dayId);
			intent.putExtra("absence_edit_form_screen_is_editable", editable);
			startActivity(intent);
	}
	
	private void startVacationScreen(int formId) {
		Intent intent = new Intent(this, VacationRequestPreviewScreen.class);
		intent.putExtra("form_id", formId);
		startActivity(intent);
	}
	
	/**
	 * Builds a fresh item list on a worker thread and swaps it into the adapter on the main
	 * thread. absenceType marks each row's source: 1 vacation request, 2 work-day record, 3 local
	 * entry. The click handler routes on it.
	 */
	private class LoadingDataTask extends AsyncTask<Void, Void, Void> {

		List<AbsenceRowItem> itemsList;
		String absenceQuery = "select DZP_DATA, SLO_NAZWA, DZP_DATA_OD, DZP_DATA_DO, DZP_ID, DZP_OBECNOSC from DZIENPRACY join SLOWNIK on DZP_SLO_TYP = SLO_ID where DZP_ID_REP = ? order by DZP_DATA desc ";
		String vacationQuery = "select URW_DATA_UTW, s2.SLO_NAZWA, URW_DATA_OD, URW_DATA_DO, URW_ID, s1.SLO_NAZWA from URLOP_WNIOSEK join SLOWNIK s1 on URW_SLO_STATUS = s1.SLO_ID join SLOWNIK s2 on URW_SLO_TYP = s2.SLO_ID where URW_ID_AUTOR = ? order by URW_DATA_UTW desc";
		String kosVacationQuery = "select * from URLOP_WNIOSEK_DZIENNIK where UWD_ID_EDYTOR = ?";

		@Override
		protected Void doInBackground(Void... params) {
			// getting KOS data
			itemsList = getKosAbsence(deleteMode);
			if (deleteMode) return null;// in delete mode only KOS data is listed
			String receiverId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			/*  VACATIONS */
			Cursor kursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(vacationQuery, new String[]{receiverId});
			while (kursor.moveToNext()) {
				AbsenceRowItem itm = new AbsenceRowItem();
				// prepare dates format
				itm.firstRow = kursor.getString(2).substring(0, 10) + " - " + kursor.getString(3).substring(0, 10);
				itm.secondRow = kursor.getString(1) + " (" + kursor.getString(5) + ")";
				// item ID
				itm.itemId = kursor.getInt(4);
				// vacation request
				itm.absenceType = 1;
				// A date that fails to parse leaves absenceDate and dateStart unset, but the row
				// is still added.
				try {
					itm.absenceDate = sdf.parse(kursor.getString(0));
					itm.dateStart = new SimpleDateFormat("yyyy-MM-dd").parse(kursor.getString(2));
				}
				catch (Exception e) {}
				itemsList.add(itm);
			}
			kursor.close();
			/*  ABSENCE */
			Cursor kursor2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(absenceQuery, new String[]{receiverId});
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
			while (kursor2.moveToNext()) {
				AbsenceRowItem itm = new AbsenceRowItem();
				itm.isPresent = kursor2.getInt(5) == 1;
				// A presence record covers one day, so only its start date is shown. Absences show
				// the start-to-end range.
				if (itm.isPresent) {
					itm.firstRow = kursor2.getString(2).substring(0, 10);
				}
				else {
					itm.firstRow = kursor2.getString(2).substring(0, 10) + " - " + kursor2.getString(3).substring(0, 10);
				}
				itm.secondRow = kursor2.getString(1);
				itm.itemId = kursor2.getInt(4);
				// work day record
				itm.absenceType = 2;
				itm.isPresent = kursor2.getInt(5) == 1;
				try {
					itm.absenceDate = sdf2.parse(kursor2.getString(0));
					itm.dateStart = sdf2.parse(kursor2.getString(2));
				}
				catch (Exception e) {}
				itemsList.add(itm);
				
			}
			kursor2.close();
			// Merges the three sources into one order defined by AbsenceRowItem's compareTo. The
			// queries' own ordering only matters within that comparison.
			Collections.sort(itemsList);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter.setData(itemsList);
			adapter.notifyDataSetChanged();
		}
		
	}

	private class OnListItemClickLr implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// In delete mode a tap only toggles the row's checkbox; no screen is opened.
			if (deleteMode) {
				adapter.checkBox(position);
				adapter.notifyDataSetChanged();
			}
			else {
				if (!isAbsenceScreenStarting) {
					isAbsenceScreenStarting = true;
					AbsenceRowItem itm = (AbsenceRowItem) adapter.getItem(position);
					// Type 1 opens the vacation preview. Other rows go to the absence form when
					// not present, or to the presence form when present. Only local rows (type 3)
					// can be editable.
					if (itm.absenceType == 1) {
						startVacationScreen(itm.itemId);
					}
					else {
						if (!itm.isPresent) {
							// if it is not absence for ONE day only (absence = a range of days off)
							boolean isLocalForm;
							if (itm.absenceType != 3) {
								isLocalForm = false;
							}
							else {
								// if it is a local ABSENCE item
								Calendar cal = Calendar.getInstance();
								cal.set(Calendar.HOUR_OF_DAY, 0);
								cal.set(Calendar.MINUTE, 0);
								cal.set(Calendar.SECOND, 0);
								cal.set(Calendar.MILLISECOND, 0);
								// get current date at 0:00:00.0000
								Date currentDate = cal.getTime();	
								// check if date in the past
								isLocalForm =  currentDate.after(itm.absenceDate) ? false:true;
							}
							startAbsenceDayScreen(itm.itemId, isLocalForm);
						}
						else {
							// if absence for one day only
							boolean isLocalForm;
							if (itm.absenceType != 3) {
								isLocalForm = false;
							}
							else {
								// if it is a local PRESENCE item
								isLocalForm = true;
							}
							startPresenceScreen(itm.itemId, isLocalForm);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Reads this author's AUDYT_DZIEN entries for the receiver with ADZ_ENUM_TYP 1, newest first,
	 * as type 3 rows. With futureOnly, rows whose ADZ_DATA is before today's midnight are skipped.
	 * A row whose dates fail to parse is kept, because the skip runs only after a successful
	 * parse. onStart calls it on the main thread and LoadingDataTask calls it on a worker.
	 */
	private List<AbsenceRowItem> getKosAbsence(boolean futureOnly) {
		List<AbsenceRowItem> results = new ArrayList<AbsenceRowItem>();
		String authorId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);
		String receiverId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// get current date at 0:00:00.0000
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date currentDate = cal.getTime();
		
		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select ADZ_DATA, SLO_NAZWA, ADZ_DATA_OD, ADZ_DATA_DO, ADZ_ID, ADZ_OBECNOSC from AUDYT_DZIEN join SLOWNIK on ADZ_SLO_TYP = SLO_ID where ADZ_ID_AUTOR = ? AND ADZ_ID_REP = ? AND ADZ_ENUM_TYP = 1 order by ADZ_DATA desc", new String[]{authorId, receiverId});
		while (cursor.moveToNext()) {
			AbsenceRowItem itm = new AbsenceRowItem();
			itm.isPresent = cursor.getInt(5) == 1;
			if (itm.isPresent) {
				itm.firstRow = cursor.getString(2).substring(0, 10);
			}
			else {
				itm.firstRow = cursor.getString(2).substring(0, 10) + " - " + cursor.getString(3).substring(0, 10);
			}
			try {
				itm.absenceDate = sdf.parse(cursor.getString(0));
				itm.dateStart = sdf.parse(cursor.getString(2));
				// Uses strict "after", so entries dated today still count as future.
				if (futureOnly && currentDate.after(itm.absenceDate)) {
					// if futureOnly flag set, past presence events are not returned 
					continue;
				}
			}
			catch (Exception e) {}
			itm.secondRow = cursor.getString(1);
			itm.itemId = cursor.getInt(4);
			// local (KOS) form
			itm.absenceType = 3;
			results.add(itm);
		}
		cursor.close();
		return results;
	}

}
