/*
 * Builds product filter strings in the form "|id1|id2|" from three sources: names of ongoing
 * products resolved to ids through the productsAll rows, products of shelves that are valid today
 * taken from the ProductsList singleton, and the shelf currently set at position shelfPos. The
 * three public methods differ only in which sources they combine. Every shelf lookup checks
 * today's date against the shelf's begin and end dates.
 */
package pl.sellero.sfa.functions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.ShelfData;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ShelfHelper {
    /**
     * Shelf entries with this id are skipped when collecting products from all shelves.
     */
    public static final String EMPTY_SHELF_ID = "0";

    private static final String TAG = "ShelfHelper";
    private static final String SHELF_FILTER_SEPARATOR = "|";

    private final List<ShelfData> shelfDataList;
    private final List<String> ongoingProductNameList;
    /**
     * Rows hold the product id in element 0 and the product name in element 1.
     */
    private final Vector<String[]> productsAll;
    /**
     * One-based position in the list of currently set shelves.
     */
    private final int shelfPos;

    public ShelfHelper(List<ShelfData> shelfDataList, List<String> ongoingProductNameList, Vector<String[]> productsAll, int shelfPos) {
        this.shelfDataList = shelfDataList;
        this.ongoingProductNameList = ongoingProductNameList;
        this.productsAll = productsAll;
        this.shelfPos = shelfPos;
    }

    /**
     * Returns "" when no ongoing product resolves to an id.
     */
    public String getProductIdListFilteredByWppExtraWpp() {
        List<String> ongoingWFPProductIdList = getOngoingWppProductIdList();
        if (ongoingWFPProductIdList.isEmpty())
            return "";
        else {
            return convertProductIdToStringData(ongoingWFPProductIdList);
        }
    }

    /**
     * The HashSet merges ids that come from both sources, so each id appears once, but the order
     * of ids is not kept. When both lists are empty the result is null rather than "".
     */
    public String getProductIdListFilteredByAllAvailableShelfs() {
        List<String> filteredAllShelfIdList = getFilteredAllShelfIdList();
        List<String> ongoingWFPProductIdList = getOngoingWppProductIdList();
        Set<String> productIdSet = new HashSet<>();
        productIdSet.addAll(filteredAllShelfIdList);
        productIdSet.addAll(ongoingWFPProductIdList);
        List<String> productIdList = new ArrayList<>(productIdSet);
        return convertProductIdToStringData(productIdList);
    }

    /**
     * Returns "" only when no shelves are currently set; a shelf that is missing or not valid
     * today yields an empty list, which becomes null.
     */
    public String getProductIdListFilteredByShelfId() {
        String shelfId = getShelfId(shelfPos);
        if (shelfId == null) {
            return "";
        } else {
            return convertProductIdToStringData(getProductIdListFilteredByShelfId(shelfId));
        }
    }

    /**
     * Names that are not found in productsAll, or that map to an empty id, are skipped.
     */
    private List<String> getOngoingWppProductIdList() {
        List<String> ongoingWFPProductIdList = new ArrayList<>();
        for (String productName : ongoingProductNameList) {
            String productId = getRowIdByProductName(productsAll, productName);
            if (isValidRowId(productId))
                ongoingWFPProductIdList.add(productId);
        }
        return ongoingWFPProductIdList;
    }

    /**
     * Example: ["12", "7"] gives "|12|7|"; every id is wrapped by separators, so a filter can
     * search for "|id|". A null or empty list gives null.
     */
    private String convertProductIdToStringData(List<String> products) {
        if (products == null || products.isEmpty()) {
            return null;
        }
        StringBuilder productsStrBuffer = new StringBuilder(SHELF_FILTER_SEPARATOR);
        for (String s : products) {
            productsStrBuffer.append(s).append(SHELF_FILTER_SEPARATOR);
        }
        return productsStrBuffer.toString();
    }

    /**
     * Only the first shelf that has this id and is valid today contributes products; later shelves
     * with the same id are ignored.
     */
    private List<String> getProductIdListFilteredByShelfId(String shelfId) {
        List<String> products = new ArrayList<>();
        Bpower2Logs.Companion.i(TAG, "Filter by shelfId:" + shelfId);
        for (ProductsShelf shelf : ProductsList.getInstance().getAllShelves()) {
            if (isValidShelf(shelf, shelfId)) {
                products.addAll(shelf.getShelfProductsList());
                break;
            }
        }
        return products;
    }

    private boolean isValidShelf(ProductsShelf shelf, String shelfId) {
        Date currentDate;
        try {
            SimpleDateFormat shelfDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting and then parsing the current time drops the time of day, so today
            // compares as midnight against the shelf's dates.
            currentDate = shelfDateFormat.parse(shelfDateFormat.format(Calendar.getInstance().getTime()));
            // Both ends are inclusive: a shelf is valid on its begin date and on its end date.
            return currentDate != null && shelf.getId().equals(shelfId)
                    && !currentDate.before(shelf.getBeginDate())
                    && !currentDate.after(shelf.getEndDate());
        } catch (ParseException e) {
            Bpower2Logs.Companion.e(TAG, e.getMessage());
            return false;
        }
    }

    private List<String> getFilteredAllShelfIdList() {
        Set<String> fullProductsIdList = new HashSet<>();

        for (ShelfData shelfData : shelfDataList)
            if (!EMPTY_SHELF_ID.equals(shelfData.getId()))
                fullProductsIdList.addAll(getProductIdListFilteredByShelfId(shelfData.getId()));
        // Products that appear on several shelves are kept once.
        return new ArrayList<>(fullProductsIdList);
    }

    private String getShelfId(int pos) {
        Vector <String> currentlySetShelves = ProductsList.getInstance().getCurrentlySetShelves();
        if (currentlySetShelves == null) {
            return null;
        }
        // Position 1 reads index 0; a position outside the vector makes Vector.get throw.
        return currentlySetShelves.get(pos - 1);
    }

    /**
     * Linear scan that returns the id of the first row whose name matches exactly, or null.
     */
    private String getRowIdByProductName(Vector<String[]> products, String productName) {
        for (String[] row : products)
            if (row[1].equals(productName))
                return row[0];
        return null;
    }

    private boolean isValidRowId(String rowId) {
        return rowId != null && !rowId.isEmpty();
    }
}
