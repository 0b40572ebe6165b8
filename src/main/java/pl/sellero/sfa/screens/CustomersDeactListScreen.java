/*
 * Lists deactivation or asset-removal results, chosen by the DEACTIVATION_TYPE extra, as rows read
 * from the local database. Rows are coloured by status from registry settings and sorted by a
 * status order also taken from the registry. On the first start, a non-cancelable period dialog
 * with a document-type spinner is shown. Its submit and cancel buttons both start GetListTask, but
 * only submit applies the date range and type filter. Later starts reload with the last choice.
 * Tapping a row opens the details screen in KOS mode, the customer card for customers with an
 * accepted status, or otherwise a toast.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.CustomersDeactAdapter;
import pl.sellero.sfa.adapters.row.TripleRowItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;

public class CustomersDeactListScreen extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	/**
	 * Intent extra key, read here and passed on to DeactivationDetailsScreen.
	 */
	public static final String DEACTIVATION_TYPE = "customers_deact_list_screen_deactivation_type";
	/**
	 * These type values are compared with FSW_ENUM_TYP in the query and select the title and
	 * colour set.
	 */
	public static final int CUSTOMER_DEACTIVATION_TYPE = 1;
	public static final int ASSET_REMOVAL_TYPE = 2;
	
	/**
	 * Set in onClick: true only after submit. The background task reads it to apply both the date
	 * range and the document-type filter.
	 */
	boolean filterByDate = false;
	/**
	 * Stays true until a dialog button is first pressed, and decides whether onStart shows the
	 * dialog or reloads.
	 */
	private boolean isFirtsStart = true;
	private PeriodDialog periodDialog;
	private Button cancelButton;
	private Button submitButton;
	private ListView listView;
	private CustomersDeactAdapter adapter;
	/**
	 * Replaced by onPostExecute. onItemClick indexes it by adapter position, so it must stay the
	 * list the adapter shows.
	 */
	private List<TripleRowItem> customersList;
	private int deactivationType;
	
	/**
	 * Blocks further taps while a screen is being opened. It is reset in onStop and in the toast
	 * branch.
	 */
	private boolean isCustomerScreenStarting = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_list);
        
        ActionBar bar = getSupportActionBar();
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setIcon(R.drawable.ic_launcher);
        // A missing extra gives 0, which takes the asset-removal title below and the default
        // colours in prepareListColors.
        deactivationType = getIntent().getIntExtra(DEACTIVATION_TYPE, 0);
        if (deactivationType == CUSTOMER_DEACTIVATION_TYPE) {
			bar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.clients_deactivation_menu_label));
		} else {
			bar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.coaching_menu_asset_removal_label));
		}
        
        listView = (ListView) findViewById(R.id.messagesListView);
        customersList = new ArrayList<TripleRowItem>();
        adapter = new CustomersDeactAdapter(this, customersList,
				prepareListColors(deactivationType));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        String title = getString(R.string.filter_dialog_title);
    	// Not cancelable, so the first load can only come through one of its two buttons.
    	periodDialog = new PeriodDialog(this, true, loadDocTypes(), title);
    	periodDialog.setCancelable(false);
    	submitButton = periodDialog.getSubmitButton();
    	cancelButton = periodDialog.getCancelButton();
    	
    	// Both buttons share onClick, which tells them apart by identity.
    	submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// After the first choice, each return to the screen, such as coming back from a details
		// screen, reloads with the last filter.
		if (isFirtsStart) {
			periodDialog.show();
		} else {
			new GetListTask().execute();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Resetting here lets taps work again after returning from the screen a tap opened.
		isCustomerScreenStarting = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.deactivation_list_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.change_date_item) {
			// The chosen button goes through onClick again and reloads the list.
			periodDialog.show();
			
			return true;
		}
		
		return false;
	}

	/**
	 * Builds {code, label} pairs for the dialog spinner, starting with an entry that has an empty
	 * code and the "all" label.
	 */
	private List<String[]> loadDocTypes(){
		List<String[]> filterItems = new ArrayList<String[]>();
		filterItems.add(new String[]{"", getString(R.string.all_list_position_label)});

		// Active entries of one dictionary category, ordered by the dictionary's sort column and
		// then by name. SLO_NUM1 is the code matched later against each row's status SLO_NUM1.
		String query = "select SLO_NUM1, SLO_NAZWA from slownik" +
				" where SLO_ID_KATEG = 373" +
				" and SLO_AKTYW = 1" +
				" order by SLO_SORT, SLO_NAZWA";

		// Runs synchronously on the calling thread, which is the UI thread during onCreate.
		Cursor rawQuery = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
		while (rawQuery.moveToNext()) {
			filterItems.add(new String[]{rawQuery.getString(0), rawQuery.getString(1)});
		}
		rawQuery.close();

		return filterItems;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isCustomerScreenStarting) {
			isCustomerScreenStarting = true;
			
			// Comma list of KLI_IS_DELETED values treated as active, defaulting to "0". There is
			// no trimming, so "0, 1" yields " 1", which never matches.
			String statusFromRegistry = SysRegistryUtils.getInstance().getStringRegistryValue("customers_list_show_status_enums", "0");
	        Set<String> statuses = new HashSet<String>(Arrays.asList(statusFromRegistry.split(",")));
	        // The int id becomes a string here, so the Integer.parseInt below turns it back into
	        // the same number.
	        String customerId = customersList.get(position).itemId + "";
	        boolean hasActiveStatus = statuses.contains(customersList.get(position).extraString1);
			boolean isKos = SFARuntime.getInstance().getSfaPersistence().isKosMode();
			// In KOS mode the details screen always opens, whatever the status. A row is editable
			// when its status SLO_NUM2 is 0, and counts as deleted when its flag is not in the
			// registry list.
			if (isKos) {
				Intent intent = new Intent(CustomersDeactListScreen.this, DeactivationDetailsScreen.class);
	        	intent.putExtra("deactivation_data_id", customersList.get(position).extraInt2);
	        	intent.putExtra("deactivation_data_is_editable", customersList.get(position).extraInt1 == 0);
	        	intent.putExtra("deactivation_data_is_deleted", !hasActiveStatus);
	        	intent.putExtra(DEACTIVATION_TYPE, deactivationType);
	        	// Asset removal also needs the visit id, the customer id as an int, and the form
	        	// id taken from the row.
	        	if (deactivationType == ASSET_REMOVAL_TYPE) {
	        		intent.putExtra("sfa_new_form_fragemnt_visit_id", customersList.get(position).extraInt3);
	        		intent.putExtra("customer_id", Integer.parseInt(customerId));
	        		intent.putExtra("sfa_new_form_fragemnt_form_id", customersList.get(position).extraInt4);
				}
	        	startActivity(intent);
	        } else if (hasActiveStatus) {
	        	Intent intent = new Intent(this,CustomerCardScreen.class);
				intent.putExtra("customer_id", customerId);
				startActivity(intent);
			} else {
				Toast.makeText(this, getString(R.string.client_is_deactivated_message), Toast.LENGTH_SHORT).show();
				// No screen starts on this path, so the guard is cleared here; otherwise later
				// taps would be ignored until onStop.
				isCustomerScreenStarting = false;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Submit sets filterByDate to true and cancel sets it to false. Either way the dialog
		// closes and the list reloads, with cancel loading all dates and types.
		isFirtsStart = false;
		filterByDate = v == submitButton;
		periodDialog.dismiss();
		new GetListTask().execute();
	}
	
	/**
	 * Unknown types, including the 0 from a missing extra, fall back to black text on a white
	 * background.
	 */
	public Map<Integer, Integer[]> prepareListColors(int deactivationType){
    	Map<Integer, Integer[]> listColors;
    	
    	switch (deactivationType) {
		case CUSTOMER_DEACTIVATION_TYPE:
			listColors = prepareCustomerColors();
			break;
		case ASSET_REMOVAL_TYPE:
			listColors = prepareAssetsColors();
			break;
		default:
			listColors = prepareDefaultColors();
			break;
		}
    	
    	return listColors;
    }
	
	/**
	 * Keys 0, 1 and 2 hold new, accepted and rejected as {text, background} pairs. Registry values
	 * are hex without '#'. The defaults "000000" and "FFFFFF" give black on white.
	 * Color.parseColor throws IllegalArgumentException on a malformed value.
	 */
	public Map<Integer, Integer[]> prepareAssetsColors(){
    	Map<Integer, Integer[]> listColors = new HashMap<Integer, Integer[]>();
    	
    	//new
    	String hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_assets_color_new_item_text", "000000");
		int textColor = Color.parseColor("#" + hex);
		hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_assets_color_new_item_background", "FFFFFF");
		int backgroundColor = Color.parseColor("#" + hex);
		Integer[] itemColor = {textColor, backgroundColor};
		listColors.put(0, itemColor);
		
		//approved
		hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_assets_color_accepted_item_text", "000000");
		textColor = Color.parseColor("#" + hex);
		hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_assets_color_accepted_item_background", "FFFFFF");
		backgroundColor = Color.parseColor("#" + hex);
		itemColor = new Integer[] {textColor, backgroundColor};
		listColors.put(1, itemColor);
		
		//rejected
		hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_assets_color_rejected_item_text", "000000");
		textColor = Color.parseColor("#" + hex);
		hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_assets_color_rejected_item_background", "FFFFFF");
		backgroundColor = Color.parseColor("#" + hex);
		itemColor = new Integer[] {textColor, backgroundColor};
		listColors.put(2, itemColor);
		
		return listColors;
    }
	
	/**
	 * Same key and pair layout as the registry-based sets, with fixed colours.
	 */
	public Map<Integer, Integer[]> prepareDefaultColors(){
    	Map<Integer, Integer[]> listColors = new HashMap<Integer, Integer[]>();
    	Integer[] basicColors = {Color.BLACK, Color.WHITE};
    	listColors.put(0, basicColors);
    	listColors.put(1, new Integer[] {Color.BLACK, Color.WHITE});
    	listColors.put(2, new Integer[] {Color.BLACK, Color.WHITE});
		
		return listColors;
    }

	/**
	 * Same shape as prepareAssetsColors, read from the customer_status registry keys.
	 */
	public Map<Integer, Integer[]> prepareCustomerColors(){
    	Map<Integer, Integer[]> listColors = new HashMap<Integer, Integer[]>();
    	
    	//new
    	String hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_color_new_item_text", "000000");
		int textColor = Color.parseColor("#" + hex);
		hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_color_new_item_background", "FFFFFF");
		int backgroundColor = Color.parseColor("#" + hex);
		Integer[] itemColor = new Integer[] {textColor, backgroundColor};
		listColors.put(0, itemColor);
		
		//approved
		hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_color_accepted_item_text", "000000");
		textColor = Color.parseColor("#" + hex);
		hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_color_accepted_item_background", "FFFFFF");
		backgroundColor = Color.parseColor("#" + hex);
		itemColor = new Integer[] {textColor, backgroundColor};
		listColors.put(1, itemColor);
		
		//rejected
		hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_color_rejected_item_text", "000000");
		textColor = Color.parseColor("#" + hex);
		hex = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_color_rejected_item_background", "FFFFFF");
		backgroundColor = Color.parseColor("#" + hex);
		itemColor = new Integer[] {textColor, backgroundColor};
		listColors.put(2, itemColor);
		
		return listColors;
    }
	
	/**
	 * Queries and builds rows off the UI thread, sorts them, and then swaps them into the adapter
	 * on the UI thread.
	 */
	private class GetListTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Built only in the background and handed over in onPostExecute, so the list the adapter
		 * shows is never mutated while it is displayed.
		 */
		private List<TripleRowItem> tempList;

		@Override
		protected Void doInBackground(Void... params) {
			// Column indices used below: 0 customer id, 1 name, 2 status name, 3 status SLO_NUM2,
			// 4 reason name, 5 result id, 6 reason id, 7 deleted flag, 8 visit id, 9 form id, 10
			// status SLO_NUM1, 11 status id. The journal join can repeat one result id across
			// rows, and the left join keeps rows that have no reason.
			String query = "select KLI_ID, KLI_NAZWA, s1.SLO_NAZWA, s1.SLO_NUM2, s2.SLO_NAZWA, FSW_ID, s2.SLO_ID, KLI_IS_DELETED, WIZ_ID, FSW_ID_FORM, s1.SLO_NUM1, s1.SLO_ID " +
							" from UI_FS_WYNIK" +
							" join UI_FS_DZIENNIK on FSZ_ID_WYNIK = FSW_ID" +
							" join WIZYTA on FSW_ID_REF = WIZ_ID" +
							" join KLIENT on WIZ_ID_KLIENT = KLI_ID" +
							" join SLOWNIK s1 on FSZ_SLO_STATUS = s1.SLO_ID" +
							" left join SLOWNIK s2 on FSZ_SLO_POWOD = s2.SLO_ID" +
							" where FSW_ENUM_TYP = " + deactivationType;
			String statusesSortFromRegistry = "";
			if (deactivationType == CUSTOMER_DEACTIVATION_TYPE) {
				statusesSortFromRegistry = SysRegistryUtils.getInstance().getStringRegistryValue("customer_status_sort_list_by_status", "");
				// Customer deactivation is limited to the form id set in the registry, defaulting
				// to 0.
				int formId = SysRegistryUtils.getInstance().getRegistryValue("customer_status_form_id", 0);
				query += " and FSW_ID_FORM = " + formId;
			} else if (deactivationType == ASSET_REMOVAL_TYPE) {
				statusesSortFromRegistry = SysRegistryUtils.getInstance().getStringRegistryValue("customer_assets_sort_list_by_status", "");
			}
			
			// status id -> sort position
			SparseArray<Integer> statuses = new SparseArray<Integer>();
			// For example, "12,7,30" maps status 12 to 0, 7 to 1 and 30 to 2. Non-numeric entries
			// or spaces make parseInt throw NumberFormatException.
			if (statusesSortFromRegistry.length() > 0) {
				String[] sortArray = statusesSortFromRegistry.split(",");
				for (int i = 0; i < sortArray.length; i++) {
					statuses.put(Integer.parseInt(sortArray[i]), i);
				}
			}
			
			if (filterByDate) {
				// Dates are formatted as yyyy-MM-dd and compared as text against WIZ_DZIEN,
				// inclusive at both ends.
				query += " and WIZ_DZIEN >= '"	+ periodDialog.getStartDateAsString(new SimpleDateFormat("yyyy-MM-dd")) 
						+ "' AND WIZ_DZIEN <= '" + periodDialog.getEndDateAsString(new SimpleDateFormat("yyyy-MM-dd")) + "' ";
			}
			// Within one result, the journal row with the highest status SLO_NUM1 comes first, and
			// that is the row the de-duplication below keeps.
			query += " order by KLI_NAZWA, s1.SLO_NUM1 desc ";
			Set<Integer> tempSet = new HashSet<Integer>();
			
			String docTypeEnum = periodDialog.getSpinnerSelectedItem();
			
			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
			tempList = new ArrayList<TripleRowItem>();
			while (cursor.moveToNext()) {
				Integer documentId = cursor.getInt(5);
				// The id is recorded before the type check, so if the first row of a result fails
				// that check, the whole result is dropped even when a later row would match.
				if (!tempSet.contains(documentId)) {
                    tempSet.add(documentId);

                    if (filterByDate) {
                        // An empty selected code means no type filter. The filter also applies
                        // only after submit.
                        if (!docTypeEnum.isEmpty()) {
                            String filterLastDocType = cursor.getString(10);
                            if (!docTypeEnum.equals(filterLastDocType)){
                                continue;
                            }
                        }
                    }

                    TripleRowItem row = new TripleRowItem();
					row.firstRow = cursor.getString(1);
					row.secondRow = cursor.getString(2);
					row.thirdRow = "";
					// The reason line stays empty unless a reason name exists and its id is
					// non-zero.
					if (!cursor.isNull(4) && cursor.getInt(6) != 0) {
						row.thirdRow = cursor.getString(4);
					}
					row.itemId = cursor.getInt(0);
					row.extraInt1 = cursor.getInt(3);
					row.extraInt2 = cursor.getInt(5);
					row.extraInt3 = cursor.getInt(8);
					row.extraInt4 = cursor.getInt(9);
					row.extraString1 = cursor.getString(7);
					// The sort key is the status's position in the registry list, falling back to
					// its SLO_NUM2. With "12,7", status 7 gets 1, while an unlisted status with
					// SLO_NUM2 3 gets 3.
					if (statuses.get(cursor.getInt(11)) != null) {
						row.extraInt5 = statuses.get(cursor.getInt(11));
					} else {
						row.extraInt5 = cursor.getInt(3);
					}
					tempList.add(row);
				} 
			}
			cursor.close();
			
			// Collections.sort is stable, so rows with equal keys keep the query's name order.
			Collections.sort(tempList, new DeactivationItemComparator());
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {

			// The field is replaced along with the adapter data, so the positions onItemClick
			// receives index the displayed rows.
			customersList = tempList;
			adapter.setData(customersList);
			adapter.notifyDataSetChanged();
		}
    }
	
	private class DeactivationItemComparator implements Comparator<TripleRowItem> {

		@Override
		public int compare(TripleRowItem first, TripleRowItem second) {
			// Ascending order by sort key: a lower registry position or SLO_NUM2 comes first.
			return first.extraInt5 - second.extraInt5;
		}
		
	}
}
