/*
 * Fills PRINT_PRICE_LABEL_DATA for one customer and product by running a configurable SQL script,
 * then reads the resulting row into a ProductPriceInfo. getProductPriceInfo takes the script id
 * from the registry and the script text from SQL_ZAPYTANIE. executeSqlScript fills the
 * $CustomerID$, $VisitID$ and $CustomerWPPList$ placeholders and runs each statement, while
 * executeStatement binds $ProductID$ as a parameter. getProductPriceInfoBySql then reads the first
 * matching row. The result is null when no script is configured or no row can be read.
 */
package pl.sellero.sfa.zebra;

import android.database.Cursor;
import android.database.SQLException;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.CustomWppPreparer;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.zebra.model.ProductPriceInfo;

public class ProductInfoPreparer {

    private static final String TAG = ProductInfoPreparer.class.getSimpleName();

    /**
     * Matches the placeholder with or without surrounding single quotes, so both forms become a
     * single bound parameter and no quotes are left around the ?.
     */
    private static final Pattern PRODUCT_ID_PLACEHOLDER = Pattern.compile("'\\$ProductID\\$'|\\$ProductID\\$");

    /**
     * customerId must be an integer string, because executeSqlScript parses it to look up the
     * visit.
     */
    private String customerId;
    private String productId;

    public ProductInfoPreparer(String customerId, String productId) {
        this.customerId = customerId;
        this.productId = productId;
    }

    @Override
    public String toString() {
        return "ProductInfoPreparer(customerId=" + customerId + ", productId=" + productId + ")";
    }

    /**
     * Script errors do not stop the lookup: executeSqlScript logs them, and the read still runs
     * against whatever the table holds.
     */
    @Nullable
    public ProductPriceInfo getProductPriceInfo() {

        String sqlBaseCommand = getSqlScript();

        if (sqlBaseCommand.isEmpty()) {
            return null;
        }

        executeSqlScript(sqlBaseCommand);

        return getProductPriceInfoBySql();
    }

    /**
     * Returns an empty string when the registry value is empty or no stored script has that id;
     * only the first row is read.
     */
    private String getSqlScript() {
        SysRegistryUtils sysRegistryUtils = SysRegistryUtils.getInstance();
        String prcScr = sysRegistryUtils.getStringRegistryValue("print_price_label_data_collector_script_id", "");
        if (prcScr.isEmpty()) return "";
        String sqlString = "select SQLZ_ZAPYTANIE from SQL_ZAPYTANIE where SQLZ_ID = ?";
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sqlString, new String[]{prcScr});
        String sqlBaseCommand = "";
        if (cursor.moveToFirst()) {
            int sqlScriptColumnIndex = cursor.getColumnIndex("SQLZ_ZAPYTANIE");
            sqlBaseCommand = cursor.getString(sqlScriptColumnIndex);
        }
        cursor.close();
        return sqlBaseCommand;
    }

    // Fills in the placeholders and runs each statement; $ExecuteScript(id)$ runs a stored script recursively
    private void executeSqlScript(String sqlBaseCommand) {

        // Substitution happens before splitting, and the split is purely textual, so every ';'
        // ends a statement. A customerId that does not parse as an integer throws
        // NumberFormatException here, before any statement runs.
        String[] singleCommands = sqlBaseCommand
                .replaceAll("\\$CustomerID\\$", customerId)
                .replaceAll("\\$VisitID\\$", String.valueOf(new CustomerVisit(Integer.parseInt(customerId)).getVisitId()))
                .replaceAll("\\$CustomerWPPList\\$", (CustomWppPreparer.getCustomerWPPList(customerId)))
                .split("\\;");

        // An SQLException stops the remaining statements of this script only. A nested script
        // catches its own exceptions, so the calling script continues with its next statement.
        try {
            for (String singleCommand : singleCommands) {

                if (singleCommand.trim().isEmpty()) {
                    continue;
                }

                String trimmedSingleCommand = singleCommand.trim();

                // A statement containing $ExecuteScript is replaced as a whole by the referenced
                // script, and any other text in that statement is not run. For example,
                // $ExecuteScript(42)$ runs stored script 42, with its placeholders filled in
                // again. A missing ")$" or an unknown id causes the statement to be skipped.
                if (trimmedSingleCommand.contains("$ExecuteScript")) {
                    int start = trimmedSingleCommand.indexOf("$ExecuteScript(") + "$ExecuteScript(".length();
                    String afterStart = trimmedSingleCommand.substring(start);
                    int end = afterStart.indexOf(")$");
                    if (end < 0) {
                        continue;
                    }
                    String scriptId = afterStart.substring(0, end);

                    String sqlString = "select * from SQL_ZAPYTANIE where SQLZ_ID = ?";
                    Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sqlString, new String[]{scriptId});

                    boolean found = cursor.moveToFirst();
                    if (found) {
                        int sqlScriptColumnIndex = cursor.getColumnIndex("SQLZ_ZAPYTANIE");
                        trimmedSingleCommand = cursor.getString(sqlScriptColumnIndex);
                    }

                    cursor.close();

                    if (found) {
                        executeSqlScript(trimmedSingleCommand);
                    }

                } else {
                    executeStatement(trimmedSingleCommand);
                }
            }
        } catch (SQLException e) {
            String msg = e.getMessage();
            Bpower2Logs.Companion.i(TAG, msg);
        }
    }

    /**
     * Each placeholder match becomes a ? and adds one copy of productId, so the argument count
     * equals the number of markers. For example, A='$ProductID$' OR B=$ProductID$ becomes A=? OR
     * B=? with two arguments.
     */
    private void executeStatement(String statement) {
        List<Object> bindArgs = new ArrayList<>();
        Matcher matcher = PRODUCT_ID_PLACEHOLDER.matcher(statement);
        StringBuffer sql = new StringBuffer();
        while (matcher.find()) {
            bindArgs.add(productId);
            matcher.appendReplacement(sql, "?");
        }
        matcher.appendTail(sql);
        SFARuntime.getInstance().getSfaDb().getWritableDatabase().execSQL(sql.toString(), bindArgs.toArray());
    }

    /**
     * Reads only the first row for the customer and product. Any exception while reading is logged
     * and leaves the result null.
     */
    @Nullable
    private ProductPriceInfo getProductPriceInfoBySql() {

        ProductPriceInfo productPriceInfo = null;

        try {
            String sqlString = "select * from PRINT_PRICE_LABEL_DATA where CUSTOMER_ID = ? AND PRODUCT_ID = ?";
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sqlString, new String[]{customerId, productId});
            try {

            if (cursor.moveToFirst()) {
                int priceLastVisitIndex = cursor.getColumnIndex("PRICE_LAST_VISIT");
                int priceCurrentVisitIndex = cursor.getColumnIndex("PRICE_CURRENT_VISIT");
                int priceCnnIndex = cursor.getColumnIndex("PRICE_CNN");
                int priceWppIndex = cursor.getColumnIndex("PRICE_WPP");
                int quantityPackageIndex = cursor.getColumnIndex("QUANTITY_PER_PACKAGE");
                int quantityLiterIndex = cursor.getColumnIndex("QUANTITY_PER_LITER");
                int nameLine1Index = cursor.getColumnIndex("PRODUCT_NAME_L1");
                int nameLine2Index = cursor.getColumnIndex("PRODUCT_NAME_L2");
                int zplCodeIndex = cursor.getColumnIndex("LABEL_CODE");

                productPriceInfo = new ProductPriceInfo(
                        cursor.getDouble(priceLastVisitIndex),
                        cursor.getDouble(priceCurrentVisitIndex),
                        cursor.getDouble(priceCnnIndex),
                        cursor.getDouble(priceWppIndex),
                        cursor.getDouble(quantityPackageIndex),
                        cursor.getDouble(quantityLiterIndex),
                        cursor.getString(nameLine1Index),
                        cursor.getString(nameLine2Index),
                        cursor.getString(zplCodeIndex)
                );
            }
            } finally {
                cursor.close();
            }

        } catch (Exception e) {
            String msg = e.getMessage();
            Bpower2Logs.Companion.i(TAG, msg);
        }

        return productPriceInfo;
    }
}
