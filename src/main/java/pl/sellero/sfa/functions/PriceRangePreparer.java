/*
 * Reads every row of TEMP_VISIT_BLUESHARK_PRICE_DATA into PriceRange objects holding product id,
 * name, minimum price and maximum price, in cursor order. An empty table yields an empty list.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PriceRange;

public class PriceRangePreparer {
    public static List<PriceRange> getPriceRangeList() {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String query = "SELECT * FROM TEMP_VISIT_BLUESHARK_PRICE_DATA";
        // No selection arguments; the whole table is read.
        Cursor c = db.rawQuery(query, null);
        List<PriceRange> priceRangeList = new ArrayList<>();
        while (c.moveToNext()) {
            PriceRange priceRange = new PriceRange(c.getString(c.getColumnIndex("PRD_ID")), c.getString(c.getColumnIndex("PRD_NAME")), c.getDouble(c.getColumnIndex("PRICE_MIN")), c.getDouble(c.getColumnIndex("PRICE_MAX")));
            priceRangeList.add(priceRange);
        }
        // The cursor is closed only after the loop finishes, so an exception while reading rows
        // leaves it open.
        c.close();
        return priceRangeList;
    }
}
