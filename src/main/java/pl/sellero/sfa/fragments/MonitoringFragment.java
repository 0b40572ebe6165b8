/*
 * A plain class, not a Fragment, holding shared field numbers, mode codes and preference keys,
 * plus a static check of voucher numbers against stored documents. The voucher check works on the
 * readable database; makePlaceholders builds the IN list that the check needs.
 */
package pl.sellero.sfa.fragments;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import pl.sellero.sfa.SFARuntime;

public class MonitoringFragment {
    private static final String TAG = "MonitoringFragment";

    public static final String POSITION_FIELD_NUM_COMMENT = "ITEM_NUMBER";
    public static final String POSITION_QUANTITY_FIELD_NUM_COMMENT = "QUANTITY";
    public static final int POSITION_FIELD_NUM = 101;
    public static final int TEMPORARY_PHOTO_FILENAME = 100204;
    public static final int VOUCHER_SERIAL_NUM = 106;
    public static final int STORAGE_FIELD_NUM = 98;

    public static final String FILTERS_DEFAULTS = "filters_defaults";
    public static final String OBLIGATORY_SIGNATURE = "monitoring_fragment_is_signature_obligatory";

    public static final int MODE_MONITORING = 0;
    public static final int MODE_MONITORING_WITH_SHELF = 5;
    public static final int MODE_ORDER = 4;
    public static final int MODE_SALE = 6;
    public static final int MODE_STORAGE_IN = 1;
    public static final int MODE_STORAGE_OUT = 7;

    public static final int QUANTITY_FIELD_NUM = 101;
    public static final int OLD_QUANTITY_FIELD_NUM = 103;
    public static final int DISCOUNT_FIELD_NUM = 102;
    public static final int ID_FIELD_NUM = 3;
    public static final int VAT_FIELD_NUM = 106;
    public static final int PORTION_FIELD_NUM = 104;
    public static final int UOM_PRICE_FIELD_NUM = 208;
    public static final int UOM_FIELD_NUM = 215;

    /**
     * Returns the first given voucher number already stored as field 106 of a position in a
     * document of type dmgId with DMG_FLAGA1 = 3, or an empty string if none is. For example,
     * vouchers {"A1","B2"} and dmgId "5" become the arguments {"A1","B2","5"}, matched against "IN
     * (?,?)" followed by the type placeholder.
     */
    public static String validateVouchers(String[] vouchers, String dmgId) {
        // the document type is bound as the last argument, after the voucher numbers
        vouchers = Arrays.copyOf(vouchers, vouchers.length + 1);
        vouchers[vouchers.length - 1] = dmgId;
        // One placeholder is built for each voucher; the final slot, holding dmgId, is left out of
        // the IN list.
        String query = "select DMP_TXT from DOKUMENT_MAG_POZ join DOKUMENT_MAG on DMG_ID = DMP_ID_DOK_MAG where DMP_TXT IN (" + makePlaceholders(vouchers.length - 1)
                + ") and DMP_FIELD_NUM = 106 and DMG_SLO_DOK_TYP =? and DMG_FLAGA1 = 3";
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor c = db.rawQuery(query, vouchers);
        String result = "";
        if (c.moveToFirst()) {
            result = c.getString(0);
        }
        c.close();
        return result;
    }

    /**
     * Builds a comma-separated list of len question marks; for example, len 3 gives "?,?,?". len
     * must be at least 1, because the capacity len * 2 - 1 must not be negative.
     */
    private static String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",").append("?");
        }
        return sb.toString();
    }
}
