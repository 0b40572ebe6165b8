/*
 * Reads every row of a named table into a legend map keyed by the first column, using the second
 * and third columns as the legend item's values. A repeated key keeps the last row read.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ChartLegendItem;

public class ChartDataLoader {

    public static Map<Integer, ChartLegendItem> loadLegendData(String tableName) {
        Map<Integer, ChartLegendItem> result = new HashMap<>();
        String query = "select * from " + tableName;

        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
        while(c.moveToNext()) {
            result.put(c.getInt(0), new ChartLegendItem(c.getString(1), c.getString(2)));
        }
        c.close();

        return result;
    }
}
