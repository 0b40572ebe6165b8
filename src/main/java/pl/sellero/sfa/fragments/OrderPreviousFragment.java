/*
 * Lists a customer's earlier documents from the local SQLite database and lets the user open,
 * confirm, cancel, revise or recall them through OrderScreen and SalesVansellingScreen. onStart
 * runs DateLoadTask, whose background dataLoadingCode fills two parallel collections: the display
 * rows in dataReadVector and the CustomerVisitItem objects in formListElements, so that one list
 * position indexes both. ListStructAdapter draws the rows. An item click picks a screen mode from
 * the document type, its issue date, the work-day registration and the deleted-client block, and
 * usually passes through a pricelist dialog before the screen is started for a result.
 * Context-menu actions ask for confirmation; the Yes button cancels the dialog, so onCancel starts
 * ConfirmStoreDocumentTask, StoreDocumentStatusTask, SimpleFormBuilderTask or FormSaveTask, and
 * their callbacks into this fragment end in reloadList.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.OrderScreenSaver;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.OrderScreen;
import pl.sellero.sfa.screens.SalesVansellingScreen;
import pl.sellero.sfa.system.ConfirmStoreDocumentTask;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.system.OrderEvaluationManager;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.StoreDocumentStatusTask;
import pl.sellero.sfa.system.StoreDocumentStatusTaskListener;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Implements the listener interfaces of the dialogs and async tasks it starts, so every task is
 * handed this fragment and reports back through confirmationResult, savingResult, newRowSaved,
 * formReady, updateStatusReady or dialogButtonPressed.
 */
public class OrderPreviousFragment extends Fragment implements DialogInterface.OnCancelListener, ConfirmStoreDocumentTask.ConfirmStoreDocumentTaskListener, FormSaveTaskListener, StoreDocumentStatusTaskListener, SimpleFormBuilderTaskListener, DialogFactoryListener, AdapterView.OnItemClickListener{

	private static final String TAG = "OrderPreviousFragment";

	/**
	 * Intent extra key carrying the clicked list position to the launched screen. Here it is only
	 * written, never read.
	 */
	public static final String ROW_ITEM_SAVED_POSITION = "row_item_saved_position"; 
	/**
	 * Request code for almost every screen this fragment launches. In onActivityResult, RESULT_OK
	 * with this code refreshes the list. The screenMode 10 click path uses request code 1 instead.
	 */
	public static final int ROW_ITEM_SAVED_REQUEST = 10; 
	/**
	 * Passed to PermissionManager.checkExternalStoragePermission when a document is submitted.
	 * Confirmation goes ahead at once only when that check returns true.
	 */
	public static final int REQUEST_EXTERNAL_STORAGE_PREVIOUS_ORDER_CONFIRM = 601;

	/**
	 * Table that the document list query reads and that every SimpleFormItem written by this
	 * fragment targets, with ZSP_ID as its key column.
	 */
	private static final String ORDER_TABLE_NAME = "ZLECENIE_SP";

	/** Constant data passed to screen */
	private String customerId; 
	protected ListStructAdapter listStructAdapter;
	/**
	 * The three dialogs are kept as fields so onCancel can tell which one fired by comparing
	 * references. Their Yes buttons call cancel(), which triggers the OnCancelListener. Their No
	 * buttons call dismiss(), which does not, so No does nothing.
	 */
	private AlertDialog submitConfirmation;
	private AlertDialog cancelConfirmation;
	private AlertDialog showRelatedRecalOrderConfirmation;
	/**
	 * Created by DateLoadTask.onPreExecute and shown again before confirmation and save tasks. The
	 * methods that dismiss it assume it exists once the first load has started.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Set to the current time at the start of every dataLoadingCode run. Its yyyy-MM-dd form
	 * bounds the document query and is compared in the hide-on-visit filter.
	 */
	private Date today;
	/**
	 * Text shown before a document opens for a blocked customer. It is built from a resource
	 * string whose [STATUS] placeholder is replaced by the customer's quoted status label.
	 */
	private String ordersBlockedMessage = "";
	/**
	 * Becomes true in dataLoadingCode when the customer's KLI_IS_DELETED value appears in a
	 * configured list. While true, no context menu is built and item clicks open documents only in
	 * mode 12 or preview mode, after ordersBlockedMessage has been shown.
	 */
	private boolean blockOrderForDeletedClient = false;

	/**
	 * Captured in onCreateContextMenu from the long-pressed item. formReady and newRowSaved read
	 * them later, so the menu must have been built for the same item the action runs on.
	 */
	private int prodInfoOrderId;
	private int prodInfoFormDataId;
	private int prodInfoLen;

	/**
	 * Result string returned by the screen started with request code 1. It is passed on as
	 * order_screen_prodinfo to the new order.
	 */
	private String prodInfoReturned;

	/**
	 * Launch parameters read from the fragment arguments in onCreate when screenMode is not 13.
	 * They are reused only to start a new order in the request-code-1 branch of onActivityResult.
	 */
	private int formId;
	private int dataFormId;
	private int relatedFormId; 
	private int idLen;
	private int visitIdOnStart;
	private int subType;
	private int docType;
	private ListView listView;

	/**
	 * One String[] per visible row. Index 0 is the document id or "-1", 1 is the name, 2 is "day,
	 * discount / gross" or " ", 3 is the customer name, 4 is the icon flag "true", "false" or
	 * "none", 5 is ZSP_FLAGA1, and 6 is ZSP_DZIECKO. Entry i describes the same document as
	 * formListElements entry i.
	 */
	protected Vector<String[]> dataReadVector;

	/**
	 * Set in onAttach before onCreateView. It serves as the Context for dialogs, intents and the
	 * adapter.
	 */
	private Activity parentActivity = null;
	/**
	 * A new vector is built on each load. It is indexed by list position in click and context-menu
	 * handling, in step with dataReadVector.
	 */
	private Vector<CustomerVisitItem> formListElements;
	/**
	 * Set by onContextItemSelected before any confirmation dialog is shown. onCancel, recall and
	 * updateOrder rely on it still naming that item when the dialog ends.
	 */
	private CustomerVisitItem longClickedItem;
	/**
	 * Value of order_screen_mode from the arguments. 13 enables placeholder rows, the wider status
	 * filter and the context menu; 10 makes clicks reopen an order through request code 1.
	 */
	private int screenMode;
	public static final int SAVE_ORDER_WITH_INACTIVE_PROD_DIALOG_ID = 94374;
	/**
	 * Makes only the first onStart load data. Later starts rely on reloadList calls from results
	 * and callbacks.
	 */
	private boolean firstStart = true; 

	/**
	 * Built from the numeric customer id. Its visit id is forwarded to the launched screens.
	 */
	private CustomerVisit customerVisit;
	private final OrderPreviousFragment thisFragment = this; // used from anonymous listener classes
	/**
	 * Guards onItemClick against starting a second screen while one is being launched. It is set
	 * just before startActivityForResult and cleared in onStop.
	 */
	private boolean isOrderScreenStarting = false;

	/**
	 * Reads launch parameters from the fragment arguments. In screenMode 13 only the client id is
	 * taken. Arguments must carry a numeric order_screen_client_id, otherwise Integer.parseInt
	 * below throws and the fragment cannot be created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null) {
			screenMode = extras.getInt("order_screen_mode");
			Bpower2Logs.Companion.i("OrderPreviousScreen", "screenMode = " + screenMode);
			if(screenMode!=13){
				customerId = extras.getString("order_screen_client_id");
				formId = extras.getInt("order_screen_form_id");
				dataFormId = extras.getInt("order_screen_form_data_id");
				relatedFormId = extras.getInt("order_screen_rel_form_id");

				idLen = extras.getInt("order_screen_id_len");
				visitIdOnStart = extras.getInt("order_screen_visit_id");
				subType = extras.getInt("order_screen_sub_type");
				docType = extras.getInt("monitoring_screen_document_type");

				Bpower2Logs.Companion.i("OrderPreviousScreen", "customerId = " +customerId);
				Bpower2Logs.Companion.i("OrderPreviousScreen", "formId = " +formId );
				Bpower2Logs.Companion.i("OrderPreviousScreen", "dataFormId = " +dataFormId);
				Bpower2Logs.Companion.i("OrderPreviousScreen", "relatedFormId = " +relatedFormId);
				Bpower2Logs.Companion.i("OrderPreviousScreen", "idLen = "  +idLen);
			}else{
				customerId = extras.getString("order_screen_client_id");
			}
		}

		customerVisit = new CustomerVisit(Integer.parseInt(customerId));

	}

	/**
	 * The first start loads the list through DateLoadTask, whose onPostExecute also checks the
	 * scheduled synchronisation. Later starts, such as a return from a launched screen, only run
	 * that check.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Bpower2Logs.Companion.i(TAG, "onStart()");


		if(firstStart) {
			firstStart = false;
			DateLoadTask dateLoadTask = new DateLoadTask();
			dateLoadTask.execute();
		}else{
			SynchronizationSchedule.checkScheduledSync(parentActivity);
		}
	}

	/**
	 * Re-enables item clicks once the activity is covered by a launched screen, so a click after
	 * returning is no longer ignored.
	 */
	@Override
	public void onStop() {
		super.onStop();

		isOrderScreenStarting = false;
	}

	/**
	 * The view is inflated once and kept in fragmentView, so a recreated view keeps its adapter,
	 * click listener and context-menu registration. The adapter takes parentActivity, which
	 * onAttach has set by this point.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		/** View initialization */

		// don't do full initialization if fragment is reused
		if(fragmentView == null) {
			// Inflated without attaching, because the fragment manager adds the returned view to
			// the container.
			fragmentView = inflater.inflate(R.layout.messages_list, container, false);

			listView = (ListView) fragmentView.findViewById(R.id.messagesListView);
			listStructAdapter = new ListStructAdapter(parentActivity);
			listView.setAdapter(listStructAdapter);
			listView.setOnItemClickListener(this);

			// register context menu
			registerForContextMenu(listView);
		}

		return fragmentView;
	}
	private View fragmentView = null;


	/**
	 * Keeps the activity reference used throughout, including from background callbacks.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		parentActivity = activity; 
	}

	/**
	 * Builds the long-press menu only in screenMode 13 for an unblocked customer, and also stores
	 * the item's document id, data form id and id length for a later confirmation. Status 1 gets
	 * the standard menu only if the document is dated today. Status 3 gets the revision menu for
	 * document types 241 and 242, or the recall menu for a type 102 item whose revision document
	 * id is not zero. Any other case leaves the menu empty, so none is shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo){

		//if block order for deleted client ignore menu clicks
		if(blockOrderForDeletedClient){
			return;
		}
		//context menu for documents

		if(screenMode==13){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			CustomerVisitItem item = formListElements.get(info.position);
			prodInfoOrderId = item.getDocumentId();
			prodInfoFormDataId = item.getRelatedDataFormId();
			prodInfoLen = item.getIdLen();



			if(item.getStatus()==1){
				// Row text begins with a yyyy-MM-dd day, so the first 10 characters give the issue
				// day, for example "2012-09-14" from "2012-09-14, 0.00 / 0.00".
				String date1 =dataReadVector.get(info.position)[2].substring(0, 10).trim();//substring - because data formt: 2012-09-14, 0.00 / 0.00
				try{
					SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
					Calendar calendar = Calendar.getInstance();
					Bpower2Logs.Companion.i("OrderPreviousScreen", "date of doc: " +formater.format( formater.parse(date1)));
					calendar.setTime(formater.parse(date1));

					Calendar calendar2 = Calendar.getInstance();

					// Compares day, month and year with the device's current date, so only
					// documents issued today can be confirmed or cancelled from the menu.
					if(calendar.get(Calendar.DAY_OF_MONTH)==calendar2.get(Calendar.DAY_OF_MONTH) && calendar.get(Calendar.MONTH)==calendar2.get(Calendar.MONTH) && calendar.get(Calendar.YEAR)==calendar2.get(Calendar.YEAR) ){
						MenuInflater inflater = parentActivity.getMenuInflater();
						inflater.inflate(R.menu.customer_card_context_menu, menu);
					}
				} catch (Exception e) {
					//catch it and deact context menu
				}


			}
			else if(item.getStatus()==3){
				if(item.getDocumentTypeId()==241 || item.getDocumentTypeId()==242){
					MenuInflater inflater = parentActivity.getMenuInflater();
					inflater.inflate(R.menu.customer_card_context_menu_revision, menu);
				}
				else if(item.getType()==102){
					if(item.getRevisionDocumentID() != 0){
						MenuInflater inflater = parentActivity.getMenuInflater();
						inflater.inflate(R.menu.customer_card_context_menu_recall, menu);
					}
				}
			}
		}
	}

	/**
	 * Called after the storage permission check succeeds. It builds the Yes/No submit
	 * confirmation; Yes cancels the dialog, and onCancel then confirms longClickedItem. Type 104
	 * items get the store-specific question text.
	 */
	private void proceedConfirmItem(){
		Bpower2Logs.Companion.i(TAG, "proceedConfirmItem");

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					dialog.cancel();
					break;

				case DialogInterface.BUTTON_NEGATIVE:

					dialog.dismiss();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setPositiveButton(getString(R.string.button_yes_label), dialogListener)
		.setNegativeButton(getString(R.string.button_no_label),
				dialogListener);

		if (longClickedItem.getType() == 104) {
			builder.setMessage(getString(R.string.store_condition_save_confirm_question));
		} else {

			builder.setMessage(getString(R.string.order_condition_save_confirm_question));	
		}

		submitConfirmation = builder.create();
		submitConfirmation.setOnCancelListener(this);
		submitConfirmation.show();

	}


	/**
	 * Stores the long-pressed item, then acts on the chosen entry. Cancel and submit show
	 * confirmation dialogs handled in onCancel. Revision launches SalesVansellingScreen at once.
	 * Recall either asks about the related order or launches a recall.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		longClickedItem = formListElements.get(info.position); 

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					dialog.cancel();
					break;

				case DialogInterface.BUTTON_NEGATIVE:

					dialog.dismiss();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity)
		.setPositiveButton(getString(R.string.button_yes_label), dialogListener)
		.setNegativeButton(getString(R.string.button_no_label), dialogListener);

		switch (item.getItemId()) { 
		case R.id.customerCardMenuCancelVisit:
			if (longClickedItem.getType() == 104) {
				builder.setMessage(getString(R.string.store_condition_cancel_confirm_question));
			} else {
				builder.setMessage(getString(R.string.order_condition_cancel_confirm_question));
			}

			cancelConfirmation = builder.create();
			cancelConfirmation.setOnCancelListener(this);
			cancelConfirmation.show();
			return true;

		case R.id.customerCardMenuSubmitVisit:

			// When the check returns false no dialog is shown here, and the item is still recorded
			// in longClickedItem.
			if (PermissionManager.checkExternalStoragePermission(parentActivity, REQUEST_EXTERNAL_STORAGE_PREVIOUS_ORDER_CONFIRM)) {
				proceedConfirmItem();
			}
			return true;

		case R.id.customerCardMenuRevision:

			// Revision builds a new type 103 item from the SLOWNIK row whose id is the clicked
			// item's revision document id. It opens it in sales_screen_mode 11 with the clicked
			// document id as order_screen_revision_doc_id.
			Intent revisionIntent = new Intent(parentActivity, SalesVansellingScreen.class);
			Cursor revisionSloColors = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select SLO_ID, SLO_NAZWA, UIN_ID, UIN_NUM2, SLO_NUM1, SLO_NUM2 from SLOWNIK left join UI_NAZWA on SLO_ID = UIN_RODZAJ where SLO_AKTYW = 1 and SLO_ID = ?", new String[]{""+longClickedItem.getRevisionDocumentID()});

			Bpower2Logs.Companion.i(TAG, "REVISION DOC TO DOWNLOAD "+longClickedItem.getRevisionDocumentID());

			if(revisionSloColors.moveToFirst()){

				String docTypeId = revisionSloColors.getString(revisionSloColors.getColumnIndex("SLO_ID"));
				String dataFormId = revisionSloColors.getString(revisionSloColors.getColumnIndex("UIN_NUM2"));
				String docTypeName = getString(R.string.visit_list_new_order_prefix) + " " + revisionSloColors.getString(revisionSloColors.getColumnIndex("SLO_NAZWA"));

				// Follows UI_NAZWA from the form row to the row named by its UIN_RODZAJ. That
				// second row supplies the data form id (its UIN_ID) and the id length (its
				// UIN_NUM2).
				Cursor dataFormDataCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select U2.* from UI_NAZWA U1 left join UI_NAZWA U2 on U1.UIN_RODZAJ = U2.UIN_ID where U1.UIN_ID = ?", new String[]{dataFormId});
				Bpower2Logs.Companion.i(OrderEvaluationManager.class.getSimpleName(), "DATA FORM ID TO DOWNLOAD: " +  dataFormId);

				if(dataFormDataCursor.moveToFirst()){
					CustomerVisitItem itemRevision = new CustomerVisitItem(revisionSloColors.getInt(revisionSloColors.getColumnIndex("UIN_ID")) , docTypeName, 103 , dataFormDataCursor.getInt(dataFormDataCursor.getColumnIndex("UIN_NUM2")));;
					itemRevision.setDocumentTypeId(revisionSloColors.getInt(revisionSloColors.getColumnIndex("SLO_ID")));
					itemRevision.setRelatedFormId(Integer.parseInt(dataFormId));
					itemRevision.setRelatedDataFormId(dataFormDataCursor.getInt(dataFormDataCursor.getColumnIndex("UIN_ID")));
					itemRevision.setStorehouseMove(revisionSloColors.getInt(revisionSloColors.getColumnIndex("SLO_NUM1")));
					itemRevision.setRevisionDocumentID(revisionSloColors.getInt(revisionSloColors.getColumnIndex("SLO_NUM2")));

					revisionIntent.putExtra("order_screen_form_id", itemRevision.getId());
					revisionIntent.putExtra("order_screen_rel_form_id", itemRevision.getRelatedFormId());
					revisionIntent.putExtra("order_screen_form_data_id", itemRevision.getRelatedDataFormId());
					revisionIntent.putExtra("order_screen_id_len", itemRevision.getIdLen());
					revisionIntent.putExtra("order_screen_client_id", customerId);
					revisionIntent.putExtra(ROW_ITEM_SAVED_POSITION, info.position);
					revisionIntent.putExtra("order_screen_storehouse_move", itemRevision.getStorehauseMove());
					revisionIntent.putExtra("order_screen_revision_doc_id", longClickedItem.getDocumentId());
					revisionIntent.putExtra("sales_screen_mode", 11);
					revisionIntent.putExtra("sales_screen_document_type", itemRevision.getDocumentTypeId());

					Bpower2Logs.Companion.i(TAG, "ROW_ITEM_SAVED_POSITION do revision " + info.position);
				}
				dataFormDataCursor.close();
			}

			revisionSloColors.close();
			// Started whether or not the lookups found rows. The extras are filled only when both
			// cursors had a first row.
			thisFragment.startActivityForResult(revisionIntent, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);
			return true;

		case R.id.customerCardMenuRecall:
			// A non-zero parent id means a related order exists; its confirmation is handled by
			// the showRelatedRecalOrderConfirmation branch of onCancel. Without one, a recall
			// starts only when the work day is registered.
			if(longClickedItem.getParentId() != 0){
				builder.setMessage(getString(R.string.related_order_recall_show_question));

				showRelatedRecalOrderConfirmation = builder.create();
				showRelatedRecalOrderConfirmation.setOnCancelListener(this);
				showRelatedRecalOrderConfirmation.show();
			} else if(new PresenceHandler().isWorkDayRegistered(parentActivity))
				recallOrderSetAndLaunch(longClickedItem, info.position);
			return true;

		default:
			return super.onContextItemSelected(item);
		}



	}



	/**
	 * Runs when a confirmation dialog is cancelled through its Yes button, and picks the action by
	 * dialog identity and item type. Type 103 and 104 submits are tested first, so the generic
	 * branch handles cancels of every type, and submits of other types. Each action except the
	 * related-order one requires a registered work day; without one, nothing happens.
	 */
	public void onCancel(DialogInterface dialog) {

		if (dialog == submitConfirmation
				&& longClickedItem.getType() == 103) {
			// start confirm store document task
			if (new PresenceHandler().isWorkDayRegistered(parentActivity)) {
				progressDialog.show();
				// Confirms a type 103 document by its document id. The stock type comes from the
				// registry key stock_type_for_doc_type_<type id>, with -1 when the key is absent;
				// the item's storehouse move and document type are passed as well.
				new ConfirmStoreDocumentTask(
							String.valueOf(longClickedItem.getDocumentId()),
							1,
							SysRegistryUtils.getInstance().getRegistryValue(
									"stock_type_for_doc_type_"
											+ longClickedItem
													.getDocumentTypeId(),
									-1), longClickedItem.getStorehauseMove(),
							3, longClickedItem.getDocumentTypeId(), this)
					.execute();
			}

		} else if (dialog == submitConfirmation
				&& longClickedItem.getType() == 104) {
			// start confirm store document task
			if (new PresenceHandler().isWorkDayRegistered(parentActivity)) {
				// For type 104 the item's form id is sent, not its document id, with 0 as the
				// second argument. No progress dialog is shown on this path, while
				// confirmationResult still dismisses it.
				new ConfirmStoreDocumentTask(
							String.valueOf(longClickedItem.getId()),
							0,
							SysRegistryUtils.getInstance().getRegistryValue("stock_type_for_doc_type_"+longClickedItem.getDocumentTypeId(), -1),
							longClickedItem.getStorehauseMove(),
							3, longClickedItem.getDocumentTypeId(),
							this)
					.execute();
			}

		} else if (dialog == submitConfirmation
				|| dialog == cancelConfirmation) {

			Bpower2Logs.Companion.i(TAG, "onCancel submitConfirmation || cancelConfirmation");
			if (new PresenceHandler().isWorkDayRegistered(parentActivity)) {

				// A type 104 item is cancelled and submitted alike through a status task with
				// status 5, whose callback updateStatusReady does nothing, so the list is not
				// reloaded afterwards.
				if (longClickedItem.getType() == 104) {
					// set store document status
					new StoreDocumentStatusTask(
								String.valueOf(longClickedItem.getId()),
								5, this)
						.execute();
				} else {

					if (dialog == submitConfirmation) {

						//confirm order document
						progressDialog.show();

						// Builds the data form for prodInfoFormDataId captured when the menu was
						// built. formReady continues the submit and ends in updateOrder writing
						// ZSP_FLAGA1 = 3.
						new SimpleFormBuilderTask(prodInfoFormDataId, OrderPreviousFragment.this, false).execute();
					} else {
						// close order document
						Vector<SimpleFormItem> data =  new Vector<SimpleFormItem>();
						// Cancelling an order writes ZSP_FLAGA1 = 5 to the row whose ZSP_ID is the
						// item's document id; savingResult reports the outcome.
						SimpleFormItem formItem = new SimpleFormItem();
						formItem.setTableName(ORDER_TABLE_NAME);
						formItem.setFieldName("ZSP_FLAGA1");
						formItem.setValue("5");
						Bpower2Logs.Companion.i("ZSP_FLAGA1", "5");
						data.add(formItem);

						progressDialog.show();

						FormSaveTask formSaveTask = new FormSaveTask(OrderPreviousFragment.this, 0,
								longClickedItem.getDocumentId(), ORDER_TABLE_NAME,
								"ZSP_ID");
						formSaveTask.setActivity(parentActivity);
						formSaveTask.execute(data);
					}
				}
			}
		} else if (dialog == showRelatedRecalOrderConfirmation) {
			// Opens the related order in OrderScreen after a pricelist is picked. The parent id is
			// used as the visit id, the revision document id as the document type, and the item's
			// status as the screen mode.
			OrderScreen.showPricelistDialog(0, customerId, longClickedItem.getRelatedPriceListId(), parentActivity,
					new OrderScreen.PricelistSelectedListener() {
						@Override
						public void pricelistSelected(String pricelistId) {
							isOrderScreenStarting = true;
							Intent orderIntent = new Intent(parentActivity, OrderScreen.class);
							orderIntent.putExtra("order_screen_visit_id", longClickedItem.getParentId());
							orderIntent.putExtra("order_screen_form_id", longClickedItem.getId());
							orderIntent.putExtra("order_screen_rel_form_id", longClickedItem.getRelatedFormId());
							orderIntent.putExtra("order_screen_form_data_id", longClickedItem.getRelatedDataFormId());
							orderIntent.putExtra("order_screen_id_len", longClickedItem.getIdLen());
							orderIntent.putExtra("order_screen_client_id", customerId);
							orderIntent.putExtra("order_screen_sub_type", 0);
							orderIntent.putExtra("monitoring_screen_document_type", longClickedItem.getRevisionDocumentID());
							orderIntent.putExtra("order_screen_customer_visit", customerVisit.getVisitId());
							orderIntent.putExtra("order_screen_selected_pricelist_id", pricelistId);
							orderIntent.putExtra("order_screen_mode", longClickedItem.getStatus());
							thisFragment.startActivityForResult(orderIntent, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);
						}
					});
		}
	}



	/**
	 * Appends one field assignment for ORDER_TABLE_NAME to the vector passed to FormSaveTask.
	 */
	private void addFormItem(Vector<SimpleFormItem> data, String fieldName, String value) {
		SimpleFormItem formItem = new SimpleFormItem();
		formItem.setTableName(ORDER_TABLE_NAME);
		formItem.setFieldName(fieldName);
		formItem.setValue(value);
		data.add(formItem);
	}



	/**
	 * 
	 * Read data for the list. 
	 * @param formListVector vector filled with list data
	 */
	protected void dataLoadingCode(Vector<String[]> formListVector) {


		// Runs on DateLoadTask's background thread and fills formListVector and a new
		// formListElements in the same order. It first checks the deleted-client block, then the
		// inactive-customer gate, then adds placeholder rows for new documents in screenMode 13,
		// and finally adds the stored documents. The rep id comes from persistence, with an empty
		// string as default.
		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		Cursor listCursor;
		String[] listDataItem;

		today = Calendar.getInstance().getTime();
		String formatPattern = "yyyy-MM-dd";
		SimpleDateFormat isoDateFormat = new SimpleDateFormat(formatPattern);

		formListElements = new Vector<CustomerVisitItem>();
		String formattedDate = isoDateFormat.format(today);


		String blockWorkForCustomerStatusEnums = SysRegistryUtils.getInstance().getStringRegistryValue("visit_block_work_for_customer_status_enums", "");
		// check (and show message) if client is deleted
		listCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select KLI_IS_DELETED from KLIENT where KLI_ID = ?", new String[]{customerId});

		//block order for deleted client
		if(listCursor.moveToFirst()){
			// The registry holds a comma-separated list of KLI_IS_DELETED values that block work.
			// For example, with "2,3" a customer whose value is "3" is blocked.
			String[] statusEnums = blockWorkForCustomerStatusEnums.split(",");
			for(String enum_str : statusEnums){
				if(enum_str.equals(listCursor.getString(0))){
					//block order everything
					blockOrderForDeletedClient = true;

				}
			}
		}
		// Only the first KLIENT row is examined; a missing customer row leaves the block flag as
		// it was.
		listCursor.close();

		if(blockOrderForDeletedClient){
			// The block message needs a readable label for the status, taken from the customer
			// form field whose UipBdNr is "klientkli_is_deleted".
			CustomerFormItem kliIsDeletedItem = null;

			try{
				Vector<CustomerFormItem> clientData = CustomersList.getInstance().getCustomerForm(customerId);

				for(CustomerFormItem cfi : clientData){
					if(cfi.getUipBdNr() != null){
						if(cfi.getUipBdNr().equals("klientkli_is_deleted")){
							kliIsDeletedItem = cfi;
							break;
						}
					}
				}

			}catch(Exception e){
				// A failure while reading the customer form only logs. The label then stays empty,
				// but the documents are still blocked.
				Log.d(TAG, e.getMessage());
			}

			String values = "";
			if(kliIsDeletedItem != null){
				Vector<String[]> valuesVector = kliIsDeletedItem.getSloValues(); 

				if(valuesVector != null)
				{
					// Starts from the raw value and replaces it with the label of the matching
					// [code, label] pair. For example, value "3" with pair ["3", "X"] gives "X";
					// with no match the raw value is used.
					values = kliIsDeletedItem.getValue(); 

					for(int i = 0; i < valuesVector.size(); i ++){
						if(kliIsDeletedItem.getValue().equals(valuesVector.get(i)[0])){
							values = valuesVector.get(i)[1];
							break;
						}
					}
				}
			}

			ordersBlockedMessage = SFARuntime.getInstance().getAppContext().getString(R.string.documents_blocked_for_deleted_client);

			// For label X, [STATUS] in the resource text becomes "X" with the double quotes
			// included.
			ordersBlockedMessage = ordersBlockedMessage.replace("[STATUS]", "\""+values+"\"");
		}

		//get if we should add new order entry
		boolean noOrder = true;

		// Statuses listed in SLOWNIK category 256 with slo_num1 = 1 trigger the extra check below;
		// for any other customer status, noOrder stays true.
		String customerStatusType = "Select slo_id from slownik where slo_id_kateg = 256 and slo_num1 = 1";
		listCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(customerStatusType, null);
		boolean insertOrderForInactiveCustomer = false;

		CustomersList customerList = CustomersList.getInstance();
		String statusId = customerList.getCustomerStatus(customerId);

		// Compares each listed id with the customer's status, stopping at the first match.
		while(listCursor.moveToNext()){
			if(listCursor.getString(0).equals(statusId)){

				insertOrderForInactiveCustomer = true;
				break;
			}
		}
		listCursor.close();

		if(insertOrderForInactiveCustomer){
			//check if query was made
			listCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select date(DZN_DATA) as d from DZIENNIK where DZN_ZDARZENIE = ? and DZN_ID_REP = ? and DZN_OPIS = ? and d = ?", new String[]{"4", repId, "insert, "+ customerId, formattedDate});

			// Counts DZIENNIK events of kind 4 for this rep whose description is "insert,
			// <customerId>" and whose day is today.
			int size = listCursor.getCount();

			// new document entries are shown only if the insert was logged today
			noOrder = (size == 0) ? false : true;

			listCursor.close();
		}


		//check for sales documents

		if(screenMode == 13 && noOrder){

			//sales doc

			//standalone first

			int hideSalesDocOnVisitTab = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_show_on_visit_tab", 0);

			// The registry value sales_doc_show_on_visit_tab must be 0 and the customer must not
			// be blocked before category 26 placeholders are added. Category 25 placeholders below
			// ignore both conditions.
			if(hideSalesDocOnVisitTab == 0 && !blockOrderForDeletedClient){
				listCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select SLO_ID, SLO_NAZWA, UIN_ID, UIN_NUM2, SLO_NUM2 from SLOWNIK left join UI_NAZWA on SLO_ID = UIN_RODZAJ where SLO_AKTYW = 1 and SLO_ID_KATEG = 26 and UIN_AKTYW = 1", null);

				while(listCursor.moveToNext()){

					String docTypeId = listCursor.getString(listCursor.getColumnIndex("SLO_ID"));
					// Types 248 and 249 default to hidden and every other type to shown, unless
					// the registry sets doc_create_hide_salesdoc_<id> explicitly.
					boolean hideSlaesDocDefault = docTypeId.equals("248") || docTypeId.equals("249");

					// Category 26 types are standalone unless the registry says otherwise (default
					// 1). Category 25 below uses default 0, so those need an explicit registry
					// value of 1.
					boolean isStandalone = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_is_standalone_"+docTypeId, 1) == 1;
					int hideSalesDoc = SysRegistryUtils.getInstance().getRegistryValue("doc_create_hide_salesdoc_"+docTypeId, (hideSlaesDocDefault)? 1 : 0);

					if(isStandalone && hideSalesDoc == 0){
						String dataFormId = listCursor.getString(listCursor.getColumnIndex("UIN_NUM2"));
						String docTypeName = getString(R.string.visit_list_new_order_prefix) + " " + listCursor.getString(listCursor.getColumnIndex("SLO_NAZWA"));
						int slownikId = listCursor.getInt(listCursor.getColumnIndex("SLO_ID"));
						Cursor dataFormDataCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select U2.* from UI_NAZWA U1 left join UI_NAZWA U2 on U1.UIN_RODZAJ = U2.UIN_ID where U1.UIN_ID = ?", new String[]{dataFormId});
						if(dataFormDataCursor.moveToFirst()){
							// Placeholder for creating a new type 102 document. It carries no
							// document id or status and uses its dictionary id as the order
							// subtype.
							CustomerVisitItem item = new CustomerVisitItem(listCursor.getInt(listCursor.getColumnIndex("UIN_ID")) , docTypeName, 102 , dataFormDataCursor.getInt(dataFormDataCursor.getColumnIndex("UIN_NUM2")));;
							item.setDocumentTypeId(listCursor.getInt(listCursor.getColumnIndex("SLO_ID")));
							item.setRelatedFormId(Integer.parseInt(dataFormId));
							item.setRelatedDataFormId(dataFormDataCursor.getInt(dataFormDataCursor.getColumnIndex("UIN_ID")));
							item.setOrderSubType(slownikId);

							formListElements.add(item);
							// Row with id "-1" and blank date text. In onItemClick the blank date
							// text is shorter than 6 characters, which routes the click to the
							// new-document path; status " " makes the adapter paint it white with
							// black text.
							formListVector.add(new String[]{
									"-1" , //INDEX ITEM
									getString(R.string.visit_list_new_order_prefix) + " " + listCursor.getString(listCursor.getColumnIndex("SLO_NAZWA")),
									" ", //DATA I DOKLADY WARTOSC
									" ", //KLIENT KLI_NAZWA
									"none", //no envelope icon
									" "
							});
						}
						dataFormDataCursor.close();
					}
				}
				listCursor.close();
			}
			//next sales documents of category 25
			listCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select SLO_ID, SLO_NAZWA, UIN_ID, UIN_NUM2, SLO_NUM1, SLO_NUM2 from SLOWNIK left join UI_NAZWA on SLO_ID = UIN_RODZAJ where SLO_AKTYW = 1 and SLO_ID_KATEG = 25", null);
			//SLO_NUM1 SLO_NUM2 - helper information: think about it as transfer. SLO_NUM2 - document id for revision and SLO_NUM1 - storehouse number to check.
			System.err.println("Get dokument sprzedazy");
			// SLO_NUM1 and SLO_NUM2 of each category 25 type become the item's storehouse move and
			// revision document id.
			while(listCursor.moveToNext()){
				String docTypeId = listCursor.getString(listCursor.getColumnIndex("SLO_ID"));
				System.err.println("Get dokument sprzedazy 1");

				boolean isStandalone = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_is_standalone_"+docTypeId, 0) == 1;
				if(isStandalone){
					System.err.println("Get dokument sprzedazy 2");
					String dataFormId = listCursor.getString(listCursor.getColumnIndex("UIN_NUM2"));
					String docTypeName = getString(R.string.visit_list_new_order_prefix) + " " + listCursor.getString(listCursor.getColumnIndex("SLO_NAZWA"));
					Cursor dataFormDataCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select U2.* from UI_NAZWA U1 left join UI_NAZWA U2 on U1.UIN_RODZAJ = U2.UIN_ID where U1.UIN_ID = ?", new String[]{dataFormId});
					if(dataFormDataCursor.moveToFirst()){
						// Placeholder for a new type 103 document. A type whose data form lookup
						// finds no row is skipped, keeping both collections in step.
						CustomerVisitItem item = new CustomerVisitItem(listCursor.getInt(listCursor.getColumnIndex("UIN_ID")) , docTypeName, 103 , dataFormDataCursor.getInt(dataFormDataCursor.getColumnIndex("UIN_NUM2")));;
						System.err.println("Get dokument sprzedazy 3");
						item.setDocumentTypeId(listCursor.getInt(listCursor.getColumnIndex("SLO_ID")));
						item.setRelatedFormId(Integer.parseInt(dataFormId));
						item.setRelatedDataFormId(dataFormDataCursor.getInt(dataFormDataCursor.getColumnIndex("UIN_ID")));
						item.setStorehouseMove(listCursor.getInt(listCursor.getColumnIndex("SLO_NUM1")));
						item.setRevisionDocumentID(listCursor.getInt(listCursor.getColumnIndex("SLO_NUM2")));

						formListElements.add(item);
						formListVector.add(new String[]{
								"-1" , //INDEX ITEM
								getString(R.string.visit_list_new_order_prefix) + " " + listCursor.getString(listCursor.getColumnIndex("SLO_NAZWA")),
								" ", //DATA I DOKLADY WARTOSC
								" ", //KLIENT KLI_NAZWA
								"none", //no envelope icon
								" "
						});
					}
					dataFormDataCursor.close();
				}
			}
			listCursor.close();
		}

		// Lists the customer's documents issued on or before today. Outside screenMode 13 it keeps
		// only ZSP_FLAGA1 = 3 with ZSP_FLAGA2 = 102. In mode 13 it keeps flags 5 and 3, plus flag
		// 1 when this rep created the document. Rows sort by flag, then newest day, then name
		// descending.
		String query = "select *, date(ZSP_DATA_WYSTAW) as ZSP_DATA_WYSTAW_DAY from " + ORDER_TABLE_NAME + " where ZSP_ID_KLIENT = " + customerId + " and ZSP_DATA_WYSTAW_DAY <= '" + formattedDate + "'";
		if( screenMode != 13){
			query += "and ZSP_FLAGA1 = 3 and ZSP_FLAGA2 = 102 ";
		}else {
			query += "and (ZSP_FLAGA1 = 5 or ZSP_FLAGA1 = 3 or (ZSP_FLAGA1 = 1 and ZSP_ID_REP = " + repId + ")) ";
		}
		query += "order by ZSP_FLAGA1, ZSP_DATA_WYSTAW_DAY desc, ZSP_DOK_NAZWA desc";

		listCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);

		while(listCursor.moveToNext()){
			// String.format follows the default locale, so a comma decimal separator is turned
			// into a dot. For example, 12.5 formats as "12,50" under a comma locale and ends up as
			// "12.50".
			String wart = String.format("%.2f", listCursor.getDouble(listCursor.getColumnIndex("ZSP_WART_BRUTTO")));
			wart = wart.replace(",", ".");

			String rabat = String.format("%.2f", listCursor.getDouble(listCursor.getColumnIndex("ZSP_DEC1")));
			rabat = rabat.replace(",", ".");

			listDataItem = new String[7];
			listDataItem[0] = listCursor.getString(listCursor.getColumnIndex("ZSP_ID"));
			listDataItem[1] = listCursor.getString(listCursor.getColumnIndex("ZSP_DOK_NAZWA"));
			// Builds "day, discount / gross", for example "<day>, 5.00 / 12.50". The first 10
			// characters are the day that click and menu handling parse back.
			listDataItem[2] = listCursor.getString(listCursor.getColumnIndex("ZSP_DATA_WYSTAW_DAY")) + ", " + rabat + " / " + wart;
			// A ZSP_FLAGA3 of 0 gives the gray envelope icon; any other value gives the white one.
			if(listCursor.getInt(listCursor.getColumnIndex("ZSP_FLAGA3")) == 0){
				listDataItem[4] = "false"; //envelope_gray
			}else{
				listDataItem[4] = "true"; //envelope_white
			}
			// The name of the customer in ZSP_ID_KLIENT1 fills column 3; if several rows match,
			// the last one wins, and with none the column stays null.
			String query2 = "select KLI_NAZWA from KLIENT where KLI_ID = " + listCursor.getString(listCursor.getColumnIndex("ZSP_ID_KLIENT1"));
			Cursor listCursor2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query2, null);
			while(listCursor2.moveToNext()){
				listDataItem[3] = listCursor2.getString(0); 
			}
			listCursor2.close();
			// Reads the remaining fields of this document, joined to its form and dictionary rows.
			// Positional reads below use this column order: 0 name, 1 ZSP_FLAGA1, 3 UIN_ID, 4
			// ZSP_ID, 5 UIN_NUM2. Every joined row that passes the filters adds one entry to each
			// collection.
			Cursor additionalDataCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select ZSP_DOK_NAZWA, ZSP_FLAGA1, date(ZSP_DATA_WYSTAW) as d, UIN_ID, ZSP_ID, UIN_NUM2, ZSP_FLAGA6, ZSP_FLAGA2, ZSP_SLO_DOK_TYP, ZSP_RODZIC, ZSP_DZIECKO, SLO_NUM1, SLO_NUM2, ZSP_NUM3 from zlecenie_sp left join ui_nazwa on ZSP_SLO_DOK_TYP = UIN_RODZAJ left join SLOWNIK on ZSP_SLO_DOK_TYP = SLO_ID where ZSP_ID = ? and (ZSP_FLAGA1 = 1 or ZSP_FLAGA1 = 3 or ZSP_FLAGA1 = 5)", new String[]{listDataItem[0]});
			while(additionalDataCursor.moveToNext()){

				// ZSP_FLAGA2 becomes the item type, which decides which screen a click opens.
				int flaga2 = additionalDataCursor.getInt(additionalDataCursor.getColumnIndex("ZSP_FLAGA2")); 
				CustomerVisitItem item = new CustomerVisitItem(additionalDataCursor.getInt(3), additionalDataCursor.getString(0) , flaga2, additionalDataCursor.getInt(5));
				item.setDocumentId(additionalDataCursor.getInt(4));
				item.setStatus((additionalDataCursor.getInt(1))); 
				listDataItem[5] = (additionalDataCursor.getString(1));
				item.setDocumentTypeId(additionalDataCursor.getInt(additionalDataCursor.getColumnIndex("ZSP_SLO_DOK_TYP")));
				item.setRelatedPriceListId(additionalDataCursor.getString(additionalDataCursor.getColumnIndex("ZSP_NUM3")));
				listDataItem[6] = (additionalDataCursor.getString(additionalDataCursor.getColumnIndex("ZSP_DZIECKO")));
				// Open (status 1) documents are marked as edited.
				if(item.getStatus() == 1){
					item.setWasEdited(true);
				}
				// getIdLen is read before setIdLen below, so the lookup uses the value the item
				// held at construction as the UI_NAZWA id. That id also becomes the related form
				// id.
				String dataFormId = String.valueOf(item.getIdLen());
				Cursor dataFormDataCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select U2.* from UI_NAZWA U1 left join UI_NAZWA U2 on U1.UIN_RODZAJ = U2.UIN_ID where U1.UIN_ID = ?", new String[]{dataFormId});
				if(dataFormDataCursor.moveToFirst()){
					item.setIdLen(dataFormDataCursor.getInt(dataFormDataCursor.getColumnIndex("UIN_NUM2")));
					item.setRelatedFormId(Integer.parseInt(dataFormId));
					item.setRelatedDataFormId(dataFormDataCursor.getInt(dataFormDataCursor.getColumnIndex("UIN_ID")));
					// Type 102 takes the revision document id from SLO_NUM1 and keeps parent and
					// child ids. Type 103 takes SLO_NUM1 as its storehouse move and ZSP_RODZIC as
					// its revision document id.
					if(flaga2 == 102){
						item.setOrderSubType(additionalDataCursor.getInt(additionalDataCursor.getColumnIndex("ZSP_FLAGA6")));
						item.setRevisionDocumentID(additionalDataCursor.getInt(additionalDataCursor.getColumnIndex("SLO_NUM1")));
						item.setParentId(additionalDataCursor.getInt(additionalDataCursor.getColumnIndex("ZSP_RODZIC")));
						item.setChildId(additionalDataCursor.getInt(additionalDataCursor.getColumnIndex("ZSP_DZIECKO")));
					}
					else if(flaga2 == 103){
						item.setStorehouseMove(additionalDataCursor.getInt(additionalDataCursor.getColumnIndex("SLO_NUM1")));
						item.setRevisionDocumentID(additionalDataCursor.getInt(additionalDataCursor.getColumnIndex("ZSP_RODZIC")));
					}
				}
				dataFormDataCursor.close();

				// When the registry value is 1, type 102 documents appear only if dated strictly
				// before today. A document issued today is hidden, and so is any whose day fails
				// to parse.
				boolean hideOnVisit = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_show_on_visit_tab", 0) == 1;
				if(flaga2 == 102 && hideOnVisit){

					String docDateToCompare = listCursor.getString(listCursor.getColumnIndex("ZSP_DATA_WYSTAW_DAY")).trim();
					try {
						Bpower2Logs.Companion.i("DATE TEST ORDER", docDateToCompare);
						Bpower2Logs.Companion.i("DATE TEST CAL", formattedDate.trim());

						Date d1 = isoDateFormat.parse(docDateToCompare);
						Date d2 = isoDateFormat.parse(formattedDate.trim());
						Bpower2Logs.Companion.i("COMPARISON = ", d1.before(d2)+"");

						if(d1.before(d2)){
							formListElements.add(item);
							formListVector.add(listDataItem);
						}

					} catch (ParseException e) {
						e.printStackTrace();
					}
				}else{
					// Every other document is added to both collections together, which keeps
					// their positions aligned.
					formListElements.add(item);
					formListVector.add(listDataItem);
				}
			}

			additionalDataCursor.close();
		}

		listCursor.close();
	}


	/**
	 * Opens the clicked row. In screenMode 10, a pricelist choice reopens the order with request
	 * code 1. In screenMode 13, type 103 items go to SalesVansellingScreen and type 102 items to
	 * OrderScreen, with the mode chosen from the issue day, the work day and the block flag. Rows
	 * of other types do nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){

		if(isOrderScreenStarting) return;

		// The row id is read from the view tag set in getView and is used only for logging.
		String selectedOrderId = String.valueOf(view.getTag(R.string.tag_list_struct_element_id));
		// Relies on formListElements having the same order as the rows the adapter shows.
		final CustomerVisitItem item = formListElements.get(position);
		
		if(screenMode == 10){
			Bpower2Logs.Companion.i("Selected order", selectedOrderId);

			OrderScreen.showPricelistDialog(item.getOrderSubType(), customerId, "", parentActivity,
					new OrderScreen.PricelistSelectedListener() {
						@Override
						public void pricelistSelected(String pricelistId) {
							isOrderScreenStarting = true;
							Intent orderIntent = new Intent(parentActivity, OrderScreen.class);
							// fill intent with data required by OrderScreen Activity (see OrderScreen for
							// used keys)
							orderIntent.putExtra("order_screen_visit_id", item.getDocumentId());
							orderIntent.putExtra("order_screen_form_id", item.getId());
							orderIntent.putExtra("order_screen_rel_form_id", item.getRelatedFormId());
							orderIntent.putExtra("order_screen_form_data_id", item.getRelatedDataFormId());
							orderIntent.putExtra("order_screen_id_len", item.getIdLen());
							orderIntent.putExtra("order_screen_client_id", customerId);
							orderIntent.putExtra("order_screen_sub_type", item.getOrderSubType());
							orderIntent.putExtra("order_screen_mode", OrderScreen.ORDER_SCREEN_MODE_PREVIOUS);
							orderIntent.putExtra("order_screen_order_status", item.getStatus());
							orderIntent.putExtra("monitoring_screen_document_type", item.getDocumentTypeId());
							orderIntent.putExtra("order_screen_selected_pricelist_id", pricelistId);

							// set flag that we started order screen
							OrderScreenSaver.getInstance().setWaitingForResult(true);
							// Marks the order screen as waiting for a result before launching; the
							// matching onActivityResult branch clears the mark once a pricelist is
							// picked.
							thisFragment.startActivityForResult(orderIntent, 1);
						}
					});
		} else if(screenMode == 13){
			Bpower2Logs.Companion.i("TAG ITEM TYPE", item.getType()+" id: "+item.getId());
			if(item.getType() == 103){
				// Extras shared by every type 103 path; sales_screen_mode is added later (10 for
				// edit, 12 when blocked or for preview).
				Intent salesIntent = new Intent(parentActivity, SalesVansellingScreen.class);
				salesIntent.putExtra("order_screen_form_id", item.getId());
				salesIntent.putExtra("order_screen_visit_id", item.getDocumentId());
				salesIntent.putExtra("order_screen_rel_form_id", item.getRelatedFormId());
				salesIntent.putExtra("order_screen_form_data_id", item.getRelatedDataFormId());
				salesIntent.putExtra("order_screen_id_len", item.getIdLen());
				salesIntent.putExtra("order_screen_client_id", customerId);
				salesIntent.putExtra(ROW_ITEM_SAVED_POSITION, position );
				salesIntent.putExtra("order_screen_storehouse_move", item.getStorehauseMove());
				salesIntent.putExtra("sales_screen_document_type", item.getDocumentTypeId());
				salesIntent.putExtra("order_screen_revision_doc_id", item.getRevisionDocumentID());
				salesIntent.putExtra("sales_screen_customer_visit", customerVisit.getVisitId());

				//FOR sales documents
				if(dataReadVector.get(position)[2].length() > 5){
					// Documents issued today open directly. Older ones either show the block
					// message or offer a choice between preview and edit.
					try {

						String date1 =dataReadVector.get(position)[2].substring(0, 10).trim();//substring - because data formt: 2012-09-14, 0.00 / 0.00

						SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
						Calendar calendar = Calendar.getInstance();

						Bpower2Logs.Companion.i("OrderPreviousScreen", "date of doc 1: " +formater.format( formater.parse(date1)));
						calendar.setTime(formater.parse(date1));


						Calendar calendar2 = Calendar.getInstance();

						if(calendar.get(Calendar.DAY_OF_MONTH)==calendar2.get(Calendar.DAY_OF_MONTH) && calendar.get(Calendar.MONTH)==calendar2.get(Calendar.MONTH) && calendar.get(Calendar.YEAR)==calendar2.get(Calendar.YEAR) ){
							// Without a registered work day, a today's document does not open at
							// all.
							if(new PresenceHandler().isWorkDayRegistered(parentActivity)){

								// A blocked customer still reaches the document, but only after
								// the message, and in mode 12; isOrderScreenStarting is set only
								// when OK is pressed.
								if(blockOrderForDeletedClient){
									//show confirm box

									salesIntent.putExtra("sales_screen_mode", 12);
									final Intent intentFinal = salesIntent;
									AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
									builder.setMessage(ordersBlockedMessage)
									.setCancelable(false)
									.setPositiveButton(parentActivity.getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											isOrderScreenStarting = true;
											dialog.cancel();
											OrderPreviousFragment.this.thisFragment.startActivityForResult(intentFinal, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);
										}
									});
									AlertDialog alert = builder.create();
									alert.show();

								} else{
									isOrderScreenStarting = true;
									salesIntent.putExtra("sales_screen_mode", 10);
									thisFragment.startActivityForResult(salesIntent, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);	
								}	
							}
						} else{ //start screen for preview

							// Captured for the inner listener, which checks the work day against
							// it.
							final Activity act = parentActivity;

							if(blockOrderForDeletedClient){

								salesIntent.putExtra("sales_screen_mode", 12);

								//show confirm box
								final Intent intentFinal = salesIntent;
								AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
								builder.setMessage(ordersBlockedMessage)
								.setCancelable(false)
								.setPositiveButton(parentActivity.getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										isOrderScreenStarting = true;
										dialog.cancel();
										OrderPreviousFragment.this.thisFragment.startActivityForResult(intentFinal, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);
									}
								});
								AlertDialog alert = builder.create();
								alert.show();

							}else{

								/*
								 * 
								 * ask user to start document in preview mode or edit mode
								 */

								DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

									// The positive button opens preview mode 12 with no work-day
									// check. The negative button requires a registered work day
									// plus a second confirmation, then opens mode 10 with
									// recalculate_dates.
									public void onClick(DialogInterface dialog, int which) {

										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											isOrderScreenStarting = true;
											dialog.dismiss();
											salesIntent.putExtra("sales_screen_mode", 12);
											OrderPreviousFragment.this.thisFragment.startActivityForResult(salesIntent, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											dialog.dismiss();

											if(new PresenceHandler().isWorkDayRegistered(act)){
												//ASK IF EDIT IS CORRECT
												DialogInterface.OnClickListener okBoxListener = new DialogInterface.OnClickListener() {

													public void onClick(DialogInterface dialog, int which) {

														switch (which){
														case DialogInterface.BUTTON_POSITIVE:
															isOrderScreenStarting = true;
															//Yes button clicked
															//PEREFORM SUBMISSION
															dialog.dismiss();
															salesIntent.putExtra("sales_screen_mode", 10);
															salesIntent.putExtra("recalculate_dates", true);
															OrderPreviousFragment.this.thisFragment.startActivityForResult(salesIntent, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);
															break;

														case DialogInterface.BUTTON_NEGATIVE:

															//No button clicked
															dialog.dismiss();

															break;
														}

													}
												};

												AlertDialog.Builder builder =	new AlertDialog.Builder(parentActivity)
												.setPositiveButton(getString(R.string.button_yes_label), okBoxListener)
												.setNegativeButton(getString(R.string.button_no_label), okBoxListener)
												.setMessage(getString(R.string.previous_documents_document_edit_warn));

												AlertDialog okBox = builder.create();
												okBox.show();

											}
										}
									}
								};
								//ASK
								AlertDialog okBox =
										new AlertDialog.Builder(parentActivity)
								.setPositiveButton(getString(R.string.previous_documents_document_mode_preview), dialogListener)
								.setNegativeButton(getString(R.string.previous_documents_document_mode_edit), dialogListener)
								.setMessage(getString(R.string.previous_documents_document_mode_question))
								.show();

							}

						}

					} catch (Exception e) {
					}
				} else{//start screen for edit or just show


					// Placeholder rows (blank date text) create a new sales document and need a
					// registered work day; a blocked customer gets mode 12 after the message.
					if(new PresenceHandler().isWorkDayRegistered(parentActivity)){
						if(blockOrderForDeletedClient){
							salesIntent.putExtra("sales_screen_mode", 12);
							//show confirm box
							final Intent intentFinal = salesIntent;
							AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
							builder.setMessage(ordersBlockedMessage)
							.setCancelable(false)
							.setPositiveButton(parentActivity.getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									isOrderScreenStarting = true;
									dialog.cancel();
									OrderPreviousFragment.this.thisFragment.startActivityForResult(intentFinal, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} else{
							
							isOrderScreenStarting = true;

							salesIntent.putExtra("sales_screen_mode", 10);
							thisFragment.startActivityForResult(salesIntent, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);	
						}

					}
				}

			} else if(item.getType() == 102){
				// Extras shared by every type 102 path; order_screen_mode is chosen below, and
				// each path launches through startOrderActivityForResult, which asks for a
				// pricelist first.
				Intent orderIntent = new Intent(parentActivity, OrderScreen.class);
				// fill intent with data required by OrderScreen Activity (see OrderScreen for
				// used keys)
				orderIntent.putExtra("order_screen_visit_id", item.getDocumentId());
				orderIntent.putExtra("order_screen_form_id", item.getId());
				orderIntent.putExtra("order_screen_rel_form_id", item.getRelatedFormId());
				orderIntent.putExtra("order_screen_form_data_id", item.getRelatedDataFormId());
				orderIntent.putExtra("order_screen_id_len", item.getIdLen());
				orderIntent.putExtra("order_screen_client_id", customerId);
				orderIntent.putExtra(ROW_ITEM_SAVED_POSITION, position);
				orderIntent.putExtra("order_screen_sub_type", item.getOrderSubType());
				orderIntent.putExtra("monitoring_screen_document_type", item.getDocumentTypeId());
				orderIntent.putExtra("order_screen_customer_visit", customerVisit.getVisitId());
				orderIntent.putExtra("order_screen_selected_pricelist_id", item.getRelatedPriceListId());
				orderIntent.putExtra("order_screen_order_status", item.getStatus());

				//FOR ORDERS
				if(dataReadVector.get(position)[2].length() > 5){
					// Any exception in this block, such as an unparsable day, ends the click with
					// nothing opened.
					try {

						String date1 =dataReadVector.get(position)[2].substring(0, 10).trim();//substring - because data formt: 2012-09-14, 0.00 / 0.00

						SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
						Calendar calendar = Calendar.getInstance();

						Bpower2Logs.Companion.i("OrderPreviousScreen", "date of doc 2: " +formater.format( formater.parse(date1)));
						calendar.setTime(formater.parse(date1));


						Calendar calendar2 = Calendar.getInstance();

						if(calendar.get(Calendar.DAY_OF_MONTH)==calendar2.get(Calendar.DAY_OF_MONTH) && calendar.get(Calendar.MONTH)==calendar2.get(Calendar.MONTH) && calendar.get(Calendar.YEAR)==calendar2.get(Calendar.YEAR) ){
							if(new PresenceHandler().isWorkDayRegistered(parentActivity)){

								// Today's order opens in ORDER_SCREEN_MODE_ACTUAL, or, for a
								// blocked customer, in ORDER_SCREEN_MODE_PREVIEW after the
								// message.
								if(!blockOrderForDeletedClient){
									//JUST CONTINUE - do normal flow
									orderIntent.putExtra("order_screen_mode", OrderScreen.ORDER_SCREEN_MODE_ACTUAL);
									startOrderActivityForResult(orderIntent); 	
								} else{
									//show confirm box

									orderIntent.putExtra("order_screen_mode", OrderScreen.ORDER_SCREEN_MODE_PREVIEW);
									final Intent intentFinal = orderIntent;
									AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
									builder.setMessage(ordersBlockedMessage)
									.setCancelable(false)
									.setPositiveButton(parentActivity.getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											startOrderActivityForResult(intentFinal);
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}	
							}
						} else{ //start screen for preview

							// An older open (status 1) order offers preview or, after a work-day
							// check and a warning, ORDER_SCREEN_MODE_ACTUAL with
							// recalculate_dates. An older order of any other status passes its
							// status value as the screen mode.
							if(item.getStatus() == 1){

								Context context = parentActivity;
								final Activity screen = parentActivity;

								if(blockOrderForDeletedClient){

									orderIntent.putExtra("order_screen_mode", OrderScreen.ORDER_SCREEN_MODE_PREVIEW);

									//show confirm box
									AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
									builder.setMessage(ordersBlockedMessage)
									.setCancelable(false)
									.setPositiveButton(context.getString(R.string.button_ok_label), (dialog, buttonId) -> {
										dialog.cancel();
										startOrderActivityForResult(orderIntent);
									});
									AlertDialog alert = builder.create();
									alert.show();

								}else{

									/*
									 * 
									 * ask user to start order in preview mode or edit mode
									 */

									DialogInterface.OnClickListener dialogListener = (dialog, which) -> {

										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											dialog.dismiss();

											orderIntent.putExtra("order_screen_mode", OrderScreen.ORDER_SCREEN_MODE_PREVIEW);
											startOrderActivityForResult(orderIntent);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											dialog.dismiss();

											if(new PresenceHandler().isWorkDayRegistered(screen)){
												//ASK IF EDIT IS CORRECT
												DialogInterface.OnClickListener okBoxListener = new DialogInterface.OnClickListener() {

													public void onClick(DialogInterface dialog, int which) {

														switch (which){
														case DialogInterface.BUTTON_POSITIVE:
															//Yes button clicked
															//PEREFORM SUBMISSION
															dialog.dismiss();

															orderIntent.putExtra("order_screen_mode", OrderScreen.ORDER_SCREEN_MODE_ACTUAL);
															orderIntent.putExtra("recalculate_dates", true);

															startOrderActivityForResult(orderIntent);
															break;

														case DialogInterface.BUTTON_NEGATIVE:

															//No button clicked
															dialog.dismiss();

															break;
														}

													}
												};

												AlertDialog.Builder builder =	new AlertDialog.Builder(context)
												.setPositiveButton(getString(R.string.button_yes_label), okBoxListener)
												.setNegativeButton(getString(R.string.button_no_label), okBoxListener)
												.setMessage(getString(R.string.previous_documents_document_edit_warn));

												AlertDialog okBox = builder.create();
												okBox.show();

											}
										}
									};
									//ASK
									AlertDialog okBox =
											new AlertDialog.Builder(context)
									.setPositiveButton(getString(R.string.previous_documents_document_mode_preview), dialogListener)
									.setNegativeButton(getString(R.string.previous_documents_document_mode_edit), dialogListener)
									.setMessage(getString(R.string.previous_documents_document_mode_question))
									.show();

								}
							} else{
								//just preview
								orderIntent.putExtra("order_screen_mode", item.getStatus());
								// The status number itself becomes order_screen_mode, for example
								// status 3 opens with mode 3.
								startOrderActivityForResult(orderIntent);
							}

						}

					} catch (Exception e) {
					}
				}else{//just preview start screen for edit or just show

					// A type 102 placeholder opens OrderScreen in preview mode, and only with a
					// registered work day.
					if(new PresenceHandler().isWorkDayRegistered(parentActivity)){
						orderIntent.putExtra("order_screen_mode", OrderScreen.ORDER_SCREEN_MODE_PREVIEW);
						startOrderActivityForResult(orderIntent);
					}
				}
			}
		}

	}

	/**
	 * Shows the pricelist dialog for the intent's sub type, with its current pricelist
	 * preselected. The screen starts only when a pricelist is picked, with that id written back
	 * into the intent. The intent must already carry extras, since getExtras() is dereferenced.
	 */
	final void startOrderActivityForResult(Intent orderIntent) {

		OrderScreen.showPricelistDialog(orderIntent.getExtras().getInt("order_screen_sub_type"), customerId, orderIntent.getExtras().getString("order_screen_selected_pricelist_id"), parentActivity,
				new OrderScreen.PricelistSelectedListener() {
					@Override
					public void pricelistSelected(String pricelistId) {
						isOrderScreenStarting = true;
						orderIntent.putExtra("order_screen_selected_pricelist_id", pricelistId);
						thisFragment.startActivityForResult(orderIntent, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);
					}
				});
	}

	/**
	 * Request code 1 comes from the screenMode 10 click: on RESULT_OK it starts a new order built
	 * from this fragment's launch parameters and the returned prodinfo. ROW_ITEM_SAVED_REQUEST
	 * refreshes the list on RESULT_OK and reports ORDER_SCREEN_UNKNOWN_ERROR in a dialog; other
	 * results are ignored.
	 */
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if(requestCode == 1){
			if(resultCode == Activity.RESULT_OK ){				
				prodInfoReturned = intent.getStringExtra("result");
				// Read before the dialog because the listener runs later; it is final so the
				// anonymous class can use it.
				final boolean copyNewValuesToNewOrder = intent.getBooleanExtra("copy_new_values_to_new_order", false);

				/**
				 * creating new order
				 */

				OrderScreen.showPricelistDialog(subType, customerId, "", parentActivity,
						new OrderScreen.PricelistSelectedListener() {
							@Override
							public void pricelistSelected(String pricelistId) {
								// Clears the waiting mark set before the screenMode 10 launch.
								OrderScreenSaver.getInstance().setWaitingForResult(false);
								// The new order is started through the hosting activity, which
								// must be an OrderScreen here, otherwise the cast below throws.
								Intent orderIntent = new Intent(parentActivity, OrderScreen.class);
								//fill intent with data reqired by OrderScreen Activity (see OrderScreen for
								//used keys)
								orderIntent.putExtra("order_screen_visit_id", visitIdOnStart);
								orderIntent.putExtra("order_screen_form_id", formId);
								orderIntent.putExtra("monitoring_screen_document_type", docType);
								orderIntent.putExtra("order_screen_rel_form_id", relatedFormId);
								orderIntent.putExtra("order_screen_form_data_id", dataFormId);
								orderIntent.putExtra("order_screen_id_len", idLen);
								orderIntent.putExtra("order_screen_sub_type", subType);
								orderIntent.putExtra("order_screen_client_id", customerId);
								orderIntent.putExtra("order_screen_prodinfo", prodInfoReturned);
								orderIntent.putExtra("order_screen_mode", OrderScreen.ORDER_SCREEN_MODE_ACTUAL);
								orderIntent.putExtra("copy_new_values_to_new_order", copyNewValuesToNewOrder);
								orderIntent.putExtra("order_screen_selected_pricelist_id", pricelistId);
								((OrderScreen) parentActivity).runActivity(orderIntent, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);
							}
						});
			}	
		} else if(requestCode == ROW_ITEM_SAVED_REQUEST){
			// The customer card also refreshes its visit list; OrderPreviousScreen only reloads.
			if(resultCode == Activity.RESULT_OK ){
				//perform row save actions
				//RefreshList
				if(parentActivity instanceof CustomerCardScreen)
					((CustomerCardScreen)parentActivity).setRefreshVisitList(true);
				// A CustomerCardScreen host is also told to refresh its own visit list before this
				// list reloads.
				reloadList(); 
			} else if (resultCode == OrderScreen.ORDER_SCREEN_UNKNOWN_ERROR) {
				DialogFactory.getAlertDialog(parentActivity, getString(R.string.open_order_unknown_errror)).show();
			}
		}
	}

	/**
	 * ConfirmStoreDocumentTask callback. The list is reloaded and the success toast shown whatever
	 * resultCode is.
	 */
	public void confirmationResult(int resultCode) {
		progressDialog.dismiss();
		//reload list with new data
		this.reloadList();
		Toast.makeText(parentActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();			

	}

	/**
	 * FormSaveTask callback for status saves and order updates. An evaluation failure shows
	 * OrderEvaluationManager's error name, with ": " and its message appended when the message is
	 * not empty (for example "E1: text"), or a generic text when there is no name. A value that is
	 * too long gets its own dialog; any other code shows the success toast. The list is not
	 * reloaded here.
	 */
	public void savingResult(int resultCode) {
		System.err.println("savingResult dismiss pD");
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		if(resultCode == FormSaveTask.RESULT_EVALUATION_FAIL){
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			String message;
			if(OrderEvaluationManager.getSapErrorName() != null){
				message = OrderEvaluationManager.getSapErrorName();
				if(OrderEvaluationManager.getSapErrorMessage() != null){
					if(OrderEvaluationManager.getSapErrorMessage().length() > 0){
						message += ": " + OrderEvaluationManager.getSapErrorMessage();						
					}
				}
			}else{
				message = SFARuntime.getInstance().getAppContext().getString(R.string.orderEvaluationFail);
			}
			builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(SFARuntime.getInstance().getAppContext().getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if(resultCode == FormSaveTask.ORDER_BRUTTO_VAL_TO_LONG){
			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);

			String message = getString(R.string.order_value_to_long);

			builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(SFARuntime.getInstance().getAppContext().getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
		else{
			Toast.makeText(parentActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();			
		}
	}


	/**
	 * FormSaveTask callback. UPDATE_PRODINFO starts a second save that writes the prodinfo rows of
	 * PRODINFO_ZS for the order captured in onCreateContextMenu; that save reports back here in
	 * turn, and any other code reloads the list.
	 */
	public void newRowSaved(int resultCode) {

		// update prodinfo of the order
		if(resultCode == FormSaveTask.UPDATE_PRODINFO){
			Bpower2Logs.Companion.i(TAG, "updating prodinfo prodInfoOrderId "+prodInfoOrderId+
					" prodInfoFormDataId "+ prodInfoFormDataId + " prodInfoLen "+ prodInfoLen);
			new FormSaveTask(this, 3, "PRODINFO_ZS",
					"PIZ_ID_ZLECENIE_SP", ""+prodInfoFormDataId, ""+prodInfoOrderId, prodInfoLen)
			.execute();

		}
		else{
			this.reloadList();
		}
	}
	/**
	 * Prepares an OrderScreen intent in ORDER_SCREEN_MODE_RECALL for the item's document, with
	 * forms looked up through the item's revision document id. The stored prodinfo is attached,
	 * and the screen is launched after a pricelist is picked. Callers check the work day before
	 * calling.
	 */
	private void recallOrderSetAndLaunch(final CustomerVisitItem item, final int position){

		final Intent intent = new Intent(parentActivity, OrderScreen.class);

		// The SLOWNIK row with the revision document id supplies the form id, and its UIN_NUM2
		// names the form whose related row gives the data form id and id length.
		Cursor revisionSloColors = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select SLO_ID, SLO_NAZWA, UIN_ID, UIN_NUM2, SLO_NUM1, SLO_NUM2 from SLOWNIK left join UI_NAZWA on SLO_ID = UIN_RODZAJ where SLO_AKTYW = 1 and SLO_ID = ?", new String[]{""+item.getRevisionDocumentID()});

		if(revisionSloColors.moveToFirst()){

			String docTypeId = revisionSloColors.getString(revisionSloColors.getColumnIndex("SLO_ID"));
			String dataFormId = revisionSloColors.getString(revisionSloColors.getColumnIndex("UIN_NUM2"));

			Cursor dataFormDataCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select U2.* from UI_NAZWA U1 left join UI_NAZWA U2 on U1.UIN_RODZAJ = U2.UIN_ID where U1.UIN_ID = ?", new String[]{dataFormId});
			Bpower2Logs.Companion.i(TAG, "DATA FORM ID TO DOWNLOAD" + dataFormId);

			if(dataFormDataCursor.moveToFirst()){
				// A recall is not tied to a visit, so visit id 0 is sent; the original document
				// goes in order_screen_recall_order_id.
				intent.putExtra("order_screen_visit_id", 0);
				intent.putExtra("order_screen_form_id", revisionSloColors.getInt(revisionSloColors.getColumnIndex("UIN_ID")));
				intent.putExtra("order_screen_rel_form_id", Integer.parseInt(dataFormId));
				intent.putExtra("order_screen_form_data_id", dataFormDataCursor.getInt(dataFormDataCursor.getColumnIndex("UIN_ID")));
				intent.putExtra("order_screen_id_len", dataFormDataCursor.getInt(dataFormDataCursor.getColumnIndex("UIN_NUM2")));
				intent.putExtra("order_screen_client_id", customerId);
				intent.putExtra(ROW_ITEM_SAVED_POSITION, position);

				intent.putExtra("order_screen_sub_type", item.getRevisionDocumentID());
				intent.putExtra("monitoring_screen_document_type", item.getRevisionDocumentID());
				intent.putExtra("order_screen_customer_visit", customerVisit.getVisitId());
				intent.putExtra("order_screen_mode", OrderScreen.ORDER_SCREEN_MODE_RECALL);
				intent.putExtra("recalculate_dates", true);
				intent.putExtra("order_screen_recall_order_id", item.getDocumentId());

				String prodinfo = null;
				// Stored prodinfo is split across rows; joining them in PIZ_NR order rebuilds it,
				// for example "ab" and "cd" give "abcd". With no rows the extra is null, not an
				// empty string.
				Cursor prodInfoCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP = ? order by PIZ_NR", new String[]{String.valueOf(item.getDocumentId())});
				if(prodInfoCursor.getCount() > 0){
					prodinfo = "";
					while(prodInfoCursor.moveToNext()){
						prodinfo += prodInfoCursor.getString(0);
					}
					Bpower2Logs.Companion.i(TAG, "ProdInfo from database:" + prodinfo);
				}
				prodInfoCursor.close();
				intent.putExtra("order_screen_prodinfo", prodinfo);

				Bpower2Logs.Companion.i(TAG, "ROW_ITEM_SAVED_POSITION " + position);
			}
			dataFormDataCursor.close();
		}

		revisionSloColors.close();

		// Launched even when the lookups found no rows, in which case the intent lacks the form
		// extras.
		OrderScreen.showPricelistDialog(item.getRevisionDocumentID(), customerId, item.getRelatedPriceListId(), parentActivity,
				new OrderScreen.PricelistSelectedListener() {
					@Override
					public void pricelistSelected(String pricelistId) {
						isOrderScreenStarting = true;
						intent.putExtra("order_screen_selected_pricelist_id", pricelistId);
						thisFragment.startActivityForResult(intent, OrderPreviousFragment.ROW_ITEM_SAVED_REQUEST);
					}

				});
	}

	/**
	 * Loads the list off the UI thread. onPreExecute shows the progress dialog and installs a
	 * fresh vector, doInBackground fills it through dataLoadingCode, and onPostExecute hands it to
	 * the adapter.
	 */
	protected class DateLoadTask extends AsyncTask<Void, Void, Void> {

		private Vector<String[]> taskVector;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Reuses a progress dialog that is already showing, such as one shown before a save,
			// so a single dismiss closes it.
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(parentActivity, "",
						getString(R.string.message_please_wait), true);
			}

			taskVector = new Vector<String[]>();
			// dataReadVector points at the new vector while it is still being filled; the adapter
			// keeps the old one until onPostExecute.
			dataReadVector = taskVector;
		}

		@Override
		protected Void doInBackground(Void... params) {
			dataLoadingCode(taskVector);			
			return null;
		} 

		protected void onPostExecute(Void param) {
			dataReadVector = taskVector;
			Bpower2Logs.Companion.i(TAG, "data size "+dataReadVector.size());

			// The adapter takes the vector by reference, so it and dataReadVector share one
			// instance.
			listStructAdapter.setData(dataReadVector);
			listStructAdapter.notifyDataSetChanged();
			progressDialog.dismiss();

			// An empty result, with no documents and no placeholders, shows a toast instead of an
			// empty list with no message.
			if (listStructAdapter.getCount() == 0) {
				Toast.makeText(parentActivity,
						getString(R.string.order_previous_no_records_message),
						Toast.LENGTH_SHORT).show();
			}

			SynchronizationSchedule.checkScheduledSync(parentActivity);

		}
	}

	/**
	 * Renders dataReadVector rows: the name, the day and value text, the customer name, an
	 * envelope icon, and background and text colours chosen from the status column.
	 */
	protected class ListStructAdapter extends BaseAdapter{
		private Activity screen;
		/**
		 * Starts empty so getCount returns 0 before the first load finishes.
		 */
		private Vector<String[]> listDataVector  = new Vector<String[]>();

		public ListStructAdapter(Activity screen){
			this.screen = screen;
		}


		public int getCount() {
			return listDataVector.size();
		}

		public void setData(Vector<String[]> data){
			listDataVector = data;
		}


		public String[] getItem(int position) {
			return listDataVector.get(position);
		}


		/**
		 * Row ids are not used; the document id is carried in the view tag instead.
		 */
		public long getItemId(int position) {
			return 0;
		}


		/**
		 * Recycled row views are reused, so every branch sets the icon, background and text colour
		 * again to avoid leftovers from the previous row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {		
				convertView = screen.getLayoutInflater().inflate(R.layout.order_previous_list_row, null);
			}
			if(listDataVector.size() > 0){
				LinearLayout listRow=(LinearLayout)convertView.findViewById(R.id.orderPreviousListRowMain);
				TextView label =(TextView)convertView.findViewById(R.id.orderPrevRowNrTextView);
				label.setText(listDataVector.get(position)[1]);

				((TextView)convertView.findViewById(R.id.orderPrevRowDateAndValTextView)).setText(listDataVector.get(position)[2]);
				((TextView)convertView.findViewById(R.id.orderPrevRowSupplierTextView)).setText(listDataVector.get(position)[3]);

				// "none" clears the image for placeholder rows; "true" and "false" come from
				// ZSP_FLAGA3.
				String temp = listDataVector.get(position)[4];

				if(temp.equals("none")){
					((ImageView)convertView.findViewById(R.id.orderPrevRowIcon)).setImageResource(0);
				}else if (temp.equals("true")){
					((ImageView)convertView.findViewById(R.id.orderPrevRowIcon)).setImageResource(R.drawable.envelope_white);
				}
				else if (temp.equals("false")){
					((ImageView)convertView.findViewById(R.id.orderPrevRowIcon)).setImageResource(R.drawable.envelope_gray);
				}

				// Pressed and focused states turn the row gray; the empty state array added below
				// matches every other state and so gives the normal colour.
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] {android.R.attr.state_pressed},
						new ColorDrawable(Color.GRAY));
				states.addState(new int[] {android.R.attr.state_focused},
						new ColorDrawable(Color.GRAY));

				// Colours are registry hex values without the leading '#', for example "F24343"
				// becomes "#F24343". Each colour has its own default when the key is absent.
				if(listDataVector.get(position)[5].equals("1")){ //open document
					states.addState(new int[] { },
							new ColorDrawable(Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_open_item_background", "FFFFFF"))));
					listRow.setBackgroundDrawable(states);
					label.setTextColor(Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_open_item_text", "F24343")));
				}
				else if(listDataVector.get(position)[5].equals("3")){ //processed								

					boolean withdrawn = false;

					try{
						// A processed row counts as withdrawn when its ZSP_DZIECKO column is not
						// "0". A missing or null value throws, is caught, and the row is treated
						// as not withdrawn.
						withdrawn = !listDataVector.get(position)[6].equals("0");

					}catch(Exception e){

					}

					if(withdrawn){ //withdrawn documents
						states.addState(new int[] { },
								new ColorDrawable(Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_withdrawn_item_background", "FFFFFF"))));
						listRow.setBackgroundDrawable(states);
						label.setTextColor(Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_withdrawn_item_text", "F24343")));
					}else{ //default color - processed documents
						states.addState(new int[] { },
								new ColorDrawable(Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_processed_item_background", "FFFFFF"))));
						listRow.setBackgroundDrawable(states);
						label.setTextColor(Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_processed_item_text", "404040")));
					}

				}
				else if(listDataVector.get(position)[5].equals("5")){ //canceled

					states.addState(new int[] { },
							new ColorDrawable(Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_canceled_item_background", "FFFFFF"))));
					listRow.setBackgroundDrawable(states);
					label.setTextColor(Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("visit_color_canceled_item_text", "BCBCBC")));
				}
				else{
					states.addState(new int[] { },
							new ColorDrawable(Color.WHITE));					
					listRow.setBackgroundDrawable(states);
					label.setTextColor(Color.BLACK);
				}

				// Falls back to a plain white background if none was set.
				if(listRow.getBackground() == null){
					states.addState(new int[] { },
							new ColorDrawable(Color.WHITE));					
					listRow.setBackgroundDrawable(states);
				}

				// sets element id to tag
				convertView.setTag(R.string.tag_list_struct_element_id, listDataVector.get(position)[0]);

			}

			return convertView;
		}

	}

	/**
	 * SimpleFormBuilderTask callback on the submit path. It loads the order's prodinfo rows for
	 * the captured order and data form, parses them with prodInfoLen into per-product values, and
	 * stores the result in ProductsList. If any product is no longer active, the user is asked
	 * whether to save without it; otherwise the order is updated as is.
	 */
	@Override
	public void formReady(Vector<SimpleFormItem> data) {
		Bpower2Logs.Companion.i(TAG, "formReady OrderId "+prodInfoOrderId + " uin "+prodInfoFormDataId);
		// set prodinfo data
		ProductsList.getInstance().setDataFormItems(data);

		StringBuilder prodInfo = new StringBuilder();
		// Rows are appended in the order the query returns them; no sort is applied here.
		String query = "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP = "+prodInfoOrderId+" and PIZ_ID_UIN = " +prodInfoFormDataId;
		Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);

		while(c.moveToNext()){
			prodInfo.append(c.getString(0)); 
		}
		c.close();

		Bpower2Logs.Companion.i(TAG, "dataReady " + prodInfo);

		/**
		 * Parse data - obtain custom fields 
		 */
		Map<String, Vector<Hashtable<Integer, String>>> result  = ProdInfoParser.changeProdInfoDataToReadableForm(prodInfo, prodInfoLen, data);


		// send map to ProductsList data holder
		Bpower2Logs.Companion.i(TAG, "dataReady "+ result.size());
		ProductsList.getInstance().setScreenFormValues(result);

		// check if the order has inactive products
		boolean isThereInactiveProduct = false;
		// A product is inactive when getProductIdToIndex has no entry for it; one inactive product
		// is enough to ask the question.
		for (String productId : ProductsList.getInstance().getProductsListValues().keySet()) {
			String index = ProductsList.getInstance().getProductIdToIndex().get(
					String.valueOf(productId));
			// if getProductIdToIndex() return null for a given product, it
			// means that
			// the product is not active anymore
			if (index == null) {
				isThereInactiveProduct = true;

				break;
			}
		}

		if (isThereInactiveProduct) {

			DialogFactory.getYesNoAlertDialog(parentActivity,
					getString(R.string.inactive_products_were_deleted_question),
					SAVE_ORDER_WITH_INACTIVE_PROD_DIALOG_ID,
					OrderPreviousFragment.this).show();

		} else {

			// With nothing to remove, the order is updated without recounting its value or
			// rewriting prodinfo.
			updateOrder(false);
		}

	}

	/**
	 * Marks longClickedItem's order with ZSP_FLAGA1 = 3 through FormSaveTask. With fromList true
	 * it first removes inactive products from ProductsList through the iterator, which avoids a
	 * concurrent modification, and recounts the order value. It then asks the task to save from
	 * the list, update the prodinfo and count the gross value, which leads to newRowSaved.
	 */
	public void updateOrder(boolean fromList) {

		if (fromList) {
			Iterator<String> prodIndexListIterator = ProductsList.getInstance()
					.getProductsListValues().keySet().iterator();
			// cleans the listValues from productId that were deleted
			while (prodIndexListIterator.hasNext()) {
				String productId = prodIndexListIterator.next();
				String index = ProductsList.getInstance()
						.getProductIdToIndex().get(String.valueOf(productId));
				// if getProductIdToIndex() return null for a given product, it
				// means that
				// the product is not active anymore
				if (index == null) {
					prodIndexListIterator.remove();
				}
			}

			/**
			 * Counting order value
			 */

			ProductsList.getInstance().countOrderValue();

		}

		Vector<SimpleFormItem> data =  new Vector<SimpleFormItem>();

		SimpleFormItem formItem = new SimpleFormItem();
		formItem.setTableName(ORDER_TABLE_NAME);
		formItem.setFieldName("ZSP_FLAGA1");
		formItem.setValue("3");

		data.add(formItem);

		// The row is found by ZSP_ID equal to the long-pressed item's document id.
		FormSaveTask formSaveTask = new FormSaveTask(OrderPreviousFragment.this, 0, longClickedItem.getDocumentId(), ORDER_TABLE_NAME, "ZSP_ID");
		formSaveTask.setActivity(parentActivity);

		if(fromList){
			formSaveTask.setSaveOrderFromList(true);
			formSaveTask.setUpdateProdinfo(true);
			formSaveTask.setCountBrutto(true);
		}

		formSaveTask.execute(data);
	}

	/**
	 * Answer to the inactive-product question. Yes saves without those products; any other button
	 * leaves the order unchanged and closes the progress dialog shown for the submit.
	 */
	public void dialogButtonPressed(int dialogId, int buttonId) {
		if (dialogId == SAVE_ORDER_WITH_INACTIVE_PROD_DIALOG_ID) {
			if (buttonId == DialogInterface.BUTTON_POSITIVE) {
				// save without inactive products and update prodinfo
				updateOrder(true);

			} else {
				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * StoreDocumentStatusTask callback; the outcome is not used, and the list is not reloaded
	 * here.
	 */
	@Override
	public void updateStatusReady(boolean isSuccess, int statusId) {
		
	}

	/**
	 * A new task is needed for each reload, because an AsyncTask instance can be executed only
	 * once.
	 */
	protected void reloadList(){
		new DateLoadTask().execute();
	}

}
