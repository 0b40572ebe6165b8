/*
 * Reads price list data from the local database for the current day. getAvailablePriceLists
 * filters price list assignments by date, customer and rep group membership. refreshPricelist
 * loads one price list's products and units into productsUOMByPriceList and records its id as the
 * currently loaded one, and removeCurrentlyLoadedPriceListId drops both. Because each refresh
 * clears the map before adding, it holds at most one price list at a time. getPriceListData reads
 * two more columns of a single price list.
 */
package pl.sellero.sfa.data;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class PricelistProductsList {

    private static final String TAG = "PricelistProductsList";

    private String currentlyLoadedPriceListId = null;

    /**
     * Maps price list id to product id to rows of {unit id, unit name, price, "0", "0"}.
     */
    private Hashtable<String, Hashtable<String, Vector<String[]>>> productsUOMByPriceList = new Hashtable<>();

    /**
     * Package-private, so instances come only from code in this package.
     */
    PricelistProductsList() {
    }

    public Vector<String[]> getAvailablePriceLists(String customerId) {
        Vector<String[]> result = new Vector<String[]>();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Formatted as yyyy-MM-dd to match the date() comparisons; a list is valid from its start
        // date inclusive up to its end date exclusive.
        String currentDate = sdf.format(cal.getTime());
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                "select CK.CKPR_ID_CENNIK, CK.CKPR_ENUM_KLI, CK.CKPR_ID_ZB_KLI, CK.CKPR_ENUM_REP, CK.CKPR_ID_ZB_REP, CN.CNK_NAZWA " +
                        "from CENNIK_PRZYPISANIE CK left join CENNIK CN on CKPR_ID_CENNIK = CNK_ID where CN.CNK_AKTYW = 1 AND date(CNK_DATA_OD) <= ? AND date(CNK_DATA_DO) > ?",
                new String[]{currentDate, currentDate});

        while (c.moveToNext()) {
            // A customer id of "0" skips the customer check, so only the rep check applies; a null
            // id throws here.
            if (!customerId.equals("0") &&
                    !(GroupMembershipUtils.checkAllowedCustomers(customerId, c.getInt(c.getColumnIndex("CKPR_ENUM_KLI")), c.getString(c.getColumnIndex("CKPR_ID_ZB_KLI"))))) {
                continue;
            }
            if (!GroupMembershipUtils.checkAllowedRep(c.getInt(c.getColumnIndex("CKPR_ENUM_REP")), c.getString(c.getColumnIndex("CKPR_ID_ZB_REP")))) {
                continue;
            }
            // Each result is {price list id, price list name}; a list assigned through several
            // matching rows appears once per row.
            String[] pricelistData = new String[]{c.getString(c.getColumnIndex("CKPR_ID_CENNIK")), c.getString(c.getColumnIndex("CNK_NAZWA"))};
            result.add(pricelistData);
        }
        c.close();
        return result;
    }

    public void refreshPricelist(String pricelistId) {
        Bpower2Logs.Companion.i(TAG, "refreshPricelist START !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Bpower2Logs.Companion.i(TAG, "refreshPricelist for price list ID: " + pricelistId);
        // Clearing first means an earlier list is dropped even if this query returns no rows.
        productsUOMByPriceList.clear();
        Hashtable<String, Vector<String[]>> pricelistProductId = new Hashtable<String, Vector<String[]>>();
        Cursor productListCursor =
                SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                        "select T3CK_ID_TOW3, T3CK_ID_JEDN, JED_NAZWA, T3CK_CENA1 " +
                                "from TOW3_CENNIK " +
                                "left join JEDNOSTKA " +
                                "ON T3CK_ID_JEDN = JED_ID " +
                                "where T3CK_ID_CENNIK = ? " +
                                "AND T3CK_AKTYW = 1 " +
                                "order by T3CK_ID_TOW3",
                        new String[]{pricelistId});
        Bpower2Logs.Companion.i(TAG, "productListCursor size:" + productListCursor.getCount());
        Vector<String[]> productPricelistUOM = null;
        String productPos = "";
        String _productPos = null;
        // Rows are ordered by product id, so each run of equal ids is collected into one vector
        // and stored when the id changes; rows A/u1, A/u2, B/u1 yield A with two units and B with
        // one.
        while (productListCursor.moveToNext()) {
            _productPos = productListCursor.getString(0);
            // The empty-string start marker opens the first vector on the first row.
            if (productPos.equals("")) {
                productPricelistUOM = new Vector<String[]>();
                productPos = _productPos;
            }
            if (!productPos.equals(_productPos)) {
                if (productPricelistUOM != null) {
                    pricelistProductId.put(productPos, productPricelistUOM);
                    productPos = _productPos;
                }
                productPricelistUOM = new Vector<String[]>();
            }
            if (productPricelistUOM != null) {
                productPricelistUOM.add(new String[]{productListCursor.getString(1), productListCursor.getString(2), productListCursor.getString(3), "0", "0"});
            }
        }
        // The loop stores a vector only when the next product starts, so the last product's vector
        // is stored here.
        if (productPricelistUOM != null && _productPos != null) {
            pricelistProductId.put(_productPos, productPricelistUOM);
        }
        productListCursor.close();

        Bpower2Logs.Companion.i(TAG, "refreshPricelist END !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        Bpower2Logs.Companion.i(TAG, "pricelistProductId size: " + pricelistProductId.size());
        // An empty result still stores an empty inner map and marks the list as loaded.
        productsUOMByPriceList.put(pricelistId, pricelistProductId);
        currentlyLoadedPriceListId = pricelistId;
    }

    public Hashtable<String, Hashtable<String, Vector<String[]>>> getProductsUOMByPriceList() {
        return productsUOMByPriceList;
    }

    public String getCurrentlyLoadedPriceListId() {
        return currentlyLoadedPriceListId;
    }

    public void removeCurrentlyLoadedPriceListId() {
        currentlyLoadedPriceListId = null;
        productsUOMByPriceList.clear();
    }

    public String[] getPriceListData(String priceListId) {
        String[] priceListData = new String[2];
        Cursor cnnDataCursor =
                SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                        "select CNK_SLO_KRAJ, CNK_SLO_WALUTA " +
                                "from CENNIK " +
                                "where CNK_ID = ?",
                        new String[]{priceListId});
        // When no price list matches, both entries stay null.
        if (cnnDataCursor.moveToFirst()) {
            priceListData[0] = cnnDataCursor.getString(0);
            priceListData[1] = cnnDataCursor.getString(1);
        }
        cnnDataCursor.close();
        return priceListData;
    }
}
