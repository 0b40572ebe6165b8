/*
 * Shows the header of a single warehouse document as a generated form, lets the user accept,
 * cancel or save it, and writes the result to the local database. onCreate reads the fragment
 * arguments. onCreateView starts HeaderFormDataTask, which loads the DOKUMENT_MAG row into
 * formData for an existing document and then builds the form. setFormItemValue fills each
 * generated item from formData, from item defaults or from a newly generated document number. It
 * also collects the items in initFormItems. When the form is closed, closeFormScreen picks one of
 * several paths: ask to save, insert or update through FormDataTask, confirm or cancel through
 * ConfirmStoreDocumentTask, or open the signature summary screen, whose answer comes back in
 * onActivityResult. The StoreDocumentFormsCallback singleton flags (confirm or cancel) and the
 * fields doc_id, formItems and prodInfo are shared between these steps.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.data.BatchChangedListener;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormFragmentAdapter;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.TableDataContainer;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.presentation.storedocsummary.StoreDocSummaryActivity;
import pl.sellero.sfa.screens.MonitoringScreen;
import pl.sellero.sfa.screens.StoreDocumentDetailsMain;
import pl.sellero.sfa.system.ConfirmStoreDocumentTask;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.system.SimpleFormInterface;
import pl.sellero.sfa.system.StoreDocumentFormsCallback;
import pl.sellero.sfa.system.StoreDocumentStatusTask;
import pl.sellero.sfa.system.StoreDocumentStatusTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Serves as the click listener of its own accept and cancel buttons and as the cancel listener of
 * their confirmation dialogs. It also receives the outcome of ConfirmStoreDocumentTask and
 * implements SimpleFormInterface, so the form adapter created in printForm talks back to this
 * instance.
 */
public class StoreDocumentDetailsHeaderFragment extends BaseSupportFragment
		implements View.OnClickListener, DialogInterface.OnCancelListener,
		ConfirmStoreDocumentTask.ConfirmStoreDocumentTaskListener, SimpleFormInterface {

	private static final String TAG = StoreDocumentDetailsHeaderFragment.class.getSimpleName();

	/**
	 * Matched against SimpleFormItem.getFieldNumComment() to find the header item whose value
	 * drives reloading of products by batch. It is only used when the registry flag
	 * warehouse_doc_check_batch_num2_for_type<doc type> equals 1.
	 */
	private static final String CHECK_BATCH_COMMENT = "BATCHNUM2";

	/**
	 * Table written by updateData and insertData. insertData also looks up this name in slownik
	 * and requires its slo_num1 to equal DOKUMENT_MAG_TABLE_RANGE_ID before it takes a new id from
	 * the ZAKRES row whose ZAK_TABELA is that same value.
	 */
	public static final String DOKUMENT_MAG_TABLE_NAME = "DOKUMENT_MAG";
	public static final String DOKUMENT_MAG_TABLE_RANGE_ID = "131";

	/**
	 * prodInfo is stored in PRODINFO_DM in chunks of this many characters, one row per chunk. For
	 * example, a 1200-character string becomes parts of 500, 500 and 200 characters with PIG_NR 1,
	 * 2 and 3.
	 */
	private static final int MAX_STRING_SIZE = 500;

	/**
	 * Argument keys read in onCreate. A caller must supply the arguments Bundle, because every
	 * read goes through getArguments() without a null check.
	 */
	public static final String STORE_DOC_MODE_TAG = "store_doc_mode_tag";

	public static final String STORE_DOC_ID = "store_doc_id";
	public static final String STORE_DOC_ORDERING_CUSTOMER_ID = "store_doc_ordering_customer_id";
	public static final String STORE_FORM_ID = "store_form_id";
	public static final String STORE_FORMPROD_ID = "store_formprod_id";
	public static final String STORE_PROD_ID_LENGTH = "store_prod_id_length";
	public static final String STORE_ENUM_SYNCH = "store_enum_synch";
	public static final String STORE_DOC_TYPE_ID = "store_doc_type_id";
	public static final String STORE_DOC_EMPLOYEE_TARGET_ID = "store_doc_employee_target_id";
	public static final String STORE_DOC_INOUT_TAG = "store_doc_inout_tag";
	public static final String STORE_DOC_CHANGE_CREATION_DATE = "store_doc_change_creation_date";
	
	public static final String NO_PRODUCT_DATA = "no_product_data";

	/**
	 * Both MODE_READONLY and MODE_UPDATE_STATUS make every header item non-editable. MODE_READONLY
	 * also hides the accept and cancel buttons. When no mode argument is given, onCreate uses
	 * MODE_UPDATE_STATUS.
	 */
	public static final int MODE_READONLY = 0;
	public static final int MODE_EDIT = 1;
	public static final int MODE_UPDATE_STATUS = 2;
	/**
	 * Used both for direction (read from STORE_ENUM_SYNCH) and for doc_io_type (read from
	 * STORE_DOC_INOUT_TAG). Only an outgoing direction triggers the stock check in checkProdAmount
	 * before saving or confirming.
	 */
	public static final int STORE_DOC_INCOMING = 1;
	public static final int STORE_DOC_OUTGOING = 2;

	public static final int REQUEST_EXTERNAL_STORAGE_DOC_HEADER = 801;

	/**
	 * Store doc's mode
	 */
	private int mode = 2;

	/**
	 * Store doc's type
	 */
	private int doc_type_id;

	/**
	 * Store doc's id
	 */
	private int doc_id = 0;

	/**
	 * Registry container id for form description
	 */
	private int form_id = 0;

	/**
	 * container id for product input ui form description
	 */
	private int prod_form_id_db = 0;

	/**
	 * Value of STORE_PROD_ID_LENGTH, passed unchanged to ProductsList.getScreenFormValue and
	 * ProdInfoParser when the product text is read and parsed.
	 */
	private int rowIdLen = 0;

	/**
	 * Main data layout
	 */
	public LinearLayout mainLayout;

	/**
	 * formItems is what FormDataTask saves: either the items handed to closeFormScreen or, for a
	 * new document with none handed in, initFormItems. initFormItems gets every item that passes
	 * through setFormItemValue, in call order.
	 */
	private Vector<SimpleFormItem> formItems;
	private Vector<SimpleFormItem> initFormItems;

	/**
	 * Accept button
	 */
	private Button acceptButton;

	/**
	 * Cancel button
	 */
	private Button cancelButton;

	/**
	 * Cancel dialog's builder
	 */
	private AlertDialog.Builder cancelConfirmBuilder;

	/**
	 * Cancel dialog
	 */
	private AlertDialog cancelConfirmDialog;

	/**
	 * Accept dialog's builder
	 */
	private AlertDialog.Builder acceptConfirmBuilder;

	/**
	 * Accept dialog
	 */
	private AlertDialog acceptConfirmDialog;

	/**
	 * Column id to column name map
	 */
	private Vector<ColumnMap> colID2colName = new Vector<StoreDocumentDetailsHeaderFragment.ColumnMap>();

	/**
	 * Local class used for storing column to id mapping
	 */
	private class ColumnMap {
		/**
		 * Pairs a form field number with a DOKUMENT_MAG column name. The numbers are compared with
		 * SimpleFormItem.getFieldNum().
		 */
		private int colID;
		private String colName;

		public ColumnMap(int colID, String colName) {
			this.colID = colID;
			this.colName = colName;
		}

		public int getID() {
			return colID;
		}

		public String Name() {
			return colName;
		}
	}

	/**
	 * Form data holder
	 */
	Hashtable<String, String> formData = null;

	/**
	 * Product data (taken from Products Tab)
	 */
	private String prodInfo = "";

	/**
	 * Document direction (acording to ENUM_SYNCH field)
	 */
	private int direction = -1;

	/**
	 * Id of the document input employee
	 */
	private int input_employee_id = -1;

	/**
	 * Set only when a new document number is generated in setFormItemValue, from the second
	 * element returned by decodeOrderNumber. insertData then uses it to advance the ZAKRES row of
	 * the numbering pattern. It stays empty when no new number was generated.
	 */
	private String range_pattern_table_id = "";

	/**
	 * Document io type (incoming/outgoing)
	 */
	private int doc_io_type = STORE_DOC_OUTGOING;

	/**
	 * A value above zero makes onCreate start a CustomerVisit. It also makes insertData fill
	 * DMG_ID_KLIENT instead of writing null, and allows the signature summary path when the
	 * registry enables it for the document type.
	 */
	private int document_ordering_customer_id = -1;

	private int formSubmitMode = -1;

	private Activity mActivity;

	private boolean saveQuestionDialogIsShowed = false;
	/**
	 * When true, an existing document's field 13 (DMG_DATA_WYSTAW in the column map) is
	 * overwritten with the current date and time as the form is filled.
	 */
	private boolean changeCreationDate = false;

	private String prodInfoTXT = "";
	/**
	 * For incoming documents this makes addButtonBar show an open error. It also makes the accept
	 * and cancel buttons show an error dialog instead of their confirmation dialog.
	 */
	private boolean noProductData = false; // set when the product data of the document is missing
	/**
	 * Created by the first showProgressDialog call and reused afterwards. It is dismissed by
	 * hideProgressDialog and by FormDataTask.onPostExecute.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The inflated view is cached, so when the view is created again only the cached view is
	 * returned. The header is not read again and a second form is not built.
	 */
	View fragmentView = null;

	private SimpleFormFragmentAdapter simpleFormAdapter;

	/**
	 * newDate, currentDate and currentTime are captured once in onCreate. insertData stores
	 * currentDate and currentTime joined by a space as DMG_DATA_WYSTAW, and newDate is the visit
	 * date. Both are the time the fragment was created, not the time of saving.
	 */
	private Date newDate;

	private String currentDate;

	private String currentTime;

	private CustomerVisit customerVisit;

	/**
	 * Passed as the ConfirmStoreDocumentTask listener from inside inner and anonymous classes,
	 * where this would refer to the inner instance.
	 */
	private final StoreDocumentDetailsHeaderFragment thisFragment = this;

	/**
	 * Returned to the form framework through showSaveDialog(). onCreate clears it, the back key
	 * clears it when no product has a positive amount, and the confirm dialogs clear or set it
	 * around submitForm.
	 */
	private boolean showSaveQuestionDialog = true;

	/**
	 * checkBatchItem is the header item marked with CHECK_BATCH_COMMENT. batchNum is the last
	 * batch value the user accepted, and it is restored into the item when the change question is
	 * answered with no.
	 */
	private SimpleFormItem checkBatchItem = null;

	private String batchNum = null;

	/**
	 * Reads the fragment arguments and initializes the state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts with the save question off. Only the confirmation flow in onCancel and
		// proceedConfirmation turns it back on.
		showSaveQuestionDialog = false;

		// The map must exist before the form is filled, because setFormItemValue, updateData and
		// insertData translate field numbers through it.
		colID2colName = buildColMap();

		// Read arguments
		doc_id = (getArguments()).getInt(STORE_DOC_ID, 0);
		// Defaults of 0 or -1 mean a new document and no ordering customer. A doc_id of 0 is what
		// later routes setFormItemValue and closeFormScreen into their new-document branches.
		document_ordering_customer_id = (getArguments()).getInt(STORE_DOC_ORDERING_CUSTOMER_ID, -1);

		form_id = (getArguments()).getInt(STORE_FORM_ID, 0);
		prod_form_id_db = (getArguments()).getInt(STORE_FORMPROD_ID, 0);
		rowIdLen = (getArguments()).getInt(STORE_PROD_ID_LENGTH, 0);
		// Missing arguments fall back to MODE_UPDATE_STATUS, an incoming direction, an outgoing io
		// type and no creation-date change.
		mode = (getArguments()).getInt(STORE_DOC_MODE_TAG, MODE_UPDATE_STATUS);
		direction = (getArguments()).getInt(STORE_ENUM_SYNCH, STORE_DOC_INCOMING);

		Bpower2Logs.Companion.i(TAG, "form_id "+form_id + " HEADER DIRECTION ->" +direction);
		doc_type_id = (getArguments()).getInt(STORE_DOC_TYPE_ID, 0);
		input_employee_id = (getArguments()).getInt(STORE_DOC_EMPLOYEE_TARGET_ID, -1);
		doc_io_type = (getArguments()).getInt(STORE_DOC_INOUT_TAG, STORE_DOC_OUTGOING);
		changeCreationDate = (getArguments()).getBoolean(STORE_DOC_CHANGE_CREATION_DATE, false);

		initFormItems = new Vector<SimpleFormItem>();

		// A visit is only tracked for a document tied to a customer. addNewVisitItem later adds
		// the visit record before an INSERT may run.
		if (document_ordering_customer_id > 0) {
			customerVisit = new CustomerVisit(document_ordering_customer_id);
			customerVisit.formActivityStart();
		}

		// Two formats are taken from the same calendar instant, a date as yyyy-MM-dd and a time as
		// HH:mm:ss.SSS. insertData joins them with a space, so the stored timestamp is consistent.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		GregorianCalendar currentCal = new GregorianCalendar();
		currentDate = sdf.format(currentCal.getTime());
		sdf = new SimpleDateFormat("HH:mm:ss.SSS");
		currentTime = sdf.format(currentCal.getTime());
		newDate = new Date();
		noProductData = (getArguments()).getBoolean(NO_PRODUCT_DATA, false);
	}

	/**
	 * Overrides fragment's onCreateView. Creates the main data layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The document row is read off the main thread and the form is built only in the task's
		// onPostExecute. So setFormItemValue sees formData already loaded, or null for a new
		// document.
		if (fragmentView == null) {
			fragmentView = inflater.inflate(R.layout.fragment_simple_form, container, false);
			// Created main container
			mainLayout = (LinearLayout) fragmentView.findViewById(R.id.form_main_layout);
			new HeaderFormDataTask().execute(HeaderFormDataTask.READ);
		}

		return fragmentView;
	}

	@Override
	public void onDestroyView() {
		// Lets the adapter release what it holds before the view hierarchy is torn down.
		if (simpleFormAdapter != null) {
			simpleFormAdapter.onCleared();
		}
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Kept for all dialogs, toasts and finishing. The AsyncTasks check mActivity.isFinishing()
		// before touching the UI.
		mActivity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Hands this fragment to the host only when the host is StoreDocumentDetailsMain. Other
		// hosts simply skip the hand-off.
		if (mActivity instanceof StoreDocumentDetailsMain) {
			((StoreDocumentDetailsMain) mActivity).setHeaderFragment(this);
		}
	}

	/**
	 * Back: if no product has a positive amount, the save question is disabled before the
	 * activity's own back handling runs. Every other key is forwarded to the activity.
	 * isProductsEnabled also refreshes prodInfoTXT as a side effect.
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (!isProductsEnabled()) {
					showSaveQuestionDialog = false;
				}
				mActivity.onBackPressed();
				return true;
			default:
				return mActivity.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Builds the header form
	 */
	private void printForm() {
		Bpower2Logs.Companion.i(TAG, "printForm -> " + "form_id=" + form_id + ", mode=" + mode + ", doc_type_id=" + doc_type_id);

		// Builds the adapter for the registry form form_id and registers it with the
		// StoreDocumentFormsCallback singleton. That singleton's submitForm calls, used in
		// onCancel and proceedConfirmation, go through this adapter.
		simpleFormAdapter = new SimpleFormFragmentAdapter(form_id, this, mActivity);
		simpleFormAdapter.createForm(0);
		StoreDocumentFormsCallback.getInstance().setFormAdapter(simpleFormAdapter);
	}

	private void showChangeBatchNumQuestion() {
		// The dialog cannot be cancelled, so exactly one branch runs. Yes keeps the item's new
		// value as batchNum and reloads products for it. Any other button writes the previous
		// batchNum back into the item and refreshes its view.
		Dialog d = DialogFactory.getYesNoAlertDialog(getActivity(), getString(R.string.batch_change_question), 1,
				new DialogFactoryListener() {

					@Override
					public void dialogButtonPressed(int dialogTaskId, int dialogButtonId) {
						if (dialogButtonId == DialogInterface.BUTTON_POSITIVE) {
							batchNum = checkBatchItem.getValue();
							reloadProductForNewBatchName();
						} else {
							checkBatchItem.setNewValue(batchNum);
							FormUtils.updateFormView(checkBatchItem);
						}
					}
				});
		d.setCancelable(false);
		d.show();
	}

	private void reloadProductForNewBatchName() {
		// Only StoreDocumentDetailsMain knows how to reload products. With another host the batch
		// change is not propagated.
		if(getActivity() instanceof StoreDocumentDetailsMain) {
			((StoreDocumentDetailsMain)getActivity()).reloadProductForNewBatchName(batchNum);
		}
	}

	/**
	 * Sets the specified form item's value (from formData hashtable)
	 */
	@Override
	public void setFormItemValue(SimpleFormItem formItem) {
		Bpower2Logs.Companion.i(TAG, "setFormItemValue getFieldNum-> " + formItem.getFieldNum());
		Bpower2Logs.Companion.i(TAG, "setFormItemValue getFieldName-> " + formItem.getFieldName());
		Bpower2Logs.Companion.i(TAG, "setFormItemValue getDefaultValue-> " + formItem.getDefaultValue());
		Bpower2Logs.Companion.i(TAG, "setFormItemValue getLabel-> " + formItem.getLabel());
		Bpower2Logs.Companion.i(TAG, "setFormItemValue getValue-> " + formItem.getValue());

		// New documents
		if (formItem.getDefaultValue().length() > 0 && doc_id == 0) {
			if(formItem.getType() != 7) {
				// Set default value defined in the form item's definition
				formItem.setValue(formItem.getDefaultValue());
			}
		} else {
			// Field 23 maps to DMG_FLAGA1, which holds the document state. Codes 1 to 6 are shown
			// as text, for example "3" becomes the accepted label. Any other code leaves the
			// item's value unchanged.
			if (formItem.getFieldNum() == 23 && formData != null) { // status
																	// field
				String status = formData.get(getColNameByFieldID(formItem.getFieldNum()).toLowerCase());
				if (status.equals("1"))
					formItem.setValue(getString(R.string.store_document_state_opened));
				else if (status.equals("2"))
					formItem.setValue(getString(R.string.store_document_state_deleted));
				else if (status.equals("3"))
					formItem.setValue(getString(R.string.store_document_state_accepted));
				else if (status.equals("4"))
					formItem.setValue(getString(R.string.store_document_state_printed));
				else if (status.equals("5"))
					formItem.setValue(getString(R.string.store_document_state_canceled));
				else if (status.equals("6"))
					formItem.setValue(getString(R.string.store_document_state_for_approval));
			} else if (formData != null) { // already existing documents
				// A non-empty name of an existing document is appended to the activity title as
				// well as being shown in the item.
				if (formItem.getFieldNum() == 5) { // name field
					if (formData.get(getColNameByFieldID(formItem.getFieldNum()).toLowerCase()).length() > 0) {
						mActivity.setTitle(getString(R.string.app_name)
								+ " - "
								+ getString(R.string.store_document_details_title)
								+ " "
								+ formData
										.get(getColNameByFieldID(formItem.getFieldNum()).toLowerCase()));
					}
				}

				// Values are looked up by the lower-cased column name from the column map. A field
				// number missing from the map is looked up under the empty string.
				formItem.setValue(formData.get(getColNameByFieldID(formItem.getFieldNum()).toLowerCase()));
				// set the creation date to the current date and time
				if (formItem.getFieldNum() == 13 && changeCreationDate) { 
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					GregorianCalendar currentCal = new GregorianCalendar();
					String currentDate = sdf.format(currentCal.getTime()) + " ";
					formItem.setValue(currentDate + new SimpleDateFormat("HH:mm:ss.SSS").format(currentCal.getTime()));
				}
			} else {
				// new doc number
				if (formItem.getFieldNum() == 5) {
					SysRegistryUtils sru = SysRegistryUtils.getInstance();
					String nrDok = sru.getStringRegistryValue("doc_no_pattern_warehousedoc_" + doc_type_id, "");
					if (nrDok.length() == 0) {
						Toast.makeText(mActivity, R.string.message_no_doc_pattern, Toast.LENGTH_LONG).show();
						killParent();
					} else {
						String[] idsAndPattern = sru.decodeOrderNumber(nrDok);
						formItem.setValue(idsAndPattern[0]);
						range_pattern_table_id = idsAndPattern[1];
					}
				} else {
					// On a new document without a default, type 7 items get today's date in
					// yyyy-MM-dd.
					if (formItem.getType() == 7) {// Data wstawienia
						Date startDate = new Date();
						formItem.setValue(new SimpleDateFormat("yyyy-MM-dd").format(startDate));
					}
				}
			}
		}

		// if there's a remark field, extend its size
		if (formItem.getFieldNum() == 22) {
			// Field 22 maps to DMG_UWAGI. Its input length is set to 500 for every document.
			formItem.setLen1(500);
		}

		// Editability is applied last, so it holds for values from any branch above.
		if (mode == MODE_READONLY) {
			formItem.setEditable(false);
		} else if (mode == MODE_UPDATE_STATUS) {
			formItem.setEditable(false);
		}
		// The batch item is only tracked with a StoreDocumentDetailsMain host and the per-type
		// registry flag. A batch already filled in reloads products at once.
		if((getActivity() instanceof StoreDocumentDetailsMain)
				&& SysRegistryUtils.getInstance().getRegistryValue("warehouse_doc_check_batch_num2_for_type" + doc_type_id, 0) == 1
				&& CHECK_BATCH_COMMENT.equals(formItem.getFieldNumComment())) {
			checkBatchItem = formItem;
			if(!checkBatchItem.getValue().isEmpty()) {
				batchNum = checkBatchItem.getValue();
				reloadProductForNewBatchName();
				
			}
			// First value, or no monitored products yet: the new batch is accepted silently.
			// Afterwards a differing value asks the user. For example, with batchNum "A" and
			// products present, typing "B" shows the question. With no products present, "B" is
			// taken silently, so the second check then finds equal values and asks nothing.
			checkBatchItem.setBatchChangedListener(new BatchChangedListener() {
				
				@Override
				public void onBatchNumChanged(String batchNumParam) {
					StoreDocumentDetailsMain activity = (StoreDocumentDetailsMain)getActivity();
					if (batchNum == null || activity.isMonitoringEmpty()) {
						batchNum = batchNumParam;
						reloadProductForNewBatchName();
					} 
					if (batchNum != null && !batchNum.equals(batchNumParam)) {
						showChangeBatchNumQuestion();
					}
				}
			});
		}
		// Every item is kept, including non-editable ones, so a new document without returned
		// items can be saved from this list.
		initFormItems.add(formItem);
	}
	
	@Override
	public void formBuilt() {
		// Skipped when the fragment is no longer attached, since addButtonBar needs the activity
		// and resources.
		if (isAdded()) {
			addButtonBar();
			getTrace(Traces.VISIT_FORM_OPEN_UIN).finish(false);
		}
	}

	private void cleanProductsPortionField() {
		Iterator<Vector<Hashtable<Integer, String>>> oneProdDataIterator = ProductsList.getInstance().getProductsListValues()
				.values().iterator();
		while (oneProdDataIterator.hasNext()) {
			Vector<Hashtable<Integer, String>> productsDataFromProgressCalculation = oneProdDataIterator.next();
			for (Hashtable<Integer, String> oneProductsDataFromProgressCalculation : productsDataFromProgressCalculation) {
				// remove the portion field (104)
				oneProductsDataFromProgressCalculation.remove(Integer.valueOf(104));
			}
		}
	}

	/**
	 * Checks whether the data changed and depending on the situation handles the user input with regards to data saving/
	 */
	@Override
	public void closeFormScreen(Vector<SimpleFormItem> returnItems) {
		Bpower2Logs.Companion.i(TAG, "closeFormScreen start");
		// Stock type for this document type, or -1 when the registry has none. It is passed to
		// ConfirmStoreDocumentTask in the confirm or cancel branch.
		int storage_type = SysRegistryUtils.getInstance().getRegistryValue(
				"stock_type_for_doc_type_" + doc_type_id, -1);

		Bpower2Logs.Companion.i(TAG, "isConfirmDocument->" + StoreDocumentFormsCallback.getInstance().isConfirmDocument());
		Bpower2Logs.Companion.i(TAG, "isCancelDocument->" + StoreDocumentFormsCallback.getInstance().isCancelDocument());
		// Positions are renumbered before anything is read, so saved product data carries
		// contiguous positions starting at 1.
		updatePositionNumber();
		// Refreshes prodInfoTXT and tells whether any product has a positive amount. The branches
		// below depend on both.
		boolean isNotEmptyProdInfo = isProductsEnabled();
		Bpower2Logs.Companion.i(TAG, "doc_id->" + doc_id);
		Bpower2Logs.Companion.i(TAG, "products_enabled->" + isNotEmptyProdInfo);
		Bpower2Logs.Companion.i(TAG, "MonitoringScreen.dataHasChanged -> " + MonitoringScreen.hasDataChanged());
			/*
			 * 1. products are disabled and new document
			 * 		- show no products dialog
			 */
			if (isNotEmptyProdInfo == false && doc_id == 0) {
				Bpower2Logs.Companion.i(TAG, "closeFormScreen -> A");
				showNoProductsInfo();
			} else if (doc_id == 0) {
			/*
			 * 2. Products are enabled or disabled and new 
			 */
			// form data from service
				prodInfo = prodInfoTXT;
				// Items from the form service are saved as given. Without a confirm or cancel flag
				// the user is asked first. With a flag the insert runs directly, without the
				// mandatory check that the UI-item path below applies.
				if (returnItems != null) {
					Bpower2Logs.Companion.i(TAG, "closeFormScreen -> B");
					formItems = returnItems;
					if (!StoreDocumentFormsCallback.getInstance().isConfirmDocument()
							&& !StoreDocumentFormsCallback.getInstance().isCancelDocument()) {
						showSaveQuestionDialog(FormDataTask.INSERT);
					} else {
						new FormDataTask().execute(FormDataTask.INSERT);
					}
				} else { // form data from ui form
					formItems = initFormItems;
					if (!StoreDocumentFormsCallback.getInstance().isConfirmDocument()
							&& !StoreDocumentFormsCallback.getInstance().isCancelDocument()) {
						Bpower2Logs.Companion.i(TAG, "closeFormScreen -> D");
						showSaveQuestionDialog(FormDataTask.INSERT);
					} else {
						if(checkMandatoryFields()) {
							Bpower2Logs.Companion.i(TAG, "closeFormScreen -> C");
							new FormDataTask().execute(FormDataTask.INSERT);
						}
					}
				}
			} else if (doc_id != 0 && (returnItems != null || isNotEmptyProdInfo)) {
			/*
			 * 3. existing document and data changes
			 */
				formItems = returnItems;
				// form data from service
				if (isNotEmptyProdInfo) {
					Bpower2Logs.Companion.i(TAG, "closeFormScreen -> E");
					prodInfo = prodInfoTXT;
				} else {
					Bpower2Logs.Companion.i(TAG, "closeFormScreen -> F");
					prodInfo = "";
				}
				if (!StoreDocumentFormsCallback.getInstance().isConfirmDocument()
						&& !StoreDocumentFormsCallback.getInstance().isCancelDocument()) {
					Bpower2Logs.Companion.i(TAG, "closeFormScreen -> ASK");
					showSaveQuestionDialog(FormDataTask.UPDATE);
				} else {
					runFormDataTask(FormDataTask.UPDATE);
				}
			} else if (doc_id != 0 && StoreDocumentFormsCallback.getInstance().isConfirmDocument()
					|| StoreDocumentFormsCallback.getInstance().isCancelDocument()) {
			/*
			 * 4. confirm/cancel existing document (no data changes)
			 */
				Bpower2Logs.Companion.i(TAG, "closeFormScreen -> H");
				showProgressDialog();

				// Signature path: only for documents with a customer and the per-type signature
				// flag, and never for cancelling. Outgoing documents first check stock against the
				// stored product rows. A negative result is an error code shown by
				// ConfirmStoreDocumentTask.showError.
				if (document_ordering_customer_id > 0
						&& SysRegistryUtils.getInstance().getRegistryValue(
								"warehouse_doc_signature_on_accept_for_type_" + doc_type_id, 0) == 1
						&& !StoreDocumentFormsCallback.getInstance().isCancelDocument()) {

					Bpower2Logs.Companion.i(TAG, "closeFormScreen Start SummaryIntent doc_id " + doc_id);
					int prod_amount = 0;
					if (direction == STORE_DOC_OUTGOING) {
						prod_amount = checkProdAmount(ConfirmStoreDocumentTask.readStoregeDocProdData(doc_id));
					}
					if (prod_amount < 0) {
						hideProgressDialog();
						ConfirmStoreDocumentTask.showError(prod_amount, mActivity);
					} else {
						// Request code 0 is what onActivityResult treats as the summary screen's
						// answer.
						Intent intent = new Intent(mActivity, StoreDocSummaryActivity.class);
						intent.putExtra("mag_doc_id", doc_id);
						startActivityForResult(intent, 0);
					}
				} else {
					// status 5 - canceled, 3 - accepted
					int status = StoreDocumentFormsCallback.getInstance().isCancelDocument() ? 5 : 3;
					new ConfirmStoreDocumentTask(String.valueOf(doc_id), 0, storage_type, direction, status,
							doc_type_id, thisFragment).execute();
				}
			} else {
			/*
			 * 5. just close document without saving -> (no changes and not on accept/cancell)
			 */
			Bpower2Logs.Companion.i(TAG, "closeFormScreen -> I");
			// Nothing changed and no confirm or cancel requested: the screen closes and the caller
			// gets RESULT_CANCELED.
			mActivity.setResult(Activity.RESULT_CANCELED);
			killParent();
		}
	}
	
	private void killParent() {
		mActivity.finish();
	}

	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(mActivity, "", getString(R.string.message_please_wait), true);
		} else {
			progressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Returns what ConfirmStoreDocumentTask.checkStorageAmount returns for the given product map.
	 * Callers treat a negative value as an error code and anything else as passing.
	 */
	private int checkProdAmount(Map<String, Vector<Hashtable<Integer, String>>> productsListValues) {
		SysRegistryUtils sru = SysRegistryUtils.getInstance();
		int storage_type = sru.getRegistryValue("stock_type_for_doc_type_" + doc_type_id, -1);
		return ConfirmStoreDocumentTask.checkStorageAmount(storage_type, prod_form_id_db, productsListValues,
				doc_type_id);
	}
	


	/**
	 * Builds column id-name map
	 * 
	 * @return Constructed map
	 */
	private Vector<ColumnMap> buildColMap() {
		// The position in the list carries no meaning, only the number. For example, field 23 maps
		// to DMG_FLAGA1, which is why the status field and addButtonBar both read that column.
		Vector<ColumnMap> cm = new Vector<StoreDocumentDetailsHeaderFragment.ColumnMap>();

		cm.add(new ColumnMap(1, "DMG_ID"));
		cm.add(new ColumnMap(2, "DMG_ENUM_SYNCH"));
		cm.add(new ColumnMap(3, "DMG_EXID"));
		cm.add(new ColumnMap(4, "DMG_SLO_DOK_TYP"));
		cm.add(new ColumnMap(5, "DMG_DOK_NAZWA"));
		cm.add(new ColumnMap(6, "DMG_DOK_ZEWN"));
		cm.add(new ColumnMap(7, "DMG_ID_REP"));
		cm.add(new ColumnMap(8, "DMG_ID_REP1"));
		cm.add(new ColumnMap(9, "DMG_ID_REP2"));
		cm.add(new ColumnMap(10, "DMG_ID_KLIENT"));
		cm.add(new ColumnMap(11, "DMG_ID_KLIENT1"));
		cm.add(new ColumnMap(12, "DMG_ID_KLIENT2"));
		cm.add(new ColumnMap(13, "DMG_DATA_WYSTAW"));
		cm.add(new ColumnMap(14, "DMG_DATA_REAL"));
		cm.add(new ColumnMap(15, "DMG_UPUST"));
		cm.add(new ColumnMap(16, "DMG_UPUST_LOG"));
		cm.add(new ColumnMap(17, "DMG_WART_BRUTTO"));
		cm.add(new ColumnMap(18, "DMG_SLO_PLATNOSC"));
		cm.add(new ColumnMap(19, "DMG_SLO_POWOD"));
		cm.add(new ColumnMap(20, "DMG_POWOD_INFO"));
		cm.add(new ColumnMap(21, "DMG_OSOBA"));
		cm.add(new ColumnMap(22, "DMG_UWAGI"));
		cm.add(new ColumnMap(23, "DMG_FLAGA1"));
		cm.add(new ColumnMap(24, "DMG_FLAGA2"));
		cm.add(new ColumnMap(25, "DMG_FLAGA3"));
		cm.add(new ColumnMap(26, "DMG_FLAGA4"));
		cm.add(new ColumnMap(27, "DMG_FLAGA5"));
		cm.add(new ColumnMap(28, "DMG_FLAGA6"));
		cm.add(new ColumnMap(29, "DMG_FLAGA7"));
		cm.add(new ColumnMap(30, "DMG_FLAGA8"));
		cm.add(new ColumnMap(31, "DMG_RODZIC"));
		cm.add(new ColumnMap(32, "DMG_DZIECKO"));
		cm.add(new ColumnMap(33, "DMG_NUM1"));
		cm.add(new ColumnMap(34, "DMG_NUM2"));
		cm.add(new ColumnMap(35, "DMG_NUM3"));
		cm.add(new ColumnMap(36, "DMG_NUM4"));
		cm.add(new ColumnMap(37, "DMG_DEC1"));
		cm.add(new ColumnMap(38, "DMG_DEC2"));
		cm.add(new ColumnMap(39, "DMG_TIMESTAMP"));

		return cm;
	}

	/**
	 * Linear search over the 39 entries. It returns the first match, or an empty string for an
	 * unknown field number.
	 */
	private String getColNameByFieldID(int fieldID) {
		String colName = "";
		for (int i = 0; i < colID2colName.size(); i++) {
			if (colID2colName.get(i).getID() == fieldID) {
				colName = colID2colName.get(i).Name();
				break;
			}
		}

		return colName;
	}

	/**
	 * Shows question about saving changed data. Upon positive answer the data is saved, otherwise
	 * it is omitted.
	 * 
	 * @param modeTask
	 *            read/update/insert
	 */
	private void showSaveQuestionDialog(final int modeTask) {
		Bpower2Logs.Companion.i(TAG, "showSaveQuestionDialog!!!!!!!!!!!!!!!");
		
		// With the confirm flag set, the save runs at once, with no question and no mandatory
		// check.
		if(StoreDocumentFormsCallback.getInstance().isConfirmDocument()) {
			Bpower2Logs.Companion.i(TAG, "A");
			runFormDataTask(modeTask);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(R.string.message_data_changed)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
						// Yes: save only when mandatory fields are filled. A new document also
						// needs product text, otherwise the no-products dialog appears. If a field
						// is missing, checkMandatoryFields has already shown which one, and the
						// screen stays open.
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							if(checkMandatoryFields()) {
								if (prodInfo.length() != 0 || doc_id != 0) {
									Bpower2Logs.Companion.i(TAG, "B");
									runFormDataTask(modeTask);
								} else {
									Bpower2Logs.Companion.i(TAG, "no prods");
									showNoProductsInfo();
								}
							} else {
								Bpower2Logs.Companion.i(TAG, "C");	
							}
						}
					})
					.setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
						// No: the changes are discarded and the activity finishes with
						// RESULT_CANCELED.
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							mActivity.setResult(Activity.RESULT_CANCELED);
							Bpower2Logs.Companion.i(TAG, "D");
							killParent();
						}
					});

			// When the question counts as already shown, the dialog is skipped and the save only
			// depends on the mandatory check.
			if(saveQuestionDialogIsShowed) {
				Bpower2Logs.Companion.i(TAG, "==saveQuestionDialogIsShowed==");
				if(checkMandatoryFields()) {
					Bpower2Logs.Companion.i(TAG, "E");
					runFormDataTask(modeTask);
				}
			} else {
				AlertDialog mandatoryQuestionAlert = builder.create();
				Bpower2Logs.Companion.i(TAG, "F");
				mandatoryQuestionAlert.show();
			}
		}
	}
	
	private void showInfoMandatoryDialog(String FieldName) {
		Bpower2Logs.Companion.i(TAG, "showInfoMandatoryDialog");
		String dMandatory = getString(R.string.message_mandatory_field_empty);
		// The message resource carries a [FIELD] placeholder that is replaced with the label of
		// the missing field.
		dMandatory = dMandatory.replace("[FIELD]", FieldName);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(dMandatory)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Bpower2Logs.Companion.i(TAG, "showInfoMandatoryDialog cancel");
					}
				});
		AlertDialog infoMandatory = builder.create();
		infoMandatory.show();
	}
	
	/**
	 * An item counts as empty when its value is "", or when it is "0" and it has a dictionary of
	 * more than one entry. For example, a mandatory list field left at "0" with 3 options fails.
	 * Only the first empty item is reported. When the header passes, the host's product-level
	 * check decides the result.
	 */
	private boolean checkMandatoryFields() {
		boolean mandatory = false;
		SimpleFormItem emptyMandatoryItem = null;
		if (formItems != null) {
			for (int i = 0; i < formItems.size(); i++) {
				if (formItems.get(i).isMandatory()) {
					if (formItems.get(i).getValue().equals("")
							|| (formItems.get(i).getValue().equals("0")
							&& formItems.get(i).getSloValues() != null
							&& formItems.get(i).getSloValues().size() > 1)) {
						emptyMandatoryItem = formItems.get(i);
						break;
					}
				}
			}
		}
		if (emptyMandatoryItem != null) {
			showInfoMandatoryDialog(emptyMandatoryItem.getLabel().replace(" (*)", ""));
		} else {
			if (mActivity instanceof StoreDocumentDetailsMain) {
				mandatory = ((StoreDocumentDetailsMain) mActivity).checkItemsMandatoryFields();
			} else {
				mandatory = true;
			}
		}
		
		return mandatory;
	}

	/**
	 * Builds a button bar and adds it to the main data layout
	 */
	private void addButtonBar() {
		LinearLayout btnBarLayout = new LinearLayout(mActivity);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		btnBarLayout.setLayoutParams(params);
		// Each button gets weight 0.5 of a 1.0 sum with zero width, so the two buttons split the
		// bar evenly.
		btnBarLayout.setWeightSum(1.0F);

		params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5F);

		acceptButton = new Button(mActivity);
		cancelButton = new Button(mActivity);

		acceptButton.setLayoutParams(params);
		cancelButton.setLayoutParams(params);

		if (doc_io_type == STORE_DOC_OUTGOING) {
			acceptButton.setText(getString(R.string.button_confirm_label));
			cancelButton.setText(getString(R.string.button_cancel_label));
		} else {
			acceptButton.setText(getString(R.string.store_document_details_accept_button_label));
			cancelButton.setText(getString(R.string.store_document_details_cancel_button_label));
		}

		acceptButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		btnBarLayout.addView(acceptButton);
		btnBarLayout.addView(cancelButton);

		mainLayout.addView(btnBarLayout);

		// Set buttons visibility according to the current mode
		int docFlag1 = -1;
		try {
			docFlag1 = Integer.valueOf(formData.get("dmg_flaga1"));
		} catch (Exception e) {
		}
		if (mode == MODE_READONLY || !(docFlag1 == -1 || docFlag1 == 1 || docFlag1 == 6)) {
			// Accept/cancel buttons are hidden in read only mode and for documents in other states
			acceptButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		} else {
			acceptButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			// Yes calls cancel(), which fires the OnCancelListener set in onClick and so reaches
			// onCancel. No calls dismiss(), which does not fire that listener, so declining does
			// nothing further.
			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (id == DialogInterface.BUTTON_NEGATIVE)
						dialog.dismiss();
					else if (id == DialogInterface.BUTTON_POSITIVE)
						dialog.cancel();
				}
			};

			// Initialize cancel confirmation dialog
			cancelConfirmBuilder = new AlertDialog.Builder(mActivity);
			// The builders exist only when the buttons are visible. onClick uses them, and hidden
			// buttons cannot be clicked.
			cancelConfirmBuilder.setPositiveButton(getString(R.string.button_yes_label), buttonListener).setNegativeButton(
					getString(R.string.button_no_label), buttonListener);

			// Initialize accept confirmation dialog
			acceptConfirmBuilder = new AlertDialog.Builder(mActivity);
			acceptConfirmBuilder.setPositiveButton(getString(R.string.button_yes_label), buttonListener).setNegativeButton(
					getString(R.string.button_no_label), buttonListener);
		}

		// Incoming documents without product data warn as soon as the buttons are added.
		if (doc_io_type == STORE_DOC_INCOMING) {
			if (noProductData) {
				DialogFactory.getAlertDialog(mActivity, getString(R.string.store_doc_incoming_open_error)).show();
			}
		}
	}

	/**
	 * Called when accept or cancel button is clicked Responsible for calling proper confirmation
	 * dialog
	 * 
	 * @param vw
	 *            View object, represents the button clicked
	 */
	@Override
	public void onClick(View vw) {
		// Clicks do nothing unless a work day is registered for the user.
		if (new PresenceHandler().isWorkDayRegistered(mActivity)) {
			if (vw == acceptButton) {
				if (doc_io_type != STORE_DOC_INCOMING) {
					// For docs of output type text message is universal
					acceptConfirmBuilder.setMessage(getString(R.string.message_store_document_out_accept_confirmation));
				} else {
					// Changing the message depending on the type
					if (noProductData) {
						DialogFactory.getAlertDialog(mActivity, getString(R.string.store_doc_incoming_error)).show();
						return;
					} else {
						acceptConfirmBuilder.setMessage(getString(R.string.message_store_document_in_accept_confirmation));
					}
				}

				// A fresh dialog is built on every click and kept in a field, so onCancel can tell
				// which dialog was confirmed by comparing references. Setting it non-cancelable
				// means back and outside touches cannot trigger onCancel.
				acceptConfirmDialog = acceptConfirmBuilder.create();
				acceptConfirmDialog.setOnCancelListener(this);
				acceptConfirmDialog.setCancelable(false);
				acceptConfirmDialog.show();
				showSaveQuestionDialog = false;
			} else if (vw == cancelButton) {
				if (doc_io_type == STORE_DOC_OUTGOING) {
					cancelConfirmBuilder.setMessage(getString(R.string.message_store_document_out_cancel_confirmation));
				} else {
					if (noProductData) {
						DialogFactory.getAlertDialog(mActivity, getString(R.string.store_doc_incoming_error)).show();
						return;
					} else {
						cancelConfirmBuilder.setMessage(getString(R.string.message_store_document_in_cancel_confirmation));
					}
				}

				cancelConfirmDialog = cancelConfirmBuilder.create();
				cancelConfirmDialog.setOnCancelListener(this);
				cancelConfirmDialog.setCancelable(false);
				cancelConfirmDialog.show();
				showSaveQuestionDialog = false;
			}
		}
	}

	/**
	 * This method is called when a dialog is cancelled, i.e. the positive option is clicked
	 * Responsible for performing certain action depending on a dialog that was cancelled
	 * 
	 * @param dialogInterface
	 *            A representation of the cancelled dialog
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		Bpower2Logs.Companion.i(TAG, "------------------> onCancel DialogInterface "+dialogInterface);
		// Cancel confirmed: a new, changed document with no product amounts only shows the
		// no-products dialog. Outgoing documents go through the form callback's submitForm(false,
		// true). Incoming ones run FormDataTask to set status 5.
		if (dialogInterface == cancelConfirmDialog) {
			if(isDataChanged() && !isProductsEnabled() && doc_id == 0) {
				showNoProductsInfo();
			} else if(doc_io_type == STORE_DOC_OUTGOING) {
				StoreDocumentFormsCallback.getInstance().submitForm(false, true);
				showSaveQuestionDialog = true;

			} else {
				runFormDataTask(FormDataTask.MODE_BUTTON_CANCEL_HANDLING);
			}
		} else if (dialogInterface == acceptConfirmDialog) {
			proceedConfirmation();
		}
	}

	/**
	 * Incoming documents are accepted directly with status 3. Here the stock type is looked up
	 * with the document type stored in formData, not doc_type_id. Outgoing documents go through
	 * the form submit, unless formSubmitMode already names a FormDataTask mode.
	 */
	public void proceedConfirmation() {
		if (doc_io_type == STORE_DOC_INCOMING) {
			SysRegistryUtils sru = SysRegistryUtils.getInstance();
			int storage_type = sru.getRegistryValue(
					"stock_type_for_doc_type_" + formData.get("dmg_slo_dok_typ"), -1);

			showProgressDialog();

			new ConfirmStoreDocumentTask(String.valueOf(doc_id), 0,
					storage_type, direction, 3, doc_type_id, thisFragment).execute();

		} else {
			if(formSubmitMode > 0) {
				Bpower2Logs.Companion.i(TAG, "onCancel formSubmitMode ->"+formSubmitMode);
				runFormDataTask(formSubmitMode);
			} else {
				Bpower2Logs.Companion.i(TAG, "zatwierdzamy w locie!!!");
				boolean mandatoryCheck = true;
				// Products must pass the host's mandatory check before submitForm(true, false) is
				// called. Otherwise nothing happens and the user stays on the screen.
				if(mActivity instanceof StoreDocumentDetailsMain) {
					mandatoryCheck = ((StoreDocumentDetailsMain) mActivity).checkItemsMandatoryFields();
				}
				if(mandatoryCheck) {
					StoreDocumentFormsCallback.getInstance().submitForm(true, false);
					showSaveQuestionDialog = true;
				}
			}
		}
	}

	@Override
	public void confirmationResult(int result) {
		// Negative results are error codes shown by ConfirmStoreDocumentTask.showError. In every
		// case the progress dialog is closed and the activity finishes.
		Bpower2Logs.Companion.i(TAG, "zatwierdzamy confirmationResult -> "+result);

		if (result < 0) {
			ConfirmStoreDocumentTask.showError(result, mActivity);
		} else {
			showDataSavedInfo();
		}

		hideProgressDialog();

		killParent();
	}

	public void showNoProductsInfo() {
		// OK abandons the document and finishes with RESULT_CANCELED. The other button only closes
		// the dialog, leaving the user on the screen to add products.
		new AlertDialog.Builder(mActivity)
			.setMessage(
					R.string.sales_doc_no_product_message)
			.setCancelable(false)
			.setPositiveButton(
					getString(R.string.button_ok_label),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {
							dialog.cancel();
							mActivity.setResult(Activity.RESULT_CANCELED);
							killParent();
						}
					})
			.setNegativeButton(
					getString(R.string.button_no_label),
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int id) {
							dialog.cancel();
						}
					}).show();
	}

	private void showLimitError() {
		DialogFactory.getAlertDialog(mActivity, mActivity.getString(R.string.message_id_range_max)).show();
	}

	/**
	 * Notifies the user that the data has ben successfully saved
	 */
	private void showDataSavedInfo() {
		Toast.makeText(mActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
	}

	/**
	 * -1 means the save failed and -2 means the id range is exhausted. Other codes produce no
	 * message.
	 */
	private void handleVisitError(int result) {
		if (result == -1) {
			Toast.makeText(mActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
		} else if (result == -2) {
			DialogFactory.getAlertDialog(mActivity, mActivity.getString(R.string.message_id_range_max)).show();
		}
	}

	/**
	 * A visit is added only once per CustomerVisit (visit id 0). Without a customer, or with a
	 * visit already added, it returns 0, which equals FormDataTask.RESULT_OK, so an insert may
	 * proceed.
	 */
	private int addNewVisitItem() {
		int result = 0;
		if (customerVisit != null) {
			if (customerVisit.getVisitId() == 0) {
				result = customerVisit.addVisit(newDate);
			}
			if (result != FormDataTask.RESULT_OK) {
				handleVisitError(result);
			}
		}
		return result;
	}

    /**
     * An INSERT waits on the visit record. If adding the visit fails, the error is shown and no
     * save runs. Other modes start the task directly.
     */
    private void runFormDataTask(int modeTask){
			if(modeTask == FormDataTask.INSERT) {
				if(addNewVisitItem() == FormDataTask.RESULT_OK) {
					new FormDataTask().execute(modeTask);
				}
			} else {
				new FormDataTask().execute(modeTask);
			}
    }

	public boolean isProductsEnabled() {
		Bpower2Logs.Companion.i(TAG, "isProductsEnabled dataHasChanged" + MonitoringScreen.hasDataChanged());
		SFAPersistence sfaPersistence = SFARuntime.getInstance().getSfaPersistence();
		// prodInfoTXT is reloaded only when the products tab has been shown and its data changed.
		// Otherwise the last text, possibly empty, is reused.
		if (sfaPersistence.getBoolean("store_details_is_products_shown", false) && MonitoringScreen.hasDataChanged()) {
			prodInfoTXT = ProductsList.getInstance().getScreenFormValue(rowIdLen);
		}
		Bpower2Logs.Companion.i(TAG, "prodInfo->" + prodInfoTXT + " rowIdLen " + rowIdLen + " prod_form_id_db " + prod_form_id_db);
		int prodAmount;
		boolean isNotEmpty = false;

		// The product text is parsed with the product input form. The quantity column is the field
		// commented QUANTITY, with fields 103 and then 101 tried when no such field exists.
		// Amounts are summed per product, and non-numeric values are skipped. For example, two
		// portions of 2 and 3 give 5, so the result is true and the loop stops.
		if (prodInfoTXT.length() > 0) {
			Vector<SimpleFormItem> uiFormItems = new Vector<SimpleFormItem>();
			SimpleFormBuilderTask.buildFormItems(prod_form_id_db, uiFormItems);
			StringBuilder strBuilder = new StringBuilder(prodInfoTXT);
			Map<String, Vector<Hashtable<Integer, String>>> products = ProdInfoParser.changeProdInfoDataToReadableForm(
					strBuilder, rowIdLen, uiFormItems);
			int quantity = 0;
			for (int i = 0; i < uiFormItems.size(); i++) {
				if (uiFormItems.get(i).getFieldNumComment().equals("QUANTITY")) {
					quantity = uiFormItems.get(i).getFieldNum();
				}
			}
			Iterator<String> productIds = products.keySet().iterator();
			while (productIds.hasNext()) {
				String prodId = productIds.next();
				Vector<Hashtable<Integer, String>> productsPortion = products.get(prodId);
				prodAmount = 0;
				for (int i = 0; i < productsPortion.size(); i++) {
					Hashtable<Integer, String> onePortion = productsPortion.get(i);
					try {
						if (quantity > 0) {
							prodAmount += Integer.parseInt(onePortion.get(quantity));
						} else if (onePortion.get(103) != null
								&& !onePortion.get(103).equals("")) {
							prodAmount += Integer.parseInt(onePortion.get(103));
						} else if (onePortion.get(101) != null) {
							prodAmount += Integer.parseInt(onePortion.get(101));
						}
					} catch (Exception err) {
					}
				}
				Bpower2Logs.Companion.i(TAG, "prodAmount->" + prodAmount + " productId->" + prodId);

				if (prodAmount > 0) {
					isNotEmpty = true;
					break;
				}
			}
		}
		return isNotEmpty;
	}

	@Override
	public LinearLayout getMainLayout() {
		return mainLayout;
	}

	@Override
	public boolean showSaveDialog() {
		return showSaveQuestionDialog;
	}

	/**
	 * Runs the saves off the main thread. The outcome of updateData and insertData is kept in the
	 * result field, not in the value doInBackground returns, and onPostExecute reads both.
	 */
	private class FormDataTask extends AsyncTask<Integer, Void, Integer> {

		public static final int RESULT_OK = 0;
		public static final int RESULT_ERROR = -1;
		public static final int RESULT_LIMIT_ERROR = -2;
		private final static int RENAME_SIGNATURE_FILE_ERROR = -3;
		public static final int INSERT = 1;
		public static final int UPDATE = 2;
		public static final int MODE_BUTTON_CANCEL_HANDLING = 3;

		private int result = RESULT_OK;
		
		/**
		 * Id allocated by insertData for a new document. It stays 0 for updates, and onPostExecute
		 * then falls back to doc_id.
		 */
		int dmg_id = 0;

		@Override
		protected void onPreExecute() {
			// The progress dialog is only shown while the activity is alive.
			if (mActivity != null && !mActivity.isFinishing()) {
				showProgressDialog();
			}
		}

		@Override
		protected Integer doInBackground(Integer... mode) {
			// Returns a negative value only for a failed stock check, which onPostExecute shows as
			// an error. Otherwise it returns RESULT_OK even when the save failed, and the real
			// outcome is in result.
			int modeTask = mode[0];
			Bpower2Logs.Companion.i(TAG, "Do in BACKGROUND "+modeTask);
			switch (modeTask) {
				case UPDATE:
					// checkProdAmount (if products changed checkProdAmount from products,
					// otherwise checkProdAmount from database) (no data changed if flag dataHasChanged is false)
					int prod_amount = 0;
					// Changed products are checked from ProductsList, unchanged ones from the rows
					// already stored for doc_id. Incoming documents skip the check.
					if (direction == STORE_DOC_OUTGOING) {
						if (MonitoringScreen.hasDataChanged()) {
							prod_amount = checkProdAmount(ProductsList.getInstance().getProductsListValues());
						} else {
							prod_amount = checkProdAmount(ConfirmStoreDocumentTask.readStoregeDocProdData(doc_id));
						}
					}

					if (prod_amount < 0) {
						return prod_amount;
					}
					updateData();
					break;

				case INSERT:
					int outPut = 0;
					if (direction == STORE_DOC_OUTGOING) {
						outPut = checkProdAmount(ProductsList.getInstance().getProductsListValues());
					}
					if (outPut < 0) {
						return outPut;
					}
					insertData();
					break;
				case MODE_BUTTON_CANCEL_HANDLING:
					setStatusCanceled();
					break;
			}

			return RESULT_OK;
		}

		/**
		 * Uses doc_id for an existing document, or the id just inserted. The host activity must
		 * implement StoreDocumentStatusTaskListener, since it is cast to that type.
		 */
		private void setStatusCanceled() {
			// status 5 - canceled
			if (doc_id > 0) {
				new StoreDocumentStatusTask(doc_id + "", 5,
						(StoreDocumentStatusTaskListener) mActivity).execute();
			} else if (dmg_id > 0) {
				new StoreDocumentStatusTask(dmg_id + "", 5,
						(StoreDocumentStatusTaskListener) mActivity).execute();
			}
		}

		/**
		 * Runs the header update, the upload queue entry and the product save in one transaction.
		 * Any failure or exception leaves it uncommitted, so endTransaction rolls it back.
		 */
		private void updateData() {
			Bpower2Logs.Companion.i(TAG, "updateData");
			// Get access for transaction
			SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
			// Start transaction
			db.beginTransaction();
			DatabaseUtils.InsertHelper docHelper = new DatabaseUtils.InsertHelper(db, DOKUMENT_MAG_TABLE_NAME);
			DatabaseUtils.InsertHelper uploadHelper = new DatabaseUtils.InsertHelper(db, "scn_upload");

			try {
				if (formItems != null) {

					// ContentValues work like HashTables
					ContentValues dataForTable = new ContentValues();
					// For all values from store document form prepare
					// dataForTable
					for (int i = 0; i < formItems.size(); i++) {
						dataForTable.put(getColNameByFieldID(formItems.get(i).getFieldNum()).toLowerCase(), formItems.get(i)
								.getValue());
					}
					// update main store document table
					if (SFARuntime.getInstance().getSfaDb()
							.updateRowQuery(DOKUMENT_MAG_TABLE_NAME, dataForTable, "DMG_ID=" + doc_id) == 1) {

						// The updated row is read back whole and queued in scn_upload as
						// upload_update, so the upload carries every column, not only the changed
						// ones.
						String selectFields = "select * from " + DOKUMENT_MAG_TABLE_NAME + " where " + "DMG_ID" + " = "
								+ doc_id;

						String fieldsToUpload = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(selectFields);
						Bpower2Logs.Companion.i(TAG, "fieldsToUpload ->" + fieldsToUpload);

						ContentValues valuesToUpload = new ContentValues();
						valuesToUpload.put("table_name", DOKUMENT_MAG_TABLE_NAME);
						valuesToUpload.put("fields", fieldsToUpload);
						valuesToUpload.put("type", "upload_update");
						valuesToUpload.put("is_main_table", "0");

						if (uploadHelper.replace(valuesToUpload) == -1) {
							result = RESULT_ERROR;
						}

					} else {
						result = RESULT_ERROR;
					}
				}

				// Products are saved only after a successful header update with non-empty product
				// text. A registry value other than 0, 1 or 2 saves nothing and leaves the result
				// OK.
				if (result == RESULT_OK && prodInfo.length() > 0) {

					SysRegistryUtils sru = SysRegistryUtils.getInstance();
					// systemSaveUIFormResult - (0 - prodinfo, 1 - ui_form and prodinfo, 2 - ui form)
					int systemSaveUiFormResult = sru.getRegistryValue("system_save_ui_form_result", 0);

					if (systemSaveUiFormResult == 0) {
						result = updateProdinfoProducts(db, uploadHelper);
					} else if (systemSaveUiFormResult == 2) {
						result = saveUiFormData(ProductsList.getInstance().getProductsListValues(),
								ProductsList.getInstance().getDataFormItems(), "" + doc_id);
					} else if (systemSaveUiFormResult == 1) {
						result = saveUiFormData(ProductsList.getInstance().getProductsListValues(),
								ProductsList.getInstance().getDataFormItems(), "" + doc_id);
						if (result == RESULT_OK) {
							result = updateProdinfoProducts(db, uploadHelper);
						}
					}
				}

				// Make changes to db permanent if succeeded
				if (result == RESULT_OK) {
					db.setTransactionSuccessful();
				}
			} catch (Exception ex) {
				result = RESULT_ERROR;
			} finally {
				docHelper.close();
				uploadHelper.close();
				// Commit all changes if succeeded, otherwise changes are
				// rollback
				db.endTransaction();
			}
		}

		/**
		 * Writes one DOKUMENT_MAG_POZ row per product portion and per field numbered above 97. It
		 * first lists the existing rows as keys of the form field-position-product and removes
		 * each key that is written again. The keys left over are deleted. For example, existing
		 * keys 100-1-A and 100-2-A with only one portion now saved leave 100-2-A, which is
		 * deleted.
		 */
		public int saveUiFormData(Map<String, Vector<Hashtable<Integer, String>>> products,
				Vector<SimpleFormItem> sourceFormItems, String dmp_id_dok_mag) {
			int resultLocal;

			List<String> valuesToBeDeleted = new ArrayList<String>();

			String sql = "select DMP_FIELD_NUM, DMP_POZYCJA, DMP_ID_TOW3 from " + "DOKUMENT_MAG_POZ"
					+ " where " + "DMP_ID_DOK_MAG" + " = ?";
			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery(sql, new String[] { dmp_id_dok_mag });

			while (c.moveToNext()) {
				valuesToBeDeleted.add(c.getString(0) + "-" + c.getString(1) + "-" + c.getString(2));
			}
			c.close();

			// prepare table containers
			List<TableDataContainer> mpValues = new ArrayList<TableDataContainer>();
			// Main table prim key
			List<String> mpTablePK = new ArrayList<String>();
			mpTablePK.add("DMP_ID_DOK_MAG");
			mpTablePK.add("DMP_FIELD_NUM");
			mpTablePK.add("DMP_ID_TOW3");
			mpTablePK.add("DMP_POZYCJA");

			// process only if sourceFormItems is not null
			if (sourceFormItems != null) {

				// When a form field is commented ITEM_NUMBER, its value becomes the position.
				// Otherwise positions are a running counter across all products and portions: 1,
				// 2, 3 and so on.
				boolean hasItemNumber = false;
				for (int i = 0; i < sourceFormItems.size(); i++) {
					if (sourceFormItems.get(i).getFieldNumComment().equals("ITEM_NUMBER")) {
						hasItemNumber = true;
					}
				}

				// Iterator for all elements in products <ProductId><Vector all selected values>
				Iterator<String> itr = products.keySet().iterator();
				String productId;
				int pozitionId = 0;
				while (itr.hasNext()) {
					// productId
					productId = itr.next();
					// prepare all selected data set for productId
					Vector<Hashtable<Integer, String>> productData = products.get(productId);
					// for every dataSet for productId
					for (int dataSet_cnt = 0; dataSet_cnt < productData.size(); dataSet_cnt++) {
						// dataSet <IntegerFieldNum><Value>
						Hashtable<Integer, String> dataSet = productData.get(dataSet_cnt);
						pozitionId++;

						String pozycja = "";
						if (hasItemNumber) {
							for (int i = 0; i < sourceFormItems.size(); i++) {
								if (sourceFormItems.get(i).getFieldNumComment().equals("ITEM_NUMBER")) {
									pozycja = dataSet.get(sourceFormItems.get(i).getFieldNum());
								}
							}
						}
						//for every field
						for (int fieldIndex = 0; fieldIndex < sourceFormItems.size(); fieldIndex++) {
							if (sourceFormItems.get(fieldIndex).getFieldNum() > 97) {
								SimpleFormItem sfi = sourceFormItems.get(fieldIndex);

								String wynik = dataSet.get(sfi.getFieldNum());

								// Field 98 is always stored as "0", and missing values are stored
								// as empty strings.
								if (sfi.getFieldNum() == 98) {
									wynik = "0";
								} else if (wynik == null) {
									wynik = "";
								}

								ContentValues cv = new ContentValues();
								cv.put("DMP_ID_DOK_MAG", dmp_id_dok_mag);
								cv.put("DMP_FIELD_NUM", "" + sfi.getFieldNum());
								if (hasItemNumber) {
									cv.put("DMP_POZYCJA", pozycja);
								} else {
									cv.put("DMP_POZYCJA", pozitionId);
								}
								cv.put("DMP_ID_TOW3", productId);
								// DMP_ID_PARTIA takes the portion field 104 and may be null when a
								// portion has none.
								cv.put("DMP_ID_PARTIA", dataSet.get(Integer.valueOf(104)));

								// The value column follows the item type. An empty date is stored
								// as null rather than as an empty string.
								String wynikType = getUiFormWynikTypeName(sfi.getType());

								if (wynikType.equals("DMP_DATE") && wynik != null
										&& wynik.length() == 0) {
									wynik = null;
								}
								cv.put(wynikType, wynik);

								// item added to list to be saved
								TableDataContainer singleTableRow = new TableDataContainer(
										"DOKUMENT_MAG_POZ",
										"DMP_ID_DOK_MAG", mpTablePK, cv,
										false);

								mpValues.add(singleTableRow);

								if (hasItemNumber) {
									// List.remove(Object) drops only the first equal key, so a row
									// written twice under the same key keeps any duplicate for
									// deletion.
									valuesToBeDeleted.remove(sfi.getFieldNum()+"-"+pozycja +"-"+productId);
								} else {
									valuesToBeDeleted.remove(sfi.getFieldNum() + "-" + pozitionId+"-"+productId);
								}
							}
						}
					}
				}

				// remove all rows that are no longer used
				for (String rowsToRemove : valuesToBeDeleted) {
					// The key is split back on "-" into field, position and product id, in the
					// order it was built.
					String[] splitStr = rowsToRemove.split("-");
					pl.sellero.sfa.data.DatabaseUtils.getInstance().deleteFormTableWithMultipleKeys("DOKUMENT_MAG_POZ",
							new String[] { "DMP_ID_DOK_MAG", "DMP_FIELD_NUM",
									"DMP_POZYCJA", "DMP_ID_TOW3" },
							new String[] { dmp_id_dok_mag, splitStr[0], splitStr[1], splitStr[2] }, false);
				}

				// save data
				boolean resultSave = pl.sellero.sfa.data.DatabaseUtils.getInstance().saveMultipleRowsWithoutRange(mpValues);

				if (resultSave) {
					resultLocal = RESULT_OK;
				} else {
					resultLocal = RESULT_ERROR;
				}

			} else {
				Bpower2Logs.Companion.e(TAG, "sourceFormItems is null");
				resultLocal = RESULT_ERROR;
			}

			return resultLocal;
		}

		/**
		 * Rewrites the product text of an existing document. Parts 1 to n are replaced, and each
		 * is queued as upload_update when that part number already existed, or upload_insert when
		 * it is new. Old parts beyond n are deleted. For example, 4 stored parts and 1200 new
		 * characters give parts 1 to 3, queued as updates, and part 4 deleted.
		 */
		private int updateProdinfoProducts(SQLiteDatabase db, DatabaseUtils.InsertHelper uploadHelper) {
			int result = RESULT_OK;
			DatabaseUtils.InsertHelper updateProdinfoHelper = new DatabaseUtils.InsertHelper(db, "PRODINFO_DM");
			int numberOfProdinfo = 0;
			try {
				Cursor c = SFARuntime
						.getInstance()
						.getSfaDb()
						.getReadableDatabase()
						.rawQuery(
								"select count(*) from " + "PRODINFO_DM" + " where "
										+ "PIG_ID_DOK_MAG" + " = ? and " + "PIG_ID_UIN" + " = ?",
								new String[] { String.valueOf(doc_id), String.valueOf(prod_form_id_db) });

				if (c.moveToFirst()) {
					numberOfProdinfo = c.getInt(0);
				}
				c.close();
				Bpower2Logs.Companion.i(TAG, "numberOfProdinfo " + numberOfProdinfo);
				String condition = " PIG_ID_DOK_MAG" + "=" + doc_id + " and " + "PIG_ID_UIN" + " = "
						+ prod_form_id_db;
				Vector<String> prodinfoPartsStrings = new Vector<String>();

				// split prodinfo into parts of MAX_STRING_SIZE characters
				while (prodInfo.length() > MAX_STRING_SIZE) {
					prodinfoPartsStrings.add(prodInfo.substring(0, MAX_STRING_SIZE));
					prodInfo = prodInfo.substring(MAX_STRING_SIZE);
				}

				if (prodInfo.length() > 0) {
					prodinfoPartsStrings.add(prodInfo);
				}

				int i = 0;
				for (i = 0; i < prodinfoPartsStrings.size(); i++) {
					ContentValues dataForProdTable = new ContentValues();
					dataForProdTable.put("PIG_ID_DOK_MAG", doc_id);
					dataForProdTable.put("PIG_ID_UIN", prod_form_id_db);
					dataForProdTable.put("PIG_NR", i + 1);
					dataForProdTable.put("PIG_TXT", prodinfoPartsStrings.get(i));

					long upProd = updateProdinfoHelper.replace(dataForProdTable);

					if (upProd > -1) {

						String selectFields = "select * from " + "PRODINFO_DM"
								+ " where " + "PIG_ID_DOK_MAG" + " = " + doc_id
								+ " and " + "PIG_ID_UIN" + " = " + prod_form_id_db
								+ " and " + "PIG_NR" + " = " + (i + 1);

						String fieldsToUpload = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(selectFields);

						ContentValues valuesToUpload = new ContentValues();
						valuesToUpload.put("table_name", "PRODINFO_DM");
						valuesToUpload.put("fields", fieldsToUpload);
						// i is zero-based and PIG_NR one-based, so i < numberOfProdinfo means part
						// i + 1 was already stored.
						if (i < numberOfProdinfo) {
							valuesToUpload.put("type", "upload_update");
						} else {
							valuesToUpload.put("type", "upload_insert");
						}
						valuesToUpload.put("is_main_table", "1");

						if (uploadHelper.replace(valuesToUpload) != -1) {
							result = RESULT_OK;
						} else {
							result = RESULT_ERROR;
							break;
						}
					} else {
						result = RESULT_ERROR;
						break;
					}
				}
				// remove parts that are no longer used
				for (; i < numberOfProdinfo; i++) {
					Bpower2Logs.Companion.i(TAG, "delete prodinfo part " + (i + 1));
					pl.sellero.sfa.data.DatabaseUtils.getInstance().deleteFormTableWithMultipleKeys("PRODINFO_DM",
							new String[] { "PIG_ID_DOK_MAG", "PIG_ID_UIN", "PIG_NR" },
							new String[] { doc_id + "", prod_form_id_db + "", String.valueOf(i + 1) }, true);
				}
			} catch (Exception e) {
				Bpower2Logs.Companion.e(TAG, "Updating document prodinfo error " + e.getMessage());
				result = RESULT_ERROR;
			} finally {
				try {
					updateProdinfoHelper.close();
				} catch (Exception ex) {
				}
			}
			return result;

		}

		/**
		 * Picks the DOKUMENT_MAG_POZ column that stores a value of the given form type. Unlisted
		 * types also use DMP_TXT.
		 */
		public String getUiFormWynikTypeName(int ui_form_type) {
			String uiFormWynikType = "DMP_TXT";

			switch (ui_form_type) {
				case 1:
					uiFormWynikType = "DMP_SLO";
					break;
				case 2:
				case 3:
				case 6:
				case 10:
				case 11:
				case 12:
				case 18:
				case 19:
				case 20:
				case 21:
				case 29:
				case 30:
				case 33:
					uiFormWynikType = "DMP_INT";
					break;
				case 5:
				case 7:
				case 8:
					uiFormWynikType = "DMP_DATE";
					break;
				case 9:
					uiFormWynikType = "DMP_DEC";
					break;
				case 4:
				case 15:
				case 23:
				case 28:
				case 99:
					uiFormWynikType = "DMP_TXT";
					break;
			}

			return uiFormWynikType;
		}

		private void insertData() {

			Bpower2Logs.Companion.i(TAG, "insertData");

			// Validate range table id
			// ----------------------------------------------------

			// check is table with this ID is correct range table
			String selectSql = "select slo_num1 from slownik " + "where slo_id_kateg = 55"
					+ " AND slo_aktyw = 1 AND slo_nazwa LIKE ?";
			// Exactly one active category-55 entry named DOKUMENT_MAG must exist, and its slo_num1
			// must equal DOKUMENT_MAG_TABLE_RANGE_ID. Otherwise the insert ends with
			// RESULT_LIMIT_ERROR before any write.
			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery(selectSql, new String[] { DOKUMENT_MAG_TABLE_NAME });
			if (c.getCount() != 1) {
				result = RESULT_LIMIT_ERROR;
			}

			if (result != RESULT_LIMIT_ERROR) {
				c.moveToFirst();
				if (!c.getString(0).equals(DOKUMENT_MAG_TABLE_RANGE_ID)) {
					result = RESULT_LIMIT_ERROR;
				}
			}
			c.close();

			// ----------------------------------------------------

			if (result != RESULT_LIMIT_ERROR) {
				// Get rep_id from sfa_persistance
				String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

				// Get dmg_id range, increment range_min (dmg_id) and check
				// range_max (last valid id)
				selectSql = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES " + "where ZAK_ID_REP = " + repId
						+ " and ZAK_TABELA = " + DOKUMENT_MAG_TABLE_RANGE_ID;
				// The representative's ZAKRES row holds the last used id in ZAK_MIN. The new id is
				// ZAK_MIN + 1 and must not exceed ZAK_MAX. For example, 1000 and 1999 give id
				// 1001, and 1001 is written back as the new ZAK_MIN.
				Hashtable<String, String> range = SFARuntime.getInstance().getSfaDb().selectRowQuery(selectSql, null);
				// A missing range returns before any transaction is opened, with
				// RESULT_LIMIT_ERROR.
				if (range.get("zak_min") == null || range.get("zak_max") == null) {
					result = RESULT_LIMIT_ERROR;
					return;
				}
				dmg_id = (Integer.parseInt(range.get("zak_min")) + 1);
				if (dmg_id <= Integer.parseInt(range.get("zak_max"))) {
					// Get access for transaction
					SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
					// Start transaction
					db.beginTransaction();
					DatabaseUtils.InsertHelper rangeHelper = new DatabaseUtils.InsertHelper(db, "ZAKRES");
					DatabaseUtils.InsertHelper docHelper = new DatabaseUtils.InsertHelper(db, DOKUMENT_MAG_TABLE_NAME);
					DatabaseUtils.InsertHelper docFormHelper = new DatabaseUtils.InsertHelper(db, "DANE_TRANS_BLOB");
					DatabaseUtils.InsertHelper uploadHelper = new DatabaseUtils.InsertHelper(db, "scn_upload");
					// Update dmg_id range
					try {
						ContentValues dataForRangeTable = new ContentValues();
						dataForRangeTable.put("ZAK_TABELA", range.get("zak_tabela"));
						dataForRangeTable.put("ZAK_ID_REP", repId);
						dataForRangeTable.put("ZAK_MIN", String.valueOf(dmg_id));
						dataForRangeTable.put("ZAK_MAX", range.get("zak_max"));

						// The advanced range row is replaced and also queued as upload_update,
						// inside the same transaction as the document.
						if (rangeHelper.replace(dataForRangeTable) != -1) {
							String selectFields = "select * from " + "ZAKRES" + " where " + "ZAK_ID_REP"
									+ " = " + repId + " and " + "ZAK_TABELA" + " = "
									+ DOKUMENT_MAG_TABLE_RANGE_ID;

							String fieldsToUpload = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(selectFields);

							ContentValues valuesToUpload = new ContentValues();
							valuesToUpload.put("table_name", "ZAKRES");
							valuesToUpload.put("fields", fieldsToUpload);
							valuesToUpload.put("type", "upload_update");
							valuesToUpload.put("is_main_table", "0");

							if (!(uploadHelper.replace(valuesToUpload) > -1)) {
								Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR 7");
								result = RESULT_ERROR;
							}
						} else {
							Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR 8");
							result = RESULT_ERROR;
						}

						if (result == RESULT_OK) {
							// Insert a new document
							// ContentValues work like HashTables
							ContentValues dataForDokumentMagTable = new ContentValues();
							// Set retrieved dmg_id
							dataForDokumentMagTable.put("DMG_ID", dmg_id);
							dataForDokumentMagTable.put("DMG_ENUM_SYNCH", SysRegistryUtils.getInstance()
									.getRegistryValue("warehouse_doc_enum_synch_for_type_" + doc_type_id, -1));
							dataForDokumentMagTable.put("DMG_SLO_DOK_TYP", doc_type_id);
							dataForDokumentMagTable.put("DMG_DOK_NAZWA", "");
							dataForDokumentMagTable.put("DMG_ID_REP", repId);

							if (input_employee_id > 0) {
								dataForDokumentMagTable.put("DMG_ID_REP1", input_employee_id);
							}

							// Others
							dataForDokumentMagTable.put("DMG_DATA_WYSTAW", currentDate + " " + currentTime);
							// DMG_FLAGA1 = 1 is the opened status as mapped in setFormItemValue.
							// The other flags start at 0.
							dataForDokumentMagTable.put("DMG_FLAGA1", 1);
							dataForDokumentMagTable.put("DMG_FLAGA2", 0);
							dataForDokumentMagTable.put("DMG_FLAGA3", 0);
							dataForDokumentMagTable.put("DMG_FLAGA4", 0);
							dataForDokumentMagTable.put("DMG_FLAGA5", 0);
							dataForDokumentMagTable.put("DMG_FLAGA6", 0);
							dataForDokumentMagTable.put("DMG_FLAGA7", 0);
							dataForDokumentMagTable.put("DMG_FLAGA8", 0);

							if (document_ordering_customer_id > 0) {
								dataForDokumentMagTable.put("DMG_ID_KLIENT", document_ordering_customer_id);
							} else {
								dataForDokumentMagTable.putNull("DMG_ID_KLIENT");
							}

							// For all values from store document form prepare dataForTable
							if (formItems == null) {
								Bpower2Logs.Companion.i(TAG, "formItems == null");
							}
							// Form values are put after the fixed columns, so a form field
							// overrides them. For example, the name field replaces the empty
							// DMG_DOK_NAZWA. Here keys are the upper-case column names.
							for (int i = 0; i < formItems.size(); i++) {
								dataForDokumentMagTable.put(
										getColNameByFieldID(formItems.get(i).getFieldNum()),
										formItems.get(i).getValue());
								Bpower2Logs.Companion.i(TAG, "dok_mag: getValue: " + formItems.get(i).getValue());
							}

							Bpower2Logs.Companion.i(TAG, "main values -> " + dataForDokumentMagTable);
							// insert main parameters
							if (docHelper.replace(dataForDokumentMagTable) != -1) {
								// select main table row
								String selectFields = "select * from " + DOKUMENT_MAG_TABLE_NAME + " where " + "DMG_ID"
										+ " =" + dmg_id;

								String fieldsToUpload = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(selectFields);

								ContentValues valuesToUpload = new ContentValues();
								valuesToUpload.put("table_name", DOKUMENT_MAG_TABLE_NAME);
								valuesToUpload.put("fields", fieldsToUpload);
								valuesToUpload.put("type", "upload_insert");
								valuesToUpload.put("is_main_table", "1");

								if (!(uploadHelper.replace(valuesToUpload) > -1)) {
									Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR 5");
									result = RESULT_ERROR;
								}
							} else {
								Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR 6");
								result = RESULT_ERROR;
							}

							// Products use the same registry switch as updateData, keyed by the
							// new id.
							if (result == RESULT_OK) {

								SysRegistryUtils sru = SysRegistryUtils.getInstance();
								// systemSaveUIFormResult - (0 - prodinfo, 1 - ui_form and prodinfo, 2 - ui form)
								int systemSaveUIFormResult = sru.getRegistryValue("system_save_ui_form_result", 0);

								if (systemSaveUIFormResult == 0) {
									result = insertProdinfoProducts(db, uploadHelper);
								} else if (systemSaveUIFormResult == 2) {
									result = saveUiFormData(ProductsList.getInstance().getProductsListValues(),
											ProductsList.getInstance().getDataFormItems(), "" + dmg_id);
								} else if (systemSaveUIFormResult == 1) {

									result = saveUiFormData(ProductsList.getInstance().getProductsListValues(),
											ProductsList.getInstance().getDataFormItems(), "" + dmg_id);
									if (result == RESULT_OK) {
										result = insertProdinfoProducts(db, uploadHelper);
									}
								}
							}

							if (result == RESULT_OK) {
								// Update the range of the document number pattern
								selectSql = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES " + "where ZAK_ID_REP = "
										+ repId + " and ZAK_TABELA = " + range_pattern_table_id;
								// The document number pattern's own ZAKRES row
								// (range_pattern_table_id from setFormItemValue) is advanced by
								// one. It must stay within its ZAK_MAX, otherwise
								// RESULT_LIMIT_ERROR rolls back the whole insert.
								Hashtable<String, String> rangePattern = SFARuntime.getInstance().getSfaDb()
										.selectRowQuery(selectSql, null);
								int patternNumber = (Integer.parseInt(rangePattern.get("zak_min")) + 1);
								if (patternNumber <= Integer.parseInt(rangePattern.get("zak_max"))) {
									// update range table
									ContentValues dataForRangeTableUpdate = new ContentValues();
									dataForRangeTableUpdate.put("ZAK_TABELA",
											rangePattern.get("zak_tabela"));
									dataForRangeTableUpdate.put("ZAK_ID_REP", repId);
									dataForRangeTableUpdate.put("ZAK_MIN", String.valueOf(patternNumber));
									dataForRangeTableUpdate.put("ZAK_MAX",
											rangePattern.get("zak_max"));

									if (rangeHelper.replace(dataForRangeTableUpdate) != -1) {

										// select range table row
										String selectFieldsUpdate = "select * from " + "ZAKRES" + " where "
												+ "ZAK_ID_REP" + " = " + repId + " and " + "ZAK_TABELA"
												+ " = " + range_pattern_table_id;
										String fieldsToUploadUpdate = SFARuntime.getInstance().getSfaDb()
												.selectRowQueryAsString(selectFieldsUpdate);

										ContentValues valuesToUploadUpdate = new ContentValues();
										valuesToUploadUpdate.put("table_name", "ZAKRES");
										valuesToUploadUpdate.put("fields", fieldsToUploadUpdate);
										valuesToUploadUpdate.put("type", "upload_update");
										valuesToUploadUpdate.put("is_main_table", "0");

										if (uploadHelper.replace(valuesToUploadUpdate) == -1) {
											Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR 3");
											result = RESULT_ERROR;
										}

									} else {
										Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR 4");
										result = RESULT_ERROR;
									}
								} else {
									result = RESULT_LIMIT_ERROR;
								}
							}
						}

						// Make changes to db permanent if succeeded
						if (result == RESULT_OK) {
							db.setTransactionSuccessful();
						}
					} catch (Exception ex) {
						Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR 9" + ex.getMessage());
						result = RESULT_ERROR;
					} finally {
						rangeHelper.close();
						docHelper.close();
						docFormHelper.close();
						uploadHelper.close();
						// Commit all changes if succeeded, otherwise changes are rollback
						db.endTransaction();
					}
				} else {
					result = RESULT_LIMIT_ERROR;
				}
			}
		}

		/**
		 * Writes every chunk of prodInfo as a new PRODINFO_DM part, numbered from 1, for the new
		 * id and queues each as upload_insert. It stops at the first failed write.
		 */
		private int insertProdinfoProducts(SQLiteDatabase db, DatabaseUtils.InsertHelper uploadHelper) {
			int result = RESULT_OK;
			DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "PRODINFO_DM");
			try {
				Vector<String> prodinfoPartsStrings = new Vector<String>();

				// split prodinfo into parts of MAX_STRING_SIZE characters
				while (prodInfo.length() > MAX_STRING_SIZE) {
					prodinfoPartsStrings.add(prodInfo.substring(0, MAX_STRING_SIZE));
					prodInfo = prodInfo.substring(MAX_STRING_SIZE);
				}

				if (prodInfo.length() > 0) {
					prodinfoPartsStrings.add(prodInfo);
				}

				for (int i = 0; i < prodinfoPartsStrings.size(); i++) {
					ContentValues dataForProdTable = new ContentValues();
					dataForProdTable.put("PIG_ID_DOK_MAG", dmg_id);
					dataForProdTable.put("PIG_ID_UIN", prod_form_id_db);
					dataForProdTable.put("PIG_NR", i + 1);
					dataForProdTable.put("PIG_TXT", prodinfoPartsStrings.get(i));
					if ((insertHelper.replace(dataForProdTable)) > -1) {

						String selectFields = "select * from " + "PRODINFO_DM"
								+ " where " + "PIG_ID_DOK_MAG" + " = " + dmg_id
								+ " and " + "PIG_ID_UIN" + " = " + prod_form_id_db
								+ " and " + "PIG_NR" + " = " + (i + 1);

						String fieldsToUpload = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(selectFields);

						ContentValues valuesToUpload = new ContentValues();
						valuesToUpload.put("table_name", "PRODINFO_DM");
						valuesToUpload.put("fields", fieldsToUpload);
						valuesToUpload.put("type", "upload_insert");
						valuesToUpload.put("is_main_table", "1");

						if (uploadHelper.replace(valuesToUpload) != -1) {
							result = RESULT_OK;
						} else {
							result = RESULT_ERROR;
							Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR 1");
							break;
						}
					} else {
						result = RESULT_ERROR;
						Bpower2Logs.Companion.e(TAG, "INSERT RESULT_ERROR 2");
						break;
					}
				}
			} catch (Exception e) {
				Bpower2Logs.Companion.e(TAG, "Inserting document prodinfo exception " + e.getMessage());
				result = RESULT_ERROR;
			} finally {
				try {
					insertHelper.close();
				} catch (Exception ex) {
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer resultParam) {

			// With the activity alive, the progress dialog is closed and a negative return value,
			// which comes from a failed stock check, is shown and ends handling.
			if (mActivity != null && !mActivity.isFinishing()) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if(resultParam < 0) {
					ConfirmStoreDocumentTask.showError(resultParam, mActivity);
					return;
				}
			}

				Bpower2Logs.Companion.i(TAG, "StoreDocumentFormsCallback.getInstance().isConfirmDocument() -> "+StoreDocumentFormsCallback.getInstance().isConfirmDocument());
				Bpower2Logs.Companion.i(TAG, "StoreDocumentFormsCallback.getInstance().isCancelDocument() -> "+StoreDocumentFormsCallback.getInstance().isCancelDocument());
				Bpower2Logs.Companion.i(TAG, "result -> "+result);
				Bpower2Logs.Companion.i(TAG, "dmg_id -> "+dmg_id);
				Bpower2Logs.Companion.i(TAG, "doc_id -> "+doc_id);
				Bpower2Logs.Companion.i(TAG, "document_ordering_customer_id -> "+document_ordering_customer_id);

				// After an update no id was allocated, so the existing document id is used for
				// status changes and the summary screen.
				if (dmg_id == 0) {
					dmg_id = doc_id;
				}

				// The cancel flag turns a successful save into a status-5 change.
				if (StoreDocumentFormsCallback.getInstance().isCancelDocument() && result == RESULT_OK) {
					Bpower2Logs.Companion.i(TAG, "onPostExecute canceling doc isCancelDocument=TRUE");
					setStatusCanceled();
				} else if (StoreDocumentFormsCallback.getInstance().isConfirmDocument() && result == RESULT_OK && dmg_id > 0) {
					Bpower2Logs.Companion.i(TAG, "onPostExecute accept doc");

					Bpower2Logs.Companion.i(TAG, "onPostExecute doc_type_id = " + doc_type_id);
					Bpower2Logs.Companion.i(TAG, "onPostExecute direction = " + direction);

					if (document_ordering_customer_id > 0 && SysRegistryUtils.getInstance().getRegistryValue(
							"warehouse_doc_signature_on_accept_for_type_" + doc_type_id, 0) == 1) {
						Bpower2Logs.Companion.i(TAG, "Start SummaryIntent " + dmg_id);

						if (mActivity != null && !mActivity.isFinishing()) {
							Intent intent = new Intent(mActivity, StoreDocSummaryActivity.class);
							intent.putExtra("mag_doc_id", dmg_id);
							startActivityForResult(intent, 0);
						}

					} else {

						StoreDocumentFormsCallback.getInstance().clearFlags();

						SysRegistryUtils sru = SysRegistryUtils.getInstance();
						int storageType = sru.getRegistryValue("stock_type_for_doc_type_" + doc_type_id, -1);
						Bpower2Logs.Companion.i(TAG, "onPostExecute storage_type = " + storageType);

						new ConfirmStoreDocumentTask(String.valueOf(dmg_id),
								0, storageType, direction, 3, doc_type_id,
								thisFragment).execute();
					}
				} else {
					// A plain save: on success a toast appears if an id is known, and the activity
					// finishes. Limit errors and general errors only inform the user and leave the
					// screen open.
					if (result == RESULT_OK) {
						if (dmg_id > 0) {
							showDataSavedInfo();
						}
						killParent();
					}

					if (result == RESULT_LIMIT_ERROR) {
						showLimitError();
					}

					if (result == RESULT_ERROR) {
						Toast.makeText(mActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
					}
					Bpower2Logs.Companion.i(TAG, "onPostExecute dont accept doc");
				}
		}
	}

	@Override
	public void dontSaveForm() {
	}

	/**
	 * Always false.
	 */
	@Override
	public boolean isSaveFromAlways() {
		return false;
	}

	@Override
	public void setFocusedFieldId(int fieldId) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 0 is the summary screen started from closeFormScreen or
		// FormDataTask.onPostExecute. A non-empty returned id with RESULT_OK confirms that
		// document with status 3, attaching the signature file path and the moment the result
		// arrived.
		if (requestCode == 0 && data != null) {
			if (resultCode == Activity.RESULT_OK) {
				String returnedDocId = data.getStringExtra("return_doc_id");
				Date signatureDate = new Date();
				String signatureFilePath = data.getStringExtra("signature_path");
				Bpower2Logs.Companion.i(TAG, "onActivityResult STORE_DOC_SUMMARY docId: " + returnedDocId +" signature:"+signatureFilePath);

				if (returnedDocId.length() > 0) {

					StoreDocumentFormsCallback.getInstance().clearFlags();

					SysRegistryUtils sru = SysRegistryUtils.getInstance();
					int storage_type = sru.getRegistryValue("stock_type_for_doc_type_" + doc_type_id, -1);

					showProgressDialog();
					ConfirmStoreDocumentTask scsdt = new ConfirmStoreDocumentTask(returnedDocId,
							0, storage_type, direction, 3, doc_type_id,
							thisFragment);
					scsdt.setSignaturePath(signatureFilePath);
					scsdt.setSignatureCreationDate(signatureDate);
					scsdt.execute();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {

				// On cancel the returned id becomes doc_id, or 0 when it is not a number. Later
				// closes then treat the document according to that id.
				try {
					doc_id = Integer.parseInt(data.getStringExtra("return_doc_id"));
				} catch (NumberFormatException nfe) {
					doc_id = 0;
				}

				if (progressDialog != null) {
					hideProgressDialog();
				}

				// Reset change tracking of the products and the form items
				MonitoringScreen.setDataHasChanged(false);
				prodInfoTXT = "";
				if(formItems != null) {
					for(SimpleFormItem sfi:formItems) {
						sfi.setIsValueChanged(false);
					}
				}
			}
		}
	}

	/**
	 * Runs only when products changed. Every portion's field 101 is collected, sorted numerically
	 * and rewritten as 1 to n. For example, positions 5, 2 and 9 become 2 → 1, 5 → 2 and 9 → 3.
	 */
	private void updatePositionNumber() {
		if(MonitoringScreen.hasDataChanged()) {
			List<ProductPositionHolder> positions = new ArrayList<StoreDocumentDetailsHeaderFragment.ProductPositionHolder>();
			Map<String, Vector<Hashtable<Integer,String>>> products = ProductsList.getInstance().getProductsListValues();
			Iterator<Map.Entry<String, Vector<Hashtable<Integer, String>>>> itr = products.entrySet().iterator();
			while(itr.hasNext()) {
				Map.Entry<String, Vector<Hashtable<Integer, String>>> pair = itr.next();
				int i = 0;
				while(i < pair.getValue().size()) {
					positions.add(new ProductPositionHolder(pair.getKey(), i, pair.getValue().get(i).get(101)));
					i++;
				}
			}
			Collections.sort(positions);
			int i = 0;
			
			// renumber positions (field 101) in sorted order, starting from 1
			while(i < positions.size()) {
				ProductPositionHolder pph = positions.get(i);
				products.get(pph.productId).get(pph.idx).put(101, String.valueOf(++i));
			}
		}
	}
	
	/**
	 * Remembers the product key and portion index, so the new number is written back into the same
	 * Hashtable inside ProductsList.
	 */
	private class ProductPositionHolder implements Comparable<ProductPositionHolder> {
		public String productId = "";
		public int idx = 0;
		public String position = "";
		
		public ProductPositionHolder(String productId, int idx, String position) {
			this.productId = productId;
			this.idx = idx;
			this.position = position;
		}
		
		@Override
		public int compareTo(ProductPositionHolder another) {
			int compareResult = 0;
			try {
				// A position that fails to parse compares as equal to the other one.
				compareResult = Integer.parseInt(position) - Integer.parseInt(another.position);
			} catch (Exception e) {
			}
			return compareResult;
		}
	}

	/**
	 * Before the form is built, checkMandatory reports true and isDataChanged reports false.
	 */
	public boolean checkMandatory() {
		return simpleFormAdapter != null ? simpleFormAdapter.checkMandatory() : true;
	}

	public String getBatchNumValue() {
		return batchNum;
	}
	
	public boolean isDataChanged() {
		return simpleFormAdapter != null ? simpleFormAdapter.isDataChanged() : false; 
	}

	/**
	 * Loads the document row for the header. Only the READ mode does anything, and doInBackground
	 * always returns null.
	 */
	private class HeaderFormDataTask extends AsyncTask<Integer, Void, Boolean> {

		public static final int RESULT_OK = 0;
		public static final int RESULT_ERROR = -1;
		public static final int RESULT_LIMIT_ERROR = -2;
		public static final int READ = 0;
		public static final int UPDATE = 1;
		public static final int SAVE = 2;

		private int result = RESULT_OK;
		private int modeTask;

		@Override
		protected Boolean doInBackground(Integer... mode) {

			modeTask = mode[0];
			switch (modeTask) {
				case READ:
					readInputData();
					break;
			}

			return null;
		}

		private void readInputData() {
			String sql;
			// retrieve data from DOKUMENT_MAG table if doc_id > 0
			if (doc_id > 0) {
				sql = "select * from " + DOKUMENT_MAG_TABLE_NAME + " where dmg_id = " + doc_id;
				formData = SFARuntime.getInstance().getSfaDb().selectRowQuery(sql, null);
			}
		}

		/**
		 * The form is built only while the activity is alive. Otherwise no form and no buttons are
		 * created.
		 */
		@Override
		protected void onPostExecute(Boolean taskResult) {
			// Check if activity is active
			if (mActivity != null && !mActivity.isFinishing()) {
				// Print the form
				printForm();
			}
		}
	}
}
