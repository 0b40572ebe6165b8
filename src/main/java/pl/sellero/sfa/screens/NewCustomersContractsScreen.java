/*
 * Lists the results of the agreement form whose id is read from the registry, one row per result,
 * coloured by status and sorted by a status order set in the registry. The first start shows a
 * non-cancelable period dialog. Either of its buttons closes it and starts DataLoadingTask, and
 * the submit button also turns on date and document-type filtering. Later starts reload at once.
 * Tapping a row opens NewFormActivity read-only for that result. Supervisor mode drops the filter
 * on the current rep and can show a confirmation bar.
 */
package pl.sellero.sfa.screens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.MultilineRecyclerAdapter;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.adapters.row.MultilineViewHolder;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.presentation.newform.NewFormFragment;

/**
 * Screen with list of customers' contracts. Contracts are results of the form
 * whose id is stored in "customer_status_assets_agreement_form_id" register.
 * 
 * Also second screen for contract agreemnt in case when supervisor start it.
 * 
 */
public class NewCustomersContractsScreen extends AppCompatActivity {

	private PeriodDialog periodDialog;
	private Button submitButton;
	private MultilineRecyclerAdapter adapter;
	private RecyclerView listView;
	private Button cancelButton;

	/**
	 * Read once from the intent. It picks the query without the rep restriction and decides
	 * whether the confirmation bar is offered.
	 */
	private boolean isOpenedBySupervisor = false;

	public static final String IS_OPENED_BY_SUPERVISOR = "sfa_new_customers_contracts_opened_by_supervisor";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.multiline_list_layout);

		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getString(R.string.app_name) + " - "
					+ getString(R.string.new_customers_contracts_label));
		}

		isOpenedBySupervisor = getIntent().getBooleanExtra(IS_OPENED_BY_SUPERVISOR, false);

		listView = (RecyclerView) findViewById(R.id.multiline_list);
		// The argument matches the four texts each row gets in DataLoadingTask: client, form name,
		// rep name and status name.
		adapter = new MultilineRecyclerAdapter(4);
		adapter.setColorSelector(new ContractsColorSelector());
		adapter.setOnRowClickListener(new OnRowClickListener());

		listView.setAdapter(adapter);
		listView.setLayoutManager(new LinearLayoutManager(this));

		String filterDialogTitle = getString(R.string.filter_dialog_title);
		// The dialog cannot be cancelled, so the user must press one of its buttons, and that
		// press triggers the first load.
		periodDialog =  new PeriodDialog(this, true, loadDocTypes(), filterDialogTitle);
		periodDialog.setCancelable(false);
		submitButton = periodDialog.getSubmitButton();
		cancelButton = periodDialog.getCancelButton();

		PeriodDialogOnClickListener periodDialogOnClickListener = new PeriodDialogOnClickListener();

		submitButton.setOnClickListener(periodDialogOnClickListener);
		cancelButton.setOnClickListener(periodDialogOnClickListener);
	}

	/**
	 * Stays true until a dialog button is pressed. filterByDate is set only by that press: true
	 * for submit and false for cancel.
	 */
	boolean isFirtsStart = true;
	boolean filterByDate = false;


	@Override
	protected void onStart() {
		super.onStart();
		// The first start waits for the dialog. Any later start, such as returning from the form
		// screen, runs the query again with the filter already chosen.
		if (isFirtsStart) {
			periodDialog.show();
		} else {
			try {
				new DataLoadingTask().execute();
			} catch (Exception e) {
				System.err.println("exception " + e.getMessage());
				e.printStackTrace();
			}

		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.customers_contracts_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the change-date item is handled. Other items return false so normal menu handling
		// continues.
		if(id == R.id.change_date_item) {
			periodDialog.show();
			return true;
		}
		return false;
	}

	private class OnRowClickListener implements View.OnClickListener {

		@Override
		public void onClick(View sender) {

			// The registry falls back to 0 when the key is absent.
			int agreementFormId = SysRegistryUtils.getInstance().getRegistryValue(
					"customer_status_assets_agreement_form_id", 0);
			MultilineRowItem item = adapter.getItem(listView.getChildAdapterPosition(sender));
			Intent intentNewForm = new Intent(NewCustomersContractsScreen.this, NewFormActivity.class);
			intentNewForm.putExtra("sfa_new_form_fragemnt_form_id", agreementFormId);
			intentNewForm.putExtra("sfa_new_form_fragemnt_visit_id", item.referenceId);
			intentNewForm.putExtra("customer_id", item.customerId);
			// True only for a supervisor viewing a row whose statusIdx (the status's SLO_NUM1) is
			// 1.
			intentNewForm.putExtra("new_form_fragment_show_confirmation_bar",
					isOpenedBySupervisor && item.statusIdx == 1);
			intentNewForm.putExtra("sfa_fswynik_data_id", item.itemId);
			intentNewForm.putExtra("new_form_fragment_form_mode", NewFormFragment.MODE_FS_FORM);
			intentNewForm.putExtra("no_edit_allowed", true);
			startActivity(intentNewForm);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private class DataLoadingTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Built on the background thread and given to the adapter only in onPostExecute, which
		 * runs on the UI thread.
		 */
		List<MultilineRowItem> tempData;

		@Override
		protected Void doInBackground(Void... arg0) {
			int agreementFormId = SysRegistryUtils.getInstance().getRegistryValue(
					"customer_status_assets_agreement_form_id", 0);
			// Both variants join the same tables. The rep variant adds the current rep's id.
			// Column 7 (SLO_NUM1) becomes statusIdx, and column 8 (SLO_ID) is the key for the
			// registry sort order.
			String query = isOpenedBySupervisor ? "select FSW_ID, KLI_NAZWA, REP_IMIE, REP_NAZWISKO, "
					+ "s1.SLO_NAZWA, KLI_ID, WIZ_ID, s1.SLO_NUM1, s1.SLO_ID, WIZ_DZIEN, UIF_NAZWA from UI_FS_WYNIK join "
					+ "WIZYTA on FSW_ID_REF = WIZ_ID join KLIENT  on WIZ_ID_KLIENT = KLI_ID join REP on "
					+ "WIZ_ID_REP = REP_ID join UI_FS_DZIENNIK on FSZ_ID_WYNIK = FSW_ID join SLOWNIK "
					+ "s1 on FSZ_SLO_STATUS = s1.SLO_ID join UI_FORMULARZ on UIF_ID = FSW_ID_FORM "
					+ "where FSW_ID_FORM = ? "
					: "select FSW_ID, KLI_NAZWA, REP_IMIE, REP_NAZWISKO, s1.SLO_NAZWA, KLI_ID, "
					+ "WIZ_ID, s1.SLO_NUM1, s1.SLO_ID, WIZ_DZIEN, UIF_NAZWA from UI_FS_WYNIK "
					+ "join WIZYTA on FSW_ID_REF = WIZ_ID join KLIENT  on WIZ_ID_KLIENT = KLI_ID join REP "
					+ "on WIZ_ID_REP = REP_ID join UI_FS_DZIENNIK on FSZ_ID_WYNIK = FSW_ID join SLOWNIK "
					+ "s1 on FSZ_SLO_STATUS = s1.SLO_ID join UI_FORMULARZ on UIF_ID = FSW_ID_FORM "
					+ "where FSW_ID_FORM = ? " + "and REP_ID = " + SFARuntime.getInstance().getSfaPersistence().getRepId(false);

            // Both bounds are inclusive and compared as yyyy-MM-dd text. Such text sorts in date
            // order only when WIZ_DZIEN is stored in the same fixed-width form.
            if (filterByDate) {
                query += " and WIZ_DZIEN >= '" + periodDialog.getStartDateAsString(new SimpleDateFormat("yyyy-MM-dd")) + "' "
                        + "AND WIZ_DZIEN <= '" + periodDialog.getEndDateAsString(new SimpleDateFormat("yyyy-MM-dd")) + "' ";
            }
            // This SQL order decides which row is kept for each result below, while the final
            // display order comes from Collections.sort.
            query += " order by s1.SLO_NUM1 desc";



			System.err.println("NewCustomersContract formQuery " + query);
			// A comma-separated list of status ids maps each id to its position. For example, "5,
			// 3" maps 5 to 0 and 3 to 1, and any unlisted status gets 2, the map size, so it sorts
			// last. A non-numeric entry makes parseInt throw.
			String sortListStr = SysRegistryUtils.getInstance().getStringRegistryValue(
					"customer_agreement_sort_list_by_status", "");
			SparseArray<Integer> sortListMap = new SparseArray<Integer>();
			if (sortListStr.length() > 0) {
				String[] sortListTable = sortListStr.split(",");

				for (int i = 0; i < sortListTable.length; i++)
					sortListMap.put(Integer.parseInt(sortListTable[i].trim()), i);
			}
			String filterDocType = periodDialog.getSpinnerSelectedItem();
			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery(query, new String[] { agreementFormId + "" });

			MultilineRowItem item;
			tempData = new ArrayList<MultilineRowItem>();
			// The journal join can return several rows per FSW_ID. Only the first is kept, which,
			// given the SLO_NUM1 descending order, is the row with the highest SLO_NUM1 for that
			// result.
			Set<Integer> formIdList = new HashSet<Integer>();
			Integer fswId;
			while (cursor.moveToNext()) {
				fswId = cursor.getInt(0);
				if (!formIdList.contains(fswId)) {
					formIdList.add(fswId);
					// The id is recorded before this skip, so later rows of the same result are
					// skipped too. The "all" entry has an empty value and lets every row through.
					// Any other selection must equal column 7 as text.
					if (filterByDate && (!filterDocType.isEmpty() && !filterDocType
							.equals(cursor.getString(7)))) {
						continue;
					}
					item = new MultilineRowItem();
					item.rowTexts.add(cursor.getString(1));
					item.rowTexts.add(cursor.getString(10));
					// Column 3 followed by column 2, joined with a space.
					item.rowTexts.add(cursor.getString(3) + " " + cursor.getString(2));
					item.rowTexts.add(cursor.getString(4));
					item.customerId = cursor.getInt(5);
					item.referenceId = cursor.getInt(6);
					item.statusIdx = cursor.getInt(7);
					item.itemId = cursor.getInt(0);
					// Statuses found in the registry list take their list position, and all others
					// share the position after the last one.
					if (sortListMap.get(cursor.getInt(8)) != null)
						item.orderIdx = sortListMap.get(cursor.getInt(8));
					else
						item.orderIdx = sortListMap.size();
					// A date that fails to parse is ignored and leaves creationDate as it was.
					try {
						item.creationDate = new SimpleDateFormat("yyyy-MM-dd").parse(cursor
								.getString(9));
					} catch (Exception ex) {
					}
					tempData.add(item);
				}
			}
			cursor.close();

			Collections.sort(tempData, new ContractItemComparator());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter.setData(tempData);
			adapter.notifyDataSetChanged();
		}

	};

	/**
	 * Orders rows by registry status position, then by creationDate with the newest first, then by
	 * the first row text. For example, orderIdx 0 against 1 gives -1, so the first row comes
	 * first.
	 */
	private class ContractItemComparator implements Comparator<MultilineRowItem> {

		@Override
		public int compare(MultilineRowItem lhs, MultilineRowItem rhs) {

			int comp = lhs.orderIdx - rhs.orderIdx;
			if (comp == 0)
				comp = rhs.creationDate.compareTo(lhs.creationDate);
			if (comp == 0)
				comp = lhs.rowTexts.get(0).compareTo(rhs.rowTexts.get(0));

			return comp;
		}

	}

	/**
	 * Holds text and background colours keyed by statusIdx 1, 3 and 4. Each colour comes from a
	 * registry hex string with '#' put in front. Color.parseColor throws on a malformed value, and
	 * that would happen while onCreate builds the adapter.
	 */
	private class ContractsColorSelector implements MultilineRecyclerAdapter.MultilineColorSelector {

		Map<Integer, Integer[]> colorMap = new HashMap<Integer, Integer[]>();

		public ContractsColorSelector() {

			Integer[] newColor = new Integer[2];
			newColor[0] = Color.parseColor("#"
					+ SysRegistryUtils.getInstance().getStringRegistryValue(
							"customer_agreement_color_new_item_text", "000000"));
			newColor[1] = Color.parseColor("#"
					+ SysRegistryUtils.getInstance().getStringRegistryValue(
							"customer_agreement_color_new_item_background", "FFFFFF"));
			colorMap.put(1, newColor);

			Integer[] acceptedColor = new Integer[2];
			acceptedColor[0] = Color.parseColor("#"
					+ SysRegistryUtils.getInstance().getStringRegistryValue(
							"customer_agreement_color_accepted_item_text", "267F00"));
			acceptedColor[1] = Color
					.parseColor("#"
							+ SysRegistryUtils
									.getInstance()
									.getStringRegistryValue(
											"customer_agreement_color_accepted_item_background",
											"FFFFFF"));
			colorMap.put(3, acceptedColor);

			Integer[] rejectedColor = new Integer[2];
			rejectedColor[0] = Color.parseColor("#"
					+ SysRegistryUtils.getInstance().getStringRegistryValue(
							"customer_agreement_color_rejected_item_text", "7F0000"));
			rejectedColor[1] = Color
					.parseColor("#"
							+ SysRegistryUtils
									.getInstance()
									.getStringRegistryValue(
											"customer_agreement_color_rejected_item_background",
											"FFFFFF"));
			colorMap.put(4, rejectedColor);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void setRowColor(MultilineRowItem item, MultilineViewHolder holder, View sender) {
			// A statusIdx with no entry leaves the row's colours untouched.
			Integer[] rowColor = colorMap.get(item.statusIdx);
			if (null != rowColor) {
				// StateListDrawable uses the first state that matches, so the empty state set,
				// which matches everything, must be added last or it would hide the grey pressed
				// and focused states.
				StateListDrawable bgDrawable = new StateListDrawable();
				bgDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(
						Color.GRAY));
				bgDrawable.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(
						Color.GRAY));
				bgDrawable.addState(new int[] {}, new ColorDrawable(rowColor[1]));

				for (TextView rowItem : holder.getRowViews())
					rowItem.setTextColor(rowColor[0]);

				sender.setBackgroundDrawable(bgDrawable);
			}

		}

	}

    /**
     * Returns pairs of value and label for the dialog's spinner. The first pair has an empty value
     * and means no type filter. The remaining values are SLO_NUM1 texts, which the loader compares
     * with column 7.
     */
    private List<String[]> loadDocTypes(){
        List<String[]> docTypes = new ArrayList<String[]>();
        docTypes.add(new String[]{"",  getString(R.string.all_list_position_label)});
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select SLO_NUM1, SLO_NAZWA from slownik where SLO_ID_KATEG = 373 and SLO_AKTYW = 1 ");
        queryBuilder.append(" order by SLO_SORT, SLO_NAZWA");
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(queryBuilder.toString(), null);
        while (cursor.moveToNext()){
            docTypes.add(new String[]{cursor.getString(0), cursor.getString(1)});
        }
        cursor.close();
        return docTypes;
    }


	/**
	 * Both dialog buttons share this listener. Identity with submitButton decides whether
	 * filtering applies, and clearing isFirtsStart makes later onStart calls reload directly.
	 */
	private class PeriodDialogOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
            isFirtsStart = false;
            filterByDate = v == submitButton;
            periodDialog.dismiss();
            try {
                new DataLoadingTask().execute();
            } catch (Exception e) {
                System.err.println("exception " + e.getMessage());
                e.printStackTrace();
            }
		}

	}

}
