/*
 * Writes, reads and deletes typed records in the WIZYTA_KONTENER table through nested classes
 * whose rows are told apart by fixed WKT_ENUM_TYP codes and keyed together with the visit id and
 * the WKT_ID_OBIEKT1 and WKT_ID_OBIEKT2 columns. Most write paths change the local row first and
 * then queue a matching upload_insert, upload_update or upload_delete row in scn_upload. The
 * fields text of that queued row lists column name, separator and value, with the pairs joined by
 * pipes. Several kinds number repeated rows per visit by reading the highest stored WKT_ID_OBIEKT1
 * and adding one. NetworkBasicInfo and UploadSpeed also gather phone, SIM, location and
 * transfer-speed readings before they write.
 */
package pl.sellero.sfa.utils.visit;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.location.LocationManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.internet.DataTransferSpeed;
import pl.sellero.sfa.utils.internet.InternetUtils;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;

import timber.log.Timber;

import static pl.sellero.sfa.functions.BlueSharkOfflineLogSaver.gsmInfo;
import static timber.log.Timber.i;
import static timber.log.Timber.w;

/**
 * Holds the table name, each column name with its zero-based position, and the nested record
 * classes; the outer class itself keeps no instance state and every member is static.
 */
public class VisitContainerTable {
    public static final String TABLE_NAME = "WIZYTA_KONTENER";
    /**
     * Each column name is paired with its position in the table. The positions are passed to
     * Cursor getters on SELECT * results, so they must match the table's real column order, which
     * runs from WKT_ID_WIZYTA at 0 to WKT_TIMESTAMP at 27, 28 columns in all.
     */
    public static final String WKT_AKTYW_COLUMN = "WKT_AKTYW";
    public static final int WKT_AKTYW_COLUMN_INDEX = 26;
    public static final String WKT_CZAS1_COLUMN = "WKT_CZAS1";
    public static final int WKT_CZAS1_COLUMN_INDEX = 16;
    public static final String WKT_CZAS2_COLUMN = "WKT_CZAS2";
    public static final int WKT_CZAS2_COLUMN_INDEX = 17;
    public static final String WKT_CZAS3_COLUMN = "WKT_CZAS3";
    public static final int WKT_CZAS3_COLUMN_INDEX = 18;
    public static final String WKT_CZAS4_COLUMN = "WKT_CZAS4";
    public static final int WKT_CZAS4_COLUMN_INDEX = 19;
    public static final String WKT_CZAS_AKTUAL_COLUMN = "WKT_CZAS_AKTUAL";
    public static final int WKT_CZAS_AKTUAL_COLUMN_INDEX = 24;
    public static final String WKT_DEC1_COLUMN = "WKT_DEC1";
    public static final int WKT_DEC1_COLUMN_INDEX = 12;
    public static final String WKT_DEC2_COLUMN = "WKT_DEC2";
    public static final int WKT_DEC2_COLUMN_INDEX = 13;
    public static final String WKT_DEC3_COLUMN = "WKT_DEC3";
    public static final int WKT_DEC3_COLUMN_INDEX = 14;
    public static final String WKT_DEC4_COLUMN = "WKT_DEC4";
    public static final int WKT_DEC4_COLUMN_INDEX = 15;
    public static final String WKT_ENUM_TYP_COLUMN = "WKT_ENUM_TYP";
    public static final int WKT_ENUM_TYP_COLUMN_INDEX = 1;
    public static final String WKT_ID_OBIEKT1_COLUMN = "WKT_ID_OBIEKT1";
    public static final int WKT_ID_OBIEKT1_COLUMN_INDEX = 2;
    public static final String WKT_ID_OBIEKT2_COLUMN = "WKT_ID_OBIEKT2";
    public static final int WKT_ID_OBIEKT2_COLUMN_INDEX = 3;
    public static final String WKT_ID_WIZYTA_COLUMN = "WKT_ID_WIZYTA";
    public static final int WKT_ID_WIZYTA_COLUMN_INDEX = 0;
    public static final String WKT_NUM1_COLUMN = "WKT_NUM1";
    public static final int WKT_NUM1_COLUMN_INDEX = 4;
    public static final String WKT_NUM2_COLUMN = "WKT_NUM2";
    public static final int WKT_NUM2_COLUMN_INDEX = 5;
    public static final String WKT_NUM3_COLUMN = "WKT_NUM3";
    public static final int WKT_NUM3_COLUMN_INDEX = 6;
    public static final String WKT_NUM4_COLUMN = "WKT_NUM4";
    public static final int WKT_NUM4_COLUMN_INDEX = 7;
    public static final String WKT_NUM5_COLUMN = "WKT_NUM5";
    public static final int WKT_NUM5_COLUMN_INDEX = 8;
    public static final String WKT_NUM6_COLUMN = "WKT_NUM6";
    public static final int WKT_NUM6_COLUMN_INDEX = 9;
    public static final String WKT_NUM7_COLUMN = "WKT_NUM7";
    public static final int WKT_NUM7_COLUMN_INDEX = 10;
    public static final String WKT_NUM8_COLUMN = "WKT_NUM8";
    public static final int WKT_NUM8_COLUMN_INDEX = 11;
    public static final String WKT_SORT_COLUMN = "WKT_SORT";
    public static final int WKT_SORT_COLUMN_INDEX = 25;
    public static final String WKT_TEKST1_COLUMN = "WKT_TEKST1";
    public static final int WKT_TEKST1_COLUMN_INDEX = 20;
    public static final String WKT_TEKST2_COLUMN = "WKT_TEKST2";
    public static final int WKT_TEKST2_COLUMN_INDEX = 21;
    public static final String WKT_TEKST3_COLUMN = "WKT_TEKST3";
    public static final int WKT_TEKST3_COLUMN_INDEX = 22;
    public static final String WKT_TEKST4_COLUMN = "WKT_TEKST4";
    public static final int WKT_TEKST4_COLUMN_INDEX = 23;
    public static final String WKT_TIMESTAMP_COLUMN = "WKT_TIMESTAMP";
    public static final int WKT_TIMESTAMP_COLUMN_INDEX = 27;

    /**
     * Codes written to WKT_NUM4 by the start saver and the product price classes: ONLINE gives 1,
     * OFFLINE gives 2, and NONE holds 0.
     */
    public enum BlueSharkReadDataType {
        NONE(0),
        ONLINE(1),
        OFFLINE(2);

        BlueSharkReadDataType(int type) {
            this.type = type;
        }

        /**
         * Numeric code that getType returns and that is stored in the database column, so changing
         * a constant's number changes what existing and new rows mean.
         */
        int type;

        public int getType() {
            return type;
        }
    }

    /**
     * Inserts one type-106 row per call for a visit, numbering the calls through WKT_ID_OBIEKT1.
     * WKT_NUM4 records whether BlueSharkOfflineVisitData reports offline reading at the moment of
     * saving.
     */
    public static class VisperaSharkBlueOnlyStartDataSaver {
        public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        /**
         * Fixed WKT_ENUM_TYP code and WKT_ID_OBIEKT2 value for every row this class writes;
         * getLastAttemptId filters on the same 106 and 0 as literals, so changing one without the
         * other breaks the numbering.
         */
        private final Long type = 106L;
        private final Long relObject2 = 0L;

        private Long visitId;

        /**
         * Only the visit id is supplied; every other row value is either fixed in the class or
         * computed inside persist.
         */
        public VisperaSharkBlueOnlyStartDataSaver(Long visitId) {
            this.visitId = visitId;
        }

        /**
         * Finds the highest attempt number stored so far among this visit's type-106 rows with
         * WKT_ID_OBIEKT2 = 0, or 0 when there are none, so persist can continue the sequence.
         */
        public static int getLastAttemptId(SfaDatabase sfaDatabase, Long visitId) {
            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + TABLE_NAME + " WHERE " + WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = ? AND " + WKT_ID_OBIEKT2_COLUMN + " = ? ORDER BY " + WKT_ID_OBIEKT1_COLUMN + " DESC",
                    new String[]{String.valueOf(visitId), String.valueOf(106), String.valueOf(0)});
            // The query orders by WKT_ID_OBIEKT1 descending, so the first row holds the largest
            // number; with stored attempts 1, 2 and 3 this returns 3. The column is read as text
            // and parsed, so a null or non-numeric value throws NumberFormatException, and an
            // empty cursor gives 0.
            int lastAttempt = (cursor.moveToFirst()) ? Integer.parseInt(cursor.getString(WKT_ID_OBIEKT1_COLUMN_INDEX)) : 0;
            cursor.close();
            i("Last attempt: %s", lastAttempt);
            return lastAttempt;
        }

        /**
         * Writes the next attempt row for the visit and then queues the same values for upload.
         * Returns the row id from insert, which is -1 when SQLite rejects the row.
         */
        public long persist(SfaDatabase sfaDatabase) {
            ContentValues contentValues = new ContentValues();
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            // One formatted timestamp fills WKT_CZAS1, WKT_CZAS_AKTUAL and WKT_TIMESTAMP, and the
            // same string goes into the upload text, so the local row and the queued copy carry
            // identical times.
            String date = sdf.format(Calendar.getInstance().getTime());
            // Attempt numbers start at 1 for a visit with no type-106 row: getLastAttemptId
            // returns 0 and this adds one. With three earlier rows the new row gets 4.
            int attempt = getLastAttemptId(sfaDatabase, visitId) + 1;
            contentValues.put(WKT_ID_WIZYTA_COLUMN, visitId);
            contentValues.put(WKT_ENUM_TYP_COLUMN, type);
            contentValues.put(WKT_ID_OBIEKT1_COLUMN, attempt);
            contentValues.put(WKT_ID_OBIEKT2_COLUMN, relObject2);
            // Reads the offline flag now, giving OFFLINE (2) when it is set and ONLINE (1)
            // otherwise; toScnUploadString reads the flag again for the upload copy.
            contentValues.put(WKT_NUM4_COLUMN, (BlueSharkOfflineVisitData.getInstance().isReadBlueSharkDataOffline() ? BlueSharkReadDataType.OFFLINE :BlueSharkReadDataType.ONLINE).getType());
            contentValues.put(WKT_CZAS1_COLUMN, date);
            // WKT_SORT and WKT_AKTYW are set to 1 on every row that any class here inserts or
            // updates.
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, date);
            contentValues.put(WKT_TIMESTAMP_COLUMN, date);
            // The local insert comes first; the scn_upload entry below is queued whatever id this
            // insert returned.
            long result = sfaDatabase.getWritableDatabase().insert(TABLE_NAME, null, contentValues);
            // Queue row for upload: type upload_insert, is_main_table 1, the table name, and the
            // full column list in the fields text built by toScnUploadString.
            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_insert");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", TABLE_NAME);
            contentValuesUploadSCN.put("fields", toScnUploadString(type, attempt, relObject2, date));
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);
            return result;
        }

        /**
         * Builds the fields text for scn_upload: all 28 columns in table order as name, separator,
         * value, joined by a pipe. Columns this class leaves empty are written as the literal word
         * null. For visit 7 and attempt 2 it starts
         * WKT_ID_WIZYTA[sep]7|WKT_ENUM_TYP[sep]106|WKT_ID_OBIEKT1[sep]2|, where [sep] is the
         * database's default SCN separator.
         */
        private String toScnUploadString(Long type, int attempt, Long relObject2, String date) {
            // The separator comes from the runtime's database object rather than from the
            // SfaDatabase passed to persist.
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();
            StringBuilder valuesForScnUpload = new StringBuilder();
            valuesForScnUpload.append(WKT_ID_WIZYTA_COLUMN).append(defaultScnSeparator).append(visitId).append("|");
            valuesForScnUpload.append(WKT_ENUM_TYP_COLUMN).append(defaultScnSeparator).append(type).append("|");
            valuesForScnUpload.append(WKT_ID_OBIEKT1_COLUMN).append(defaultScnSeparator).append(attempt).append("|");
            valuesForScnUpload.append(WKT_ID_OBIEKT2_COLUMN).append(defaultScnSeparator).append(relObject2).append("|");
            valuesForScnUpload.append(WKT_NUM1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            // Reads BlueSharkOfflineVisitData again, so this value equals the one in the inserted
            // row only if the flag has not changed since persist read it.
            valuesForScnUpload.append(WKT_NUM4_COLUMN).append(defaultScnSeparator).append((BlueSharkOfflineVisitData.getInstance().isReadBlueSharkDataOffline() ? BlueSharkReadDataType.OFFLINE :BlueSharkReadDataType.ONLINE).getType()).append("|");
            valuesForScnUpload.append(WKT_NUM5_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM6_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM7_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM8_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS1_COLUMN).append(defaultScnSeparator).append(date).append("|");
            valuesForScnUpload.append(WKT_CZAS2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS_AKTUAL_COLUMN).append(defaultScnSeparator).append(date).append("|");
            valuesForScnUpload.append(WKT_SORT_COLUMN).append(defaultScnSeparator).append(1L).append("|");
            valuesForScnUpload.append(WKT_AKTYW_COLUMN).append(defaultScnSeparator).append(1L).append("|");
            // The last pair has no pipe after it, so the text holds 28 pairs with 27 pipes between
            // them.
            valuesForScnUpload.append(WKT_TIMESTAMP_COLUMN).append(defaultScnSeparator).append(date);
            return valuesForScnUpload.toString();
        }
    }

    /**
     * Records SIM, cell-signal and location-provider state for a visit as a pair of rows: type 104
     * for the begin row and type 105 for the end row, both carrying the same attempt number in
     * WKT_ID_OBIEKT1. createPair must run first and hands back the end object, which a later
     * updateEnd call needs to overwrite the end row with fresh readings.
     */
    @ToString
    @NoArgsConstructor
    public static class NetworkBasicInfo {
        public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        public static final Long TYPE_BEGIN = 104L;
        public static final Long TYPE_END = 105L;

        /**
         * WKT_ID_OBIEKT2 value for both rows of the pair; getLastAttemptId filters on the same 0.
         */
        private final Long relObject = 0L;
        private Long visitId;
        private Long type;
        /**
         * Signal levels of the first and second registered cells found by setInfo, on Android's 0
         * to 4 scale; 0 when the cell kind is not recognised, when reading fails or when
         * permissions are missing.
         */
        private int levelSlot1;
        private int levelSlot2;
        /**
         * Network type names LTE, WCDMA, GSM, CDMA or UNKNOWN from getNetworkType; empty text
         * after a failed read or without permissions, and null if setInfo never reached them.
         */
        private String typeSlot1;
        private String typeSlot2;
        /**
         * ICC ids of the first and second active subscriptions; set to the text 000 on failure or
         * without permissions, and left as they were when fewer subscriptions are active.
         */
        private String iccSlot1;
        private String iccSlot2;
        /**
         * 1 when the GPS or the network location provider is enabled, otherwise 0.
         */
        private int gpsStatus;
        private String time;
        /**
         * Set only on the end object that createPair returns, where updateEnd uses it to find the
         * end row; the begin object gets its number only as a persist argument.
         */
        private int attempt;

        /**
         * Highest stored attempt number for the visit's rows of the given type with WKT_ID_OBIEKT2
         * = 0, or 0 if there are none. createPair passes TYPE_BEGIN, so the pair numbering follows
         * the begin rows.
         */
        public static int getLastAttemptId(SfaDatabase sfaDatabase, Long visitId, Long type) {
            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + TABLE_NAME + " WHERE " + WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = ? AND " + WKT_ID_OBIEKT2_COLUMN + " = ? ORDER BY " + WKT_ID_OBIEKT1_COLUMN + " DESC",
                    new String[]{String.valueOf(visitId), String.valueOf(type), "0"});
            int lastAttempt = (cursor.moveToFirst()) ? Integer.parseInt(cursor.getString(WKT_ID_OBIEKT1_COLUMN_INDEX)) : 0;
            cursor.close();
            i("Last attempt: %s", lastAttempt);
            return lastAttempt;
        }

        /**
         * Fills this object with current readings and writes it as the begin row, then builds and
         * writes an end row with the same visit, time and attempt and returns that end object. The
         * caller must keep the returned object for updateEnd, since only it carries the attempt
         * number that locates the end row.
         */
        public NetworkBasicInfo createPair(SfaDatabase sfaDatabase, Long visitId, Context context) {
            // Readings go into this object's own fields first, so the begin row written below
            // carries them.
            setInfo(context);
            i("Creating pair");
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            this.type = TYPE_BEGIN;
            // The time string is shared with the end object, so both rows start with the same
            // WKT_CZAS1 until updateEnd restamps the end row.
            this.time = sdf.format(Calendar.getInstance().getTime());
            this.visitId = visitId;
            this.gpsStatus = getGpsStatus(context);

            // Example: with begin rows 1 and 2 already stored for the visit, attempt is 3 and both
            // new rows get WKT_ID_OBIEKT1 = 3.
            int attempt = getLastAttemptId(sfaDatabase, visitId, this.type) + 1;
            this.persist(sfaDatabase, attempt);

            // The end object starts empty, so its levels and gpsStatus are 0 and its type and ICC
            // fields null; the first end row therefore stores those defaults until updateEnd fills
            // them.
            NetworkBasicInfo endNetworkInfo = new NetworkBasicInfo();
            endNetworkInfo.type = TYPE_END;
            endNetworkInfo.visitId = visitId;
            endNetworkInfo.time = this.time;
            endNetworkInfo.attempt = attempt;

            // Written with the begin row's attempt number, which is what pairs the two rows; the
            // end row's number does not come from a count of type-105 rows.
            endNetworkInfo.persist(sfaDatabase, attempt);

            return endNetworkInfo;
        }

        /**
         * Refreshes the readings on the given end object, stamps the current time, overwrites the
         * end row found by visit, TYPE_END and that object's attempt, and queues an upload_update
         * with the full column list. Only the argument is read and changed; the fields of the
         * object the method is called on are not used.
         */
        public void updateEnd(SfaDatabase sfaDatabase, Context context, NetworkBasicInfo endNetworkInfo) {
            // Reads SIM and cell data again at end time; setInfo supplies its fallback values when
            // permissions are missing or reading fails.
            endNetworkInfo.setInfo(context);
            endNetworkInfo.gpsStatus = endNetworkInfo.getGpsStatus(context);
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            endNetworkInfo.time = sdf.format(Calendar.getInstance().getTime());

            ContentValues contentValues = new ContentValues();
            contentValues.put(WKT_NUM1_COLUMN, endNetworkInfo.levelSlot1);
            contentValues.put(WKT_NUM2_COLUMN, endNetworkInfo.levelSlot2);
            contentValues.put(WKT_NUM3_COLUMN, endNetworkInfo.gpsStatus);
            contentValues.put(WKT_CZAS1_COLUMN, endNetworkInfo.time);
            contentValues.put(WKT_TEKST1_COLUMN, endNetworkInfo.typeSlot1);
            contentValues.put(WKT_TEKST2_COLUMN, endNetworkInfo.iccSlot1);
            contentValues.put(WKT_TEKST3_COLUMN, endNetworkInfo.typeSlot2);
            contentValues.put(WKT_TEKST4_COLUMN, endNetworkInfo.iccSlot2);
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, endNetworkInfo.time);
            contentValues.put(WKT_TIMESTAMP_COLUMN, endNetworkInfo.time);
            // Matches on visit, type 105 and the stored attempt; WKT_ID_OBIEKT2 is not part of the
            // condition, and the upload entry below is queued whatever number of rows changed.
            sfaDatabase.getWritableDatabase().update(TABLE_NAME, contentValues, WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = ? AND " + WKT_ID_OBIEKT1_COLUMN + " = ?",
                    new String[]{String.valueOf(endNetworkInfo.visitId), String.valueOf(TYPE_END), String.valueOf(endNetworkInfo.attempt)});

            // Upload text is built from the refreshed end object, so it carries the new readings
            // and time together with TYPE_END and the stored attempt.
            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_update");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", TABLE_NAME);
            contentValuesUploadSCN.put("fields", endNetworkInfo.toScnUploadString(endNetworkInfo.attempt, TYPE_END));
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);
        }

        /**
         * Inserts this object's values as one row with the given attempt number and queues an
         * upload_insert holding the same values; returns the insert id, -1 if SQLite rejects the
         * row. It serves both the begin and the end row, which differ only by this.type.
         */
        public long persist(SfaDatabase sfaDatabase, int attempt) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(WKT_ID_WIZYTA_COLUMN, visitId);
            contentValues.put(WKT_ENUM_TYP_COLUMN, type);
            contentValues.put(WKT_ID_OBIEKT1_COLUMN, attempt);
            contentValues.put(WKT_ID_OBIEKT2_COLUMN, relObject);
            contentValues.put(WKT_NUM1_COLUMN, levelSlot1);
            contentValues.put(WKT_NUM2_COLUMN, levelSlot2);
            contentValues.put(WKT_NUM3_COLUMN, gpsStatus);
            contentValues.put(WKT_CZAS1_COLUMN, time);
            contentValues.put(WKT_TEKST1_COLUMN, typeSlot1);
            contentValues.put(WKT_TEKST2_COLUMN, iccSlot1);
            contentValues.put(WKT_TEKST3_COLUMN, typeSlot2);
            contentValues.put(WKT_TEKST4_COLUMN, iccSlot2);
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, time);
            contentValues.put(WKT_TIMESTAMP_COLUMN, time);
            long result = sfaDatabase.getWritableDatabase().insert(TABLE_NAME, null, contentValues);

            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_insert");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", TABLE_NAME);
            // this.type is passed on, so a begin row produces upload text with 104 and an end row
            // with 105.
            contentValuesUploadSCN.put("fields", toScnUploadString(attempt, this.type));
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);

            return result;
        }

        /**
         * Returns 1 when either the GPS or the network location provider is enabled, so location
         * counts as on even with GPS off; returns 0 only when both are off.
         */
        private int getGpsStatus(Context context) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? 1 : 0;
        }

        /**
         * Same 28-pair layout as the other upload strings, with type and attempt taken as
         * arguments and readings from fields; a null text field comes out as the word null through
         * StringBuilder.append.
         */
        private String toScnUploadString(int attempt, Long type) {
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();
            StringBuilder valuesForScnUpload = new StringBuilder();
            valuesForScnUpload.append(WKT_ID_WIZYTA_COLUMN).append(defaultScnSeparator).append(visitId).append("|");
            valuesForScnUpload.append(WKT_ENUM_TYP_COLUMN).append(defaultScnSeparator).append(type).append("|");
            valuesForScnUpload.append(WKT_ID_OBIEKT1_COLUMN).append(defaultScnSeparator).append(attempt).append("|");
            valuesForScnUpload.append(WKT_ID_OBIEKT2_COLUMN).append(defaultScnSeparator).append(relObject).append("|");
            valuesForScnUpload.append(WKT_NUM1_COLUMN).append(defaultScnSeparator).append(levelSlot1).append("|");
            valuesForScnUpload.append(WKT_NUM2_COLUMN).append(defaultScnSeparator).append(levelSlot2).append("|");
            valuesForScnUpload.append(WKT_NUM3_COLUMN).append(defaultScnSeparator).append(gpsStatus).append("|");
            valuesForScnUpload.append(WKT_NUM4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM5_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM6_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM7_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM8_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS1_COLUMN).append(defaultScnSeparator).append(time).append("|");
            valuesForScnUpload.append(WKT_CZAS2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST1_COLUMN).append(defaultScnSeparator).append(typeSlot1).append("|");
            valuesForScnUpload.append(WKT_TEKST2_COLUMN).append(defaultScnSeparator).append(iccSlot1).append("|");
            valuesForScnUpload.append(WKT_TEKST3_COLUMN).append(defaultScnSeparator).append(typeSlot2).append("|");
            valuesForScnUpload.append(WKT_TEKST4_COLUMN).append(defaultScnSeparator).append(iccSlot2).append("|");
            valuesForScnUpload.append(WKT_CZAS_AKTUAL_COLUMN).append(defaultScnSeparator).append(time).append("|");
            valuesForScnUpload.append(WKT_SORT_COLUMN).append(defaultScnSeparator).append(1L).append("|");
            valuesForScnUpload.append(WKT_AKTYW_COLUMN).append(defaultScnSeparator).append(1L).append("|");
            valuesForScnUpload.append(WKT_TIMESTAMP_COLUMN).append(defaultScnSeparator).append(time);
            return valuesForScnUpload.toString();
        }

        /**
         * Reads ICC ids of the active subscriptions and the level and network type of registered
         * cells into the slot fields. Without both permissions, or on any exception, it sets both
         * ICC ids to 000, both levels to 0 and both types to empty text instead. Progress and
         * failures are logged through gsmInfo.
         */
        private void setInfo(Context context) {
            if(areRequiredPermissionsGranted(context)) {
                try {
                    gsmInfo("Start read SubscriptionInfo");
                    // A null or empty subscription list is only logged; the ICC fields then keep
                    // their current values, which are null on a new object.
                    List<SubscriptionInfo> subscriptionInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
                    if(subscriptionInfoList == null || subscriptionInfoList.size() < 1) {
                        gsmInfo("SubscriptionInfo is null or empty");
                    } else {
                        // The first active subscription fills slot 1 and the second, if present,
                        // slot 2; any further subscriptions are ignored.
                        iccSlot1 = subscriptionInfoList.get(0).getIccId();
                        if (subscriptionInfoList.size() >= 2) {
                            iccSlot2 = subscriptionInfoList.get(1).getIccId();
                        }
                    }
                    gsmInfo("Start read TelephonyManager data");
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    gsmInfo("Start read AllCellInfo data");
                    // getAllCellInfo can return null, which is logged and leaves levels and types
                    // unchanged.
                    List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
                    if (cellInfoList != null) {
                        gsmInfo("AllCellInfo: " + cellInfoList);
                        // Counts registered cells only, so an unregistered entry does not use up a
                        // slot. For a list of unregistered GSM, registered LTE, registered WCDMA,
                        // slot 1 gets LTE and slot 2 gets WCDMA; a third registered cell is
                        // counted but stored nowhere.
                        int cellInfoNo = 1;
                        for (CellInfo cellInfo : cellInfoList) {
                            // Only cells reported as registered fill slots; every other entry in
                            // the list is skipped.
                            if (cellInfo.isRegistered()) {
                                if(cellInfoNo == 1) {
                                    levelSlot1 = getSignalStrength(cellInfo);
                                    typeSlot1 = getNetworkType(cellInfo);
                                    gsmInfo("Slot 1 - Registered. Signal level: " + levelSlot1 + ", Network type: " + typeSlot1);
                                }
                                if(cellInfoNo == 2) {
                                    levelSlot2 = getSignalStrength(cellInfo);
                                    typeSlot2 = getNetworkType(cellInfo);
                                    gsmInfo("Slot 2 - Registered. Signal level: " + levelSlot2 + ", Network type: " + typeSlot2);
                                }
                                cellInfoNo++;
                            }
                        }
                    } else {
                        gsmInfo("AllCellInfo is null");
                    }
                } catch (Exception e) {
                    // Any exception resets all six slot fields to the fallback values, including
                    // ones already read earlier in this call.
                    gsmInfo("Exception while reading GSM data: " + Log.getStackTraceString(e));
                    iccSlot1 = "000";
                    iccSlot2 = "000";
                    levelSlot1 = 0;
                    typeSlot1 = "";
                    levelSlot2 = 0;
                    typeSlot2 = "";
                }
            } else {
                // Same fallback values as the exception path, so rows written without permissions
                // always show ICC 000 and level 0 in both slots.
                gsmInfo("Failed permission granted");
                iccSlot1 = "000";
                iccSlot2 = "000";
                levelSlot1 = 0;
                typeSlot1 = "";
                levelSlot2 = 0;
                typeSlot2 = "";
            }
        }

        /**
         * Both ACCESS_FINE_LOCATION and READ_PHONE_STATE must be granted; either one missing sends
         * setInfo down the fallback path.
         */
        private boolean areRequiredPermissionsGranted(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Returns the level from the cell's signal-strength object, which Android reports on a 0
         * to 4 scale. Cell kinds other than LTE, WCDMA, GSM and CDMA give 0.
         */
        private int getSignalStrength(CellInfo cellInfo) {
            if (cellInfo instanceof CellInfoLte) {
                CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
                return cellSignalStrengthLte.getLevel();
            } else if (cellInfo instanceof CellInfoWcdma) {
                CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                return cellSignalStrengthWcdma.getLevel();
            } else if (cellInfo instanceof CellInfoGsm) {
                CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                return cellSignalStrengthGsm.getLevel();
            } else if (cellInfo instanceof CellInfoCdma) {
                CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                return cellSignalStrengthCdma.getLevel();
            } else {
                return 0;
            }
        }

        /**
         * Maps the cell's class to a fixed name, testing kinds in the same order as
         * getSignalStrength, so an unlisted kind gives UNKNOWN together with level 0.
         */
        private String getNetworkType(CellInfo cellInfo) {
            if (cellInfo instanceof CellInfoLte) {
                return "LTE";
            } else if (cellInfo instanceof CellInfoWcdma) {
                return "WCDMA";
            } else if (cellInfo instanceof CellInfoGsm) {
                return "GSM";
            } else if (cellInfo instanceof CellInfoCdma) {
                return "CDMA";
            } else {
                return "UNKNOWN";
            }
        }
    }

    @NoArgsConstructor
    @RequiredArgsConstructor
    @Getter
    @Setter
    public static class UploadSpeed {
        public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

        /**
         * Fixed WKT_ENUM_TYP and WKT_ID_OBIEKT2; getLastAttemptId repeats them as the literals 103
         * and 0.
         */
        private final Long type = 103L;
        private final Long relObject = 0L;
        @NonNull
        private Long visitId;
        private int state;
        private String speedKbps;
        private String speedKbpsOverall;
        private String time;

        /**
         * Same lookup as the other attempt counters but for type 103; returns 0 when no run is
         * stored, so the first run gets 1.
         */
        public static int getLastAttemptId(SfaDatabase sfaDatabase, Long visitId) {
            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + TABLE_NAME + " WHERE " + WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = ? AND " + WKT_ID_OBIEKT2_COLUMN + " = ? ORDER BY " + WKT_ID_OBIEKT1_COLUMN + " DESC",
                    new String[]{String.valueOf(visitId), "103", "0"});
            int lastAttempt = (cursor.moveToFirst()) ? Integer.parseInt(cursor.getString(WKT_ID_OBIEKT1_COLUMN_INDEX)) : 0;
            cursor.close();
            i("Last attempt: %s", lastAttempt);
            return lastAttempt;
        }

        /**
         * Computes speeds from the DataTransferSpeed result, fills this object's fields, then
         * inserts the row and queues an upload_insert built from those fields; returns the insert
         * row id. The fields must be set before toScnUploadString runs, because it reads them
         * rather than the local ContentValues.
         */
        public long persist(SfaDatabase sfaDatabase, DataTransferSpeed result, int state) {
            ContentValues contentValues = new ContentValues();
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            // Fixed transfer size used both as the numerator of the overall speed and as the value
            // stored in WKT_DEC3.
            int FILE_SIZE_IN_KB = 512;

            // Elapsed seconds since the transfer started, measured up to now rather than to a
            // recorded end time. Example: a start 4000 ms ago gives diff 4.0 and an overall speed
            // of 512 / 4.0 = 128.00.
            float diff = (System.currentTimeMillis() - result.getStartMillis()) / 1000.0f;
            float speedOverall = FILE_SIZE_IN_KB / diff;

            String date = sdf.format(Calendar.getInstance().getTime());
            // Fields are set here because toScnUploadString reads them when the upload entry is
            // built.
            this.setState(state);
            this.setSpeedKbps(String.format(Locale.US, "%.2f", result.getKbps()));
            // A diff of 0 makes 512 / 0 Infinity, which is stored as 0.00. Locale.US keeps a dot
            // as the decimal mark whatever the device locale, so both speeds read like 128.00.
            this.setSpeedKbpsOverall(String.format(Locale.US, "%.2f", (Float.isNaN(speedOverall) || Float.isInfinite(speedOverall) ? 0f : speedOverall)));
            this.setTime(date);
            i("Solution: %s / ( (%s - %s) / %s)", (float) FILE_SIZE_IN_KB, System.currentTimeMillis(), result.getStartMillis(), 1000.0f);
            i("Equals to: %s", this.getSpeedKbpsOverall());
            // Example: two earlier runs stored for the visit make this run number 3.
            int attempt = getLastAttemptId(sfaDatabase, visitId) + 1;
            // Registry value interface_vispera_api_speedtest_timeout, with 60 passed as the
            // default argument, goes to WKT_NUM2; toScnUploadString reads it again for the upload
            // copy.
            int downloadSpeedTimeoutLimitSeconds = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_speedtest_timeout", 60);
            i("upload result: %s", result.toString());
            contentValues.put(WKT_ID_WIZYTA_COLUMN, visitId);
            contentValues.put(WKT_ENUM_TYP_COLUMN, type);
            contentValues.put(WKT_ID_OBIEKT1_COLUMN, attempt);
            contentValues.put(WKT_ID_OBIEKT2_COLUMN, relObject);
            contentValues.put(WKT_NUM1_COLUMN, state);
            contentValues.put(WKT_NUM2_COLUMN, downloadSpeedTimeoutLimitSeconds);
            // The speeds and the 512 size are stored as text in the DEC columns, exactly as
            // formatted above.
            contentValues.put(WKT_DEC1_COLUMN, String.valueOf(this.getSpeedKbps()));
            contentValues.put(WKT_DEC2_COLUMN, String.valueOf(this.getSpeedKbpsOverall()));
            contentValues.put(WKT_DEC3_COLUMN, String.valueOf(FILE_SIZE_IN_KB));
            // WKT_CZAS1 takes the start time text from the result and WKT_CZAS2 the time this
            // method ran.
            contentValues.put(WKT_CZAS1_COLUMN, result.getTimeStart());
            contentValues.put(WKT_CZAS2_COLUMN, this.getTime());
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, date);
            contentValues.put(WKT_TIMESTAMP_COLUMN, date);
            long insert = sfaDatabase.getWritableDatabase().insert(TABLE_NAME, null, contentValues);

            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_insert");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", TABLE_NAME);
            // The upload copy gets the same start time and attempt number as the local row.
            contentValuesUploadSCN.put("fields", toScnUploadString(attempt, result.getTimeStart()));
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);

            return insert;
        }

        /**
         * Upload text for the speed row; numeric and time values come from fields set in persist,
         * and WKT_DEC3 is written as 512 directly, so it has to change together with
         * FILE_SIZE_IN_KB.
         */
        private String toScnUploadString(int attempt, String timeStart) {
            String downloadSpeedTimeoutLimitSeconds = String.valueOf(SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_speedtest_timeout", 60));
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();
            StringBuilder valuesForScnUpload = new StringBuilder();
            valuesForScnUpload.append(WKT_ID_WIZYTA_COLUMN).append(defaultScnSeparator).append(visitId).append("|");
            valuesForScnUpload.append(WKT_ENUM_TYP_COLUMN).append(defaultScnSeparator).append(type).append("|");
            valuesForScnUpload.append(WKT_ID_OBIEKT1_COLUMN).append(defaultScnSeparator).append(attempt).append("|");
            valuesForScnUpload.append(WKT_ID_OBIEKT2_COLUMN).append(defaultScnSeparator).append(relObject).append("|");
            valuesForScnUpload.append(WKT_NUM1_COLUMN).append(defaultScnSeparator).append(state).append("|");
            valuesForScnUpload.append(WKT_NUM2_COLUMN).append(defaultScnSeparator).append(downloadSpeedTimeoutLimitSeconds).append("|");
            valuesForScnUpload.append(WKT_NUM3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM5_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM6_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM7_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM8_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC1_COLUMN).append(defaultScnSeparator).append(String.valueOf(speedKbps)).append("|");
            valuesForScnUpload.append(WKT_DEC2_COLUMN).append(defaultScnSeparator).append(String.valueOf(speedKbpsOverall)).append("|");
            valuesForScnUpload.append(WKT_DEC3_COLUMN).append(defaultScnSeparator).append(String.valueOf(512)).append("|");
            valuesForScnUpload.append(WKT_DEC4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS1_COLUMN).append(defaultScnSeparator).append(timeStart).append("|");
            valuesForScnUpload.append(WKT_CZAS2_COLUMN).append(defaultScnSeparator).append(time).append("|");
            valuesForScnUpload.append(WKT_CZAS3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS_AKTUAL_COLUMN).append(defaultScnSeparator).append(time).append("|");
            valuesForScnUpload.append(WKT_SORT_COLUMN).append(defaultScnSeparator).append(1L).append("|");
            valuesForScnUpload.append(WKT_AKTYW_COLUMN).append(defaultScnSeparator).append(1L).append("|");
            valuesForScnUpload.append(WKT_TIMESTAMP_COLUMN).append(defaultScnSeparator).append(time);
            return valuesForScnUpload.toString();
        }
    }

    /**
     * Logs each connection attempt for a visit as a type-102 row numbered through WKT_ID_OBIEKT1,
     * holding connection state, interrupt reason, start and end times, error text, and the Wi-Fi,
     * mobile-data and airplane-mode status read at save time. Instances come from the builder or
     * the no-args constructor; the all-args constructor is private.
     */
    @Builder
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @NoArgsConstructor
    @Getter
    @Setter
    public static class VisperaCommunicationLog {
        public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        public static final String TIME_FORMAT = "HH:mm";

        /**
         * Fixed WKT_ENUM_TYP and WKT_ID_OBIEKT2 values; deleteAll and getLastAttemptId repeat them
         * as the literals 102 and 0.
         */
        private final Long type = 102L;
        private final Long relObject = 0L;
        private Long visitId;
        private Long connectionAttempt;
        private Long connectionState;
        private String communicationStart;
        private String communicationEnd;
        private Long communicationInterruptReason;
        private String errorMsg;
        private String time;

        /**
         * Removes every type-102 row with WKT_ID_OBIEKT2 = 0 for the visit locally; unlike the
         * delete methods of the product and engine classes, it queues no scn_upload entry.
         */
        public static void deleteAll(SfaDatabase sfaDatabase, Long visitId) {
            sfaDatabase.getWritableDatabase().delete(TABLE_NAME, String.format("%s = ? AND %s = ? AND %s = ?", WKT_ID_WIZYTA_COLUMN, WKT_ENUM_TYP_COLUMN, WKT_ID_OBIEKT2_COLUMN),
                    new String[]{String.valueOf(visitId), "102", "0"});
        }

        /**
         * Highest stored attempt for the visit's type-102 rows, or 0, so numbering restarts at 1
         * after deleteAll.
         */
        public static int getLastAttemptId(SfaDatabase sfaDatabase, Long visitId) {
            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + TABLE_NAME + " WHERE " + WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = ? AND " + WKT_ID_OBIEKT2_COLUMN + " = ? ORDER BY " + WKT_ID_OBIEKT1_COLUMN + " DESC",
                    new String[]{String.valueOf(visitId), "102", "0"});
            int lastAttempt = (cursor.moveToFirst()) ? Integer.parseInt(cursor.getString(WKT_ID_OBIEKT1_COLUMN_INDEX)) : 0;
            cursor.close();
            i("Last attempt: %s", lastAttempt);
            return lastAttempt;
        }

        /**
         * Stamps the current time, inserts the next attempt row, then queues an upload_insert with
         * the same values; returns the insert row id. The context is used to read network state
         * for both the row and the upload text.
         */
        public long persist(Context context, SfaDatabase sfaDatabase) {
            ContentValues contentValues = new ContentValues();
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            // time is kept on the object so toScnUploadString reuses it for WKT_CZAS_AKTUAL and
            // WKT_TIMESTAMP, giving both copies the same stamp.
            this.time = sdf.format(Calendar.getInstance().getTime());

            int attempt = getLastAttemptId(sfaDatabase, visitId) + 1;
            i("New attempt: %s", attempt);
            contentValues.put(WKT_ID_WIZYTA_COLUMN, visitId);
            contentValues.put(WKT_ENUM_TYP_COLUMN, type);
            contentValues.put(WKT_ID_OBIEKT1_COLUMN, attempt);
            // getWktIdObiekt2 yields 0 in both of its branches because relObject is 0L, so the row
            // always matches the WKT_ID_OBIEKT2 = 0 filter in getLastAttemptId.
            contentValues.put(WKT_ID_OBIEKT2_COLUMN, this.getWktIdObiekt2());
            contentValues.put(WKT_NUM1_COLUMN, this.connectionState);
            contentValues.put(WKT_NUM2_COLUMN, this.communicationInterruptReason);
            // Connectivity and airplane-mode values are taken from InternetUtils at this moment;
            // toScnUploadString queries them again instead of reusing these.
            contentValues.put(WKT_NUM3_COLUMN, InternetUtils.isInternetOn(context, InternetUtils.InternetType.WIFI_TYPE));
            contentValues.put(WKT_NUM4_COLUMN, InternetUtils.isInternetOn(context, InternetUtils.InternetType.MOBILE_TYPE));
            contentValues.put(WKT_NUM5_COLUMN, InternetUtils.isAirplaneModeOn(context));
            contentValues.put(WKT_CZAS1_COLUMN, this.communicationStart);
            contentValues.put(WKT_CZAS2_COLUMN, this.communicationEnd);
            contentValues.put(WKT_TEKST1_COLUMN, errorMsg);
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, time);
            contentValues.put(WKT_TIMESTAMP_COLUMN, time);
            long result = sfaDatabase.getWritableDatabase().insert(TABLE_NAME, null, contentValues);

            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_insert");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", TABLE_NAME);
            // The attempt number computed above is passed on so the upload text names the same
            // row.
            contentValuesUploadSCN.put("fields", toScnUploadString(context, attempt));
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);

            return result;
        }

        /**
         * Builds the 28-pair upload text from the fields plus fresh InternetUtils readings; null
         * fields such as an unset error message appear as the word null.
         */
        private String toScnUploadString(Context context, int attempt) {
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();
            StringBuilder valuesForScnUpload = new StringBuilder();
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            valuesForScnUpload.append(WKT_ID_WIZYTA_COLUMN).append(defaultScnSeparator).append(visitId).append("|");
            valuesForScnUpload.append(WKT_ENUM_TYP_COLUMN).append(defaultScnSeparator).append(this.type).append("|");
            valuesForScnUpload.append(WKT_ID_OBIEKT1_COLUMN).append(defaultScnSeparator).append(attempt).append("|");
            valuesForScnUpload.append(WKT_ID_OBIEKT2_COLUMN).append(defaultScnSeparator).append(this.getWktIdObiekt2()).append("|");
            valuesForScnUpload.append(WKT_NUM1_COLUMN).append(defaultScnSeparator).append(this.connectionState).append("|");
            valuesForScnUpload.append(WKT_NUM2_COLUMN).append(defaultScnSeparator).append(this.communicationInterruptReason).append("|");
            valuesForScnUpload.append(WKT_NUM3_COLUMN).append(defaultScnSeparator).append(InternetUtils.isInternetOn(context, InternetUtils.InternetType.WIFI_TYPE)).append("|");
            valuesForScnUpload.append(WKT_NUM4_COLUMN).append(defaultScnSeparator).append(InternetUtils.isInternetOn(context, InternetUtils.InternetType.MOBILE_TYPE)).append("|");
            valuesForScnUpload.append(WKT_NUM5_COLUMN).append(defaultScnSeparator).append(InternetUtils.isAirplaneModeOn(context)).append("|");
            valuesForScnUpload.append(WKT_NUM6_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM7_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_NUM8_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_DEC4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS1_COLUMN).append(defaultScnSeparator).append(this.communicationStart).append("|");
            valuesForScnUpload.append(WKT_CZAS2_COLUMN).append(defaultScnSeparator).append(this.communicationEnd).append("|");
            valuesForScnUpload.append(WKT_CZAS3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST1_COLUMN).append(defaultScnSeparator).append(this.errorMsg).append("|");
            valuesForScnUpload.append(WKT_TEKST2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_TEKST4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            valuesForScnUpload.append(WKT_CZAS_AKTUAL_COLUMN).append(defaultScnSeparator).append(time).append("|");
            valuesForScnUpload.append(WKT_SORT_COLUMN).append(defaultScnSeparator).append(1L).append("|");
            valuesForScnUpload.append(WKT_AKTYW_COLUMN).append(defaultScnSeparator).append(1L).append("|");
            valuesForScnUpload.append(WKT_TIMESTAMP_COLUMN).append(defaultScnSeparator).append(time);
            return valuesForScnUpload.toString();
        }

        /**
         * Returns 0 when BlueSharkOfflineVisitData reports offline reading and relObject
         * otherwise; both results are 0 since relObject is fixed at 0L.
         */
        private Long getWktIdObiekt2() {
            return BlueSharkOfflineVisitData.getInstance().isReadBlueSharkDataOffline() ? 0L : this.relObject;
        }
    }

    /**
     * Holds one product's availability and price answers for a visit as a type-101 row keyed by
     * visit and by product id in WKT_ID_OBIEKT1, with WKT_ID_OBIEKT2 = 0 and WKT_NUM4 set to
     * ONLINE. It offers delete-all, insert, update, and loading of one or all rows of a visit;
     * insert, update and delete queue matching scn_upload entries.
     */
    @Builder
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class VisperaSharkBlueProductPrice {
        public static final String TAG = VisperaSharkBlueProductPrice.class.getSimpleName();

        private Long visitId;
        private Long productId;
        private Long availability;
        private Long availabilityDifferenceReason;
        private Long priceDifferenceReason;
        private String price;
        private String differentPriceValues;
        private String types;
        private String rejectedPrice;
        private String time;
        private String visperaApiVisitId;

        /**
         * Reads every type-101 row of the visit, then deletes them one by one by visit and product
         * id, queueing an upload_delete for each delete that removed something. The read does not
         * filter on WKT_ID_OBIEKT2 but the delete does, so a row with a non-zero WKT_ID_OBIEKT2 is
         * read, kept, and logged as a failed deletion. Rows written by
         * VisperaSharkBlueProductPriceOffline use the same type and are removed too.
         */
        public static void deleteAll(SfaDatabase sfaDatabase, Long visitId) {
            i("Deleting all");
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();

            // Only WKT_ID_WIZYTA and WKT_ENUM_TYP filter this read.
            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + VisitContainerTable.TABLE_NAME + " WHERE " + VisitContainerTable.WKT_ID_WIZYTA_COLUMN + " = ? AND " + VisitContainerTable.WKT_ENUM_TYP_COLUMN + " = ?",
                    new String[]{String.valueOf(visitId), "101"});

            while (cursor.moveToNext()) {
                long deleteVisitId = cursor.getLong(VisitContainerTable.WKT_ID_WIZYTA_COLUMN_INDEX);
                long productId = cursor.getLong(VisitContainerTable.WKT_ID_OBIEKT1_COLUMN_INDEX);
                i("Deleting visits [%s] product [%s]", deleteVisitId, productId);

                // A fresh statement is compiled for each row; type 101 and WKT_ID_OBIEKT2 0 are
                // written into the SQL text, while the visit and product ids are bound.
                SQLiteStatement statement = sfaDatabase.getWritableDatabase().compileStatement(
                        "DELETE FROM " + VisitContainerTable.TABLE_NAME +
                                " WHERE " + VisitContainerTable.WKT_ID_WIZYTA_COLUMN + "=?" +
                                " AND " + VisitContainerTable.WKT_ID_OBIEKT1_COLUMN + "=?" +
                                " AND " + VisitContainerTable.WKT_ENUM_TYP_COLUMN + "=" + 101 +
                                " AND " + VisitContainerTable.WKT_ID_OBIEKT2_COLUMN + "=" + 0
                );

                statement.bindLong(1, deleteVisitId);
                statement.bindLong(2, productId);
                // Returns the count of rows removed; 0 means nothing matched the four key values.
                int result = statement.executeUpdateDelete();
                statement.close();
                // An upload_delete is queued only when this delete removed at least one row.
                if (result > 0) {
                    i("Deletion succeed!");

                    ContentValues contentValues = new ContentValues();
                    // queue the deletion in scn_upload
                    contentValues.put("type", "upload_delete");
                    contentValues.put("is_main_table", 1);
                    contentValues.put("table_name", VisitContainerTable.TABLE_NAME);
                    // Key text lists WKT_ID_WIZYTA, WKT_ID_OBIEKT1, WKT_ENUM_TYP and
                    // WKT_ID_OBIEKT2 in that order, for visit 7 and product 55 giving
                    // WKT_ID_WIZYTA[sep]7|WKT_ID_OBIEKT1[sep]55|WKT_ENUM_TYP[sep]101|WKT_ID_OBIEKT2[sep]0.
                    String fieldsScnUpload = VisitContainerTable.WKT_ID_WIZYTA_COLUMN +
                            defaultScnSeparator + deleteVisitId + "|" + VisitContainerTable.WKT_ID_OBIEKT1_COLUMN +
                            defaultScnSeparator + productId + "|" + VisitContainerTable.WKT_ENUM_TYP_COLUMN +
                            defaultScnSeparator + "101" + "|" + VisitContainerTable.WKT_ID_OBIEKT2_COLUMN +
                            defaultScnSeparator + "0";

                    contentValues.put("fields", fieldsScnUpload);
                    sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValues);
                } else {
                    i("Deletion failed. Sad reactions only! :(");
                }
            }
            cursor.close();
        }

        /**
         * Stamps the current time into time, inserts a new type-101 row and, unless insert threw,
         * queues an upload_insert; returns the insert row id or -1. It does not look for an
         * existing row with the same visit and product before inserting.
         */
        public long persist(SfaDatabase sfaDatabase) {
            i("Persisting new");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.time = sdf.format(Calendar.getInstance().getTime());

            ContentValues contentValues = new ContentValues();
            contentValues.put(WKT_ID_WIZYTA_COLUMN, visitId);
            // 101L is written directly here and in update, load, deleteAll and toScnUploadString;
            // there is no shared constant for it.
            contentValues.put(WKT_ENUM_TYP_COLUMN, 101L);
            contentValues.put(WKT_ID_OBIEKT1_COLUMN, productId);
            contentValues.put(WKT_ID_OBIEKT2_COLUMN, 0L);
            contentValues.put(WKT_NUM1_COLUMN, availability);
            contentValues.put(WKT_NUM2_COLUMN, availabilityDifferenceReason);
            contentValues.put(WKT_NUM3_COLUMN, priceDifferenceReason);
            // Always ONLINE (1) here; the Offline class writes OFFLINE (2) into the same column.
            contentValues.put(WKT_NUM4_COLUMN, BlueSharkReadDataType.ONLINE.getType());
            contentValues.put(WKT_DEC1_COLUMN, price);
            contentValues.put(WKT_TEKST1_COLUMN, visperaApiVisitId);
            contentValues.put(WKT_TEKST2_COLUMN, differentPriceValues);
            contentValues.put(WKT_TEKST3_COLUMN, rejectedPrice);
            contentValues.put(WKT_TEKST4_COLUMN, types);
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, time);
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_TIMESTAMP_COLUMN, time);
            long result = -1L;

            // Only a thrown exception returns -1 early without queueing; SQLiteDatabase.insert
            // reports a rejected row by returning -1 without throwing, and that case continues to
            // the queue step below.
            try {
                result = sfaDatabase.getWritableDatabase().insert(TABLE_NAME, null, contentValues);
            } catch (Exception e) {
                w("%s", e.getMessage());
                return -1L;
            }

            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_insert");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", TABLE_NAME);

            contentValuesUploadSCN.put("fields", toScnUploadString());
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);

            return result;
        }

        /**
         * Rewrites every value column of the row matching visit, type 101, product and
         * WKT_ID_OBIEKT2 0, then queues an upload_update with the full column list; returns the
         * number of rows changed. WKT_TIMESTAMP is not in the local update, so it keeps its
         * insert-time value, while the upload text sends time for it.
         */
        public long update(SfaDatabase sfaDatabase) {
            Timber.tag(TAG).i("Updating: %s", toString());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Keeps a time already set, for example through the builder, and uses now only when
            // time is null; objects returned by load have no time, so they get the current time.
            this.time = this.time == null ? sdf.format(Calendar.getInstance().getTime()) : this.time;

            ContentValues contentValues = new ContentValues();
            contentValues.put(WKT_ID_WIZYTA_COLUMN, visitId);
            contentValues.put(WKT_ENUM_TYP_COLUMN, 101L);
            contentValues.put(WKT_ID_OBIEKT1_COLUMN, productId);
            contentValues.put(WKT_ID_OBIEKT2_COLUMN, 0L);
            contentValues.put(WKT_NUM1_COLUMN, availability);
            contentValues.put(WKT_NUM2_COLUMN, availabilityDifferenceReason);
            contentValues.put(WKT_NUM3_COLUMN, priceDifferenceReason);
            contentValues.put(WKT_NUM4_COLUMN, BlueSharkReadDataType.ONLINE.getType());
            contentValues.put(WKT_DEC1_COLUMN, price);
            contentValues.put(WKT_TEKST1_COLUMN, visperaApiVisitId);
            contentValues.put(WKT_TEKST2_COLUMN, differentPriceValues);
            contentValues.put(WKT_TEKST3_COLUMN, rejectedPrice);
            contentValues.put(WKT_TEKST4_COLUMN, types);
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, this.time);
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);

            // A product with no stored row updates 0 rows and creates nothing, yet the
            // upload_update below is still queued.
            long result = sfaDatabase.getWritableDatabase().update(TABLE_NAME, contentValues,
                    WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = ? AND " + WKT_ID_OBIEKT1_COLUMN + " = ? AND " + WKT_ID_OBIEKT2_COLUMN + " = ?",
                    new String[]{String.valueOf(visitId), String.valueOf(101L), String.valueOf(productId), String.valueOf(0L)});

            // Upload text comes from the same fields as the local update, with the time settled
            // above.
            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_update");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", TABLE_NAME);
            contentValuesUploadSCN.put("fields", toScnUploadString());
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);

            return result;
        }

        /**
         * Looks up the single row for visit and product with type 101 and WKT_ID_OBIEKT2 0 and
         * returns a new object built from it, or null when there is none. The receiver's own
         * fields are neither read nor changed, and only the columns named in the builder chain are
         * read back.
         */
        public VisperaSharkBlueProductPrice load(SfaDatabase sfaDatabase, Long visitId, Long productId) {
            Timber.tag(TAG).i("Loading %s - %s", visitId, productId);
            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + TABLE_NAME + " WHERE " + WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = 101 AND " + WKT_ID_OBIEKT1_COLUMN + " = ? AND " + WKT_ID_OBIEKT2_COLUMN + " = 0",
                    new String[]{String.valueOf(visitId), String.valueOf(productId)});
            VisperaSharkBlueProductPrice result = null;
            if (cursor.moveToFirst()) {
                result = VisperaSharkBlueProductPrice.builder()
                        .visitId(cursor.getLong(WKT_ID_WIZYTA_COLUMN_INDEX))
                        .productId(cursor.getLong(WKT_ID_OBIEKT1_COLUMN_INDEX))
                        .availability(cursor.getLong(WKT_NUM1_COLUMN_INDEX))
                        .availabilityDifferenceReason(cursor.getLong(WKT_NUM2_COLUMN_INDEX))
                        .priceDifferenceReason(cursor.getLong(WKT_NUM3_COLUMN_INDEX))
                        .price(cursor.getString(WKT_DEC1_COLUMN_INDEX))
                        .visperaApiVisitId(cursor.getString(WKT_TEKST1_COLUMN_INDEX))
                        .differentPriceValues(cursor.getString(WKT_TEKST2_COLUMN_INDEX))
                        .types(cursor.getString(WKT_TEKST4_COLUMN_INDEX))
                        .build();
                Timber.tag(TAG).i("Loaded %s", result.toString());
            }
            cursor.close();
            return result;
        }

        /**
         * Returns every type-101, WKT_ID_OBIEKT2 0 row of the visit as new objects in cursor
         * order, or an empty list when there are none; visitId is an int here, unlike the Long
         * used elsewhere.
         */
        public List<VisperaSharkBlueProductPrice> loadAllByVisitId(SfaDatabase sfaDatabase, int visitId) {
            List<VisperaSharkBlueProductPrice> results = new ArrayList<>();
            Timber.tag(TAG).i("Loading %s", visitId);
            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + TABLE_NAME + " WHERE " + WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = 101 AND " + WKT_ID_OBIEKT2_COLUMN + " = 0",
                    new String[]{String.valueOf(visitId)});
            while (cursor.moveToNext()) {
                VisperaSharkBlueProductPrice result = VisperaSharkBlueProductPrice.builder()
                        .visitId(cursor.getLong(WKT_ID_WIZYTA_COLUMN_INDEX))
                        .productId(cursor.getLong(WKT_ID_OBIEKT1_COLUMN_INDEX))
                        .availability(cursor.getLong(WKT_NUM1_COLUMN_INDEX))
                        .availabilityDifferenceReason(cursor.getLong(WKT_NUM2_COLUMN_INDEX))
                        .priceDifferenceReason(cursor.getLong(WKT_NUM3_COLUMN_INDEX))
                        .price(cursor.getString(WKT_DEC1_COLUMN_INDEX))
                        .visperaApiVisitId(cursor.getString(WKT_TEKST1_COLUMN_INDEX))
                        .differentPriceValues(cursor.getString(WKT_TEKST2_COLUMN_INDEX))
                        .types(cursor.getString(WKT_TEKST4_COLUMN_INDEX))
                        .build();
                Timber.tag(TAG).i("Loaded %s", result.toString());
                results.add(result);
            }
            cursor.close();
            return results;
        }

        /**
         * Upload text shared by insert and update: type 101, WKT_ID_OBIEKT2 0 and ONLINE in
         * WKT_NUM4 are fixed, and the CZAS1 to CZAS4 fields are always sent as null.
         */
        private String toScnUploadString() {
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();
            StringBuilder scnUpload = new StringBuilder();
            scnUpload.append(WKT_ID_WIZYTA_COLUMN).append(defaultScnSeparator).append(visitId).append("|");
            scnUpload.append(WKT_ENUM_TYP_COLUMN).append(defaultScnSeparator).append("101").append("|");
            scnUpload.append(WKT_ID_OBIEKT1_COLUMN).append(defaultScnSeparator).append(productId).append("|");
            scnUpload.append(WKT_ID_OBIEKT2_COLUMN).append(defaultScnSeparator).append("0").append("|");
            scnUpload.append(WKT_NUM1_COLUMN).append(defaultScnSeparator).append(availability).append("|");
            scnUpload.append(WKT_NUM2_COLUMN).append(defaultScnSeparator).append(availabilityDifferenceReason).append("|");
            scnUpload.append(WKT_NUM3_COLUMN).append(defaultScnSeparator).append(priceDifferenceReason).append("|");
            scnUpload.append(WKT_NUM4_COLUMN).append(defaultScnSeparator).append(BlueSharkReadDataType.ONLINE.getType()).append("|");
            scnUpload.append(WKT_NUM5_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM6_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM7_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM8_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_DEC1_COLUMN).append(defaultScnSeparator).append(price).append("|");
            scnUpload.append(WKT_DEC2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_DEC3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_DEC4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_TEKST1_COLUMN).append(defaultScnSeparator).append(visperaApiVisitId).append("|");
            // These null checks give the same word null that StringBuilder.append already writes
            // for a null reference, as happens for price and visperaApiVisitId.
            scnUpload.append(WKT_TEKST2_COLUMN).append(defaultScnSeparator).append((differentPriceValues == null) ? "null" : differentPriceValues).append("|");
            scnUpload.append(WKT_TEKST3_COLUMN).append(defaultScnSeparator).append((rejectedPrice == null) ? "null" : rejectedPrice).append("|");
            scnUpload.append(WKT_TEKST4_COLUMN).append(defaultScnSeparator).append((types == null) ? "null" : types).append("|");
            scnUpload.append(WKT_CZAS_AKTUAL_COLUMN).append(defaultScnSeparator).append(time).append("|");
            scnUpload.append(WKT_SORT_COLUMN).append(defaultScnSeparator).append("1").append("|");
            scnUpload.append(WKT_AKTYW_COLUMN).append(defaultScnSeparator).append("1").append("|");
            scnUpload.append(WKT_TIMESTAMP_COLUMN).append(defaultScnSeparator).append(time);
            return scnUpload.toString();
        }
    }

    /**
     * Insert-only twin of VisperaSharkBlueProductPrice that writes the same type-101 row layout
     * with WKT_NUM4 = OFFLINE (2). Its rows share keys with the online class, so the online load,
     * update and deleteAll also find them.
     */
    @Builder
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class VisperaSharkBlueProductPriceOffline {
        public static final String TAG = VisperaSharkBlueProductPriceOffline.class.getSimpleName();

        private Long visitId;
        private Long productId;
        private Long availability;
        private Long availabilityDifferenceReason;
        private Long priceDifferenceReason;
        private String price;
        private String differentPriceValues;
        private String types;
        private String rejectedPrice;
        private String time;
        private String visperaApiVisitId;

        /**
         * Same steps as the online persist: stamp time, insert, and queue an upload_insert only
         * when insert did not throw; returns the row id or -1.
         */
        public long persist(SfaDatabase sfaDatabase) {
            i("Persisting new");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.time = sdf.format(Calendar.getInstance().getTime());

            ContentValues contentValues = new ContentValues();
            contentValues.put(WKT_ID_WIZYTA_COLUMN, visitId);
            contentValues.put(WKT_ENUM_TYP_COLUMN, 101L);
            contentValues.put(WKT_ID_OBIEKT1_COLUMN, productId);
            contentValues.put(WKT_ID_OBIEKT2_COLUMN, 0L);
            contentValues.put(WKT_NUM1_COLUMN, availability);
            contentValues.put(WKT_NUM2_COLUMN, availabilityDifferenceReason);
            contentValues.put(WKT_NUM3_COLUMN, priceDifferenceReason);
            contentValues.put(WKT_NUM4_COLUMN, BlueSharkReadDataType.OFFLINE.getType());
            contentValues.put(WKT_DEC1_COLUMN, price);
            contentValues.put(WKT_TEKST1_COLUMN, visperaApiVisitId);
            contentValues.put(WKT_TEKST2_COLUMN, differentPriceValues);
            contentValues.put(WKT_TEKST3_COLUMN, rejectedPrice);
            contentValues.put(WKT_TEKST4_COLUMN, types);
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, time);
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_TIMESTAMP_COLUMN, time);

            long result = -1L;
            try {
                result = sfaDatabase.getWritableDatabase().insert(TABLE_NAME, null, contentValues);
            } catch (Exception e) {
                Timber.w("%s", e.getMessage());
                return -1L;
            }

            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_insert");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", TABLE_NAME);
            contentValuesUploadSCN.put("fields", toScnUploadString());
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);

            return result;
        }

        /**
         * Matches the online upload text except for OFFLINE in WKT_NUM4, keeping the row and its
         * upload copy consistent.
         */
        private String toScnUploadString() {
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();
            StringBuilder scnUpload = new StringBuilder();
            scnUpload.append(WKT_ID_WIZYTA_COLUMN).append(defaultScnSeparator).append(visitId).append("|");
            scnUpload.append(WKT_ENUM_TYP_COLUMN).append(defaultScnSeparator).append("101").append("|");
            scnUpload.append(WKT_ID_OBIEKT1_COLUMN).append(defaultScnSeparator).append(productId).append("|");
            scnUpload.append(WKT_ID_OBIEKT2_COLUMN).append(defaultScnSeparator).append("0").append("|");
            scnUpload.append(WKT_NUM1_COLUMN).append(defaultScnSeparator).append(availability).append("|");
            scnUpload.append(WKT_NUM2_COLUMN).append(defaultScnSeparator).append(availabilityDifferenceReason).append("|");
            scnUpload.append(WKT_NUM3_COLUMN).append(defaultScnSeparator).append(priceDifferenceReason).append("|");
            scnUpload.append(WKT_NUM4_COLUMN).append(defaultScnSeparator).append(BlueSharkReadDataType.OFFLINE.getType()).append("|");
            scnUpload.append(WKT_NUM5_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM6_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM7_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM8_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_DEC1_COLUMN).append(defaultScnSeparator).append(price).append("|");
            scnUpload.append(WKT_DEC2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_DEC3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_DEC4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_TEKST1_COLUMN).append(defaultScnSeparator).append(visperaApiVisitId).append("|");
            scnUpload.append(WKT_TEKST2_COLUMN).append(defaultScnSeparator).append((differentPriceValues == null) ? "null" : differentPriceValues).append("|");
            scnUpload.append(WKT_TEKST3_COLUMN).append(defaultScnSeparator).append((rejectedPrice == null) ? "null" : rejectedPrice).append("|");
            scnUpload.append(WKT_TEKST4_COLUMN).append(defaultScnSeparator).append((types == null) ? "null" : types).append("|");
            scnUpload.append(WKT_CZAS_AKTUAL_COLUMN).append(defaultScnSeparator).append(time).append("|");
            scnUpload.append(WKT_SORT_COLUMN).append(defaultScnSeparator).append("1").append("|");
            scnUpload.append(WKT_AKTYW_COLUMN).append(defaultScnSeparator).append("1").append("|");
            scnUpload.append(WKT_TIMESTAMP_COLUMN).append(defaultScnSeparator).append(time);
            return scnUpload.toString();
        }
    }

    /**
     * Stores product entries given by barcode, name, producer, availability, competitor value,
     * price and types as type-107 rows, numbered per visit through WKT_ID_OBIEKT1 like the attempt
     * counters of the other classes.
     */
    @Builder
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class VisperaSharkBlueAlienProductPrice {
        /**
         * Fixed WKT_ENUM_TYP and WKT_ID_OBIEKT2 values; the delete and counter queries repeat them
         * as the literals 107 and 0.
         */
        private final Long type = 107L;
        private final Long obj2 = 0L;
        private Long visitId;
        private String time;
        private String barcode;
        private String name;
        private String producer;
        /**
         * Kept on the object but written neither by persist nor into the upload text.
         */
        private String packageType;
        private Integer available;
        private Integer competitor;
        private String price;
        private String types;

        /**
         * Same two-step delete as the type-101 version, for type 107: every row of the visit is
         * read, each is deleted by visit and WKT_ID_OBIEKT1 with WKT_ID_OBIEKT2 0, and an
         * upload_delete is queued per delete that removed a row.
         */
        public static void deleteAll(SfaDatabase sfaDatabase, Long visitId) {
            i("Deleting all");
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();

            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + TABLE_NAME + " WHERE " + WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = ?",
                    new String[]{String.valueOf(visitId), "107"});

            while (cursor.moveToNext()) {
                long deleteVisitId = cursor.getLong(VisitContainerTable.WKT_ID_WIZYTA_COLUMN_INDEX);
                // For this type WKT_ID_OBIEKT1 holds the entry number written by persist, so the
                // value named productId here is that number.
                long productId = cursor.getLong(VisitContainerTable.WKT_ID_OBIEKT1_COLUMN_INDEX);
                i("Deleting visits [%s] product [%s]", deleteVisitId, productId);

                SQLiteStatement statement = sfaDatabase.getWritableDatabase().compileStatement(
                        "DELETE FROM " + VisitContainerTable.TABLE_NAME +
                                " WHERE " + VisitContainerTable.WKT_ID_WIZYTA_COLUMN + "=?" +
                                " AND " + VisitContainerTable.WKT_ID_OBIEKT1_COLUMN + "=?" +
                                " AND " + VisitContainerTable.WKT_ENUM_TYP_COLUMN + "=" + 107 +
                                " AND " + VisitContainerTable.WKT_ID_OBIEKT2_COLUMN + "=" + 0
                );

                statement.bindLong(1, deleteVisitId);
                statement.bindLong(2, productId);
                int result = statement.executeUpdateDelete();
                statement.close();
                if (result > 0) {
                    i("Deletion succeed!");

                    ContentValues contentValues = new ContentValues();
                    // queue the deletion in scn_upload
                    contentValues.put("type", "upload_delete");
                    contentValues.put("is_main_table", 1);
                    contentValues.put("table_name", VisitContainerTable.TABLE_NAME);
                    String fieldsScnUpload = VisitContainerTable.WKT_ID_WIZYTA_COLUMN +
                            defaultScnSeparator + deleteVisitId + "|" + VisitContainerTable.WKT_ID_OBIEKT1_COLUMN +
                            defaultScnSeparator + productId + "|" + VisitContainerTable.WKT_ENUM_TYP_COLUMN +
                            defaultScnSeparator + "107" + "|" + VisitContainerTable.WKT_ID_OBIEKT2_COLUMN +
                            defaultScnSeparator + "0";

                    contentValues.put("fields", fieldsScnUpload);
                    sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValues);
                } else {
                    i("Deletion failed. Sad reactions only! :(");
                }
            }
            cursor.close();
        }

        /**
         * Highest stored WKT_ID_OBIEKT1 among the visit's type-107 rows with WKT_ID_OBIEKT2 0, or
         * 0; after deleteAll the next persist starts again at 1.
         */
        public static int getLastAttemptId(SfaDatabase sfaDatabase, Long visitId) {
            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(
                    "SELECT * FROM " + VisitContainerTable.TABLE_NAME + " WHERE " + VisitContainerTable.WKT_ID_WIZYTA_COLUMN + " = ? AND " + VisitContainerTable.WKT_ENUM_TYP_COLUMN + " = ? AND " + VisitContainerTable.WKT_ID_OBIEKT2_COLUMN + " = ? ORDER BY " + VisitContainerTable.WKT_ID_OBIEKT1_COLUMN + " DESC",
                    new String[]{String.valueOf(visitId), "107", "0"});

            int lastAttempt = (cursor.moveToFirst()) ?
                    Integer.parseInt(cursor.getString(VisitContainerTable.WKT_ID_OBIEKT1_COLUMN_INDEX)) : 0;
            cursor.close();
            i("Last attempt: %s", lastAttempt);
            return lastAttempt;
        }

        /**
         * Stamps time, takes the next number from getLastAttemptId, inserts the row and, unless
         * insert threw, queues an upload_insert carrying the same number; returns the row id or
         * -1.
         */
        public long persist(SfaDatabase sfaDatabase) {
            i("Persisting new");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.time = sdf.format(Calendar.getInstance().getTime());

            // Example: entries 1 and 2 already stored for the visit give attempt 3.
            int attempt = getLastAttemptId(sfaDatabase, visitId) + 1;
            ContentValues contentValues = new ContentValues();
            contentValues.put(VisitContainerTable.WKT_ID_WIZYTA_COLUMN, this.visitId);
            contentValues.put(VisitContainerTable.WKT_ENUM_TYP_COLUMN, this.type);
            // WKT_ID_OBIEKT1 holds the running entry number rather than a product id, which is
            // what getLastAttemptId counts for this type.
            contentValues.put(VisitContainerTable.WKT_ID_OBIEKT1_COLUMN, attempt);
            contentValues.put(VisitContainerTable.WKT_ID_OBIEKT2_COLUMN, this.obj2);
            contentValues.put(VisitContainerTable.WKT_NUM1_COLUMN, this.available);
            contentValues.put(VisitContainerTable.WKT_NUM2_COLUMN, this.competitor);
            contentValues.put(VisitContainerTable.WKT_DEC1_COLUMN, this.price);
            contentValues.put(VisitContainerTable.WKT_TEKST1_COLUMN, this.barcode);
            contentValues.put(VisitContainerTable.WKT_TEKST2_COLUMN, this.name);
            contentValues.put(VisitContainerTable.WKT_TEKST3_COLUMN, this.producer);
            contentValues.put(VisitContainerTable.WKT_TEKST4_COLUMN, this.types);
            contentValues.put(VisitContainerTable.WKT_CZAS_AKTUAL_COLUMN, this.time);
            contentValues.put(VisitContainerTable.WKT_SORT_COLUMN, 1L);
            contentValues.put(VisitContainerTable.WKT_AKTYW_COLUMN, 1L);
            contentValues.put(VisitContainerTable.WKT_TIMESTAMP_COLUMN, this.time);

            // The catch covers thrown exceptions only; a -1 returned by insert without an
            // exception continues to the upload step.
            long result = -1L;
            try {
                result = sfaDatabase.getWritableDatabase().insert(VisitContainerTable.TABLE_NAME, null, contentValues);
            } catch (Exception e) {
                w("%s", e.getMessage());
                return -1L;
            }

            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_insert");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", VisitContainerTable.TABLE_NAME);
            contentValuesUploadSCN.put("fields", toScnUploadString(attempt));
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);

            return result;
        }

        /**
         * Upload text with the entry values in their columns; null values such as a missing
         * producer appear as the word null.
         */
        private String toScnUploadString(int attempt) {
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();
            StringBuilder scnUpload = new StringBuilder();
            scnUpload.append(VisitContainerTable.WKT_ID_WIZYTA_COLUMN).append(defaultScnSeparator).append(visitId).append("|");
            scnUpload.append(VisitContainerTable.WKT_ENUM_TYP_COLUMN).append(defaultScnSeparator).append(type).append("|");
            scnUpload.append(VisitContainerTable.WKT_ID_OBIEKT1_COLUMN).append(defaultScnSeparator).append(attempt).append("|");
            scnUpload.append(VisitContainerTable.WKT_ID_OBIEKT2_COLUMN).append(defaultScnSeparator).append(this.obj2).append("|");
            scnUpload.append(VisitContainerTable.WKT_NUM1_COLUMN).append(defaultScnSeparator).append(this.available).append("|");
            scnUpload.append(VisitContainerTable.WKT_NUM2_COLUMN).append(defaultScnSeparator).append(this.competitor).append("|");
            scnUpload.append(VisitContainerTable.WKT_NUM3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_NUM4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_NUM5_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_NUM6_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_NUM7_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_NUM8_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_DEC1_COLUMN).append(defaultScnSeparator).append(this.price).append("|");
            scnUpload.append(VisitContainerTable.WKT_DEC2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_DEC3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_DEC4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_CZAS1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_CZAS2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_CZAS3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_CZAS4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(VisitContainerTable.WKT_TEKST1_COLUMN).append(defaultScnSeparator).append(this.barcode).append("|");
            scnUpload.append(VisitContainerTable.WKT_TEKST2_COLUMN).append(defaultScnSeparator).append(this.name).append("|");
            scnUpload.append(VisitContainerTable.WKT_TEKST3_COLUMN).append(defaultScnSeparator).append(this.producer).append("|");
            scnUpload.append(VisitContainerTable.WKT_TEKST4_COLUMN).append(defaultScnSeparator).append(this.types).append("|");
            scnUpload.append(VisitContainerTable.WKT_CZAS_AKTUAL_COLUMN).append(defaultScnSeparator).append(time).append("|");
            scnUpload.append(VisitContainerTable.WKT_SORT_COLUMN).append(defaultScnSeparator).append("1").append("|");
            scnUpload.append(VisitContainerTable.WKT_AKTYW_COLUMN).append(defaultScnSeparator).append("1").append("|");
            scnUpload.append(VisitContainerTable.WKT_TIMESTAMP_COLUMN).append(defaultScnSeparator).append(time);
            return scnUpload.toString();
        }
    }

    /**
     * Keeps one text value, odrEnginesCsv, per visit in a single type-108 row whose WKT_ID_OBIEKT1
     * and WKT_ID_OBIEKT2 are both 0. persistOrUpdate inserts that row the first time and
     * overwrites it afterwards, and deleteForVisit removes it; each of these queues a matching
     * scn_upload entry when it changes the table.
     */
    @Builder
    @ToString
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    public static class VisperaSharkBlueOdrEngines {
        public static final String TAG = VisperaSharkBlueOdrEngines.class.getSimpleName();

        /**
         * Key constants for the single row; OBJ2 copies OBJ1, so both are 0.
         */
        private static final Long TYPE = 108L;
        private static final Long OBJ1 = 0L;
        private static final Long OBJ2 = OBJ1;

        private Long visitId;
        private String odrEnginesCsv;
        private String time;

        /**
         * Deletes the visit's type-108 row with all four key values bound and queues an
         * upload_delete only when at least one row was removed; returns the number of rows
         * removed, 0 when there was none.
         */
        public static int deleteForVisit(SfaDatabase sfaDatabase, Long visitId) {
            Timber.tag(TAG).i("Deleting type %s for visitId=%s", TYPE, visitId);
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();

            SQLiteStatement statement = sfaDatabase.getWritableDatabase().compileStatement(
                    "DELETE FROM " + TABLE_NAME +
                            " WHERE " + WKT_ID_WIZYTA_COLUMN + "=? AND " +
                            WKT_ENUM_TYP_COLUMN + "=? AND " +
                            WKT_ID_OBIEKT1_COLUMN + "=? AND " +
                            WKT_ID_OBIEKT2_COLUMN + "=?"
            );

            // bindLong takes a primitive, so a null visitId throws NullPointerException here
            // before anything is deleted.
            statement.bindLong(1, visitId);
            statement.bindLong(2, TYPE);
            statement.bindLong(3, OBJ1);
            statement.bindLong(4, OBJ2);
            int result = statement.executeUpdateDelete();
            statement.close();

            if (result > 0) {
                ContentValues contentValues = new ContentValues();
                // queue the deletion in scn_upload
                contentValues.put("type", "upload_delete");
                contentValues.put("is_main_table", 1);
                contentValues.put("table_name", TABLE_NAME);
                // Key pairs are listed as WKT_ID_WIZYTA, WKT_ID_OBIEKT1, WKT_ENUM_TYP,
                // WKT_ID_OBIEKT2, the same order the product deletes use, not the column order of
                // the full upload text.
                String fieldsScnUpload = WKT_ID_WIZYTA_COLUMN +
                        defaultScnSeparator + visitId + "|" + WKT_ID_OBIEKT1_COLUMN +
                        defaultScnSeparator + OBJ1 + "|" + WKT_ENUM_TYP_COLUMN +
                        defaultScnSeparator + TYPE + "|" + WKT_ID_OBIEKT2_COLUMN +
                        defaultScnSeparator + OBJ2;

                contentValues.put("fields", fieldsScnUpload);
                sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValues);
            }
            return result;
        }

        /**
         * Chooses insert or update by first loading the row for this.visitId: no row means
         * persist, a found row means update. The returned long is the new row id from insert or
         * the changed-row count from update.
         */
        public long persistOrUpdate(SfaDatabase sfaDatabase) {
            VisperaSharkBlueOdrEngines load = load(sfaDatabase, this.visitId);
            if (load == null) {
                return persist(sfaDatabase);
            } else {
                return update(sfaDatabase);
            }
        }

        /**
         * Looks up the row by all four key values; only visitId, odrEnginesCsv and WKT_CZAS_AKTUAL
         * are read, and persistOrUpdate uses the result only as a found or not-found test.
         */
        private VisperaSharkBlueOdrEngines load(SfaDatabase sfaDatabase, Long visitId) {
            final String query = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ? AND %s = ? AND %s = ?",
                    TABLE_NAME, WKT_ID_WIZYTA_COLUMN, WKT_ENUM_TYP_COLUMN, WKT_ID_OBIEKT1_COLUMN, WKT_ID_OBIEKT2_COLUMN);
            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(visitId), String.valueOf(TYPE), String.valueOf(OBJ1), String.valueOf(OBJ2)});
            VisperaSharkBlueOdrEngines result = null;
            if (cursor.moveToFirst()) {
                result = VisperaSharkBlueOdrEngines.builder()
                        .visitId(cursor.getLong(WKT_ID_WIZYTA_COLUMN_INDEX))
                        .odrEnginesCsv(cursor.getString(WKT_TEKST1_COLUMN_INDEX))
                        .time(cursor.getString(WKT_CZAS_AKTUAL_COLUMN_INDEX))
                        .build();
            }
            cursor.close();
            return result;
        }

        /**
         * Inserts the row with the current time; on a thrown exception returns -1 without
         * queueing, otherwise queues an upload_insert and returns the insert id.
         */
        private long persist(SfaDatabase sfaDatabase) {
            Timber.tag(TAG).i("Persisting new type %s for visitId=%s", TYPE, this.visitId);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // time is refreshed on the object so toScnUploadString sends the same stamp that was
            // stored.
            this.time = sdf.format(Calendar.getInstance().getTime());

            ContentValues contentValues = new ContentValues();
            contentValues.put(WKT_ID_WIZYTA_COLUMN, visitId);
            contentValues.put(WKT_ENUM_TYP_COLUMN, TYPE);
            contentValues.put(WKT_ID_OBIEKT1_COLUMN, OBJ1);
            contentValues.put(WKT_ID_OBIEKT2_COLUMN, OBJ2);
            contentValues.put(WKT_TEKST1_COLUMN, odrEnginesCsv);
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, time);
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_TIMESTAMP_COLUMN, time);

            long result = -1L;
            try {
                result = sfaDatabase.getWritableDatabase().insert(TABLE_NAME, null, contentValues);
            } catch (Exception e) {
                w("%s", e.getMessage());
                return -1L;
            }

            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_insert");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", TABLE_NAME);

            contentValuesUploadSCN.put("fields", toScnUploadString());
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);

            return result;
        }

        /**
         * Overwrites the text, time and flag columns of the existing row and queues an
         * upload_update with the full column list; returns the number of rows changed.
         */
        private long update(SfaDatabase sfaDatabase) {
            Timber.tag(TAG).i("Updating type %s for visitId=%s", TYPE, this.visitId);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.time = sdf.format(Calendar.getInstance().getTime());

            ContentValues contentValues = new ContentValues();
            contentValues.put(WKT_TEKST1_COLUMN, odrEnginesCsv);
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, time);
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_TIMESTAMP_COLUMN, time);

            // Changes only the row with the four key values; persistOrUpdate calls this only after
            // load has found that row, so the count is normally 1.
            long result = sfaDatabase.getWritableDatabase().update(TABLE_NAME, contentValues,
                    WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = ? AND " + WKT_ID_OBIEKT1_COLUMN + " = ? AND " + WKT_ID_OBIEKT2_COLUMN + " = ?",
                    new String[]{String.valueOf(visitId), String.valueOf(TYPE), String.valueOf(OBJ1), String.valueOf(OBJ2)});

            ContentValues contentValuesUploadSCN = new ContentValues();
            contentValuesUploadSCN.put("type", "upload_update");
            contentValuesUploadSCN.put("is_main_table", 1);
            contentValuesUploadSCN.put("table_name", TABLE_NAME);
            contentValuesUploadSCN.put("fields", toScnUploadString());
            sfaDatabase.getWritableDatabase().insert("scn_upload", null, contentValuesUploadSCN);

            return result;
        }

        /**
         * Only the key values, odrEnginesCsv and the time fields carry data; all other columns are
         * sent as the word null.
         */
        private String toScnUploadString() {
            String defaultScnSeparator = SFARuntime.getInstance().getSfaDb().getDefaultScnSeparator();
            StringBuilder scnUpload = new StringBuilder();
            scnUpload.append(WKT_ID_WIZYTA_COLUMN).append(defaultScnSeparator).append(visitId).append("|");
            scnUpload.append(WKT_ENUM_TYP_COLUMN).append(defaultScnSeparator).append(TYPE).append("|");
            scnUpload.append(WKT_ID_OBIEKT1_COLUMN).append(defaultScnSeparator).append(OBJ1).append("|");
            scnUpload.append(WKT_ID_OBIEKT2_COLUMN).append(defaultScnSeparator).append(OBJ2).append("|");
            scnUpload.append(WKT_NUM1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM5_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM6_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM7_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_NUM8_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_DEC1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_DEC2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_DEC3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_DEC4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS1_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_TEKST1_COLUMN).append(defaultScnSeparator).append(odrEnginesCsv).append("|");
            scnUpload.append(WKT_TEKST2_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_TEKST3_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_TEKST4_COLUMN).append(defaultScnSeparator).append("null").append("|");
            scnUpload.append(WKT_CZAS_AKTUAL_COLUMN).append(defaultScnSeparator).append(time).append("|");
            scnUpload.append(WKT_SORT_COLUMN).append(defaultScnSeparator).append("1").append("|");
            scnUpload.append(WKT_AKTYW_COLUMN).append(defaultScnSeparator).append("1").append("|");
            scnUpload.append(WKT_TIMESTAMP_COLUMN).append(defaultScnSeparator).append(time);
            return scnUpload.toString();
        }
    }

    /**
     * Tracks one background processing status row per visit, type 201 with both object columns 0,
     * holding isProcessed in WKT_NUM1, isDeleted in WKT_NUM2 and isDownloaded in WKT_NUM3 plus
     * start and end times. Every public operation is static: it loads the row with getForVisit,
     * changes fields and writes the whole row back. None of its writes add an scn_upload entry.
     */
    @Builder
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    @Getter
    public static class VisperaSharkBlueBackgroundProcessingResult {
        public static final String TAG = VisperaSharkBlueBackgroundProcessingResult.class.getSimpleName();

        /**
         * Static key values; getForVisit writes the two zeros into its SQL text instead of using
         * obj1 and obj2.
         */
        private static final Long type = 201L;
        private static final Long obj1 = 0L;
        private static final Long obj2 = obj1;

        private Long visitId;
        private String timeStart;
        private String timeEnd;
        /**
         * Boxed flags; persist and update unbox them, so each must be set before a write or a
         * NullPointerException follows. createForVisit and getForVisit set all three.
         */
        private Boolean isDownloaded;
        private Boolean isProcessed;
        private Boolean isDeleted;

        /**
         * Private no-args constructor used by createForVisit; outside code obtains instances from
         * the static methods, including the builder.
         */
        private VisperaSharkBlueBackgroundProcessingResult() {}

        /**
         * Returns the visit's row after making sure it exists and is marked unprocessed. If a row
         * exists, markAsNewForVisit clears isProcessed and the row is read again, keeping its
         * start time and other flags; otherwise a new row with the current start time and all
         * three flags false is inserted and that object is returned.
         */
        public static VisperaSharkBlueBackgroundProcessingResult createForVisit(SfaDatabase sfaDatabase, Long visitId) {
            VisperaSharkBlueBackgroundProcessingResult processingResult = getForVisit(sfaDatabase, visitId);
            if(processingResult != null) {
                markAsNewForVisit(sfaDatabase, visitId);
                return getForVisit(sfaDatabase, visitId);
            }
            VisperaSharkBlueBackgroundProcessingResult result = new VisperaSharkBlueBackgroundProcessingResult();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            result.visitId = visitId;
            result.timeStart = sdf.format(Calendar.getInstance().getTime());
            result.isDownloaded = false;
            result.isProcessed = false;
            result.isDeleted = false;
            result.persist(sfaDatabase);
            return result;
        }

        /**
         * Reads the visit's type-201 row, or returns null when none exists. Any flag value other
         * than 1 reads as false, and an end time stored as empty text comes back as empty text
         * rather than null.
         */
        public static VisperaSharkBlueBackgroundProcessingResult getForVisit(SfaDatabase sfaDatabase, Long visitId) {
            final String query = String.format("SELECT * FROM %s WHERE %s = ? AND %s = ? AND %s = 0 AND %s = 0",
                    TABLE_NAME, WKT_ID_WIZYTA_COLUMN, WKT_ENUM_TYP_COLUMN, WKT_ID_OBIEKT1_COLUMN, WKT_ID_OBIEKT2_COLUMN);
            Cursor cursor = sfaDatabase.getReadableDatabase().rawQuery(query, new String[]{String.valueOf(visitId), String.valueOf(type)});
            VisperaSharkBlueBackgroundProcessingResult result = null;
            if (cursor.moveToFirst()) {
                // Column to flag mapping: WKT_NUM1 is isProcessed, WKT_NUM2 isDeleted, WKT_NUM3
                // isDownloaded; persist and update must keep the same mapping.
                result = VisperaSharkBlueBackgroundProcessingResult.builder()
                        .visitId(cursor.getLong(WKT_ID_WIZYTA_COLUMN_INDEX))
                        .isDownloaded(cursor.getInt(WKT_NUM3_COLUMN_INDEX) == 1 ? true : false)
                        .isProcessed(cursor.getInt(WKT_NUM1_COLUMN_INDEX) == 1 ? true : false)
                        .isDeleted(cursor.getInt(WKT_NUM2_COLUMN_INDEX) == 1 ? true : false)
                        .timeStart(cursor.getString(WKT_CZAS1_COLUMN_INDEX))
                        .timeEnd(cursor.getString(WKT_CZAS2_COLUMN_INDEX))
                        .build();
            }
            cursor.close();
            return result;
        }

        /**
         * Stamps the end time and clears isDownloaded and isDeleted while leaving isProcessed as
         * stored; returns the changed object, or null without writing when the visit has no row.
         */
        public static VisperaSharkBlueBackgroundProcessingResult setAsInterrupted(SfaDatabase sfaDatabase, Long visitId) {
            VisperaSharkBlueBackgroundProcessingResult processingResult = getForVisit(sfaDatabase, visitId);
            if(processingResult != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                processingResult.timeEnd = sdf.format(Calendar.getInstance().getTime());
                processingResult.isDownloaded = false;
                processingResult.isDeleted = false;
                processingResult.update(sfaDatabase);
                return processingResult;
            }
            return null;
        }

        /**
         * Sets isDownloaded and stamps the end time; returns null without writing when no row
         * exists.
         */
        public static VisperaSharkBlueBackgroundProcessingResult markAsDownloadedForVisit(SfaDatabase sfaDatabase, Long visitId) {
            VisperaSharkBlueBackgroundProcessingResult processingResult = getForVisit(sfaDatabase, visitId);
            if(processingResult != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                processingResult.isDownloaded = true;
                processingResult.timeEnd = sdf.format(Calendar.getInstance().getTime());
                processingResult.update(sfaDatabase);
                return processingResult;
            }
            return null;
        }

        /**
         * Sets isProcessed only; times and the other flags are written back unchanged. Returns
         * null when there is no row.
         */
        public static VisperaSharkBlueBackgroundProcessingResult markAsProcessedForVisit(SfaDatabase sfaDatabase, Long visitId) {
            VisperaSharkBlueBackgroundProcessingResult processingResult = getForVisit(sfaDatabase, visitId);
            if(processingResult != null) {
                processingResult.isProcessed = true;
                processingResult.update(sfaDatabase);
                return processingResult;
            }
            return null;
        }

        /**
         * Clears isProcessed; createForVisit relies on this to reset an existing row. Returns null
         * when there is no row.
         */
        public static VisperaSharkBlueBackgroundProcessingResult markAsNewForVisit(SfaDatabase sfaDatabase, Long visitId) {
            VisperaSharkBlueBackgroundProcessingResult processingResult = getForVisit(sfaDatabase, visitId);
            if(processingResult != null) {
                processingResult.isProcessed = false;
                processingResult.update(sfaDatabase);
                return processingResult;
            }
            return null;
        }

        /**
         * Marks the row with isDeleted = true and keeps it in the table, so getForVisit still
         * finds it afterwards. Returns null when there is no row.
         */
        public static VisperaSharkBlueBackgroundProcessingResult deleteForVisit(SfaDatabase sfaDatabase, Long visitId) {
            VisperaSharkBlueBackgroundProcessingResult processingResult = getForVisit(sfaDatabase, visitId);
            if(processingResult != null) {
                processingResult.isDeleted = true;
                processingResult.update(sfaDatabase);
                return processingResult;
            }
            return null;
        }

        /**
         * Inserts the row with the flags as 1 or 0 and stamps WKT_CZAS_AKTUAL and WKT_TIMESTAMP
         * with the current time. An exception is logged and leaves the result at -1, and
         * createForVisit does not look at the result either way.
         */
        private long persist(SfaDatabase sfaDatabase) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentDate = sdf.format(Calendar.getInstance().getTime());

            ContentValues contentValues = new ContentValues();
            contentValues.put(WKT_ID_WIZYTA_COLUMN, this.visitId);
            contentValues.put(WKT_ENUM_TYP_COLUMN, type);
            contentValues.put(WKT_ID_OBIEKT1_COLUMN, obj1);
            contentValues.put(WKT_ID_OBIEKT2_COLUMN, obj2);
            contentValues.put(WKT_NUM1_COLUMN, (this.isProcessed ? 1 : 0));
            contentValues.put(WKT_NUM2_COLUMN, (this.isDeleted ? 1 : 0));
            contentValues.put(WKT_NUM3_COLUMN, (this.isDownloaded ? 1 : 0));
            contentValues.put(WKT_CZAS1_COLUMN, this.timeStart);
            // A missing end time is stored as empty text, so getForVisit returns empty text for a
            // row that was never finished.
            contentValues.put(WKT_CZAS2_COLUMN, this.timeEnd != null ? this.timeEnd : "");
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, currentDate);
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_TIMESTAMP_COLUMN, currentDate);
            long result = -1L;

            try {
                result = sfaDatabase.getWritableDatabase().insert(VisitContainerTable.TABLE_NAME, null, contentValues);
            } catch (Exception e) {
                w("%s", e.getMessage());
            }

            return result;
        }

        /**
         * Rewrites all columns of the row matched by its four key values, refreshing
         * WKT_CZAS_AKTUAL and WKT_TIMESTAMP to now, and returns the number of rows changed.
         */
        private long update(SfaDatabase sfaDatabase) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentDate = sdf.format(Calendar.getInstance().getTime());

            ContentValues contentValues = new ContentValues();
            contentValues.put(WKT_ID_WIZYTA_COLUMN, this.visitId);
            contentValues.put(WKT_ENUM_TYP_COLUMN, type);
            contentValues.put(WKT_ID_OBIEKT1_COLUMN, obj1);
            contentValues.put(WKT_ID_OBIEKT2_COLUMN, obj2);
            contentValues.put(WKT_NUM1_COLUMN, (this.isProcessed ? 1 : 0));
            contentValues.put(WKT_NUM2_COLUMN, (this.isDeleted ? 1 : 0));
            contentValues.put(WKT_NUM3_COLUMN, (this.isDownloaded ? 1 : 0));
            contentValues.put(WKT_CZAS1_COLUMN, this.timeStart);
            contentValues.put(WKT_CZAS2_COLUMN, this.timeEnd != null ? this.timeEnd : "");
            contentValues.put(WKT_CZAS_AKTUAL_COLUMN, currentDate);
            contentValues.put(WKT_SORT_COLUMN, 1L);
            contentValues.put(WKT_AKTYW_COLUMN, 1L);
            contentValues.put(WKT_TIMESTAMP_COLUMN, currentDate);
            // The key values in the condition equal the ones written in the content, so the update
            // never moves the row to another key.
            return sfaDatabase.getWritableDatabase().update(TABLE_NAME, contentValues,
                    WKT_ID_WIZYTA_COLUMN + " = ? AND " + WKT_ENUM_TYP_COLUMN + " = ? AND " + WKT_ID_OBIEKT1_COLUMN + " = ? AND " + WKT_ID_OBIEKT2_COLUMN + " = ?",
                    new String[]{String.valueOf(visitId), String.valueOf(type), String.valueOf(obj1), String.valueOf(obj2)});

        }
    }
}
