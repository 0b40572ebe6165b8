/*
 * Reads the names of the products in a group from the local database in two steps.
 * getIdOfProductList collects the product ids linked to the group, and getProductName then queries
 * each name separately. getProductList gathers the names and sorts them case-insensitively.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

import pl.sellero.sfa.SFARuntime;

/**
 * Pobiera listę nazw produktów należacych do danej grupy
 *
 */
public class WppProductReader {

    private static final String EMPTY_VALUE = "";

    public static ArrayList<String> getProductList(String groupId) {
        ArrayList<String> productList = new ArrayList<>();

        // Runs one name query per product id, so a group with n products costs n+1 queries.
        for (String productId : WppProductReader.getIdOfProductList(groupId)) {
            String productName = getProductName(productId);
            if (!productId.isEmpty()) productList.add(productName);
        }

        // The sort ignores case, so "apple" comes before "Banana".
        Collections.sort(productList, String::compareToIgnoreCase);

        return productList;
    }

    private static ArrayList<String> getIdOfProductList(String groupId) {
        ArrayList<String> productIdList = new ArrayList<>();

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        String sqlQuery = "SELECT GTT_ID_T3 FROM GT3_T3 WHERE GTT_ID_GRUPA_T3 = ?";

        Cursor cursor = db.rawQuery(sqlQuery, new String[]{groupId});

        while (cursor.moveToNext()) {
            productIdList.add(cursor.getString(cursor.getColumnIndex("GTT_ID_T3")));
        }
        cursor.close();

        return productIdList;
    }

    private static String getProductName(String productId) {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        String sqlQuery = "SELECT TO3_NAZWA FROM TOWAR3 WHERE TO3_ID = ?";

        Cursor cursor = db.rawQuery(sqlQuery, new String[]{productId});

        String productName = EMPTY_VALUE;

        // When no product row matches the id, the name stays an empty string.
        if (cursor.moveToFirst()) {
            productName = cursor.getString(cursor.getColumnIndex("TO3_NAZWA"));
        }
        cursor.close();

        return productName;
    }
}
