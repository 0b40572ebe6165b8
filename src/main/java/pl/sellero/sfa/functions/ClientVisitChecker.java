/*
 * Decides whether a client's visit marker is shown on the customer list. getKrdDataList loads
 * active KONTENER_DANYCH rows of type 102 whose KRD_CZAS1..KRD_CZAS2 window covers today and whose
 * KRD_NUM4 equals the logged-in rep's REP_SLO_RODZAJ. isMarkerVisible takes such a list, picks the
 * entry for the client's KLI_SLO_TYP and checks whether the client's last saved visit date lies
 * inside that entry's window. Every lookup is a read-only raw query on the SFA database, and a
 * missing row falls back to -1.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.KrdData;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ClientVisitChecker {

    private static final String TAG = "ClientVisitChecker";
    /**
     * Sentinels returned by the lookups below when the queried row does not exist.
     */
    public static final Long NULL_LONG_VALUE = -1L;
    public static final int NULL_INT_VALUE = -1;

    /**
     * Returns false when the list is empty or the registry flag is off. It then takes the first
     * entry whose channel equals the client's KLI_SLO_TYP and tests the last saved time against
     * both bounds inclusively. Example: window 1000..5000 ms and last saved 3000 gives true, and
     * 5000 also gives true.
     */
    public static boolean isMarkerVisible(List<KrdData> krdDataList, String clientId) {
        if (notCheckMarkerVisible(krdDataList)) {
            return false;
        }

        // A client missing from KLIENT yields -1, so it matches only an entry whose channel is
        // also -1.
        KrdData krdData = krdDataList.stream()
                .filter(data -> data.getDistributionChannelSloId() == getDistributionChannelSloId(clientId))
                .findFirst().orElse(null);

        if (krdData == null) {
            return false;
        }

        // With no KLI_DATA row this is -1, which fails the test for any window starting after -1.
        long lastSavedTime = getLastSavedTime(clientId);
        return krdData.getKrdTimeStart() <= lastSavedTime && lastSavedTime <= krdData.getKrdTimeEnd();
    }

    /**
     * Each returned row becomes KrdData(KRD_NUM3, start millis, end millis). The window test runs
     * in SQLite through strftime('%s', ...), so the stored KRD_CZAS values must be in a format
     * SQLite can parse.
     */
    public static List<KrdData> getKrdDataList() {
        List<KrdData> krdDataList = new ArrayList<>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String query = "SELECT KRD_ID, KRD_NUM3, KRD_CZAS1, KRD_CZAS2 FROM KONTENER_DANYCH " +
                "WHERE KRD_ENUM_TYP = '102' AND KRD_AKTYW = '1' " +
                "AND strftime('%s', ?) BETWEEN strftime('%s', KRD_CZAS1) AND strftime('%s', KRD_CZAS2) " +
                "AND KRD_NUM4 = ?";


        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyy-MM-dd");
        String [] params = {dateTimeFormat.format(new Date()), String.valueOf(getEmployeePositionSloId())};

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, params);
        while (cursor.moveToNext()) {
            try {
                int krdNum3 = cursor.getInt(cursor.getColumnIndex("KRD_NUM3"));
                // Parsed in the device's default time zone into epoch milliseconds. A row whose
                // time text does not match the pattern is logged and left out of the list.
                long krdCzas1 = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("KRD_CZAS1"))).getTime();
                long krdCzas2 = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("KRD_CZAS2"))).getTime();
                krdDataList.add(new KrdData(krdNum3, krdCzas1, krdCzas2));
            } catch (ParseException e) {
               Bpower2Logs.Companion.e(TAG, e.getMessage());
            }
        }
        cursor.close();
        return krdDataList;
    }

    /**
     * The rep id comes from the persisted "rep_id" setting. The method returns -1 when no REP row
     * matches it.
     */
    public static int getEmployeePositionSloId() {
        String query = "SELECT REP_SLO_RODZAJ FROM REP WHERE REP_ID = ?";
        String [] params = {SFARuntime.getInstance().getSfaPersistence().getString("rep_id","")};
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, params);
        int employeePositionSlo = NULL_INT_VALUE;
        if (cursor.moveToFirst()) {
            employeePositionSlo = cursor.getInt(cursor.getColumnIndex("REP_SLO_RODZAJ"));
        }
        cursor.close();
        return employeePositionSlo;
    }

    /**
     * The KLD_NR to read is taken from a registry setting. The stored date is parsed as local
     * midnight, so a visit on 2-digit day D covers D 00:00. The method returns -1 when there is no
     * row or the date does not parse.
     */
    private static long getLastSavedTime(String clientId) {
        long lastSavedTime = NULL_LONG_VALUE;
        String query = "SELECT KLD_DATA FROM KLI_DATA WHERE KLD_ID_KLIENT = ? AND KLD_NR = ?";
        String lastVisitDateKldNo = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_update_last_visit_date_field_no", "");
        String[] params = {clientId, lastVisitDateKldNo};
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, params);
        if (cursor.moveToFirst()) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                lastSavedTime = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("KLD_DATA"))).getTime();
            } catch (ParseException e) {
                Bpower2Logs.Companion.e(TAG, e.getMessage());
            }
        }
        cursor.close();
        return lastSavedTime;
    }

    private static int getDistributionChannelSloId(String clientId) {
        String query = "SELECT KLI_SLO_TYP FROM KLIENT WHERE KLI_ID = ?";
        int distributionChannelSlo = NULL_INT_VALUE;
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{clientId});
        if (cursor.moveToFirst()) {
            distributionChannelSlo = cursor.getInt(cursor.getColumnIndex("KLI_SLO_TYP"));
        }
        cursor.close();
        return distributionChannelSlo;
    }

    /**
     * True means the check is skipped entirely. The registry flag defaults to 0, which means off.
     */
    private static boolean notCheckMarkerVisible(List<KrdData> krdDataList) {
        return krdDataList.isEmpty() ||
                !SysRegistryUtils.getInstance().getBooleanRegistryValue("customers_list_show_visit_current_cycle_tag", 0);
    }
}
