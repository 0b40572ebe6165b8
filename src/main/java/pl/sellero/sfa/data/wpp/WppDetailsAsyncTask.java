/*
 * Reads WPP item rows from the local database on a background thread and passes them as
 * MultilineRowItem rows to an OnFinishListener on the UI thread. doInBackground picks one of two
 * base queries and appends a date filter chosen by the flags set through the Lombok builder. It
 * keeps only rows allowed for the client and rep, and merges consecutive rows with the same item
 * id into one list row. With grouping on, a label row is inserted wherever the promo text changes.
 * After the cursor is read, a second pass sets each item's type from the highest status seen for
 * it.
 */
package pl.sellero.sfa.data.wpp;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.data.GroupMembershipUtils;

@Builder
public class WppDetailsAsyncTask extends AsyncTask<String, Void, List<MultilineRowItem>> {

    private static final String EMPTY_VALUE = "";
    /**
     * Ungrouped base query. Its inner joins keep only TOWAR3 rows linked to a definition and a
     * stage. It has no WHERE, so the appended filter has to open one.
     */
    public static final String skuQuery =
        "select WPD_ENUM_KLI, WPD_ID_ZB_KLI, WPD_ENUM_REP, WPD_ID_ZB_REP, " +
            "TO3_NAZWA, TO3_OPIS, TO3_ID, WPD_DATA_DO, WPD_ENUM_STATUS " +
            "from TOWAR3 " +
            "join WPP_PRZEDMIOT on TO3_ID = WPZ_ID_OBIEKT " +
            "join WPP_DEF on WPD_ID = WPZ_ID_DEF " +
            "join WPP_ETAP on WPT_ID_DEF = WPD_ID ";
    /**
     * Grouped base query. The left joins attach TOWAR3 when WPZ_ENUM_OBIEKT is 1 and GRUPA_T3 when
     * it is 2, and coalesce exposes whichever matched as nazwa, opis and itemId. The query already
     * ends in a WHERE clause, so appended filters start with and.
     */
    public static final String skuQueryGrouped =
        "select WPD_ENUM_KLI, WPD_ID_ZB_KLI, WPD_ENUM_REP, WPD_ID_ZB_REP, " +
            "coalesce(TO3_NAZWA, GT3_NAZWA) as nazwa, " +
            "coalesce(TO3_OPIS, GT3_OPIS) as opis, " +
            "coalesce(TO3_ID, GT3_ID) as itemId, " +
            "WPD_DATA_DO, WPD_ENUM_STATUS, " +
            "coalesce(WEP_TEKST1, '') as promo, WPZ_ENUM_OBIEKT as obiekt_typ " +
            "from WPP_PRZEDMIOT " +
            "join WPP_DEF on WPD_ID = WPZ_ID_DEF " +
            "join WPP_ETAP on WPT_ID_DEF = WPD_ID " +
            "left outer join TOWAR3 on WPZ_ENUM_OBIEKT = 1 and TO3_ID = WPZ_ID_OBIEKT " +
            "left outer join GRUPA_T3 on WPZ_ENUM_OBIEKT = 2 and GT3_ID = WPZ_ID_OBIEKT " +
            "left outer join WPP_ETAP_POLE on WEP_ID_ETAP = WPT_ID and WEP_NR = 38700264 " +
            "where WPD_AKTYW = 1 and WPT_SLO_TYP = 11014 ";
    /**
     * These flags and bounds are set through the builder. The day bounds are bound into SQL as
     * text, and filterDayStartWithAddedOneDay is read only by the isNewWpp filter.
     */
    private boolean grouping;
    private boolean showAll;
    private String clientId;
    private String filterDayStart;
    private String filterDayEnd;
    private String filterDayStartWithAddedOneDay;
    private boolean filterByStock;
    private boolean isNewWpp;
    private OnFinishListener<List<MultilineRowItem>> onFinishListener;

    @Override
    protected List<MultilineRowItem> doInBackground(String... params) {

        List<MultilineRowItem> items = new ArrayList<>();
        // Today is formatted as yyyy-MM-dd text, and every date check below is a plain string
        // comparison against it.
        String todaysDateString = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // row always refers to the most recently added item, so that following rows with the same
        // id can update it.
        MultilineRowItem row = new MultilineRowItem();
        // highest WPD_ENUM_STATUS seen per item id
        Map<Integer, Integer> status = new HashMap<>();

        // When either bound is missing, both are overwritten with today, so every filter below
        // reduces to a single day.
        boolean filterDayNotEmpty = false;
        if (isFilterDayNotEmpty()) {
            filterDayNotEmpty = true;
        } else {
            filterDayStart = todaysDateString;
            filterDayEnd = filterDayStart;
        }

        // Without grouping, the filter has to open the WHERE clause itself and limit rows to
        // object type 1. The grouped query already has its WHERE, so nothing is prefixed.
        String sloTypeString = grouping ? EMPTY_VALUE : "where WPZ_ENUM_OBIEKT = 1 and WPD_AKTYW = 1 and WPT_SLO_TYP = 11014 ";
        String sqlWhere;
        String[] sqlParameters;

        // The stock filter tests stage dates (WPT_DATA_*), or only the stage view start when
        // showAll is set. Otherwise definition dates (WPD_DATA_*) are tested, except in the
        // isNewWpp case. Each overlap test binds the end bound first and then the start, so a
        // period matches if it begins by filterDayEnd and ends on or after filterDayStart.
        if (filterByStock) {
            if (!showAll) {
                sqlWhere = sloTypeString + "and WPT_DATA_OD <= ? and WPT_DATA_DO >= ? ";
                sqlParameters = new String[]{filterDayEnd, filterDayStart};
            } else {
                sqlWhere = sloTypeString + "and WPT_WIDOK_OD <= ? ";
                sqlParameters = new String[]{filterDayEnd};
            }
        } else {
            if (showAll) {
                sqlWhere = sloTypeString + "and WPD_DATA_OD <= ? ";
                sqlParameters = new String[]{filterDayEnd};
            } else {
                if (isNewWpp) {
                    // Matches stages running on filterDayStart itself, or stages that begin
                    // anywhere from filterDayStartWithAddedOneDay through filterDayEnd.
                    sqlWhere = sloTypeString + "and ((WPT_DATA_OD <= ? and WPT_DATA_DO  >= ?) or (WPT_DATA_OD between ? and ?))";
                    sqlParameters = new String[]{filterDayStart, filterDayStart, filterDayStartWithAddedOneDay, filterDayEnd};
                } else {
                    sqlWhere = sloTypeString + "and WPD_DATA_OD <= ? and WPD_DATA_DO >= ? ";
                    sqlParameters = new String[]{filterDayEnd, filterDayStart};
                }
            }
        }

        // The prevId check below merges only consecutive rows of one item, so this ordering is
        // what brings an item's rows together. In grouped mode, sorting by promo first keeps each
        // promo's items in one run under their label.
        String sql = grouping ?
            skuQueryGrouped + sqlWhere + "order by promo, nazwa, opis " :
            skuQuery + sqlWhere + "order by TO3_NAZWA, TO3_OPIS ";
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, sqlParameters);

        // prevId starts at 0 and prevItem starts empty, so the first accepted row with a nonzero
        // id starts a new item. It also gets a label when its promo text is non-empty.
        int prevId = 0;
        String prevItem = EMPTY_VALUE;
        String date;

        while (c.moveToNext()) {
            // Rows that fail the customer or rep group check are skipped entirely and add nothing
            // to status.
            if (GroupMembershipUtils.checkAllowedCustomers(clientId,
                c.getInt(c.getColumnIndex("WPD_ENUM_KLI")),
                c.getString(c.getColumnIndex("WPD_ID_ZB_KLI")))
                && GroupMembershipUtils.checkAllowedRep(c.getInt(c.getColumnIndex("WPD_ENUM_REP")),
                c.getString(c.getColumnIndex("WPD_ID_ZB_REP")))) {
                int id = c.getInt(c.getColumnIndex(grouping ? "itemId" : "TO3_ID"));
                // Keeps the highest status per id across all of its rows. For example, statuses 2,
                // then 5, then 3 leave 5.
                if (status.containsKey(id)) {
                    status.put(id,
                        status.get(id) < c.getInt(c.getColumnIndex("WPD_ENUM_STATUS")) ?
                            c.getInt(c.getColumnIndex("WPD_ENUM_STATUS")) : status.get(id));
                } else {
                    status.put(id, c.getInt(c.getColumnIndex("WPD_ENUM_STATUS")));
                }

                // A new id opens a new list row. Later rows with the same id only update isActive.
                if (prevId != id) {
                    row = new MultilineRowItem();
                    row.rowTexts.add(c.getString(c.getColumnIndex(grouping ? "nazwa" : "TO3_NAZWA")));
                    row.rowTexts.add(c.getString(c.getColumnIndex(grouping ? "opis" : "TO3_OPIS")));
                    row.itemId = id;

                    if (grouping) {
                        row.wpzEnumObject = c.getString(c.getColumnIndex("obiekt_typ"));
                        String currentItem = c.getString(c.getColumnIndex("promo"));

                        // a new promo text starts a new group with its own label row
                        if (!currentItem.equals(prevItem)) {
                            MultilineRowItem labelRow = new MultilineRowItem();
                            labelRow.rowTexts.add(currentItem);
                            labelRow.type = MultilineRowItem.Type.GROUP_LABEL;
                            labelRow.color = Color.DKGRAY;
                            items.add(labelRow);
                            prevItem = currentItem;
                        }
                    } else {
                        // This type comes from the first row only. It is provisional, because the
                        // pass after the cursor overwrites it.
                        row.type = MultilineRowItem.getType(c.getString(c.getColumnIndex("WPD_ENUM_STATUS")));
                    }

                    date = c.getString(c.getColumnIndex("WPD_DATA_DO"));
                    // An item is active when its WPD_DATA_DO text sorts on or after today's
                    // string.
                    row.isActive = todaysDateString.compareTo(date) <= 0;

                    items.add(row);
                    prevId = id;
                } else {
                    // A repeated row can only switch an inactive item to active. Once one of its
                    // rows ends today or later, the item stays active.
                    if (!row.isActive) {
                        date = c.getString(c.getColumnIndex("WPD_DATA_DO"));
                        row.isActive = todaysDateString.compareTo(date) <= 0;
                    }
                }
            }
        }
        // Each status is final only after all rows are read, which is why types are assigned in a
        // separate pass.
        c.close();

        // Gives every non-label row the type of the maximum status collected for its id. Grouped
        // items get their type only here.
        for (MultilineRowItem item : items) {
            if (!item.type.equals(MultilineRowItem.Type.GROUP_LABEL)) {
                item.type = MultilineRowItem.getType(String.valueOf(status.get(item.itemId)));
            }
        }

        return items;
    }

    /**
     * Runs on the UI thread. onFinishListener is called without a null check, so it must be
     * supplied to the builder.
     */
    @Override
    protected void onPostExecute(List<MultilineRowItem> multilineRowItems) {
        onFinishListener.finish(multilineRowItems);
    }

    /**
     * Both bounds must be non-null and non-empty. If only one is set, the caller replaces both
     * with today.
     */
    private boolean isFilterDayNotEmpty() {
        return
            filterDayStart != null && !filterDayStart.isEmpty() &&
                filterDayEnd != null && !filterDayEnd.isEmpty();
    }
}
