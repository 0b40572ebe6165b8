package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener, View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener, AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

    private static final String TAG;

    Activity mActivity = null;

    private boolean formDialogShown = false;

    boolean hasTargetField = false;

    private Vector<SimpleFormItem> formItems;
    private Vector<SimpleFormItem> dataFormItems;
    private int stockType = -1;

    private int screenMode;
    private boolean useListings;
    private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;

    private int formId;
    private int dataFormId;
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private Hashtable<String, Boolean> selectedProducts;

    private MainRecyclerAdapter mainRecyclerAdapter;
    private FixedColumnAdapter fixedColumnAdapter;

    private String priceListId = "";
    private Map<String, List<ShelfAvailabilityItem>> shelfAvailabilityMap;

    /**
     * Handles the save and cancel buttons of the product form dialog. Any view other than the save
     * button is treated as cancel.
     */
    private class FormDlgOnClickListener implements View.OnClickListener {

        private Dialog formDialog;
        private Button saveDialogButton;
        private Button cancelDialogButton;

        public FormDlgOnClickListener(Dialog formDialog, Button saveDialogButton, Button cancelDialogButton) {
            this.formDialog = formDialog;
            this.saveDialogButton = saveDialogButton;
            this.cancelDialogButton = cancelDialogButton;
        }

        @Override
        public void onClick(View view) {
            if (view == saveDialogButton) {
                boolean noValidTarget = false;
                // Saving is blocked while the target field is empty or "0". The dialog stays open
                // and a toast is shown.
                if (hasTargetField) {
                    // only the first target field is checked
                    for (SimpleFormItem item : formItems) {
                        if (item.getFieldNum() == 108) {
                            if (item.getValue().isEmpty() || item.getValue().equals("0")) {
                                noValidTarget = true;
                            }
                            break;
                        }
                    }
                }

                if (!noValidTarget) {
                    // The dialog flag is cleared before the save task runs, so another dialog can
                    // be opened.
                    showProgress();
                    formDialog.dismiss();
                    formDialogShown = false;
                    // String.valueOf turns a missing tag into the text "null", not a null id.
                    String productId = String.valueOf(saveDialogButton.getTag(R.string.tag_product_id));
                    SaveDialogFormTask saveDialogFormTask = new SaveDialogFormTask();
                    saveDialogFormTask.execute(productId);
                } else {
                    Toast.makeText(mActivity, R.string.no_target_selected, Toast.LENGTH_SHORT).show();
                }
            } else {
                formDialog.dismiss();
                formDialogShown = false;
                // Here the tag is cast directly, so a missing tag gives null.
                String productId = (String) view.getTag(R.string.tag_product_id);

                // In this mode closing the dialog toggles the product's selection and its
                // checkbox.
                if (screenMode == 3) {
                    ViewGroup vg = (ViewGroup) view.getParent();
                    CheckBox checkBox = null;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        try {
                            checkBox = (CheckBox) vg.getChildAt(1);
                            break;
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    if (checkBox != null) {
                        // A missing entry counts as unselected. Deselecting removes the entry
                        // rather than storing false.
                        if (selectedProducts.get(productId) != null && selectedProducts.get(productId)) {
                            checkBox.setChecked(false);
                            selectedProducts.remove(productId);
                        } else {
                            checkBox.setChecked(true);
                            selectedProducts.put(productId, true);
                        }
                    }
                }

                String flag = (String) view.getTag(R.string.tag_product_name_field);
                // Only views tagged with "1" as the product name field go on to the order or row
                // handling.
                if (flag != null && flag.equals("1")) {
                    int productPosition = -1;
                    try {
                        // The position stays -1 when the product is not in the index or the value
                        // is not numeric. The brand lookup below then fails and the brand stays
                        // "0".
                        productPosition = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex().get(productId));
                    } catch (Exception e) {
                    }
                    // Modes 4 and 6 update order values and move the brand spinner to the
                    // product's brand. Other modes pass the click on to the parent row.
                    if (screenMode == 4 || screenMode == 6) {
                        updateOrderValues(productId);
                        String productBrand = "0";
                        try {
                            productBrand = ProductsList.getInstance().getProductsToShow().get(productPosition)[5];
                        } catch (Exception e) {
                        }
                        moveBrandSpinnerToProductsBrand(productBrand);
                    } else {
                        ViewGroup vg = (ViewGroup) view.getParent();
                        vg.performClick();
                    }
                }
            }
        }
    }

    /**
     * Refreshes unit-dependent fields of the open dialog for the product tagged on its save
     * button.
     */
    private class FormDialogOnItemChangegListener implements SimpleFormItem.SimpleFormItemListener {

        private Dialog formDialog;

        public FormDialogOnItemChangegListener(Dialog formDialog) {
            this.formDialog = formDialog;
        }

        public void onSimpleFormItemValueChanged(SimpleFormItem formItem) {
            // a change of the unit of measure refreshes the dependent fields of the dialog
            if (formItem.getFieldNum() == 215) {
                if (formDialog != null) {
                    Button saveDialogButton = formDialog.findViewById(R.id.monitoringDialogFormSaveButton);
                    String prodId = (String) (saveDialogButton.getTag(R.string.tag_product_id));
                    Bpower2Logs.Companion.i(TAG, "prodId:" + prodId);
                    if (formItems == null || prodId == null) {
                        return;
                    }
                    // Only visible items are refreshed.
                    for (int i = 0; i < formItems.size(); i++) {
                        if (formItems.get(i).isVisible()) {
                            SimpleFormItem item = formItems.get(i);
                            if (item.getFieldNum() == 208) {
                                if (!item.isEditable()) {
                                    Vector<String[]> uoms = ProductsList.getInstance().getProductUOM(prodId);
                                    for (int z = 0; z < uoms.size(); z++) {
                                        // The unit is matched on column 0 and its column 2 is
                                        // shown in the read-only field.
                                        if (uoms.get(z)[0].equals(formItem.getValue())) {// if uom is ok
                                            item.setVisibleValueInView((uoms.get(z)[2]));
                                            break;
                                        }
                                    }
                                }
                            }
                            if (item.getFieldNum() == 98) {
                                String agencyId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
                                int storeQuantity = ProductsList.getInstance().currentStorageQuantity(prodId, stockType, agencyId);
                                // Zero or negative stock leaves the shown value unchanged.
                                if (storeQuantity <= 0) {
                                    continue;
                                }
                                String currentUOMID = formItem.getValue();
                                Bpower2Logs.Companion.i(TAG, "currentUOMID:" + currentUOMID);
                                Bpower2Logs.Companion.i(TAG, "storeQuantity:" + storeQuantity);
                                if (!currentUOMID.equals("")) {
                                    // An empty unit id leaves the base quantity as is. Otherwise
                                    // the quantity is divided by the unit factor and the int cast
                                    // truncates it, so 25 with a factor of 12 shows 2.
                                    storeQuantity = (int) (storeQuantity / ProductsList.getInstance().getUOMsFactor(prodId, currentUOMID));
                                }
                                item.setVisibleValueInView(String.valueOf(storeQuantity));
                            }
                            if (item.getFieldNum() == 91) {
                                // Fields 91 and 92 read stock for the user id held in the registry
                                // (0 when unset) with fixed stock types, not the fragment's
                                // stockType or rep id.
                                int repId = SysRegistryUtils.getInstance().getRegistryValue("warehouse_headquarter_user_id", 0);
                                int storeQuantity = ProductsList.getInstance().currentStorageQuantity(prodId, 101, repId + "");
                                if (storeQuantity <= 0) {
                                    continue;
                                }
                                String currentUOMID = formItem.getValue();
                                if (!currentUOMID.equals("")) {
                                    storeQuantity = (int) (storeQuantity / ProductsList.getInstance().getUOMsFactor(prodId, currentUOMID));
                                }
                                item.setVisibleValueInView(String.valueOf(storeQuantity));
                            }
                            if (item.getFieldNum() == 92) {
                                int repId = SysRegistryUtils.getInstance().getRegistryValue("warehouse_headquarter_user_id", 0);
                                int storeQuantity = ProductsList.getInstance().currentStorageQuantity(prodId, 102, repId + "");
                                if (storeQuantity <= 0) {
                                    continue;
                                }
                                String currentUOMID = formItem.getValue();
                                if (!currentUOMID.equals("")) {
                                    storeQuantity = (int) (storeQuantity / ProductsList.getInstance().getUOMsFactor(prodId, currentUOMID));
                                }
                                item.setVisibleValueInView(String.valueOf(storeQuantity));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every product of each active, location-set, inverse-mandatory shelf as having the
     * shelf field set to "1". With listings on, it also marks the product available on that shelf.
     */
    private class CheckMandatoryForInverseTask extends AsyncTask<Void, Void, Void> {
        Activity act = null;

        CheckMandatoryForInverseTask(Activity act) {
            this.act = act;
        }


        @Override
        protected void onPreExecute() {
            // Progress is shown only while the activity is alive.
            if (mActivity != null && !mActivity.isFinishing()) {
                showProgress();
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            // If parsing fails, today keeps its time of day. A shelf whose end date is today would
            // then count as expired.
            Date today = Calendar.getInstance().getTime();
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
            try {
                today = curFormater.parse(curFormater.format(today)); //czyszczenie czesci czasowej
            } catch (ParseException e) {
                Bpower2Logs.Companion.e(TAG, e.getMessage());
            }

            Vector<String> availableShelves = ProductsList.getInstance().getCurrentlySetShelves();
            // The key is suffixed with formId, so each form names its own shelf field. An unset
            // key gives 0.
            int fieldNum = SysRegistryUtils.getInstance().getRegistryValue("szablon_polki_pole_nr_uinum" + formId, 0);

            Vector<ProductsShelf> allShelves = ProductsList.getInstance().getAllShelves();
            for (int i = 0; i < allShelves.size(); i++) {
                ProductsShelf shelf = allShelves.get(i);

                // Both ends are inclusive, so a shelf beginning or ending today is still active.
                if (!(today.before(shelf.getBeginDate()) || today.after(shelf.getEndDate()))) { //sprawdzenie, czy polka nie jest przeterminowana
                    if (availableShelves != null && availableShelves.contains(shelf.getId())) {  //sprawdzenie, czy polka jest w podanych lokacjach
                        if (shelf.isInverseMandatory()) {
                            for (int j = 0; j < shelf.getShelfProductsList().size(); j++) {
                                String productId = shelf.getShelfProductsList().get(j);
                                // When there is no data form, the main form's items carry the
                                // shelf field.
                                Vector<SimpleFormItem> aFormItems = (dataFormId == 0) ? formItems : (dataFormItems);
                                for (int k = 0; k < aFormItems.size(); k++) {
                                    if (aFormItems.get(k).getFieldNum() == fieldNum) {
                                        aFormItems.get(k).setIsValueChanged(true);
                                        Hashtable<Integer, String> itemHash = new Hashtable<>();
                                        itemHash.put(aFormItems.get(k).getFieldNum(), "1");
                                        Vector<Hashtable<Integer, String>> items = new Vector<>();
                                        items.add(itemHash);
                                        // The product's screen values are replaced by one row
                                        // holding "1" in the shelf field. Its monitoringFormItems
                                        // entry is removed, so only this row stays for that
                                        // product.
                                        visibleScreenFormValues.put(productId, items);
                                        monitoringFormItems.remove(productId);

                                    }
                                }
                            }
                            if (useListings) {
                                for (String shelfProductId : shelf.getShelfProductsList()) {
                                    // With listings on, every product of such a shelf needs an
                                    // entry in shelfAvailabilityMap, or this loop throws on the
                                    // missing list.
                                    for (ShelfAvailabilityItem availabilityItem : shelfAvailabilityMap.get(shelfProductId)) {
                                        if (availabilityItem.shelfId.equals(shelf.getId())) {
                                            availabilityItem.available = true;
                                            // Only the first availability entry for this shelf is
                                            // marked.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mActivity != null && !mActivity.isFinishing()) {
                dismissProgress();
                // Both adapters are notified so the fixed column and the main grid show the same
                // rows.
                mainRecyclerAdapter.notifyDataSetChanged();
                fixedColumnAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reloads the price list off the UI thread before the screen start continues.
     */
    private class RefreshPriceListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            ProductsList.getInstance().refreshPriceList(priceListId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The screen start continues only after the price list refresh has finished.
            continueScreenStart();
        }
    }
}
