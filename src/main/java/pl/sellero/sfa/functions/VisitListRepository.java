/*
 * Loads the visit list for one representative and date from the local SQLite database and counts
 * how many clients there are and how many of them count as visited. loadVisits runs one route
 * query with a user-chosen sort. For each returned client it runs a second query over that
 * client's visits to set a visited flag, and it fills a ten-slot String array per client.
 * Depending on locationVisitedAtTop, visited clients either keep their query position or move to
 * the end of the list.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;

public class VisitListRepository {
    /**
     * visits holds one row per client. count is the number of all rows, and visitsCount is the
     * number of rows marked visited.
     */
    public static class Result {
        public final Vector<String[]> visits;
        public final int count;
        public final int visitsCount;

        public Result(Vector<String[]> visits, int count, int visitsCount) {
            this.visits = visits;
            this.count = count;
            this.visitsCount = visitsCount;
        }
    }

    /**
     * dateForVisits is bound against both TRN_DATA and WIZ_DZIEN, so it must match the format
     * stored in those columns.
     */
    public Result loadVisits(String dateForVisits, boolean locationVisitedAtTop) {
        Vector allVisits = new Vector();
        Vector vLastVisits = new Vector();
        String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
        // Sort setting values 0 to 4 each pick one ORDER BY column; any other value adds no ORDER
        // BY clause.
        int sortId = SFARuntime.getInstance().getSfaPersistence().getInt("visits_list_order", 0);
        String order = "";
        switch (sortId) {
            case 0:
                order = " order by t.TRA_NUM2 ";
                break;
            case 1:
                order = " order by t.TRA_NUM3 ";
                break;
            case 2:
                order = " order by k.KLI_NAZWA ";
                break;
            case 3:
                order = " order by k.KLI_MIEJSCOWOSC ";
                break;
            case 4:
                order = " order by k.KLI_ULICA ";
                break;
            default:
                order = "";
                break;
        }
        // The registry value becomes the IN list for KLI_IS_DELETED. The default "0" keeps only
        // clients whose KLI_IS_DELETED is 0.
        String clientsIsDeleted = SysRegistryUtils.getInstance().getStringRegistryValue("customers_list_show_status_enums", "0");
        // Grouping by KLI_ID collapses duplicate join rows to one row per client. The ZLECENIE_SP
        // join matches only rows with ZSP_FLAGA1 of 3 or 4 issued on today's date, regardless of
        // dateForVisits; its ZSP_ID feeds t[8].
        String query = "select t.TRA_NUM2, t.TRA_NUM3, k.KLI_NAZWA, k.KLI_MIEJSCOWOSC, k.KLI_ULICA, k.KLI_NRDOMU, t.TRA_ID_KLIENT, s.slo_nazwa, sl.slo_nazwa, KLI_IS_DELETED, ZSP_ID, k.KLI_ID from TRASA_NAZWA TN left join TRASA t on TN.TRN_ID = T.TRA_ID_TRASA left join KLIENT k on k.KLI_ID = t.TRA_ID_KLIENT left join SLOWNIK s on s.SLO_ID=t.TRA_SORT left join SLOWNIK sl on sl.SLO_ID=k.KLI_SLO_TYP left join wizyta w on w.wiz_id_rep=TN.TRN_ID_REP and w.WIZ_ID_KLIENT=t.TRA_ID_KLIENT and tn.TRN_DATA=w.WIZ_DZIEN left join ZLECENIE_SP on t.TRA_ID_KLIENT = ZSP_ID_KLIENT and ZSP_ID_REP = TRN_ID_REP and date(ZSP_DATA_WYSTAW) = '" + new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()) + "' and ZSP_FLAGA1 in (3,4) where TN.TRN_ID_REP = ? and TRN_DATA = ? and TRN_AKTYW = 1 and k.KLI_IS_DELETED IN(" + clientsIsDeleted + ") group by k.KLI_ID " + order;
        int count = 0;
        int visitsCount = 0;
        Cursor wyniki = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{repId, dateForVisits});
        // Runs once per client with the client id and date bound, while repId is written into the
        // text. Columns 2 to 5 count the linked PRODINFO_FORM, PRODINFO_MERCH, zlecenie_sp and
        // DOKUMENT_MAG rows.
        String visitCountsQuery = "select w.wiz_id, w.wiz_dzien, (select count(*) from PRODINFO_FORM where PIF_ID_REF = w.wiz_id) as if_form, (select count(*) from PRODINFO_MERCH where PIM_ID_WIZYTA = w.wiz_id) as if_merch, (select count(*) from zlecenie_sp where w.wiz_id_rep = zsp_id_rep and w.wiz_id_klient = zsp_id_klient and w.wiz_dzien = date(zsp_data_wystaw)) as if_sales, (select count(*) from DOKUMENT_MAG where w.wiz_id_rep = dmg_id_rep and w.wiz_id_klient = dmg_id_klient and w.wiz_dzien = date(dmg_data_wystaw)) as if_docs from wizyta w where wiz_id_rep=" + repId + " and WIZ_ID_KLIENT=? and WIZ_DZIEN = ?";
        while (wyniki.moveToNext()) {
            // Slots: 0 route numbers and name, 1 KLI_MIEJSCOWOSC, 2 street and house number, 3
            // client id, 4 and 5 the two SLOWNIK names, 6 visited flag, 7 text and background
            // colour, 8 order flag, 9 plain KLI_NAZWA.
            String[] t = new String[10];
            count++;
            int startRoute = 0;
            try {
                // If the read fails, the route number stays 0.
                startRoute = wyniki.getInt(0);
            } catch (Exception e) {
            }
            int nrRoute = 0;
            try {
                nrRoute = wyniki.getInt(1);
            } catch (Exception e2) {
            }
            // Example: TRA_NUM2 of 3, TRA_NUM3 of 7 and name "N" give "3 / 7, N".
            t[0] = startRoute + " / " + nrRoute + ", " + wyniki.getString(2);
            t[1] = wyniki.getString(3);
            t[2] = wyniki.getString(4) + " " + wyniki.getString(5);
            t[3] = wyniki.getString(6);
            t[4] = wyniki.getString(7);
            t[5] = wyniki.getString(8);
            t[9] = wyniki.getString(2);
            Cursor visitCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(visitCountsQuery, new String[]{t[3], dateForVisits});
            boolean wystepuje = false;
            // The client counts as visited as soon as any visit row for that date has a non-zero
            // count, and the remaining rows are not read.
            while (true) {
                if (!visitCursor.moveToNext()) {
                    break;
                } else if (visitCursor.getInt(4) > 0 || visitCursor.getInt(2) > 0 || visitCursor.getInt(3) > 0 || visitCursor.getInt(5) > 0) {
                    wystepuje = true;
                    break;
                }
            }
            visitCursor.close();
            if (wystepuje) {
                t[6] = "1";
                visitsCount++;
                // When locationVisitedAtTop is false, visited rows are held back and appended
                // after all unvisited rows, keeping their relative order.
                if (locationVisitedAtTop) {
                    allVisits.add(t);
                } else {
                    vLastVisits.add(t);
                }
            } else {
                t[6] = "0";
                allVisits.add(t);
            }
            // t[7] and t[8] are filled after the array was added to a list, which works because
            // the list holds the same array object. "000000" is used when no text colour is
            // registered for the client's KLI_IS_DELETED value.
            t[7] = SysRegistryUtils.getInstance().getStringRegistryValue("customers_list_item_color_text_status_" + wyniki.getString(9), "000000") + "," + CustomerBackgroundColorPreparer.getBackgroundColor(wyniki.getString(wyniki.getColumnIndex("KLI_ID")));
            t[8] = "0";
            // t[8] is "1" only when the order join above found a matching row.
            if (!wyniki.isNull(10)) {
                t[8] = "1";
            }
        }
        // Appending here places the held-back visited rows last.
        for (int i2 = 0; i2 < vLastVisits.size(); i2++) {
            allVisits.add((String[]) vLastVisits.get(i2));
        }
        wyniki.close();
        // count includes every client row, visited or not, while visitsCount counts only those
        // flagged "1".
        return new Result(allVisits, count, visitsCount);
    }
}
