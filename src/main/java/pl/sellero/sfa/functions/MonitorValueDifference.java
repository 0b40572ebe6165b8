/*
 * Checks a form value against a stored value and, when they differ, asks for a reason for the
 * change and saves it on the visit's product price record. executeFunction first pulls two
 * parenthesized lists out of the argument string: the key columns and the key values. It then
 * takes the table name from the first comma-separated piece, and the value column, dictionary
 * category id and result column from the last three. It builds a query on exactly four key
 * columns, reads the stored value and compares it with the item's value. A difference opens a
 * dialog listing the dictionary entries, whose OK button stores the chosen entry's id; a match
 * stores 0 as the reason. The return value is null.
 */
package pl.sellero.sfa.functions;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.utils.sql.Dictionary;
import pl.sellero.sfa.utils.visit.VisitContainerTable;

import timber.log.Timber;

public class MonitorValueDifference extends SfiFunction {
    public static final String TAG = "MonitorValueDifference";

    private String tableName;
    private String valueColumnName;
    private Long visitId;
    private Long reasonForChangeDictionaryId;
    private String reasonForChangeResultColumn;
    private String compositeKey;
    private String compositeKeyValue;
    private Context context;


    public void setContext(Context context) {
        this.context = context;
    }

    public void setVisitId(Long visitId) {
        this.visitId = visitId;
    }

    public MonitorValueDifference(SimpleFormItem item, SfiDependency dependency) {
        super(item, dependency);
        // The visit id comes from the dependency and can be replaced through setVisitId before
        // executeFunction runs; it is what any $VisitID$ key value becomes in the query.
        this.visitId = dependency.visitId;
    }

    private void parseParametersString(String[] args) {
        tableName = args[0].trim();
        // Indexing from the end keeps these three in place even though the parenthesized lists in
        // the middle also contain commas. For "T,(K1,K2,K3,K4),($VisitID$,7,42,1),PRICE,5,REASON"
        // they are PRICE, 5 and REASON, and tableName is T.
        valueColumnName = args[args.length - 3].trim();
        reasonForChangeDictionaryId = Long.valueOf(args[args.length - 2].trim());
        reasonForChangeResultColumn = args[args.length - 1].trim();
    }

    private void parseParametersString(String argString) {
        // The character class allows letters, digits, underscores, spaces, commas and $, so the
        // first match is the key column list and the second is the key value list. In the example
        // above these are K1,K2,K3,K4 and $VisitID$,7,42,1.
        Pattern compositeKeyPattern = Pattern.compile("\\(([A-Za-z_ ,0-9\\$]+)\\)");
        Matcher matcher = compositeKeyPattern.matcher(argString);
        if (matcher.find()) {
            compositeKey = matcher.group(1);
        }
        if (matcher.find()) {
            compositeKeyValue = matcher.group(1);
        }
    }

    @Override
    public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {
        Timber.tag(TAG).i("Args: %s", argString);
        // Both parsing passes fill fields that the query below reads, so both must run before it.
        parseParametersString(argString);

        String[] args = argString.split(",");
        parseParametersString(args);

        Timber.tag(TAG).i("VisitId : %s", visitId);
        Timber.tag(TAG).i("tableName : %s", tableName);
        Timber.tag(TAG).i("valueColumnName : %s", valueColumnName);
        Timber.tag(TAG).i("reasonForChangeDictionaryId : %s", reasonForChangeDictionaryId);
        Timber.tag(TAG).i("reasonForChangeResultColumn : %s", reasonForChangeResultColumn);
        Timber.tag(TAG).i("compositeKey : %s", compositeKey);
        Timber.tag(TAG).i("compositeKeyValue : %s", compositeKeyValue);

        // Both lists must hold at least four entries, since indexes 0 to 3 are read.
        String[] compositeKeyTab = compositeKey.split(",");
        String[] compositeKeyValueTab = compositeKeyValue.split(",");

        // Key values go into the SQL text as they are, with $VisitID$ (in any letter case) swapped
        // for the visit id. With the example, this reads SELECT PRICE FROM T WHERE K1 = <visit id>
        // AND K2 = 7 AND K3 = 42 AND K4 = 1.
        String query = String.format("SELECT %s FROM %s WHERE %s = %s AND %s = %s AND %s = %s AND %s = %s",
                valueColumnName,
                tableName,
                compositeKeyTab[0].trim(),
                compositeKeyValueTab[0].equalsIgnoreCase("$VisitID$") ? String.valueOf(visitId) : compositeKeyValueTab[0].trim(),
                compositeKeyTab[1].trim(),
                compositeKeyValueTab[1].trim().equalsIgnoreCase("$VisitID$") ? String.valueOf(visitId) : compositeKeyValueTab[1].trim(),
                compositeKeyTab[2].trim(),
                compositeKeyValueTab[2].trim().equalsIgnoreCase("$VisitID$") ? String.valueOf(visitId) : compositeKeyValueTab[2].trim(),
                compositeKeyTab[3].trim(),
                compositeKeyValueTab[3].trim().equalsIgnoreCase("$VisitID$") ? String.valueOf(visitId) : compositeKeyValueTab[3].trim());

        Timber.tag(TAG).i("Executing: %s", query);

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{});
        try {

        // Only the first row is used; with no row, nothing happens.
        if (cursor.moveToFirst()) {
            String dbValue = cursor.getString(0);
            String currentValue = currentItem.getValue();

            // A missing stored value counts as a change only when the user has entered something;
            // if both are empty, nothing is touched.
            if (cursor.isNull(0) && !currentValue.isEmpty()) {
                showMessage();
            }
            if (!cursor.isNull(0)) {
                // The comparison is on text, ignoring letter case, so "2.50" and "2.5" count as
                // different.
                if (!dbValue.equalsIgnoreCase(currentValue)) {
                    showMessage();
                } else {
                    // The third key value, 42 in the example, is the product id used to load the
                    // price record.
                    VisitContainerTable.VisperaSharkBlueProductPrice visperaSharkBlueProductPrice = new VisitContainerTable.VisperaSharkBlueProductPrice()
                            .load(
                                    SFARuntime.getInstance().getSfaDb(),
                                    visitId,
                                    Long.valueOf(compositeKeyValue.split(",")[2].trim())
                            );
                    // When the values match, the stored reason is reset to 0.
                    visperaSharkBlueProductPrice.setPriceDifferenceReason(0L);
                    visperaSharkBlueProductPrice.update(SFARuntime.getInstance().getSfaDb());
                }
            }
        }
        } finally {
            cursor.close();
        }

        return null;
    }

    private void showMessage() {
        // entries.second holds the names shown in the spinner, and entries.first holds the
        // Dictionary objects at the same positions; this lets the OK handler map a spinner
        // position back to an id.
        Pair<List<Dictionary>, String[]> entries = Dictionary.getEntriesNamesArrayByCategoryId(SFARuntime
                .getInstance()
                .getSfaDb(), reasonForChangeDictionaryId);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(currentItem.getEnClosingActivity(),
                android.R.layout.simple_list_item_1, entries.second);

        final Spinner popupspinner = new Spinner(currentItem.getEnClosingActivity());
        popupspinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20));
        popupspinner.setAdapter(adapter);

        // The dialog is built on the dependency's context, and the record is saved only when OK is
        // pressed; closing the dialog any other way leaves the reason unchanged.
        new AlertDialog.Builder(dependency.context)
                .setView(popupspinner)
                .setPositiveButton("OK", (dialog, which) -> {
                    Timber.tag(TAG).i("Selected option: %s", entries.first.get(popupspinner.getSelectedItemPosition()).getName());
                    long selectedIdFromDB = entries.first.get(popupspinner.getSelectedItemPosition()).getId();
                    Timber.tag(TAG).i("Selected option id: %s", selectedIdFromDB);

                    VisitContainerTable.VisperaSharkBlueProductPrice visperaSharkBlueProductPrice = new VisitContainerTable.VisperaSharkBlueProductPrice()
                            .load(
                                    SFARuntime.getInstance().getSfaDb(),
                                    visitId,
                                    Long.valueOf(compositeKeyValue.split(",")[2].trim())
                            );
                    visperaSharkBlueProductPrice.setPriceDifferenceReason(selectedIdFromDB);
                    visperaSharkBlueProductPrice.update(SFARuntime.getInstance().getSfaDb());
                })
                .setTitle("Powód zmiany")
                .create()
                .show();
    }
}
