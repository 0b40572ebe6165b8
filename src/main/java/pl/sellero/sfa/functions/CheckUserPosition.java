/*
 * Returns 1 when the integer argument equals the REP_SLO_RODZAJ value of the current rep row, and
 * 0 otherwise. The rep id comes from SFARuntime persistence, and the row is read with a
 * parameterised query.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.math.BigDecimal;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckUserPosition extends SfiFunction {

    public CheckUserPosition(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionArgument) throws SfiFunctionParsingException, DependancyException {
        // The argument is trimmed before parsing; a non-numeric argument throws
        // NumberFormatException.
        return Integer.parseInt(functionArgument.trim()) == getRepPosition() ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    private int getRepPosition() {
        // Stays 0 when no rep row is found, so an argument of "0" then yields 1.
        int repPosition = 0;

        String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);

        String query = "select REP_SLO_RODZAJ from rep where REP_ID = ?";
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{repId});

        if (cursor.moveToFirst()) {
            repPosition = cursor.getInt(0);
        }

        // The cursor is closed after only the first row has been read.
        cursor.close();
        return repPosition;
    }
}
