package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.screens.WppListScreen;

/**
 * This class represents WPP definition details screen.
 */

public class WppDefDetails extends Fragment {

	/**
	 * This enum states the wpp type.
	 */
	public static enum WppEnum {
		/**
		 * UNKNOWN is used when WPZ_ENUM_OBIEKT has no row or is neither "1" nor "2".
		 */
		PRODUCT_TYPE, GROUP_TYPE, UNKNOWN
	}
	/** View with all the data. */
	private View fragmentView;
	/** Used to inject all data. */
	private TableLayout mainTable;
	/** Used to get access to the information about screen under which all the data are displayed. */
	private Activity parentAct;
	
	/** Empty text value. */
	private static final String EMPTY_VALUE = "";

	/**
	 * Kept for string lookups and for building table rows. onPostExecute checks it for null before
	 * use.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.parentAct = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated only once and reused on later calls, so old rows stay in the table until the
		// next task clears them.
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
		// The details are reloaded on every start. onPostExecute clears the table first, so rows
		// are not duplicated.
		new GetDetailsTask().execute();
	}

	/**
	 * Returns the query string that can be executed to return all SKU's for the wpp.
	 * @param wppEnum - the WppEnum with the information about form type of wpp.
	 * @return - the query string that can be executed to return all SKU's for the wpp
	 */
	private String getSkuQuery(WppEnum wppEnum){

		// The queries differ only in the name table and WPZ_ENUM_OBIEKT value: 1 joins TOWAR3, 2
		// joins GRUPA_T3, and UNKNOWN falls back to the product query. Each takes two bind
		// arguments, the definition id and then the characteristic type.
		switch (wppEnum) {
		case PRODUCT_TYPE:
			return "select TO3_NAZWA " + "from TOWAR3 " 
					+ "join WPP_PRZEDMIOT on TO3_ID = WPZ_ID_OBIEKT " 
					+ "join WPP_ETAP on WPT_ID_DEF = WPZ_ID_DEF " 
					+ "where WPZ_ENUM_OBIEKT = 1 and WPT_ID_DEF = ? and WPT_SLO_TYP = ?"
					+ "order by WPZ_SORT ";
		case GROUP_TYPE:
			return "select GT3_NAZWA " + "from GRUPA_T3 " 
					+ "join WPP_PRZEDMIOT on GT3_ID = WPZ_ID_OBIEKT " 
					+ "join WPP_ETAP on WPT_ID_DEF = WPZ_ID_DEF " 
					+ "where WPZ_ENUM_OBIEKT = 2 and WPT_ID_DEF = ? and WPT_SLO_TYP = ?"
					+ "order by WPZ_SORT ";
		default:
			return "select TO3_NAZWA " + "from TOWAR3 " 
					+ "join WPP_PRZEDMIOT on TO3_ID = WPZ_ID_OBIEKT " 
					+ "join WPP_ETAP on WPT_ID_DEF = WPZ_ID_DEF " 
					+ "where WPZ_ENUM_OBIEKT = 1 and WPT_ID_DEF = ? and WPT_SLO_TYP = ?"
					+ "order by WPZ_SORT ";
		}
	}
	
	/**
	 * Returns human-readable description of type of the wpp.
	 * 
	 * @param wppEnum - the WppEnum with the information about form type of wpp.
	 * @return - human-readable description of type of the wpp.
	 */
	private String getItemTypeText(WppEnum wppEnum){

		switch (wppEnum) {
		case PRODUCT_TYPE:
			return this.parentAct.getString(R.string.wpp_product_label);
		case GROUP_TYPE:
			return this.parentAct.getString(R.string.wpp_group_of_products_label);
		default:
			return this.parentAct.getString(R.string.wpp_unknown_label);
		}
	}
	
	/**
	 * Returns the type of the wpp of the given id.
	 * 
	 * @param wppDefId - String with id of the wpp definition.
	 * @return - the type of the wpp of the given id.
	 */
	private WppEnum getWpzEnumObiekt(String wppDefId) {
		// Only the first matching row decides the type. Other rows for the same definition are
		// ignored.
		Cursor cursor = SFARuntime
				.getInstance()
				.getSfaDb()
				.getReadableDatabase()
				.rawQuery(
						"SELECT WPZ_ENUM_OBIEKT FROM WPP_PRZEDMIOT WHERE WPZ_ID_DEF = ?",
						new String[] { wppDefId });

		String result = EMPTY_VALUE;
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex("WPZ_ENUM_OBIEKT"));
		}
		cursor.close();

		// The value is compared as text, so "1" means product and "2" means group. Anything else,
		// including no row, gives UNKNOWN.
		if (!result.isEmpty()) {
			if (result
					.equals("1")) {
				return WppEnum.PRODUCT_TYPE;
			} else if (result
					.equals("2")) {
				return WppEnum.GROUP_TYPE;
			}
		}

		return WppEnum.UNKNOWN;
	}

	/**
	 * Inserts a table cell with the given description and value into the main table.
	 * @param key - String with description - used to identify inserted field.
	 * @param value - the contents of the cell with the description (key).
	 */
	private void addRow(String key, String value) {
		addRowToTable(key, value, this.mainTable, this.parentAct);
	}

	/**
	 * Inserts a row with the information about one attribute of the wpp to a given table view taken from the other fragment.
	 * 
	 * @param label  - String with attribute description
	 * @param value  - String with the Value
	 * @param table  - the wpp table view taken from the other fragment
	 * @param parent - the Activity
	 */
	public static void addRowToTable(String label, String value, TableLayout table, Activity parent) {
		// Builds views, so it must run on the UI thread.
		TableRow row = new TableRow(parent);
		TextView tvKey = new TextView(parent);
		tvKey.setTextColor(Color.BLACK);
		tvKey.setText(label);
		tvKey.setPadding(6, 3, 15, 3);
		TextView tvValue = new TextView(parent);
		tvValue.setTextColor(Color.BLACK);
		tvValue.setText(value);
		tvValue.setPadding(0, 0, 6, 0);

		row.addView(tvKey);
		row.addView(tvValue);

		table.addView(row);
	}

	/**
	 * Task getting Strings representing wpp details and inserting result into this fragment.
	 */
	private class GetDetailsTask extends AsyncTask<Void, Void, Void> {

		/** An array with attributes of the wpp. */
		private String[] dataArray;

		/** String with the completion date. */
		private String completionDate = null;

		/** A List of product/product group involved in the wpp. */
		private List<String> skuList;

		/** The wpp id. */
		String wppDefId;
		/** The wpp type. */
		WppEnum wppEnum;
		/** The characteristic wpp type. */
		String wppSloTyp;

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread, so it only reads arguments and the database and builds
			// no views.
			this.wppDefId = getArguments().getString("wpp_list_fragment_wpp_id");

			this.wppEnum = getWpzEnumObiekt(wppDefId);
			this.wppSloTyp = WppListScreen.getWppCharacteristicSloId();

			String queryString = "select SLO_NAZWA, "
					+ "WPD_NAZWA, "
					+ "WPD_OPIS, "
					+ "WPD_DATA_OD, "
					+ "WPD_DATA_DO "
					+ "from WPP_DEF " 
					+ "join SLOWNIK on SLO_ID = WPD_SLO_TYP "
					+ " where WPD_ID = ?";
			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(queryString, new String[]{this.wppDefId});

			// The array is sized by the five selected columns even when no row is found.
			// onPostExecute can then index 0 to 4 and gets nulls.
			this.dataArray = new String[cursor.getColumnCount()];
			if (cursor.moveToFirst()) {
				for (int i = 0; i < this.dataArray.length; i++) {
					this.dataArray[i] = cursor.getString(i);
				}
			}
			cursor.close();
			
			String customerId = getArguments().getString("customer_id");

			// May be null. onPostExecute replaces it with the no_details_data text.
			this.completionDate = WppListFragment.getCompletionDate(this.wppDefId, customerId);
			
			String skuQueryString = getSkuQuery(this.wppEnum);
			// Bind order must match the placeholders in getSkuQuery: definition id first, then
			// characteristic type.
			Cursor skuCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(skuQueryString, new String[]{this.wppDefId, this.wppSloTyp});
			
			this.skuList = new ArrayList<String>();
			while(skuCursor.moveToNext()){
				this.skuList.add(skuCursor.getString(0));
			}
			skuCursor.close();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The task can finish after the activity has gone, and then no views are touched.
			if ((WppDefDetails.this.parentAct != null) && !WppDefDetails.this.parentAct.isFinishing()) {
				// Clears rows left from an earlier start, since the view is reused.
				mainTable.removeAllViews();
				
				addRow(parentAct.getString(R.string.wpp_def_type), dataArray[0]);
				addRow(parentAct.getString(R.string.wpp_main_name), dataArray[1]);
				addRow(parentAct.getString(R.string.wpp_main_description), dataArray[2]);
				addRow(parentAct.getString(R.string.wpp_main_startdate), dataArray[3]);
				addRow(parentAct.getString(R.string.wpp_main_enddate), dataArray[4]);

				if (this.completionDate == null) {
					this.completionDate = parentAct.getString(R.string.no_details_data);
				}
				addRow(parentAct.getString(R.string.wpp_last_verification_date), this.completionDate);

				addRow(parentAct.getString(R.string.wpp_item_type), getItemTypeText(this.wppEnum));

				
				// The first SKU shares a row with the label, and further SKUs get rows with an
				// empty label so they read as one block. An empty list still shows the label with
				// an empty value.
				if ((this.skuList != null) && (this.skuList.size() > 0)) {
					addRow(parentAct.getString(R.string.wpp_sku_elements_label), this.skuList.get(0));
				} else {
					addRow(parentAct.getString(R.string.wpp_sku_elements_label), EMPTY_VALUE);
				}

				if (this.skuList.size() > 1) {
					for (int i = 1; i < this.skuList.size(); i++) {
						addRow(EMPTY_VALUE, skuList.get(i));
					}
				}
			}
		}
	}
}
