package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.ShelfData;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.wpp.WppItem;
import pl.sellero.sfa.functions.QRCodeScanner;
import pl.sellero.sfa.functions.WppItemListSingleton;
import pl.sellero.sfa.functions.WppProductReader;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.SimpleSignatureScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTask;
import pl.sellero.sfa.system.VisitFormDataTaskListener;

import timber.log.Timber;

/**
 * Monitoring form screen with product rows, shelf filter and listing dialogs, search, signature
 * and save flow.
 */
public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener,
        View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        SimpleFormItem.SimpleFormItemListener, DialogFactoryListener, AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

    /**
     * Static, so the flag is shared by every instance of this fragment.
     */
    public static boolean dataHasChanged = false;
    public static boolean listingsDataHasChanged = false;
    private boolean searchByWordChanged = false;
    private boolean notEditable = false;
    private int visitId;
    private int customerId;
    private int merchantId;
    private Date startDate;
    private VisitFormDataTask visitFormDataTask;
    private int formId;
    /**
     * Index into shelfItems, where 0 is the "all" entry. -1 means nothing is selected yet.
     */
    private int shelfSelectedPos = -1;
    private boolean clickExtraWppShelf = false;
    private boolean isSignatureObligatory;
    private final List<ShelfData> shelfDataList = new ArrayList<>();
    private final List<String> ongoingProductNameList = new ArrayList<>();

    private MainRecyclerAdapter mainRecyclerAdapter;
    private FixedColumnAdapter fixedColumnAdapter;
    private String searchWord = "";

    private boolean isNewForm = true;
    Activity mActivity = null;
    private static boolean isSaved = false;
    private boolean isSaveForm = false;
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private Map<String, List<ShelfAvailabilityItem>> shelfAvailabilityMap;
    private Dialog searchDialog;
    private Dialog listingDialog;

    private void filterCurrentlySetShelves( Vector<String> shelfItems, int shlefId ) {
        List<String> sloTypes = getShelfsIdToShow();
        Vector<String> currentlySetShelves = ProductsList.getInstance().getCurrentlySetShelves();
        if ( currentlySetShelves != null ) {
            for ( ProductsShelf shelf : ProductsList.getInstance().getAllShelves() ) {
                if ( currentlySetShelves.contains( shelf.getId() ) ) {
                    String shelfItem = shelf.getName() + " (" + shelf.getType() + ")";
                    shelfItems.add( shelfItem );

                    // shelfItems gets every currently set shelf, but shelfDataList, which feeds
                    // the filter dialog, is limited to the configured sloTypes. A null list means
                    // no type filter.
                    if (sloTypes == null)
                        shelfDataList.add(new ShelfData(shelf.getId(), shelfItem));
                    else if ( sloTypes.contains( shelf.getSloType() ) )
                        shelfDataList.add( new ShelfData(shelf.getId(), shelfItem) );

                    // A default id of -2 means "preselect the first real shelf": row 0 is always
                    // the "all" entry, so the first shelf added makes the size 2 and lands at
                    // index 1.
                    if ( shlefId == -2 )
                        if ( shelfItems.size() == 2 )
                            shelfSelectedPos = 1;

                    // Any other non-negative default id selects the matching shelf's row. An id of
                    // -1 leaves the selection where the caller put it.
                    if ( shlefId != -1 && shlefId != -2 )
                        if ( String.valueOf( shlefId ).equals( shelf.getId() ) )
                            shelfSelectedPos = shelfItems.size() - 1;
                }
            }
        }
    }

    private void filterShelvesForProduct( Vector<String> shelfItems, List<Boolean> shelvesAvailable, int shlefId, String prodId,
                                          Hashtable<String, ProductsShelf> h, boolean isEditable) {
        for ( ProductsShelf shelf : ProductsList.getInstance().getShelvesByProductId( prodId ) ) {
            String shelfItem = shelf.getName() + " (" + shelf.getType() + ")";
            shelfItems.add( shelfItem );
            h.put( shelfItem, shelf );

            if ( shlefId == -2 )
                if ( shelfItems.size() == 2 )
                    shelfSelectedPos = 1;

            if ( shlefId != -1 && shlefId != -2 )
                if ( String.valueOf( shlefId ).equals( shelf.getId() ) )
                    shelfSelectedPos = shelfItems.size() - 1;

            // Requires shelfAvailabilityMap to hold a list for prodId; a missing key throws here.
            for ( ShelfAvailabilityItem listItem : shelfAvailabilityMap.get(prodId) ) {
                if ( listItem.shelfId.equals( shelf.getId() ) ) {
                    shelvesAvailable.add(listItem.available);
                    break;
                }
            }

            // Pads with false when the product has no availability entry for this shelf, so
            // shelvesAvailable stays index-aligned with shelfItems. Row 0 is covered by the false
            // the caller adds for "all".
            if ( shelfItems.size() > shelvesAvailable.size() )
                shelvesAvailable.add( false );
        }
    }

    /**
     * With a null item, builds a single-choice shelf filter for the list. With an item, builds a
     * multi-choice editor for that product's shelf availability, read-only when notEditable is
     * set.
     */
    private Dialog buildListingsDialog(SimpleFormItem item) {
        final String prodId = item != null ? item.getValue() : null;
        final int fieldNum = item != null ? item.getFieldNum() : 0;
        final boolean isEditable = !notEditable;
        final Vector<String> shelfItems = new Vector<>();
        final List<Boolean> shelvesAvailable = new ArrayList<>();
        final Hashtable<String, ProductsShelf> h = new Hashtable<>();
        final String[] itemTempDialog = { null };

        String allItemsStr = getString(R.string.all_list_position_label);
        shelfItems.add(allItemsStr);
        shelfDataList.add(new ShelfData("0", allItemsStr));

        final String extraWppShelfItem = getContext().getString(R.string.extra_wpp_shelf_label);
        // The extra WPP entry goes only into shelfDataList, not shelfItems. getItemsToDialog picks
        // it up by its title.
        if (SysRegistryUtils.getInstance().getStringRegistryValue("szablon_polki_wyswietlaj_promocje_uinum" + formId, "0").equals("1")) {
            shelfDataList.add(new ShelfData("0", extraWppShelfItem));
            getWppOngoingProductsId();
        }
        shelvesAvailable.add( false );
        shelfSelectedPos = 0;
        int shlefId = SysRegistryUtils.getInstance().getRegistryValue("szablon_polki_domyslny_id", -1);
        if (prodId != null) {
            filterShelvesForProduct( shelfItems, shelvesAvailable, shlefId, prodId, h, isEditable );
        }else{
            filterCurrentlySetShelves( shelfItems, shlefId );
        }
        // Returns null when no shelf was added beyond "all", so callers must handle a missing
        // dialog.
        if (shelfItems.size() == 1 && shelfItems.get(0).equals(getString(R.string.all_list_position_label))) return null;
        CharSequence[] items = new CharSequence[ shelfItems.size() ];
        for ( int i=0; i<shelfItems.size(); i++ ) {
            items[i] = shelfItems.get(i);
        }
        itemTempDialog[0] = extraWppShelfItem;
        CharSequence[] itemsTmp = getItemsToDialog(shelfItems, itemTempDialog[0]);
        AlertDialog.Builder b = new AlertDialog.Builder( mActivity );
        b.setTitle( R.string.vm_menu_listing_label );
        AlertDialog dialog;
        if (prodId == null) {
            b.setSingleChoiceItems( itemsTmp, shelfSelectedPos, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int selectedItemPos ) {
                    String itemStr = itemsTmp[selectedItemPos].toString();
                    clickExtraWppShelf = itemStr.equals(itemTempDialog[0]);
                    // The extra WPP label is never put into shelfItems, so choosing it gives a
                    // position of -1. clickExtraWppShelf records that choice instead.
                    shelfSelectedPos = shelfItems.indexOf(itemStr);
                    filterList();
                    dialog.dismiss();
                }
            } );
        } else {
            // This flag is static and is reset each time a product dialog is built, so it only
            // reflects taps in the current dialog.
            listingsDataHasChanged = false;
            boolean[] checkedItemsArray = new boolean[shelvesAvailable.size()];
            boolean allItemsChecked = true;
            // When editable, the "all" row (index 0) is not copied. It is shown checked only if
            // every real shelf is available. When read-only, all rows are copied as stored, and
            // row 0 stays false.
            if (items.length > 1 || !isEditable) {
                for (int i = (isEditable) ? 1 : 0; i < shelvesAvailable.size(); ++i) {
                    checkedItemsArray[i] = shelvesAvailable.get(i);
                    if (!checkedItemsArray[i]) {
                        allItemsChecked = false;
                    }
                }
                if (allItemsChecked && isEditable) {
                    checkedItemsArray[0] = true;
                }
            }
            b.setMultiChoiceItems( items, checkedItemsArray,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick( DialogInterface dialog, int clickedItemPos, boolean checkState ) {
                            AlertDialog tmp_dialog = (AlertDialog) dialog;
                            // Read-only mode undoes each tap by restoring the previous check
                            // state. checkedItemsArray is left untouched.
                            if (!isEditable) {
                                tmp_dialog.getListView().setItemChecked(clickedItemPos, !checkState);
                            } else {
                                listingsDataHasChanged = true;
                                checkedItemsArray[clickedItemPos] = checkState;
                                // Toggling "all" sets every row to the same state. Toggling any
                                // other row recomputes "all" as checked only when every non-"all"
                                // row is checked.
                                if ( items[clickedItemPos].equals( getString( R.string.all_list_position_label ) ) ) {
                                    for ( int i=0; i<items.length; i++ ) {
                                        checkedItemsArray[i] = checkState;
                                        tmp_dialog.getListView().setItemChecked( i, checkState );
                                    }
                                } else {
                                    boolean checkAll = true;
                                    for ( int i=0; i<items.length && checkAll; i++ ) {
                                        if ( !items[i].equals( getString( R.string.all_list_position_label ) ) ) {
                                            if ( !checkedItemsArray[i] ) {
                                                checkAll = false;
                                            }
                                        }
                                    }
                                    for ( int i=0; i<items.length; i++ ) {
                                        if ( items[i].equals( getString( R.string.all_list_position_label ) ) ) {
                                            checkedItemsArray[i] = checkAll;
                                            tmp_dialog.getListView().setItemChecked( i, checkAll );
                                        }
                                    }
                                }
                            }
                        }
                    } );
            b.setPositiveButton( R.string.button_ok_label, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int id ) {
                    dialog.dismiss();
                    // Read-only dialogs close without writing anything, and unchanged editable
                    // dialogs also skip the write-back.
                    if (!isEditable) return;
                    if (listingsDataHasChanged == true) {
                        dataHasChanged = true;
                        item.setIsValueChanged(true);
                        boolean oneOfAvailable = false;
                        for ( int i=0; i<items.length; i++ ) {
                            // The "all" row has no entry in h, so only real shelves are written
                            // back to shelfAvailabilityMap and counted in oneOfAvailable.
                            ProductsShelf shelf = h.get( items[i] );
                            if ( shelf != null ) {
                                for ( ShelfAvailabilityItem listItem : shelfAvailabilityMap.get(prodId) ) {
                                    if ( listItem.shelfId.equals( shelf.getId() ) ) {
                                        listItem.available = checkedItemsArray[i];
                                        break;
                                    }
                                }
                                oneOfAvailable |= checkedItemsArray[i];
                            }
                        }
                        // The product's field value is "1" if at least one shelf is available,
                        // otherwise "0". It is stored in the first row's table at fieldNum, and a
                        // one-row vector is created when the product has no values yet.
                        Vector<Hashtable<Integer, String>> prodValuesList = visibleScreenFormValues.get(prodId);
                        if (prodValuesList == null) {
                            prodValuesList = new Vector<>();
                            prodValuesList.add(new Hashtable<>());
                            visibleScreenFormValues.put(prodId, prodValuesList);
                        }
                        prodValuesList.get(0).put(fieldNum, oneOfAvailable ? "1" : "0");
                        mainRecyclerAdapter.notifyDataSetChanged();
                        fixedColumnAdapter.notifyDataSetChanged();
                        onSimpleFormItemValueChanged(item);
                    }
                }
            } );
            if (isEditable) {
                // Read-only dialogs offer only OK.
                b.setNegativeButton(R.string.button_cancel_label, (dialogInterface, i) -> dialogInterface.dismiss());
            }
        }
        dialog = b.create();
        // Only the filter dialog is kept in listingDialog; product dialogs are returned and not
        // stored.
        if (prodId == null) {
            listingDialog = dialog;
        }
        return dialog;
    }

    /**
     * Keeps shelfDataList order and includes only entries shown in shelfItems plus the extra WPP
     * entry.
     */
    private CharSequence[] getItemsToDialog(Vector<String> shelfItems, String extraWppShelfItem) {

        CharSequence[] itemsTmp = new CharSequence[shelfDataList.size()];

        int i = 0;
        for (ShelfData shelfData: shelfDataList) {
            if(shelfItems.contains(shelfData.getTitle())) {
                itemsTmp[i] = shelfData.getTitle();
                i++;
            } else {
                if(shelfData.getTitle().equals(extraWppShelfItem)) {
                    itemsTmp[i] = extraWppShelfItem;
                    i++;
                }
            }
        }
        return itemsTmp;
    }

    /**
     * Reads a comma-separated list of types. "not_exist" marks an unset key and yields null,
     * meaning no filter. Parts are not trimmed: "A, B" gives "A" and " B".
     */
    private List<String> getShelfsIdToShow() {
        String register = SysRegistryUtils.getInstance().getStringRegistryValue("szablon_polki_wyswietlaj_typy_uinum" + formId, "not_exist");
        if (register.equals("not_exist")) {
            return null;
        } else {
            return Arrays.asList(register.split(","));
        }
    }

    /**
     * Collects product names from ONGOING WPP rows only. A row whose wpzEnumObject is "2" is
     * expanded to its product list by item id; any other row contributes its own name.
     */
    private void getWppOngoingProductsId() {
        WppItemListSingleton.getInstance().getWppItemList(getContext(), String.valueOf(customerId),
                multilineRowWPPList -> multilineRowWPPList
                        .stream()
                        .filter(item -> item.getWppItemType() == WppItem.WppItemType.ONGOING)
                        .collect(Collectors.toList())
                        .forEach(item -> item.getMultilineRowItemList()
                                .forEach(item1 -> {
                                    if (item1.wpzEnumObject.equals("2")) {
                                        List<String> prodList = WppProductReader.getProductList(String.valueOf(
                                                item1.getItemId()));
                                        for (String prodName : prodList) {
                                            addProductToList(prodName);
                                        }
                                    } else {
                                        addProductToList(String.valueOf(item1.name));
                                    }
                                })
                        )
        );
    }

    /**
     * Skips names already present, so the list has no duplicates.
     */
    private void addProductToList( String prodName ) {
        if ( !ongoingProductNameList.contains( prodName ) )
            ongoingProductNameList.add( prodName );
    }

    private void buildSearchDialog(String strToScanner) {
        final Activity act = mActivity;
        searchDialog = new Dialog( mActivity );
        searchDialog.setTitle(R.string.app_name);

        LayoutInflater li = (LayoutInflater) mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View searchDialogView = li.inflate( R.layout.monitoring_dialog_search, null );

        final Button okButton = searchDialogView.findViewById( R.id.monitoringSearchDialogOkButton );
        okButton.setEnabled( false );
        final TextView searchTextView = searchDialogView.findViewById( R.id.monitoringSearchDialogNameTextView );
        // The text is set before the watcher is attached, so a prefilled value leaves OK disabled
        // until the user edits the field.
        searchTextView.setText(strToScanner);
        searchTextView.addTextChangedListener( new TextWatcher() {
            public void afterTextChanged( Editable s ) {
            }

            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                if ( s.length() == 0 )
                    okButton.setEnabled( false );
                else
                    okButton.setEnabled( true );
            }
        } );
        okButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                String textFromTextField = searchTextView.getText().toString();
                // Trimmed, so whitespace-only input searches with an empty word, the same as Skip.
                searchWord = textFromTextField.trim();
                searchByWordChanged = true;
                new MonitoringDataManager().execute(2);
                searchDialog.dismiss();
            }
        } );
        Button cancelButton = searchDialogView.findViewById( R.id.monitoringSearchDialogCancelButton );
        cancelButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                searchDialog.dismiss();
            }
        } );
        Button scanButton = searchDialogView.findViewById( R.id.monitoringSearchDialogScanButton );
        scanButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                searchDialog.dismiss();
                QRCodeScanner.openInActivity( act, getContext(), 1111 );
            }
        } );
        Button skipButton = searchDialogView.findViewById( R.id.monitoringSearchDialogSkipButton );
        skipButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                searchTextView.setText("");
                searchWord = "";
                searchByWordChanged = true;
                new MonitoringDataManager().execute(2);
                searchDialog.dismiss();
            }
        } );

        searchDialog.setContentView( searchDialogView );
        // Back dismisses the dialog; a tap outside it does not.
        searchDialog.setCancelable( true );
        searchDialog.setCanceledOnTouchOutside( false );

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom( searchDialog.getWindow().getAttributes() );
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.horizontalMargin = 10.0F;
        searchDialog.getWindow().setAttributes( lp );
    }

    private void showProductOnlineCardQuestionDialog(final String prodCardUrl) {
        final Activity act = mActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder( mActivity );
        builder.setMessage(R.string.message_product_online_card_question).setCancelable( false )
                .setPositiveButton( getString( R.string.button_yes_label ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        dialog.cancel();
                        try {
                            Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( prodCardUrl ) );
                            startActivity( i );
                        } catch ( Exception e ) {
                            Toast.makeText( act, R.string.message_user_action_error, Toast.LENGTH_LONG ).show();
                        }
                    }
                } )
                .setNegativeButton( getString( R.string.button_no_label ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        dialog.cancel();
                    }
                } );
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void saveMonitoring(String stringToSave, List<ContentValues> cvList, List<ContentValues> cvShelvesList, String signatureFilePath) {
        visitFormDataTask = new VisitFormDataTask( getContext(), 3, this, visitId, formId, customerId, startDate, merchantId );
        visitFormDataTask.setStringToSave(stringToSave);
        visitFormDataTask.setCvList(cvList);
        visitFormDataTask.setShelvesCvList( cvShelvesList );
        visitFormDataTask.setSignaturePath(signatureFilePath);
        // New forms run the task with mode 2, existing forms with mode 1.
        if (isNewForm)
            visitFormDataTask.execute(2);
        else
            visitFormDataTask.execute(1);
    }

    private void makeOutputData() {
        // When a signature is required, parsing is not started here; the signature screen comes
        // first.
        if(isSignatureObligatory) {
            startSignatureScreen();
        } else {
            showProgress();
            new MonitoringDataParser( mActivity).execute(1);
        }
    }

    private void startSignatureScreen() {
        Timber.tag("DEBUG_TAG").d("Starting trace: %s Form id %s", Traces.SIGNATURE_SCREEN, formId);
        Map<String,Object> params = new HashMap<>();
        params.put("PMT_NUM1", formId);

        PerformanceTrace signatureDialogTrace =
                SfaPerformanceMonitor.getInstance().getTrace("SIGNATURE_QUESTION_DIALOG", params, false);
        DialogFactory.getAlertDialog(mActivity, getString(R.string.signature_obligatory_for_form_message), 1,
                    new DialogFactoryListener() {
                        @Override
                        public void dialogButtonPressed(int dialogType, int which) {
                            signatureDialogTrace.finish(false);
                            Intent intent = SimpleSignatureScreen.newInstance(mActivity, true);
                            intent.putExtra("FORM_ID", formId);
                            startActivityForResult(intent, 200);
                        }
                    }
            ).show();
        // Started after show(). The trace is finished when the dialog button is pressed.
        signatureDialogTrace.start();
    }

    private void checkFormReport() {
        // startActivityForResult needs the fragment attached, so nothing happens when it is
        // detached or has no activity.
        if (isAdded() && mActivity != null) {
            Intent intent = new Intent(mActivity, ReportScreen.class);
            intent.putExtra("report_screen_report_mode", 3);
            intent.putExtra("customer_id", String.valueOf(customerId));
            intent.putExtra("report_of_audited_rep", false);
            startActivityForResult(intent, 1114);
        }
    }

    private void showSaveQuestionDialog() {
        Map<String,Object> params = new HashMap<>();
        params.put("PMT_NUM1", formId);
        PerformanceTrace questionDialogTrace =
                SfaPerformanceMonitor.getInstance().getTrace(Traces.QUESTION_DIALOG, params, false);
        AlertDialog.Builder builder = new AlertDialog.Builder( mActivity );
        builder.setMessage(R.string.message_data_changed).setCancelable( false )
                .setPositiveButton( getString( R.string.button_yes_label ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        questionDialogTrace.finish(false);
                        dialog.cancel();
                        saveForm();
                        // Set only after saveForm() returns.
                        isSaveForm = true;
                    }
                } )
                .setNegativeButton( getString( R.string.button_no_label ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        questionDialogTrace.finish(false);
                        dialog.cancel();
                        // isSaved is static, so it is reset after use to keep a later instance
                        // from closing with OK.
                        if (isSaved) {
                            closeWithResultOK();
                            isSaved = false;
                        } else {
                            closeWithoutSave();
                        }
                    }
                } );
        AlertDialog alert = builder.create();
        alert.show();
        questionDialogTrace.start();
    }
}
