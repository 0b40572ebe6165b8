/*
 * Lets the user build a customer filter as a list of condition rows, each with a field spinner, an
 * operator spinner and a value view, and hands the finished set to the shared CustomersList
 * singleton. Each row is held in three hashtables keyed by the same row id string, which
 * makeConditionRow fills, removeFilterRow empties and cleanFilters replaces. The Go, Cancel, back
 * and Read actions set `when` and go through checkIfDataHasChanged, which compares the rows with
 * the set that was loaded and then closes, asks to save, opens the saved-filter picker or applies
 * the filter. Background tasks read, save and delete saved filters in the FILTR table, and every
 * write also queues a row in scn_upload.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerCardFilterItem;
import pl.sellero.sfa.data.CustomerFilterItem;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Acts as the click listener for the screen buttons and every row delete button, and as the
 * selection listener for every name and operator spinner; tags on the views tell the rows apart.
 */
public class CustomerFilterFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Values for `when`: the action that started checkIfDataHasChanged, which decides what happens
	 * after the change check.
	 */
	private static final int CIFC_GO = 0;
	private static final int CIFC_CANCEL = 1;
	private static final int CIFC_BACK = 2;
	private static final int CIFC_BEFORE_READ = 3;
	
	private static final int MAX_FILTERS = 10;
	/**
	 * A negative row id passed to makeConditionRow means "use lastFilterRowId".
	 */
	private static final int DEFAULT_FILTER_ORDER = -1;
	/**
	 * Argument keys and values read in onCreate and onCreateView. MODE_DPCF hides the button bar,
	 * stores the filters in onPause and locks the rows while customers are shown.
	 */
	public static final String MODE = "mode";
	public static final String NO_EDITABLE = "no_editable";
	public static final int MODE_NORMAL = 0;
	public static final int MODE_DPCF = 1;
		
	private static final String TAG = "CustomerFilterFragment";
	
	/**
	 * Compared with slo_num1 in saveNewFilter and used as the ZAKRES table value in the id range
	 * queries.
	 */
	public static final String FILTR_TABLE_RANGE_ID = "9";
	public static final String FILTR_TABLE_NAME = "FILTR";
	/**
	 * Argument that selects which CustomersList set is read and written: the substitute filters
	 * when true, otherwise the active list filter.
	 */
	public static final String USE_SUBSTITUTE_FILTERS = "customer_filter_fragment_use_substitute_filters";
    
	private LinearLayout rowLayout;
	private LinearLayout buttonsLayout;
	private AlertDialog filterPickerDialog;
	private Activity parentActivity;
	private ProgressDialog progressDialog;
	/**
	 * Parallel lists for the field spinners: index 0 is a placeholder with id "0", and index i of
	 * itemsNames labels index i of itemsIds.
	 */
	private Vector<String> itemsNames;
	private Vector<String> itemsIds; 
	private View fragmentView;
	private Button addRowButton;
	private Button goButton;
	private Button cancelButton;
	private Button skipButton;
	/**
	 * The three tables share one key, the row id as a string, so one row's view, filter item and
	 * operator spinner are all found by that key.
	 */
	private Hashtable<String, View> filtersRowView;
	private Hashtable<String, CustomerFilterItem> currentFiltersValues;
	private Hashtable<String, Spinner> operatorSpinners;

	/**
	 * Next row id to hand out. It is increased by each makeConditionRow call and reset after
	 * restoring saved rows, so new rows do not reuse an existing key.
	 */
	private int lastFilterRowId = 0;
	/**
	 * Holds one of the CIFC_* values; dialog callbacks and the save task read it later to pick the
	 * next step.
	 */
	private int when;
	private boolean screenNoEditable = false;
	/**
	 * Set by the read task from FLT_TYP and passed to the loaded filter items.
	 */
	private boolean isEditable = true;
	/**
	 * With setRetainInstance the same instance can go through onStart many times; rows are
	 * restored from CustomersList only on the first call.
	 */
	private boolean firstStart = true;
	/**
	 * Drives the enabled state of the skip button, which is enabled while rows are loaded or
	 * present.
	 */
	private boolean deleteMenuOptionEnabled = false;
	/**
	 * Recomputed in every onStart; false only in DPCF mode while customers are on screen.
	 */
	private boolean isNewConditionAllowed = true; 
	private int mode = MODE_NORMAL;
	/**
	 * Number of rows when the filter was loaded; a different count at check time counts as a
	 * change, which catches deleted rows.
	 */
	private int startNumberOfFilters;
	/**
	 * Set by makeInputPickerDialog; zero makes showReadFilterDialog show a toast instead of the
	 * picker.
	 */
	private int savedFiltersListSize = 0;
	private boolean useSubstituteFilters = false;
	/**
	 * Parameter key under which the read task receives the message shown when a stored filter is
	 * cut short.
	 */
	private static final String HANDICAPPED_FILTER_MSG_TEXT = "HANDICAPPED_FILTER_MSG_TEXT";
	private String handicappedFilerMsgText;
	
	/**
	 * Keeps the host activity; it is used for dialogs, inflaters, the result code and finish.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		parentActivity = activity;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() must not be null here, as it is dereferenced directly.
        super.onCreate(savedInstanceState);
		
		filtersRowView = new Hashtable<String, View>();
		operatorSpinners = new Hashtable<String, Spinner>();
		mode = getArguments().getInt(MODE, MODE_NORMAL);
		useSubstituteFilters = getArguments().getBoolean(USE_SUBSTITUTE_FILTERS);
		
        // The field list is built once and then kept, because the instance is retained.
        makeFilterNamesItems();
        
		currentFiltersValues = new Hashtable<String, CustomerFilterItem>();
		
		// The retained instance keeps the row tables, views and field lists across configuration
		// changes.
		setHasOptionsMenu(true);
		setRetainInstance(true);
    }
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		
    	// The view is inflated once; later calls return the cached view, still holding its rows.
    	if (fragmentView == null) {
			fragmentView = inflater.inflate(R.layout.customer_filter, container, false);
			
			addRowButton = (Button)fragmentView.findViewById(R.id.customerFilterAddConditionButton);
			addRowButton.setOnClickListener(this);
			
			// Read-only mode hides the add button here and is applied to each row in
			// makeConditionRow.
			screenNoEditable = getArguments().getBoolean(NO_EDITABLE, false);
			
			if (screenNoEditable) {
				addRowButton.setVisibility(View.GONE);
			}
			
			goButton = (Button)fragmentView.findViewById(R.id.customerFilterGoButton);
			goButton.setOnClickListener(this);
			
			cancelButton = (Button)fragmentView.findViewById(R.id.customerFilterCancelButton);
			cancelButton.setOnClickListener(this);
			
			skipButton = (Button)fragmentView.findViewById(R.id.customerFilterSkipButton);
			skipButton.setOnClickListener(this);
			skipButton.setEnabled(deleteMenuOptionEnabled);
			
			buttonsLayout = (LinearLayout)fragmentView.findViewById(R.id.customerFilterButtonsLayout);
			// Without the button bar, DPCF mode passes its filters on through onPause and
			// finishFilterScreen.
			if (mode == MODE_DPCF) {
				buttonsLayout.setVisibility(View.GONE);
			}
			
			rowLayout = (LinearLayout)fragmentView.findViewById(R.id.customerFilterRowsLayout);
			// Read here so it can be passed to the read task as a parameter.
			handicappedFilerMsgText = getString(R.string.handicapped_filter_msg_text);
		}
    	
    	return fragmentView;
	}

    /**
     * Works out whether rows may be edited, restores the stored rows on the first start only, and
     * then applies the enabled state to every row on each start.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	
    	Bpower2Logs.Companion.i(TAG, "isNewConditionAllowed:" + isNewConditionAllowed);
    	
		// Example: in DPCF mode with 3 customers on screen, rows are locked; with 0 customers, or
		// in normal mode, they stay editable.
		if (mode == MODE_DPCF && CustomersList.getInstance().getNumberOfCustomersOnScreen() > 0) {
			isNewConditionAllowed = false;
		} else {
			isNewConditionAllowed = true;
		}
		
    	if (firstStart) {
    		firstStart = false;
    		
    		int rowId;
        	Hashtable<String, CustomerFilterItem> activeFilters;
            int savedId = -1;
            
        	if (useSubstituteFilters) {
				activeFilters = CustomersList.getInstance().getSubstituteFilters();
			} else {
				activeFilters = CustomersList.getInstance().getActiveListFilter();
			}
           	
        	// Keys are row ids as strings; parseInt throws on a key that is not a number.
        	// Hashtable enumeration has no fixed order, so rows may be added in any order.
        	if (activeFilters != null) {
        		Enumeration<String> keys = activeFilters.keys();
        		
        		while (keys.hasMoreElements()) {
        			String savedOrder = keys.nextElement();
        			
        			rowId = Integer.parseInt(savedOrder);
        			
        			// Tracks the largest row id. Example: keys "0", "3", "5" give savedId 5, so
        			// lastFilterRowId becomes 6.
        			if (rowId > savedId) {
        				savedId = rowId;
        			}
        			
        			CustomerFilterItem filterItem = activeFilters.get(savedOrder);
        			
        			// Records the current field, operator and value as the start values that
        			// checkIfDataHasChanged compares against.
        			filterItem.setStartData(filterItem.getCcId(), filterItem.getOperatorId(), filterItem.getValue());
        			
        			// makeConditionRow also increases lastFilterRowId, but that value is replaced
        			// just below by the largest restored id plus one.
        			rowLayout.addView(makeConditionRow(filterItem, rowId));
        		}
        		
        		deleteMenuOptionEnabled = true;
    			skipButton.setEnabled(deleteMenuOptionEnabled);    			
        	}
        	
        	// With no stored filters savedId stays -1, so numbering starts at 0.
        	lastFilterRowId = savedId;
        	lastFilterRowId ++;
        	
    		// The baseline count is the number of rows just restored, or 0.
    		startNumberOfFilters = currentFiltersValues.size();
    	}
    	
    	// Rows are editable only when the screen is not read-only and new conditions are allowed.
    	boolean enabled = (!screenNoEditable) && isNewConditionAllowed;
		Enumeration<String> keys = filtersRowView.keys();
		
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			View itemView = filtersRowView.get(key);
			
			// name spinner ids are the row id offset by 1000
			Integer resId = Integer.valueOf(0);
			try {
				resId = Integer.parseInt(key) + 1000; 
			} catch (Exception e) {}
			// If the key does not parse, resId stays 0.
			View nameSpinner = itemView.findViewById(resId);
			nameSpinner.setEnabled(enabled);
			
			Spinner operatorSpinner = operatorSpinners.get(key);
			operatorSpinner.setEnabled(enabled);
			
			CustomerFilterItem currentFilter = currentFiltersValues.get(key);
			
			// The value view exists only after a field has been chosen in the row, since
			// onItemSelected builds it.
			if (currentFilter.getValueFormItem() != null && currentFilter.getValueFormItem().getCurrentView() != null) {
				View valueView = currentFilter.getValueFormItem().getCurrentView();				
				
				valueView.setEnabled(enabled);
			}
		}

		Bpower2Logs.Companion.i(TAG, "number of customers:" + CustomersList.getInstance().getNumberOfCustomersOnScreen());
    }

    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	Bpower2Logs.Companion.i(TAG, "onPause()");
    	
    	// DPCF mode has no Go button, so the current rows are stored whenever the screen is
    	// paused.
    	if (mode == MODE_DPCF) {
    		CustomersList.getInstance().setActiveListFilter(currentFiltersValues);
		}
    }
    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	Bpower2Logs.Companion.i(TAG, "onDestroy()");
    }
    
   
    /**
     * Entry point for the host when the screen is being left: DPCF mode stores the rows directly,
     * while normal mode runs the change check as a back action, which may ask before discarding
     * edits.
     */
    public void finishFilterScreen() {
    	if (mode == MODE_DPCF) { 
    		CustomersList.getInstance().setActiveListFilter(currentFiltersValues);
    	} else {
			when = CIFC_BACK;
			checkIfDataHasChanged();
    	}
    }
    
    /* OnClickListener */
    
    public void onClick(View v) {
    	if (v == addRowButton) {
    		if (isNewConditionAllowed) {
				rowLayout.addView(makeConditionRow(new CustomerFilterItem(true), DEFAULT_FILTER_ORDER));
			} else {
                DialogFactory.getAlertDialog(parentActivity, getString(R.string.customers_filter_dpcf_edit_not_allowed)).show();
            }
    	} else if (v == cancelButton) {
    		when = CIFC_CANCEL;
    		checkIfDataHasChanged();
    	} else if (v == goButton) {
    		when = CIFC_GO;
    		checkIfDataHasChanged();
    	} else if (v == skipButton) {
    		// Clears the rows and the stored filter in CustomersList, then finishes with
    		// RESULT_OK, so the caller continues without a filter.
    		cleanFilters();
    		parentActivity.setResult(Activity.RESULT_OK);
    		closeScreen();
    	} else {
    		if (!isNewConditionAllowed) {
                DialogFactory.getAlertDialog(parentActivity, getString(R.string.customers_filter_dpcf_edit_not_allowed)).show();
            } else {
				if (!screenNoEditable) { // remaining clicks come from row delete buttons
					removeFilterRow((String)v.getTag(R.string.tag_customer_filter_order_id));
				}
			}
    	}
    }
   
    
    /* Options menu */
    
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The options menu exists only in normal mode, and onPrepareOptionsMenu checks the mode
		// before looking up its items.
		if (mode == MODE_NORMAL) {
			inflater.inflate(R.menu.customers_filter_options, menu);		
		}
	}
	
	
	public void onPrepareOptionsMenu(Menu menu) {
		if (mode == MODE_NORMAL) {		
			// Delete is offered only when at least one row exists.
			if (currentFiltersValues.size() > 0) {
				menu.findItem(R.id.delete_menu).setEnabled(true);
			} else {
				menu.findItem(R.id.delete_menu).setEnabled(false);
			}
		}
	}
	
	
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {		
			case R.id.delete_menu:
				// With no loaded saved filter there is nothing stored to delete, so only the rows
				// are cleared; otherwise the user is asked whether to delete the saved record.
				final String fidTest = CustomersList.getInstance().getCurrentFilterId();
				if (fidTest == null || fidTest.equals("")) {
					cleanFilters();
				} else {
					showDeleteQuestionDialog(fidTest);
				}
				return true;
			case R.id.read_menu:
				// Reading runs the change check first, so unsaved edits can be saved before
				// another filter replaces them.
				when = CIFC_BEFORE_READ;
				checkIfDataHasChanged();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/* OnItemSelectedListener */
	
    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {    	
    	// Both spinners of every row call here; the field name tag tells "name" from "operator"
    	// and the order tag gives the row id.
    	String fName = (String)spinner.getTag(R.string.tag_customer_filter_field_name);
    	String fOrder = (String)spinner.getTag(R.string.tag_customer_filter_order_id);
    	
    	Bpower2Logs.Companion.i(TAG, "onItemSelected -- fieldName:" + fName + " fieldOrder:" + fOrder + " position selected:" + position);
    	
    	if (fName.equals("name")) {
    		// The position indexes the parallel itemsIds list, so position 0 stores the
    		// placeholder id "0".
    		currentFiltersValues.get(fOrder).setCcId(itemsIds.get(position));
    		
    		if (position > 0) {
    			CustomerFormItem filterItem = currentFiltersValues.get(fOrder).getValueFormItem();
    			
    			String[] operatorNames;
    			
				// Operator list choice: DPCF mode always uses filterDPCFOperators; otherwise form
				// item types 15, 7, 4 and 8 use the text operators and any other type uses the
				// number operators. Example: type 7 in normal mode gives filterTextOperators.
				if (this.mode == MODE_DPCF) {
					operatorNames = CustomerFilterItem.filterDPCFOperators;
				} else if (filterItem.getType() == 15 || filterItem.getType() == 7 || filterItem.getType() == 4
							|| filterItem.getType() == 8) {
					operatorNames = CustomerFilterItem.filterTextOperators;
				} else {
					operatorNames = CustomerFilterItem.filterNumberOperators;
				}
	    		
        		ArrayAdapter<String> filterOptionsAdapter = new ArrayAdapter<String>(parentActivity, android.R.layout.simple_spinner_item, operatorNames);
				filterOptionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				operatorSpinners.get(fOrder).setAdapter(filterOptionsAdapter);
				if (!screenNoEditable && isNewConditionAllowed) {
					operatorSpinners.get(fOrder).setEnabled(true);
				} else {
					operatorSpinners.get(fOrder).setEnabled(false);
				}
				// Selects the operator already stored in the filter item, so a restored row shows
				// its saved operator.
				operatorSpinners.get(fOrder).setSelection(currentFiltersValues.get(fOrder).getOperatorIdPosition());
				
				filterItem.setShowDisabledCombobox(true);
	    		View oView = filterItem.buildView(parentActivity);
	    		
	    		// In read-only mode the value view is made single-line when it is an EditText; for
	    		// other views the cast throws, which is caught and logged.
	    		if (screenNoEditable) {
	    			try {
	    				((EditText)oView).setSingleLine();
	    			} catch (Exception e) {
	    				Bpower2Logs.Companion.i(TAG, "singleline NOT set");
	    			}
	    		}
	    		// On an editable screen the value view follows isNewConditionAllowed; on a
	    		// read-only screen its state is left as the form item built it.
	    		if (!screenNoEditable) {
	    			oView.setEnabled(isNewConditionAllowed);
	    		}
	    		
	    		LinearLayout valueLayout = (LinearLayout)filtersRowView.get(fOrder).findViewById(R.id.customerFilterRowValueLayout);
	    		// Clearing first means that picking another field replaces the old value view
	    		// instead of adding a second one.
	    		valueLayout.removeAllViews();
	    		if (oView instanceof CheckBox) {
	    			valueLayout.setPadding(0, 8, 0, 0);
	    		}
	    		
	    		valueLayout.addView(oView);
    		} else {
    			// The placeholder entry disables the operator spinner; the value view already in
    			// the row is left in place.
    			operatorSpinners.get(fOrder).setEnabled(false);
    		}
		}
    	
    	if (fName.equals("operator")) {
    		// The operator is stored as its position in the adapter list, and that index is what
    		// gets encoded and compared.
    		currentFiltersValues.get(fOrder).setOperatorId(position);
    	}
    }
	
    public void onNothingSelected(AdapterView<?> arg0) { }

    
    /* Filters Input Picker */
	
	private void makeInputPickerDialog() {
    	savedFiltersListSize = CustomersList.getInstance().getSavedFilters().size();
    	final String[] itemsIds = new String[savedFiltersListSize];
    	CharSequence[] items = new CharSequence[savedFiltersListSize];
    	
		for (int x = 0; x < CustomersList.getInstance().getSavedFiltersOrder().size(); x++) {
			itemsIds[x] = CustomersList.getInstance().getSavedFiltersOrder().get(x);
			items[x] = (CharSequence)CustomersList.getInstance().getSavedFilters().get(itemsIds[x]);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(R.string.customer_filter_choose_saved_filter_label);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			// Picking an entry enables skip and loads that filter id in the background, passing
			// along the message used for a filter that is cut short.
			public void onClick(DialogInterface dialog, int item) {
				deleteMenuOptionEnabled = true;
				skipButton.setEnabled(deleteMenuOptionEnabled);
				
				FilterItemsReadTask fit = new FilterItemsReadTask();
				fit.addParam(HANDICAPPED_FILTER_MSG_TEXT, handicappedFilerMsgText);
				fit.execute(itemsIds[item]);
			}
		});
		
		filterPickerDialog = builder.create();	
	}
	
    @SuppressWarnings("unchecked")
	private View makeConditionRow(CustomerFilterItem filterItem, int filterRowId) {
    	LayoutInflater layoutInflater = parentActivity.getLayoutInflater();
    	View itemView = layoutInflater.inflate(R.layout.customer_filter_row, null);
    	
    	// Example: with lastFilterRowId 6 a new row gets id 6, and the increment below moves the
    	// counter to 7.
    	if (filterRowId < 0) {
    		filterRowId = lastFilterRowId; 
    	}
    	
    	Bpower2Logs.Companion.i(TAG, "makeConditionRow for ccId:" + filterItem.getCcId() + " setFilterRowId " + filterRowId);
    	
		Spinner nameSpinner = (Spinner)itemView.findViewById(R.id.customerFilterRowNameSpinner);
		nameSpinner.setId(filterRowId + 1000);
		ArrayAdapter nameOptionsAdapter = new ArrayAdapter(parentActivity, android.R.layout.simple_spinner_item, itemsNames);
		nameOptionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Bpower2Logs.Companion.i(TAG, "before set adapter");
		nameSpinner.setAdapter(nameOptionsAdapter);
		Bpower2Logs.Companion.i(TAG, "after set adapter");
		nameSpinner.setTag(R.string.tag_customer_filter_order_id, String.valueOf(filterRowId));
		nameSpinner.setTag(R.string.tag_customer_filter_field_name, "name");
		
		Spinner operatorSpinner = (Spinner)itemView.findViewById(R.id.customerFilterRowOperatorSpinner); 
		// The operator spinner stays disabled until a real field is picked in the name spinner.
		operatorSpinner.setEnabled(false);
		operatorSpinner.setTag(R.string.tag_customer_filter_order_id, String.valueOf(filterRowId));
		operatorSpinner.setTag(R.string.tag_customer_filter_field_name, "operator");
		operatorSpinner.setId(filterRowId + 2000);
		operatorSpinners.put(String.valueOf(filterRowId), operatorSpinner);
		
		ImageButton deleteButton = (ImageButton)itemView.findViewById(R.id.customerFilterRowDeleteButton);
		deleteButton.setTag(R.string.tag_customer_filter_order_id, String.valueOf(filterRowId));
		deleteButton.setOnClickListener(this);
		
		currentFiltersValues.put(String.valueOf(filterRowId), filterItem);
		
		filtersRowView.put(String.valueOf(filterRowId), itemView);
		
		lastFilterRowId ++;
		
		// "0" is the placeholder id. Otherwise the spinner is moved to the entry with a matching
		// id; an id not in itemsIds leaves the placeholder selected.
		if (!filterItem.getCcId().equals("0")) {
			for (int x = 0; x < itemsIds.size(); x++) {
				if (itemsIds.get(x).equals(filterItem.getCcId())) {
					nameSpinner.setSelection(x);
					break;
				}
			}
		}
		
		nameSpinner.setOnItemSelectedListener(this);
		operatorSpinner.setOnItemSelectedListener(this);
		

		// Read-only mode locks every control in the row and marks the item as not editable.
		if (screenNoEditable) {
			nameSpinner.setEnabled(false);
			operatorSpinner.setEnabled(false);
			filterItem.setEditable(false);
			deleteButton.setEnabled(false);
		}
		
		return itemView;
	}
    
    
	/**
	 * Removes the row from the layout and from all three tables. startNumberOfFilters is not
	 * touched, so the lower count later counts as a change.
	 */
	private void removeFilterRow(String filterOrderId) {
    	Bpower2Logs.Companion.i(TAG, "removing: " + filterOrderId);
			
		rowLayout.removeView(filtersRowView.get(filterOrderId));
		filtersRowView.remove(filterOrderId);
		
		currentFiltersValues.remove(filterOrderId);
		operatorSpinners.remove(filterOrderId);
		
		// Removing the last row disables the skip button again.
		if (currentFiltersValues.size() == 0) {
			deleteMenuOptionEnabled = false;
			skipButton.setEnabled(deleteMenuOptionEnabled);
		}
	}
	
	
	/**
	 * Fills the parallel name and id lists once: the placeholder first, then each filter field in
	 * getFiltersOrder sequence, labelled by its UIP_NAZWA value.
	 */
	private void makeFilterNamesItems() {
		//prepare lists of filters items 
		
		if (itemsNames == null) {
			itemsNames = new Vector<String>();
			itemsIds = new Vector<String>();
			
			itemsNames.add(getString(R.string.customer_filter_name_choose_label));
			itemsIds.add("0");
			
			Hashtable<String, CustomerCardFilterItem> filterItems = CustomersList.getInstance().getFilterItems();
			Vector<String> filtersOrder = CustomersList.getInstance().getFiltersOrder();
			
			for (int x = 0; x < filtersOrder.size(); x++) {
				String key = filtersOrder.get(x);
				
				itemsNames.add(filterItems.get(key).getCustomerCardItem().getFieldValue("UIP_NAZWA"));
				itemsIds.add(key);
			}
		}
	}
	
	
	/**
	 * Decides whether the rows differ from the loaded set, copies the entered values into the
	 * filter items and then acts on `when`.
	 */
	private void checkIfDataHasChanged() {
		Hashtable<String, CustomerFilterItem> savedFilters;
	        
        if (useSubstituteFilters) {
			savedFilters = CustomersList.getInstance().getSubstituteFilters();
		} else {
			savedFilters = CustomersList.getInstance().getActiveListFilter();
		}
        
		String orderId;
		boolean changed = false;
		
		Enumeration<String> keys = currentFiltersValues.keys();
		
		/* Check whether the filters have changed; current values are taken over from the form items */
		
		while (keys.hasMoreElements()) { 
			orderId = keys.nextElement();
			CustomerFilterItem filter = currentFiltersValues.get(orderId);
			
			Bpower2Logs.Companion.i(TAG, "orderId:" + orderId);
			Bpower2Logs.Companion.i(TAG, "CcId:" + filter.getCcId());
			
			// Once a change is found the comparison is skipped, but the loop keeps running so that
			// every row's value is still copied.
			if (!changed) {
				// A row counts as unchanged only if the saved set holds its key and its field,
				// operator and value equal the start values. Example: saved rows "0" and "1" plus
				// a new row "2": key "2" is missing, so the result is changed.
				if (savedFilters != null && savedFilters.get(orderId) != null) {
					if (!filter.getStartCcId().equals(filter.getCcId())) {
						Bpower2Logs.Companion.i(TAG, "1");
						changed = true;
					} else if (filter.getStartOperatorId() != filter.getOperatorId()) {
						Bpower2Logs.Companion.i(TAG, "2");
						changed = true;
					} else if (filter.getValueFormItem() == null
							|| !filter.getValue().equals(filter.getValueFormItem().getValue())) {
						Bpower2Logs.Companion.i(TAG, "3");
						changed = true;
					}
				} else {
					Bpower2Logs.Companion.i(TAG, "4");
					changed = true;
				}
			}
			
			// Copies the entered value into the item so that launchFilter and later comparisons
			// see it.
			if (filter.getValueFormItem() != null) {
				filter.setValue(filter.getValueFormItem().getValue());
			}
		}
		
		// Catches deleted rows. Example: 3 rows loaded, one removed, the other two untouched: 2 is
		// not 3, so the result is changed.
		if (!changed && startNumberOfFilters != currentFiltersValues.size()) {
			Bpower2Logs.Companion.i(TAG, "5");
			changed = true;
		}
		
        if (changed) {
        	// Leaving with changes asks before discarding them.
        	if (when == CIFC_BACK || when == CIFC_CANCEL) {
        		showCancelQuestionDialog();
        		
        		return;
        	} else {
        		// Go or Read with changes: a row whose field is still the placeholder ("0") or
        		// empty blocks saving with an error dialog.
        		boolean emptyRow = false;
        		Enumeration<CustomerFilterItem> e = currentFiltersValues.elements();
        		
        		while (e.hasMoreElements()) {
        			CustomerFilterItem item = e.nextElement();
        			
        			if (item.getCcId().equals("") || item.getCcId().equals("0")) {
        				emptyRow = true;
        				
        				break;
        			}
        		}
        		
        		if (emptyRow) {
        			DialogFactory.getAlertDialog(parentActivity, getString(R.string.dpcf_filters_empty_row_error)).show();
        		} else {
        			showSaveQuestionDialog();
        		}
        	}
        } else {
        	// No changes: back and cancel close, Read opens the picker, and Go applies the filter.
        	if (when == CIFC_BACK || when == CIFC_CANCEL) {
        		closeScreen();
        	} else if (when == CIFC_BEFORE_READ) {
        		showReadFilterDialog();
        	} else {
        		launchFilter();
        	}
        }
    }
	
	
    /**
     * Yes closes the screen without writing the rows to CustomersList; No leaves the user on the
     * screen.
     */
    private void showCancelQuestionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(R.string.message_filter_settings_not_saved)
	       .setCancelable(false)
	       .setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                closeScreen();
	           }
	       })
	       .setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       });
		       
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    
    /**
     * Yes asks for a name and saves; No carries on with the pending read or launch without saving.
     */
    private void showSaveQuestionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(R.string.message_filter_settings_save)
	       .setCancelable(false)
	       .setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                showSaveNameDialog();
	           }
	       })
	       .setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	                if (when == CIFC_BEFORE_READ) {
	                	showReadFilterDialog();
	                } else {
	                	launchFilter();
	                }
	           }
	       });
		       
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    
    /**
     * Yes runs the delete task, which also clears the rows; No only clears the rows and keeps the
     * saved record.
     */
    private void showDeleteQuestionDialog(final String fidToDelete) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(R.string.message_filter_settings_delete)
	       .setCancelable(false)
	       .setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	        		new FilterItemsDeleteTask().execute(fidToDelete);
	           }
	       })
	       .setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	        		cleanFilters();
	           }
	       });
	       
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    
    /**
     * Asks for a name and either saves a new filter or, when the name already exists for this rep,
     * offers to overwrite it. getCurrentFilterId() must not be null here.
     */
    private void showSaveNameDialog() {
    	final Dialog dialog = new Dialog(parentActivity);

    	dialog.setTitle(R.string.app_name);
    	
    	LayoutInflater mInflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = mInflater.inflate(R.layout.customer_filter_save_dialog, null);

    	final TextView nameView = (TextView)view.findViewById(R.id.customerFilterDialogNameTextView);

    	// A non-empty current filter id means a saved filter is loaded, so its name is filled in.
    	if (!CustomersList.getInstance().getCurrentFilterId().equals("")) { //edit filter
    		nameView.setText((CharSequence)CustomersList.getInstance().getSavedFilters().get(CustomersList.getInstance().getCurrentFilterId()));
    	}    	
    	
        Button okButton = (Button)view.findViewById(R.id.customerFilterDialogOkButton);
        
        okButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				String filterName = nameView.getText().toString();
				
        		// A blank or whitespace-only name shows a toast and keeps the dialog open.
        		if (filterName.trim().equals("")) {
        			Toast.makeText(parentActivity, R.string.message_filter_save_no_name, Toast.LENGTH_SHORT).show();
    			} else {
    				dialog.dismiss();
    				
		    		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		    		
		    		// The name is lowercased before the lookup and the save.
		    		final String filterNameLowerCase = filterName.toLowerCase();
		    		
		    		// Looks up a filter with the same rep and the same lowercased, trimmed name. A
		    		// match leads to the overwrite question with its FLT_ID; no match saves a new
		    		// filter.
		    		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select FLT_ID from " + FILTR_TABLE_NAME + " where FLT_ID_REP = ? and LOWER(FLT_NAZWA) = ?", new String[] { repId, filterNameLowerCase.trim()});
		    		if (cursor.moveToFirst()) {
		    			String filtrId = cursor.getString(0);
		    			cursor.close();
		    			showNameExistsQuestionDialog(filtrId, filterNameLowerCase);
		    		} else {
		    			cursor.close();
		        		new FilterItemsSaveTask(null).execute(filterNameLowerCase);
		    		}
				}
    		}
        });
        
        Button cancelButton = (Button)view.findViewById(R.id.customerFilterDialogCancelButton);
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
                       
        	public void onClick(View v) {
				dialog.dismiss();
    		}
        });
                
        dialog.setContentView(view);
        dialog.setCancelable(true);
    	dialog.setCanceledOnTouchOutside(false);
    	
    	// The window attributes are copied, widened to fill the parent and applied after show().
    	android.view.WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    	params.copyFrom(dialog.getWindow().getAttributes());
    	params.width = WindowManager.LayoutParams.FILL_PARENT;
    	params.horizontalMargin = (float)10;

        dialog.show();
        dialog.getWindow().setAttributes(params);
    }
	
	
	/**
	 * The picker is rebuilt on every call, so it reflects saves and deletes made since the last
	 * call.
	 */
	private void showReadFilterDialog() {
		makeInputPickerDialog();
		
		if (savedFiltersListSize > 0) {
			filterPickerDialog.show();
		} else {
	    	Toast.makeText(parentActivity, R.string.message_filter_no_filters,Toast.LENGTH_SHORT).show();
	    }
	    
	}
	
    
	/**
	 * Installs new, empty tables rather than clearing the old ones, resets the current filter id
	 * to "" and sets the selected CustomersList set to null.
	 */
	private void cleanFilters() {
		rowLayout.removeAllViews();
		currentFiltersValues = new Hashtable<String, CustomerFilterItem>();
		filtersRowView = new Hashtable<String, View>();
		operatorSpinners = new Hashtable<String, Spinner>();
		
		CustomersList.getInstance().setCurrentFilterId("");
		if (useSubstituteFilters) {
			CustomersList.getInstance().setSubstituteFilters(null);
		} else {
			CustomersList.getInstance().setActiveListFilter(null);
		}
	}
	
	
	private void closeScreen() {
		parentActivity.finish();
	}
	
	/**
	 * Passes the current rows to the selected CustomersList set and finishes with RESULT_OK.
	 */
	private void launchFilter() {
		if (useSubstituteFilters) {
			CustomersList.getInstance().setSubstituteFilters(currentFiltersValues);
		} else {
			CustomersList.getInstance().setActiveListFilter(currentFiltersValues);
		}
		    	
		parentActivity.setResult(Activity.RESULT_OK);
		
		parentActivity.finish();
	}
	
	/**
	 * Loads one saved filter: clears the rows on the UI thread, parses the stored text in the
	 * background, then builds rows and makes them the new baseline.
	 */
	private class FilterItemsReadTask extends AsyncTask<String, Void, Void> {
		
		private Vector<CustomerFilterItem> items;
		private Boolean isHandicapped = false;
		private Map<String, Object> params = new HashMap<String, Object>();
		/**
		 * Taken when the task is constructed; onPostExecute uses it to skip the dialogs once the
		 * activity has been collected.
		 */
		private WeakReference<Activity> activityHandle = new WeakReference<Activity>(parentActivity);
		
		@Override
		protected void onPreExecute() {
			// Existing rows are cleared before loading, so the loaded filter replaces them.
			if (parentActivity != null && !parentActivity.isFinishing()) {
		    	progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
			
		    	cleanFilters();
			}
		}
				
		@Override
		protected Void doInBackground(String... params) {			
			items = new Vector<CustomerFilterItem>();
			
			String filtrId = params[0];
			Bpower2Logs.Companion.i(TAG, "read filter data with ID:" + filtrId);
			
	    	String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
	    	
	    	Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from " + FILTR_TABLE_NAME + " where FLT_ID_REP = ? and FLT_ID = ?", new String[] { repId, filtrId});
	    	
	    	if (cursor.moveToFirst()) {
		    	StringBuilder filterDataBuffer = new StringBuilder(cursor.getString(cursor.getColumnIndex("FLT_TXT")));
		    	
		    	// An FLT_TYP of "0" marks the filter as not editable; filters saved by this screen
		    	// are written with FLT_TYP 1.
		    	if (cursor.getString(cursor.getColumnIndex("FLT_TYP")).equals("0")) {
		    		isEditable = false;
		    	} else {
					isEditable = true;
		    	}
		    	
		    	// Each record is a 12-character field id, a 3-character operator and a value as
		    	// long as that field's UTB_DLUGOSC. The loop ends only if each getValueFromSource
		    	// call shortens the buffer.
		    	while (filterDataBuffer.length() > 0) {
			    	String ifCcId = ProdInfoParser.getValueFromSource(filterDataBuffer, 12, 0, 2);
			    	String ifOperator = ProdInfoParser.getValueFromSource(filterDataBuffer, 3, 0, 2);
			    		
			    	// An empty operator segment is read as operator 0.
			    	if (ifOperator.equals("")) {
			    		ifOperator = "0";
			    	}
			    	
			    	// The field id must be a key of getFilterItems(), because its length and type
			    	// are looked up there.
			    	int valueLen = Integer.parseInt(CustomersList.getInstance().getFilterItems().get(ifCcId).getCustomerCardItem().getFieldValue("UTB_DLUGOSC"));
			    	int valueType = CustomersList.getInstance().getFilterItems().get(ifCcId).getFilterFormItem().getType();
			    	
			    	// Example: a value length of 10 with only 7 characters left marks the filter
			    	// as cut short and stops parsing; rows parsed before that are kept.
			    	if (valueLen > filterDataBuffer.length()) {
			    		isHandicapped = true;
			    		break;
			    	} else {
			    		String ifValue = ProdInfoParser.getValueFromSource(filterDataBuffer, valueLen, 0, valueType);
			    		
			    		Bpower2Logs.Companion.i(TAG, "read, ccId:" + ifCcId + " operator:" + ifOperator + " value:" + ifValue);
				    	
				    	// On a read-only screen every loaded item is non-editable, whatever
				    	// FLT_TYP says.
				    	if (screenNoEditable) {
				    		items.add(new CustomerFilterItem(ifCcId, Integer.parseInt(ifOperator), ifValue, false));
				    	} else {
				    		items.add(new CustomerFilterItem(ifCcId, Integer.parseInt(ifOperator), ifValue, isEditable));
				    	}
			    	}
		    	}
		    }
	    	
	    	cursor.close();

			// The current filter id is set even when no row matched.
			CustomersList.getInstance().setCurrentFilterId(filtrId);
	    		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (items.size() > 0) {
				for (int x = 0; x < items.size(); x++) {
					rowLayout.addView(makeConditionRow(items.get(x), DEFAULT_FILTER_ORDER));
				}
			}
			
			//if values of filters are selected - prepare copy for check if data changed when screen 'Go' button is pressed  
	    	if (useSubstituteFilters) {
				CustomersList.getInstance().setSubstituteFilters(currentFiltersValues);
			} else {
				CustomersList.getInstance().setActiveListFilter(currentFiltersValues);
			}
			
			startNumberOfFilters = currentFiltersValues.size();
			
			if (activityHandle.get() != null) {
				progressDialog.dismiss();
			}

			// The message is shown only when parsing stopped early, the activity is still there
			// and the text was passed in.
			if (isHandicapped && activityHandle.get() != null && paramExists(HANDICAPPED_FILTER_MSG_TEXT)) {
				AlertDialog dialog = DialogFactory.getAlertDialog(
					activityHandle.get(), (String)params.get(HANDICAPPED_FILTER_MSG_TEXT)
				);
				
				if (dialog != null) {
					dialog.show();
				}
			}
		}
		
		/**
		 * Stores a value under a key for onPostExecute; paramExists reports whether that key was
		 * set.
		 */
		public void addParam(String key, Object value) {
			params.put(key, value);
		}

		private Boolean paramExists(String key) {
			return params.containsKey(key);
		}
	}

	/**
	 * Encodes the current rows and writes them as a FILTR row: a null or empty id creates a new
	 * filter, any other id updates that one. The result codes drive the message in onPostExecute.
	 */
	private class FilterItemsSaveTask extends AsyncTask<String, Void, Integer> {
		public static final int RESULT_FAIL = -1;
		public static final int RESULT_OK = 1;
		public static final int RESULT_LIMIT_ERROR = -2;
		
		private String filterName = null;
		private String filtrId = null;
		
		public FilterItemsSaveTask (String existingFiltrId) {
			filtrId = existingFiltrId;
		}
		
		@Override
		protected void onPreExecute() {
			if (parentActivity != null && !parentActivity.isFinishing()) {
		    	progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
			}
		}

		@Override
		protected Integer doInBackground(String... args) {
			filterName = args[0];
			
			// Uses the same fixed-width layout as the read task: a 12-character field id, a
			// 3-character operator and a value of UTB_DLUGOSC characters, one record after
			// another.
			Enumeration<CustomerFilterItem> e = currentFiltersValues.elements();

			String encodedFilter = "";
			CustomerFilterItem item = null;
			
			while (e.hasMoreElements()) {
				item = e.nextElement();
				
		    	String filterItem = ProdInfoParser.changeValueToString(item.getCcId(), 12, 0, 2, false); 
		    	filterItem += ProdInfoParser.changeValueToString(String.valueOf(item.getOperatorId()), 3, 0, 2, false);
		    	
		    	int valueLen = Integer.parseInt(CustomersList.getInstance().getFilterItems().get(item.getCcId()).getCustomerCardItem().getFieldValue("UTB_DLUGOSC"));
		    	int valueType = CustomersList.getInstance().getFilterItems().get(item.getCcId()).getFilterFormItem().getType();
		    	
		    	// Every row must have a value form item at this point.
		    	String itemValue = item.getValueFormItem().getValue();
		    	Bpower2Logs.Companion.i(TAG, "value field:" + valueLen + " - " + valueType + " - " + itemValue);
		    	
		    	filterItem += ProdInfoParser.changeValueToString(itemValue, valueLen, 0, valueType, false);

		    	Bpower2Logs.Companion.i(TAG, "encoded row:" + filterItem);
			    	
		    	encodedFilter += filterItem;
			}
			
			int result = RESULT_FAIL;
			
			// With no rows the encoded text is empty, so nothing is written and the result is
			// RESULT_FAIL.
			if (!encodedFilter.equals("")) {
				if(filtrId == null || filtrId.equals("")){
					result = saveNewFilter(filterName, encodedFilter);
				}
				else {
					result = updateExistingFilter(filterName,encodedFilter);
				}
			}
		    
			return result;
		}

		/**
		 * Replaces the FILTR row under the existing id and queues an upload_update for it, in one
		 * transaction. The commit happens only if both writes succeed; otherwise endTransaction in
		 * the finally block rolls back.
		 */
		private int updateExistingFilter(final String newFilterName, final String newFilterValue)
		{
			Bpower2Logs.Companion.i(TAG, "updateExistingFilter");
			// filtrId must be numeric; a non-numeric id throws before the transaction starts.
			int filterNumericId = Integer.parseInt(this.filtrId);
			
    		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
    		
    		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
    		db.beginTransaction();
    		
    		DatabaseUtils.InsertHelper uploadInsert = new DatabaseUtils.InsertHelper(db, "scn_upload");
    		DatabaseUtils.InsertHelper insertFilter = new DatabaseUtils.InsertHelper(db, FILTR_TABLE_NAME);
    		 
    		int result = RESULT_FAIL;
    		
    		try
    		{
    			long newRowId;
    			int id = filterNumericId; 
    			
    			ContentValues fv = new ContentValues();
    			fv.put("FLT_ID", id);
    			fv.put("FLT_ID_REP", repId);
    			fv.put("FLT_NAZWA", newFilterName);
    			fv.put("FLT_TYP", 1);
    			fv.put("FLT_TXT", newFilterValue);
    			newRowId = insertFilter.replace(fv);
    			
    			if (newRowId > -1) {
	    			// The stored row is read back as a string and queued in scn_upload as the
	    			// update payload.
	    			String filterAsUpload = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from " + FILTR_TABLE_NAME + " where FLT_ID =" + id);
	    			ContentValues uploadData = new ContentValues();
	    			uploadData.put("table_name", FILTR_TABLE_NAME);
	    			uploadData.put("fields", filterAsUpload);
	    			uploadData.put("type", "upload_update");
	    			uploadData.put("is_main_table", "0");
	    			
	    			newRowId = uploadInsert.replace(uploadData);
	    			
	    			if(newRowId > -1) {
	    				db.setTransactionSuccessful();
	    				CustomersList.getInstance().rebuildSavedFiltersList();
	    				
	    				result = RESULT_OK;
	    			}
	    			
    			}
    		}
    		catch(Exception e)
    		{
    			// An exception leaves result at RESULT_FAIL, and the transaction is not marked
    			// successful.
    			Bpower2Logs.Companion.i(TAG, e.getMessage());
    		}
    		finally
    		{
    			insertFilter.close();
    			uploadInsert.close();
    			db.endTransaction();
    		}
			
			return result;
		}

		/**
		 * Gets a new id from this rep's ZAKRES range and, in one transaction, stores the consumed
		 * range, the new FILTR row and an upload entry for each. Example: zak_min 40 and zak_max
		 * 50 give id 41, and ZAK_MIN is stored as 41, so the next save gets 42; once zak_min
		 * reaches 50, 51 exceeds the maximum and RESULT_LIMIT_ERROR is returned.
		 */
		private int saveNewFilter(final String newFilterName,final String newFilterValue) {
			Bpower2Logs.Companion.i(TAG, "saveNewFilter");
				
	    	String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
			
	    	Cursor cursor = null;
	    	boolean canSaveFiltr = false;
	    	
	    	try{
		    	// Saving needs exactly one active slownik row named FILTR whose slo_num1 equals
		    	// FILTR_TABLE_RANGE_ID; a null slo_num1 throws inside the try and returns
		    	// RESULT_FAIL.
		    	cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select slo_num1 from slownik where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?", new String[] {FILTR_TABLE_NAME});
		    	
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
					
					canSaveFiltr = cursor.getString(0).equals(FILTR_TABLE_RANGE_ID);
				}
	    	}catch(Exception e){
	    		return RESULT_FAIL;
	    	}finally{
	    		if(cursor!=null)
	    			cursor.close();
	    	}
	    	
	    	if (!canSaveFiltr) {
	    		return RESULT_LIMIT_ERROR;
	    	}
	    	
	    	String query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = " + repId + " and ZAK_TABELA = " + FILTR_TABLE_RANGE_ID;
	    	
	    	Hashtable<String,String> filterIdsHash = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
	    	
	    	// The returned hashtable uses lower-case column names as keys.
	    	Bpower2Logs.Companion.i(TAG, "min:" + filterIdsHash.get("zak_min") + " max:" + filterIdsHash.get("zak_max") + " zak:" + filterIdsHash.get("zak_tabela"));
	    	
	    	// With no range row for this rep there is no id to hand out, which counts as a limit
	    	// error.
	    	if (filterIdsHash.get("zak_min") == null || filterIdsHash.get("zak_max") == null) {
	    		return RESULT_LIMIT_ERROR;
	    	}
	    	int id = Integer.parseInt(filterIdsHash.get("zak_min")) + 1;
	    	if(id <= Integer.parseInt(filterIdsHash.get("zak_max")))
	    	{//save
	    		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
	    		db.beginTransaction();
	    					
	    		int result = RESULT_FAIL;
	    		
	    		DatabaseUtils.InsertHelper rangeInsert = new DatabaseUtils.InsertHelper(db, "ZAKRES");
	    		DatabaseUtils.InsertHelper uploadInsert = new DatabaseUtils.InsertHelper(db, "scn_upload");
	    		DatabaseUtils.InsertHelper insertFilter = new DatabaseUtils.InsertHelper(db, FILTR_TABLE_NAME);
	    		
	    		try {
	    			ContentValues rangeData = new ContentValues();
	    			rangeData.put("ZAK_TABELA", filterIdsHash.get("zak_tabela"));
	    			rangeData.put("ZAK_ID_REP", repId);
	    			rangeData.put("ZAK_MIN", String.valueOf(id));
	    			rangeData.put("ZAK_MAX", filterIdsHash.get("zak_max"));
	    			
	    			// Writing the raised ZAK_MIN first consumes the id; if any later step fails,
	    			// the whole transaction is rolled back.
	    			long i = rangeInsert.replace(rangeData);

					//insert to upload scn_upload
					if (i > -1) {
						// The updated range row is queued as an upload_update, followed by the new
						// FILTR row as an upload_insert marked as the main table.
						String filterIdsUpload = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from ZAKRES where ZAK_ID_REP = " + repId + " and ZAK_TABELA = " + FILTR_TABLE_RANGE_ID);
						
						ContentValues uploadData = new ContentValues();
						uploadData.put("table_name", "ZAKRES");
						uploadData.put("fields", filterIdsUpload);
						uploadData.put("type", "upload_update");
						uploadData.put("is_main_table", "0");
						
						long newRowId = uploadInsert.replace(uploadData);
		
						if (newRowId > -1) {			
							ContentValues fv = new ContentValues();
							fv.put("FLT_ID", id);
							fv.put("FLT_ID_REP", repId);
							fv.put("FLT_NAZWA", newFilterName);
							fv.put("FLT_TYP", 1);
							fv.put("FLT_TXT", newFilterValue);
							
							newRowId = insertFilter.replace(fv);

							if (newRowId > -1) {
								String filterAsUpload = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from " + FILTR_TABLE_NAME + " where FLT_ID =" + id);
								uploadData = new ContentValues();
								uploadData.put("table_name", FILTR_TABLE_NAME);
								uploadData.put("fields", filterAsUpload);
								uploadData.put("type", "upload_insert");
								uploadData.put("is_main_table", "1");
								
								newRowId = uploadInsert.replace(uploadData);
								
								if(newRowId > -1) {
									db.setTransactionSuccessful();
									CustomersList.getInstance().rebuildSavedFiltersList();
							    	
									// The new id becomes the current filter, so a later save of
									// the same rows is treated as editing it.
									CustomersList.getInstance().setCurrentFilterId(String.valueOf(id));
									result = RESULT_OK;
								}
							}
						}
					}
				} catch (Exception e) {
					Bpower2Logs.Companion.i(TAG, e.getMessage());
				} finally {
					rangeInsert.close();
					insertFilter.close();
					uploadInsert.close();
					db.endTransaction();
				}
					
				return result;
	    	}
	    	
			return RESULT_LIMIT_ERROR;
		}
		
				
		@Override
		protected void onPostExecute(Integer result) {
			if (parentActivity != null && !parentActivity.isFinishing()) {
				progressDialog.dismiss();
				
				if (result == RESULT_FAIL) {
					Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
				} else if (result == RESULT_LIMIT_ERROR) {
                    DialogFactory.getAlertDialog(
                            parentActivity, getString(R.string.message_id_range_max)).show();
				} else {
					Toast.makeText(parentActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
					
			    	if (when == CIFC_BEFORE_READ) {
			    		showReadFilterDialog();
			    	} else {
			    		launchFilter();
			    	}
				}
			}
		}
	}
	
	/**
	 * Yes overwrites the existing filter under its id; No reopens the name dialog so another name
	 * can be entered.
	 */
	private void showNameExistsQuestionDialog(final String filtrId, final String filterName)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(R.string.customer_filter_name_exists)
       .setCancelable(false)
       .setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                new FilterItemsSaveTask(filtrId).execute(filterName);
           }
       })
       .setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                showSaveNameDialog();
           }
       });
	       
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Deletes a saved filter: the rows are cleared first, then a delete entry is queued in
	 * scn_upload and the FILTR row is removed.
	 */
	private class FilterItemsDeleteTask extends AsyncTask<String, Void, Void> {
		
		private boolean result = false;
		
		@Override
		protected void onPreExecute() {
			if (parentActivity != null && !parentActivity.isFinishing()) {
		    	progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
			
				cleanFilters();
			}
		}
				
		@Override
		protected Void doInBackground(String... args) {			
			result = false;
			
			String fid = args[0];

	    	ContentValues uploadData = new ContentValues();
	
	    	uploadData.put("table_name", FILTR_TABLE_NAME);
	    	// The payload is FLT_ID, the separator string from resources and the filter id.
	    	uploadData.put("fields", "FLT_ID" + getString(R.string.synchronization_data_value_separator) + fid);
	    	uploadData.put("type", "upload_delete");
	    	
	    	// The delete counts as done only if the upload row is inserted and at least one FILTR
	    	// row is deleted; only then is the saved list rebuilt.
	    	if (SFARuntime.getInstance().getSfaDb().insertRowQuery("scn_upload", uploadData) > 0) {
		    	if (SFARuntime.getInstance().getSfaDb().deleteRowQuery(FILTR_TABLE_NAME, "FLT_ID=" + fid) > 0) {
			    		
			    	CustomersList.getInstance().rebuildSavedFiltersList();
			    		
			    	result = true;
		    	}
	    	}
	    	
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (parentActivity != null && !parentActivity.isFinishing()) {
				progressDialog.dismiss();
				
				// this.result reads the task's field; the Void parameter has the same name and is
				// unused.
				if (this.result) {
					Toast.makeText(parentActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
