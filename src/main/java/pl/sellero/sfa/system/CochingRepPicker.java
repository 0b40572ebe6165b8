/*
 * Lets the user pick a representative and opens a new coaching form for that person in the mode
 * given to the constructor. pickRepForCoaching offers two sources. The first loads the
 * subordinates of the rep whose id is stored in persistence, using LoadSubordinateListTask. The
 * second runs EmployeesLoader, which queries the REP table in the background. Both paths end in
 * showEmployeesListDialog on the UI thread. That method drops rows with hidden position codes,
 * shows a two-line list, and opens the coaching form with the tapped row's id.
 */
package pl.sellero.sfa.system;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.SimpleRowItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.screens.CoachingsList;

public class CochingRepPicker {

	private Context ctx;
	/**
	 * Passed through unchanged to CoachingsList.openNewCoachingForm once a rep is chosen.
	 */
	private int coachingMode;

	public CochingRepPicker(Context ctx, int mode) {
		this.ctx = ctx;
		this.coachingMode = mode;
	}

	public void pickRepForCoaching() {
		String[] items = new String[] { ctx.getString(R.string.choice_select_from_subordinate_label),
				ctx.getString(R.string.choice_select_from_all_workers_label) };

		// Checked index -1 means nothing is preselected; the chooser is dismissed before loading
		// starts, so the rep list appears later as a separate dialog.
		Builder b = new AlertDialog.Builder(ctx).setSingleChoiceItems(items, -1, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

					new LoadSubordinateListTask(new SubordinateLoadedListener()).execute(repId);
				} else if (which == 1) {
					new EmployeesLoader().execute();
				}

			}
		});

		AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * The list is filtered in place, and the same list backs both the adapter and the click
	 * handler, so positions stay aligned: with three rows and the middle one removed, which == 1
	 * maps to the original third row.
	 */
	private void showEmployeesListDialog(final List<SimpleRowItem> items) {
		filterRepListByStatus(items);
		String[] itemsT = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			itemsT[i] = items.get(i).text;
		}

		ArrayAdapter<SimpleRowItem> aa = new ArrayAdapter<SimpleRowItem>(ctx, R.layout.two_row_item, items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;

				// Reuses a recycled row view when the list offers one and inflates a new one only
				// otherwise.
				if (view == null) {
					view = LayoutInflater.from(ctx).inflate(R.layout.two_row_item, null);
				}

				SimpleRowItem item = getItem(position);
				TextView firstLine = (TextView) view.findViewById(R.id.row1_text);
				TextView secondLine = (TextView) view.findViewById(R.id.row2_text);

				firstLine.setText(item.text);

				// The second line shows the dictionary name first and the region name second,
				// which is the reverse of how they were read into the item.
				String text = item.extraString2 + " / " + item.extraString1;

				secondLine.setText(text);

				return view;
			}

		};

		Builder b = new AlertDialog.Builder(ctx).setSingleChoiceItems(aa, -1, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The numeric item id is turned into a string by concatenation.
				CoachingsList.openNewCoachingForm(items.get(which).itemId + "", coachingMode, ctx);
			}

		});

		AlertDialog dialog = b.create();
		dialog.show();
	}

	/**
	 * Reads the registry value as comma-separated integer codes; for example "3, 7,x" gives {3,
	 * 7}, because entries are trimmed and ones that fail to parse are ignored. Rows whose
	 * extraInt1 holds one of these codes are removed through the iterator, which avoids a
	 * ConcurrentModificationException.
	 */
	private void filterRepListByStatus(List<SimpleRowItem> items) {
		SysRegistryUtils sysRegistryUtils = SysRegistryUtils.getInstance();
		String posCodes = sysRegistryUtils.getStringRegistryValue("employees_full_list_hide_positions", "");
		String[] s = posCodes.split(",");
		Set<Integer> set = new HashSet<Integer>();

		for (String s1 : s) {
			try {
				set.add(Integer.parseInt(s1.trim()));
			} catch (Exception e) {
				// skip entries that are not numbers
			}
		}

		Iterator<SimpleRowItem> it = items.iterator();

		while (it.hasNext()) {
			SimpleRowItem i = it.next();
			if (set.contains(i.extraInt1)) {
				System.err.println("filter status " + i.extraInt1);
				it.remove();
			}
		}
	}

	private class EmployeesLoader extends AsyncTask<Void, Void, List<SimpleRowItem>> {

		@Override
		protected List<SimpleRowItem> doInBackground(Void... args) {
			// Keeps only reps with REP_WOLNE4 = 'A' and sorts them by last name, then first name;
			// the outer joins keep reps that have no matching region or dictionary row.
			String query = "select REP_IMIE, REP_NAZWISKO, REP_ID, REJ_NAZWA, SLO_NAZWA, REP_SLO_RODZAJ from REP left outer join REJON on REJ_ID = REP_WOLNE6 left join SLOWNIK on SLO_ID = REP_SLO_RODZAJ where REP_WOLNE4 = 'A' order by REP_NAZWISKO, REP_IMIE";
			List<SimpleRowItem> ret = new ArrayList<SimpleRowItem>();

			SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			Cursor c = db.rawQuery(query, null);

			while (c.moveToNext()) {
				// Column 1 comes before column 0, so the label reads last name, then first name.
				String first_last = c.getString(1) + " " + c.getString(0);
				int id = c.getInt(2);
				SimpleRowItem item = new SimpleRowItem(first_last, id);
				item.extraString1 = c.getString(3);
				item.extraString2 = c.getString(4);
				item.extraInt1 = c.getInt(5);
				ret.add(item);
			}

			c.close();

			return ret;
		}

		/**
		 * Runs on the UI thread, which is why the dialog can be built and shown here.
		 */
		protected void onPostExecute(List<SimpleRowItem> result) {
			showEmployeesListDialog(result);
		};

	}

	/**
	 * Adapts the subordinate task's callback to the same list dialog that the full employee list
	 * uses.
	 */
	private class SubordinateLoadedListener implements LoadSubordinateListTask.DataLoadedListener {

		@Override
		public void dataLoaded(List<SimpleRowItem> items) {
			showEmployeesListDialog(items);
		}

	}

}
