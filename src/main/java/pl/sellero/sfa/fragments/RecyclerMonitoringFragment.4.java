package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.Planogram;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ReportDataSingleton;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.FormLauncher;
import pl.sellero.sfa.functions.exception.BlueSharkAppError;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.SimpleInputDialog;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.visit.VisitContainerTable;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;

import timber.log.Timber;

/**
 * Monitoring screen for one form of a visit. It implements several listener interfaces so its
 * dialogs, form items, tasks and list controls can all call back into it.
 */
public class RecyclerMonitoringFragment extends BaseSupportFragment
		implements SimpleFormBuilderTaskListener, View.OnClickListener,
		VisitFormDataTaskListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
		SimpleFormItem.SimpleFormItemListener, DialogFactoryListener, AuditMonitoringScreen.MonitoringIterface,
		NewFormDataTask.FormDataTaskListener {
	private int visitId;
	private int customerId;
	private int formId;
	private boolean showOnlyNotEmpty = false;
	private Dialog filterDialog;
	private Dialog searchDialog;
	private Dialog listingDialog;
	private int screenMode;

	private Vector<SimpleFormItem> formItems;
	private LinearLayout headerLayout;
	private View l1Layout;
	private Hashtable<String, Boolean> selectedProducts;

	private int deleteMainMode;
	Vector<String[]> products;
	private MainRecyclerAdapter mainRecyclerAdapter;
	private FixedColumnAdapter fixedColumnAdapter;
	private boolean searchAndAddSubMode = false;
	private ArrayList<Planogram> planograms;
	private boolean showPriceNetto = false;
	private boolean notEditable = false;
	private boolean showSummaryClick = false;
	private boolean isUomChangeAvailable = false;
	private String signaturePath = null;
	private boolean isGlobalStoreDoc = false;

	private Uri scanCardCodePhotoUri; // Copy of full size image.

	Activity mActivity = null;
	private MenuItem loadSummaryVisperaMenuItem;
	private boolean wasEdited = false;
	private boolean relatedFormWasEdited = false;
	private int visperaMode = 1;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Timber.i("onCreateOptionsMenu");
		inflater.inflate(R.menu.visit_monitoring_options, menu);
		// With no form items loaded, the voucher, summary and card-code entries keep the
		// visibility they were inflated with.
		if (formItems != null) {
			boolean showScanVoucher = false, showSummary = false, showCardCode = false;
			for (SimpleFormItem item : formItems) {
				// Every item must have a non-null field comment, since equalsIgnoreCase is called
				// on it. An editable form with a BARCODE field offers scanning and manual serial
				// input; a read-only one offers the summary instead.
				if (item.getFieldNumComment().equalsIgnoreCase("BARCODE")) {
					if (!notEditable)
						showScanVoucher = true;
					else
						showSummary = true;
				}
				if (item.getFieldNumComment().equalsIgnoreCase("CARDNUMBER")) {
					if (!notEditable)
						showCardCode = true;
				}
			}
			menu.findItem(R.id.scan_voucher).setVisible(showScanVoucher);
			menu.findItem(R.id.input_voucher_serial_numbe).setVisible(showScanVoucher);
			menu.findItem(R.id.show_summary).setVisible(showSummary);
			menu.findItem(R.id.scan_card_code).setVisible(showCardCode);
		}
		// -1 means no report is registered for this form, so the summary entry is left as
		// inflated. Otherwise it is shown only while the form is editable.
		if (SysRegistryUtils.getInstance().getRegistryValue(
				"form_report_uin" + formId + "_uirid", -1) != -1) {
			menu.findItem(R.id.show_summary_vispera).setVisible((!notEditable));
		}
		// visperaMode is only set here, so it follows the registry only after the menu has been
		// built at least once. Any value other than 2 counts as mode 1.
		if (SysRegistryUtils.getInstance().getRegistryValue(
				"interface_vispera_api_mode", 1) == 2) {
			visperaMode = 2;
			Timber.i("VISPERA MODE %s", visperaMode);

			if ((SysRegistryUtils.getInstance().getRegistryValue(
					"interface_vispera_api_enabled", 0) == 1)&&
					(SysRegistryUtils.getInstance().getRegistryValue(
							"interface_vispera_api_available_uin" + formId, 0) == 1)) {
				menu.findItem(R.id.launch_vispera_app).setVisible(isLaunchVisperaAppVisible());
				menu.findItem(R.id.launch_vispera_app_offline).setVisible(isLaunchVisperaAppOfflineVisible());

				setVisibilityOfFetchVisperaButton(menu);
			}
		} else {
			visperaMode = 1;
			Timber.i("VISPERA MODE %s", visperaMode);

			if (SysRegistryUtils.getInstance().getRegistryValue(
							"interface_vispera_api_enabled", 0) == 1
					&&
							(SysRegistryUtils.getInstance().getRegistryValue(
									"interface_vispera_api_available_uin" + formId, 0) == 1)) {
				List<VisitContainerTable.VisperaSharkBlueProductPrice> productPrices
						= new VisitContainerTable.VisperaSharkBlueProductPrice()
						.loadAllByVisitId(SFARuntime.getInstance().getSfaDb(), visitId);
				Timber.i("Show launch: %s", (productPrices.size() <= 0) || (!wasEdited && !relatedFormWasEdited));
				Timber.i("Show productPrices: %s", productPrices.size() > 0);
				Timber.i("Show wasEdited: %s", wasEdited);
				Timber.i("Show relatedFormWasEdited: %s", relatedFormWasEdited);

				menu.findItem(R.id.launch_vispera_app).setVisible(isLaunchVisperaAppVisible());
				menu.findItem(R.id.launch_vispera_app_offline).setVisible(isLaunchVisperaAppOfflineVisible());

				setVisibilityOfFetchVisperaButton(menu);
			}
		}

		if (isUomChangeAvailable) {
			menu.findItem(R.id.change_uom).setVisible(true);
		}

		if (signaturePath != null) {
			menu.findItem(R.id.show_form_signature).setVisible(true);
		}

		menu.findItem(R.id.vispera_insert_data).setVisible(isInsertDataFromBlueSharkAvailable());
		// The reference is kept so this entry can be reached outside menu creation.
		loadSummaryVisperaMenuItem = menu.findItem(R.id.show_load_summary_vispera);
		loadSummaryVisperaMenuItem.setVisible(ReportDataSingleton.getInstance().isPossibleToLoadedReportScreen(visitId, formId));
	}

	/**
	 * Shown only when the online option is enabled (default on) and the form is editable. It also
	 * needs one of these: access mode 2, a stored offline read for this visit, or the offline
	 * option switched off.
	 */
	private boolean isLaunchVisperaAppVisible() {
		boolean visibleOnline = false;
		boolean visibleOfflineOnly = false;

		visibleOnline = SysRegistryUtils.getInstance().getRegistryValue(
				"interface_vispera_api_menu_option_online_visible", 1) == 1;
		visibleOfflineOnly = SysRegistryUtils.getInstance().getRegistryValue(
				"interface_vispera_api_menu_option_online_access_mode", 1) == 2;

		return (visibleOnline &&
				(visibleOfflineOnly || visibleLaunchBlueSharkOnline()))
				&& !notEditable;
	}

	private boolean isLaunchVisperaAppOfflineVisible() {
		boolean visible = false;
		visible = SysRegistryUtils.getInstance().getRegistryValue(
				"interface_vispera_api_menu_option_offline_visible", 0) == 1;

		return (visible && !notEditable);
	}

	/**
	 * Only the newest type-106 container row for the visit counts. A missing row, or a WKT_NUM4
	 * other than the ONLINE or OFFLINE codes, yields NONE.
	 */
	private VisitContainerTable.BlueSharkReadDataType getBlueSharkTypeOfReadData() {
		int readDataType = VisitContainerTable.BlueSharkReadDataType.NONE.getType();

		Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
				.rawQuery("SELECT WKT_NUM4 FROM WIZYTA_KONTENER WHERE WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ? ORDER BY WKT_TIMESTAMP DESC",
						new String[] {String.valueOf(visitId), "106"});

		if (c.moveToFirst()) {
			readDataType = c.getInt(c
					.getColumnIndex("WKT_NUM4"));
			c.close();
			if (readDataType == VisitContainerTable.BlueSharkReadDataType.ONLINE.getType())
				return VisitContainerTable.BlueSharkReadDataType.ONLINE;
			else if (readDataType == VisitContainerTable.BlueSharkReadDataType.OFFLINE.getType())
				return VisitContainerTable.BlueSharkReadDataType.OFFLINE;
		}
		c.close();
		return VisitContainerTable.BlueSharkReadDataType.NONE;
	}

	/**
	 * A type-106 row with WKT_NUM4 = 2 marks an offline read for this visit. With the offline
	 * option off (default 0), the launch stays available even without such a row.
	 */
	private boolean visibleLaunchBlueSharkOnline() {
		Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
				.rawQuery("SELECT WKT_ID_OBIEKT1 FROM WIZYTA_KONTENER WHERE WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ? AND WKT_NUM4 = ?",
						new String[] {String.valueOf(visitId), "106", "2"});
		boolean visible = c.moveToFirst() ||
				(SysRegistryUtils.getInstance().getRegistryValue(
						"interface_vispera_api_menu_option_offline_visible", 0) == 0);
		if (visible && !notEditable)
			visible = true;
		else
			visible = false;
		c.close();

		return visible;
	}

	/**
	 * Online fetch needs a type-106 row with WKT_NUM4 = 1 and offline fetch one with 2; without
	 * the row the entry is hidden. Both cursors are closed only after both checks.
	 */
	private void setVisibilityOfFetchVisperaButton(Menu menu) {
		Timber.i("setVisibilityOfFetchVisperaButton");

		if ((SysRegistryUtils.getInstance().getRegistryValue(
				"interface_vispera_api_enabled", 0) == 1) &&
				(SysRegistryUtils.getInstance().getRegistryValue(
						"interface_vispera_api_available_uin" + formId, 0) == 1)) {

			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("SELECT WKT_ID_OBIEKT1 FROM WIZYTA_KONTENER WHERE WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ? AND WKT_NUM4 = ?",
							new String[] {
									String.valueOf(visitId),
									"106",
									"1"
							});

			Cursor c2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("SELECT WKT_ID_OBIEKT1 FROM WIZYTA_KONTENER WHERE WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ? AND WKT_NUM4 = ?",
							new String[] {
									String.valueOf(visitId),
									"106",
									"2"
								});

			if (c.moveToFirst()) {
				menu.findItem(R.id.fetch_vispera_app_report).setVisible(
						isFetchVisperaAppVisible());
			} else {
				menu.findItem(R.id.fetch_vispera_app_report).setVisible(
						false);
			}

			if (c2.moveToFirst()) {
				menu.findItem(R.id.fetch_vispera_app_report_offline).setVisible(
						isFetchVisperaAppOfflineVisible());
			} else {
				menu.findItem(R.id.fetch_vispera_app_report_offline).setVisible(
						false);
			}

			c.close();
			c2.close();

		}
	}

	/**
	 * Online fetch also needs the newest read to be ONLINE, and the offline-read flag must not be
	 * set.
	 */
	private boolean isFetchVisperaAppVisible() {
		return (isLaunchVisperaAppVisible() &&
				(getBlueSharkTypeOfReadData() == VisitContainerTable.BlueSharkReadDataType.ONLINE) &&
				(!BlueSharkOfflineVisitData.getInstance().isReadBlueSharkDataOffline()));
	}

	/**
	 * Offline fetch needs a successful offline receive and a newest read of OFFLINE.
	 */
	private boolean isFetchVisperaAppOfflineVisible() {
		return (isLaunchVisperaAppOfflineVisible() &&
				BlueSharkOfflineVisitData.getInstance().isSuccessReceivingBlueSharkDataOffline() &&
				(getBlueSharkTypeOfReadData() == VisitContainerTable.BlueSharkReadDataType.OFFLINE));
	}

	/**
	 * The placeholder SFA_ID_KEY in the message is replaced by the customer id. Destroying the
	 * error afterwards means it is reported once, and the menu is rebuilt to reflect the cleared
	 * state.
	 */
	private void checkFetchVisperaAppReport() {
		if (BlueSharkAppError.getInstance().isDeepLinkError()) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
			dlgAlert.setMessage(getContext().
							getString(R.string.sfa_id_not_found_in_bs_message).
							replace("SFA_ID_KEY", String.valueOf(customerId))).
					setPositiveButton(getContext().getString(R.string.button_ok_label),
							(dialog, which)-> {
								dialog.cancel();
							});
			dlgAlert.show();
			BlueSharkAppError.destroy();
			getLifecycleActivity().invalidateOptionsMenu();
		}
	}

	final void showVoucherInputDialog() {
		SimpleInputDialog simpleInputDialog = new SimpleInputDialog(
				mActivity,
				getString(R.string.input_voucher_serial_numbe_label),
				(voucherSerialNumber) -> {
					// Five slots are filled by the barcode parser. A non-zero result code means
					// the serial was not accepted, and the same array is passed on for the error
					// message.
					String[] voucherFieldArray = new String[5];
					int resultCode = loadProductFromBarCode(voucherSerialNumber, voucherFieldArray,
							new VoucherAfterParseAction(false));
					if (resultCode != 0) {
						showScaningErrorMsg(resultCode, voucherSerialNumber, voucherFieldArray,
								false);
					}
				}
		);
		simpleInputDialog.show();
	}

	public boolean handleSelectedMenuItem(MenuItem item) {
		BlueSharkOfflineVisitData blueSharkOfflineVisitData =
			BlueSharkOfflineVisitData.getInstance();

		// Queues a menu rebuild, so visibility recalculated after this handler sees the state it
		// changes.
		getLifecycleActivity().invalidateOptionsMenu();

		switch (item.getItemId()) {
			case R.id.vm_confirm:
				// Without selected products nothing is saved; only the header and both adapters
				// are redrawn in mode 1.
				screenMode = 1;
				if (selectedProducts.size() > 0)
					new MonitoringDataManager().execute(new Integer[] { 1 });
				else {
					makeTableHeader();
					mainRecyclerAdapter.notifyDataSetChanged();
					fixedColumnAdapter.notifyDataSetChanged();
				}

				break;
			case R.id.vm_confirm_removal:
				// Restores the mode saved when delete mode was entered. If delete mode was never
				// entered, this is 0.
				screenMode = deleteMainMode;
				if (selectedProducts.size() > 0) {
					// Barcode or card-code stock documents that are not global store documents
					// only drop the selected rows from the view. All others go through the data
					// task with argument 0.
					if(!isBarcodeOrCardCodeStockType()
							|| isGlobalStoreDoc)
						new MonitoringDataManager()
								.execute(new Integer[] { 0 });
					else
						removeSelectedProductsFromView();
				} else {
					makeTableHeader();
					mainRecyclerAdapter.notifyDataSetChanged();
					fixedColumnAdapter.notifyDataSetChanged();
				}

				break;
			case R.id.show_summary:
				showSummaryScreen();
				break;
			case R.id.show_summary_vispera:
				showSummaryVispera();
				showSummaryClick = true;
				break;
			case R.id.mark_different_values:
				copyOrHighlighAudit(false);
				break;

			case R.id.set_vouchers_target:
				new VoucherTargetDialog()
						.showVouchersTargetDialog();
				break;
			case R.id.input_voucher_serial_numbe:
				showVoucherInputDialog();
				break;
			case R.id.scan_card_code:
				startImageCaptureIntent();
				break;
			case R.id.scan_voucher:
				// The request code comes back with the scan result and tells it apart from the
				// card-code capture (2001).
				startScanApp(1115);
				break;

			case R.id.copy_monitoring_values_item:
				DialogFactory
						.getYesNoAlertDialog(
								mActivity,
								getString(R.string.copy_previous_data_question),
								999, this).show();
				break;
			case R.id.launch_vispera_app:
				// Online and offline read flags are set as a pair so later checks never see both
				// set.
				blueSharkOfflineVisitData.setReadBlueSharkDataOnline(true);
				blueSharkOfflineVisitData.setReadBlueSharkDataOffline(false);

				processBlueSharkData(item);
				break;
			// Show summary related form
			case R.id.show_load_summary_vispera:
				ReportDataSingleton singleton =
						ReportDataSingleton.getInstance();
				if (singleton.isPossibleToLoadedReportScreen(visitId,
						formId)) {
					showSharkBlueSummary(singleton.getHtml(formId));
				}
				break;
			// Change UOM for a product
			case R.id.change_uom:
				showUomSelectionDlg();
				break;
			// form signature
			case R.id.show_form_signature:
				startSignaturePreview();
				break;

			case R.id.vispera_insert_data:
				FormLauncher.getInstance().setLaunchForm(true);
				// With every field empty there is nothing to overwrite, so the list is just
				// refreshed. Otherwise the user must confirm clearing first.
				if (isAllFieldsEmpty(getProductAvailabilityMap()))
					mainRecyclerAdapter.notifyDataSetChanged();
				else
					showClearAndInsertDataFromBlueSharkAlertDialog();
				break;
			case R.id.fetch_vispera_app_report:
				blueSharkOfflineVisitData.setReadBlueSharkDataOnline(true);
				blueSharkOfflineVisitData.setReadBlueSharkDataOffline(false);

				processBlueSharkData(item);
				break;
			case R.id.fetch_vispera_app_report_offline:
				blueSharkOfflineVisitData.setReadBlueSharkDataOnline(false);
				blueSharkOfflineVisitData.setReadBlueSharkDataOffline(true);

				// The ids are stored as strings before fetching, so the offline read is tied to
				// this visit, customer and form.
				blueSharkOfflineVisitData.setBlueSharkOfflineVisitData(
						String.valueOf(visitId),
						String.valueOf(customerId),
						String.valueOf(formId)
					);
				fetchVisperaReportOffline();
				break;
			case R.id.launch_vispera_app_offline:

				processLaunchBlueSharkOfflineData(item, blueSharkOfflineVisitData);

				break;

			case R.id.vm_listing:
				// The listing dialog may not exist, and then the entry does nothing.
				if (listingDialog != null)
					listingDialog.show();

				break;
			case R.id.vm_inverse:

				DialogFactory
						.getYesNoAlertDialog(mActivity, getString(R.string.inverse_monitoring_check_mandatory_question),
								1001, this).show();
				break;
			case R.id.vm_add:
				screenMode = 3;
				products = ProductsList.getInstance().getProductsToAdd();
				headerLayout.setVisibility(View.GONE);
				filterList();
				break;
			case R.id.vm_delete:
				// Saves the current mode so confirming removal can return to it.
				deleteMainMode = screenMode;
				screenMode = 2;
				makeTableHeader();
				mainRecyclerAdapter.notifyDataSetChanged();
				fixedColumnAdapter.notifyDataSetChanged();
				break;

			case R.id.vm_planograms:
				int[] plg = new int[planograms.size()];
				for (int i = 0; i < plg.length; i++) {
					plg[i] = planograms.get(i).id;
				}

				showPlanogram();
				break;

			case R.id.vm_search:
				searchDialog.show();
				break;

			case R.id.vm_filter:
				filterDialog.show();
				break;
			case R.id.vm_no_empty:
				// The filter toggles only outside the search-and-add sub-mode, but the data task
				// with argument 3 runs in both cases.
				if (!searchAndAddSubMode) {
					showOnlyNotEmpty = !showOnlyNotEmpty;
					if (showOnlyNotEmpty) {
						item.setTitle(R.string.vm_menu_show_all_label);
						if (SysRegistryUtils.getInstance().
								getRegistryValue("doc_item_restore_user_input_sequence",
										0) == 1)
							l1Layout.setVisibility(View.GONE);
					} else {
						item.setTitle(R.string.vm_menu_no_empty_label);
						if (SysRegistryUtils.getInstance().
								getRegistryValue("doc_item_restore_user_input_sequence",
										0) == 1)
							l1Layout.setVisibility(View.VISIBLE);
					}
				}

				if (SysRegistryUtils.getInstance().
						getRegistryValue("doc_item_restore_user_input_sequence",
								0) == 1)
					l1Layout.setVisibility(View.GONE);
				new MonitoringDataManager().execute(new Integer[]{ 3 });
				break;
			case R.id.vm_netto_brutto:
				// Toggles between net and gross prices and recalculates the order values.
				showPriceNetto = !showPriceNetto;
				updateOrderValues(null);

				break;
			default:
				// Ids not handled here fall through to the default handling and its result.
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void startImageCaptureIntent() {

		try {
			// The timestamp prefix plus the random part added by createTempFile keeps capture
			// files distinct. They go to the app's own pictures directory.
			File photoFile = File.createTempFile(
					new SimpleDateFormat("yyyyMMddHHmmss")
							.format(new Date()), /* prefix */
					".jpg", /* suffix */
					getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
			);

			// The authority must match the FileProvider declared for the app. The camera writes
			// the full-size image to this URI, so it is kept in a field for the result.
			scanCardCodePhotoUri = FileProvider.getUriForFile(getContext(),
					"pl.sellero.sfa.provider", photoFile);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, scanCardCodePhotoUri);
			startActivityForResult(intent, 2001);

		} catch (IOException e) {
			// If the file cannot be created, the camera is never started and only the failure
			// alert is shown.
			showFailedScanCardCodeAlertDialog(getString(R.string.failed_scan_card_code));
		}
	}

	private void processLaunchBlueSharkOfflineData(
			MenuItem item, BlueSharkOfflineVisitData blueSharkOfflineVisitData) {
		// Only one offline session may run at a time: existing shared service data means one is
		// already active. The success flag is reset and the ids are stored before the waiting
		// dialog appears and processing starts.
		if (SharkBlueRunningServiceSharedData.getInstance().isEmpty()) {
			blueSharkOfflineVisitData.setSuccessReceivingBlueSharkDataOffline(false);
			blueSharkOfflineVisitData.setReadBlueSharkDataOnline(false);
			blueSharkOfflineVisitData.setReadBlueSharkDataOffline(true);

			blueSharkOfflineVisitData.setBlueSharkOfflineVisitData(
					String.valueOf(visitId),
					String.valueOf(customerId),
					String.valueOf(formId)
			);

			showWaitingForBlueSharkResponseAlertDialog(blueSharkOfflineVisitData);

			processBlueSharkData(item);
		} else DialogFactory
				.getAlertDialog(
						getContext(),
						getString(R.string.shark_blue_already_running_message)
				).show();
	}
}
