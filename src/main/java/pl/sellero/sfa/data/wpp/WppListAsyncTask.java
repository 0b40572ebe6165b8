/*
 * Builds, on a background thread, the display rows for a list of WppData entries and hands them to
 * a listener on the main thread. For each entry, getMultilineRowItemList normalizes the date
 * filter, queries the active definitions tied to that product or group, keeps only rows that pass
 * the customer and rep membership checks, and fills one MultilineRowItem per kept row. The text of
 * each row comes from getRowItem, which walks the fields of the row's form. It reads each field's
 * stored value through getWppValue and turns ids into names through prepareDictionaryValue. The
 * date filter fields are shared across entries: the first entry's normalization rewrites them, and
 * later entries use the rewritten values.
 */
package pl.sellero.sfa.data.wpp;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import lombok.Builder;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.fragments.WppListScreenFragment;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.wpp.WppData;

public class WppListAsyncTask extends AsyncTask<Void, Void, List<MultilineRowItem>> {
    /**
     * These are UIP_NAZWA values. getRowWithUipData matches on them to copy a field value into the
     * matching named property of the row.
     */
    private static final String NUMBER_OF_PROMOTION = "numer_promocji";
    private static final String MECHANIC_DESCRIPTION = "opis_mechaniki";
    private static final String SELL_PRICE = "cena_sprzedazy";
    private static final String BUY_PRICE = "cena_zakupu";
    private static final String PROMOTION_FROM = "promocja_od";
    private static final String PROMOTION_TO = "promocja_do";
    private static final String STOCKING_FROM = "zatowarowanie_od";
    private static final String STOCKING_TO = "zatowarowanie_do";
    private static final String MARKET_NAME = "nazwa_sieci";
    private static final String MULTI_PIECE_PRICE = "cena_wielosztuki";

    public static final String TAG = "WppListAsyncTask";

    private Context context;
    /**
     * Dates are held as yyyy-MM-dd strings. They may be null, in which case the first call to
     * getMultilineRowItemList replaces them with today.
     */
    private String filterDateFrom;
    private String filterDateTo;
    /**
     * When true, the date filter uses the WPT_DATA_OD/WPT_DATA_DO columns instead of the WPD_
     * dates.
     */
    private boolean filterByStock;
    private String clientId;
    /**
     * When true, only the start-date condition is kept, so rows whose end date falls before
     * filterDateFrom still match.
     */
    private boolean showAll;
    private OnFinishListener<List<MultilineRowItem>> onFinishListener;
    private List<WppData> wppDataList;

    /**
     * Lombok generates a builder from this package-private constructor, so callers set only the
     * arguments they need. Unset booleans default to false.
     */
    @Builder
    WppListAsyncTask(Context context, String filterDateFrom, String filterDateTo, boolean filterByStock, String clientId, boolean showAll,
                     OnFinishListener<List<MultilineRowItem>> onFinishListener, List<WppData> wppDataList) {
        this.context = context;
        this.filterDateFrom = filterDateFrom;
        this.filterDateTo = filterDateTo;
        this.filterByStock = filterByStock;
        this.clientId = clientId;
        this.showAll = showAll;
        this.onFinishListener = onFinishListener;
        this.wppDataList = wppDataList;
    }

    @Override
    protected List<MultilineRowItem> doInBackground(Void... voids) {
        List<MultilineRowItem> items = new ArrayList<>();
        for (WppData wppData : wppDataList) {
            items.addAll(getMultilineRowItemList(wppData));
        }

        return items;
    }

    private List<MultilineRowItem> getMultilineRowItemList(WppData wppData) {
        List<MultilineRowItem> multilineRowItems = new ArrayList<>();
        // The same characteristic id is bound as WPT_SLO_TYP in every query below.
        String wppCharacteristicSloId = WppListScreenFragment.getWppCharacteristicSloId();
        // Returns no rows when either id is null, so the query never runs with a null argument.
        if (wppCharacteristicSloId == null || wppData.getWppProdId() == null) {
            Bpower2Logs.Companion.e("WppListScreen", "slo_id for characteristic epat not found");
            return multilineRowItems;
        }

        // This format matches the stored date strings. yyyy-MM-dd strings sort in date order,
        // which lets the string comparison of dates further down work.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = df.format(new Date());
        String wppProdId = wppData.getWppProdId();

        if (filterDateFrom == null && filterDateTo == null) {
            filterDateFrom = currentDate;
            filterDateTo = currentDate;
        } else {
            // If from is later than to, the range collapses to the single day filterDateFrom. For
            // example, from = day 10 and to = day 5 gives 10..10.
            try {
                Date dateFrom = df.parse(filterDateFrom);
                Date dateTo = df.parse(filterDateTo);

                if (dateFrom.compareTo(dateTo) > 0) {
                    filterDateTo = filterDateFrom;
                }
            } catch (ParseException ex) {
                // Unparsable filter dates fall back to a one-day range of today.
                filterDateFrom = currentDate;
                filterDateTo = currentDate;
            }
        }

        //                   select dynamic data
        //                            |
        //                            |
        //                            V
        String sql = "select WPD_ENUM_KLI, WPD_ID_ZB_KLI, WPD_ENUM_REP, WPD_ID_ZB_REP, WPF_ID_FORM, WPT_ID, WPD_ID, WPD_DATA_DO, WPD_ENUM_STATUS, ";

        String productSelect = sql + "TO3_NAZWA, TO3_OPIS, WPD_TEKST2, WPD_SLO_TYP, WPZ_ENUM_OBIEKT, WPD_NUM1 from TOWAR3 join WPP_PRZEDMIOT " +
                "on TO3_ID = WPZ_ID_OBIEKT join WPP_DEF on WPD_ID = WPZ_ID_DEF join WPP_ETAP " +
                "on WPT_ID_DEF = WPD_ID join WPP_ETAP_FORM on WPF_ID_ETAP = WPT_ID " +
                "where WPD_AKTYW = 1 and TO3_ID = ? and WPT_SLO_TYP = ? " +
                "and WPT_AKTYW = 1 ";
        String groupSelect = sql + "GT3_NAZWA, GT3_OPIS, WPD_TEKST2, WPD_SLO_TYP, WPZ_ENUM_OBIEKT, GT3_ID, WPD_NUM1 from GRUPA_T3 join WPP_PRZEDMIOT " +
                "on GT3_ID = WPZ_ID_OBIEKT join WPP_DEF on WPD_ID = WPZ_ID_DEF join WPP_ETAP " +
                "on WPT_ID_DEF = WPD_ID join WPP_ETAP_FORM on WPF_ID_ETAP = WPT_ID " +
                "where WPD_AKTYW = 1 and GT3_ID = ? and WPT_SLO_TYP = ? " +
                "and WPT_AKTYW = 1 ";
        String selectSql;
        String[] selectArgs;

        if (wppData.getWppType().equals(WppListScreenFragment.WppType.GROUP)) {
            sql = groupSelect;
        } else {
            sql = productSelect;
        }

        String dateCondition;

        // With showAll off, a row matches when its [OD, DO] range overlaps [filterDateFrom,
        // filterDateTo], that is, OD <= to and DO >= from. The argument order follows the
        // placeholders: the object id, the characteristic id, then to, then from.
        if (!filterByStock) { // filter by WPD_DATA_OD, WPD_DATA_DO
            if (!showAll) {
                dateCondition = "and WPD_DATA_OD <= ? and WPD_DATA_DO >= ? ";
                selectSql = sql + dateCondition;
                selectArgs = new String[]{wppProdId, wppCharacteristicSloId, filterDateTo, filterDateFrom};
            } else {
                dateCondition = "and WPD_DATA_OD <= ? ";
                selectSql = sql + dateCondition;
                selectArgs = new String[]{wppProdId, wppCharacteristicSloId, filterDateTo};
            }
        } else {// filter by WPT_DATA_OD, WPT_DATA_DO
            if (!showAll) {
                dateCondition = "and WPT_DATA_OD <= ? and WPT_DATA_DO >= ? ";
                selectSql = sql + dateCondition;
                selectArgs = new String[]{wppProdId, wppCharacteristicSloId, filterDateTo, filterDateFrom};
            } else {
                dateCondition = "and WPT_DATA_OD <= ? ";
                selectSql = sql + dateCondition;
                selectArgs = new String[]{wppProdId, wppCharacteristicSloId, filterDateTo};
            }
        }


        // Newest start dates come first, and ties are sorted by definition name.
        String order = "order by WPD_DATA_OD desc, WPD_NAZWA";
        selectSql = selectSql + order;

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(selectSql, selectArgs);

        while (cursor.moveToNext()) {

            // Indexes 0 and 1 hold WPD_ENUM_KLI and WPD_ID_ZB_KLI, which are checked against
            // clientId. Rows that fail are skipped before any form lookup runs.
            int anIntKli = cursor.getInt(0);
            String aStringKli = cursor.getString(1);
            boolean customerGroupMember = GroupMembershipUtils.checkAllowedCustomers(clientId, anIntKli, aStringKli);
            if (customerGroupMember) {

                int anIntRep = cursor.getInt(2);
                String aStringRep = cursor.getString(3);
                boolean repGroupMember = GroupMembershipUtils.checkAllowedRep(anIntRep, aStringRep);
                if (repGroupMember) {
                    // Index 6 is WPD_ID, index 4 is WPF_ID_FORM and index 5 is WPT_ID. They follow
                    // the order of the shared select list.
                    String wppDefId = cursor.getString(6);
                    String formId = cursor.getString(4);
                    String wptId = cursor.getString(5);

                    MultilineRowItem multilineRowItem = getRowItem(formId, wppDefId, wptId);

                    String dateTo = cursor.getString(7);
                    // The comparison is between yyyy-MM-dd strings. A row whose end date equals
                    // today gives 0 and counts as active.
                    multilineRowItem.isActive = currentDate.compareTo(dateTo) <= 0;

                    String type = cursor.getString(8);
                    multilineRowItem.type = MultilineRowItem.getType(type);

                    boolean groupCharacteristic = wppData.getWppType().equals(WppListScreenFragment.WppType.GROUP);


                    // For groups, itemId is GT3_ID. For products it is WPD_ID, so for products
                    // itemId and wpdItemId carry the same value.
                    multilineRowItem.itemId = cursor.getInt(cursor.getColumnIndex(groupCharacteristic ? "GT3_ID" : "WPD_ID"));
                    multilineRowItem.name = cursor.getString(cursor.getColumnIndex(groupCharacteristic ? "GT3_NAZWA" : "TO3_NAZWA"));
                    multilineRowItem.description = cursor.getString(cursor.getColumnIndex(groupCharacteristic ? "GT3_OPIS" : "TO3_OPIS"));
                    multilineRowItem.focusUrl = cursor.getString(cursor.getColumnIndex("WPD_TEKST2"));
                    multilineRowItem.sloType = cursor.getString(cursor.getColumnIndex("WPD_SLO_TYP"));
                    multilineRowItem.wpzEnumObject = cursor.getString(cursor.getColumnIndex("WPZ_ENUM_OBIEKT"));
                    multilineRowItem.priority = cursor.getInt(cursor.getColumnIndex("WPD_NUM1"));
                    multilineRowItem.wpdItemId = cursor.getInt(cursor.getColumnIndex("WPD_ID"));

                    multilineRowItems.add(multilineRowItem);
                }
            }
        }

        // The cursor is closed only after every row has been read, because each row opens further
        // cursors in getRowItem.
        cursor.close();

        Bpower2Logs.Companion.i(TAG, selectSql + " " + currentDate + "  " + wppProdId + " " + wppCharacteristicSloId);
        Bpower2Logs.Companion.i(TAG, "doInBackground: " + "FILTERBYSTOCK " + filterByStock);

        return multilineRowItems;
    }

    @Override
    protected void onPostExecute(List<MultilineRowItem> multilineRowItems) {
        // AsyncTask calls this on the main thread with the list returned from doInBackground.
        onFinishListener.finish(multilineRowItems);
    }

    private MultilineRowItem getRowItem(String formId, String defId, String stageId) {
        // The query selects the fields of a form in layout order (UTU_SORT, then UIP_SORT). Column
        // indexes are 0 label, 1 source table, 2 source column, 3 field number, 4 category, 5
        // business type, 6 precision and 7 field name.
        String query = "select UIP_OPIS, UIP_BD_TABELA, UIP_BD_POLE, UIP_BD_NR, " +
                "UTB_SLO_KATEG, UTB_ENUM_TYP, UTB_PRECYZJA, UIP_NAZWA " +
                "from ui_formularz join ui_zakladka on uiz_id_form = uif_id join ui_grupa on " +
                "uig_id_zakladka = uiz_id join ui_tabela on utl_id_grupa = uig_id " +
                "join ui_tabela_uklad on utl_id = utu_id_tabela " +
                "join ui_pole on utu_id_pole = uip_id join ui_typ_biz on utb_id = uip_id_typ_biz " +
                "where uif_id = ? order by UTU_SORT, UIP_SORT";

        String[] args = new String[]{formId};

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, args);

        MultilineRowItem multilineRowItem = new MultilineRowItem();
        while (cursor.moveToNext()) {

            // Index 5 (UTB_ENUM_TYP) is passed as getWppValue's last parameter, type. Index 4
            // (UTB_SLO_KATEG) is passed as its typeCategory.
            int typeCategory = cursor.getInt(5);
            String value = getWppValue(cursor.getString(1), cursor.getString(2), cursor.getInt(3), defId, stageId, cursor.getInt(4), typeCategory);
            int preCisions = cursor.getInt(6);

            // For type 9 values containing a dot, the fraction is cut, not rounded, to the
            // precision, and an empty integer part becomes 0. For example, ".12345" with precision
            // 2 becomes "0.12". Any exception is only logged, leaving the value as read.
            if (typeCategory == 9 && value.contains(".")) {
                try {
                    String[] temp = value.split("\\.");
                    if (temp[1].length() > preCisions)
                        temp[1] = temp[1].substring(0, preCisions);
                    temp[0] = temp[0].length() == 0 ? "0" : temp[0];
                    value = temp[0] + "." + temp[1];
                } catch (Exception e) {
                    Bpower2Logs.Companion.e(TAG, e.getMessage());
                }
            }

            // Every form field adds one "label: value" line, whether or not it also maps to a
            // named property.
            multilineRowItem.rowTexts.add(cursor.getString(0) + ": " + value);

            // The row is filled in place; the same object is returned.
            multilineRowItem = getRowWithUipData(multilineRowItem, cursor.getString(cursor.getColumnIndex("UIP_NAZWA")), value);
        }

        cursor.close();

        return multilineRowItem;
    }

    /**
     * Names not listed fall to the default branch, which leaves the row unchanged.
     */
    private MultilineRowItem getRowWithUipData(MultilineRowItem multilineRowItem, String uip_bd_table, String value) {
        switch (uip_bd_table) {
            case MECHANIC_DESCRIPTION:
                multilineRowItem.mechanicDescription = value;
                break;

            case NUMBER_OF_PROMOTION:
                multilineRowItem.numberOfPromotion = value;
                break;

            case SELL_PRICE:
                multilineRowItem.sellPrice = value;
                break;

            case BUY_PRICE:
                multilineRowItem.buyPrice = value;
                break;

            case PROMOTION_FROM:
                multilineRowItem.promotionFrom = value;
                break;

            case PROMOTION_TO:
                multilineRowItem.promotionTo = value;
                break;

            case STOCKING_FROM:
                multilineRowItem.stockingFrom = value;
                break;

            case STOCKING_TO:
                multilineRowItem.stockingTo = value;
                break;

            case MARKET_NAME:
                multilineRowItem.marketName = value;
                break;

            case MULTI_PIECE_PRICE:
                multilineRowItem.multiPiecePrice = value;
                break;

            default:
                break;
        }

        return multilineRowItem;
    }

    /**
     * The query is built from the form's table and column names. Rows of WPP_ETAP_POLE are matched
     * by field number and stage, WPP_DEF by definition id, and WPP_ETAP by stage. Any other table
     * is read without a filter, and its first row is used.
     */
    private String getWppValue(String table, String column, int itemNr, String wppDef, String stageId, int typeCategory, int type) {
        String select = "select " + column + " from " + table;
        if (table.equalsIgnoreCase("WPP_ETAP_POLE")) {
            select = select + " where WEP_NR = " + itemNr + " and WEP_ID_ETAP = " + stageId;
        } else if (table.equalsIgnoreCase("WPP_DEF")) {
            if (column.equalsIgnoreCase("WPD_ID_ZB_KLI")) {
                // For this column, WPD_ENUM_KLI is read as well. Its value replaces typeCategory,
                // so the customer lookup chooses its table from the stored enum rather than from
                // the form's category.
                select = "select " + column + ", WPD_ENUM_KLI from " + table;
            }
            select = select + " where WPD_ID = " + wppDef;
        } else if (table.equalsIgnoreCase("WPP_ETAP")) {
            select = select + " where WPT_ID = " + stageId;
        }

        Bpower2Logs.Companion.i(TAG, "getWppValue " + select);

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(select, null);
        String value = "";
        // Only the first row counts. An empty result leaves the value as "".
        if (cursor.moveToFirst()) {
            value = cursor.getString(0);
            if (cursor.getColumnCount() > 1) {
                typeCategory = cursor.getInt(1);
            }
        }

        cursor.close();

        Bpower2Logs.Companion.i(TAG, "WARTOSC: " + value);

        String dictionaryValue = prepareDictionaryValue(type, value, typeCategory);
        // A name found by the dictionary lookup replaces the raw value. A null, empty or literal
        // "null" result is shown as the no_details_data text.
        value = (dictionaryValue != null ? dictionaryValue : value);
        value = (value == null || value.isEmpty() || value.equals("null") ? context.getString(R.string.no_details_data) : value);

        return value;
    }

    /**
     * Picks a lookup by business type and returns the matched name. It returns null when no lookup
     * applies or no row matches, so the caller keeps the raw value.
     */
    private String prepareDictionaryValue(int type, String value, int typeCategory) {
        String query = null;
        String first = null;
        if (type == SimpleFormItem.TYPE_REJON) {
            query = "select REJ_NAZWA from REJON where REJ_ID = ? order by REJ_NAZWA";
        } else if (type == SimpleFormItem.TYPE_SLOWNIK || type == SimpleFormItem.TYPE_SLOWNIK_MULTI) {
            query = "select SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = " + typeCategory
                    + " and SLO_AKTYW = 1 and SLO_ID = ? ORDER BY SLO_SORT, SLO_NAZWA";
        } else if (type == SimpleFormItem.TYPE_CHIEF) {
            // The chief branch ignores value and reads the current rep's chief through
            // rep_id_szef. The name is built as surname then first name, and query is cleared so
            // the generic lookup below is skipped.
            query = "select rc.rep_imie, rc.rep_nazwisko from rep r " +
                    "left join rep rc on r.rep_id_szef = rc.rep_id where r.rep_id = " + SFARuntime.getInstance().getSfaPersistence().getRepId(true);
            Hashtable rep_data = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
            first = (String) rep_data.get("rep_nazwisko") + " " + (String) rep_data.get("rep_imie");
            query = null;
        } else if (type == SimpleFormItem.TYPE_CENTRALA) {
            query = "select CEN_NAZWA from CENTRALA where CEN_ID = ? order by CEN_NAZWA";
        } else if (type == SimpleFormItem.TYPE_PLATNIK) {
            query = "select PLA_NAZWA from PLATNIK where PLA_IS_DELETED = 0 and PLA_ID = ? order by PLA_NAZWA";
        } else if (type == SimpleFormItem.TYPE_CUSTOMER) { // klient
            query = getCustomerQuery(typeCategory);
            if (query == null) {
                // A customer field whose category is not 1, 2 or 3 is shown as the all-customers
                // label, with no query run.
                return context.getString(R.string.all_customers_label);
            }
        }

        if (query != null) {
            // The value is bound as a string. Concatenating with "" turns a null value into the
            // text "null".
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{"" + value});
            if (cursor.moveToFirst()) {
                first = cursor.getString(0);
            }
            cursor.close();
        }

        return first;
    }

    /**
     * Categories 1, 2 and 3 read the name from GRUPA_KLIENT, PROFIL and KLIENT by id. Any other
     * category returns null.
     */
    private String getCustomerQuery(int typeCategory) {
        String query = null;
        if (typeCategory == 1) {
            query = "select GK_NAZWA from GRUPA_KLIENT where GK_ID = ?";
        } else if (typeCategory == 2) {
            query = "select PRF_NAZWA from PROFIL where PRF_ID = ?";
        } else if (typeCategory == 3) {
            query = "select KLI_NAZWA from KLIENT where KLI_ID = ?";
        }

        return query;
    }
}
