/*
 * Lists the forms recorded for one work day and opens a chosen one read-only. onCreate reads the
 * work day id from the intent and binds the adapter to a list the activity owns. Each onStart runs
 * GetFormsListTask, which queries two tables off the UI thread into its own list. onPostExecute
 * then moves that content into the shared list and notifies the adapter. onItemClick turns the
 * tapped item into extras for NewFormActivity, marking it as not editable and as coming from the
 * history screen.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.VisitPrevListAdapter;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.presentation.newform.NewFormFragment;

public class RepFormHistoryScreen extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra key whose value must be a string holding an integer, because onCreate parses it
	 * with Integer.parseInt and throws on a missing or non-numeric value.
	 */
	public final static String WORK_DAY_ID = "rep_form_history_screen_work_day_id";

	// UI
	private ListView listView;
	VisitPrevListAdapter adapter;

	// Data
	private int workDayId;
	/**
	 * Backing list shared with the adapter; it is modified only in onPostExecute on the UI thread,
	 * and onItemClick reads it by list position.
	 */
	private List<CustomerVisitItem> dataFormListElements;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rep_forms_list_layout);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		workDayId = Integer.parseInt(getIntent().getStringExtra(WORK_DAY_ID));
		// bind GUI components
		listView = (ListView) findViewById(R.id.forms_list_view);
		dataFormListElements = new ArrayList<CustomerVisitItem>();
		// The adapter wraps this same list instance. onPostExecute refills it on the UI thread
		// and notifies.
		adapter = new VisitPrevListAdapter(this, dataFormListElements);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning from a viewed form reloads the list; each start builds
		// a fresh task whose result replaces the whole list content.
		new GetFormsListTask().execute();
	}

	private class GetFormsListTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled only on the background thread and handed over in onPostExecute, so the adapter's
		 * list is not touched off the UI thread.
		 */
		private final List<CustomerVisitItem> loaded = new ArrayList<CustomerVisitItem>();

		@Override
		protected Void doInBackground(Void... arg) {
			// Result ids are paired with the PRODINFO_FORM rows by position, so the i-th row gets
			// the i-th id in getUfwIdList's descending order; e.g. with ids ["31","17"] and three
			// rows, rows 0 and 1 get 31 and 17 and row 2 gets none.
			ArrayList<String> listUfwIds = getUfwIdList();
			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("select * from PRODINFO_FORM left join UI_FORMULARZ on PIF_ID_FORM = UIF_ID where PIF_ID_REF = ? and PIF_ENUM_REF = 1",
									new String[] { String.valueOf(workDayId) });
			int i = 0;
			while (c.moveToNext()) {
				CustomerVisitItem item = new CustomerVisitItem(c.getInt(c.getColumnIndex("UIF_ID")),
						c.getString(c.getColumnIndex("UIF_NAZWA")),
						CustomerVisitItem.TYPE_NEW_FORM, 0);
					// The size check keeps rows beyond the number of result ids from throwing;
					// those rows keep no ufw id.
					if (listUfwIds.size() > i && listUfwIds.get(i) != null) {
						item.setUfwId(listUfwIds.get(i));
					}
				item.setDocumentId(workDayId);
				loaded.add(item);
				i++;
				}
				c.close();

			// The FS forms for the same work day get no ufw id and are appended after the
			// PRODINFO_FORM items, so they come last in the list.
			Cursor s = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("select * from UI_FS_WYNIK left join UI_FORMULARZ on FSW_ID_FORM = UIF_ID where FSW_ID_REF = ?",
					new String[] { String.valueOf(workDayId) });
			while (s.moveToNext()) {
				CustomerVisitItem item = new CustomerVisitItem(s.getInt(s.getColumnIndex("UIF_ID")),
						s.getString(s.getColumnIndex("UIF_NAZWA")),
						CustomerVisitItem.TYPE_FS_FORM, 0);
				item.setDocumentId(workDayId);
				loaded.add(item);
			}
			s.close();

			System.err.println("dataFormListElements size " + loaded.size());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing and refilling the same instance keeps the adapter bound to it; assigning a
			// new list to the field would leave the adapter showing the old one.
			dataFormListElements.clear();
			dataFormListElements.addAll(loaded);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the shared list directly, which holds because the adapter wraps that
		// same list.
		CustomerVisitItem item = dataFormListElements.get(position);
		Intent intent = new Intent(this, NewFormActivity.class);
		intent.putExtra("sfa_new_form_fragemnt_form_id", item.getId());
		intent.putExtra("sfa_new_form_fragemnt_visit_id", item.getDocumentId());
		intent.putExtra("no_edit_allowed", true);
		intent.putExtra("sfa_new_form_screen_form_name", item.getTitle());
		intent.putExtra("new_form_fragment_form_location_enum", 1);
		// May put null when the item had no paired result id.
		intent.putExtra("ufw_id", dataFormListElements.get(position).getUfwId());
		intent.putExtra("is_from_history_screen", true);
		// Only TYPE_FS_FORM items, the ones loaded from UI_FS_WYNIK, open in MODE_FS_FORM.
		if (item.getType() == CustomerVisitItem.TYPE_FS_FORM) {
			intent.putExtra("new_form_fragment_form_mode", NewFormFragment.MODE_FS_FORM);
		}
		startActivity(intent);
	}


	/**
	 * Returns the UFW_ID values for this work day sorted in descending string order, so ids of
	 * differing length compare character by character, e.g. "9" sorts before "12". doInBackground
	 * pairs them with form rows by position.
	 */
	private ArrayList<String> getUfwIdList() {
		ArrayList<String> result = new ArrayList<>();
		Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("SELECT UFW_ID FROM UI_FORM_WYNIK WHERE UFW_ID_REF = ? AND UFW_ENUM_REF = 1",
				new String[] {String.valueOf(workDayId)});
		while (c.moveToNext()) {
			result.add(c.getString(c.getColumnIndex("UFW_ID")));
		}
		c.close();
		Collections.sort(result, Collections.reverseOrder());
		return result;
	}
}
