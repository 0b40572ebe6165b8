package pl.sellero.sfa.fragments;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.ShelfData;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.ShelfHelper;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener,
        View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
        AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {
    private static final String TAG = RecyclerMonitoringFragment.class.getSimpleName();

    private Vector<String[]> brandsSpinnerValues;
    private Spinner filterOneSpinner, filterTwoSpinner, filterThreeSpinner, filterFourSpinner;
    private Vector<SimpleFormItem> formItems;
    Vector<String[]> products;
    private List<String> productsAvailableDuringLastVisit;
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private boolean showOnlyNotEmpty = false;
    private boolean showOnlyNotEmptyChange = false;
    private boolean hasUomFieldNum = false;
    private boolean searchByWordChanged = false;
    private int screenMode;
    private int visitId;
    private int formId;
    private boolean hideNotEmptyOption = false;
    private boolean notEditable = false;
    private boolean supplierIdChanged = false;
    /**
     * -1 means no shelf is selected.
     */
    private int shelfSelectedPos = -1;
    private boolean clickExtraWppShelf = false;
    private final List<ShelfData> shelfDataList = new ArrayList<>();
    private final List<String> ongoingProductNameList = new ArrayList<>();

    /**
     * Spinner positions from the last rebuild, compared against the current ones to skip unchanged
     * rebuilds.
     */
    private int[] lastFilterPositions = new int[4];
    private int lastFilterShelfPosition = 0;
    private int stockType = -1;
    private boolean isOrderConfirmed = false;
    private boolean isGlobalStoreDoc = false;
    String storeDocBatchNum = null;
    List<ProductsShelf> orderShelves;

    /**
     * Rebuilds products from the four filter spinners, the selected shelf and the screen mode. It
     * returns true when form values were dropped or products found unusable, so the caller knows
     * to refresh the list.
     */
    private boolean filterListPrepareProducts() {
        boolean isNeedRefreshList = false;
        int i1 = filterOneSpinner.getSelectedItemPosition();
        int i2 = filterTwoSpinner.getSelectedItemPosition();
        int i3 = filterThreeSpinner.getSelectedItemPosition();
        int i4 = filterFourSpinner.getSelectedItemPosition();
        int shelfPos = this.shelfSelectedPos;
        // The rebuild is skipped only when all four spinners, the shelf and the three change flags
        // are unchanged. Those flags are not reset in this method. Even when the rebuild is
        // skipped, the other-form restriction, the cached positions and the brand list below still
        // run on the existing products.
        if (i1 == this.lastFilterPositions[0] && i2 == this.lastFilterPositions[1]
                && i3 == this.lastFilterPositions[2] && i4 == this.lastFilterPositions[3]
                && shelfPos == this.lastFilterShelfPosition && !this.showOnlyNotEmptyChange && !this.searchByWordChanged && !supplierIdChanged) {
            ;
        } else {
            Vector<String[]> allProd;
            if (screenMode == 3)
                allProd = ProductsList.getInstance().getProductsToAdd();
            else if (screenMode == 7) {
                if (isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc) {
                    allProd = new Vector<>();
                } else {
                    // Read-only mode forces showOnlyNotEmpty on and hides its option. This changes
                    // fields that stay set after this call.
                    if (notEditable) {
                        showOnlyNotEmpty = true;
                        hideNotEmptyOption = true;
                        allProd = ProductsList.getInstance().getAvailableInStoreProducts(stockType, false, false, storeDocBatchNum);
                    } else {
                        allProd = ProductsList.getInstance().getAvailableInStoreProducts(stockType, true, false, storeDocBatchNum);
                    }
                }
            } else if (screenMode == 4)
                allProd = ProductsList.getInstance().getOrderedProducts();
            else
                allProd = ProductsList.getInstance().getProductsToShow();
            Bpower2Logs.Companion.i(TAG, "Products count:" + allProd.size());
            products = new Vector<>();
            Bpower2Logs.Companion.i(TAG, "shelfPos:" + shelfPos + " screenMode:" + screenMode);
            ShelfHelper shelfHelper = new ShelfHelper(this.shelfDataList, this.ongoingProductNameList, allProd, this.shelfSelectedPos);
            String filterByIdsFromShelf = null;

            // Shelf filtering for modes 0 and 5 has three cases. The extra shelf takes priority.
            // Position 0 in mode 5 means all available shelves. Any other mode-0 or mode-5
            // position of 0 or below applies no shelf filter.
            if (screenMode == 0 || screenMode == 5) {
                if (clickExtraWppShelf)
                    filterByIdsFromShelf = shelfHelper.getProductIdListFilteredByWppExtraWpp();
                else {
                    if ((shelfSelectedPos == 0) && (screenMode == 5))
                        filterByIdsFromShelf = shelfHelper.getProductIdListFilteredByAllAvailableShelfs();
                    else {
                        if (shelfSelectedPos > 0)
                            filterByIdsFromShelf = shelfHelper.getProductIdListFilteredByShelfId();
                    }
                }
            } else {
                if ((orderShelves != null) && (orderShelves.size() > 0))
                    filterByIdsFromShelf = prepareOrderShelfFilter(shelfPos);
            }

            Bpower2Logs.Companion.i(TAG, "filterByIdsFromShelf " + filterByIdsFromShelf);
            String filterTwoByIds = null;
            String filterThreeByIds = null;
            // This indexes filter one by its spinner position, so a position of -1 (nothing
            // selected) is not accepted here.
            String i1Value = ProductsList.getInstance().getFilterOneItems().get(i1)[0];
            // Id lists are wrapped in "|" so that contains("|" + id + "|") matches whole ids only.
            // For example, ids 12 and 3 give "|12|3|", which matches "|3|" but not "|2|". Position
            // 0 of a spinner means no filter, so filter two is built only when filter one or two
            // is set.
            if (i2 > 0)
                filterTwoByIds = "|" + ProductsList.getInstance().getFilterTwoData(i1Value).get(i2)[0] + "|";
            else if (i1 > 0) {
                Vector<String[]> filterTwo = ProductsList.getInstance().getFilterTwoData(i1Value);
                filterTwoByIds = "|";
                for (int i = 0; i < filterTwo.size(); i += 1)
                    filterTwoByIds += filterTwo.get(i)[0] + "|";
            }
            // Filter three is resolved through the GT3_T3 group table into the same "|"-delimited
            // id form.
            if (i3 > 0) {
                Cursor filterByIds = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                        .rawQuery("select GTT_ID_T3 from GT3_T3 where GTT_ID_GRUPA_T3 = ?"
                                , new String[]{ProductsList.getInstance().getFilterThreeItems().get(i3)[0]});
                filterThreeByIds = "|";
                while (filterByIds.moveToNext()) {
                    filterThreeByIds += filterByIds.getString(0) + "|";
                }
                filterByIds.close();
            }
            // Barcode or card-code stock outside a global store doc takes the voucher path. It
            // returns false straight away, so the other-form restriction, brand list and sorting
            // below are never applied to it.
            if (isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc) {
                filterVoucherList(filterByIdsFromShelf, filterTwoByIds, filterThreeByIds);

                lastFilterPositions[0] = i1;
                lastFilterPositions[1] = i2;
                lastFilterPositions[2] = i3;
                lastFilterPositions[3] = i4;
                lastFilterShelfPosition = shelfSelectedPos;
                return false;
            }
            // The sort vector holds product keys in display order. Modes 4 and 7 with "choice"
            // stock queue keep the loaded list's order. Mode 1 keys on id plus the batch in column
            // 8, so product "15" with batch "B2" becomes "15-B2".
            Vector<String> sort = ProductsList.getInstance().getSortOrders().get(ProductsList.getInstance().getSortFourItems().get(i4)[0]);
            // sort by the order of the loaded product list instead of the selected sort order
            if (screenMode == 4 ||
                    (screenMode == 7 && SysRegistryUtils.getInstance().getStringRegistryValue("stock_queue_type", "").equals("choice"))) {
                sort = new Vector<>();
                for (int i = 0; i < allProd.size(); i += 1) {
                    sort.add(allProd.get(i)[0]);
                }
            } else if (screenMode == 1) {
                sort = new Vector<>();
                for (int i = 0; i < allProd.size(); i += 1) {
                    sort.add(allProd.get(i)[0] + "-" + allProd.get(i)[8]);
                }
            }
            // With input-sequence restore on, the list follows the keys of visibleScreenFormValues
            // instead of the sort vector. Each form-value row is resolved on its own, and field
            // 104 holds a batch id that extends the key to "id-batch".
            if (screenMode == 4 && showOnlyNotEmpty && SysRegistryUtils.getInstance().getRegistryValue("doc_item_restore_user_input_sequence", 0) == 1) {
                Iterator<String> iterator = visibleScreenFormValues.keySet().iterator();
                while (iterator.hasNext()) {
                    String prodId = iterator.next();
                    for (Hashtable<Integer, String> prodData : visibleScreenFormValues.get(prodId)) {
                        String batchId = prodData.get(104);
                        String productKey = prodId;
                        if (batchId != null) {
                            productKey = prodId + "-" + batchId;
                        }
                        String productToIndex = ProductsList.getInstance().getProductIdToIndex().get(String.valueOf(productKey));
                        // A product missing from the loaded list is read from the database only
                        // when the order is confirmed or read-only. Otherwise its form values are
                        // dropped through the iterator, which allows removal while looping.
                        if (productToIndex == null) {
                            if (isOrderConfirmed || notEditable) {
                                Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                                        .rawQuery("select TO3_ID, TO3_NAZWA, TO3_OPIS, TO3_ID_JEDN_DOMYSL, J.JED_NAZWA, " +
                                                "TO3_ID_TO2, TO3_ID_JEDN_PODST, T3D_TXT, TO3_EXID, TO3_ZAMAWIALNY " +
                                                "from TOWAR3 TO3 left join JEDNOSTKA J on TO3.TO3_ID_JEDN_DOMYSL = J.JED_ID " +
                                                "left join TOWAR2 on TO3.TO3_ID_TO2 = TOWAR2.TO2_ID " +
                                                "left join TOWAR3_DANE on (TO3_ID = T3D_ID_TOW3 and T3D_NR_UIO = 102) " +
                                                "where TO3_ID = ? " +
                                                "order by TO2_SORT asc, TO2_ID asc, TO3_SORT asc, TO3_ID asc",
                                                new String[]{prodId});
                                if (cursor.moveToFirst()) {
                                    // Columns 8 and 9 are set to "0", and columns 11 and 12 are
                                    // left empty. Leading zeros of the external id are stripped
                                    // but a lone zero is kept: "000120" becomes "120" and "000"
                                    // stays "0".
                                    this.products.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                            cursor.getString(5), cursor.getString(6), cursor.getString(7), "0", "0", cursor.getString(8).replaceFirst("^0+(?!$)", ""), "", "" });
                                    ProductsList.getInstance().addProdustUom(prodId);
                                }
                                cursor.close();
                            } else {
                                iterator.remove();
                                isNeedRefreshList = true;
                            }
                        } else {
                            int prodInd = Integer.parseInt(productToIndex);
                            Bpower2Logs.Companion.i(TAG, "prod index test " + prodInd);
                            boolean addProduct = true;
                            if (filterByIdsFromShelf != null && !filterByIdsFromShelf.contains("|" + prodId + "|"))
                                addProduct = false;
                            if (addProduct && filterTwoByIds != null) {
                                if (!filterTwoByIds.contains("|" + allProd.get(prodInd)[5] + "|"))
                                    addProduct = false;
                            }
                            if (addProduct && filterThreeByIds != null) {
                                if (!filterThreeByIds.contains("|" + prodId + "|"))
                                    addProduct = false;
                            }
                            if (addProduct && showOnlyNotEmpty) {
                                if (visibleScreenFormValues.get(prodId) == null)
                                    addProduct = false;
                            }
                            if (addProduct && ProductsList.getInstance().getSearchResultProductsIds() != null) {
                                if (!ProductsList.getInstance().getSearchResultProductsIds().contains(allProd.get(prodInd)[0]))
                                    addProduct = false;
                            }
                            // A product is kept only if its current unit (column 3) is one of its
                            // allowed units. With no units and an unconfirmed order, its form
                            // values are dropped and a refresh is requested.
                            if (addProduct && hasUomFieldNum) {
                                Vector<String[]> prodUOM = ProductsList.getInstance().getProductUOM(prodId, false);
                                if (prodUOM == null && isOrderConfirmed)
                                    prodUOM = ProductsList.getInstance().getProductUOM(prodId, true);
                                if (prodUOM != null) {
                                    addProduct = false;
                                    for (int x = 0; x < prodUOM.size(); x += 1)
                                        if (prodUOM.get(x)[0].equals(allProd.get(prodInd)[3])) {
                                            addProduct = true;
                                            break;
                                        }
                                } else if (!isOrderConfirmed) {
                                    addProduct = false;
                                    iterator.remove();
                                    isNeedRefreshList = true;
                                } else {
                                    addProduct = false;
                                }
                            }
                            if (addProduct)
                                products.add(allProd.get(prodInd));
                        }
                    }
                }
            } else {
                // The refresh flag starts from the inactive-product cleanup. The unit check below
                // can still set it to true.
                isNeedRefreshList = this.deleteInactiveProducts(false);

                for (int y = 0; y < sort.size(); y += 1) {
                    String productKey = sort.get(y);
                    String productToIndex = null;
                    // Mode 3 lists products to add, so it indexes through the add-product map.
                    if (this.screenMode == 3) {
                        productToIndex = ProductsList.getInstance().getAddProductIdToIndex().get(String.valueOf(productKey));
                    } else {
                        productToIndex = ProductsList.getInstance().getProductIdToIndex().get(String.valueOf(productKey));
                    }
                    if (productToIndex != null) {
                        int prodInd = Integer.parseInt(productToIndex);
                        // The stored index may point outside allProd, and such entries are skipped
                        // rather than read.
                        if (prodInd < 0 || prodInd >= allProd.size())
                            continue;
                        // The id is reduced to its plain form for the filters, and the batch part
                        // is kept separately for getProductData.
                        String prodId = ProdInfoParser.cleanProductIdToProdinfoForm(allProd.get(prodInd)[0]);
                        String batchNum = ProdInfoParser.getBatchIdFromProdId(allProd.get(prodInd)[0]);
                        boolean addProduct = true;
                        if (filterByIdsFromShelf != null && !filterByIdsFromShelf.contains("|" + prodId + "|"))
                            addProduct = false;
                        if (addProduct && filterTwoByIds != null) {
                            if (!filterTwoByIds.contains("|" + allProd.get(prodInd)[5] + "|"))
                                addProduct = false;
                        }
                        if (addProduct && filterThreeByIds != null) {
                            if (!filterThreeByIds.contains("|" + prodId + "|"))
                                addProduct = false;
                        }
                        if (addProduct && showOnlyNotEmpty) {
                            if (screenMode == 7 && notEditable && getProductData(prodId, batchNum) == null) {
                                addProduct = false;
                            } else if (screenMode == 0 || screenMode == 5) {
                                // products available during the last visit stay listed, others only when they have a value
                                if (productsAvailableDuringLastVisit == null || !productsAvailableDuringLastVisit.contains(prodId)) {
                                    if (visibleScreenFormValues.get(prodId) != null) {
                                        addProduct = false;
                                        Hashtable<Integer, String> ht = visibleScreenFormValues.get(prodId).get(0);
                                        for (SimpleFormItem item: formItems) {
                                            if (item.getFieldNum() != 3 && item.getFieldNum() != 215) {
                                                String value = ht.get(item.getFieldNum());
                                                if (value != null && value.length() > 0) {
                                                    if (item.getType() == 3 || item.getType() == 1) {
                                                        if (!value.equals("0"))
                                                            addProduct = true;
                                                    } else
                                                        addProduct = true;
                                                }
                                            }
                                        }
                                    } else {
                                        addProduct = false;
                                    }
                                }
                            } else {
                                if (visibleScreenFormValues.get(prodId) == null) {
                                    addProduct = false;
                                }
                            }
                        }

                        if (addProduct && ProductsList.getInstance().getSearchResultProductsIds() != null) {
                            if (!ProductsList.getInstance().getSearchResultProductsIds().contains(allProd.get(prodInd)[0]))
                                addProduct = false;
                        }
                        if (addProduct && hasUomFieldNum) {
                            Vector<String[]> prodUOM = ProductsList.getInstance().getProductUOM(prodId, false);
                            if (prodUOM != null) {
                                int i = 0;
                                addProduct = false;
                                while (i < prodUOM.size()) {
                                    if (prodUOM.get(i)[0].equals(allProd.get(prodInd)[3])) {
                                        addProduct = true;
                                        break;
                                    } else {
                                        i += 1;
                                    }
                                }
                                // When the current unit is not allowed, the row falls back to the
                                // unit in column 6. Columns 3 and 4 are overwritten in place on
                                // the row taken from allProd, so later reads of that row see the
                                // new unit id and name.
                                if (!addProduct) {
                                    for (int x = 0; x < prodUOM.size(); x += 1)
                                        if (prodUOM.get(x)[0].equals(allProd.get(prodInd)[6])) {
                                            allProd.get(prodInd)[3] = allProd.get(prodInd)[6];
                                            allProd.get(prodInd)[4] = prodUOM.get(x)[1];
                                            addProduct = true;
                                            break;
                                        }
                                }
                            } else {
                                // Unlike the restore branch, this branch requests a refresh
                                // without removing the product's form values.
                                if (!isOrderConfirmed) {
                                    addProduct = false;
                                    isNeedRefreshList = true;
                                } else {
                                    addProduct = false;
                                }
                            }
                        }
                        if (addProduct)
                            products.add(allProd.get(prodInd));
                    }
                }
            }
        }
        // The restriction by another form's results is applied after every call, whether or not
        // the list was rebuilt.
        if (isRequiredFilteredProductListByOtherForm()) {
            products = getFilteredProductList(products);
        }

        lastFilterPositions[0] = i1;
        lastFilterPositions[1] = i2;
        lastFilterPositions[2] = i3;
        lastFilterPositions[3] = i4;
        lastFilterShelfPosition = shelfPos;
        // Brands are derived from the filtered products. A package label with id "0" is put first
        // only when bundles are shown on top and the first product's column 12 is "2".
        if (screenMode == 4 ||
                screenMode == 6) {
            brandsSpinnerValues = new Vector<>(ProductsList.getInstance().getProductsBrandsFromProducts(products));
            // If package provided on top of the list
            if((SysRegistryUtils.getInstance().getRegistryValue(
                    "sales_doc_show_product_bundles_on_top", 0) == 1) && (products.size() > 0) && (products.get(0)[12] !=null)) {
                if(products.get(0)[12].equals("2")){
                    brandsSpinnerValues.add(0, new String[]{"0",getString(R.string.package_label)});
                }
            }
        }
        // Package filtering and the name/batch sort run after the brand list is built.
        if(screenMode == 4)
            filterPackageProducts();
        else if (screenMode == 7)
            sortProductsByNameAndBatchNumber();
        Bpower2Logs.Companion.i(TAG, "Products end count:" + products.size());
        return isNeedRefreshList;
    }

    /**
     * All four registry entries must be set for the form, and the flag must be 1. For formId 12
     * the keys start with "form_monitoring_rows_restriction_uinid12".
     */
    private boolean isRequiredFilteredProductListByOtherForm()
    {
        boolean isRequiredFilteredByOtherForm = false;
        SysRegistryUtils sysRG = SysRegistryUtils.getInstance();
        int inputEnabled = sysRG.getRegistryValue("form_monitoring_rows_restriction_uinid" + formId, 0);
        boolean uinIdEmpty = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_uinid", "").isEmpty();
        boolean fieldNoEmpty = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_field_no", "").isEmpty();
        boolean fieldValueEmpty = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_field_values", "").isEmpty();
        if (inputEnabled == 1 && !uinIdEmpty && !fieldNoEmpty && !fieldValueEmpty) {
            isRequiredFilteredByOtherForm = true;
        }
        return isRequiredFilteredByOtherForm;
    }

    /**
     * An empty id list leaves the input unchanged instead of emptying the product list.
     */
    private Vector<String[]> getFilteredProductList(Vector<String[]> inputProductList)
    {
        Vector<String[]> filteredProductList = null;
        List<String> availableProductIdList = getAvailableProductIdList();
        if (!availableProductIdList.isEmpty()) {
            filteredProductList = new Vector<>();
            for (String[] product: inputProductList) {
                if (availableProductIdList.contains(product[0])) {
                    filteredProductList.add(product);
                }
            }
        } else {
            filteredProductList = inputProductList;
        }
        return filteredProductList;
    }

    /**
     * Collects the product ids recorded for this visit in the configured other form's result. Only
     * the first result row is used. The list is empty when the visit has no such result.
     */
    private List<String> getAvailableProductIdList()
    {
        List<String> productIdList = new ArrayList<>();
        SysRegistryUtils sysRG = SysRegistryUtils.getInstance();
        String uinId = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_uinid", "");
        String fieldNo = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_field_no", "");
        String fieldValuesStr = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_field_values", "");
        String umwId = "";
        Cursor cur = null;
        cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("SELECT UMW_ID FROM UI_MERCH_WYNIK WHERE UMW_ID_WIZYTA = ? AND UMW_ID_UIN = ?"
                        , new String[]{String.valueOf(visitId), uinId});
        if (cur.moveToFirst()) {
            umwId = cur.getString(cur.getColumnIndex("UMW_ID"));
            Cursor itemCur = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery("SELECT UMP_ID_TOW3 FROM UI_MERCH_WYNIK_POZ WHERE UMP_ID_WYNIK = ? AND UMP_FIELD_NUM = ? AND UMP_INT NOT IN (?)"
                            , new String[]{umwId, fieldNo, fieldValuesStr});
            while (itemCur.moveToNext()) {
                productIdList.add(itemCur.getString(itemCur.getColumnIndex("UMP_ID_TOW3")));
            }
            itemCur.close();
        }
        cur.close();
        return productIdList;
    }
}
