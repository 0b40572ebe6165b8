package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.TrippleRowAdapter;
import pl.sellero.sfa.adapters.row.TripleRowItem;
import pl.sellero.sfa.screens.WppElementScreen;
import pl.sellero.sfa.screens.WppListScreen;

/**
 * This class represents screen with the list of all wpp elements
 * for some wpp.
 */

public class WppElementsListFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	/** This view contains the data. */
	private View fragmentView;
	/** List view where the data are injected. */
	private ListView listView;
	/** Used to get access to the information about screen under which all the data are displayed. */
	private Activity parentAct;
	/** A list of wpp elements. */
	private List<TripleRowItem> wppElementsList;
	/** adapter needed to present data in the list. */
	private TrippleRowAdapter adapter;
	/** Key of the wpp element id passed to the wpp element details screen. */
	public static final String WPP_ELEMENT_ID = "wpp_elements_list_wpp_element_id";
	/** Flag indicating if the wpp is outdated. */
	boolean isOutDated = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.parentAct = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (this.fragmentView == null) {
			this.fragmentView = inflater.inflate(R.layout.messages_list,
					container, false);
			this.listView = (ListView) this.fragmentView
					.findViewById(R.id.messagesListView);

			// The adapter starts with an empty list. onPostExecute later swaps in a new list, and
			// onItemClick reads wppElementsList, so the field and the adapter data must stay the
			// same list.
			this.wppElementsList = new ArrayList<TripleRowItem>();
			this.adapter = new TrippleRowAdapter(this.parentAct,
					this.wppElementsList);
			this.listView.setAdapter(this.adapter);
			this.listView.setOnItemClickListener(this);

			// Read only once, together with the view, and defaults to false when the argument is
			// missing.
			this.isOutDated = this.getArguments().getBoolean("wpp_list_fragment_wpp_def_outdated");
		}

		return this.fragmentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		new GetListTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this.parentAct, WppElementScreen.class);
		// The item id is passed as a string, and WppElementDetailFragment reads it with getString.
		// customer_id arrives as a string but is forwarded as an int. parseInt throws
		// NumberFormatException if it is not numeric.
		i.putExtra(WppElementsListFragment.WPP_ELEMENT_ID, ""
				+ this.wppElementsList.get(position).itemId);
		i.putExtra("customer_id", Integer.parseInt(getArguments().getString("customer_id")));
		i.putExtra("wpp_list_fragment_wpp_def_outdated", this.isOutDated);
		this.startActivity(i);

	}

	/**
	 * Get the date when WPP ELEMENT has been filled.
	 * @param wppElementId - String with id of the wpp element
	 * @param customerId - String with id of customer for which this wpp element has been filled
	 * @return - date when WPP ELEMENT has been filled
	 */
	public static String getFillingDate(String wppElementId, String customerId) {
		Cursor cursor = SFARuntime
				.getInstance()
				.getSfaDb()
				.getReadableDatabase()
				.rawQuery(
						"select WFW_DATA from WPP_FORM_WYNIK where WFW_ID_ETAP = ? and WFW_ID_KLIENT  = ?",
						new String[] { wppElementId, customerId });

		// Only the first row is used. Null means the element has not been filled for this
		// customer.
		String ret = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return ret;
	}

	/** Task generating list of wpp elements. */
	private class GetListTask extends AsyncTask<Void, Void, Void> {
		/** Temporary list filled during the task. */
		private List<TripleRowItem> tempList;

		@Override
		protected Void doInBackground(Void... params) {
			// The date is compared as text in SQL. That matches chronological order only for
			// stored values in the same zero-padded year-month-day format.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd");
			String date = dateFormat.format(new Date());

			String customerId = getArguments().getString("customer_id");
			String wppId = getArguments().getString(
					"wpp_list_fragment_wpp_id");

			String characteristic = WppListScreen.getWppCharacteristicSloId();
			if (characteristic == null) {
				characteristic = "0'";
			}

			String queryString = "select WPT_NAZWA, "
					+ "WPT_ID, "
					+ "SLO_NAZWA, "
					+ "WPT_DATA_OD, "
					+ "WPT_DATA_DO "
					+ "from WPP_ETAP "
					+ "join SLOWNIK on SLO_ID = WPT_SLO_TYP ";
			// Leaves out inactive elements and elements of the characteristic type.
			String whereClause = "where WPT_ID_DEF = ? and WPT_SLO_TYP != ? and WPT_AKTYW = 1 ";
			String[] whereArgs = null;

			// A current definition shows only elements from WPT_WIDOK_OD up to WPT_DATA_DO, both
			// inclusive. An outdated one shows all active elements regardless of dates. The
			// argument count must match the placeholders, four against two.
			if (!WppElementsListFragment.this.isOutDated) {
				whereClause += "and WPT_WIDOK_OD <= ? and WPT_DATA_DO >= ? ";
				whereArgs = new String[] { wppId, characteristic, date, date };
			} else {
				whereArgs = new String[] { wppId, characteristic };
			}

			queryString += whereClause;
			queryString += "order by WPT_DATA_OD desc, WPT_NAZWA";

			Cursor cursor = SFARuntime.getInstance().getSfaDb()
					.getReadableDatabase().rawQuery(queryString, whereArgs);

			this.tempList = new ArrayList<TripleRowItem>();
			// Indexes follow the select order: 0 name, 1 id, 2 type name, 3 start date, 4 end
			// date. The third row reads "start - end", with " (fill date)" appended when the
			// element was filled.
			while (cursor.moveToNext()) {
				TripleRowItem item = new TripleRowItem();
				item.firstRow = cursor.getString(2);
				item.secondRow = cursor.getString(0);
				item.thirdRow = cursor.getString(3) + " - "
						+ cursor.getString(4);
				item.itemId = cursor.getInt(1);

				// One extra query per element. This is acceptable only because it runs off the UI
				// thread.
				String completionDate = WppElementsListFragment
						.getFillingDate("" + item.itemId, customerId);
				if (completionDate != null) {
					item.showCheckMarkView = true;
					item.thirdRow += " (" + completionDate + ")";
				}

				this.tempList.add(item);
			}
			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Replaced only on the UI thread, so item clicks never see a half-filled list.
			WppElementsListFragment.this.wppElementsList = tempList;
			WppElementsListFragment.this.adapter
					.setData(WppElementsListFragment.this.wppElementsList);

			WppElementsListFragment.this.adapter.notifyDataSetChanged();
		}
	}
}
