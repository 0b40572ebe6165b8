/*
 * Stores flattened Vispera visit report rows in a local SQLite table of the app's SfaDatabase.
 * createTable must run before putContents, and each run of it wipes the table by dropping and
 * recreating it. putContents then adds one row per SKU of a report, tagged with the visit,
 * customer and SFA ids.
 */
package pl.sellero.sfa.utils.vispera;

import android.content.ContentValues;

import java.util.List;

import pl.sellero.sfa.data.SfaDatabase;

import timber.log.Timber;

public class VisperaTempTable {
    public static final String TAG = "VisperaTempTable";
    public static final String API_VISPERA_VISIT_DATA_TABLE_NAME = "API_VISPERA_VISIT_DATA";
    /**
     * No primary key or unique constraint, so inserting the same report twice leaves duplicate
     * rows.
     */
    public static final String TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + API_VISPERA_VISIT_DATA_TABLE_NAME +
            " (visit_id TEXT,sfa_visit_id TEXT,visit_date TEXT,customer_id TEXT,product_id TEXT,available INTEGER,price_selected TEXT)";

    public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + API_VISPERA_VISIT_DATA_TABLE_NAME;

    /**
     * Because the drop runs first, the CREATE always builds a fresh, empty table even though
     * TABLE_SQL says IF NOT EXISTS.
     */
    public void createTable(SfaDatabase database) {
        database.getWritableDatabase().execSQL(DROP_TABLE_SQL);
        Timber.tag(TAG).i("Table %s deleted", API_VISPERA_VISIT_DATA_TABLE_NAME);
        database.getWritableDatabase().execSQL(TABLE_SQL);
        Timber.tag(TAG).i("Table %s created", API_VISPERA_VISIT_DATA_TABLE_NAME);
    }

    /**
     * An empty report inserts nothing. Each SKU needs non-null sku and extraInfos, or a
     * NullPointerException stops the loop and the rows already inserted stay.
     */
    public void putContents(SfaDatabase database, List<VisperaObject.SKU> report, String visitId, String customerId, String sfaId) {
        for (VisperaObject.SKU sku : report) {
            // The formatted INSERT text only goes to the log; the row itself is written below
            // through ContentValues, which binds the values rather than splicing them into SQL.
            Timber.tag("Vispera")
                    .i("Inserting:\n%s",
                            String.format("INSERT INTO %s (visit_id, sfa_visit_id, visit_date, customer_id, available, price_selected) " +
                                            "VALUES (\"%s\", \"%s\", \"%s\", \"%s\", %s, \"%s\")",
                                    API_VISPERA_VISIT_DATA_TABLE_NAME, visitId, sfaId, VisperaUtils.getVisitDay(), sku.getSku().getProductId(), sku.getExtraInfos().isAvailable() ? 1 : 0, sku.getExtraInfos().getPriceSelected()));

            ContentValues cv = new ContentValues();
            cv.put("visit_id", visitId);
            cv.put("sfa_visit_id", sfaId);
            cv.put("visit_date", VisperaUtils.getVisitDay());
            cv.put("product_id", sku.getSku().getProductId());
            cv.put("customer_id", customerId);
            // Stored as 1 or 0 because the column is INTEGER; for example available=true is
            // written as 1.
            cv.put("available", sku.getExtraInfos().isAvailable() ? 1 : 0);
            cv.put("price_selected", sku.getExtraInfos().getPriceSelected());
            database.getWritableDatabase().insert(API_VISPERA_VISIT_DATA_TABLE_NAME, null, cv);
        }
    }
}
