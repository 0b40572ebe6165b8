/*
 * When a per-form registry flag allows it, collects item ids from a customer's ongoing WPP
 * entries. It writes one WIZYTA_KONTENER row per id for this visit and form, and queues matching
 * scn_upload entries in the same transaction. An id that already has a row is deleted and
 * reinserted, and a delete entry is queued before the insert entry so the upload queue records
 * both steps. Every row and upload entry in one call shares a single timestamp, taken before the
 * loop.
 */
package pl.sellero.sfa.functions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.wpp.WppItem;

public class OngoingWppIdSaver {
    /**
     * Written to WKT_ENUM_TYP and used in the lookup, the delete, the insert and both upload
     * strings, so all of them stay consistent.
     */
    private static final String TYPE = "201";
    private final int visitId;
    private final int formId;
    private final int customerId;
    private final Context context;

    public OngoingWppIdSaver(Context context, int customerId, int visitId, int formId) {
        this.context = context;
        this.customerId = customerId;
        this.visitId = visitId;
        this.formId = formId;
    }

    public void saveWpdId() {
        SysRegistryUtils sysRegUtils = SysRegistryUtils.getInstance();
        // The key is suffixed with the form id; a missing key defaults to "0", and only the exact
        // value "1" lets the save proceed.
        String saveDefWpIdRegistryKey = "form_monitoring_save_wpp_def_" + formId;
        String saveDefWpIdRegistryValue = sysRegUtils.getStringRegistryValue(saveDefWpIdRegistryKey, "0");
        if (!saveDefWpIdRegistryValue.equals("1")) {
            return;
        }


        // A HashSet, so an id appearing in several ongoing rows is saved only once.
        Set<Integer> wppIdList = new HashSet<>();
        // The loop below sees only the ids this callback has added by the time getWppItemList
        // returns.
        WppItemListSingleton.getInstance().getWppItemList(context, String.valueOf(customerId),
                wppList -> wppList.stream().filter(item -> item.getWppItemType() == WppItem.WppItemType.ONGOING).collect(Collectors.toList())
                        .forEach(item -> item.getMultilineRowItemList().forEach(wppItem -> wppIdList.add(wppItem.getWpdItemId()))));

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
        String currentTimestamp = getCurrentTimestamp();
        // If any insert or delete throws, endTransaction runs without setTransactionSuccessful, so
        // every write made in this call is rolled back.
        db.beginTransaction();
        try {
            for (int wpdItemId : wppIdList) {
                // Checked before saveDataInDB deletes the row; the same flag then decides whether
                // saveToScnUpload queues a delete entry.
                boolean isItemAlreadyInserted = isInsertedDataToDb(wpdItemId);
                saveDataInDB(db, wpdItemId, currentTimestamp, isItemAlreadyInserted);
                saveToScnUpload(db, wpdItemId, currentTimestamp, isItemAlreadyInserted);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void saveDataInDB(SQLiteDatabase db, int wpdItemId, String currentTimestamp, boolean isItemAlreadyInserted) {
        if (isItemAlreadyInserted) {
            // Matches on all four key columns, so only this visit, type, form and item combination
            // is replaced.
            db.delete("WIZYTA_KONTENER", "WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ? AND WKT_ID_OBIEKT1 = ? AND WKT_ID_OBIEKT2 = ?",
                    new String[] {String.valueOf(visitId), TYPE, String.valueOf(formId), String.valueOf(wpdItemId)});
        }

        ContentValues values = new ContentValues();
        values.put("WKT_ID_WIZYTA", visitId);
        values.put("WKT_ENUM_TYP", TYPE);
        values.put("WKT_ID_OBIEKT1", formId);
        values.put("WKT_ID_OBIEKT2", wpdItemId);
        values.put("WKT_CZAS_AKTUAL", currentTimestamp);
        // Sort order and active flag are always written as 1.
        values.put("WKT_SORT", 1);
        values.put("WKT_AKTYW", 1);
        db.insert("WIZYTA_KONTENER", null, values);
    }

    private void saveToScnUpload(SQLiteDatabase db, int wpdItemId, String currentTimestamp, boolean isItemAlreadyInserted) {
        // The separator goes between each column name and its value, and pairs are joined with
        // "|".
        String scnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();

        // The delete entry is inserted before the insert entry, so the queue holds them in that
        // order.
        if (isItemAlreadyInserted) {
            ContentValues scnDeleteValues = new ContentValues();
            scnDeleteValues.put("type", "upload_delete");
            scnDeleteValues.put("is_main_table", 1);
            scnDeleteValues.put("table_name", "WIZYTA_KONTENER");
            scnDeleteValues.put("fields", toScnDeleteString(scnSeparator, wpdItemId));
            db.insert("scn_upload", null, scnDeleteValues);
        }

        ContentValues scnInsertValues = new ContentValues();
        scnInsertValues.put("type", "upload_insert");
        scnInsertValues.put("is_main_table", 1);
        scnInsertValues.put("table_name", "WIZYTA_KONTENER");
        scnInsertValues.put("fields", toScnInsertString(scnSeparator, wpdItemId, currentTimestamp));
        db.insert("scn_upload", null, scnInsertValues);
    }

    private boolean isInsertedDataToDb(int wpdItemId) {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String checkItemQuery = "SELECT * FROM WIZYTA_KONTENER WHERE WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ? AND WKT_ID_OBIEKT1 = ? AND WKT_ID_OBIEKT2 = ?";
        try (Cursor checkCursor = db.rawQuery(checkItemQuery, new String[]{String.valueOf(visitId), TYPE, String.valueOf(formId), String.valueOf(wpdItemId)})) {
            // True when at least one matching row exists; the try-with-resources closes the cursor
            // on every path.
            return checkCursor.moveToFirst();
        }
    }

    @NonNull
    private String getCurrentTimestamp() {
        // Local time, to the second, with no milliseconds or zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
    }

    /**
     * Lists every column; concatenating a null appends the text "null", so the unused numeric,
     * decimal, time and text columns are sent as that word. With separator S and visit 10, the
     * string starts "WKT_ID_WIZYTASnull"-style pairs such as "WKT_ID_WIZYTAS10|".
     */
    private String toScnInsertString(String scnSeparator, int wpdItemId, String currentTimestamp) {
        return "WKT_ID_WIZYTA" + scnSeparator + visitId + "|" +
                "WKT_ENUM_TYP" + scnSeparator + TYPE + "|" +
                "WKT_ID_OBIEKT1" + scnSeparator + formId + "|" +
                "WKT_ID_OBIEKT2" + scnSeparator + wpdItemId + "|" +
                // WKT_NUM1..8 = null
                "WKT_NUM1" + scnSeparator + null + "|" +
                "WKT_NUM2" + scnSeparator + null + "|" +
                "WKT_NUM3" + scnSeparator + null + "|" +
                "WKT_NUM4" + scnSeparator + null + "|" +
                "WKT_NUM5" + scnSeparator + null + "|" +
                "WKT_NUM6" + scnSeparator + null + "|" +
                "WKT_NUM7" + scnSeparator + null + "|" +
                "WKT_NUM8" + scnSeparator + null + "|" +
                // WKT_DEC1..4 = null
                "WKT_DEC1" + scnSeparator + null + "|" +
                "WKT_DEC2" + scnSeparator + null + "|" +
                "WKT_DEC3" + scnSeparator + null + "|" +
                "WKT_DEC4" + scnSeparator + null + "|" +
                // WKT_CZAS1..4 = null
                "WKT_CZAS1" + scnSeparator + null + "|" +
                "WKT_CZAS2" + scnSeparator + null + "|" +
                "WKT_CZAS3" + scnSeparator + null + "|" +
                "WKT_CZAS4" + scnSeparator + null + "|" +
                // WKT_TEKST1..4 = null
                "WKT_TEKST1" + scnSeparator + null + "|" +
                "WKT_TEKST2" + scnSeparator + null + "|" +
                "WKT_TEKST3" + scnSeparator + null + "|" +
                "WKT_TEKST4" + scnSeparator + null + "|" +
                "WKT_CZAS_AKTUAL" + scnSeparator + currentTimestamp + "|" +
                // WKT_SORT = 1
                "WKT_SORT" + scnSeparator + "1" + "|" +
                // WKT_AKTYW = 1
                "WKT_AKTYW" + scnSeparator + "1" + "|" +
                "WKT_TIMESTAMP" + scnSeparator + currentTimestamp;
    }

    /**
     * Carries only the four key columns, which identify the row to delete.
     */
    private String toScnDeleteString(String scnSeparator, int wpdItemId) {
        return "WKT_ID_WIZYTA" + scnSeparator + visitId + "|" +
                "WKT_ENUM_TYP" + scnSeparator + TYPE + "|" +
                "WKT_ID_OBIEKT1" + scnSeparator + formId + "|" +
                "WKT_ID_OBIEKT2" + scnSeparator + wpdItemId;
    }

}
