/*
 * Shows one order document as a tabbed activity: a product grid, a conditions tab, and, in ACTUAL
 * mode, a previous-orders tab. onCreate copies the intent extras into fields and clears the shared
 * ProductsList form values. It then checks that a document-number pattern exists for the order
 * subtype, and either builds the tabs or closes the screen. The first onStart loads the order's
 * stored PRODINFO_ZS text, parses it with ProdInfoParser and puts the result into ProductsList.
 * Back presses either leave directly or go through the OrderScreenSaver singleton, whose
 * registered parent is this activity; the static helpers choose a price list and report it through
 * PricelistSelectedListener.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.data.OrderScreenSaver;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.OrderConditionsFragment;
import pl.sellero.sfa.fragments.OrderPreviousFragment;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.OrderTabHost;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Implements OnCancelListener so that cancelling either noDataToSaveInfo or addErrorDialog closes
 * the screen.
 */
public class OrderScreen extends BaseActivity implements android.content.DialogInterface.OnCancelListener {
	//Declarations
	public static final String TAG = "OrderScreen";
	/**
	 * Set to this activity in onCreate; onBackPressed uses it as the context for its dialog
	 * builder.
	 */
	private Context ctx;
	/**
	 * Assigned only when a document-number pattern exists and the range check passes, so it stays
	 * null on the paths that close the screen; setConditionsFragment checks it for null.
	 */
	OrderTabHost mTabHost;
	private ProgressDialog progressDialog;
	/**
	 * Filled by setConditionsFragment; the tab-change listener and onActivityResult read it.
	 */
	private OrderConditionsFragment conditionsFragment = null;
	private int formId;
	private int orderId;
	private int relatedFormId;
	private int idLength;
	private int formDataId;
	private String clientId;
	private String prodinfo;
	/**
	 * Holds one of the ORDER_SCREEN_MODE_* values; readOrderDetails may rewrite it before the
	 * fragment bundles are built, so every tab receives the adjusted mode.
	 */
	private int screenMode;
	private int subType;
	private int docType;
	private int customerVisit;
	private boolean recalculateDates;
	private int recallOrderId = 0;
	private int orderStatus = 0;
	private int merchantId;
	/**
	 * The first onStart sets this to false, so stored product data loads once per activity
	 * instance; onCreate runs before onStart on a new instance, so onCreate always sees true.
	 */
	private boolean firstStart = true;
	private boolean copyValuesFormOldOrder = false;
	/**
	 * Starts as "", but getString in onCreate can replace it with null when the extra is absent;
	 * prepareMonitoringFragment treats null and "" alike as no price list.
	 */
	private String selectedPriceListId = "";
	/**
	 * Copied from the conditions fragment on every tab switch and returned by getSupplierId; null
	 * until the first such switch.
	 */
	private String supplierId;


	//Statics
	public final static String ORDER_SCREEN_FORM_ID = "order_screen_form_id";
	public final static String ORDER_SCREEN_CLIENT_ID = "order_screen_client_id";
	public final static String ORDER_SCREEN_VISIT_ID = "order_screen_visit_id";
	public final static String ORDER_SCREEN_RELATED_FORM_ID = "order_screen_rel_form_id";
	public final static String ORDER_SCREEN_ID_LEN = "order_screen_id_len";
	public final static String ORDER_SCREEN_FORM_DATA_ID = "order_screen_form_data_id";
	public final static String ORDER_SCREEN_PRODINFO = "order_screen_prodinfo";
	public final static String ORDER_SCREEN_MODE = "order_screen_mode";
	public final static String ORDER_SCREEN_CUSTOMER_VISIT = "order_screen_customer_visit";
	public final static String COPY_OLD_VALUES_TO_NEW_ORDER = "copy_new_values_to_new_order";
	public final static String ORDER_SCREEN_ORDER_STATUS = "order_screen_order_status";


	public final static String AUDITED_VISIT_ID = "audited_visit_id";

	/**
	 * Screen modes: readOrderDetails changes only ACTUAL, PREVIEW and HISTORICAL, and leaves
	 * PREVIOUS and RECALL as passed in.
	 */
	public final static int ORDER_SCREEN_MODE_ACTUAL = 10;
	public final static int ORDER_SCREEN_MODE_PREVIOUS = 11;
	public final static int ORDER_SCREEN_MODE_PREVIEW = 12;
	public final static int ORDER_SCREEN_MODE_HISTORICAL = 13;
	public final static int ORDER_SCREEN_MODE_RECALL = 14;
	public static final int ORDER_SCREEN_UNKNOWN_ERROR = -99;
	
	public final static String ORDER_SCREEN_SUB_TYPE = "order_screen_sub_type";
	
	public final static String ORDER_SCREEN_SELECTED_PRICELIST_ID = "order_screen_selected_pricelist_id";
	
	public final static String ORDER_SCREEN_RECALL_ORDER_ID = "order_screen_recall_order_id";
	
	
	private AlertDialog noDataToSaveInfo;
	private AlertDialog addErrorDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must contain order_tabhost, which is looked up once the pattern check passes.
		setContentView(R.layout.order_tabhost_layout);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(this.getString(R.string.app_name) + " - " + this.getString(R.string.todays_visit_order_screen_title));
		ctx = this;
		
		//ustaw dane ekranu
		Bundle extras = getIntent().getExtras();
		// Without extras every field keeps its default: ints 0, clientId and prodinfo null.
		if (extras != null) {
			formId = extras.getInt(ORDER_SCREEN_FORM_ID);
			orderId = extras.getInt(ORDER_SCREEN_VISIT_ID);
			relatedFormId = extras.getInt(ORDER_SCREEN_RELATED_FORM_ID);
			idLength = extras.getInt(ORDER_SCREEN_ID_LEN);
			formDataId = extras.getInt(ORDER_SCREEN_FORM_DATA_ID);
			clientId = extras.getString(ORDER_SCREEN_CLIENT_ID);
			prodinfo = extras.getString(ORDER_SCREEN_PRODINFO);
			screenMode = extras.getInt(ORDER_SCREEN_MODE);
			subType = extras.getInt(ORDER_SCREEN_SUB_TYPE);
			docType = extras.getInt("monitoring_screen_document_type");
			customerVisit = extras.getInt(ORDER_SCREEN_CUSTOMER_VISIT);
			recalculateDates = extras.getBoolean("recalculate_dates", false);
			recallOrderId = extras.getInt(ORDER_SCREEN_RECALL_ORDER_ID);
			selectedPriceListId = extras.getString(ORDER_SCREEN_SELECTED_PRICELIST_ID);
			// These three are read from the intent directly, with defaults 0, 0 and false.
			merchantId = getIntent().getIntExtra("merchant_id", 0);
			orderStatus = getIntent().getIntExtra(OrderScreen.ORDER_SCREEN_ORDER_STATUS, 0);
			copyValuesFormOldOrder = getIntent().getBooleanExtra(COPY_OLD_VALUES_TO_NEW_ORDER, false);
			
			// Each log line joins key and value with no separator, e.g. "order_screen_mode10".
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_CUSTOMER_VISIT + customerVisit);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_CLIENT_ID + clientId);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_FORM_ID + formId);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_VISIT_ID + orderId);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_RELATED_FORM_ID + relatedFormId);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_ID_LEN + idLength);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_FORM_DATA_ID + formDataId);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_PRODINFO + prodinfo);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_MODE + screenMode);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_SUB_TYPE + subType);
			Bpower2Logs.Companion.i(TAG, "monitoring_screen_document_type" + docType);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_RECALL_ORDER_ID + recallOrderId);
			Bpower2Logs.Companion.i(TAG, ORDER_SCREEN_ORDER_STATUS + orderStatus);
			Bpower2Logs.Companion.i(TAG, COPY_OLD_VALUES_TO_NEW_ORDER + copyValuesFormOldOrder);
		}

		
		if (firstStart) {
			// PREVIOUS mode works in the ProductsList slot keyed "1", matching window_id "1" in
			// the grid bundle and the "1" used in onStart and submitPreviousResult; other modes
			// clear the default slot.
			if (screenMode == ORDER_SCREEN_MODE_PREVIOUS) {
				ProductsList.getInstance().clearScreenFormValues("1");
			} else {
				ProductsList.getInstance().clearScreenFormValues();
			}
			// Starts the screen with the MonitoringScreen change flag cleared.
			MonitoringScreen.setDataHasChanged(false);
			// Only saved orders (id above 0) add the ZLECENIE_SP document name to the title; if no
			// row matches, the title is unchanged.
			if (orderId > 0) {
				String query = "select ZSP_DOK_NAZWA from ZLECENIE_SP where ZSP_ID = " + orderId;
				Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
				if (c.moveToFirst()) {
					this.setTitle(this.getTitle() + " " + c.getString(0));
				}
				c.close();
			}
			
			Bpower2Logs.Companion.i(TAG,"subType:"+subType);
			
			// Subtype 0 reads the standard key with a built-in default, so its pattern is never
			// empty; any other subtype reads "doc_no_pattern_order_" plus the number, e.g. 3 gives
			// "doc_no_pattern_order_3", and defaults to "", which leads to the toast-and-finish
			// branch.
			String pattern = "";
			if (subType == 0) {
				pattern = SysRegistryUtils.getInstance().getStringRegistryValue("doc_no_pattern_order_standard", "ZA/$RepID$/$RR$/$NNNNNN=246$");
			} else {
				pattern = SysRegistryUtils.getInstance().getStringRegistryValue("doc_no_pattern_order_"+subType, "");
			}
			if (!pattern.equals("")) {
				// Only element 2 of the decoded array matters here; null or any value other than
				// "1" goes on to build the tabs.
				String[] patternInfo = SysRegistryUtils.getInstance().decodeOrderNumber(pattern);
				if (patternInfo[2] != null && patternInfo[2].equals("1") ) {   //Check if last doc id extends allowed order range
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.message_id_range_max)
					       .setPositiveButton(getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
					        	public void onClick(DialogInterface dialog, int id) {
					        		// cancel, not dismiss, so onCancel runs and the activity
					        		// finishes after the user taps OK.
					        		dialog.cancel();
					        	}
					       });
					addErrorDialog = builder.create();
					addErrorDialog.setOnCancelListener(this);
					addErrorDialog.show();
				} else {
				
			
			    //Read order details
				readOrderDetails();
			    
			 	// readOrderDetails must run before the bundles are prepared, because it can change
			 	// screenMode and load prodinfo, and both go into the tab arguments.
			 	mTabHost = (OrderTabHost)findViewById(R.id.order_tabhost);
				mTabHost.setup(this, this.getSupportFragmentManager(), android.R.id.tabcontent);
				// Tabs are tagged with their label strings, with index 0 the product grid, 1 the
				// conditions and 2 the previous orders; onBackPressed finds the conditions
				// fragment by the same label tag.
				mTabHost.addTab(mTabHost.newTabSpec(this.getString(R.string.todays_visit_normal_tab_label)).setIndicator(this.getString(R.string.todays_visit_normal_tab_label)), RecyclerMonitoringFragment.class, prepareMonitoringFragment());
				mTabHost.addTab(mTabHost.newTabSpec(this.getString(R.string.todays_visit_conditions_tab_label)).setIndicator(this.getString(R.string.todays_visit_conditions_tab_label)), OrderConditionsFragment.class, prepareHeaderFragmentArg());
				// Opens on the conditions tab.
				mTabHost.setCurrentTab(1);
				// Each tab switch takes a snapshot of the supplier chosen in the conditions
				// fragment, if one has been registered.
				mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					
					@Override
					public void onTabChanged(String tabId) {
						if (conditionsFragment != null) {
							supplierId = conditionsFragment.getSupplierId();
						}
					}
				});
				// The check uses screenMode as adjusted by readOrderDetails, so a saved order
				// switched to PREVIEW gets no previous-orders tab.
				if (screenMode == ORDER_SCREEN_MODE_ACTUAL) {
					mTabHost.addTab(mTabHost.newTabSpec(this.getString(R.string.todays_visit_previous_tab_label)).setIndicator(this.getString(R.string.todays_visit_previous_tab_label)), OrderPreviousFragment.class, preparePreviousOrderFragment());
				}

				// The open trace is finished here and on the missing-pattern path, but not when
				// the range-error dialog is shown.
				getTrace(Traces.VISIT_FORM_OPEN_UIN).finish(false);
				}
				
			} else {
				getTrace(Traces.VISIT_FORM_OPEN_UIN).finish(false);
				// No pattern for this subtype: inform the user and close the screen without
				// building any tabs.
				Toast.makeText(this, R.string.message_no_doc_pattern, Toast.LENGTH_LONG).show();
				this.finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hands this activity to the OrderScreenSaver singleton on every resume, including returns
		// from other activities.
		OrderScreenSaver.getInstance().registerParetnActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is cleared first, so later onStart calls, e.g. after returning from another
		// activity, skip reloading.
		if (firstStart) {
			firstStart = false;
			// The text is stored in chunks ordered by PIZ_NR and joined in that order, e.g. rows
			// "AB" then "CD" give "ABCD"; orderId 0 is passed as "0".
			String query = "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP = ? order by PIZ_NR";
			Cursor c =  SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String [] {orderId +""});
			StringBuilder prodInfoSrouce = new StringBuilder();
			while (c.moveToNext()) {
				prodInfoSrouce.append(c.getString(0));
			}
			c.close();			
			System.err.println("formDataId " + formDataId +" source "  + prodInfoSrouce + " idLength " + idLength);
			// No rows leaves ProductsList in the cleared state set in onCreate.
			if (prodInfoSrouce.length() > 0) {
				Vector<SimpleFormItem> form_items = new Vector<SimpleFormItem>();
				// Builds the form item definitions for formDataId and stores them in ProductsList;
				// the parser then uses them and idLength to turn the text into a map of key to
				// rows of column-index values.
				SimpleFormBuilderTask.buildFormItems(formDataId, form_items);
				ProductsList.getInstance().setDataFormItems(form_items);
				Map<String, Vector<Hashtable<Integer, String>>> orderItems =  ProdInfoParser.changeProdInfoDataToReadableForm(prodInfoSrouce, idLength, form_items);
				// PREVIOUS data goes to slot "1" with no total; other modes fill the default slot
				// and recompute the order value.
				if (screenMode == ORDER_SCREEN_MODE_PREVIOUS) {
					ProductsList.getInstance().setScreenFormValues(orderItems, "1");
				} else {
					ProductsList.getInstance().setScreenFormValues(orderItems);
					ProductsList.getInstance().countOrderValue();
				}
			}				
		}
		
	}
	
	@Override
	public void onBackPressed() {
		Bpower2Logs.Companion.i(TAG, "onBackPressed(), screenMode:"+screenMode);
		
		OrderConditionsFragment fragment = null;
		// Any exception from the lookup or the cast is swallowed, which leaves fragment null and
		// counts as allowed to save.
		try {
			//Conditions Fragment
			fragment = (OrderConditionsFragment)this.getSupportFragmentManager().findFragmentByTag(this.getString(R.string.todays_visit_conditions_tab_label));
		} catch (Exception e) {
			//do nothing
		}
		boolean dontSaveVisit = false;
		
		if (fragment != null) {
			dontSaveVisit = fragment.getDontSaveForm();
		}
		
		
		// Leaves at once when the mode is neither ACTUAL nor RECALL, the saver has no conditions
		// activity, the saver is waiting for a result, or the conditions fragment marks the form
		// as not to be saved; a pending wait flag is cleared before leaving.
		if ( !(screenMode == ORDER_SCREEN_MODE_ACTUAL || screenMode == ORDER_SCREEN_MODE_RECALL) || 
				OrderScreenSaver.getInstance().getConditionsActivity() == null || 
				OrderScreenSaver.getInstance().getWaitingForResult() || 
				dontSaveVisit) {
			if (OrderScreenSaver.getInstance().getWaitingForResult()) {
				OrderScreenSaver.getInstance().setWaitingForResult(false);
				super.onBackPressed();
			} else {
				super.onBackPressed();
			}
		} else {
			// Yes cancels the dialog, so onCancel finishes the screen without saving; No dismisses
			// it, so onCancel does not run, and returns the user to the product grid.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        switch (which){
	    	        case DialogInterface.BUTTON_POSITIVE:
	    	        	dialog.cancel();
	    	            break;
	    	        case DialogInterface.BUTTON_NEGATIVE:
	    	        	if (dialog == noDataToSaveInfo) {
	    	        		mTabHost.setCurrentTab(0);
	    	        	}
	    	        	dialog.dismiss();
	    	            break;
	    	        }
	    	    }
	    	};
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    	builder.setPositiveButton(this.getString(R.string.button_yes_label), dialogClickListener)
	    	    .setNegativeButton(this.getString(R.string.button_no_label), dialogClickListener);
			Bpower2Logs.Companion.i(TAG, "FORM VALUE:"+ProductsList.getInstance().getScreenFormValue(idLength));
			//check whether the form holds any product items
			if (!ProductsList.getInstance().getScreenFormValue(idLength).equals("")){
				// Scans every row's column 101 as an integer, stopping both loops at the first
				// positive value; null or non-numeric values throw NumberFormatException and are
				// skipped, e.g. "0", "abc", "2" sets notEmpty at the third row.
				Map<String, Vector<Hashtable<Integer, String>>> productsListValues = ProductsList.getInstance().getProductsListValues();
				boolean notEmpty = false;
				
				for (String key : productsListValues.keySet()) {
		    		  if (notEmpty) break;
		    		  Vector<Hashtable<Integer, String>> rows = productsListValues.get(key);
		    		  for (int j = 0; j < rows.size(); j++) {
		    			  String value = rows.get(j).get(101);
		    			  try {
		    				  if (Integer.parseInt(value) > 0) {
		    					  notEmpty = true;
		    					  break;
		    				  }
		    			  } catch (NumberFormatException ex) {}
		    		  }
		  		}
								
				// With no positive quantity the same question as for an empty form is shown; it is
				// not cancelable, so only its buttons close it.
				if (!notEmpty) { 
					builder.setMessage(this.getString(R.string.order_no_product_message));
					noDataToSaveInfo = builder.create();
					noDataToSaveInfo.setOnCancelListener(this);
					noDataToSaveInfo.setCancelable(false);
					noDataToSaveInfo.show();
				} else {
					// Switches to the conditions tab before OrderScreenSaver submits the form.
					mTabHost.setCurrentTab(1);		
					OrderScreenSaver.getInstance().submitForm();
				}
			} else {
				// An empty serialized form value means there is nothing to save, so the user is
				// asked the same question.
				builder.setMessage(this.getString(R.string.order_no_product_message));
				noDataToSaveInfo = builder.create();
				noDataToSaveInfo.setOnCancelListener(this);
				noDataToSaveInfo.setCancelable(false);
				noDataToSaveInfo.show();
			}

		}
			
	}

	public static void showPricelistSelectDialog (final Vector<String[]> pricelistsList, final Activity activity,  final PricelistSelectedListener listener) {
		// With more than one list the user picks by label (element 1) and the id (element 0) is
		// reported; exactly one list is reported at once with no dialog; null or empty shows a
		// toast and reports null.
		if (pricelistsList != null && pricelistsList.size() > 1) {
			CharSequence[] items = new CharSequence [pricelistsList.size()];
			for (int i=0;i < pricelistsList.size(); i++) {
				items[i] = pricelistsList.get(i)[1];
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			// -1 leaves no item preselected; a tap dismisses the dialog and reports that row's id.
			// Touching outside does not close it, but the back key can still cancel it, and then
			// the listener is never called.
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int which) {
			        	   dialog.dismiss();
			        	   String pricelistId = pricelistsList.get(which)[0];
			        	   listener.pricelistSelected(pricelistId);
			           }
			    });
			Dialog d = builder.create();			
			d.setCanceledOnTouchOutside(false);
			d.show();
		} else {
			if (pricelistsList != null && pricelistsList.size() == 1) {
				listener.pricelistSelected(pricelistsList.get(0)[0]);
			} else {
				Toast.makeText(activity, R.string.pricelist_not_available_message, Toast.LENGTH_LONG).show();
				listener.pricelistSelected(null);
			}
			
		}
		
	}
	
	/**
	 * Prepare Fragment arguments
	 * @return Bundle
	 */
	private Bundle prepareHeaderFragmentArg() {
		// Carries the intent data, with screenMode as adjusted, to the conditions tab; formId goes
		// under the plain key "form_id".
		Bundle out = new Bundle();
		out.putInt("form_id", formId);
		out.putInt(ORDER_SCREEN_MODE, screenMode);
		out.putInt(ORDER_SCREEN_VISIT_ID, orderId);
		out.putString(ORDER_SCREEN_CLIENT_ID, clientId);
		out.putInt(ORDER_SCREEN_ID_LEN, idLength);
		out.putInt(ORDER_SCREEN_SUB_TYPE, subType);
		out.putInt("monitoring_screen_document_type", docType);
		out.putInt(ORDER_SCREEN_CUSTOMER_VISIT, customerVisit);
		out.putInt(ORDER_SCREEN_FORM_DATA_ID, formDataId);
		out.putBoolean("recalculate_dates", recalculateDates);
		out.putInt(ORDER_SCREEN_RECALL_ORDER_ID, recallOrderId);
		out.putString(ORDER_SCREEN_SELECTED_PRICELIST_ID, selectedPriceListId);
		out.putInt("merchant_id", merchantId);

		return out;
	}
	
	/**
	 * Prepare Fragment arguments
	 * @return Bundle
	 */
	private Bundle prepareMonitoringFragment() {
		Bundle out = new Bundle();
		// The grid's "form_id" is relatedFormId, whereas the conditions tab receives formId under
		// the same key.
		out.putInt("form_id", relatedFormId);
		out.putInt("row_id_len", idLength);
		out.putInt("data_form_id", formDataId);
		out.putInt("mode", RecyclerMonitoringFragment.MODE_ORDER);
		// clientId must hold a decimal integer; null or other text makes parseInt throw and stops
		// the tab setup.
		out.putInt("customer_id", Integer.parseInt(clientId));
		// Only order status 3 marks the grid as confirmed.
		out.putBoolean("order_confirmed", orderStatus == 3);
		out.putInt("monitoring_screen_document_type", docType);
		out.putBoolean(COPY_OLD_VALUES_TO_NEW_ORDER, copyValuesFormOldOrder);
		out.putInt(ORDER_SCREEN_VISIT_ID, orderId);
		
		// Every mode other than ACTUAL opens the grid read-only and lists only rows that have
		// values.
		if (screenMode != ORDER_SCREEN_MODE_ACTUAL) {
			out.putBoolean("no_editable", true);
			out.putBoolean("show_only_not_empty", true);
		}
		
		if (screenMode == ORDER_SCREEN_MODE_PREVIOUS) {
			out.putString("window_id", "1");
			Bpower2Logs.Companion.i(TAG, "STARTING SCREEN WITH WINDOW_ID = 1");
		}
		
		
		// prodinfo comes from the intent or from readOrderDetails, and is null when neither
		// supplied it.
		out.putString("source_data", prodinfo);
		if (selectedPriceListId != null && !selectedPriceListId.equals("")) {
			out.putString("pricelist_id", selectedPriceListId);
		}

		return out;
	}
	
	/**
	 * Prepare Fragment arguments
	 * @return Bundle
	 */
	private Bundle preparePreviousOrderFragment() {
		// Gives the previous-orders tab both form ids, along with the client, mode and order
		// identifiers.
		Bundle out = new Bundle();
		out.putString(ORDER_SCREEN_CLIENT_ID, clientId);
		out.putInt(ORDER_SCREEN_RELATED_FORM_ID, relatedFormId);
		out.putInt(ORDER_SCREEN_ID_LEN, idLength);
		out.putInt(ORDER_SCREEN_FORM_DATA_ID, formDataId);
		out.putInt(ORDER_SCREEN_FORM_ID, formId);
		out.putInt(ORDER_SCREEN_MODE, screenMode);
		out.putInt(ORDER_SCREEN_VISIT_ID, orderId);
		out.putInt(ORDER_SCREEN_SUB_TYPE, subType);
		out.putInt("monitoring_screen_document_type", docType);
		return out;
	}
	
	
	/**
	 * Read order details
	 */
	private void readOrderDetails () {
		// For a saved order outside PREVIOUS and RECALL, any ZSP_FLAGA1 value other than 1
		// switches the screen to PREVIEW; exceptions while reading the column are ignored and keep
		// the mode.
		if (orderId > 0 && screenMode != ORDER_SCREEN_MODE_PREVIOUS && screenMode != ORDER_SCREEN_MODE_RECALL) {
			String query = "select ZSP_FLAGA1 from ZLECENIE_SP where ZSP_ID = " + orderId;
			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
			while (c.moveToNext()) {
				try {
					if (c.getInt(0) != 1) {
						screenMode = ORDER_SCREEN_MODE_PREVIEW;
					}	
				} catch (Exception e) {/*NOTHING HERE*/}
			}
			c.close();
		} else if (screenMode != ORDER_SCREEN_MODE_PREVIOUS && screenMode != ORDER_SCREEN_MODE_RECALL) {
			screenMode = ORDER_SCREEN_MODE_ACTUAL;
		}
		
		
			// Data passed in the intent is kept and the saver is told it was copied; otherwise the
			// PIZ_NR-ordered chunks are concatenated, and no rows leaves prodinfo null.
			if (prodinfo == null){
				String query = "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP = " + orderId +" order by PIZ_NR";
				Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
				if ((c.getCount() > 0 )) {
					prodinfo = "";
					while (c.moveToNext()) {
						prodinfo += c.getString(0);
					}
					Bpower2Logs.Companion.i(TAG, "ProdInfo from database:"+prodinfo);		
				} 
				c.close();
			} else {
				OrderScreenSaver.getInstance().setDataCopied(true);
			}		
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only these two dialogs close the activity when cancelled; cancelling any other dialog
		// has no effect here.
		if (dialog == noDataToSaveInfo) {
			finish();
		} else if (dialog == addErrorDialog) {
			finish();
		}
		
	}
	
	public void runActivity (Intent intent,int requestCode) {
		// Sets RESULT_OK with the incoming intent and requests finish, then launches the given
		// intent under requestCode.
		this.setResult(RESULT_OK, getIntent());
		this.finish();
		startActivityForResult(intent, requestCode);
	}
	
	public void returnResult () {
		// Echoes the incoming intent as the result and clears the saver's state before closing.
		this.setResult(RESULT_OK, getIntent());
		OrderScreenSaver.getInstance().clean();
		Bpower2Logs.Companion.i("PARENT", "SUBMITED - EXIT");
		this.finish();
	}
	
	public void submitPreviousResult () {
		Intent intent = new Intent();
		// Returns the serialized slot "1" form values with the copy flag set; onCreate reads that
		// flag back as copyValuesFormOldOrder and forwards it to the grid.
		intent.putExtra("result", ProductsList.getInstance().getScreenFormValue(idLength, "1"));
		intent.putExtra(COPY_OLD_VALUES_TO_NEW_ORDER, true);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	public void showFinishEditQuestion () {
		// The activity is kept in a local because inside the anonymous listener "this" refers to
		// the listener.
		Activity act = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A non-cancelable question: Yes closes the activity, No only closes the dialog.
		builder.setMessage(R.string.message_edit_doc_finish_question)
		       .setCancelable(false)
		       .setPositiveButton(this.getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		        	   act.finish();
		           }
		       })
		       .setNegativeButton(this.getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	 @Override
     public void onActivityResult(final int requestCode, final int resultCode,
                     final Intent data) {
           super.onActivityResult(requestCode, resultCode, data);
           // Only REPORT_REQUEST results are handled; when the fragment has a dialog manager, its
           // current message is shown again.
           if (requestCode == SfaDialogManager.REPORT_REQUEST) {
        	   // conditionsFragment must have been set through setConditionsFragment before a
        	   // result of the report request arrives.
        	   if (conditionsFragment.getDialogManager() != null) {
        		   conditionsFragment.getDialogManager().showCurrentMessage();
        	   }
           }
     }
	 
	 /**
	  * Applies the same mode and prodinfo logic as readOrderDetails on an AsyncTask worker thread,
	  * writing screenMode and prodinfo, then dismisses progressDialog on the main thread if it is
	  * showing.
	  */
	 public class GetOrderDetails extends AsyncTask<String[], Void, Void> {

			/**
			 * Fields written here are shared with the UI thread, so bundles built before
			 * onPostExecute may see the old values.
			 */
			@Override
			protected Void doInBackground(String[]... params) {
				//check order confirmation 
					if (orderId > 0 && screenMode != ORDER_SCREEN_MODE_PREVIOUS && screenMode != ORDER_SCREEN_MODE_RECALL) {
						String query = "select ZSP_FLAGA1 from ZLECENIE_SP where ZSP_ID = " + orderId;
						Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
						while (c.moveToNext()) {
							try {
								if (c.getInt(0) != 1) {
									screenMode = ORDER_SCREEN_MODE_PREVIEW;
								}	
							} catch (Exception e) {/*NOTHING HERE*/}
						}
						c.close();
					} else if (screenMode != ORDER_SCREEN_MODE_PREVIOUS && screenMode != ORDER_SCREEN_MODE_RECALL) {
						screenMode = ORDER_SCREEN_MODE_ACTUAL;
					}
				
				
					if (prodinfo == null){
						String query = "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP = " + orderId +" order by PIZ_NR";
						Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
						if ((c.getCount() > 0 )) {
							prodinfo = "";
							while (c.moveToNext()) {
								prodinfo += c.getString(0);
							}
							Bpower2Logs.Companion.i(TAG, "ProdInfo from database:"+prodinfo);		
						} 
						c.close();
					} else {
						OrderScreenSaver.getInstance().setDataCopied(true);
					}
					return null;
		    	}

		    @Override
		    protected void onPostExecute(Void p) {
		        if (progressDialog != null && progressDialog.isShowing()) {
		        	progressDialog.dismiss();
		        }
		    }
		    

		}
	 
	 /**
	  * docType picks the document-number pattern the same way onCreate uses subType: 0 uses the
	  * standard key with its default, any other value a numbered key defaulting to "".
	  */
	 public static void showPricelistDialog (int docType, String supplierId, 
			 	String selectedPricelistId, final Activity activity, 
			 	final PricelistSelectedListener listener) {
		 // Logs the registry value that is read again for the decision below.
		 Bpower2Logs.Companion.i(TAG, "showPricelistDialog system_price_lists_usage " + SysRegistryUtils.getInstance().getRegistryValue("system_price_lists_usage", 0));
		 String pattern = "";
		 if (docType == 0) {
			 pattern = SysRegistryUtils.getInstance().getStringRegistryValue("doc_no_pattern_order_standard", "ZA/$RepID$/$RR$/$NNNNNN=246$");
		 } else {
			 pattern = SysRegistryUtils.getInstance().getStringRegistryValue("doc_no_pattern_order_"+docType, "");
		 }
		 
		 // No pattern: a toast is shown, the listener gets null, and no price list is offered.
		 if (pattern.equals("")) {
			 Toast.makeText(activity, R.string.message_no_doc_pattern, Toast.LENGTH_LONG).show();
			 listener.pricelistSelected(null);
			 return;
		 }
		 //check system_price_lists_usage, default is not to show select
		 if (SysRegistryUtils.getInstance().getRegistryValue("system_price_lists_usage", 0) != 0 &&
				 (selectedPricelistId == null || selectedPricelistId.equals(""))) {
			Vector<String []> price_lists =  ProductsList.getInstance().getAvailablePriceLists(supplierId);
			showPricelistSelectDialog(price_lists, activity, listener);
		 } else {
			 listener.pricelistSelected(selectedPricelistId);
		 }
	 }
	 
	 /**
	  * Receives the chosen price-list id, or null when no pattern or no price list is available.
	  */
	 public interface PricelistSelectedListener {
		 public void pricelistSelected(String pricelistId);
	 } 
	 
	 /**
	  * If called before the tab host exists, only the field is set; afterwards the fragment is
	  * also passed to the tab host.
	  */
	 public void setConditionsFragment (OrderConditionsFragment fragment) {
		 conditionsFragment = fragment;
		 if (mTabHost != null) {
			 mTabHost.setConditionsFragment(fragment);
		 }
	 }

	/**
	 * Returns the supplier captured at the last tab switch, or null if none has happened yet.
	 */
	public String getSupplierId() {
		return supplierId;
	}
}
