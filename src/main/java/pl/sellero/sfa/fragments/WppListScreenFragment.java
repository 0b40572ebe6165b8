/*
 * Shows the WPP entries for one product or group as a RecyclerView list. Callers configure it
 * through the setters before it starts. The first onStart hands those values to WppListAsyncTask,
 * and the two menu items flip showAll and run the load again. Every load shows a progress dialog;
 * the finish callback builds a new MultilineRecyclerAdapter, attaches it and dismisses the dialog.
 * Tapping a row opens WppElementListScreen with that row's id, the client id, the display mode and
 * whether the row is inactive.
 */
package pl.sellero.sfa.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.MultilineRecyclerAdapter;
import pl.sellero.sfa.adapters.fontsetters.NewWppItemColorSetter;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.data.wpp.WppListAsyncTask;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.WppElementListScreen;
import pl.sellero.sfa.utils.wpp.WppData;

/**
 * Lista WPP dla produktu lub grupy; typ, identyfikator, klient, filtry i tryb wyswietlania
 * ustawia sie przez settery przed pokazaniem fragmentu.
 */
public class WppListScreenFragment extends BaseSupportFragment {

	public static final String TAG = "WppListScreenFragment";

	private RecyclerView listView;
	private ProgressDialog progressDialog;
	private MultilineRecyclerAdapter adapter;

	/**
	 * Root view kept in a field so later onCreateView calls return it as it is, with the adapter
	 * already set on listView.
	 */
	private View fragment;
	private String clientId;
	private String wppProdId;
	/**
	 * False corresponds to the wpp_hide_outdated menu choice and true to wpp_show_outdated; it is
	 * read on every load.
	 */
	private boolean showAll = false;
	/**
	 * Limits the automatic load to the first onStart of this instance, so coming back to the
	 * screen keeps the current list instead of reloading it.
	 */
	private boolean firstStart = true;
	/**
	 * Not used for loading; it is only forwarded as "display_mode" to the element screen. It
	 * defaults to WPP_DICTIONARY_TYPE (0).
	 */
	private int displayMode = WPP_DICTIONARY_TYPE;

	/**
	 * Takes two bind arguments in order: the GT3_ID of the group, then a WPT_SLO_TYP value. Only
	 * rows whose definition and stage are both active are returned. It selects 16 columns and ends
	 * with GT3_ID, WPD_NUM1.
	 */
	public static final String wppGroupFormQuery = "select WPD_ENUM_KLI, WPD_ID_ZB_KLI, WPD_ENUM_REP, " +
			"WPD_ID_ZB_REP, WPF_ID_FORM, WPT_ID, WPD_ID, WPD_DATA_DO, WPD_ENUM_STATUS, " +
			"GT3_NAZWA, GT3_OPIS, WPD_TEKST2, WPD_SLO_TYP, WPZ_ENUM_OBIEKT, GT3_ID, WPD_NUM1" +
			" from GRUPA_T3 join WPP_PRZEDMIOT on GT3_ID = WPZ_ID_OBIEKT join WPP_DEF on WPD_ID = WPZ_ID_DEF " +
			"join WPP_ETAP on WPT_ID_DEF = WPD_ID join WPP_ETAP_FORM on WPF_ID_ETAP = WPT_ID " +
			"where WPT_SLO_TYP = 11014 and WPD_AKTYW = 1 and GT3_ID = ? and WPT_SLO_TYP = ? and WPT_AKTYW = 1 ";

	/**
	 * Same joins and bind order as the group query, but keyed by TO3_ID, with 15 columns and no
	 * object id column. WPD_NUM1 is therefore at index 14 here and at index 15 in the group query.
	 */
	public static final String wppProductFormQuery = "select WPD_ENUM_KLI, WPD_ID_ZB_KLI, WPD_ENUM_REP, " +
			"WPD_ID_ZB_REP, WPF_ID_FORM, WPT_ID, WPD_ID, WPD_DATA_DO, WPD_ENUM_STATUS, " +
			"TO3_NAZWA, TO3_OPIS, WPD_TEKST2, WPD_SLO_TYP, WPZ_ENUM_OBIEKT, WPD_NUM1" +
			" from TOWAR3 join WPP_PRZEDMIOT on TO3_ID = WPZ_ID_OBIEKT join WPP_DEF on WPD_ID = WPZ_ID_DEF " +
			"join WPP_ETAP on WPT_ID_DEF = WPD_ID join WPP_ETAP_FORM on WPF_ID_ETAP = WPT_ID " +
			"where WPT_SLO_TYP = 11014 and WPD_AKTYW = 1 and TO3_ID = ? and WPT_SLO_TYP = ? and WPT_AKTYW = 1 ";

	/**
	 * One bind argument, the form id (uif_id). Fields come back ordered by table layout sort first
	 * and field sort second.
	 */
	public static final String fieldsQuery = "select UIP_OPIS, UIP_BD_TABELA, UIP_BD_POLE, UIP_BD_NR, UTB_SLO_KATEG, " +
			"UTB_ENUM_TYP, UTB_PRECYZJA, UIP_NAZWA from ui_formularz " +
			"join ui_zakladka on uiz_id_form = uif_id join ui_grupa on uig_id_zakladka = uiz_id " +
			"join ui_tabela on utl_id_grupa = uig_id join ui_tabela_uklad on utl_id = utu_id_tabela " +
			"join ui_pole on utu_id_pole = uip_id join ui_typ_biz on utb_id = uip_id_typ_biz " +
			"where uif_id = ? order by UTU_SORT, UIP_SORT";

	private static final int WPP_DICTIONARY_TYPE = 0;

	/**
	 * The filters are passed to the task unchanged on every load. Values changed after the first
	 * load apply from the next menu-triggered reload.
	 */
	private boolean filterByStock;
	private String filterDateFrom;
	private String filterDateTo;

	/**
	 * Paired with wppProdId in the single WppData the task receives, so it must be set before the
	 * first onStart reads it.
	 */
	private WppType wppType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate and attach the layout manager only once; listView needs a layout manager before
		// an adapter can show anything.
		if (fragment == null) {
			fragment = inflater.inflate(R.layout.multiline_list_layout, container, false);
			listView = fragment.findViewById(R.id.multiline_list);
			listView.setLayoutManager(new LinearLayoutManager(getContext()));
		}

		return fragment;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (firstStart) {
			firstStart = false;
			executeWppListAsyncTask();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both choices replace the adapter with fresh results. The method returns true for every
		// item, including ones it does not handle.
		switch (item.getItemId()) {
			case R.id.wpp_hide_outdated:
				showAll = false;
				executeWppListAsyncTask();
				break;
			case R.id.wpp_show_outdated:
				showAll = true;
				executeWppListAsyncTask();
				break;
		}
		return true;
	}

	/**
	 * Clearing the reference makes a second call do nothing, even if the load finishes more than
	 * once.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showProgress() {
		// Each call overwrites the field with a new dialog, so dismissProgress only closes the
		// most recent one.
		progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.message_please_wait));
	}

	private void executeWppListAsyncTask() {
		showProgress();
		// The task takes a list, but this screen always sends exactly one product or group.
		List<WppData> wppDataList = new ArrayList<>();
		wppDataList.add(new WppData(wppProdId, wppType));
		WppListAsyncTask.builder()
				.context(getContext())
				.filterDateFrom(filterDateFrom)
				.filterDateTo(filterDateTo)
				.filterByStock(filterByStock)
				.clientId(clientId)
				.showAll(showAll)
				.wppDataList(wppDataList)
				.onFinishListener(multilineRowItems -> {
					// The adapter is sized by the tallest row so every row fits all its lines. For
					// example, items with 2, 4 and 3 lines give 4.
					adapter = new MultilineRecyclerAdapter(getMaxRows(multilineRowItems));
					adapter.setData(multilineRowItems);
					adapter.setColorSelector(new NewWppItemColorSetter());
					adapter.setOnRowClickListener(new OnRowClickListener());
					listView.setAdapter(adapter);
					dismissProgress();
				})
				.build()
				.execute();
	}

	/**
	 * Returns SLO_ID from the first row SQLite yields, or null when no row matches. The cursor is
	 * closed on both paths.
	 */
	public static String getWppCharacteristicSloId() {
		SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = database.rawQuery("select SLO_ID from slownik where slo_id_kateg = 369 and slo_num1=1", null);
		String sloId = null;
		if (cursor.moveToFirst()) {
			sloId = cursor.getString(0);
		}
		cursor.close();
		return sloId;
	}

	/**
	 * An empty list yields 0.
	 */
	private int getMaxRows(List<MultilineRowItem> multilineRows) {
		int maxRows = 0;
		for (MultilineRowItem multilineRow : multilineRows) {
			int rowsForCurrentItem = multilineRow.rowTexts.size();
			if (rowsForCurrentItem > maxRows) {
				maxRows = rowsForCurrentItem;
			}
		}
		return maxRows;
	}

	private class OnRowClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Converts the tapped row view to its adapter position, which indexes the same list
			// that was passed to setData.
			int childPosition = listView.getChildAdapterPosition(view);
			MultilineRowItem rowItem = adapter.getItem(childPosition);
			Intent intent = new Intent(getContext(), WppElementListScreen.class);
			intent.putExtra("display_mode", displayMode);
			// The numeric item id is sent as a String. The outdated flag is the inverse of
			// isActive, so an inactive row is reported as outdated.
			intent.putExtra("wpp_list_fragment_wpp_id", rowItem.itemId + "");
			intent.putExtra("customer_id", clientId);
			intent.putExtra("wpp_list_fragment_wpp_def_outdated", rowItem.isActive ? false : true);
			startActivity(intent);
		}
	}

	/**
	 * Setters only store values. They take effect at the first onStart or at the next menu reload.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}


	public void setWppProdId(String wppProdId) {
		this.wppProdId = wppProdId;
	}

	public void setShowAll(boolean showAll) {
		this.showAll = showAll;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public void setFilterDateFrom(String filterDateFrom) {
		this.filterDateFrom = filterDateFrom;
	}

	public void setFilterDateTo(String filterDateTo) {
		this.filterDateTo = filterDateTo;
	}

	public void setFilterByStock(boolean filterByStock) {
		this.filterByStock = filterByStock;
	}

	public void setWppType(WppType wppType) {
		this.wppType = wppType;
	}

	/**
	 * Sent in WppData alongside wppProdId so the task knows which kind of object that id refers
	 * to.
	 */
	public enum WppType {
		PRODUCT, GROUP
	}

}
