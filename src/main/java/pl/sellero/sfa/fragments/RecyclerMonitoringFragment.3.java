package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.OrderScreenSaver;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.exception.BlueSharkAppError;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.OrderScreen;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.visit.VisitContainerTable;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;
import pl.sellero.sfa.utils.vispera.SharkBroadcastReceiver;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener,
		View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
		AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

	private static final String TAG = RecyclerMonitoringFragment.class.getSimpleName();
	
	/**
	 * Static, so one change flag is shared by all instances and survives closing the fragment.
	 */
	public static boolean dataHasChanged = false;
	private String longClickedProductId = "";
	
	private int visitId;
	private int formId;
	private int screenMode;
	private int customerId;
	private boolean notEditable = false;
	private Button okFilterDialogButton;
	private Hashtable<String, Boolean> selectedProducts;
	private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
	private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;
	Activity mActivity = null;
	private Dialog filterDialog;
	private ProgressDialog progressDialog;
	private Vector<String> shelvesForThisForm;
	List<ProductsShelf> orderShelves;
	Vector<String[]> products;
	private String supplierId = null;
	private boolean isGlobalStoreDoc = false;
	private Map<String, List<ShelfAvailabilityItem>> shelfAvailabilityMap;
	private PerformanceTrace closeTrace;
	private Vector<SimpleFormItem> formItems;

	private SharkBroadcastReceiver sharkBroadcastReceiver;

	private void checkSuccessReceivingBlueSharkOfflineData() {
		BlueSharkOfflineVisitData blueSharkOfflineVisitData = BlueSharkOfflineVisitData.getInstance();
		BlueSharkAppError blueSharkAppError = BlueSharkAppError.getInstance();

		// After a deep-link error the shared service data is emptied and offline reading is
		// switched off, so no stale state remains for the next attempt.
		if (blueSharkAppError.isDeepLinkError()) { //Blue Shark App Error occurred
			SharkBlueRunningServiceSharedData.getInstance().setEmpty();
			blueSharkOfflineVisitData.setReadBlueSharkDataOffline(false);
		}
	}

	private void showWaitingForBlueSharkResponseAlertDialog(BlueSharkOfflineVisitData blueSharkOfflineVisitData) {
		ProgressBar progressBar = new ProgressBar(this.getContext());
		progressBar.setIndeterminate(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(50,75, 50, 0);
		progressBar.setLayoutParams(params);
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.addView(progressBar);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		// The dialog cannot be cancelled by back or an outside tap. Only its button clears the
		// shared data and the read flag, which also stops the polling timer.
		builder.setMessage(getString(R.string.waiting_for_receive_data_from_vispera))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_cancel_label),
						(dialog, id) -> {
							SharkBlueRunningServiceSharedData.getInstance().setEmpty();
							blueSharkOfflineVisitData.setReadBlueSharkDataOffline(false);
							saveBlueSharkCommunicationLog(blueSharkOfflineVisitData,"Interrupt by waitingForBlueSharkResponseAlertDialog");
							dialog.cancel();
						})
				.setView(linearLayout);
		AlertDialog waitingForBlueSharkResponseAlertDialog = builder.create();
		waitingForBlueSharkResponseAlertDialog.show();
		blueSharkOfflineVisitData.setWaitingForBlueSharkResponseAlertDialog(waitingForBlueSharkResponseAlertDialog);
		startBlueSharkResponseDataListener(blueSharkOfflineVisitData,waitingForBlueSharkResponseAlertDialog);
	}
	private void startBlueSharkResponseDataListener(BlueSharkOfflineVisitData blueSharkOfflineVisitData,
													AlertDialog waitingForBlueSharkResponseAlertDialog) {
		Timer timer = new Timer();
		// Polls every 1000 ms after a 1000 ms delay. TimerTask runs off the main thread, so the
		// check is posted to the main looper because it touches dialogs. The timer is cancelled
		// only when the read flag is cleared or when data arrived without a product list.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Handler mainThread = new Handler(Looper.getMainLooper());
				mainThread.post(() -> {
					if (!blueSharkOfflineVisitData.isReadBlueSharkDataOffline()) {
						timer.cancel();
					} else if (showNotAvailableProductsAlertDialog(blueSharkOfflineVisitData)) {
						timer.cancel();
						waitingForBlueSharkResponseAlertDialog.dismiss();
						blueSharkOfflineVisitData.setReadBlueSharkDataOffline(false);

						// A null responseId becomes "" before it is placed into the message.
						// replaceFirst treats the replacement text specially, so a '$' or '\' in
						// it does not come out as written.
						String necessaryProductsInfoFromBlueShark = (blueSharkOfflineVisitData.responseId != null) ? blueSharkOfflineVisitData.responseId : "";
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(getString(R.string.not_available_blues_shark_offline_data).replaceFirst("VALUE_KEY", necessaryProductsInfoFromBlueShark))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.button_ok_label),
										(dialog, id) -> {
											SharkBlueRunningServiceSharedData.getInstance().setEmpty();
											saveBlueSharkCommunicationLog(blueSharkOfflineVisitData,"Not available Blues Shark products");
											dialog.cancel();
										});
						builder.show();
					}
				});
			}
		}, 1000, 1000);
	}

	private void saveBlueSharkCommunicationLog(BlueSharkOfflineVisitData blueSharkOfflineVisitData, String reason) {
		VisitContainerTable.VisperaCommunicationLog visperaCommunicationLog = VisitContainerTable.VisperaCommunicationLog.builder()
				.communicationInterruptReason(1L)
				.errorMsg(reason)
				.visitId(Long.valueOf(blueSharkOfflineVisitData.visitId))
				.communicationStart(blueSharkOfflineVisitData.getStartCommunicationTime())
				.communicationEnd(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()))
				.connectionState(3L)
				.build();
		visperaCommunicationLog.persist(getContext(), SFARuntime.getInstance().getSfaDb());
	}

	private boolean showNotAvailableProductsAlertDialog(BlueSharkOfflineVisitData blueSharkOfflineVisitData) {
		return blueSharkOfflineVisitData.isSuccessReceivingBlueSharkDataOffline()
				&& !blueSharkOfflineVisitData.isProductListAvailable();
	}

	private boolean isDifferentClientOrVisit(SharkBlueRunningServiceSharedData sharkBlueRunningServiceSharedData) {
		return !sharkBlueRunningServiceSharedData.getCustomerId().equalsIgnoreCase(String.valueOf(customerId))
				|| !sharkBlueRunningServiceSharedData.getVisitId().equalsIgnoreCase(String.valueOf(visitId));
	}

	@Override
	public void showProgress() {
		// Any current progress dialog is dismissed first, so repeated calls keep only one open.
		dismissProgress();
		this.progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.message_please_wait), true);
	}
	
	private void filterPackageProducts() {
		// A registry value of 0, the default, leaves products unfiltered.
		int mode = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_product_to_supplier_mode", 0);
		if (mode == 1 || mode == 2) {
			// Only the assignment depends on the instanceof test. Another activity keeps the
			// previous supplierId.
			if (mActivity instanceof OrderScreen)
			supplierId = ((OrderScreen) mActivity).getSupplierId();
			if (supplierId != null && products.size() > 0) {
				// Filtering works on a copy, and products is replaced only once all ids have been
				// checked.
				Vector<String[]> tempProducts = new Vector<String[]>(products);

				StringBuilder statement = new StringBuilder();
				for (String[] product : tempProducts) {
					statement.append(product[0]);
					statement.append(", ");
				}

				String query = "select TO3_ID from TOWAR3 join TOW3_KLIENT on T3K_ID_TOW3 = TO3_ID where T3K_ID_KLIENT = ?  and TO3_ID in("
						+ statement.substring(0, statement.length() - 2) + ")";

				Set<String> productIdSet = new HashSet<String>();

				Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
						.rawQuery(query, new String[] { supplierId });
				while (cursor.moveToNext())
					productIdSet.add(cursor.getString(0));
				cursor.close();

				// Mode 2 also keeps products that are linked to no client at all. Mode 1 keeps
				// only products linked to supplierId.
				if (mode == 2) {
					query = "select t.TO3_ID from TOWAR3 t where t.TO3_ID NOT IN (select TO3_ID from TOWAR3 join TOW3_KLIENT on T3K_ID_TOW3 = TO3_ID) and TO3_ID in("
							+ statement.substring(0, statement.length() - 2) + ")";

					cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
					while (cursor.moveToNext())
						productIdSet.add(cursor.getString(0));
					cursor.close();
				}

				for (Iterator<String[]> iterator = tempProducts.iterator(); iterator.hasNext();) {
					String[] product = iterator.next();
					Integer.parseInt(product[0]);

					if (!productIdSet.contains(product[0]))
						iterator.remove();
				}

				products = tempProducts;
			} else {
				Bpower2Logs.Companion.e(TAG, "no package data loaded supplier id is null");
			}
		}
	}

	private void prepareOrderListings() {
		Date now = Calendar.getInstance().getTime();

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// The format-and-parse round trip cuts the time to midnight. A shelf is then taken
			// when its begin date is not after today and its end date is not before it, both
			// inclusive.
			now = format.parse(format.format(now));
		} catch (ParseException e) {
			Bpower2Logs.Companion.e(TAG, e.getMessage());
		}

		Set<String> userGroups = VisitFormListFragment.getOrderShelvesTypes();
		orderShelves = new ArrayList<>();
		for (int i = 0; i < ProductsList.getInstance().getAllShelves().size(); i++) {

			ProductsShelf shelf = ProductsList.getInstance().getAllShelves().get(i);

			if (!now.before(shelf.getBeginDate()) && !now.after(shelf.getEndDate())
					&& userGroups.contains(shelf.getSloType())
					&& GroupMembershipUtils.checkAllowedCustomers("" +
							customerId, shelf.getEnumKli(), shelf.getZbKli())
					&& GroupMembershipUtils.checkAllowedRep(shelf.getEnumRep(), shelf.getZbRep()))
				orderShelves.add(shelf);
		}
	}

	private void prepareListingMap() {
		shelfAvailabilityMap = new HashMap<>();

		// Shelves are rebuilt here only for a non-editable form. Otherwise shelvesForThisForm must
		// already be filled, because it is iterated right away.
		if (notEditable)
			prepareShelvesForThisForm();
		for (String shelf : shelvesForThisForm) {

			for (String product : ProductsList.getInstance().getShelfById(shelf).getShelfProductsList()) {

				// A product on several shelves gets one ShelfAvailabilityItem per shelf, each
				// starting as false.
				if (shelfAvailabilityMap.get(product) == null)
					shelfAvailabilityMap.put(product, new ArrayList<>());
				shelfAvailabilityMap.get(product).add(new ShelfAvailabilityItem(shelf, false));
			}

		}
	}

	private void prepareShelvesForThisForm() {
		shelvesForThisForm = new Vector<String>();
		Vector<ProductsShelf> allShelves = ProductsList.getInstance().getAllShelves();
		if (allShelves.size() > 0) {
			for (int i = 0; i < allShelves.size(); i++) {
				ProductsShelf shelf = allShelves.get(i);
				if (GroupMembershipUtils.checkAllowedCustomers("" +
						customerId, shelf.getEnumKli(), shelf.getZbKli()) &&
					GroupMembershipUtils.checkAllowedRep(shelf.getEnumRep(), shelf.getZbRep()))
					shelvesForThisForm.add(shelf.getId());
			}
		}

		// This narrows the shelves allowed for this customer and representative down to those that
		// getShelvesByFormId returns for formId.
		shelvesForThisForm = ProductsList.getInstance().getShelvesByFormId(String.valueOf(formId), shelvesForThisForm);

		if (shelvesForThisForm.size() > 0) {
			for (ProductsShelf shelf : allShelves) {
				if (shelvesForThisForm.contains(shelf.getId())
						&& (shelf.getAllowedForms() == null || shelf.getAllowedForms().size() == 0))
					shelvesForThisForm.add(shelf.getId());
			}
		}

		ProductsList.getInstance().setDelimitShelvesToIds(shelvesForThisForm, false);
	}

	@Override
	public void onResume() {
        super.onResume();

		checkFetchVisperaAppReport();
		// In mode 4 the order value is recomputed on every resume, so changes made on other
		// screens are shown.
		if (screenMode == 4) {
			countCurrentOrderValue();
			updateOrderValues(null);
		}
		refreshVisibilityOfMenuItem();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v == okFilterDialogButton) {
			filterList();
			filterDialog.dismiss();
		}
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		String url = "";
		longClickedProductId = (String) v.getTag(R.string.tag_product_id);
		try {
			// Any failure while looking up the product leaves url empty, so no context menu is
			// inflated. Element 7 of a product row holds the page address.
			int productIndex = Integer.parseInt((String) ProductsList.getInstance().getProductIdToIndex().get(longClickedProductId));
			url = ((String[]) ProductsList.getInstance().getProductsToShow().get(productIndex))[7];
		} catch (Exception e) {}
		Bpower2Logs.Companion.i(TAG, "onCreateContextMenu: " + url);
		if (url != null && !url.equals("")) {
			MenuInflater inflater = mActivity.getMenuInflater();
			inflater.inflate(R.menu.product_card_context_menu, menu);	
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.productCardMenu:
				String url = "";
				try {
					int productIndex = Integer.parseInt((String) ProductsList.getInstance().getProductIdToIndex().get(longClickedProductId));
					url = ((String[]) ProductsList.getInstance().getProductsToShow().get(productIndex))[7];
				} catch (Exception e) {}
				showProductOnlinePage(url);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}	
	
    /* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		String productId = (String)button.getTag(R.string.tag_product_id);
		// Only checked products are stored. Unchecking removes the id instead of storing false, so
		// presence alone means selected.
		if (isChecked) {
			selectedProducts.put(productId, isChecked);
		} else {
			selectedProducts.remove(productId);
		}
	}

	public void calculateDataHasChanged() {
		Enumeration<Vector<SimpleFormItem>> items = monitoringFormItems.elements();
		Vector<SimpleFormItem> lineItems = null;
		// The flag is only ever set here, never cleared. Being static, it is shared by every
		// instance and stops the scan once it is true.
		while (items.hasMoreElements() && !dataHasChanged) {
			lineItems = items.nextElement();
			for (int i = 0; i < lineItems.size(); i++) {
				// Field number 3 is left out here, just as in the mandatory checks.
				if (lineItems.get(i).getFieldNum() != 3 && lineItems.get(i).isValueChanged()) {
					dataHasChanged = true;
					break;
				}
			}
		}
	}

	// Returns the index of the first product with an empty mandatory field, or -1 if all are filled.
	public int checkMandatoryDocFields() {
		boolean fillingOk = true;
		int fieldNum = 0;
		int productIndex = 0;
		if (formItems != null) {
			List<SimpleFormItem> requiredFields = new ArrayList<SimpleFormItem>();
			for (SimpleFormItem item : formItems) {
				if (item.isMandatory() && item.getFieldNum() != 3) {
					requiredFields.add(item);
				}
			}

			if (visibleScreenFormValues != null) {
				Hashtable<Integer, String> values = null;
				SimpleFormItem field;
				String[] product = null;

				for (productIndex = 0; productIndex < products.size() && fillingOk; productIndex++) {
					product = products.get(productIndex);

					// For barcode or card-code stock outside a global store doc, only the first
					// value row of the product is read, and the product must have an entry in
					// visibleScreenFormValues.
					values = (isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc) ? visibleScreenFormValues.get(product[0])
							.get(0) : getProductData(product[0]);

					if (values != null) {
						for (int j = 0; j < requiredFields.size() && fillingOk; j++) {
							field = requiredFields.get(j);
							fieldNum = field.getFieldNum();

							// A required value passes only if it is non-null and non-empty. For a
							// field with slo values it must also differ from "0", so a selection
							// left at "0" counts as missing.
							if (values.get(fieldNum) != null && values.get(fieldNum).length() != 0
									&& !(field.getSloValues() != null && values.get(fieldNum).equals("0"))) {
								continue;
							}
							fillingOk = false;
						}
					}
				}
			}
		}
		// The loop increments productIndex once more after the row that cleared fillingOk, so one
		// is taken off. For example, a gap in product 2 ends the loop with productIndex 3, and 2
		// is returned.
		return fillingOk ? -1 : productIndex - 1;
	}

	// Returns the index of the first product whose monitoring row is incomplete, or -1 if none is.
	public int checkMandatoryMonitoingFields() {
		boolean checkingResult = true;
		int productIndex = 0;
		int mandatoryMode = SysRegistryUtils.getInstance().getRegistryValue("form_monitoring_item_mandatory_mode_uin"
				+ formId, 0);
		if (mandatoryMode == 0) {
			List<SimpleFormItem> requiredFields = new ArrayList<SimpleFormItem>();

			for (SimpleFormItem item : formItems) {
				if (item.isMandatory() && item.getFieldNum() != 3) {
					requiredFields.add(item);
				}
			}

			if (requiredFields.size() > 0) {
				String[] product = null;
				for (productIndex = 0; productIndex < products.size() && checkingResult; productIndex++) {
					product = products.get(productIndex);

					// In this mode a product with no entered values counts as incomplete.
					if (visibleScreenFormValues.get(product[0]) != null) {
						for (Hashtable<Integer, String> values : visibleScreenFormValues.get(product[0])) {
							for (int j = 0; j < requiredFields.size(); j++) {
								SimpleFormItem field = requiredFields.get(j);

								if (values.get(field.getFieldNum()) != null && values.get(field.getFieldNum()).length() != 0
										&& !(field.getSloValues() != null && values.get(field.getFieldNum()).equals("0"))) {
									continue;
								}
								checkingResult = false;
								// This only leaves the field loop. The remaining value rows are
								// still visited, but checkingResult stays false.
								break;
							}
						}
					} else {
						if (mandatoryMode == 0) {
							checkingResult = false;
						}
					}
				}
			}
		} else {
			// A row is wrong when some field is filled while a mandatory one is still empty.
			boolean mandatoryMissing = false;
			boolean optionalFilled = false;
			// The loop stops after the first row that has a filled field and an empty mandatory
			// one. Both flags are reset for each row, so only the last row examined decides the
			// result below.
			for (productIndex = 0; productIndex < products.size() && (!optionalFilled || !mandatoryMissing); productIndex++) {
				String[] product = products.get(productIndex);
				if (visibleScreenFormValues.get(product[0]) != null) {

					Hashtable<Integer, String> values = visibleScreenFormValues.get(product[0]).get(0);
					SimpleFormItem firstEmptyField = null;
					mandatoryMissing = false;

					optionalFilled = false;

					for (SimpleFormItem item : formItems) {
						if (item.getFieldNum() != 3) {
							String itemValue = values.get(item.getFieldNum());

							// In this mode a field counts as filled when it is non-empty, or, for
							// a field with slo values, when it is not "0".
							if (itemValue != null && ((item.getSloValues() == null && itemValue.length() > 0)
									|| (!itemValue.equals("0") && item.getSloValues() != null))) {

								optionalFilled = true;
								continue;
							}
							if (item.isMandatory()) {
								if (firstEmptyField == null) {
									mandatoryMissing = true;
									firstEmptyField = item;
								} else {
									mandatoryMissing = true;
								}
							}
						}
					}

				} else {
					// A product with no values resets both flags, so the state of an earlier row
					// cannot carry into the final check.
					mandatoryMissing = false;
					optionalFilled = false;
				}
			}

			if (optionalFilled && mandatoryMissing) {
				checkingResult = false;
			}
		}
		// As in checkMandatoryDocFields, the loop steps one past the failing product, so one is
		// subtracted. A failure on product 0 leaves productIndex at 1 and returns 0.
		return checkingResult ? -1 : productIndex - 1;
	}

	public int checkMandatoryFields() {

		int fieldNum = -1;
		// Screen modes 0 and 5 use the monitoring check. Every other mode uses the document check.
		// Both return -1 when nothing is missing.
		if (screenMode == 0 || screenMode == 5) {
			fieldNum = checkMandatoryMonitoingFields();
		} else {
			fieldNum = checkMandatoryDocFields();
		}

		return fieldNum;
	}

	public void showMandatoryField(int fieldNum) {
		
		scrollToPostion(fieldNum);
		// The label ends up as the last mandatory field found empty, since each match overwrites
		// it. With no product data, it is the last mandatory field.
		Hashtable<Integer, String> values = getProductData(products.get(fieldNum)[0]);

        String fieldsLabel = "";
		if (values != null) {
			for (SimpleFormItem item : formItems) {
				if (item.isMandatory() && item.getFieldNum() != 3
					&& (values.get(item.getFieldNum()) == null ||
						values.get(item.getFieldNum()).length() == 0 ||
						(item.getSloValues() != null) && values.get(item.getFieldNum()).equals("0")))
						fieldsLabel = item.getPlainLabel();
			}
		} else {
			for (SimpleFormItem item : formItems) {
				if (item.isMandatory() && item.getFieldNum() != 3) {
					fieldsLabel = item.getPlainLabel();
				}
			}
		}


		Map<String, Object> bundle = new HashMap<>();
		bundle.put("PMT_NUM1", this.formId);

		PerformanceTrace trace =
			SfaPerformanceMonitor.getInstance().getTrace(Traces.QUESTION_DIALOG, bundle, false);
		AlertDialog dialog = DialogFactory.getAlertDialogTraceabale(mActivity,
				getString(R.string.message_mandatory_field_empty).replace("[FIELD]", fieldsLabel), trace);
		dialog.show();
		// The trace starts only after the dialog is shown.
		trace.start();
	}

	@Override
	public void startClosing() {
		Map<String, Object> bundle = new HashMap<>();
		bundle.put("PMT_NUM1", this.formId);
		// closeTrace is finished with false in onDestroy if the fragment is destroyed while it is
		// still set.
		this.closeTrace = getTrace(Traces.VISIT_FORM_CLOSE_UIN, bundle, true);
		this.closeTrace.start();
		calculateDataHasChanged();
		if (dataHasChanged) {
			showSaveQuestionDialog();
		} else {
			closeWithoutSave();
		}
	}


	@Override
	public void onDestroy() {
		try {
			// Unregistering a receiver that was never registered throws, so the error is only
			// logged and destruction goes on.
			getContext().unregisterReceiver(sharkBroadcastReceiver);
		} catch (Exception e) {
			Bpower2Logs.Companion.e(TAG, e.getMessage());
		}

		if (this.closeTrace != null) {
			this.closeTrace.finish(false);
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does nothing in modes 0 and 5 and returns false. Modes 1, 4, 6 and 7 go to the
			// order handling below. Every other mode closes without saving and consumes the key.
			if (screenMode != 0 && screenMode != 5) {
				if (screenMode != 4 && screenMode != 6 && screenMode != 1 && screenMode != 7) {
					closeWithoutSave();
					return true;
				}
				try {
					// Any exception here is swallowed, and the key is still reported as not
					// handled.
					if (screenMode == 4 && OrderScreenSaver.getInstance().getConditionsActivity().doNotSaveByBackButton)
						OrderScreenSaver.getInstance().getParentActivity().showFinishEditQuestion();
					else
						mActivity.onBackPressed();
				} catch (Exception e) {}
			}
			return false;
		} else {
			return mActivity.onKeyDown(keyCode, event);
		}
	}
}
