package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.data.LastVisitRowData;
import pl.sellero.sfa.data.PriceTextView;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.VisitFormPriceData;
import pl.sellero.sfa.functions.LastVisitTextColumnHelper;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormFieldFocusListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements
        SimpleFormBuilderTaskListener, View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
        AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener
{
  private static final String TAG = RecyclerMonitoringFragment.class.getSimpleName();

  private boolean showLastVisitData = false;
  private boolean showPriceCNN = false;
  private boolean showPriceWPP = false;
  private boolean showPricePW = false;
  private boolean notEditable = false;
  private String field01, field02, field03;
  private boolean showField01Column;
  private boolean showField02Column;
  private boolean showField03Column;
  private int collectiveListingFieldNum;

  private Dialog filterDialog;
  private Spinner filterOneSpinner;
  private Spinner filterTwoSpinner;
  private Spinner filterThreeSpinner;
  private Spinner filterFourSpinner;
  private Button okFilterDialogButton;
  /**
   * Four slots, in order: filter one, filter two, filter three, sort four.
   */
  private int[] lastFilterPositions = new int[4];

  private int focusedFieldId;
  private String focusedProductId;
  private Vector<SimpleFormItem> formItems;
  /**
   * Built form items for each row, keyed by productId.
   */
  private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;
  private List<String> productsAvailableDuringLastVisit;
  private String rowIdToDisabled;
  private int screenMode;
  private Map<String, List<ShelfAvailabilityItem>> shelfAvailabilityMap;
  private SparseArray<Map<Integer, List<SfiDependency>>> singleRowDependency;
  private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
  private int visitId;

  private final List<VisitFormPriceData> visitFormPriceDataList = new ArrayList<>();
  private final List<PriceTextView> priceTextViewList = new ArrayList<>();
  private List<LastVisitRowData> lastVisitRowDataList = new ArrayList<>();
  private LastVisitTextColumnHelper lastVisitTextColumnHelper;
  private boolean showUomDefaulValue = false;

  private int scannedFieldId = 0;
  private String scannedProductId = null;

  /**
   * Index 0 is the product name width, and index i is the width of form item i.
   */
  List<Integer> columnsWidth;
  Activity mActivity = null;
  int lastVisitCellWidth = 0;
  private MonitoringDataAccess monitoringDataAccess = new MonitoringDataAccess();

  /**
   * Appends one table row's cells for productId to linearLayout. If the row cache is missing, it
   * logs and adds nothing.
   */
  private void setMonitoringProductRow(final String productId, String productName, String productUOM, String productEAN, LinearLayout linearLayout)
  {
    Vector<SimpleFormItem> formItemsOfMonitoringRow;
    if (monitoringFormItems == null)
    {
      Bpower2Logs.Companion.e(RecyclerMonitoringFragment.class.getSimpleName(),"MonitoringFormItems is null!");
      return;
    }

    formItemsOfMonitoringRow = monitoringFormItems.get(productId);
    // Items for a product are built once and then cached by productId. Dependency merging and the
    // onOpen functions therefore run only on the first build of a row. Later calls only rebuild
    // the views from the cached items.
    if (formItemsOfMonitoringRow == null)
    {
      //Building Form items group for (productId) row
      formItemsOfMonitoringRow = new Vector<>();

      Hashtable<Integer, String> productMonitoringValues = getProductData(productId);
      if (formItems != null)
      {
        for (int index = 0; index < formItems.size(); index++)
        {
          SimpleFormItem simpleFormItem = new SimpleFormItem(formItems.get(index));

          if(productMonitoringValues != null && productMonitoringValues.get(simpleFormItem.getFieldNum()) != null)
          {
            simpleFormItem.setValue(productMonitoringValues.get(simpleFormItem.getFieldNum()));

            // For type 29 items (the ones given a photo listener below), the file path comes from
            // field 100204. It is read only when the item's own field already has a value. An
            // empty file name sets photo status 1.
            if(simpleFormItem.getType() == 29)
            {
              if(productMonitoringValues.get(100204) != null)
              {
                String fileName = productMonitoringValues.get(100204);
                simpleFormItem.setCurrentFilePath(fileName);
                if(fileName.length() == 0)
                  simpleFormItem.setPhotoStatus(1);
              }
            }
          }

          if (notEditable) {
            simpleFormItem.setEditable(false);
            simpleFormItem.setDisabledFontSize(14);
          }
          if (simpleFormItem.getType() == 34)
          {
            // The shelf list is null when the product has no entry in shelfAvailabilityMap.
            simpleFormItem.setAvailableShelvesList(shelfAvailabilityMap.get(productId));
          }
          simpleFormItem.setSimpleFormItemListener(this);
          if (notEditable) {
            simpleFormItem.setEditable(false);
            simpleFormItem.setDisabledFontSize(14);
          }

          formItemsOfMonitoringRow.add(simpleFormItem);
        }
      }

      //Set Dependency
      for(SimpleFormItem simpleFormItem: formItemsOfMonitoringRow)
      {
        //Check single row dependencies
        try {
          // productId must parse as an int here. Any failure, including a null
          // singleRowDependency, is swallowed, and the item keeps only the dependencies it already
          // had.
          if (singleRowDependency.get(Integer.parseInt(productId)) != null && singleRowDependency.get(Integer.parseInt(productId)).get(simpleFormItem.getFieldNum()) != null) {
            List<SfiDependency> singleRowDependencyListSfiDependencies = singleRowDependency.get(Integer.parseInt(productId)).get(simpleFormItem.getFieldNum());
            if (singleRowDependencyListSfiDependencies != null) {
              // The first set of dependencies becomes the list. Later ones are appended to the
              // item's existing list.
              if (simpleFormItem.getDependantFieldsList() == null) //new dependency
                simpleFormItem.setDependantFieldsList(singleRowDependencyListSfiDependencies);
              else // union dependency
                simpleFormItem.getDependantFieldsList().addAll(singleRowDependencyListSfiDependencies);
            }
          }
        }catch (Exception e){}

        //Form Item Functions
        if(simpleFormItem.getDependantFieldsList() != null)
        {
          //Creating Function and executing onOpen function
          {
            simpleFormItem.setFormDataAccess(monitoringDataAccess);
            simpleFormItem.setMonitoringDataAccess(monitoringDataAccess);
            // This parse is outside the try above, so a non-numeric productId throws here whenever
            // the item has dependencies.
            simpleFormItem.setRowId(Integer.parseInt(productId));
            simpleFormItem.setColId(simpleFormItem.getFieldNum());

            // Each dependency is bound to the item with the matching field number in this same
            // row, and its onOpen function runs once per match. With no match, nothing runs. A
            // failing function is logged and the loop continues.
            for(SfiDependency sfiDependency:simpleFormItem.getDependantFieldsList()){
              for (SimpleFormItem formItem : formItemsOfMonitoringRow) {
                if (formItem.getFieldNum() == sfiDependency.dependentFieldId) {
                  sfiDependency.dependentField = formItem;
                  SfiFunction sfiFunction = SfiFunctionFactory.getFunction(simpleFormItem, sfiDependency, sfiDependency.actionOnOpen);
                  try {
                    sfiFunction.executeFunction(SfiFunctionParser.getArgString(sfiDependency.actionOnOpen));
                  } catch (Exception e) {
                    Bpower2Logs.Companion.e(TAG, "Parsing function exception " + e.getMessage());
                    e.printStackTrace();
                  }
                }
              }
            }
          }


        }
      }
    }

    // Index 0 of the form items is never rendered here. The same index picks the width from
    // columnsWidth, so columnsWidth needs an entry for every item position. Invisible items are
    // skipped without shifting that mapping.
    for(int index = 1; index < formItemsOfMonitoringRow.size(); index++)
    {
      if(!formItemsOfMonitoringRow.get(index).isVisible())
        continue;

      final SimpleFormItem simpleFormItem = formItemsOfMonitoringRow.get(index);
      // Field 3 is shown as the product name cell, taking width index 0, instead of a view built
      // from the item.
      if(simpleFormItem.getFieldNum() == 3)
      {
        TextView displayProductName = new TextView(mActivity);
        displayProductName.setText(productName);
        //Get shelf color by productId
        String shelfColor =  ProductsList.getInstance().getShelfColorByProductId(productId);
        // The shelf colour is stored without '#'. A malformed value makes Color.parseColor throw.
        if((shelfColor != null) && (!shelfColor.equals(""))){
          displayProductName.setTextColor(Color.parseColor("#"+shelfColor));
        }else{
          displayProductName.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
        }

        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(
                columnsWidth.get(0), LinearLayout.LayoutParams.MATCH_PARENT);

        displayProductName.setLayoutParams(params);
        displayProductName.setTextSize(14);
        displayProductName.setBackgroundResource(R.drawable.table_cell_bg);
        displayProductName.setMaxLines(2);
        displayProductName.setMinLines(2);
        displayProductName.setPadding(10, 0, 5, 0);
        displayProductName.setTypeface(null, Typeface.BOLD);
        displayProductName.setGravity(Gravity.CENTER_VERTICAL);

        displayProductName.setTag(R.string.tag_product_name_field, "1");
        displayProductName.setTag(R.string.tag_product_id, productId);

        registerForContextMenu(displayProductName);

        linearLayout.addView(displayProductName);
      }
      else
      {
        // In screen modes 5 and 0, the collective listing value is overwritten on every binding
        // from the first entry of visibleScreenFormValues for the product. An empty vector there
        // would throw.
        if (((screenMode == 5) || (screenMode == 0))
                && simpleFormItem.getFieldNum() == collectiveListingFieldNum)
        {
          if (visibleScreenFormValues.get(productId) != null)
            simpleFormItem.setValue(visibleScreenFormValues.get(productId).get(0).get(collectiveListingFieldNum));
        }

        // A cached item may still hold the view from an earlier binding. The view is rebuilt below
        // and detached from any old parent before being added, because addView throws for a view
        // that already has a parent.
        simpleFormItem.cleanViewOnly();

        if (simpleFormItem.getFieldNum() == 215)
        {
          Vector uom = ProductsList.getInstance().getProductUOM(productId);
          // The product's default unit is filled in only when the flag is on and the field is
          // empty. A value already entered is kept.
          if(showUomDefaulValue && (simpleFormItem.getValue() == null || simpleFormItem.getValue().length() == 0))
            simpleFormItem.setValue(productUOM);
          simpleFormItem.setSloValues(uom);
        }

        View mojaPryskajka = simpleFormItem.buildView(mActivity);


        //Register listener
        if (simpleFormItem.getType() == 29)
          simpleFormItem.registerPhotoListener(mActivity,productId);
        else if (simpleFormItem.getType() == 33)
        {
          simpleFormItem.registerSubformListener(mActivity,productId);
          simpleFormItem.setVisitId(visitId);
        }
        else if (simpleFormItem.getType() == 34)
        {
          // A type 34 item's value is always reset to the product id before its listener is set.
          simpleFormItem.setValue(productId);
          simpleFormItem.registerListingsListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              Dialog dialog = buildListingsDialog(simpleFormItem);
              if (dialog != null)
                dialog.show();
            }
          });
        }

        mojaPryskajka.setTag(R.string.tag_product_id, productId);

        // Detach the view from a previous parent before adding it to this row
        ViewGroup mojPryskajkaParentView = (ViewGroup) mojaPryskajka.getParent();
        if (mojPryskajkaParentView != null)
          mojPryskajkaParentView.removeView(mojaPryskajka);

        if(mojaPryskajka instanceof EditText)
        {
          EditText displayPrice = (EditText)mojaPryskajka;
          displayPrice.setTextSize(14);
          // Only the single row in rowIdToDisabled is disabled. A null id disables none.
          if (disabledRowId(productId))
            displayPrice.setEnabled(false);

          displayPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
              setBackgroundColorOfWppAndCnnPrice(productId, s.toString(), String.valueOf(simpleFormItem.getColId()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
          });

          mojaPryskajka.setOnFocusChangeListener(
                  new FormFieldFocusListener(simpleFormItem.getFieldNum(), productId){
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                      if (hasFocus){
                        EditText mEditText = (EditText) v;
                        // Puts the cursor after the existing text when the field gains focus.
                        mEditText.setSelection(mEditText.length());
                      }
                      if (hasFocus && getLifecycleActivity() instanceof MonitoringHeaderScreen) {
                        ((MonitoringHeaderScreen) getLifecycleActivity()).clearHeaderFocusIds();
                      }
                      // The focused field and product are recorded and the options menu refreshed,
                      // so menu actions apply to the cell that has focus.
                      focusedFieldId = fieldId;
                      focusedProductId = this.productId;

                      mActivity.invalidateOptionsMenu();
                    }
                  }
          );

        }

        int sFieldId = simpleFormItem.getFieldNum();

        if (!notEditable && simpleFormItem.isShowScanBtn()){
          // From here mojaPryskajka is the wrapper returned by addScanBtn, not the field. The
          // EditText check at the price block then fails for fields shown with a scan button, so
          // they get no price recolouring on build.
          mojaPryskajka = FormUtils.addScanBtn(mActivity, mojaPryskajka, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The target field and product are stored before scanning starts so the scan result
              // can be routed to this cell.
              scannedFieldId = sFieldId;
              scannedProductId = productId;
              startScanAppForField();
            }
          }, columnsWidth.get(index), 3);

          simpleFormItem.setScanBtn(mojaPryskajka.findViewWithTag("form_utils_scan_button_tag"));
        }
        else {
          // The scan wrapper receives the width directly, so explicit layout params are set only
          // without it.
          mojaPryskajka.setLayoutParams(new LinearLayout.LayoutParams(
                  columnsWidth.get(index), LinearLayout.LayoutParams.MATCH_PARENT));
        }

        mojaPryskajka.setBackgroundResource(R.drawable.table_cell_bg);

        linearLayout.addView(mojaPryskajka);

        //Executing onViewCreated function
        if(simpleFormItem.getDependantFieldsList() != null) {
          for(SfiDependency sfiDependency: simpleFormItem.getDependantFieldsList())
            if(sfiDependency.actionOnViewCreated != null)
            {
              SfiFunction sfiFunction = SfiFunctionFactory.getFunction(simpleFormItem, sfiDependency, sfiDependency.actionOnViewCreated);
              try {
                sfiFunction.executeFunction(SfiFunctionParser.getArgString(sfiDependency.actionOnViewCreated));
              } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG,"sfi test Parsing function exception " + e.getMessage());
                e.printStackTrace();
              }

            }
        }
        if((showPriceCNN || showPriceWPP || showPricePW) && !visitFormPriceDataList.isEmpty()) {
          VisitFormPriceData visitFormPriceData = visitFormPriceDataList.stream()
                  .filter(priceData -> priceData.getProductId().equals(productId))
                  .findFirst().orElse(null);

          PriceTextView priceTextView =  new PriceTextView();
          priceTextView.setProductId(productId);

          if (showPriceCNN) {
            // "-1" marks a missing price, whether absent from the data or returned as "-1", and is
            // shown as an empty cell.
            String priceCnn = visitFormPriceData != null ? visitFormPriceData.getPriceCnn() : "-1";
            if(priceCnn.equals("-1"))
              priceCnn = "";
            TextView cnnPrice = getPriceTextView(priceCnn);

            linearLayout.addView(cnnPrice);
            priceTextView.setCnnTextView(cnnPrice);
          }


          if (showPriceWPP) {
            String priceWpp = visitFormPriceData != null ? visitFormPriceData.getPriceWpp() : "-1";
            if(priceWpp.equals("-1"))
              priceWpp = "";
            TextView wppPrice = getPriceTextView(priceWpp);

            linearLayout.addView(wppPrice);
            priceTextView.setWppTextView(wppPrice);
          }

          if (showPricePW) {
            String pricePw = visitFormPriceData != null ? visitFormPriceData.getPricePw() : "-1";
            if(pricePw.equals("-1"))
              pricePw = "";
            TextView pwPrice = getPriceTextView(pricePw);

            linearLayout.addView(pwPrice);
            priceTextView.setPwTextView(pwPrice);
          }

          // Only one PriceTextView per product is kept. The older one is dropped so later colour
          // updates reach the cells currently on screen.
          priceTextViewList.stream().filter(np -> np.getProductId().equals(productId)).findFirst()
                  .ifPresent(priceTextViewList::remove);

          priceTextViewList.add(priceTextView);
          if(mojaPryskajka instanceof EditText)
          {
            EditText displayPrice = (EditText)mojaPryskajka;
            // Recolour once right away so the current value is reflected without waiting for a
            // text change.
            setBackgroundColorOfWppAndCnnPrice(productId, displayPrice.getText().toString(), String.valueOf(simpleFormItem.getColId()));
          }



        }

      }

      if(visibleScreenFormValues != null && visibleScreenFormValues.get(productId) != null)
      {
        // The "differs" marker for a field is stored under fieldNum + 10000000. For example, field
        // 215 is read from key 10000215. Only the value "1" colours the cell, using the registry
        // colour (default FF8F4F, without '#').
        String isDiffValueColored = visibleScreenFormValues.get(productId).get(0).get(simpleFormItem.getFieldNum() + 10000000);
        if(isDiffValueColored != null && isDiffValueColored.equals("1")){
          String color = SysRegistryUtils.getInstance().getStringRegistryValue("visit_form_color_different_value_background", "FF8F4F");
          if (simpleFormItem.getFormView() != null)
            simpleFormItem.getFormView().setBackgroundColor(Color.parseColor("#"+color));
        }
      }
    }

    monitoringFormItems.put(productId, formItemsOfMonitoringRow); //Cache form items of the row

    // The last-visit checkbox is display only. It is checked only when the product is in the
    // last-visit list, and unchecked when that list is null.
    if (showLastVisitData)
    {
      CheckBox mCheckBox = new CheckBox(mActivity);
      mCheckBox.setClickable(false);
      mCheckBox.setLayoutParams(
              new LinearLayout.LayoutParams(lastVisitCellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
      mCheckBox.setBackgroundResource(R.drawable.table_cell_bg);

      if ((productsAvailableDuringLastVisit != null)
              && (productsAvailableDuringLastVisit.contains(productId)))
        mCheckBox.setChecked(true);
      else
        mCheckBox.setChecked(false);

      linearLayout.addView(mCheckBox);
    }

    // The extra last-visit columns are appended after the form cells in the fixed order 01, 02,
    // 03.
    if(showField01Column){
      linearLayout.addView(getLastVisitTextView(productId, field01));
    }

    if(showField02Column){
      linearLayout.addView(getLastVisitTextView(productId, field02));
    }

    if(showField03Column) {
      linearLayout.addView(getLastVisitTextView(productId, field03));
    }
  }

  /**
   * Builds a read-only cell with the last-visit text of one field for the product.
   */
  private TextView getLastVisitTextView(String productId, String field){
    TextView lastVisitTextView = new TextView(mActivity);
    lastVisitTextView.setEnabled(false);
    lastVisitTextView.setLayoutParams(new LinearLayout.LayoutParams(
            lastVisitCellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
    lastVisitTextView.setBackgroundResource(R.drawable.table_cell_bg_dark);
    lastVisitTextView.setText(lastVisitTextColumnHelper.getLastVisitText(lastVisitRowDataList, productId, field));
    lastVisitTextView.setTextColor(Color.BLACK);
    lastVisitTextView.setGravity(Gravity.CENTER_VERTICAL);
    lastVisitTextView.setPadding(10, 0, 5, 0);
    return lastVisitTextView;
  }

  private boolean disabledRowId(String productId){
    return rowIdToDisabled != null && rowIdToDisabled.equals(productId);
  }

  /**
   * Creates the filter dialog with four spinners, preselecting entries from lastFilterPositions.
   */
  private void buildFilterDialog()
  {
    filterDialog = new Dialog(mActivity);
    filterDialog.setContentView(R.layout.monitoring_dialog_filter);
    filterDialog.setTitle(R.string.monitoring_dialog_filter_title);
    // Widens the dialog window to the full parent width.
    WindowManager.LayoutParams attributes = filterDialog.getWindow().getAttributes();
    attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
    filterDialog.getWindow().setAttributes(attributes);

    okFilterDialogButton = (Button) filterDialog.findViewById(R.id.monitoringFilterOkButton);
    okFilterDialogButton.setOnClickListener(this);

    //Filter one
    filterOneSpinner = (Spinner) filterDialog.findViewById(R.id.monitoringFilterSpinner1);
    filterOneSpinner.setOnItemSelectedListener(this);
    Vector filterOneNames = new Vector<>();
    int filterOneSelection = 0;
    for (int index = 0; index < ProductsList.getInstance().getFilterOneItems().size(); index++)
    {
      String[] filterItem = (String[]) ProductsList.getInstance().getFilterOneItems().get(index);
      filterOneNames.add(filterItem[1]);
      // Element 0 of each item is compared with the saved value and element 1 is the label shown.
      // The selection falls back to index 0 when no item matches.
      if (filterItem[0].equals(String.valueOf(lastFilterPositions[0])))
        filterOneSelection = index;
    }
    ArrayAdapter filterOneAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, filterOneNames);
    filterOneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    filterOneSpinner.setAdapter(filterOneAdapter);
    filterOneSpinner.setSelection(filterOneSelection);

    //Filter two depends on filter one
    filterTwoSpinner = (Spinner) filterDialog.findViewById(R.id.monitoringFilterSpinner2);
    filterTwoSpinner.setEnabled(false);
    // Filter two starts disabled and gets entries only when filter one is on a non-first entry. No
    // selection listener is set on it here.
    if (filterOneSelection > 0)
      rebuildFilterTwoSpinner(filterOneSelection, lastFilterPositions[1]);

    //Filter three
    filterThreeSpinner = (Spinner) filterDialog.findViewById(R.id.monitoringFilterSpinner3);
    filterThreeSpinner.setOnItemSelectedListener(this);
    Vector filterThreeNames = new Vector<>();
    int filterThreeSelection = 0;
    for (int index = 0; index < ProductsList.getInstance().getFilterThreeItems().size(); index++)
    {
      String[] filterItem = (String[]) ProductsList.getInstance().getFilterThreeItems().get(index);
      filterThreeNames.add(filterItem[1]);
      if (filterItem[0].equals(String.valueOf(lastFilterPositions[2])))
        filterThreeSelection = index;
    }
    ArrayAdapter filterThreeAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, filterThreeNames);
    filterThreeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    filterThreeSpinner.setAdapter(filterThreeAdapter);
    filterThreeSpinner.setSelection(filterThreeSelection);

    //Sort four
    filterFourSpinner = (Spinner) filterDialog.findViewById(R.id.monitoringFilterSpinner4);
    filterFourSpinner.setOnItemSelectedListener(this);
    Vector sortFourNames = new Vector<>();
    int sortFourSelection = 0;
    for (int index = 0; index < ProductsList.getInstance().getSortFourItems().size(); index++)
    {
      String[] sortItem = (String[]) ProductsList.getInstance().getSortFourItems().get(index);
      sortFourNames.add(sortItem[1]);
      if (sortItem[0].equals(String.valueOf(lastFilterPositions[3])))
        sortFourSelection = index;
    }
    ArrayAdapter sortFourAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, sortFourNames);
    sortFourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    filterFourSpinner.setAdapter(sortFourAdapter);
    filterFourSpinner.setSelection(sortFourSelection);

    // The array is zeroed after it has been used to pick the initial selections. The cancel
    // listener reads it at cancel time, so right after this line cancelling would select position
    // 0 in every spinner.
    lastFilterPositions = new int[4];

    filterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        filterOneSpinner.setSelection(lastFilterPositions[0]);
        filterTwoSpinner.setSelection(lastFilterPositions[1]);
        filterThreeSpinner.setSelection(lastFilterPositions[2]);
        filterFourSpinner.setSelection(lastFilterPositions[3]);
      }
    });
  }

}
