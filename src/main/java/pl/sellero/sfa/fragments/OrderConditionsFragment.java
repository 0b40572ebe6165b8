/*
 * Builds the order-conditions form for one customer. It fills the form from a stored order or from
 * defaults, and writes the result to the order header table and its extra-data table. On first
 * start, onStart reads registry settings and the document-number pattern. A background task then
 * loads the stored order, the suppliers of the customer's region, their contacts and the rep's
 * discount limit, and hands form building to SimpleFormFragmentAdapter. setFormItemValue fills
 * single items, and closeFormScreen turns submitted items into queued row values for a
 * FormSaveTask. newRowSaved and savingResult chain the save steps through savingCounter, while
 * dialog fields and orderFlag1Mode carry the user's confirm or cancel choice into the save.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.OrderScreenSaver;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.SimpleFormFragmentAdapter;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SupplierItemSelectedListener;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.screens.MonitoringScreen;
import pl.sellero.sfa.screens.OrderScreen;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.system.OrderEvaluationManager;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.SimpleFormInterface;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class OrderConditionsFragment extends Fragment implements View.OnClickListener, DialogInterface.OnCancelListener, FormSaveTaskListener, SimpleFormInterface {

	
	private static final String TAG = "OrderConditionsFragment";
	
	public static final String ORDER_REC_PATTERN = "ZR/$RepID$/$RR$/$NNNNNN=245$";
	
	/**
	 * Default pattern used when subType is 0 and the registry has no doc_no_pattern_order_standard
	 * entry; decodeOrderNumber turns it into the shown number and a table range.
	 */
	public static final String ORDER_STANDARD_PATTERN = "ZA/$RepID$/$RR$/$NNNNNN=246$";

	/**
	 * Index equals form field number, with index 0 as a placeholder so numbers 1 to 32 map
	 * directly: field 10 is ZSP_UPUST, 12 is ZSP_WART_BRUTTO, 16 is ZSP_FLAGA1, 31 and 32 are
	 * ZSP_DEC1 and ZSP_DEC2. Field numbers of 101 and above go to EXTRA_TABLE_NAME instead.
	 */
	private static final String[] ORDER_TABLE_COLUMNS = {"",
		//1 - 10
		"ZSP_ID", "ZSP_EXID", "ZSP_DOK_NAZWA", "ZSP_ID_REP", "ZSP_ID_KLIENT", "ZSP_ID_KLIENT1", 
		"ZSP_ID_KLIENT2", "ZSP_DATA_WYSTAW", "ZSP_DATA_REAL", "ZSP_UPUST",		
		//11 - 20
		"ZSP_UPUST_LOG", "ZSP_WART_BRUTTO", "ZSP_SLO_PLATNOSC", "ZSP_SLO_DOK_TYP", "ZSP_UWAGI", "ZSP_FLAGA1", 
		"ZSP_FLAGA2", "ZSP_FLAGA3", "ZSP_FLAGA4", "ZSP_FLAGA5",		
		//21 - 30
		"ZSP_FLAGA6", "ZSP_FLAGA7", "ZSP_FLAGA8", "ZSP_RODZIC", "ZSP_DZIECKO", "ZSP_DOK_INFO", 
		"ZSP_NUM1", "ZSP_NUM2", "ZSP_NUM3", "ZSP_NUM4",
		//31 - 32
		"ZSP_DEC1", "ZSP_DEC2",
	};
	
	public static final String ORDER_TABLE_NAME = "ZLECENIE_SP";
	public static final String EXTRA_TABLE_NAME = "ZLECENIE_SP_DANE";
	/**
	 * Passed as the third FormSaveTask argument when a new order row is inserted.
	 */
	private static final int ORDER_TABLE_RANGE = 7;	
	
	/**
	 * Field number to stored value: header columns are keyed by column position plus one, matching
	 * ORDER_TABLE_COLUMNS, and extra-data rows by their ZSD_NR_UIO.
	 */
	private Hashtable<Integer, String> orderInfo;
	/**
	 * Each entry is {supplier id, display text, email or null}; stays null when the customer's
	 * region has no suppliers.
	 */
	private Vector<String[]> suppliers;
	private String customerId;
	/**
	 * 0 means a new order is being created; any other value loads and updates that ZSP_ID row.
	 */
	private int orderId;
	private int screenMode;
	/**
	 * Written to ZSP_FLAGA1. Starts at 1, becomes 3 after the confirm dialog and 5 after the
	 * cancel dialog, and drops back to 1 when the user answers No or a save fails.
	 */
	private int orderFlag1Mode;
	private int subType;
	private int docType;
	private int formId;
	/**
	 * Second element returned by decodeOrderNumber; when non-empty, saving a new order runs an
	 * extra FormSaveTask step with it.
	 */
	private String tableRange;
	/**
	 * Id of the row inserted for a new order, captured at the first newRowSaved step and reused by
	 * the later steps.
	 */
	private int newOrderId;
	private int prodInfoIdLen = 0;
	private String orderNumberPattern;
	/**
	 * First element returned by decodeOrderNumber; shown in field 3 for new orders and order
	 * recalls.
	 */
	private String decodedOrderNum; 
	/**
	 * Field numbers read from the registry in onStart; 0 means the field is not configured and no
	 * default is applied.
	 */
	private int orderCountryFieldId;
	private int orderCurrencyFieldId;
	private int orderPaymentFieldId;
	private int formDataId;
	/**
	 * Makes the set-up in onStart run once, even when the fragment is stopped and started again.
	 */
	private boolean firstStart;
	int visitId = 0;
	private int recallOrderId;
	private CustomerVisit customerVisit;
	private Vector<SimpleFormItem> orderDetailsVector;
	private ProgressDialog progressDialog;
	private String selectedPriceListId;
	
	/**
	 * When set, field 8 is overwritten with today's date, saving is forced through saveFormAlways,
	 * and the event dialogs in modes 10 are skipped.
	 */
	private boolean recalculateDates;
	
	public static final String ORDER_RECALCULATE_DATES = "recalculate_dates";
	public static final String CONDITIONS_START_PRODINFO = "order_conditions_start_prodinfo";

    private Button suggest;
    private Button ok;
    private Button cancel;	
	
	private AlertDialog cancelConfirmDialog;
	private AlertDialog submitConfirmDialog;
	private AlertDialog closeFormDialog;
	private AlertDialog saveChangesDialog;
	private AlertDialog submitCopyDialog;
	
	private Date startDate;
	private Date visitDay;
	/**
	 * Step index of the newRowSaved chain. It is set to 9 after a failed save, so no step matches
	 * any more.
	 */
	private int savingCounter;
	public  LinearLayout mainLayout;
	/**
	 * Field numbers already queued in the current save; addPredefinedFormItem keeps the first
	 * value queued for a number and drops later ones.
	 */
	private HashSet<Integer> savedItemFieldNums;
	
	/**
	 * Becomes true only when the last save step finishes; savingResult dismisses progress and
	 * submits the parent only then.
	 */
	private boolean dataChanged;
	public boolean doNotSaveByBackButton = false; // set for an order recall; the back key then asks before finishing instead of saving
	private String repRabat = null;

	private SimpleFormItem supplierItem = null;
	private SimpleFormItem supplierContactItem = null;
	
	SimpleFormFragmentAdapter simpleFormAdapter;
	private SfaDialogManager dialogManager;
	
	/**
	 * Supplier id to contact entries; each list starts with a placeholder entry whose id is "0".
	 */
	Map<Integer, Vector<String[]>> supplierContactMap;

	private Activity mActivity;
	
	/**
	 * Reported through showSaveDialog; cleared once the user has answered the confirm or cancel
	 * dialog, so that answer is not asked again.
	 */
	private boolean showSaveQuestionDialog = true;
	private boolean saveFormAlways = false;
	private boolean userDoNotWantSaveData = false; // set when the user declines saving the form data
	
	/**
	 * Reads the screen arguments; mActivity is already set because onAttach runs before onCreate.
	 * Modes 10 and 14 create a CustomerVisit from customerId, so customerId must parse as an
	 * integer there, otherwise Integer.parseInt throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		orderId = 0;	
		
		Bundle args = getArguments();
		int confirmedFlag = 1;
		if (args != null) {
			screenMode = args.getInt("order_screen_mode");
			orderId = args.getInt("order_screen_visit_id");
			customerId = args.getString("order_screen_client_id");
			prodInfoIdLen = args.getInt("order_screen_id_len");
			subType = args.getInt("order_screen_sub_type");
			docType = args.getInt("monitoring_screen_document_type");
			visitId = args.getInt("order_screen_customer_visit");
			formDataId = args.getInt("order_screen_form_data_id");
			recalculateDates = args.getBoolean(ORDER_RECALCULATE_DATES, false);
			recallOrderId = args.getInt("order_screen_recall_order_id");
			selectedPriceListId = args.getString("order_screen_selected_pricelist_id");
			formId = args.getInt("form_id");
		}
		
		if(screenMode == 10 && !recalculateDates) {
			
			(new SfaDialogManager(mActivity)).showEventDialog(SfaDialogItem.DialogEvent.INSIDE_FORM_EVENT, ""+customerId, SfaDialogItem.OLD_FORM_TYPE, formId, visitId);
		}
		
		if (screenMode == 10 || screenMode == 14) {
			if (args != null) {
				customerVisit = new CustomerVisit(Integer.parseInt(customerId), args.getInt("merchant_id", 0));
				customerVisit.formActivityStart();
			}
		} 	
		
		// In recall mode the back key asks the parent activity before finishing instead of saving.
		if (screenMode == 14) {
			doNotSaveByBackButton = true;
		}
		
		firstStart = true;	
		savingCounter = 0;
		orderFlag1Mode = confirmedFlag;
		// Used as the visit start time when the visit is first added at save.
		startDate = Calendar.getInstance().getTime();
	}

	/**
	 * Lets the adapter release what it holds before the view hierarchy goes away.
	 */
	@Override public void onDestroyView() {
		if(simpleFormAdapter != null) {
			simpleFormAdapter.onCleared();
		}
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Set-up runs only on the first start; later starts keep the form already built.
		if (firstStart) {
			firstStart = false;
			dataChanged = false;
			
			Bpower2Logs.Companion.i("OrderConditionsScreen", "subType:" + subType);
			
			orderCountryFieldId = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_country_field_no", 0);		
			orderCurrencyFieldId = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_currency_field_no", 0);	
			orderPaymentFieldId = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_payment_field_no", 0);

            // subType 0 reads doc_no_pattern_order_standard with the built-in default; any other
            // subType reads a key with the number appended, e.g. subType 2 reads
            // doc_no_pattern_order_2, with an empty default.
            if (subType == 0)
            	orderNumberPattern = SysRegistryUtils.getInstance().getStringRegistryValue("doc_no_pattern_order_standard", ORDER_STANDARD_PATTERN);
            else				
				orderNumberPattern = SysRegistryUtils.getInstance().getStringRegistryValue("doc_no_pattern_order_" + subType, "");					
            
			// Without a pattern no document number can be produced, so the user is told and the
			// screen exits through the close-event dialogs.
			if (!orderNumberPattern.equals("")) {
				String[] orderNumParams = SysRegistryUtils.getInstance().decodeOrderNumber(orderNumberPattern);
				decodedOrderNum = orderNumParams[0];
				tableRange = orderNumParams[1];
			}
			else {		
				Toast.makeText(mActivity, R.string.message_no_doc_pattern, Toast.LENGTH_LONG).show();
				showSfaDialogsOnExit();
				return;
			}	
		
			// Editing modes register with OrderScreenSaver, which later calls back into this
			// fragment.
			if(screenMode == 10 || screenMode == 14)
				OrderScreenSaver.getInstance().registerConditionActivity(this);
			
			new GetOrderInfo().execute();

		} 	
		
	}
	
	/**
	 * Cached so a recreated view returns the same hierarchy, keeping the form already built into
	 * mainLayout.
	 */
	View fragmentView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// re-use the created view 
		if(fragmentView == null)
		{	
			fragmentView = inflater.inflate(R.layout.fragment_simple_form, container, false);
			
			mainLayout = (LinearLayout) fragmentView.findViewById(R.id.form_main_layout); 
			
		}	

		return fragmentView;
	}

    /**
     * Stores the activity for dialogs and toasts and, inside OrderScreen, registers this fragment
     * with it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
        if(mActivity instanceof OrderScreen) {
        	((OrderScreen)mActivity).setConditionsFragment(this);
        }
    }
    
    /**
     * Back key: in recall mode the parent asks about finishing the edit; otherwise the save
     * question is re-enabled before back handling runs. The back key is always consumed, and other
     * keys go to the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		if(doNotSaveByBackButton)
    			OrderScreenSaver.getInstance().getParentActivity().showFinishEditQuestion();    		
    		else {
    			showSaveQuestionDialog = true;
    			mActivity.onBackPressed();
    		}
    		
    		return true;
	    }
    	
        return mActivity.onKeyDown(keyCode, event);
    }
    
	/**
	 * Runs at the end of GetOrderInfo.doInBackground, after orderInfo, suppliers, contacts and
	 * repRabat are loaded, so setFormItemValue can read them.
	 */
	private void startCreatingForm() {
		simpleFormAdapter = new SimpleFormFragmentAdapter(formId, OrderConditionsFragment.this,mActivity);
		simpleFormAdapter.createForm(0);
	}

    /**
     * Fills one form item. Item types 20, 35 and 21 get their supplier, contact and price-list
     * roles first. Then the value comes either from the stored order, when orderId or
     * recallOrderId is set, or from new-order defaults.
     */
    public void setFormItemValue(SimpleFormItem item) {

			int fieldNum = item.getFieldNum();
			Date currentDate = Calendar.getInstance().getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						
			// supplier field
			if(item.getType() == 20) {
				item.setSloValues(suppliers);
				item.setDocType(docType);
				supplierItem = item;
			}
			
			// supplier contact field
			if(item.getType() == 35) {
				supplierContactItem = item;
			}
			
			// price list field
			if(item.getType() == 21) {
				item.setValue(selectedPriceListId);
				item.setSloValues(ProductsList.getInstance().getAvailablePriceLists(customerId));
			}
			
										
			if (orderId != 0 || recallOrderId != 0) {
				
				// Modes 10 and 14 keep each item's own editable setting, and field 3 is left
				// untouched; any other mode makes the fields read-only.
				if (screenMode == 10 || screenMode == 14) {
					if (item.getFieldNum() != 3)
						item.setEditable(item.isEditable());
				}
				else
					item.setEditable(false);
			
				
				// Fields 8 and 9 are dates. With recalculateDates, field 8 gets today's date
				// formatted as yyyy-MM-dd, and saveFormAlways is set so the new date is saved.
				if(fieldNum == 8 || fieldNum == 9) {
					if(recalculateDates && fieldNum == 8) {
						saveFormAlways = true;
						item.setValue(sdf.format(currentDate));
					} else {	
						item.setValue(orderInfo.get(item.getFieldNum()));
					}	
				}
				else {					 				
					item.setValue(orderInfo.get(item.getFieldNum()));
					// Field 10 is the discount. An empty value counts as "0", e.g. "" becomes 0.0
					// for the current rep discount; an unparsable value is logged, and the
					// previous discount stays.
					if(fieldNum == 10) {
                        String repRabatStr = orderInfo.get(item.getFieldNum());
                        if(repRabatStr == null || repRabatStr.length() == 0) repRabatStr = "0";
						try {
							ProductsList.getInstance().setCurrentRepDiscount(Float.parseFloat(repRabatStr));                           
						} catch (NumberFormatException e) {
								Bpower2Logs.Companion.e(TAG, "parsing rep dicount exception " + e.getMessage());
						}
					}	
				}	
				// A recall gets the newly decoded number in field 3 instead of the stored one.
				if (item.getFieldNum() == 3 && screenMode == 14)
					item.setValue(decodedOrderNum);
							
			}
			else {/// creating new order
				// New order. Country and currency come from elements 0 and 1 of the selected price
				// list's data, and payment comes from the customer card field named in the
				// registry. An empty payment value keeps the item's own value.
				if (item.getFieldNum() != 3) {
					item.setEditable(item.isEditable());
					
					if (orderCountryFieldId != 0) {
						if (item.getFieldNum() == orderCountryFieldId) {					
							String[] priceListData = ProductsList.getInstance().getPriceListData(selectedPriceListId);
							item.setValue(priceListData[0]);
						}				
					}
					
					if (orderCurrencyFieldId != 0) {
						if (item.getFieldNum() == orderCurrencyFieldId) {
							String[] priceListData = ProductsList.getInstance().getPriceListData(selectedPriceListId);
							item.setValue(priceListData[1]);
						}
					}	
					
					if (orderPaymentFieldId != 0) {
						if (item.getFieldNum() == orderPaymentFieldId) {
							String fieldId = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_payment_field_no", "");
								String paymentType = CustomersList.getInstance().getCustomerFieldValue(customerId, fieldId);
								if (paymentType != null && !paymentType.equals(""))						
									item.setValue(paymentType);
						}
					}
					
				} else { // order number field
					// Field 3 of a new order shows the decoded document number.
					item.setValue(decodedOrderNum);
				}
								
				// reset the rep discount for a new order
				ProductsList.getInstance().setCurrentRepDiscount(0);
				
			}
			

			// Field 10 gets a listener that caps the entered discount at repRabat.
			if (item.getFieldNum() == 10)
				item.setSimpleFormItemListener(new DiscountChangeListener(mActivity));
			

	}

	/**
	 * Skips work once the fragment is detached. Otherwise it links the supplier item to the
	 * contact item, so choosing a supplier can swap the contact list, and then appends the button
	 * bar below the form.
	 */
	@Override
	public void formBuilt() {
			if(isAdded()) {
				if(supplierItem != null && supplierContactItem != null) {
					supplierItem.registerSupplierItemSelectedListener(new SupplierItemSelectedListener(supplierContactItem, supplierContactMap), supplierItem.getValue());
				}
				addButtonBar();
			}
	}
	
	
	/**
	 * Asks the adapter to submit the form.
	 */
	public void prepareFormValues() {
		Bpower2Logs.Companion.i(TAG, "prepareFormValues");
		simpleFormAdapter.submitForm();
	}
	
	/**
	 * Modes 10 and 14 get confirm and cancel side by side, each with weight 0.5 of a weight sum of
	 * 1; mode 11 gets a single suggest button. Other modes get no buttons, so onClick's button
	 * fields stay null there.
	 */
	private void addButtonBar() {
		if (screenMode == 10 || screenMode == 14) {
			
			LinearLayout buttonsLayout = new LinearLayout(mActivity);
			buttonsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			buttonsLayout.setWeightSum(1f);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
			
			ok = new Button(mActivity);
			cancel = new Button(mActivity);			
			ok.setLayoutParams(params);
			cancel.setLayoutParams(params);
			ok.setText(getString(R.string.button_confirm_label));
			cancel.setText(getString(R.string.button_cancel_label));
			ok.setOnClickListener(this);
			cancel.setOnClickListener(this);
			buttonsLayout.addView(ok);
			buttonsLayout.addView(cancel);
			
			this.mainLayout.addView(buttonsLayout);
		}
				
		else if (screenMode == 11) {
			
			LinearLayout buttonsLayout = new LinearLayout(mActivity);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			suggest = new Button(mActivity);
			suggest.setLayoutParams(params);
			suggest.setText(R.string.order_condition_suggest_button_label);
			suggest.setOnClickListener(this);
			buttonsLayout.addView(suggest);
			
			mainLayout.addView(buttonsLayout);
		}	
	}
	
	/**
	 * Builds the values for one save and starts it. A save is skipped when the user declined
	 * saving. With form items, every field is queued and the row is inserted or updated. Without
	 * form items, a new order asks whether to leave, and an existing order saves or asks according
	 * to orderFlag1Mode and whether its data changed.
	 */
	public void closeFormScreen(Vector<SimpleFormItem> formItems) {
		
		Bpower2Logs.Companion.i(TAG, "orderId:" + orderId +" formItems null:" + (formItems == null));
		
		if(userDoNotWantSaveData) {
			showSfaDialogsOnExit();
		} else {
			int visitResult;	
			// Fresh per save, so field numbers queued in an earlier attempt do not block this one.
			savedItemFieldNums = new HashSet<Integer>();
			savingCounter = 0;	
			
			if (formItems != null) {
	
				// The visit row is added only once; addVisit returns 0 on success, and
				// handleVisitError reports -1 and -2.
				if (customerVisit.getVisitId() == 0)
					visitResult = customerVisit.addVisit(startDate);
				else
					visitResult = 0;
	
				if (visitResult == 0) {
					progressDialog = ProgressDialog.show(mActivity, "", getString(R.string.message_saving), true);
					orderDetailsVector = new Vector<SimpleFormItem>();	
					String checkedDiscount = "";
				
					// Form values are queued first, so they win over the fixed values below: if
					// the form contains field 4, the rep id from persistence is not written. Empty
					// ZSP_UPUST or ZSP_FLAGA5 is stored as "0".
					for (SimpleFormItem item : formItems) {
						if (item.getFieldNum() < 101) {
							String fieldName = ORDER_TABLE_COLUMNS[item.getFieldNum()];
							if(fieldName != null && (fieldName.equals("ZSP_UPUST") || fieldName.equals("ZSP_FLAGA5")) && item.getValue().length() == 0)
								addPredefinedFormItem(orderDetailsVector, fieldName, "0", item.getFieldNum());
							else
								addPredefinedFormItem(orderDetailsVector, fieldName, item.getValue(), item.getFieldNum());
	
							if (fieldName.equals("ZSP_UPUST"))
								checkedDiscount = item.getValue();
						} else {
							
							// Extra-data fields pick their value column from the item type.
							addPredefinedFormItem(orderDetailsVector, getExtraDataFieldName(item.getType()), item.getValue(), item.getFieldNum());
						}
					}
					String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
					addPredefinedFormItem(orderDetailsVector, "ZSP_ID_REP", repId, 4);
					addPredefinedFormItem(orderDetailsVector, "ZSP_ID_KLIENT", customerId, 5);		
					addPredefinedFormItem(orderDetailsVector, "ZSP_FLAGA1", "" + orderFlag1Mode, 16);
					addPredefinedFormItem(orderDetailsVector, "ZSP_SLO_DOK_TYP", "" + docType, 14);
	
					// Gross value is recomputed with the discount the user entered, not the
					// discount stored earlier.
					addPredefinedFormItem(orderDetailsVector, "ZSP_WART_BRUTTO", String.valueOf(
									ProductsList.getInstance().getOrderValueAfterDiscount(checkedDiscount, true)), 12);
					
					// Registry setting per document type: 1 stores HL in ZSP_DEC1, 2 stores the
					// net value after discount, and any other value leaves ZSP_DEC1 out.
					int dec1Config = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_value_type_dec1_" + docType, 1);
					
					if(dec1Config == 1)
						// Hl
						addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", ProductsList.getInstance().getCurrentOrderHL(), 31);
					else if(dec1Config == 2)
						// Netto
						addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", String.valueOf(ProductsList.getInstance().getOrderValueAfterDiscount(checkedDiscount, false)), 31);
	
					addPredefinedFormItem(orderDetailsVector, "ZSP_DEC2", ProductsList.getInstance().getCurrentOrderCSS(), 32);
					// Marks field 33 as queued, so no call in this save adds a value for it.
					savedItemFieldNums.add(33);
					
					if (subType == 1) {
						addPredefinedFormItem(orderDetailsVector, "ZSP_SLO_PLATNOSC", "0", 13);
						addPredefinedFormItem(orderDetailsVector, "ZSP_FLAGA3", "0", 18);
					}
	
					if (screenMode == 14)				
						addPredefinedFormItem(orderDetailsVector, "ZSP_DZIECKO", String.valueOf(recallOrderId), 25);			
	
					if (orderId == 0) { // new order
	
						// New-order defaults. The loop after them writes "0" into every column
						// still unqueued, so the insert always carries all 32 header columns.
						addPredefinedFormItem(orderDetailsVector, "ZSP_FLAGA2", "102", 17);
						addPredefinedFormItem(orderDetailsVector, "ZSP_FLAGA6", "" + subType, 21);
						addPredefinedFormItem(orderDetailsVector, "ZSP_EXID", "", 2);
						
						for (int i = 1; i < ORDER_TABLE_COLUMNS.length; i++) {					
							addPredefinedFormItem(orderDetailsVector, ORDER_TABLE_COLUMNS[i], "0", i);					
						}
	
						Bpower2Logs.Companion.i(TAG, "mode save new order");
						// Insert mode; the chain then continues in newRowSaved with savingCounter
						// 0.
						FormSaveTask formSaveTask = new FormSaveTask(this, 1, ORDER_TABLE_RANGE, 
									ORDER_TABLE_NAME, "ZSP_ID");
						formSaveTask.setCustomerId(customerId);
						formSaveTask.setActivity(mActivity);
						formSaveTask.execute(orderDetailsVector);
					}
					else {
						Bpower2Logs.Companion.i(TAG, "mode update after changing order form");
						// Update mode for the existing row, with gross value counting turned on.
						FormSaveTask formSaveTask = new FormSaveTask(this, 0, orderId, 
									ORDER_TABLE_NAME, "ZSP_ID");
						formSaveTask.setActivity(mActivity);
						formSaveTask.setCountBrutto(true);
						formSaveTask.execute(orderDetailsVector);
					}
				} else {	
					handleVisitError(visitResult);			
				}
	
			} else {	// form items null
			
				if (orderId == 0) { // creating order			
					
					// A new order without valid form items offers to leave: Yes shows an error and
					// stays on the form, No cancels into onCancel, which exits.
					showExitQuestionDialog();
				} 
				else {	
					// Flag 3 or 5 comes from the confirm or cancel dialog, and only the flag, plus
					// totals when the product data changed, are written.
					if (orderFlag1Mode == 3 || orderFlag1Mode == 5) {
					
						if (customerVisit.getVisitId() == 0)
							visitResult = customerVisit.addVisit(startDate);
						else
							visitResult = 0;
					
						if (visitResult == 0) {					
							progressDialog = ProgressDialog.show(mActivity, "", getString(R.string.message_saving), true);
							orderDetailsVector = new Vector<SimpleFormItem>();
							addPredefinedFormItem(orderDetailsVector, "ZSP_FLAGA1", "" + orderFlag1Mode, 16);
		
							// Nothing changed and nothing copied: starting at 1 makes newRowSaved
							// skip the product-info update and finish right after this write.
							if (!MonitoringScreen.hasDataChanged() && !OrderScreenSaver.getInstance().getDataCopied()) {
								savingCounter = 1;							
							}
							if (MonitoringScreen.hasDataChanged()) {
								addPredefinedFormItem(orderDetailsVector, "ZSP_WART_BRUTTO", ProductsList.getInstance().getCurrentOrderValue(), 12);								
								int dec1Config = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_value_type_dec1_" + docType, 1);									
								if(dec1Config == 1)
									// Hl
									addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", ProductsList.getInstance().getCurrentOrderHL(), 31);
								else if(dec1Config == 2)
									// Netto										
									addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", String.valueOf(ProductsList.getInstance().getOrderValueAfterDiscount("0", false)), 31);
								
								addPredefinedFormItem(orderDetailsVector, "ZSP_DEC2", ProductsList.getInstance().getCurrentOrderCSS(), 32);
															
							}
		
							Bpower2Logs.Companion.i(TAG, "Save order mode Update MonitoringScreen.dataHasChanged " + MonitoringScreen.hasDataChanged());
							FormSaveTask formSaveTask = new FormSaveTask(this, 0, orderId, 
										ORDER_TABLE_NAME, "ZSP_ID");
							formSaveTask.setActivity(mActivity);
							formSaveTask.setCountBrutto(true);
							formSaveTask.execute(orderDetailsVector);
						}		
						else {									
							handleVisitError(visitResult);			
						}
					
				
					} else {	// orderFlag1 != 3 or 5
						// Other flags with changed or copied data ask the user. Yes cancels the
						// dialog, and onCancel saves the totals; No finishes the activity without
						// saving. The copied flag is cleared first, so the next close does not ask
						// again because of it.
						boolean dataChanged = MonitoringScreen.hasDataChanged();
						if (dataChanged || OrderScreenSaver.getInstance().getDataCopied()) {
							OrderScreenSaver.getInstance().setDataCopied(false);
							final Activity act = mActivity;
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
								public void onClick(DialogInterface dialog, int which) {
									
									switch (which){
									case DialogInterface.BUTTON_POSITIVE:					
										dialog.cancel();
										break;
			
									case DialogInterface.BUTTON_NEGATIVE:
										act.finish();
										break;
									
									}									
								}
							};
							
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setPositiveButton(getString(R.string.button_yes_label), dialogClickListener)
								.setNegativeButton(getString(R.string.button_no_label), dialogClickListener);
							
							builder.setMessage(getString(R.string.message_data_changed));
								
							saveChangesDialog = builder.create();
							// Not cancelable, so onCancel fires only through the Yes button's
							// cancel call.
							saveChangesDialog.setCancelable(false);
							saveChangesDialog.setOnCancelListener(this);
							saveChangesDialog.show();		
						}		
						else {
							
							showSfaDialogsOnExit();				
						}
					}	
				}	
			}

		}
	}


	/**
	 * Header fields target ORDER_TABLE_NAME. Extra fields target EXTRA_TABLE_NAME with a where
	 * clause on the order id and the field number, e.g. field 105 gives {ZSD_ID_ZSP, ?} and
	 * {ZSD_NR_UIO, "105"}.
	 */
	private void addFormItem(Vector<SimpleFormItem> detailsVector,
			String fieldName, String value, Integer fieldNum) {	
		SimpleFormItem formItem = new SimpleFormItem();	
		formItem.setFieldName(fieldName);
		formItem.setValue(value);
		
		if (fieldNum < 101) {
			formItem.setTableName(ORDER_TABLE_NAME);
		}
		else {
			formItem.setTableName(EXTRA_TABLE_NAME);
			Vector<String[]> whereClause = new Vector<String[]>();
			whereClause.add(new String[] { "ZSD_ID_ZSP", "?" });
			whereClause.add(new String[] { "ZSD_NR_UIO", fieldNum.toString() });			
			formItem.setWhereClause(whereClause);
		}		
		detailsVector.add(formItem);		
	}
	
	
	/**
	 * Requires savedItemFieldNums to be set for this save. A second value for the same field
	 * number is dropped silently.
	 */
	private void addPredefinedFormItem(Vector<SimpleFormItem> detailsVector,
			String fieldName, String value, Integer fieldNum) {
		
		if (!savedItemFieldNums.contains(fieldNum)) {
			addFormItem(detailsVector, fieldName, value,  fieldNum);
			savedItemFieldNums.add(fieldNum);
			Bpower2Logs.Companion.i("FieldNum added", "" + fieldNum);
		}	
	}

	/**
	 * One Yes/No builder serves all buttons. Yes calls cancel, which routes through onCancel by
	 * dialog identity. No calls dismiss, which does not fire onCancel, and only resets
	 * orderFlag1Mode to 1.
	 */
	public void onClick(View view) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	dialog.cancel();
		            break;
		            
		        case DialogInterface.BUTTON_NEGATIVE:		        	
		        	orderFlag1Mode = 1;		        	
					dialog.dismiss();
		            break;
		        
		        }
		    }
		
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setPositiveButton(getString(R.string.button_yes_label), dialogClickListener)
            .setNegativeButton(getString(R.string.button_no_label), dialogClickListener);

       
	        
	    if (view == ok) {
	    	
	    	if(screenMode == 14) {
	    		builder.setMessage(getString(R.string.order_condition_save_recall_question));
	    	} else {
	    		builder.setMessage(getString(R.string.order_condition_save_confirm_question));
	    	}
	    	
	    	submitConfirmDialog = builder.create();
	    	submitConfirmDialog.setOnCancelListener(OrderConditionsFragment.this);
	    	submitConfirmDialog.setCancelable(false);
	    	submitConfirmDialog.show();
	    	
	    } else if (view == cancel) {
	    	// A recall's cancel needs no confirmation and exits directly.
	    	if(screenMode == 14) {
	    		showSfaDialogsOnExit();
	    	} else {
	    		builder.setMessage(getString(R.string.message_cancel_confirmation));
	    		cancelConfirmDialog = builder.create();
	    		cancelConfirmDialog.setOnCancelListener(OrderConditionsFragment.this);
	    		cancelConfirmDialog.setCancelable(false);
	    		cancelConfirmDialog.show();
	    	}
	    } else if (view == suggest) {	    	
	    	builder.setMessage(getString(R.string.order_condition_copy_confirm_question));
			submitCopyDialog = builder.create();
			submitCopyDialog.setOnCancelListener(OrderConditionsFragment.this);
			submitCopyDialog.setCancelable(false);
			submitCopyDialog.show();
	    }
	}

	/**
	 * Cancel and confirm set the flag to 5 or 3, turn off the save question and run the activity's
	 * back handling. The copy dialog restores the previous result, and the exit question leaves
	 * the screen. The changed-data question saves the totals of the existing order.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (dialog == cancelConfirmDialog || dialog == submitConfirmDialog) {
			if(dialog == cancelConfirmDialog) {
				showSaveQuestionDialog = false;
				orderFlag1Mode = 5;
			} else if (dialog == submitConfirmDialog) {
				showSaveQuestionDialog = false;
				orderFlag1Mode = 3;
			}
			mActivity.onBackPressed();
		}	
		else if (dialog == submitCopyDialog) {
			OrderScreenSaver.getInstance().getPreviousResult();
		}	
		else if (dialog == closeFormDialog) {
				
			showSfaDialogsOnExit();
		}	
		else if (dialog == saveChangesDialog) {
			// No progress dialog is shown on this path, so savingResult has nothing to dismiss.
			progressDialog = null;
			Bpower2Logs.Companion.i("ProgressDialog", "shown in line 660");

			savingCounter = 0;
			
			int visitResult;
			// The visit time is now, and the visit id is refreshed so later saves see it as added.
			if (customerVisit.getVisitId() == 0) {				
				visitResult = customerVisit.addVisit(new Date());			
				customerVisit.refreshVisitId();
			}
			else
				visitResult = 0;
			
			if (visitResult == 0) {					
				orderDetailsVector = new Vector<SimpleFormItem>();
				addPredefinedFormItem(orderDetailsVector, "ZSP_WART_BRUTTO", ProductsList.getInstance().getCurrentOrderValue(), 12);								
				int dec1Config = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_value_type_dec1_" + docType, 1);									
				if(dec1Config == 1)
					// Hl
					addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", ProductsList.getInstance().getCurrentOrderHL(), 31);
				else if(dec1Config == 2)
					// Netto										
					addPredefinedFormItem(orderDetailsVector, "ZSP_DEC1", String.valueOf(ProductsList.getInstance().getOrderValueAfterDiscount("0", false)), 31);
				
				addPredefinedFormItem(orderDetailsVector, "ZSP_DEC2", ProductsList.getInstance().getCurrentOrderCSS(), 32);
				savingCounter = 0;
				FormSaveTask formSaveTask = new FormSaveTask(this, 0, orderId, ORDER_TABLE_NAME, "ZSP_ID");
				formSaveTask.setCountBrutto(true);
				formSaveTask.execute(orderDetailsVector);									
			} else {
				handleVisitError(visitResult);				
			}
		}
	}

	/**
	 * -1 shows a save failure, and -2 shows that the id range is exhausted; any other non-zero
	 * result shows nothing.
	 */
	private void handleVisitError(int visitResult) {
		if (visitResult == -1)
			Toast.makeText(mActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
		else if (visitResult == -2)
			DialogFactory.getAlertDialog(mActivity, mActivity.getString(R.string.message_id_range_max)).show();
	}

	/**
	 * Final handler for each FormSaveTask. An OK result before the last step has set dataChanged
	 * does nothing here. Every error closes the progress dialog, and most of them reset
	 * orderFlag1Mode to 1 so a later attempt starts from a plain save.
	 */
	@Override
	public void savingResult(int result) {
			if (result == FormSaveTask.RESULT_OK) {
				if (dataChanged) {
					if (progressDialog != null)
						progressDialog.dismiss();
					
					Toast.makeText(mActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
					Bpower2Logs.Companion.i("CONDITIONS", "SUBMIT PARENT");
					OrderScreenSaver.getInstance().submitParent();
				}	
			}
			else if (result == FormSaveTask.RESULT_LIMIT_ERROR) {
				if (progressDialog != null)
					progressDialog.dismiss();
				showSaveQuestionDialog = true;
				orderFlag1Mode = 1;	
				// The range dialog appears only when the chain had already passed step 5, e.g.
				// savingCounter 2 shows nothing; the counter then jumps to 9.
				if (savingCounter > 5) 
					DialogFactory.getAlertDialog(mActivity, getString(R.string.message_id_range_max)).show();
				
				Bpower2Logs.Companion.i("SAVING COUTER ERROR", savingCounter+"");
				
				savingCounter = 9;
			}
			
			else if(result == FormSaveTask.RESULT_EVALUATION_FAIL) {		
				
				if (progressDialog != null)
					progressDialog.dismiss();					
				
				savingCounter = 9;
				orderFlag1Mode = 1;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				String sapErrorMessage;
				
				// Shows the evaluation error name, with ": " and the message appended when a
				// message exists, or a generic evaluation-failure text.
				if (OrderEvaluationManager.getSapErrorName() != null) {
					sapErrorMessage = OrderEvaluationManager.getSapErrorName();
					
					if (OrderEvaluationManager.getSapErrorMessage() != null && OrderEvaluationManager.getSapErrorMessage().length() > 0) {
						sapErrorMessage += ": " + OrderEvaluationManager.getSapErrorMessage();
					}
				}
				else {
					sapErrorMessage =  SFARuntime.getInstance().getAppContext().getString(R.string.orderEvaluationFail);
				}
				
				builder.setMessage(sapErrorMessage)
				       .setCancelable(false)
				       .setPositiveButton(SFARuntime.getInstance().getAppContext().getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				
				builder.create().show();	
			}
			else if (result == FormSaveTask.ORDER_BRUTTO_VAL_TO_LONG) {		
				
				if (progressDialog != null)
					progressDialog.dismiss();					
					
				orderFlag1Mode = 1;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				String message =  getString(R.string.order_value_to_long);
				
				builder.setMessage(message)
				       .setCancelable(false)
				       .setPositiveButton(SFARuntime.getInstance().getAppContext().getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				
				builder.create().show();	
			}
			
			else {
				if (progressDialog != null)
					progressDialog.dismiss();				
				
				savingCounter = 9;
				Toast.makeText(mActivity, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
			}		
	}
	
	
	
	/**
	 * Yes closes this dialog and shows an error while staying on the form; No cancels into
	 * onCancel, which leaves the screen.
	 */
	private void showExitQuestionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(R.string.order_save_error_dialog_invalid_form_data)
			.setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showErrorDialog();
				}
			})
			.setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
	
		closeFormDialog = builder.create();
		closeFormDialog.setOnCancelListener(this);
		closeFormDialog.setCancelable(false);
		closeFormDialog.show();
	}
	
	private void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        
        builder.setMessage(R.string.order_save_error_dialog)
            .setPositiveButton(getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
         
        builder.create().show();
	}

	
	/**
	 * Save chain for a new order, stepped by savingCounter. With an empty tableRange, step 0
	 * stores the new id and bumps the counter, so step 1, the product-info save, runs in the same
	 * call, ending at 2. The next call either points the recalled row's ZSP_RODZIC at the new id,
	 * in mode 14, or sets dataChanged. In mode 14 the call after that sets dataChanged. With a
	 * range, step 0 runs the range task instead, and step 1 waits for the next call.
	 */
	public void newRowSaved(int newOrderId) {
		
		if (orderId == 0) {
			
			if (savingCounter == 0) {
				this.newOrderId = newOrderId;			
				if (tableRange != null && !tableRange.equals("")) {
					new FormSaveTask(this, 5, tableRange).execute();					
				}	
				else 
					savingCounter++;
			}	
			if (savingCounter == 1) {				
				new FormSaveTask(this, 3, "PRODINFO_ZS", "PIZ_ID_ZLECENIE_SP", formDataId + "", this.newOrderId + "", prodInfoIdLen).execute();
			}
			else if (savingCounter == 2) {				
				if (screenMode == 14) { /// update parent - recalled item	
					Vector<SimpleFormItem> formItems = new Vector<SimpleFormItem>();
					SimpleFormItem formItem = new SimpleFormItem();
					formItem.setTableName(ORDER_TABLE_NAME);
					formItem.setFieldName("ZSP_RODZIC");
					formItem.setValue(String.valueOf(this.newOrderId));
					formItems.add(formItem);
					FormSaveTask formSaveTask = new FormSaveTask(this, 0, recallOrderId, 
							ORDER_TABLE_NAME, "ZSP_ID");
					formSaveTask.setCountBrutto(true);
					formSaveTask.execute(formItems);
				} else {
					dataChanged = true;
				}	
			}
			else if (savingCounter == 3)
				dataChanged = true;			
		}		
		else {	
			// Existing order: the first call saves product info, unless a step was already counted
			// and the reported id is not -102; a later call marks the save complete.
			if (savingCounter != 0 && newOrderId != -102)
				dataChanged = true;
			else {
				Bpower2Logs.Companion.i(TAG, "updating prodinfo formDataId " + formDataId + " orderId " + orderId + " prodInfoIdLen " + prodInfoIdLen);
				new FormSaveTask(this, 3, 
						"PRODINFO_ZS", "PIZ_ID_ZLECENIE_SP", formDataId + "", orderId + "", prodInfoIdLen).execute();
			}
		}		
		savingCounter++;
	}
	

	
	/**
	 * The else-if chain dismisses at most one dialog per stop, the first non-null in this order.
	 */
	@Override
	public void onStop() {		
		super.onStop();	
		
		if (cancelConfirmDialog != null)
			cancelConfirmDialog.dismiss();
		else if (submitConfirmDialog != null)
			submitConfirmDialog.dismiss();
		else if (closeFormDialog != null)
			closeFormDialog.dismiss();
		else if (saveChangesDialog != null)
			saveChangesDialog.dismiss();
		else if (submitCopyDialog != null)
			submitCopyDialog.dismiss();
		else if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onDestroy() {
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}
	
	
	
	/**
	 * Loads everything the form needs off the UI thread and then starts building the form.
	 */
	public class GetOrderInfo extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			// Created on the UI thread before the background work fills it.
			orderInfo = new Hashtable<Integer, String>();
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {			
			
			// A stored or recalled order is read by its ZSP_ID; a new order skips straight to the
			// supplier lookup.
			if (orderId != 0 || recallOrderId != 0) {
				
				String args[] = {"0"};
				
				if (orderId != 0) {
					args[0] = String.valueOf(orderId);
				} else if (recallOrderId != 0) {
					args[0] = String.valueOf(recallOrderId); 
				}
											
				Cursor orderInfoMain = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from " + ORDER_TABLE_NAME + " where "	
						+ "ZSP_ID = ?", args);		
				
				while (orderInfoMain.moveToNext()) {
					// Column position plus one becomes the field number, so the keys match
					// ORDER_TABLE_COLUMNS only while the table's column order does; an unreadable
					// column is stored as "".
					for (int i = 0; i < orderInfoMain.getColumnCount();i++) {
						try {
							orderInfo.put(i + 1, orderInfoMain.getString(i));
						} catch (Exception e) {
							
							orderInfo.put(i + 1, "");
						}
					} 
				}
				orderInfoMain.close();			
						
				Cursor orderInfoExt = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from " + EXTRA_TABLE_NAME + " where "	
						+ "ZSD_ID_ZSP = ?", args);
				
				// Each extra row holds one value spread over typed columns; the scan from index 2
				// takes the first that is neither SQL null nor the text "null", else "".
				while (orderInfoExt.moveToNext()) {
					// first non-null value column of the row
					String value = "";
					for (int i = 2; i < orderInfoExt.getColumnCount();i++) {								
						value = orderInfoExt.getString(i);								
						if (value != null && !value.equalsIgnoreCase("null"))
							break;
						else
							value = "";
					}
					orderInfo.put(orderInfoExt.getInt(orderInfoExt.getColumnIndex("ZSD_NR_UIO")), value);
				}
				orderInfoExt.close();				
			}
			
			//// get suppliers:
			String regionId = "";
			// Region of the customer; the last row read wins, and it stays "" when the customer
			// has none.
			String clientQuery = "select KLI_ID_REJON from KLIENT where KLI_ID = " + customerId;
			Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(clientQuery, null);							
			while(cursor.moveToNext()){
				regionId = cursor.isNull(0) ? "" : cursor.getString(0); 
			}		
			cursor.close();
			
			
			// Non-deleted suppliers linked to that region, ordered by name. Each display text is
			// "name, town, street number", and an email that is null, empty or the text "null"
			// becomes null.
			String supQuery = "select KLI_ID, KLI_NAZWA, KLI_MIEJSCOWOSC, KLI_ULICA, KLI_NRDOMU, DST_EMAIL from KLIENT"
					+ " left join DOSTAWCA on (KLIENT.KLI_ID = DOSTAWCA.DST_ID)"
					+ " where DOSTAWCA.DST_IS_DELETED = 0 and KLI_ID in "
			+ "(select R1R_ID_KLIENT from R1K_REJON"
			+ " where R1R_ID_REJON = ?)"
			+ " order by KLI_NAZWA";
			
			Cursor suppliersCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(supQuery, new String[]{regionId.trim()});
			String suppliersStr = "";
			if(suppliersCursor.getCount() > 0) {
				
				suppliers = new Vector<>();
				while (suppliersCursor.moveToNext()) {
					String supEmail = suppliersCursor.getString(5);
					if(supEmail == null || supEmail.equalsIgnoreCase("null") || supEmail.length() == 0)
						supEmail = null;
					suppliers.add(new String[]{suppliersCursor.getString(0), suppliersCursor.getString(1) + ", " + suppliersCursor.getString(2) + ", " +suppliersCursor.getString(3) + " " + suppliersCursor.getString(4), supEmail});
					// Builds a comma-separated id list for the contact query, e.g. ids 12 and 15
					// give "12, 15".
					if(suppliersStr.length() == 0) {
						suppliersStr = suppliersCursor.getString(0);
					} else {
						suppliersStr += ", " + suppliersCursor.getString(0);
					}
				}
														
			}	
			suppliersCursor.close();
			
			supplierContactMap = new HashMap<>();
			String contactSql = "select KOS_ID_KLIENT, KOS_ID, KOS_IMIE, KOS_NAZWISKO, KOS_EMAIL"
			+ " from KLIENT_OSOBA" 
			+ " where KOS_ID_KLIENT in " + "(" + suppliersStr + ")" + " and KOS_AKTYW = 1";
						
			Cursor contactsCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(contactSql, null);
			// Active contacts grouped per supplier. The first contact found for a supplier starts
			// its list with the placeholder entry, e.g. two contacts give three entries.
			while (contactsCursor.moveToNext()) {
				int supId = contactsCursor.getInt(0);
				Vector<String[]> contacts = supplierContactMap.get(supId);
				if(contacts == null) {
					contacts = new Vector<>();
					contacts.add(new String[]{"0", "-- brak --"});
				}
				contacts.add(new String[]{contactsCursor.getString(1), contactsCursor.getString(2) + ", " + contactsCursor.getString(3)});
				supplierContactMap.put(supId, contacts);
			}
			contactsCursor.close();

            ///get rep max discount:
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            // Active rep discount rule valid today. Dates compare as yyyy-MM-dd text strictly
            // between RBT_DATA_OD and RBT_DATA_DO, and the last row's RBT_RABAT_MAX wins. A
            // failing query leaves repRabat as it was.
            String repRabatSql = "select RBT_RABAT_MAX, RBT_SORT, RBT_RABAT_MIN from RABAT where RBT_ENUM_MIEJSCE = 1 and RBT_ENUM_TYP = 1 "
                    + " and RBT_AKTYW = 1 and RBT_ID_ZB_REP = " + SFARuntime.getInstance().getSfaPersistence().getRepId(true) + " and RBT_DATA_OD < '"
                    + dateFormat.format(date) + "' and RBT_DATA_DO > '" + dateFormat.format(date) + "'";
            try {
                Cursor repRabatCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(repRabatSql, null);
                while(repRabatCursor.moveToNext()) {
                    repRabat = repRabatCursor.getString(0);
                    repRabatCursor.getInt(1);
                }
                repRabatCursor.close();
            } catch (Exception e) {
            }
            
			startCreatingForm();

			return null;
		}
		
	}
	
	@Override
	public LinearLayout getMainLayout() {
		return mainLayout;
	}

	@Override
	public boolean showSaveDialog() {
		return showSaveQuestionDialog;
	}
	
	@Override
	public boolean isSaveFromAlways() {
		return saveFormAlways;
	}
	
	/**
	 * Makes the next closeFormScreen skip saving and only run the exit dialogs.
	 */
	@Override
	public void dontSaveForm() {
		this.userDoNotWantSaveData = true;
	}
	
	public boolean getDontSaveForm() {
		return this.userDoNotWantSaveData;
	}
	
	/**
	 * Null when the form has no supplier field.
	 */
	public String getSupplierId() {
		
		String form_supplier_id = null;
		if(supplierItem != null) {
			form_supplier_id = supplierItem.getValue(); 
		}
		return form_supplier_id;
	}
	
	/**
	 * Reports valid while the form has not been built yet.
	 */
	public boolean checkMandatory() {
		boolean validationResult = true;
		if(simpleFormAdapter != null) {
			validationResult = simpleFormAdapter.checkMandatory();
		}
		return validationResult;
	}
	
	/**
	 * Mode 10 without date recalculation shows the form-close event dialogs and finishes once all
	 * have been shown; otherwise it finishes at once.
	 */
	public void showSfaDialogsOnExit(){
		
		if(screenMode == 10 && !recalculateDates) {
			dialogManager = new SfaDialogManager(mActivity);
			
			dialogManager.setAllDialogsShowedListener(() -> mActivity.finish());
			
			dialogManager.showEventDialog(SfaDialogItem.DialogEvent.FORM_CLOSE_EVENT, ""+customerId, SfaDialogItem.OLD_FORM_TYPE, formId, visitId);
		}else {
			
			mActivity.finish();
		}
		
	}
	
	/**
	 * Null until showSfaDialogsOnExit has run in mode 10.
	 */
	public SfaDialogManager getDialogManager(){
		return dialogManager;
	}
	
	/**
	 * Value column in the extra-data table for a form item type; types not listed, e.g. 4 or 6,
	 * use ZSD_TXT.
	 */
	private String getExtraDataFieldName(int type) {
		String name = "ZSD_TXT";
		
		switch(type) {
		case 1:
			name = "ZSD_SLO";
			break;
		case 2:
		case 3:
			name = "ZSD_INT";
			break;
		case 5:
		case 7:
		case 8:
			name = "ZSD_DATE";
			break;		
		
		case 9:
			name = "ZSD_DEC";
			break;
			
		}		
		
		return name;
	}
	
	/**
	 * Caps the rep discount at repRabat. E.g. repRabat "10" and an entered 15 show "10", set the
	 * discount to 10 and show a toast. With no repRabat the cap is 0, so any positive entry resets
	 * to "0". Unparsable input counts as 0.
	 */
	public class DiscountChangeListener implements SimpleFormItem.SimpleFormItemListener {

		Activity act;
		
		public DiscountChangeListener(Activity act) {
			this.act = act;
		}
		
		@Override
		public void onSimpleFormItemValueChanged(SimpleFormItem item) {			

			float value = 0f;
			float max = 0f;
			
			try {
				if (item.getValue() != null)
					value = Float.parseFloat(item.getValue());
				else
					value = 0f;
				
				if(repRabat != null) {
					max = Float.parseFloat(repRabat);
				}				
			} catch (NumberFormatException e) {
			}			

			ProductsList.getInstance().setCurrentRepDiscount(value);
			
	        if (value > max) {
	            if(repRabat == null) {
	                item.setVisibleValueInView("0");
	                ProductsList.getInstance().setCurrentRepDiscount(0);
	            } else {
	                item.setVisibleValueInView(repRabat);
	                ProductsList.getInstance().setCurrentRepDiscount(max);
	            }
	            Toast.makeText(act, R.string.discountChangedToMaxValue, Toast.LENGTH_SHORT).show();
	        }
		}		
	}

	/**
	 * The form's focus reports are ignored on this screen.
	 */
	@Override
	public void setFocusedFieldId(int fieldNum) {
		/// not used in this screen
	}

}
