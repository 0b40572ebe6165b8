package pl.sellero.sfa.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Singleton with the product data that the product grids, orders, store documents and reports
 * use: active products (TOWAR3), their units of measure and prices (TOW3_JEDNOSTKA, or a price
 * list through PricelistProductsList), stock (MAGAZYN), VAT rates (TOWAR3_VAT), the filters
 * (TOWAR1, TOWAR2, GRUPA_T3), shelf templates (SZABLON_POLKI*) and the values entered for the
 * products of the open form, per window.
 * <p>
 * A product row is {0 id, 1 name, 2 description, 3 default unit id, 4 its name, 5 brand (TOWAR2)
 * id ("0" when none), 6 base unit id, 7 product page address, 8 batch id ("0" when none), 9 stock quantity ("0"
 * when not a stock row), 10 external id without leading zeros, 11 "", 12 ""}. A unit row is {0
 * unit id, 1 name, 2 price, 3 number of base units in it, 4 capacity}.
 */
public class ProductsList {

    private static final String TAG = "ProductsList";

    private static final String DEFAULT_WINDOW = "";
    private static final String SORT_DEFAULT_ID = "0";
    private static final String SORT_NAME_ID = "1";

    private static ProductsList instance = null;

    private final PricelistProductsList pricelistProductsList = new PricelistProductsList();

    /** All active products, in brand and product sort order. */
    private Vector<String[]> products = new Vector<>();
    private Hashtable<String, String> productIdToIndexOryg = new Hashtable<>();
    private final Set<String> orderableProductIds = new HashSet<>();

    /** Index of each product in the list that a getter built last. */
    private Hashtable<String, String> productIdToIndex = new Hashtable<>();
    private Hashtable<String, String> addProductIdToIndex = new Hashtable<>();

    /** Units of every product, with the prices of TOW3_JEDNOSTKA. */
    private Hashtable<String, Vector<String[]>> baseProductsUOM = new Hashtable<>();
    /** Units in use: the base ones, or those of the loaded price list. */
    private Hashtable<String, Vector<String[]>> productsUOM;

    private Vector<String[]> filterOneItems = new Vector<>();
    private Vector<String[]> filterThreeItems = new Vector<>();
    private Vector<String[]> sortFourItems = new Vector<>();
    private final Map<String, Vector<String>> sortOrders = new Hashtable<>();

    private Vector<ProductsShelf> allShelves = new Vector<>();
    private Vector<String> currentlySetShelves = null;
    private boolean checkShelfBelonging = false;
    private Vector<String> delimitProductsToIds = null;
    private Vector<String> searchResultProductsIds = null;

    private final Map<String, Map<String, Vector<Hashtable<Integer, String>>>> screenFormValues = new Hashtable<>();
    private Vector<SimpleFormItem> dataFormItems = null;

    private String currentOrderValue = "0.00";
    private String currentOrderHL = "0.00";
    private String currentOrderCSS = "0.00";
    private float currentRepDiscount = 0;
    private List<float[]> orderPositionsPrice = new ArrayList<>();

    public static synchronized ProductsList getInstance() {
        if (instance == null)
            instance = new ProductsList();
        return instance;
    }

    /**
     * Drops the instance, so the next getInstance reloads everything from the database.
     */
    public static synchronized void clean() {
        instance = null;
    }

    private ProductsList() {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        loadProducts(db);
        loadUnits(db);
        productsUOM = baseProductsUOM;
        loadFilters(db);
        loadShelves(db);
        Bpower2Logs.Companion.i(TAG, "products: " + products.size() + ", shelves: " + allShelves.size());
    }

    // ------------------------------------------------------------------ loading

    private void loadProducts(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select TO3_ID, TO3_NAZWA, TO3_OPIS, TO3_ID_JEDN_DOMYSL, J.JED_NAZWA, " +
                        "TO3_ID_TO2, TO3_ID_JEDN_PODST, T3D_TXT, TO3_EXID, TO3_ZAMAWIALNY " +
                        "from TOWAR3 TO3 left join JEDNOSTKA J on TO3.TO3_ID_JEDN_DOMYSL = J.JED_ID " +
                        "left join TOWAR2 on TO3.TO3_ID_TO2 = TOWAR2.TO2_ID " +
                        "left join TOWAR3_DANE on (TO3_ID = T3D_ID_TOW3 and T3D_NR_UIO = 102) " +
                        "where TO3_AKTYW = 1 " +
                        "order by TO2_SORT asc, TO2_ID asc, TO3_SORT asc, TO3_ID asc", null);
        Vector<String> byName = new Vector<>();
        final Hashtable<String, String> names = new Hashtable<>();
        while (c.moveToNext()) {
            String id = c.getString(0);
            if (productIdToIndexOryg.get(id) != null)
                continue;
            String exId = c.getString(8) == null ? "" : c.getString(8).replaceFirst("^0+(?!$)", "");
            products.add(new String[]{id, c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.isNull(5) ? "0" : c.getString(5), c.getString(6), c.getString(7), "0", "0", exId, "", ""});
            productIdToIndexOryg.put(id, String.valueOf(products.size() - 1));
            if (c.getInt(9) == 1)
                orderableProductIds.add(id);
            byName.add(id);
            names.put(id, c.getString(1) == null ? "" : c.getString(1));
        }
        c.close();
        productIdToIndex = buildIndex(products);

        Vector<String> defaultOrder = new Vector<>(byName);
        byName.sort((a, b) -> names.get(a).compareToIgnoreCase(names.get(b)));
        Context context = SFARuntime.getInstance().getAppContext();
        sortFourItems.add(new String[]{SORT_DEFAULT_ID, context.getString(R.string.products_sort_default_label)});
        sortFourItems.add(new String[]{SORT_NAME_ID, context.getString(R.string.products_sort_name_label)});
        sortOrders.put(SORT_DEFAULT_ID, defaultOrder);
        sortOrders.put(SORT_NAME_ID, byName);
    }

    private void loadUnits(SQLiteDatabase db) {
        Cursor c = db.rawQuery("select TJD_ID_TOW3, TJD_ID_JEDN, JED_NAZWA, TJD_CENA1, TJD_PRZELICZNIK, TJD_POJEMNOSC " +
                        "from TOW3_JEDNOSTKA left join JEDNOSTKA on TJD_ID_JEDN = JED_ID where JED_AKTYW = 1 " +
                        "order by TJD_ID_TOW3, TJD_ID_JEDN", null);
        while (c.moveToNext()) {
            Vector<String[]> units = baseProductsUOM.get(c.getString(0));
            if (units == null) {
                units = new Vector<>();
                baseProductsUOM.put(c.getString(0), units);
            }
            units.add(unitRow(c, 1));
        }
        c.close();
    }

    /**
     * Unit row from the cursor columns id, name, price, factor and capacity starting at first. A
     * missing price or capacity reads "0", a missing factor "1".
     */
    private static String[] unitRow(Cursor c, int first) {
        return new String[]{c.getString(first), c.getString(first + 1),
                c.isNull(first + 2) ? "0" : c.getString(first + 2),
                c.isNull(first + 3) ? "1" : c.getString(first + 3),
                c.isNull(first + 4) ? "0" : c.getString(first + 4)};
    }

    private void loadFilters(SQLiteDatabase db) {
        Context context = SFARuntime.getInstance().getAppContext();
        filterOneItems.add(new String[]{"0", context.getString(R.string.all_list_position_label)});
        Cursor c = db.rawQuery("select TO1_ID, TO1_NAZWA from TOWAR1 order by TO1_NAZWA", null);
        while (c.moveToNext())
            filterOneItems.add(new String[]{c.getString(0), c.getString(1)});
        c.close();

        filterThreeItems.add(new String[]{"0", context.getString(R.string.all_list_position_label)});
        c = db.rawQuery("select GT3_ID, GT3_NAZWA from GRUPA_T3 order by GT3_NAZWA", null);
        while (c.moveToNext())
            filterThreeItems.add(new String[]{c.getString(0), c.getString(1)});
        c.close();
    }

    private void loadShelves(SQLiteDatabase db) {
        Hashtable<String, ProductsShelf> byId = new Hashtable<>();
        Cursor c = db.rawQuery("select SZPO_ID, SZPO_NAZWA, SZPO_ENUM_KLI, SZPO_ID_ZB_KLI, SZPO_ENUM_REP, SZPO_ID_ZB_REP, " +
                        "SZPO_TYP, SZPO_OBOWIAZKOWY, SZPO_POWOD, SZPO_ODWROTNY, SZPO_KOLOR, SZPO_DATA_OD, SZPO_DATA_DO, SZPO_SLO_TYP " +
                        "from SZABLON_POLKI where SZPO_AKTYW = 1 order by SZPO_NAZWA, SZPO_ID", null);
        while (c.moveToNext()) {
            ProductsShelf shelf = new ProductsShelf(c.getString(0));
            shelf.setName(c.getString(1));
            shelf.setEnumKli(c.getInt(2));
            shelf.setZbKli(c.getString(3));
            shelf.setEnumRep(c.getInt(4));
            shelf.setZbRep(c.getString(5));
            shelf.setType(c.getString(6));
            shelf.setMandatory(c.getInt(7) == 1);
            shelf.setMandatoryReason(c.getInt(8) == 1);
            shelf.setInverseMandatory(c.getInt(9) == 1);
            shelf.setColor(c.getString(10));
            // A shelf without dates is valid on every day.
            shelf.setBeginDate(parseDate(c.getString(11), new Date(0)));
            shelf.setEndDate(parseDate(c.getString(12), new Date(Long.MAX_VALUE)));
            shelf.setSloType(c.getString(13));
            shelf.setShelfProductsList(new Vector<>());
            shelf.setAllowedForms(new Vector<>());
            allShelves.add(shelf);
            byId.put(shelf.getId(), shelf);
        }
        c.close();

        c = db.rawQuery("select SZPT_ID_SZPO, SZPT_ID_TOW3 from SZABLON_POLKI_TOWAR", null);
        while (c.moveToNext()) {
            ProductsShelf shelf = byId.get(c.getString(0));
            if (shelf != null)
                shelf.getShelfProductsList().add(c.getString(1));
        }
        c.close();

        c = db.rawQuery("select SZPF_ID_SZPO, SZPF_ID_UIN from SZABLON_POLKI_FORM", null);
        while (c.moveToNext()) {
            ProductsShelf shelf = byId.get(c.getString(0));
            if (shelf != null)
                shelf.getAllowedForms().add(c.getString(1));
        }
        c.close();

        c = db.rawQuery("select SZPD_ID_SZPO, SZPD_NR, SZPD_WARTOSC from SZABLON_POLKI_DANE", null);
        while (c.moveToNext()) {
            ProductsShelf shelf = byId.get(c.getString(0));
            if (shelf != null)
                shelf.addShelfExtraData(c.getInt(1), c.getInt(2));
        }
        c.close();
    }

    private static Date parseDate(String text, Date whenMissing) {
        if (text == null || text.length() < 10)
            return whenMissing;
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.substring(0, 10));
        } catch (ParseException e) {
            return whenMissing;
        }
    }

    /**
     * Maps each row's id, its plain id and "plain id-batch" to the row's index; the first row
     * wins for a key.
     */
    private static Hashtable<String, String> buildIndex(Vector<String[]> rows) {
        Hashtable<String, String> index = new Hashtable<>();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            String plainId = cleanId(row[0]);
            String position = String.valueOf(i);
            putIfAbsent(index, row[0], position);
            putIfAbsent(index, plainId + "-" + row[8], position);
            putIfAbsent(index, plainId, position);
        }
        return index;
    }

    private static void putIfAbsent(Hashtable<String, String> map, String key, String value) {
        if (key != null && map.get(key) == null)
            map.put(key, value);
    }

    private static String cleanId(String productId) {
        return productId == null ? null : ProdInfoParser.cleanProductIdToProdinfoForm(productId);
    }

    // ------------------------------------------------------------------ product lists

    /**
     * All active products; getProductIdToIndexOryg indexes this list.
     */
    public Vector<String[]> getProducts() {
        return products;
    }

    public Map<String, String> getProductIdToIndexOryg() {
        return productIdToIndexOryg;
    }

    /**
     * Index of a product in the list that getProductsToShow, getOrderedProducts or
     * getAvailableInStoreProducts returned last; before any of them, or after
     * setDelimitProductsToIds(null), in getProducts.
     */
    public Map<String, String> getProductIdToIndex() {
        return productIdToIndex;
    }

    /**
     * Index of a product in the list that getProductsToAdd returned last.
     */
    public Map<String, String> getAddProductIdToIndex() {
        return addProductIdToIndex;
    }

    public String[] getProductDataById(String productId) {
        String index = productId == null ? null : productIdToIndexOryg.get(cleanId(productId));
        return index == null ? null : products.get(Integer.parseInt(index));
    }

    /**
     * Base unit id of the product, or "" for an unknown product.
     */
    public String getBaseUom(String productId) {
        String[] product = getProductDataById(productId);
        return product == null || product[6] == null ? "" : product[6];
    }

    /**
     * The products the form shows: all of them, or only those set by setDelimitProductsToIds, and,
     * when the shelf check is on, only those on the currently set shelves.
     */
    public Vector<String[]> getProductsToShow() {
        Vector<String[]> productsToShow = buildProductsToShow();
        productIdToIndex = buildIndex(productsToShow);
        return productsToShow;
    }

    private Vector<String[]> buildProductsToShow() {
        Set<String> shelfProducts = null;
        if (checkShelfBelonging && currentlySetShelves != null) {
            shelfProducts = new HashSet<>();
            for (String shelfId : currentlySetShelves) {
                ProductsShelf shelf = getShelfById(shelfId);
                if (shelf != null)
                    shelfProducts.addAll(shelf.getShelfProductsList());
            }
        }
        if (delimitProductsToIds == null && shelfProducts == null)
            return products;
        Vector<String[]> shown = new Vector<>();
        for (String[] product : products) {
            if ((delimitProductsToIds == null || delimitProductsToIds.contains(product[0]))
                    && (shelfProducts == null || shelfProducts.contains(product[0])))
                shown.add(product);
        }
        return shown;
    }

    /**
     * Active products that getProductsToShow leaves out, so that they can be added to the form.
     */
    public Vector<String[]> getProductsToAdd() {
        Vector<String[]> shown = buildProductsToShow();
        Set<String> shownIds = new HashSet<>();
        for (String[] product : shown)
            shownIds.add(product[0]);
        Vector<String[]> toAdd = new Vector<>();
        for (String[] product : products) {
            if (!shownIds.contains(product[0]))
                toAdd.add(product);
        }
        addProductIdToIndex = buildIndex(toAdd);
        return toAdd;
    }

    /**
     * Shows the product too; nothing to do while every product is shown.
     */
    public void addProductToShow(String productId) {
        if (delimitProductsToIds != null && !delimitProductsToIds.contains(productId))
            delimitProductsToIds.add(productId);
    }

    /**
     * Null shows every product, and getProductIdToIndex indexes getProducts again.
     */
    public void setDelimitProductsToIds(Vector<String> ids) {
        delimitProductsToIds = ids == null ? null : new Vector<>(ids);
        if (ids == null)
            productIdToIndex = buildIndex(products);
    }

    /**
     * Products that can be ordered (TO3_ZAMAWIALNY = 1).
     */
    public Vector<String[]> getOrderedProducts() {
        Vector<String[]> orderedProducts = new Vector<>();
        for (String[] product : products) {
            if (orderableProductIds.contains(product[0]))
                orderedProducts.add(product);
        }
        productIdToIndex = buildIndex(orderedProducts);
        return orderedProducts;
    }

    public Vector<String[]> getAvailableInStoreProducts(int stockType, boolean onlyInStock) {
        return getAvailableInStoreProducts(stockType, onlyInStock, false, null);
    }

    /**
     * Stock of the current rep of one stock type, one row per product and batch: the row's id is
     * "product id-batch id" for a batch, column 8 holds the batch and column 9 the quantity in
     * base units. With onlyInStock, empty stock is left out; with joinBatches, the batches of a
     * product make one row; a batchNum that is not empty keeps only that batch.
     */
    public Vector<String[]> getAvailableInStoreProducts(int stockType, boolean onlyInStock, boolean joinBatches, String batchNum) {
        String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
        String sql = "select MAG_ID_TOW3, " + (joinBatches ? "0" : "MAG_ID_PARTIA") + ", sum(MAG_ILOSC) " +
                "from MAGAZYN where MAG_ENUM_TYP = ? and MAG_ID_REP = ?";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(stockType));
        args.add(repId);
        if (batchNum != null && batchNum.length() > 0) {
            sql += " and MAG_ID_PARTIA = ?";
            args.add(batchNum);
        }
        sql += " group by MAG_ID_TOW3" + (joinBatches ? "" : ", MAG_ID_PARTIA");
        if (onlyInStock)
            sql += " having sum(MAG_ILOSC) > 0";
        Hashtable<String, Vector<String[]>> stockByProduct = new Hashtable<>();
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        while (c.moveToNext()) {
            Vector<String[]> stock = stockByProduct.get(c.getString(0));
            if (stock == null) {
                stock = new Vector<>();
                stockByProduct.put(c.getString(0), stock);
            }
            stock.add(new String[]{c.isNull(1) ? "0" : c.getString(1), String.valueOf(c.getInt(2))});
        }
        c.close();

        // Rows follow the product order.
        Vector<String[]> result = new Vector<>();
        for (String[] product : products) {
            Vector<String[]> stock = stockByProduct.get(product[0]);
            if (stock == null)
                continue;
            for (String[] batch : stock) {
                String[] row = product.clone();
                if (!batch[0].equals("0"))
                    row[0] = product[0] + "-" + batch[0];
                row[8] = batch[0];
                row[9] = batch[1];
                result.add(row);
            }
        }
        productIdToIndex = buildIndex(result);
        return result;
    }

    /**
     * Quantity in base units of the product (optionally "id-batch") in one stock type of a rep or
     * agency; 0 when there is none.
     */
    public int currentStorageQuantity(String productId, int stockType, String agencyOrRepId) {
        String sql = "select sum(MAG_ILOSC) from MAGAZYN where MAG_ID_TOW3 = ? and MAG_ENUM_TYP = ? and MAG_ID_REP = ?";
        List<String> args = new ArrayList<>();
        args.add(cleanId(productId));
        args.add(String.valueOf(stockType));
        args.add(agencyOrRepId);
        String batch = ProdInfoParser.getBatchIdFromProdId(productId);
        if (batch.length() > 0) {
            sql += " and MAG_ID_PARTIA = ?";
            args.add(batch);
        }
        int quantity = 0;
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        if (c.moveToFirst())
            quantity = c.getInt(0);
        c.close();
        return quantity;
    }

    public Vector<String> getSearchResultProductsIds() {
        return searchResultProductsIds;
    }

    /**
     * Null ends the search, so that all products are shown again.
     */
    public void setSearchResultProductsIds(Vector<String> ids) {
        searchResultProductsIds = ids;
    }

    // ------------------------------------------------------------------ brands, filters, sorts

    /**
     * Brands {TOWAR2 id, name} of the orderable products, in product order.
     */
    public Vector<String[]> getProductsBrands() {
        Vector<String[]> orderable = new Vector<>();
        for (String[] product : products) {
            if (orderableProductIds.contains(product[0]))
                orderable.add(product);
        }
        return getProductsBrandsFromProducts(orderable);
    }

    /**
     * Brands {TOWAR2 id, name} of the given product rows, each once, in the order they first
     * appear.
     */
    public Vector<String[]> getProductsBrandsFromProducts(Vector<String[]> productRows) {
        Map<String, String> names = new Hashtable<>();
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select TO2_ID, TO2_NAZWA from TOWAR2", null);
        while (c.moveToNext()) {
            if (c.getString(0) != null)
                names.put(c.getString(0), c.getString(1) == null ? "" : c.getString(1));
        }
        c.close();
        Map<String, String[]> brands = new LinkedHashMap<>();
        for (String[] product : productRows) {
            if (product[5] != null && !brands.containsKey(product[5]) && names.get(product[5]) != null)
                brands.put(product[5], new String[]{product[5], names.get(product[5])});
        }
        return new Vector<>(brands.values());
    }

    /**
     * TOWAR1 entries {id, name}; the first one, id "0", stands for all.
     */
    public Vector<String[]> getFilterOneItems() {
        return filterOneItems;
    }

    /**
     * TOWAR2 entries {id, name} of one TOWAR1 entry; the first one, id "0", stands for all.
     */
    public Vector<String[]> getFilterTwoData(String filterOneId) {
        Vector<String[]> result = new Vector<>();
        result.add(new String[]{"0", SFARuntime.getInstance().getAppContext().getString(R.string.all_list_position_label)});
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select TO2_ID, TO2_NAZWA from TOWAR2 where TO2_ID_TO1 = ? order by TO2_SORT, TO2_NAZWA",
                        new String[]{filterOneId});
        while (c.moveToNext())
            result.add(new String[]{c.getString(0), c.getString(1)});
        c.close();
        return result;
    }

    /**
     * GRUPA_T3 entries {id, name}; the first one, id "0", stands for all.
     */
    public Vector<String[]> getFilterThreeItems() {
        return filterThreeItems;
    }

    /**
     * Sort options {id, name}: the products' own order and by name.
     */
    public Vector<String[]> getSortFourItems() {
        return sortFourItems;
    }

    /**
     * Product ids in the order of each sort option, by option id.
     */
    public Map<String, Vector<String>> getSortOrders() {
        return sortOrders;
    }

    // ------------------------------------------------------------------ units, prices, VAT

    /**
     * Units of the product (optionally "id-batch") in use, never null.
     */
    public Vector<String[]> getProductUOM(String productId) {
        Vector<String[]> units = getProductUOM(productId, false);
        return units != null ? units : new Vector<>();
    }

    /**
     * Units in use (with the loaded price list's prices), or with allUnits all units of the
     * product with their own prices; null when it has none.
     */
    public Vector<String[]> getProductUOM(String productId, boolean allUnits) {
        if (productId == null)
            return null;
        return (allUnits ? baseProductsUOM : productsUOM).get(cleanId(productId));
    }

    /**
     * Reads the product's units from the database into the units in use, for a product that the
     * loaded price list lacks.
     */
    public void addProdustUom(String productId) {
        String id = cleanId(productId);
        if (id == null || productsUOM.get(id) != null)
            return;
        Vector<String[]> units = new Vector<>();
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                "select TJD_ID_JEDN, JED_NAZWA, TJD_CENA1, TJD_PRZELICZNIK, TJD_POJEMNOSC " +
                        "from TOW3_JEDNOSTKA left join JEDNOSTKA on TJD_ID_JEDN = JED_ID where TJD_ID_TOW3 = ? order by TJD_ID_JEDN",
                new String[]{id});
        while (c.moveToNext())
            units.add(unitRow(c, 0));
        c.close();
        if (units.size() > 0) {
            productsUOM.put(id, units);
            if (baseProductsUOM.get(id) == null)
                baseProductsUOM.put(id, units);
        }
    }

    /**
     * Number of base units in the unit; 1 for an unknown unit or factor.
     */
    public float getUOMsFactor(String productId, String uomId) {
        Vector<String[]> units = getProductUOM(productId, true);
        if (units != null) {
            for (String[] unit : units) {
                if (unit[0] != null && unit[0].equals(uomId)) {
                    try {
                        float factor = Float.parseFloat(unit[3]);
                        return factor > 0 ? factor : 1f;
                    } catch (NumberFormatException e) {
                        return 1f;
                    }
                }
            }
        }
        return 1f;
    }

    public Vector<String[]> getAvailablePriceLists(String customerOrSupplierId) {
        return pricelistProductsList.getAvailablePriceLists(customerOrSupplierId);
    }

    public String[] getPriceListData(String priceListId) {
        return pricelistProductsList.getPriceListData(priceListId);
    }

    /**
     * Units in use become those of the price list, with its prices and the factor and capacity of
     * the product's own unit; a product the list lacks has none. Null goes back to the units and
     * prices of TOW3_JEDNOSTKA.
     */
    public void refreshPriceList(String priceListId) {
        if (priceListId == null || priceListId.length() == 0) {
            pricelistProductsList.removeCurrentlyLoadedPriceListId();
            productsUOM = baseProductsUOM;
            return;
        }
        pricelistProductsList.refreshPricelist(priceListId);
        Hashtable<String, Vector<String[]>> listUnits = pricelistProductsList.getProductsUOMByPriceList().get(priceListId);
        Hashtable<String, Vector<String[]>> units = new Hashtable<>();
        if (listUnits != null) {
            for (Map.Entry<String, Vector<String[]>> entry : listUnits.entrySet()) {
                Vector<String[]> rows = new Vector<>();
                for (String[] listRow : entry.getValue()) {
                    String[] row = listRow.clone();
                    if (row[2] == null)
                        row[2] = "0";
                    row[3] = "1";
                    Vector<String[]> own = baseProductsUOM.get(entry.getKey());
                    if (own != null) {
                        for (String[] ownRow : own) {
                            if (ownRow[0] != null && ownRow[0].equals(row[0])) {
                                row[3] = ownRow[3];
                                row[4] = ownRow[4];
                                break;
                            }
                        }
                    }
                    rows.add(row);
                }
                units.put(entry.getKey(), rows);
            }
        }
        productsUOM = units;
    }

    /**
     * VAT rate of the product for the customer's country and currency (customer card fields named
     * by the registry), valid today; 0 when there is none.
     */
    public float getVatForProduct(String productId, String customerId) {
        CustomersList customers = CustomersList.getInstance();
        String country = customers.getCustomerFieldValue(customerId,
                SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_country_field_no", ""));
        String currency = customers.getCustomerFieldValue(customerId,
                SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_currency_field_no", ""));
        float vat = 0;
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                "select T3V_STAWKA_VAT from TOWAR3_VAT where T3V_ID_TOW3 = ? and T3V_SLO_KRAJ = ? and T3V_SLO_WALUTA = ? " +
                        "and T3V_DATA_DO > date('now') and date(T3V_DATA_OD) <= date('now') and T3V_AKTYW = 1",
                new String[]{cleanId(productId), country == null ? "" : country, currency == null ? "" : currency});
        if (c.moveToFirst())
            vat = c.getFloat(0);
        c.close();
        return vat;
    }

    // ------------------------------------------------------------------ shelves

    public Vector<ProductsShelf> getAllShelves() {
        return allShelves;
    }

    public ProductsShelf getShelfById(String shelfId) {
        for (ProductsShelf shelf : allShelves) {
            if (shelf.getId().equals(shelfId))
                return shelf;
        }
        return null;
    }

    /**
     * Shelves that list the product.
     */
    public Vector<ProductsShelf> getShelvesByProductId(String productId) {
        Vector<ProductsShelf> result = new Vector<>();
        String id = cleanId(productId);
        for (ProductsShelf shelf : allShelves) {
            if (shelf.getShelfProductsList().contains(id))
                result.add(shelf);
        }
        return result;
    }

    /**
     * A new vector with those of the given shelves that name the form among their forms.
     */
    public Vector<String> getShelvesByFormId(String formId, List<String> shelfIds) {
        Vector<String> result = new Vector<>();
        for (String shelfId : shelfIds) {
            ProductsShelf shelf = getShelfById(shelfId);
            if (shelf != null && shelf.getAllowedForms().contains(formId))
                result.add(shelfId);
        }
        return result;
    }

    /**
     * Colour of the first currently set shelf that lists the product, or null.
     */
    public String getShelfColorByProductId(String productId) {
        if (currentlySetShelves == null)
            return null;
        String id = cleanId(productId);
        for (String shelfId : currentlySetShelves) {
            ProductsShelf shelf = getShelfById(shelfId);
            if (shelf != null && shelf.getShelfProductsList().contains(id))
                return shelf.getColor();
        }
        return null;
    }

    /**
     * Shelves of the open form; empty when none are set.
     */
    public Vector<String> getCurrentlySetShelves() {
        return currentlySetShelves != null ? currentlySetShelves : new Vector<>();
    }

    /**
     * Sets the shelves of the open form; with checkBelonging, getProductsToShow keeps only their
     * products. Null clears them.
     */
    public void setDelimitShelvesToIds(Vector<String> shelfIds, boolean checkBelonging) {
        currentlySetShelves = shelfIds == null ? null : new Vector<>(shelfIds);
        checkShelfBelonging = shelfIds != null && checkBelonging;
    }

    // ------------------------------------------------------------------ entered values

    private static String windowKey(String windowId) {
        return windowId == null ? DEFAULT_WINDOW : windowId;
    }

    /**
     * Keeps the map itself, so later changes to it are seen here.
     */
    public void setScreenFormValues(Map<String, Vector<Hashtable<Integer, String>>> values) {
        setScreenFormValues(values, null);
    }

    public void setScreenFormValues(Map<String, Vector<Hashtable<Integer, String>>> values, String windowId) {
        if (values == null)
            screenFormValues.remove(windowKey(windowId));
        else
            screenFormValues.put(windowKey(windowId), values);
    }

    /**
     * Values entered per product, never null.
     */
    public Map<String, Vector<Hashtable<Integer, String>>> getProductsListValues() {
        return getProductsListValues(null);
    }

    public Map<String, Vector<Hashtable<Integer, String>>> getProductsListValues(String windowId) {
        Map<String, Vector<Hashtable<Integer, String>>> values = screenFormValues.get(windowKey(windowId));
        if (values == null) {
            values = new LinkedHashMap<>();
            screenFormValues.put(windowKey(windowId), values);
        }
        return values;
    }

    public void clearScreenFormValues() {
        clearScreenFormValues(null);
    }

    public void clearScreenFormValues(String windowId) {
        screenFormValues.remove(windowKey(windowId));
    }

    /**
     * Entered values as PRODINFO text, encoded with the data form's items.
     */
    public String getScreenFormValue(int productIdLen) {
        return getScreenFormValue(productIdLen, null);
    }

    public String getScreenFormValue(int productIdLen, String windowId) {
        return ProdInfoParser.changeRedableFormToProdInfoData(getProductsListValues(windowId), productIdLen, dataFormItems);
    }

    public static String getScreenFormValue(Map<String, Vector<Hashtable<Integer, String>>> values,
                                            Vector<SimpleFormItem> formItems, int productIdLen, int visitId, int formId) {
        return ProdInfoParser.changeRedableFormToProdInfoData(values, productIdLen, formItems, visitId, formId);
    }

    public Vector<SimpleFormItem> getDataFormItems() {
        return dataFormItems;
    }

    public void setDataFormItems(Vector<SimpleFormItem> dataFormItems) {
        this.dataFormItems = dataFormItems;
    }

    // ------------------------------------------------------------------ order value

    public String getCurrentOrderValue() {
        return currentOrderValue;
    }

    public void setCurrentOrderValue(String currentOrderValue) {
        this.currentOrderValue = currentOrderValue;
    }

    public String getCurrentOrderHL() {
        return currentOrderHL;
    }

    public void setCurrentOrderHL(String currentOrderHL) {
        this.currentOrderHL = currentOrderHL;
    }

    public String getCurrentOrderCSS() {
        return currentOrderCSS;
    }

    public void setCurrentOrderCSS(String currentOrderCSS) {
        this.currentOrderCSS = currentOrderCSS;
    }

    public float getCurrentRepDiscount() {
        return currentRepDiscount;
    }

    public void setCurrentRepDiscount(float currentRepDiscount) {
        this.currentRepDiscount = currentRepDiscount;
    }

    /**
     * One {value before the header discount, VAT rate as a fraction} pair per order position.
     */
    public void setOrderPositionsPrice(List<float[]> orderPositionsPrice) {
        this.orderPositionsPrice = orderPositionsPrice == null ? new ArrayList<>() : orderPositionsPrice;
    }

    /**
     * Order value with the header discount (percent) taken off each position, and with VAT added
     * when gross; rounded to cents. A discount that is not a number counts as 0.
     */
    public float getOrderValueAfterDiscount(String discount, boolean gross) {
        float discountPercent = 0;
        try {
            discountPercent = Float.parseFloat(discount);
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "getOrderValueAfterDiscount discount: " + discount);
        }
        double sum = 0;
        for (float[] position : orderPositionsPrice) {
            double value = position[0] * (1 - discountPercent / 100d);
            if (gross)
                value += value * position[1];
            sum += value;
        }
        return Math.round(sum * 100) / 100f;
    }

    /**
     * Counts the value, volume (HL) and quantity in default units (CSS) of the entered values:
     * quantity (field 101) of the unit (field 215, else the default unit) at its price (field
     * 208, else the unit's price), less the item discount (field 102, percent); VAT is field 106.
     */
    public void countOrderValue() {
        float sumValue = 0;
        float sumHL = 0;
        float sumCSS = 0;
        List<float[]> positions = new ArrayList<>();
        for (Map.Entry<String, Vector<Hashtable<Integer, String>>> entry : getProductsListValues().entrySet()) {
            String productId = entry.getKey();
            String[] product = getProductDataById(productId);
            for (Hashtable<Integer, String> row : entry.getValue()) {
                float quantity = parse(row.get(101));
                String unitId = row.get(215) != null ? row.get(215) : (product != null ? product[3] : null);
                String[] unit = null;
                for (String[] u : getProductUOM(productId)) {
                    if (u[0] != null && u[0].equals(unitId)) {
                        unit = u;
                        break;
                    }
                }
                float price = row.get(208) != null ? parse(row.get(208)) : (unit != null ? parse(unit[2]) : 0);
                float value = quantity * price * (1 - parse(row.get(102)) / 100f);
                float vat = parse(row.get(106));
                positions.add(new float[]{value, vat});
                sumValue += (value - value * currentRepDiscount / 100f) * (1 + vat);
                if (unit != null) {
                    sumHL += quantity * parse(unit[4]);
                    float defaultFactor = product != null ? getUOMsFactor(productId, product[3]) : 1f;
                    sumCSS += quantity * parse(unit[3]) / defaultFactor;
                }
            }
        }
        orderPositionsPrice = positions;
        currentOrderValue = format(sumValue);
        currentOrderHL = format(sumHL);
        currentOrderCSS = format(sumCSS);
    }

    private static float parse(String value) {
        try {
            return value == null || value.length() == 0 ? 0 : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String format(float value) {
        return String.format(java.util.Locale.US, "%.2f", value);
    }
}
