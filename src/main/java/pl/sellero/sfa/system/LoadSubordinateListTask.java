/*
 * Loads on a background thread the active representatives whose superior is the one linked through
 * X_REP to the id given as the first parameter, and hands them as SimpleRowItem entries to a
 * listener on the main thread. The stored sub-representative id is read first, and the item whose
 * id matches it is marked selected.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.SimpleRowItem;
import pl.sellero.sfa.data.PresenceHandler;

public class LoadSubordinateListTask extends AsyncTask<String, Void, Void> {
	private List<SimpleRowItem> itemList;
	private DataLoadedListener listener;

	public LoadSubordinateListTask(DataLoadedListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		itemList = new ArrayList<SimpleRowItem>();
		// Remains 0 when the stored id cannot be read or parsed, in which case only a row with id
		// 0 would be marked.
		int pId = 0;
		try {
			String val = SFARuntime.getInstance().getSfaPersistence()
					.getSubRepId(new PresenceHandler());
			pId = Integer.parseInt(val);
		} catch (Exception e) {
		}

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb()
				.getReadableDatabase();
		// params[0] binds to r1.REP_ID; rows sort by surname, first name, then id. The outer joins
		// keep representatives without a region or dictionary entry, leaving columns 4 and 5 null.
		Cursor c = db
				.rawQuery(
						"SELECT r3.REP_ID, r3.REP_NAZWISKO, r3.REP_IMIE, r3.REP_SLO_RODZAJ, REJ_NAZWA, SLO_NAZWA "
								+ "FROM X_REP xr, REP r1, REP r2, REP r3 "
								+ "left outer join REJON on REJ_ID = r3.REP_WOLNE6 "
								+ "left join SLOWNIK on SLO_ID = r3.REP_SLO_RODZAJ "
								+ "WHERE xr.XR_ID_REP = r1.REP_ID AND xr.XR_NR_UIO = 207 "
								+ "AND r1.REP_ID = ? AND xr.XR_TXT = r2.REP_LOGIN "
								+ "AND r3.REP_ID_SZEF = r2.REP_ID "
								+ "AND r3.REP_WOLNE4 = 'A' "
								+ "order by r3.REP_NAZWISKO, r3.REP_IMIE, r3.REP_ID",
						new String[] { params[0] });

		while (c.moveToNext()) {
			// Surname then first name; a null column appears as the text "null" in the joined
			// string.
			String repElementName = c.getString(1) + " " + c.getString(2);
			SimpleRowItem item = new SimpleRowItem(repElementName, c.getInt(0));
			item.extraInt1 = c.getInt(3);
			item.extraString1 = c.getString(4);
			item.extraString2 = c.getString(5);
			if (item.itemId == pId) {
				item.isSelected = true;
			}
			itemList.add(item);
		}
		c.close();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the main thread after doInBackground has filled itemList.
		listener.dataLoaded(itemList);
	}

	public interface DataLoadedListener {
		public void dataLoaded(List<SimpleRowItem> itemList);
	}

}
