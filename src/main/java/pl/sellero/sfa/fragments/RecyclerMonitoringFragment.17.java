package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.data.BarcodeProduct;
import pl.sellero.sfa.data.Planogram;
import pl.sellero.sfa.data.PlanogramField;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.cardCodeRecognize.CardCode;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.functions.CardCodeRecognizer;
import pl.sellero.sfa.functions.SpecifyFormOpener;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.CustomHorizontallScrollView;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.SyncRecyclerView;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.system.VoucherAfterParseAction;

public class RecyclerMonitoringFragment extends BaseSupportFragment
    implements SimpleFormBuilderTaskListener, View.OnClickListener, VisitFormDataTaskListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
        AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

  /**
   * Static, so the flag is shared by every instance of this fragment and is not reset when a new
   * one is created. Card code, planogram and other edits set it to true.
   */
  public static boolean dataHasChanged;

  private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;
  private Vector<SimpleFormItem> formItems;

  // klucze: product_id
  private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;

  private int customerId;
  private int formId;
  private int visitId;

  List<Integer> columnsWidth;

  private int screenMode;
  private boolean showLastVisitData = false;
  private boolean showPriceCNN = false;
  private boolean showPriceWPP = false;
  private boolean showPricePW = false;
  private boolean showField01Column;
  private boolean showField02Column;
  private boolean showField03Column;
  boolean hasTargetField = false;
  private boolean hideInput = true;
  int docType = 0;

  private boolean useListings;
  private Map<String, List<ShelfAvailabilityItem>> shelfAvailabilityMap;

  private int collectiveListingFieldNum;
  private boolean showVoucherDialog = false;

  private ArrayList<Planogram> planograms;
  private int scannedFieldId = 0;
  private String scannedProductId = null;
  private String focusedProductId;
  private int focusedFieldId;
  private List<NewFormData> subForms;

  CustomHorizontallScrollView mainHScroll;

  Vector<String[]> products;

  private MainRecyclerAdapter mainRecyclerAdapter;
  private FixedColumnAdapter fixedColumnAdapter;

  private SyncRecyclerView fixedColumnList;
  private SyncRecyclerView monitoringList;

  int lastVisitCellWidth = 0;

  private SfaDialogManager dialogManager;
  private boolean isDataFromBlueShark = false;
  private boolean isSaveForm = false;
  private Uri scanCardCodePhotoUri;

  Set<String> vouchersInUse = new HashSet<>();

  private Dialog searchDialog;

  Activity mActivity = null;

  /**
   * Subclasses supply only onParseSuccess. Loading a parsed product and reporting a failed voucher
   * query are common to all scan paths. scanMode is passed through to the error message.
   */
  abstract class VoucherAfterParseStandardAction implements VoucherAfterParseAction {
    boolean scanMode;

    public VoucherAfterParseStandardAction(boolean scanMode) {
      this.scanMode = scanMode;
    }

    @Override
    public void addProduct(BarcodeProduct barcodeProduct) {
      new LoadVoucherDataTask(VoucherAfterParseStandardAction.this).execute(barcodeProduct);
    }

    @Override
    public void onVoucherQueryError(String voucherCode) {
      showScaningErrorMsg(7, voucherCode, null, scanMode);
    }
  }

  private void handleScanCardCode() {
    // Without a stored photo URI there is nothing to recognize, so the generic failure dialog is
    // shown instead.
    if (scanCardCodePhotoUri == null) {
      showFailedScanCardCodeAlertDialog(getString(R.string.failed_recognize_card_code_notification_message));
      return;
    }
    new CardCodeRecognizer(getContext(), docType)
        .getRecognizedTextFromUri(Uri.parse(scanCardCodePhotoUri.toString()), (response, cardCode) -> {
          switch (response) {
            case RESULT_SUCCESS:
              addCardCode(cardCode);
              break;
            case RESULT_INVALIDATE_NUMBER:
              // The message template holds a VALUE_KEY placeholder, which is replaced by the
              // recognized card code number.
              showFailedScanCardCodeAlertDialog(getString(R.string.invalid_number_notification_message)
                  .replaceFirst("VALUE_KEY", cardCode.getCardCodeNumber()));
              break;
            case RESULT_MULTIPLE_ENTRIES:
              showFailedScanCardCodeAlertDialog(getString(R.string.multiple_entries_notification_message)
                  .replaceFirst("VALUE_KEY", cardCode.getCardCodeNumber()));
              break;
            case RESULT_MULTIPLE_DOC_TYPE:
              showFailedScanCardCodeAlertDialog(getString(R.string.multiple_doc_type_notification_message)
                  .replaceFirst("VALUE_KEY", cardCode.getCardCodeNumber()));
              break;
            default:
              showFailedScanCardCodeAlertDialog(getString(R.string.failed_recognize_card_code_notification_message));
              break;
          }
        });
  }

  private void addCardCode(CardCode cardCode) {
    String productId = cardCode.getProductId();
    String[] databaseProductData = ProductsList.getInstance().getProductDataById(productId);
    // Work on a new array so that writing index 8 does not change the array that ProductsList
    // returned.
    String[] productData = new String[databaseProductData.length];
    System.arraycopy(databaseProductData, 0, productData, 0, databaseProductData.length);
    // index 8 holds the card code number of the position
    productData[8] = cardCode.getCardCodeNumber();
    if (vectorContains(products, productData)) {
      DialogFactory.getAlertDialog(mActivity,
          getString(R.string.card_code_already_used_msg).replace("VALUE_KEY", cardCode.getCardCodeNumber()))
          .show();
      return;
    }
    // Each accepted card code becomes its own row, appended to the product's vector. One product
    // can therefore hold several rows, each with its own position number.
    products.add(productData);

    Vector<Hashtable<Integer, String>> productValues;
    if (visibleScreenFormValues.get(productId) != null) {
      productValues = visibleScreenFormValues.get(productId);
    } else {
      productValues = new Vector<>();
    }

    Hashtable<Integer, String> dataTemp = new Hashtable<>();
    dataTemp.put(3, productId);
    dataTemp.put(102, "1");
    dataTemp.put(215, productData[3]);
    dataTemp.put(106, cardCode.getCardCodeNumber());
    // This must be computed before dataTemp is added, so the new row does not take part in finding
    // the maximum.
    dataTemp.put(101, String.valueOf(getNextPositionNo()));
    productValues.add(dataTemp);

    visibleScreenFormValues.put(productId, productValues);
    vouchersInUse.add(cardCode.getCardCodeNumber());

    dataHasChanged = true;
    mainRecyclerAdapter.notifyDataSetChanged();
    fixedColumnAdapter.notifyDataSetChanged();
  }

  private void handleGetFormSignatureResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      showProgress();
      String signature = data.getStringExtra("simple_signature_screen_signature_path");
      MonitoringDataParser task = new MonitoringDataParser(mActivity);
      task.setSignaturePath(signature);
      task.execute(1);
    }

  }

  private void handleGenerateFormReportResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {

      if (data.getIntExtra("form_report_msg_show", 0) == 1) {
        int msgType = data.getIntExtra("form_report_msg_type", 1);
        if (msgType == 1) {
          DialogFactory.getAlertDialog(mActivity, data.getStringExtra("form_report_msg_type"));
          makeOutputData();
        } else if (msgType == 2) {
          DialogFactory.getAlertDialog(mActivity, data.getStringExtra("form_report_msg_type"));
        }
      } else {
        makeOutputData();
      }
    } else {
      Toast.makeText(mActivity, getString(R.string.raport_generation_error), Toast.LENGTH_SHORT).show();
    }
  }

  private void handlePlanogramsRequestResult(int resultCode, Intent data) {
    dismissProgress();
    // Progress is dismissed first, so a result without data still clears the spinner.
    if (data == null) {
      return;
    }
    if (!data.getBooleanExtra("CHANGED", false)) {
      calculateDataHasChanged();
      // On the unchanged path, only RESULT_OK leads to the save question or to closing. Any other
      // code leaves the screen open.
      if (resultCode == Activity.RESULT_OK) {
        if (dataHasChanged) {
          showSaveQuestionDialog();
        } else {
          closeWithoutSave();
        }
      }
    } else {
      dataHasChanged = true;
      planograms = data.getParcelableArrayListExtra("PLANOGRAMS");
      for (Planogram planogram : planograms) {
        for (PlanogramField field : planogram.fields) {
          // The planogram field's row is the product id, and values go into the product's first
          // row.
          String productId = String.valueOf(field.row);
          Vector<Hashtable<Integer, String>> productValues = visibleScreenFormValues.get(productId);
          if (productValues == null) {
            // Ensure the product has a row before writing to it. The code relies on
            // addProductToVisibleForm creating the entry that is read back on the next line.
            addProductToVisibleForm(productId);
            productValues = visibleScreenFormValues.get(productId);
          }
          productValues.get(0).put(field.number, field.marked ? field.valueOn : field.valueOff);

          // The collective listing field drives shelf availability both ways: marked sets every
          // item available, unmarked sets every item unavailable.
          if (useListings && field.number == collectiveListingFieldNum
              && shelfAvailabilityMap.get(productId) != null) {
            for (ShelfAvailabilityItem availItem : shelfAvailabilityMap.get(productId)) {
              availItem.available = field.marked;
            }
          }

          Vector<SimpleFormItem> formFields = monitoringFormItems.get(productId);
          if (formFields != null) {
            for (SimpleFormItem item : formFields) {
              if (item.getFieldNum() == field.number) {
                System.err.println("put into form items: prodId " + field.row + " field  val "
                    + field.number + (field.marked ? field.valueOn : field.valueOff));
                item.setValue(field.marked ? field.valueOn : field.valueOff);
              }
            }
          }

          // Any marked field, not only the listing field, marks all of the product's shelf items
          // available. This runs after the listing step, so it can overwrite that step's result.
          if (field.marked && useListings && shelfAvailabilityMap.get(productId) != null) {
            for (ShelfAvailabilityItem availItem : shelfAvailabilityMap.get(productId)) {
              availItem.available = true;
            }
          }
        }
      }
      // Both adapters are refreshed, so the fixed column and the scrolling grid keep the same
      // rows.
      mainRecyclerAdapter.notifyDataSetChanged();
      fixedColumnAdapter.notifyDataSetChanged();
      // On other result codes the changes stay in memory, and dataHasChanged is already true.
      if (resultCode == Activity.RESULT_OK) {
        showSaveQuestionDialog();
      }
    }
  }

  private void handleSubFormResult(Intent data) {
    if (data != null) {
      // The list is created on the first sub-form result. A null result adds nothing.
      if (subForms == null) {
        subForms = new ArrayList<>();
      }
      NewFormData newForm = (NewFormData) data.getParcelableExtra("data");
      subForms.add(newForm);
    }
  }

  private void handleScanResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
      String barcode = scanResult.getContents();
      buildSearchDialog(barcode);
      searchDialog.show();
    }
  }

  private void handleScanVouchersResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
      String barcode = scanResult.getContents();
      String[] productData = new String[5];

      int errorCode = loadProductFromBarCode(barcode, productData,
          new VoucherAfterParseStandardAction(true) {
            @Override
            public void onParseSuccess() {
              int showAlert = SysRegistryUtils.getInstance().getRegistryValue
                  ("warehouse_doc_select_target_after_scan_for_type_" + docType, 0);

              // The registry value is read per document type. With a target field and the value 1,
              // the voucher dialog is shown. Otherwise startScanApp is called again directly.
              if (hasTargetField && showAlert == 1) {
                showVoucherDialog = true;
                showVoucherDialog();
              } else {
                startScanApp(1115);
              }
            }
          });

      // Any nonzero code from parsing is reported here, with scan mode on.
      if (errorCode != 0) {
        showScaningErrorMsg(errorCode, barcode, productData, true);
      }
    }
  }

  private boolean updateFieldWithScanValue(String value) {
    // An explicit scan target has priority over the focused cell. Both scan fields are reset at
    // the end, so the next scan falls back to focus.
    final String productID = scannedProductId != null ? scannedProductId : focusedProductId;
    final int fieldID = scannedFieldId != 0 ? scannedFieldId : focusedFieldId;

    final Vector<SimpleFormItem> formFields = monitoringFormItems.get(productID);

    if (formFields != null) {
      for (SimpleFormItem item : formFields) {
        if (fieldID == item.getFieldNum()) {
          if (SimpleFormItem.validateValue(item.getType(), value, item.getLen1())) {
            item.setVisibleValueInView(value);
          } else {
            Toast.makeText(mActivity, getString(R.string.form_field_incorrect_scan_value),
                Toast.LENGTH_SHORT).show();
          }
          break;
        }
      }
    }

    Vector<Hashtable<Integer, String>> tableToUpdate = visibleScreenFormValues.get(productID);
    // A product without values gets a single empty row, so get(0) below always has a row to write
    // to.
    if (tableToUpdate == null) {
      tableToUpdate = new Vector<>();
      tableToUpdate.add(new Hashtable<Integer, String>());
      visibleScreenFormValues.put(productID, tableToUpdate);
    }

    tableToUpdate.get(0).put(fieldID, value);
    // Field 3 carries the product id in every row, matching the rows built in addCardCode.
    tableToUpdate.get(0).put(3, productID);

    scannedProductId = null;
    scannedFieldId = 0;

    return false;
  }

  @Override
  public SfaDialogManager getDialogManager() {
    return dialogManager;
  }

  // highest position number (field 101) over all products, plus one
  private int getNextPositionNo() {
    int positionNo = 0;
    for (Vector<Hashtable<Integer, String>> values : visibleScreenFormValues.values()) {
      for (Hashtable<Integer, String> valuesMap : values) {
        // Integer.parseInt throws on null or non-numeric text. Such rows are skipped, so with no
        // numbered rows the result is 1. Rows numbered 3 and 7 give 8.
        try {
          int currentPosNo = Integer.parseInt(valuesMap.get(Integer.valueOf(101)));
          if (currentPosNo > positionNo) {
            positionNo = currentPosNo;
          }
        } catch (Exception e) {
        }
      }
    }
    int nextPosNo = positionNo + 1;
    return nextPosNo;
  }

  private void showSfaMessegesOnExit() {
    // A new manager is created for each exit. getDialogManager returns the one from the latest
    // exit.
    dialogManager = new SfaDialogManager(mActivity);
    dialogManager.setAllDialogsShowedListener(() -> {
      if (openSpecifyForm()) {
        openSpecifyFormIfRequired();
      } else {
        mActivity.finish();
      }
    });
    dialogManager.showEventDialog(SfaDialogItem.DialogEvent.FORM_CLOSE_EVENT, customerId + "", 1,
        formId, visitId);
  }

  private boolean openSpecifyForm() {
    // The follow-up form is offered only when this form was saved and the registry flag equals 1.
    return isSaveForm && SysRegistryUtils.getInstance()
        .getRegistryValue("interface_vispera_api_next_form_confirm_on_form_exit", 0) == 1;
  }

  private void openSpecifyFormIfRequired() {
    SpecifyFormOpener specifyFormOpener = new SpecifyFormOpener(getContext(), isDataFromBlueShark,
        formId, String.valueOf(customerId));
    if (specifyFormOpener.isPossibleToOpenSpecifyForm()) {
      showOpenSpecifyFormAlertDialog(specifyFormOpener);
    } else {
      mActivity.finish();
    }
  }

  private void showOpenSpecifyFormAlertDialog(SpecifyFormOpener specifyFormOpener) {
    new AlertDialog.Builder(getContext())
        .setMessage(getString(R.string.insert_price_monitoring_with_data_form_blue_shark_question))
        .setPositiveButton(getString(R.string.dialog_button_yes), (dialog, which) -> {
          // Both answers finish the activity. On "yes" the next form is opened after finish is
          // called.
          mActivity.finish();
          specifyFormOpener.openSpecifyForm();
        })
        .setNegativeButton(getString(R.string.dialog_button_no), (dialog, which) -> {
          mActivity.finish();
        }).show();
  }

  private void syncScrollEvent(final SyncRecyclerView leftList, final SyncRecyclerView rightList) {
    leftList.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // RecyclerView.scrollBy does not change the scroll state. The mirrored list therefore
        // stays idle and its listener returns here, which stops the two lists from scrolling each
        // other in turn.
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
          return;
        }
        int leftPos = leftList.computeVerticalScrollOffset();
        int rightPos = rightList.computeVerticalScrollOffset();

        // The lists are aligned by offset difference, not by dy, so any drift is corrected as
        // well. Left 300 and right 280 scroll the right list by 20.
        if (leftPos != rightPos) {
          rightList.scrollBy(dx, leftPos - rightPos);
        }

      }
    });

    rightList.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
          return;
        }
        int leftPos = leftList.computeVerticalScrollOffset();
        int rightPos = rightList.computeVerticalScrollOffset();

        if (leftPos != rightPos) {
          leftList.scrollBy(dx, rightPos - leftPos);
        }

      }
    });
  }

  private void setRecyclerWidth() {


    int width = 0;
    // Index 0 is the fixed column and is excluded. columnsWidth is indexed in step with formItems.
    for (int i = 1;
         i < formItems.size();
         i++) {
      if (formItems.get(i)
          .isVisible()) {
        width += columnsWidth.get(i);
      }
    }


    // Each optional extra column adds one lastVisitCellWidth.
    if (showLastVisitData || screenMode == 2) {
      width += lastVisitCellWidth;
    }

    if (showPriceWPP) {
      width += lastVisitCellWidth;
    }

    if (showPriceCNN) {
      width += lastVisitCellWidth;
    }

    if (showPricePW) {
      width += lastVisitCellWidth;
    }

    if (showField01Column) {
      width += lastVisitCellWidth;
    }

    if (showField02Column) {
      width += lastVisitCellWidth;
    }

    if (showField03Column) {
      width += lastVisitCellWidth;
    }


    System.err.println("fixedcolumn width " + fixedColumnList.getWidth());
    System.err.println("recycler width " + width);

    Display display = mActivity.getWindowManager()
        .getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int screenWidth = size.x;

    System.err.println("screen width " + screenWidth);


    // fill at least the screen space left of the fixed column
    if (screenWidth - columnsWidth.get(0) > width) {
      width = screenWidth - columnsWidth.get(0);
    }

    // The scroll view, its inner layout and the recycler all get the same width, so the content is
    // neither clipped nor narrower than its container.
    mainHScroll.getLayoutParams().width = width;
    mainHScroll.findViewById(R.id.main_recycler_layout).getLayoutParams().width = width;
    mainHScroll.findViewById(R.id.recycler).getLayoutParams().width = width;

  }

  /**
   * Both lists jump to the same position with offset 0, so their rows stay aligned.
   */
  private void scrollToPostion(int pos) {
    ((LinearLayoutManager) fixedColumnList.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
    ((LinearLayoutManager) monitoringList.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
  }

  private Vector<String[]> getFilteredSloValues(Vector<String[]> sloValues) {
    Vector<String[]> sloValuesFiltered = new Vector<>();
    if (sloValues == null || sloValues.isEmpty()) {
      return sloValuesFiltered;
    }

    String purposeFilter = getWarehouseDocVoucherPurposeFilter();
    // An empty filter lets nothing through; it does not mean "no filtering".
    if (purposeFilter.isEmpty()) return sloValuesFiltered;

    for (String[] sloValue : sloValues) {
      if (sloValue[0] != null) {
        // This is a substring test on the filter text. A filter "10,20" accepts "10" and "20", but
        // also "0".
        if (purposeFilter.contains(sloValue[0])) {
          sloValuesFiltered.add(sloValue);
        }
      }
    }
    return sloValuesFiltered;
  }

  private String getWarehouseDocVoucherPurposeFilter() {
    String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
    Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select rep_slo_rodzaj from rep where rep_id = ?", new String[]{repId});

    String role = "";
    // If no rep row matches, role stays empty and the registry key ends right after "role_".
    if (cursor.moveToFirst()) {
      role = cursor.getString(0);
    }
    // The cursor is closed before the registry read, on both the found and the not-found path.
    cursor.close();

    return SysRegistryUtils.getInstance().getStringRegistryValue(
        "warehouse_doc_voucher_purpose_filter_for_user_role_" + role, "");
  }

  public void setHideInput(boolean hideInput) {
    this.hideInput = hideInput;
  }
}
