package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.SpinnerColorAdapter;
import pl.sellero.sfa.adapters.row.ColorSpinnerRow;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.LastVisitTextColumnHelper;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.SyncRecyclerView;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener, View.OnClickListener, VisitFormDataTaskListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
        AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {
    private static final String TAG;
    private SyncRecyclerView fixedColumnList;
    List<Integer> columnsWidth;
    Vector<String[]> products;
    List<ProductsShelf> orderShelves;
    private Hashtable<String, String> defaultStorageQuantitiesInUoms;
    private Hashtable<String, String> mainStorageQuantity;
    private Hashtable<String, String> mainAvailableQuantity;
    private Vector<SimpleFormItem> formItems;
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private int screenMode;
    private MainRecyclerAdapter mainRecyclerAdapter;
    private FixedColumnAdapter fixedColumnAdapter;
    private int customerId;
    private LinearLayout headerLayout, fixedCellHeader;
    Activity mActivity = null;
    private boolean showOnlyNotEmpty = false;
    private boolean showLastVisitData = false;
    private boolean showPriceCNN = false;
    private boolean showPriceWPP = false;
    private boolean showPricePW = false;
    private boolean showField01Column;
    private boolean showField02Column;
    private boolean showField03Column;
    private LastVisitTextColumnHelper lastVisitTextColumnHelper;
    private String field01;
    private String field02;
    private String field03;
    private boolean hasUomFieldNum = false;
    private boolean hideNoEditable = false;
    private boolean useExtendedVat = false;
    private boolean notEditable = false;
    boolean hasTargetField = false;
    private int collectiveListingFieldNum;
    private int detailedFieldNum;
    private TextView productInfoTextView;

    private int shelfSelectedPos = -1;
    private int searchResultsLimit = 0;
    private Spinner brandsSpinner;
    private Vector<String[]> brandsSpinnerValues;
    private boolean ignoreOnItemSelected;
    private List<String> productsAvailableDuringLastVisit;
    private String sourceStorageValue = "0";

    private boolean isOrderConfirmed = false;

    /**
     * Reconciles saved form values with the current product list and returns true when any entry
     * was dropped; the flag passed in is kept when nothing is removed here. Entries go through the
     * iterator's remove(), since removing through the map while iterating it would throw
     * ConcurrentModificationException.
     */
    private boolean deleteInactiveProducts(boolean removed) {
        if (visibleScreenFormValues != null) {
            Iterator<String> it = visibleScreenFormValues.keySet().iterator();
            while (it.hasNext()) {
                String productIdBatch = it.next();
                String productId = productIdBatch;
                // Only the first row of each product's value list is read; an empty vector here
                // throws instead of being skipped.
                Hashtable<Integer, String> productData = visibleScreenFormValues.get(productId).get(0);
                if (productData != null) {
                    String batchId = productData.get(104);
                    Bpower2Logs.Companion.i(TAG, "batch ID test " + batchId);
                    // In modes other than 0 and 5 the product list indexes batched rows as
                    // "id-batch" (field 104), e.g. "123-45", so the lookup key must be built the
                    // same way.
                    if (screenMode != 0 && screenMode != 5 && batchId != null && batchId.length() > 0) {
                        productId = productId + "-" + batchId;
                    }
                    if (ProductsList.getInstance().getProductIdToIndex().get(String.valueOf(productId)) == null) {
                        // In a confirmed or read-only order, a product missing from the list is
                        // restored from the database by its plain id, so that saved lines stay
                        // visible. In an editable order its values are discarded instead.
                        if (isOrderConfirmed || notEditable) {
                            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select TO3_ID, TO3_NAZWA"
                                    + ", TO3_OPIS, TO3_ID_JEDN_DOMYSL, J.JED_NAZWA, TO3_ID_TO2, TO3_ID_JEDN_PODST, T3D_TXT, TO3_EXID"
                                    + ", TO3_ZAMAWIALNY"
                                    + " from TOWAR3 TO3"
                                    + " left join JEDNOSTKA J on TO3.TO3_ID_JEDN_DOMYSL = J.JED_ID"
                                    + " left join TOWAR2 on TO3.TO3_ID_TO2 = TOWAR2.TO2_ID"
                                    + " left join TOWAR3_DANE on (TO3_ID = T3D_ID_TOW3 and T3D_NR_UIO = 102)"
                                    + " where TO3_ID = ?"
                                    + " order by TO2_SORT asc, TO2_ID asc, TO3_SORT asc, TO3_ID asc",
                                    new String[]{productIdBatch});
                            if (c.moveToFirst()) {
                                // The row follows the products column layout: 0-7 come from the
                                // cursor, 8 and 9 default to "0", 10 is TO3_EXID without leading
                                // zeros, and 11 and 12 are blank, so the row is never treated as a
                                // package.
                                products.add(new String[]{
                                        c.getString(0),
                                        c.getString(1),
                                        c.getString(2),
                                        c.getString(3),
                                        c.getString(4),
                                        c.getString(5),
                                        c.getString(6),
                                        c.getString(7),
                                        "0",
                                        "0",
                                        c.getString(8).replaceFirst("^0+(?!$)", ""),
                                        "",
                                        ""
                                });
                                ProductsList.getInstance().addProdustUom(productIdBatch);
                            }

                            c.close();
                        } else {
                            it.remove();
                            removed = true;
                        }
                    }
                } else {
                    // A product without a first value row is dropped without setting the returned
                    // flag.
                    it.remove();
                }
            }
        }
        return removed;
    }

    /**
     * Builds a pipe-delimited id list so that callers can match whole ids with indexOf("|" + id +
     * "|"). For example, ids 12 and 34 give "|12|34|", which does not match id 1. Shelf id "0"
     * returns null, meaning no shelf filter; a shelf with no products gives "|", which matches
     * nothing.
     */
    private String prepareOrderShelfFilter(int position) {
        ProductsShelf shelf = orderShelves.get(position);
        String result = "|";
        if (shelf.getId().equals("0")) {
            return null;
        } else {
            for (int i = 0; i < shelf.getShelfProductsList().size(); i++) {
                result += shelf.getShelfProductsList().get(i) + "|";
            }
        }
        return result;
    }

    /**
     * Rebuilds products from the previous vector, keeping only rows that pass every filter. A null
     * filter string disables that filter.
     */
    private void filterVoucherList(String filterProdsMatch, String filterBrandMatch, String filterOrderShelfProducts) {
        addProductDataForVouchers();
        Vector<String[]> filteredProducts = products;
        products = new Vector<>();

        for (String[] currProduct : filteredProducts) {
            String productID = currProduct[0];
            boolean add;
            String productID8digitCode = currProduct[8];
            add = filterProdsMatch == null || (filterProdsMatch.indexOf("|" + productID + "|") >= 0);

            // Column 5 holds the brand id.
            add = add && (filterBrandMatch == null || (filterBrandMatch.indexOf("|" + currProduct[5] + "|") >= 0));

            add = add && (filterOrderShelfProducts == null || (filterOrderShelfProducts.indexOf("|" + productID + "|") >= 0));

            // Show only not empty rows.
            if (add && showOnlyNotEmpty) {
                // Checks run in order. Mode 7 read-only rows need product data. Other modes except
                // 0 and 5 need any saved values. Modes 0 and 5 always keep products seen during
                // the last visit, and otherwise need a collective field value other than "0".
                if (screenMode == 7 && notEditable && getProductData(productID, productID8digitCode) == null) {
                    // no data for this product in a non-editable order
                    add = false;
                } else if (screenMode != 5 && screenMode != 0) {
                    add = visibleScreenFormValues.get(productID) != null;
                } else if (productsAvailableDuringLastVisit == null || !productsAvailableDuringLastVisit.contains(productID)) {
                    Vector<Hashtable<Integer, String>> prodFormValues = visibleScreenFormValues.get(productID);
                    add = prodFormValues != null;
                    if (add) {
                        // A field number of 0 means none is configured, so field 101 is checked
                        // instead.
                        int fieldNUmtoCheck = collectiveListingFieldNum == 0 ? 101 : collectiveListingFieldNum;
                        String collFormValue = prodFormValues.get(0).get(fieldNUmtoCheck);
                        add = collFormValue != null && !collFormValue.equals("0");
                    }
                }
            }

            if (add && ProductsList.getInstance().getSearchResultProductsIds() != null) {
                add = ProductsList.getInstance().getSearchResultProductsIds().contains(currProduct[0]);

            }

            if (add && hasUomFieldNum) {
                Vector<String[]> productUOMs = ProductsList.getInstance().getProductUOM(productID, false);
                boolean uomContain = false;
                if (productUOMs != null) {
                    for (int i = 0; i < productUOMs.size(); i++) {
                        String baseUom = productUOMs.get(i)[0];
                        // The row is kept only if the product offers its default unit (column 3).
                        // Failing that, the base unit (column 6) is used; if neither is offered,
                        // or there is no unit list, the row is dropped.
                        if (baseUom.equals(currProduct[3])) {
                            uomContain = true;
                            break;
                        }
                    }
                    if (!uomContain) {
                        for (int i = 0; i < productUOMs.size(); i++) {
                            String baseUom = productUOMs.get(i)[0];
                            if (baseUom.equals(currProduct[6])) {
                                uomContain = true;
                                // fall back to the base unit
                                currProduct[3] = currProduct[6];
                                currProduct[4] = productUOMs.get(i)[1];

                                break;
                            }
                        }
                    }
                }
                add = uomContain;
            }

            if (add) {
                products.add(currProduct);
            }
        }
    }

    private void filterListRefreshScreen() {
        if (isAdded()) {
            if (screenMode == 4 || screenMode == 6) {
                List<ColorSpinnerRow> spinnerItems = new ArrayList<>();

                // Spinner positions hold shelves first, when listing is active, and brands after
                // them, so a stored shelf position maps directly to a spinner position.
                if (SysRegistryUtils.getInstance().getRegistryValue("sales_doc_product_listing_is_active", 0) == 1) {
                    for (ProductsShelf sItem : orderShelves) {
                        int color = Color.BLACK;
                        try {
                            // Shelf colors are hex without "#". An invalid value falls back to
                            // black.
                            color = Color.parseColor("#" + sItem.getColor());
                        } catch (Exception e) {
                            // keep the default color
                        }
                        String itemName = sItem.getName();
                        // Shelf "0" is shown by its bare name; every other shelf gets the shelf
                        // label prefix.
                        if (!sItem.getId().equals("0"))
                            itemName = getString(R.string.order_shelf_spinner_label) + ": " + itemName;
                        spinnerItems.add(new ColorSpinnerRow(itemName, color));
                    }
                }

                // The flag is raised before the adapter and selection are replaced, so the
                // selection callback fired by that change can be told apart from a user choice.
                ignoreOnItemSelected = true;

                for (int i = 0; i < brandsSpinnerValues.size(); i++) {
                    spinnerItems.add(new ColorSpinnerRow(brandsSpinnerValues.get(i)[1], Color.BLACK));
                }

                SpinnerColorAdapter adapter = new SpinnerColorAdapter(mActivity, spinnerItems);
                brandsSpinner.setAdapter(adapter);

                if (SysRegistryUtils.getInstance().getRegistryValue("sales_doc_product_listing_is_active", 0) == 1 && shelfSelectedPos > -1) {
                    brandsSpinner.setSelection(shelfSelectedPos, false);
                } else {
                    // select first product's brand in spinner
                    for (int i = 0; i < products.size(); i++) {
                        // Packages (type "2") are skipped, so the spinner follows the brand of the
                        // first ordinary product.
                        String t3Type = products.get(i)[12];
                        if (t3Type == null || !t3Type.equals("2")) {
                            moveBrandSpinnerToProductsBrand(products.get(i)[5]);
                            break;
                        }
                    }
                }
            }
            if (products.size() > 0) {
                setCurrentProductInfo(products.get(0)[0]);
                if (screenMode == 4) {
                    if (brandsSpinner != null) {
                        brandsSpinner.setEnabled(true);
                    }
                }
            } else {
                setCurrentProductInfo("");
                if (screenMode == 4) {
                    if (brandsSpinner != null) {
                        // With no products, the spinner stays enabled while shelves exist, so
                        // another shelf can still be picked.
                        if (orderShelves == null || orderShelves.size() == 0)
                            brandsSpinner.setEnabled(false);
                    }
                }
            }

            // Both adapters get the same vector, so the fixed column and the main grid list the
            // same rows.
            mainRecyclerAdapter.setData(products);
            fixedColumnAdapter.setData(products);
            mainRecyclerAdapter.notifyDataSetChanged();
            fixedColumnAdapter.notifyDataSetChanged();

            if (ProductsList.getInstance().getSearchResultProductsIds() != null) {
                String message;
                if (mainRecyclerAdapter.getItemCount() == 0) {
                    message = getString(R.string.products_search_no_results_message);
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                } else if (mainRecyclerAdapter.getItemCount() < searchResultsLimit) {
                    message = getString(R.string.products_search_all_message).replace("X", String.valueOf(mainRecyclerAdapter.getItemCount()));
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                } else {
                    message = getString(R.string.products_search_part_message).replace("X", String.valueOf(searchResultsLimit));
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows the name of the given product in the info panel; uses column 1 of the shown products
     * when prod_list_use_product_desc is set, column 2 otherwise.
     */
    private void setCurrentProductInfo(String productID) {
        String productName = "";
        try {
            if (productID != null && !productID.equals("")) {
                // The index map stores indexes as strings. An unknown id makes parseInt fail, and
                // the catch below leaves the info text empty.
                int productIndex = Integer.parseInt((String) ProductsList.getInstance().getProductIdToIndex().get(productID));
                if (SysRegistryUtils.getInstance().getRegistryValue("prod_list_use_product_desc", 0) == 1)
                    productName = ((String[]) ProductsList.getInstance().getProductsToShow().get(productIndex))[1];
                else
                    productName = ((String[]) ProductsList.getInstance().getProductsToShow().get(productIndex))[2];
            }
        } catch (Exception e) {
            // leave the info empty
        }
        productInfoTextView.setText(productName);
    }

    /**
     * Row columns read here: 0 id, 1 name, 3 unit, 8 code, 9 external batch, 10 comment, 12 type
     * ("2" is a package).
     */
    private void showFormDialog(int position) {
        String productID = products.get(position)[0];
        String productName = products.get(position)[1];
        String productUoM = products.get(position)[3];
        String productID8digitCode = products.get(position)[8];
        String ext_batch = products.get(position)[9];
        String orderComment2 = products.get(position)[10];
        String productType = products.get(position)[12];
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.monitoring_dialog_form);
        dialog.setTitle(productName);

        Hashtable<Integer, String> productData = getProductData(productID, productID8digitCode);
        /*
         * set width
         */
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.monitoringDialogFormMainLayout);

        Bpower2Logs.Companion.i(TAG, "showFormDialog for productID:" + productID);
        for (int i = 0; i < formItems.size(); i++) {
            if (formItems.get(i).isVisible()) {
                TextView fieldLabelTextView = new TextView(mActivity);
                fieldLabelTextView.setText(formItems.get(i).getLabel());
                fieldLabelTextView.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
                mainLayout.addView(fieldLabelTextView);

                SimpleFormItem item = formItems.get(i);
                // Form items are shared between dialogs and the header, so each one's old view is
                // cleared before it is rebuilt.
                item.cleanView();

                if (item.getFieldNum() == 215) {
                    item.setSloValues(ProductsList.getInstance().getProductUOM(productID));
                    item.setSimpleFormItemListener(new FormDialogOnItemChangegListener(dialog));
                }

                // A saved value wins, except that field 3 always shows the product name. Without a
                // saved value, defaults are taken from the row or the lookup tables below.
                if (productData != null && productData.get(item.getFieldNum()) != null) {
                    item.setValue(productData.get(item.getFieldNum()));
                    if (item.getFieldNum() == 3)
                        item.setValue(productName);
                } else {
                    if (item.getFieldNum() == 3) {
                        item.setValue(productName);
                    } else if (!(item.getFieldNum() == 102 && !item.isEditable())) {
                        item.setValue("");
                    }
                    if (item.getFieldNum() == 215) {
                        item.setValue(productUoM);
                    } else if (item.getFieldNum() == 105) {
                        item.setValue(sourceStorageValue);
                    } else if (item.getFieldNum() == 208) {
                        Vector<String[]> productUOMs = ProductsList.getInstance().getProductUOM(productID);
                        for (int f = 0; f < productUOMs.size(); f++) {
                            String baseUom = productUOMs.get(f)[0];
                            if (baseUom.equals(productUoM)) {
                                item.setValue(productUOMs.get(f)[2]);

                                break;
                            }
                        }
                    } else if (item.getFieldNum() == 106 && useExtendedVat) {
                        item.setValue(String.valueOf(ProductsList.getInstance().getVatForProduct(ProdInfoParser.cleanProductIdToProdinfoForm(productID), String.valueOf(customerId))));
                    } else if (item.getFieldNum() == 98) {
                        // Stock fields 98, 91 and 92 show "0" for products missing from a loaded
                        // table. If the table itself is null, the field stays blank.
                        if (defaultStorageQuantitiesInUoms != null) {
                            if (defaultStorageQuantitiesInUoms.get(productID) != null)
                                item.setValue(defaultStorageQuantitiesInUoms.get(productID));
                            else
                                item.setValue("0");
                        }
                    } else if (item.getFieldNum() == 91) {
                        if (mainStorageQuantity != null) {
                            if (mainStorageQuantity.get(productID) != null)
                                item.setValue(mainStorageQuantity.get(productID));
                            else
                                item.setValue("0");
                        }
                    } else if (item.getFieldNum() == 92) {
                        if (mainAvailableQuantity != null) {
                            if (mainAvailableQuantity.get(productID) != null)
                                item.setValue(mainAvailableQuantity.get(productID));
                            else
                                item.setValue("0");
                        }

                    } else if (item.getFieldNum() == 104) {
                        item.setValue(productID8digitCode);
                    } else if (item.getFieldNum() == 100104) {
                        item.setValue(ext_batch);
                    } else if (item.getFieldNum() == 6) {
                        item.setValue(orderComment2);
                    }
                }
                if (formItems.get(i).getFieldNumComment().equals("VOUCHER_PURPOSE")) {
                    Vector<String[]> filteredSloValues = getFilteredSloValues(item.getSloValues());
                    // An empty filtered list would leave no choices, so the full list is kept in
                    // that case.
                    if (!filteredSloValues.isEmpty()) {
                        item.setSloValues(filteredSloValues);
                    }
                }
                View v = item.buildView(mActivity);
                if (v != null)
                    mainLayout.addView(v);

                if (!item.isEditable() && hideNoEditable) {
                    fieldLabelTextView.setVisibility(View.GONE);
                    v.setVisibility(View.GONE);
                }
            }

        }

        // products inside package
        if (productType != null && productType.equals("2")) {
            LinearLayout packageLayout = (LinearLayout) dialog.findViewById(R.id.package_products_layout);

            List<String> items = loadPackageProducts(productID);

            String packageLabel = getString(R.string.products_in_package_label);
            TextView tw = new TextView(mActivity);
            tw.setText(packageLabel);
            packageLayout.addView(tw);

            for (String i : items) {
                TextView tv = new TextView(mActivity);
                tv.setText(i);
                tv.setTextSize(18);
                packageLayout.addView(tv);
            }
        }

        // ok/cancel click listeners
        Button ok = (Button) dialog.findViewById(R.id.monitoringDialogFormSaveButton);
        // With a target field, saved values are keyed as "id-code" rather than by id alone.
        ok.setTag(R.string.tag_product_id, hasTargetField ? (productID + "-" + productID8digitCode) : productID);

        Button cancel = (Button) dialog.findViewById(R.id.monitoringDialogFormCancelButton);

        FormDlgOnClickListener listener = new FormDlgOnClickListener(dialog, ok, cancel);
        ok.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        // The dialog is not cancellable, so it closes only through the save or cancel buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    private List<String> loadPackageProducts(String productId) {
        List<String> result = new ArrayList<>();

        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("REF2_TOWAR3 join TOWAR3 on TO3_ID = R2T3_ID_TOW32", new String[]{"TO3_NAZWA", "R2T3_ILOSC"}, "R2T3_ID_TOW31 = ?", new String[]{productId}, null, null, null);
        while (c.moveToNext()) {
            // Lists each component as "name (quantity)", showing 0 when the quantity is null, e.g.
            // "Cap (3)".
            result.add(c.getString(0) + " (" + (c.getString(1) != null ? c.getString(1) : "0") + ")");
        }
        c.close();
        return result;
    }

    /**
     * Creates table header out of formItems.
     */
    private void makeTableHeader() {
        // Header cells are added in this order: delete (mode 2), visible form fields, last visit,
        // CNN, WPP and PW prices, then text fields 01-03. Views are removed first so that repeated
        // calls do not duplicate them.
        headerLayout.setVisibility(View.VISIBLE);
        headerLayout.removeAllViews();
        fixedCellHeader.removeAllViews();

        if (columnsWidth == null) {
            initColumnsWidth();
        }

        setRecyclerWidth();

        if (screenMode == 2)
            addCellHeader(getContext().getString(R.string.button_delete_label));

        ViewGroup.LayoutParams layoutParams;
        // Column 0 is the fixed column; the same width is used for its list and its header cell.
        fixedColumnList.getLayoutParams().width = columnsWidth.get(0);
        // no fixed cell header in screen mode 3
        if (screenMode != 3) {
            TextView headerCell = makeTableHeaderField(0);
            headerCell.setText(formItems.get(0).getLabel());
            fixedCellHeader.addView(headerCell);
            layoutParams = fixedCellHeader.getLayoutParams();
            layoutParams.width = columnsWidth.get(0);

            for (int i = 1; i < formItems.size(); i++) {
                if (detailedFieldNum != 0 && detailedFieldNum == formItems.get(i).getFieldNum()) {
                    if (!(screenMode == 5 || screenMode == 0)) {
                        // This permanently marks the shared item invisible, so the same field is
                        // also left out of the form dialog.
                        formItems.get(i).setVisible(false);
                    }
                }
                if (formItems.get(i).isVisible()) {
                    TextView tt = makeTableHeaderField(i);
                    tt.setText(formItems.get(i).getLabel());
                    headerLayout.addView(tt);
                }
            }
        }

        Context context = getContext();
        // A detached fragment stops here, before the optional headers are added.
        if (context == null) return;
        if (showLastVisitData) {
            addCellHeader(context.getString(R.string.label_customer_last_visit_header));
        }
        if (showPriceCNN) {
            addCellHeader(context.getString(R.string.cnn_price_label));
        }
        if (showPriceWPP) {
            addCellHeader(context.getString(R.string.wpp_price_label));
        }
        if (showPricePW) {
            addCellHeader(context.getString(R.string.pw_price_label));
        }
        initTextFieldColumn();
    }

    private void initTextFieldColumn() {
        if (showField01Column) {
            // Each text column's header comes from the form item that matches the configured
            // field.
            addCellHeader(lastVisitTextColumnHelper.getCellHeader(formItems, field01));
        }
        if (showField02Column) {
            addCellHeader(lastVisitTextColumnHelper.getCellHeader(formItems, field02));
        }
        if (showField03Column) {
            addCellHeader(lastVisitTextColumnHelper.getCellHeader(formItems, field03));
        }
    }
}
