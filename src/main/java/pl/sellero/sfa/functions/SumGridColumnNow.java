/*
 * Sums one grid column, leaving out the rows of a given group, and writes the total into the
 * dependency's row of that column. Its arguments come from the dependency's argString in the form
 * columnId,groupId. The group's member ids are read from GT3_T3, and the sum itself comes from the
 * item's monitoring data access. The rounded total is then inserted into the row named by the
 * dependency's rowId.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SumGridColumnNow extends SfiFunction {

    private static final String SPLIT_CHAR = ",";

    private static final int COLUMN_ID = 0;

    private static final int EXCLUDED_GROUP_ID = 1;

    public SumGridColumnNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String arg) throws SfiFunctionParsingException, DependancyException {
        int notUpdatedItemRowId = getDependency().rowId;
        // An item that sits in the target row itself is skipped, so evaluating it never rewrites
        // its own total cell.
        if (getCurrentItem().getRowId() == notUpdatedItemRowId) {
            return BigDecimal.ZERO;
        }

        // An argString of "4, 12" gives column 4 and group "12". With fewer than two parts, the
        // get below throws IndexOutOfBoundsException.
        List<String> dependencyArgString = Arrays.asList(getDependency().argString.trim().split(SPLIT_CHAR));

        int columnId = Integer.parseInt(dependencyArgString.get(COLUMN_ID).trim());
        List<String> excludedRowIds = getExcludeRowIdList(dependencyArgString.get(EXCLUDED_GROUP_ID).trim());

        // Rounded to getLen2 decimal places with half-down rounding, so 10.125 at scale 2 becomes
        // 10.12; the total is then stored as the text of a double.
        double sum = BigDecimal.valueOf(getColumnSumOfGrid(columnId, excludedRowIds))
                .setScale(getCurrentItem().getLen2(), BigDecimal.ROUND_HALF_DOWN)
                .doubleValue();

        currentItem
                .getMonitoringDataAccess()
                .insertValueToSpecialCellOfGrid(String.valueOf(notUpdatedItemRowId), columnId, String.valueOf(sum));

        return BigDecimal.ZERO;
    }

    private double getColumnSumOfGrid(int columnId, List<String> excludedRowIds) {
        return currentItem.getMonitoringDataAccess().sumColumnValuesWithExcludingRowList(columnId, excludedRowIds);
    }

    /**
     * Returns the GTT_ID_T3 value of every row in the group as a string. An unknown group gives an
     * empty list, so no rows are excluded.
     */
    private List<String> getExcludeRowIdList(String groupId) {
        List<String> excludeIds = new ArrayList<String>();

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        String query = "SELECT GTT_ID_T3 FROM GT3_T3 WHERE GTT_ID_GRUPA_T3 = ?";
        String params[] = { groupId };

        Cursor cursor = db.rawQuery(query, params);
        while (cursor.moveToNext()) {
            excludeIds.add(cursor.getString(cursor
                    .getColumnIndex("GTT_ID_T3")));
        }

        cursor.close();
        return excludeIds;
    }

}
