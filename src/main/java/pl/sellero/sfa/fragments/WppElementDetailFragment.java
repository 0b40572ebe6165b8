package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;

/**
 * This class represents the details screen of one of the wpp elements.
 */

public class WppElementDetailFragment extends Fragment {

	/** This view contains the data. */
	private View fragmentView;
	/** Used to inject proper data. */
	private TableLayout mainTable;
	/** Used to get access to the information about screen under which all the data are displayed. */
	private Activity parentAct;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.parentAct = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated only once. Later calls return the same view, whose rows are cleared by the next
		// task.
		if (this.fragmentView == null) {
			this.fragmentView = inflater.inflate(
					R.layout.wpp_details_layout, container, false);
			this.mainTable = (TableLayout) this.fragmentView
					.findViewById(R.id.wpp_details_table);
		}
		return this.fragmentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		new GetDetailsTask().execute();
	}

	/**
	 * Inserts a table cell with the given description and value into the main table.
	 * @param key - String with description - used to identify inserted field.
	 * @param value - the contents of the cell with the description (key).
	 */
	private void addRow(String key, String value) {
		WppDefDetails.addRowToTable(key, value, this.mainTable, this.parentAct);
	}

	/**
	 * Task getting Strings representing wpp element details and inserting result into this fragment.
	 */
	private class GetDetailsTask extends AsyncTask<Void, Void, Void> {
		/** An array with attributes of the wpp element. */
		private String[] dataArray;

		@Override
		protected Void doInBackground(Void... params) {
			// Shared key with WppElementsListFragment, which puts the element's WPT_ID here as a
			// string.
			String wppDefId = getArguments().getString(WppElementsListFragment.WPP_ELEMENT_ID);

			// The left join keeps the element row when this customer has no result, leaving
			// WFW_DATA null. customer_id is read as an int here, matching how
			// WppElementsListFragment passes it.
			String queryString = "select SLO_NAZWA, "
					+ "WPT_NAZWA, "
					+ "WPT_OPIS, "
					+ "WPT_DATA_OD, "
					+ "WPT_DATA_DO, "
					+ "WFW_DATA "
					+ "from WPP_ETAP "
					+ "join SLOWNIK on SLO_ID = WPT_SLO_TYP "
					+ "left join WPP_FORM_WYNIK on WFW_ID_ETAP = WPT_ID and WFW_ID_KLIENT = "
					+ getArguments().getInt("customer_id") + " "
					+ "where WPT_ID = ?";

			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(queryString, new String[]{wppDefId});

			// Sized by the six selected columns even when no row matches, so every entry stays
			// null then.
			this.dataArray = new String[cursor.getColumnCount()];
			if (cursor.moveToFirst()) {
				for (int i = 0; i < this.dataArray.length; i++) {
					this.dataArray[i] = cursor.getString(i);
				}
			}
			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The task can outlive the activity, and then no views are touched.
			if ((WppElementDetailFragment.this.parentAct != null) && !WppElementDetailFragment.this.parentAct.isFinishing()) {
				mainTable.removeAllViews();
				
				addRow(parentAct.getString(R.string.wpp_element_type), this.dataArray[0]);
				addRow(parentAct.getString(R.string.wpp_element_name), this.dataArray[1]);
				addRow(parentAct.getString(R.string.wpp_element_description), this.dataArray[2]);
				addRow(parentAct.getString(R.string.wpp_element_startdate), this.dataArray[3]);
				addRow(parentAct.getString(R.string.wpp_element_enddate), this.dataArray[4]);

				// A null WFW_DATA means the element has not been filled for this customer, so
				// placeholder text is shown instead.
				if (this.dataArray[5] == null) {
					this.dataArray[5] = parentAct.getString(R.string.no_details_data);
				}

				addRow(parentAct.getString(R.string.wpp_element_verification_date), this.dataArray[5]);
			}
		}
	}
}
