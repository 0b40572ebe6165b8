/*
 * Looks up a display text for a form item in a named local table and shows it as a second hint
 * label under the item. executeFunction reads its two arguments from the dependency's argString,
 * not from its own arg parameter. getHintMessage runs two queries against the readable SFA
 * database to fetch the text, and addHintLabel either creates the hint TextView or reuses the
 * existing one. The numeric result is zero; the effect is on the view.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.math.BigDecimal;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class ShowValueFromTableNow extends SfiFunction {
    public ShowValueFromTableNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String arg) throws SfiFunctionParsingException, DependancyException {
        // Splitting on a comma plus optional whitespace turns "PRODUCTS, 12" into "PRODUCTS" and
        // "12": the table name first, then the key value to look up.
        String[] args = getDependency().argString.split(",\\s*");
        // Exactly two parts are required; any other count fails with an unchecked exception, not a
        // parsing exception.
        if(args.length != 2){
            throw new IllegalArgumentException("ShowValueFromTableNow wrong number of args "+args.length);
        }
        String hintMessage = getHintMessage(args[0], args[1]);
        if (hintMessage != null) {
            addHintLabel(currentItem, hintMessage);
        }
        return BigDecimal.ZERO;
    }

    /**
     * The table's first column is treated as its key. A one-row probe reads that column's name,
     * then the row whose key equals slwId is fetched and its second column (index 1) is returned.
     * The result is null when the table is empty or no row matches.
     */
    public static String getHintMessage(String tableName, String slwId){
        String sqlFirstColumnName = "select * from " + tableName + " limit 1";
        String columnNameAsId = null;

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlFirstColumnName, null);
        // The column name is read only from a returned row, so an empty table leaves
        // columnNameAsId null and the second query is skipped.
        if(cursor.moveToFirst()){
            columnNameAsId = cursor.getColumnName(0);
        }
        cursor.close();

        String hintText = null;
        if(columnNameAsId != null){
            String sqlValueColumnName = "select * from " + tableName + " where " + columnNameAsId + " = ?";

            Cursor cursor1 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sqlValueColumnName, new String[]{slwId});
            if(cursor1.moveToFirst()){
                hintText = cursor1.getString(1);
            }
            cursor1.close();
        }

        return hintText;
    }

    /**
     * Nothing happens while the item has no form view or the message is null. The first call
     * creates a grey TextView with bottom padding, stores it on the item and adds it as a label
     * view. Later calls only replace its text, so repeated evaluation does not stack labels.
     */
    public static void addHintLabel(SimpleFormItem formItem, String hintMsg) {
        if (formItem.getFormView() != null && hintMsg != null) {
            if (formItem.getSecondHintTextView() == null) {
                TextView newHintView = new TextView(SFARuntime.getInstance().getAppContext());
                newHintView.setText(hintMsg);
                newHintView.setPadding(0, 0, 0, 10);
                newHintView.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.lightGrey));
                formItem.setSecondHintTextView(newHintView);
                formItem.addLabelView(newHintView, true);
            } else {
                formItem.getSecondHintTextView().setText(hintMsg);
            }
        }
    }
}
