/*
 * Loads, once per singleton instance, the own producer's name, that producer's brands, the maximum
 * sale day setting, average producer cost and capacity, and the PRODINFO_ZS texts. It then answers
 * brand and product lookups against those lists and the ProductsList singleton. Product rows are
 * read by column index: [0] id, [1] name, [5] brand id and [6] measure id. Unit rows are read as
 * [0] unit id, [2] cost and [4] capacity. Post-trade calculations run order by order:
 * getBrandsCalculation or getSKUCalculation starts a ProdInfoZSDecoder, each decoded order goes to
 * the listener, and isCalculationDone collects the results and starts the next order until all are
 * done. getValuesFromFormVector then sums liters, units and cost over the collected rows.
 */
package pl.sellero.sfa.data;

import android.database.Cursor;

import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Singleton class to provide access to brands, SKU data and posttrade form calculation.
 */
public class MerchandiseList {

    private static final String TAG = "MerchandiseList";

    /**
     * Option codes for getSKUCost and getSKUCapacity; only SKU_OPTION leads to a lookup, and the
     * other codes give 0.0.
     */
    public static final int PRODUCER_OPTION = 1;
    public static final int BRAND_OPTION = 2;
    public static final int SKU_OPTION = 3;

    /**
     * Created lazily by getInstance and dropped by clean, so the next getInstance call reloads
     * everything from the database.
     */
    private static MerchandiseList instance = null;

    // brandsVector contains values: tow2_id(String),tow2_id_to1(String),tow2_nazwa(String),tow2_sort(String)
    private Vector<String[]> brandsVector;
    private Vector<String[]> SKUVector;
    // SKUFilter holds the products of the last requested brand
    private Vector<String[]> SKUFilter;
    private Vector<String[]> SKUCost;

    /**
     * Rows of {order id, encoded text} from PRODINFO_ZS, filled once in the constructor and
     * searched by makeNextRun.
     */
    private Vector<String[]> prodInfoVector;
    /**
     * Decoder of the calculation in progress; each getBrandsCalculation or getSKUCalculation call
     * replaces it, and isCalculationDone advances it.
     */
    private ProdInfoZSDecoder prodInfoDecoder;
    /**
     * Rows gathered from all decoded orders of the current calculation; reset at the start of each
     * calculation.
     */
    private Vector<ProdInfoFormItem[]> finalProdInfoVector;

    private String producerId;
    private String producer;
    /**
     * Character width of the product id field (field 3) in PRODINFO_ZS records, read from
     * UI_NAZWA; stays 0 if no row is found.
     */
    private int prodInfoIdLen;
    /**
     * Number of orders in the current calculation; set by decode and compared with the decoder's
     * run count in isCalculationDone.
     */
    private int calculationDoneCounter;
    /**
     * Result of updateMaxEditDay, exposed by getMaximumSaleDay.
     */
    private int maximumSaleDay;

    // Average values [0] - avgCost [1] - avgCapacity
    private double[] avgProducerValueCapacity;

    /**
     * The first call runs every constructor query on the calling thread; later calls return the
     * same instance until clean is called.
     */
    public static MerchandiseList getInstance() {
        if (instance == null)
            instance = new MerchandiseList();
        return instance;
    }

    /**
     * Any reference that was already handed out still points to the old instance and its old data.
     */
    public static void clean() {
        instance = null;
    }

    /**
     * Loads in a fixed order: producer name, brands, max sale day, producer averages, PRODINFO_ZS
     * rows, then the product id width. Each cursor is closed right after it is read.
     */
    private MerchandiseList() {

        // The registry value is bound as a parameter; an empty one matches no producer.
        producerId = SysRegistryUtils.getInstance().getStringRegistryValue("towary_wlasne", "");
        String producerQuery = "select TO1_NAZWA from TOWAR1 where TO1_ID = ?";
        Cursor producerCursor = SFARuntime.getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(producerQuery, new String[]{producerId});

        // If no producer row exists, producer stays null and getProducerName returns null.
        if (producerCursor.getCount() > 0) {
            producerCursor.moveToFirst();
            producer = producerCursor.getString(0);
        }
        producerCursor.close();

        brandsVector = new Vector<String[]>();
        // Brands with TO2_SORT of -1 or lower are excluded. Rows stay in name order, which is the
        // order that getBrandsAdapter and getBrandPosition index.
        String brandsQuery = "select TO2_ID, TO2_ID_TO1, TO2_NAZWA, TO2_SORT from TOWAR2 where TO2_SORT > -1 and TO2_ID_TO1 = ? order by TO2_NAZWA";
        Cursor brandsCursor = SFARuntime.getInstance().
                getSfaDb()
                .getReadableDatabase()
                .rawQuery(brandsQuery, new String[]{producerId});

        if (brandsCursor.getCount() > 0) {
            while (brandsCursor.moveToNext()) {
                brandsVector.add(new String[]{brandsCursor.getString(0), brandsCursor.getString(1),
                        brandsCursor.getString(2), brandsCursor.getString(3)});
            }
        }

        brandsCursor.close();

        updateMaxEditDay();

        Bpower2Logs.Companion.i("PROBLEM", "5 - to tak długo trwa !!!!");

        // Computed once here from the current ProductsList contents; later product changes are not
        // reflected until the instance is rebuilt.
        avgProducerValueCapacity = calcAvgProducerValueCapacity();
        // The same 100 selects these PRODINFO_ZS rows, the UI_NAZWA row below, and the form built
        // in makeNextRun.
        String prodInfoQuery = "select PIZ_ID_ZLECENIE_SP, PIZ_TXT from PRODINFO_ZS where PIZ_ID_UIN = " + "100";
        Cursor prodInfoCursor = SFARuntime.getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(prodInfoQuery, null);
        prodInfoVector = new Vector<String[]>();

        while(prodInfoCursor.moveToNext()){
            prodInfoVector.add(new String[]{prodInfoCursor.getString(0), prodInfoCursor.getString(1)});
        }
        prodInfoCursor.close();
        Bpower2Logs.Companion.i("PROBLEM", "6");
        String uinNameQuery = "select UIN_NUM2 from UI_NAZWA where UIN_ID = " + "100";
        Cursor uinNameCursor = SFARuntime.getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(uinNameQuery, null);
        // If several rows come back, the value of the last one wins.
        while(uinNameCursor.moveToNext()){
            prodInfoIdLen = uinNameCursor.getInt(0);
        }
        uinNameCursor.close();
    }

    /**
     * Can be called again to refresh maximumSaleDay without rebuilding the singleton.
     */
    public void updateMaxEditDay() {
        maximumSaleDay = updateRegistryValue("max_plan_sprzedaz_dzien", 10);
    }

    /**
     * Returns the USER_REGISTRY value when a row exists and getInt succeeds; otherwise it returns
     * the SYS_REGISTRY value. defaultValue is returned only when a SYS_REGISTRY row exists but
     * getInt throws; if SYS_REGISTRY has no row, the result is -1. Only the first row of each
     * query is read.
     */
    private int updateRegistryValue(String value, int defaultValue) {
        int ret = -1;
        boolean wrongFormatFlag = false;
        // Falls back to SYS_REGISTRY when USER_REGISTRY has no readable value.
        int maxDay = -1;
        String maxDayQuery = "select REU_ENTRY_VALUE from USER_REGISTRY where REU_ENTRY_NAME = '" + value + "'";
        Cursor maxDayCursor = SFARuntime.getInstance().
                getSfaDb()
                .getReadableDatabase()
                .rawQuery(maxDayQuery, null);

        if (maxDayCursor.getCount() > 0) {
            maxDayCursor.moveToFirst();
            try {
                maxDay = maxDayCursor.getInt(0);
                Bpower2Logs.Companion.i(value + "from db", "" + maxDay);
            } catch (Exception e) {
                Bpower2Logs.Companion.i(TAG, "No value in USER_REGISTRY for " + value + " checking SYS_REGISTRY...");
                wrongFormatFlag = true;
            }
        }
        else {
            Bpower2Logs.Companion.i(TAG, "No value in USER_REGISTRY for " + value + " checking SYS_REGISTRY...");
            wrongFormatFlag = true;
        }
        maxDayCursor.close();
        if (wrongFormatFlag) {
            maxDay = -1;
            maxDayQuery = "select RES_ENTRY_VALUE from SYS_REGISTRY where RES_ENTRY_NAME = '" + value + "'";
            maxDayCursor = SFARuntime.getInstance().
                    getSfaDb()
                    .getReadableDatabase()
                    .rawQuery(maxDayQuery, null);
            if (maxDayCursor.getCount() > 0) {
                maxDayCursor.moveToFirst();
                try {
                    maxDay = maxDayCursor.getInt(0);
                    Bpower2Logs.Companion.i(value + " from db", "" + maxDay);
                } catch (Exception e) {
                    Bpower2Logs.Companion.i("No " + value + " in registry", "Setting default value = " + defaultValue);
                    maxDay = defaultValue;
                }
            }
            maxDayCursor.close();
            ret = maxDay;
        }
        else {
            ret = maxDay;
        }
        return ret;
    }

    public String getProducerName() {
        return producer;
    }

    public String getProducerId() {
        return producerId;
    }

    public Vector<String[]> getBrands() {
        return brandsVector;
    }

    /**
     * Linear search over brand ids; returns the brand name from column 2, or an empty string when
     * the id is unknown.
     */
    public String getBrandName(String id) {
        for (String[] brands : brandsVector)
            if (brands[0].equals(id))
                return brands[2];

        return "";
    }

    /**
     * Index into brandsVector, matching the spinner order from getBrandsAdapter; -1 when the id is
     * not found.
     */
    public int getBrandPosition(String id) {
        for (int i = 0; i < brandsVector.size(); i++)
            if (brandsVector.get(i)[0].equals(id))
                return i;

        return -1;
    }

    /**
     * Same search over a caller-supplied list, such as the output of getFilteredSKU, whose column
     * 0 is the product id.
     */
    public int getSKUPosition(String id, Vector<String[]> filter) {
        for (int i = 0; i < filter.size(); i++)
            if (filter.get(i)[0].equals(id))
                return i;
        return -1;
    }

    /**
     * Brand names in brandsVector order, so a spinner position maps back to an id through
     * getBrandId.
     */
    public String[] getBrandsAdapter() {
        String[] itemsSpinnerProducers = new String[brandsVector.size()];
        for (int i = 0; i < itemsSpinnerProducers.length; i++)
            itemsSpinnerProducers[i] = brandsVector.get(i)[2];

        return itemsSpinnerProducers;
    }

    /**
     * Throws IndexOutOfBoundsException if position is outside brandsVector.
     */
    public String getBrandId(int position) {
        return brandsVector.get(position)[0];
    }

    /**
     * Returns column 2 of each row, which for getFilteredSKU rows is the product name.
     */
    public String[] getSKUAdapter(Vector<String[]> tmp) {
        String[] itemsSpinnerSKU = new String[tmp.size()];

        for (int i = 0; i < itemsSpinnerSKU.length; i++)
            itemsSpinnerSKU[i] = tmp.get(i)[2];

        return itemsSpinnerSKU;
    }

    /**
     * Scans all products and keeps those whose brand id (column 5) equals filter exactly. Each
     * kept row is {id, brand id, name, "0", measure id}. The result also replaces SKUFilter, so
     * getAvgBrandValueCapacity overwrites whatever an earlier call stored there.
     */
    public Vector<String[]> getFilteredSKU(String filter) {
        SKUFilter = new Vector<String[]>();
        for (int i=0; i<ProductsList.getInstance().getProducts().size(); i++) {
            if (ProductsList.getInstance().getProducts().get(i)[5].equals(filter))
                SKUFilter.add(new String[]{ProductsList.getInstance().getProducts().get(i)[0],
                        ProductsList.getInstance().getProducts().get(i)[5],
                        ProductsList.getInstance().getProducts().get(i)[1],
                        "0",
                        ProductsList.getInstance().getProducts().get(i)[6]});
        }
        return SKUFilter;
    }

    /**
     * Resolves the id to a row through ProductsList's id-to-index map, parsing the index as an
     * int. Any exception during lookup or parsing is logged and gives an empty string.
     */
    public String getSKUName(String id) {
        try {
            int ind = Integer.parseInt(ProductsList.getInstance().getProductIdToIndexOryg().get(id));
            return ProductsList.getInstance().getProducts().get(ind)[1];
        } catch (Exception ex) {
            Bpower2Logs.Companion.e(TAG, "getSKUMeasureId exception:" + ex.getMessage());
            return "";
        }
    }

    /**
     * productId here is a list position, not a product id; positions out of range give "0".
     */
    public String getSKUId(int productId, Vector<String[]> filter) {
        return productId >= 0 && productId < filter.size() ? filter.get(productId)[0] : "0";
    }

    /**
     * Same lookup as getSKUName, returning the measure id from column 6.
     */
    public String getSKUMeasureId(String id) {
        try {
            int ind = Integer.parseInt(ProductsList.getInstance().getProductIdToIndexOryg().get(id));
            return ProductsList.getInstance().getProducts().get(ind)[6];
        } catch (Exception ex) {
            Bpower2Logs.Companion.e(TAG, "getSKUMeasureId exception:" + ex.getMessage());
            return "";
        }
    }

    /**
     * Same lookup as getSKUName, returning the brand id from column 5. formReady relies on the
     * empty result to drop unknown products.
     */
    public String getSKUBrandId(String id) {
        try {
            int ind = Integer.parseInt(ProductsList.getInstance().getProductIdToIndexOryg().get(id));
            return ProductsList.getInstance().getProducts().get(ind)[5];
        } catch (Exception ex) {
            Bpower2Logs.Companion.e(TAG, "getSKUBrandId exception:" + ex.getMessage());
            return "";
        }
    }

    /**
     * Finds the unit row whose unit id equals the product's measure id and returns its column 2 as
     * a double. Other options, or no matching row, give 0.0. Example: measure id "7" and a unit
     * row starting "7" with column 2 "3.50" give 3.5.
     */
    public double getSKUCost(int option, String id) {
        String hlp;
        if (option == SKU_OPTION) {
            hlp = getSKUMeasureId(id);
            for (String[] item: ProductsList.getInstance().getProductUOM(id))
                if (item[0].equals(hlp))
                    return Double.parseDouble(item[2]);
        }
        return 0.0;
    }

    /**
     * Works like getSKUCost but returns column 4, the capacity.
     */
    public double getSKUCapacity(int option, String id) {
        String hlp;
        if (option == SKU_OPTION) {
            hlp = getSKUMeasureId(id);
            for (String[] item: ProductsList.getInstance().getProductUOM(id)) {
                if (item[0].equals(hlp))
                    return Double.parseDouble(item[4]);
            }
        }

        return 0.0;
    }

    public int getMaximumSaleDay(){
        return maximumSaleDay;
    }

    /**
     * Averages cost and capacity over the brand's products that have a unit row matching their
     * measure id; products without one are not counted. Example: costs 2.0 and 4.0 with capacities
     * 0.5 and 1.5 give {3.0, 1.0}, and no matches give {0.0, 0.0}. Calls getFilteredSKU, so
     * SKUFilter is replaced.
     */
    public double[] getAvgBrandValueCapacity(String brandId) {
        double sumCost = 0.0;
        double sumCapacity = 0.0;
        int counter = 0;
        String sku_id = "";
        for (String[] item: getFilteredSKU(brandId)) {
            sku_id = item[0];
            String hlp = getSKUMeasureId(sku_id);
            for (String[] row: ProductsList.getInstance().getProductUOM(sku_id)) {
                if (row[0].equals(hlp)) {
                    counter++;
                    sumCost += Double.parseDouble(row[2]);
                    sumCapacity += Double.parseDouble(row[4]);
                    // Only the first matching unit row of each product counts.
                    break;
                }
            }
        }
        double values[] = {0.0,0.0};
        if (counter != 0) {
            values[0] = sumCost / (double) counter;
            values[1] = sumCapacity / (double) counter;
        }
        return values;
    }

    /**
     * Same averaging over every product in ProductsList, not limited to the own producer's brands.
     */
    private double[] calcAvgProducerValueCapacity() {
        double sumCost = 0.0;
        double sumCapacity = 0.0;
        int counter = 0;
        String sku_id = "";
        Vector<String> hlpArr = new Vector<String>();
        for (int i=0; i<ProductsList.getInstance().getProducts().size(); i++) {
            sku_id = ProductsList.getInstance().getProducts().get(i)[0];
            // hlpArr gets one measure id per product index, so hlpArr.get(i) is the current
            // product's measure id.
            hlpArr.add(ProductsList.getInstance().getProducts().get(i)[6]);
            String hlp = hlpArr.get(i);
            for (String[] row: ProductsList.getInstance().getProductUOM(sku_id)) {
                if (row[0].equals(hlp)) {
                    counter++;
                    sumCost += Double.parseDouble(row[2]);
                    sumCapacity += Double.parseDouble(row[4]);
                    break;
                }
            }
        }
        // Forcing counter to 1 turns an empty result into {0.0, 0.0} instead of NaN from 0.0 / 0.
        if (counter == 0) counter = 1;
        double values[] = {0.0,0.0};
        if (counter != 0) {
            values[0] = sumCost / (double) counter;
            values[1] = sumCapacity / (double) counter;
        }
        return values;
    }

    public double[] getAvgProducerValueCapacity() {
        return avgProducerValueCapacity;
    }

    /**
     * One decoded field of a PRODINFO_ZS record: the form field number and its text value. As an
     * inner class, each instance is tied to a MerchandiseList.
     */
    public class ProdInfoFormItem {
        private int fieldNum;
        private String value;

        public ProdInfoFormItem(int fieldNum, String value) {
            this.fieldNum = fieldNum;
            this.value = value;
        }

        public int getFieldNum() {
            return fieldNum;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Decodes one order per run. makeNextRun picks the order's text, a SimpleFormBuilderTask
     * delivers the field layout to formReady, and formReady splits the text into records, keeps
     * those for itemId and passes them to the listener. currentRun moves forward only through
     * incrementCurrentRun, which is called from outside.
     */
    private class ProdInfoZSDecoder implements SimpleFormBuilderTaskListener {
        private String[] ordersIds;
        private String itemId;
        private ProdInfoZSDecoderListener listener;
        private String prodInfoTxt;
        private int currentRun;
        private boolean brandAsItem;
        private Vector<ProdInfoFormItem[]> mainFormPositions;

        /**
         * When brandAsItem is true, itemId is a brand id; when false, it is a product id.
         */
        public ProdInfoZSDecoder(String[] ordersIds, String itemId, boolean brandAsItem, ProdInfoZSDecoderListener listener) {
            this.ordersIds = ordersIds;
            this.itemId = itemId;
            this.brandAsItem = brandAsItem;
            this.listener = listener;

            currentRun = 0;
        }

        /**
         * Publishes the order count to calculationDoneCounter for isCalculationDone. With no
         * orders, no run starts and the listener is never called.
         */
        private void decode() {
            calculationDoneCounter = ordersIds.length;

            if (currentRun < calculationDoneCounter) {
                makeNextRun();
            }
        }

        public int getCurrentRun() {
            return currentRun;
        }

        public void incrementCurrentRun() {
            ++currentRun;
        }

        /**
         * Method that runs next ProdInfo_ZS processing. In case if there are no more orders left it returns.
         */
        private void makeNextRun() {
            // prodInfoTxt is shared by all runs, so the next run must not start before formReady
            // has used the current text. If no row matches the order id, no task is started and
            // the listener gets an empty vector for this order.
            if(currentRun < ordersIds.length) {
                boolean found = false;
                for (String[] row : prodInfoVector) {
                    if (row[0].equalsIgnoreCase(ordersIds[currentRun])) {
                        prodInfoTxt = row[1];
                        found = true;

                        // Started once per matching order; the task gets this decoder as its
                        // listener for formReady.
                        SimpleFormBuilderTask mFormBuilderTask = new SimpleFormBuilderTask(100, this, false);
                        mFormBuilderTask.execute();
                        // Only the first PRODINFO_ZS row with this order id is used.
                        break;
                    }
                }
                if (!found)
                    listener.calculationsResult(new Vector<ProdInfoFormItem[]>());
            }
        }

        @Override
        public void formReady(Vector<SimpleFormItem> formItems) {
            // Record length is the sum of the field widths, using prodInfoIdLen for field 3.
            // Example: widths 4 and 6 plus a product id width of 8 give 18, so a 40-character text
            // yields 2 records and its last 4 characters are ignored.
            int recordLength = 0;
            for (SimpleFormItem sfi : formItems) {
                recordLength += sfi.getFieldNum() != 3 ? sfi.getLen1() : prodInfoIdLen;
            }
            String[] formPositions = new String[prodInfoTxt.length() / recordLength];
            int itemsCounter = 0, startPos = 0, endPos = recordLength;
            // Cuts the text into consecutive fixed-length records.
            while (itemsCounter < formPositions.length) {
                formPositions[itemsCounter] = prodInfoTxt.substring(startPos, endPos);
                ++itemsCounter;
                startPos = endPos;
                endPos += recordLength;
            }

            mainFormPositions = new Vector<ProdInfoFormItem[]>();

            // The two branches differ only in the test that keeps a record: either the product's
            // brand or the product id itself must equal itemId, ignoring case.
            if (brandAsItem) {
                for (int i = 0; i < formPositions.length; ++i) {
                    int position = 0;
                    ProdInfoFormItem[] row = new ProdInfoFormItem[formItems.size()];

                    StringBuilder sb = new StringBuilder();
                    sb.append(formPositions[i]);

                    String brandId = "";

                    for (SimpleFormItem formItem : formItems) {
                        // Product id field length is taken from UI_NAZWA
                        if (formItem.getFieldNum() == 3) {
                            // The layout is changed in place, so field 3 is parsed as an integer
                            // of width prodInfoIdLen for this record and every later one.
                            formItem.setLen1(prodInfoIdLen);
                            formItem.setType(SimpleFormItem.TYPE_INTEGER);
                        }
                        // Fields are read from sb in formItems order, with a new builder for each
                        // record.
                        row[position] = new ProdInfoFormItem(formItem.getFieldNum(), ProdInfoParser.getValueFromSource(sb, formItem));
                        if (row[position].getFieldNum() == 3)//TOW_ID
                            brandId = row[position].getValue();
                        ++position;
                    }

                    // Unknown products get an empty brand id from getSKUBrandId and so never match
                    // a non-empty itemId.
                    if (getSKUBrandId(brandId).equalsIgnoreCase(itemId))
                        mainFormPositions.add(row);
                }
            } else {
                for (int i = 0; i < formPositions.length; ++i) {
                    int position = 0;
                    ProdInfoFormItem[] row = new ProdInfoFormItem[formItems.size()];

                    StringBuilder sb = new StringBuilder();
                    sb.append(formPositions[i]);

                    String skuId = "";

                    for (SimpleFormItem formItem : formItems) {
                        // Product id field length is taken from UI_NAZWA
                        if (formItem.getFieldNum() == 3) {
                            formItem.setLen1(prodInfoIdLen);
                            formItem.setType(SimpleFormItem.TYPE_INTEGER);
                        }
                        row[position] = new ProdInfoFormItem(formItem.getFieldNum(), ProdInfoParser.getValueFromSource(sb, formItem));
                        if (row[position].getFieldNum() == 3)//TOW_ID
                            skuId = row[position].getValue();
                        ++position;
                    }

                    if (skuId.equalsIgnoreCase(itemId))
                        mainFormPositions.add(row);
                }
            }
            // The listener gets a vector for every processed order, which may be empty.
            listener.calculationsResult(mainFormPositions);
        }
    }

    /**
     * Method to create ProdInfoZS form for Brands. Can be called from Activity.
     * @param ordersIds - ids of the orders to decode
     * @param itemId - Brand Id
     */
    public void getBrandsCalculation(String[] ordersIds, String itemId, ProdInfoZSDecoderListener listener) {
        // Replaces any calculation in progress. The listener gets each order's rows, and the next
        // order starts only when those rows are passed to isCalculationDone.
        finalProdInfoVector = new Vector<ProdInfoFormItem[]>();

        prodInfoDecoder = new ProdInfoZSDecoder(ordersIds, itemId, true, listener);
        prodInfoDecoder.decode();
    }

    /**
     * Method to create ProdInfoZS form for SKU. Can be called from Activity.
     * @param ordersIds - ids of the orders to decode
     * @param itemId - SKU Id
     */
    public void getSKUCalculation(String[] ordersIds, String itemId, ProdInfoZSDecoderListener listener) {
        // Same as getBrandsCalculation, but a record is kept when its product id equals itemId.
        finalProdInfoVector = new Vector<ProdInfoFormItem[]>();

        prodInfoDecoder = new ProdInfoZSDecoder(ordersIds, itemId, false, listener);
        prodInfoDecoder.decode();
    }

    /**
     * Appends one order's rows and counts that run as done; after the last order it returns all
     * collected rows. Before that it starts the next order and returns null. Example: with 3
     * orders, the first two calls return null and the third returns the combined rows. A
     * calculation must already have been started, because that is where prodInfoDecoder and
     * finalProdInfoVector are set.
     */
    public Vector<ProdInfoFormItem[]> isCalculationDone(Vector<ProdInfoFormItem[]> decodedInfo) {
        for (ProdInfoFormItem[] row : decodedInfo) {
            finalProdInfoVector.add(row);
        }

        prodInfoDecoder.incrementCurrentRun();
        if (prodInfoDecoder.getCurrentRun() == calculationDoneCounter) {
            return finalProdInfoVector;
        }
        prodInfoDecoder.makeNextRun();
        return null;
    }

    /**
     * Sums over decoded rows, reading field 3 as the product id, 215 as the unit id and 101 as the
     * quantity; a missing field stays -1. Returns {liters, units, cost}, all 0.0 for an empty
     * input.
     */
    public double[] getValuesFromFormVector(Vector<ProdInfoFormItem[]> decodedForm) {
        Vector<int[]> prodInfoObjects = new Vector<int[]>();
        Vector<double[]> unitsDomyslAdapter = new Vector<double[]>();
        Vector<int[]> towarAdapter = new Vector<int[]>();
        String query = "select TJD_ID_TOW3, TJD_POJEMNOSC, TJD_CENA1 from TOW3_JEDNOSTKA where";
        String productsDomyslQuery = "select TO3_ID, TO3_ID_JEDN_DOMYSL from TOWAR3 where";
        double liters = 0.0;
        double units = 0.0;
        double cost = 0.0;

        boolean firstRun = true;
        for (ProdInfoFormItem[] row : decodedForm) {
            int tjd_id_tow3 = -1;
            int tjd_id_jedn = -1;
            int num2use = -1;
            for (ProdInfoFormItem item : row) {
                if (item.getFieldNum() == 3)
                    tjd_id_tow3 = Integer.parseInt(item.getValue());
                if (item.getFieldNum() == 215)
                    tjd_id_jedn = Integer.parseInt(item.getValue());
                if (item.getFieldNum() == 101)
                    num2use = Integer.parseInt(item.getValue());
            }

            prodInfoObjects.add(new int[]{tjd_id_tow3, tjd_id_jedn, num2use});
            if(firstRun) {
                // Each query becomes an OR list with one term per row. One query fetches capacity
                // and price for each product-unit pair, and the other fetches the default unit of
                // each product.
                query += " (TJD_ID_TOW3 = " + tjd_id_tow3 + " and TJD_ID_JEDN = " + tjd_id_jedn + ")";
                productsDomyslQuery += " TO3_ID = " + tjd_id_tow3;
                firstRun = false;
            }
            else{
                query += " or (TJD_ID_TOW3 = " + tjd_id_tow3 + " and TJD_ID_JEDN = " + tjd_id_jedn + ")";
                productsDomyslQuery += " or TO3_ID = " + tjd_id_tow3;
            }
        }

        // A query still ending in "where" means decodedForm was empty, so no query is run.
        if (!(query.endsWith("where") || productsDomyslQuery.endsWith("where"))) {
            Cursor unitsCursor = SFARuntime.getInstance()
                    .getSfaDb()
                    .getReadableDatabase()
                    .rawQuery(query, null);

            while (unitsCursor.moveToNext()) {
                unitsDomyslAdapter.add(new double[]{unitsCursor.getDouble(0),
                        unitsCursor.getDouble(1), unitsCursor.getDouble(2)});
            }
            unitsCursor.close();

            Cursor productsCursor = SFARuntime.getInstance()
                    .getSfaDb()
                    .getReadableDatabase()
                    .rawQuery(productsDomyslQuery, null);

            while (productsCursor.moveToNext()) {
                towarAdapter.add(new int[]{productsCursor.getInt(0),
                        productsCursor.getInt(1)});
            }
            productsCursor.close();

            // Each row uses the first fetched unit row with the same product id: quantity times
            // capacity goes to liters, and quantity times price goes to cost. Example: quantity 5,
            // capacity 0.5 and price 2.0 add 2.5 liters and 10.0 cost.
            for (int[] row1 : prodInfoObjects) {
                for (double[] row2 : unitsDomyslAdapter) {
                    if ((int) row2[0] == row1[0]) {
                        liters += row2[1] * row1[2];
                        cost += row2[2] * row1[2];
                        break;
                    }
                }

                for (int[] row2 : towarAdapter) {
                    if (row2[0] == row1[0]) {
                        // When the row's unit is the product's default unit, the quantity is added
                        // to units unchanged; for example, quantity 5 adds 5.
                        if (row2[1] == row1[1]) {
                            units += row1[2];
                        } else {
                            units += row1[2] * ((double) row1[1] / row2[1]);
                        }
                        break;
                    }
                }
            }
        }
        return new double[]{liters, units, cost};
    }
}
