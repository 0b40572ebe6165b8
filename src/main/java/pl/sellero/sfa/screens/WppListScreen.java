/*
 * Lists the WPP definitions for one product, filtered by a date range and by whether the current
 * customer and rep may see each definition. A GetListTask runs on the first start and again after
 * each menu toggle. It finds a dictionary id, queries the matching definitions, and builds one
 * MultilineRowItem per row from that definition's configured form fields, turning codes into
 * display names. On the UI thread it then hands the list to a MultilineRecyclerAdapter. The filter
 * dates and the stock flag come from intent extras or the setters and are normalised by the task
 * itself, and tapping a row opens WppElementListScreen for that definition.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.MultilineRecyclerAdapter;
import pl.sellero.sfa.adapters.fontsetters.NewWppItemColorSetter;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class WppListScreen extends BaseActivity {

    public static final String TAG = "WppListScreen";
    /**
     * Intent extra keys read in onCreate; the dates are parsed with the yyyy-MM-dd pattern, and a
     * parse failure falls back to today.
     */
    public static final String WPP_FILTER_DATE_FROM = "WPP_FILTER_DATE_FROM";
    public static final String WPP_FILTER_DATE_TO = "WPP_FILTER_DATE_TO";
    public static final String WPP_FILTER_BY_STOCK = "WPP_FILTER_BY_STOCK";

    //fields of the form describing a single WPP row
    public static final String fieldsQuery = "select UIP_OPIS, UIP_BD_TABELA, UIP_BD_POLE, UIP_BD_NR, UTB_SLO_KATEG, " +
            "UTB_ENUM_TYP, UTB_PRECYZJA from ui_formularz " +
            "join ui_zakladka on uiz_id_form = uif_id " +
            "join ui_grupa on uig_id_zakladka = uiz_id " +
            "join ui_tabela on utl_id_grupa = uig_id " +
            "join ui_tabela_uklad on utl_id = utu_id_tabela " +
            "join ui_pole on utu_id_pole = uip_id " +
            "join ui_typ_biz on utb_id = uip_id_typ_biz " +
            "where uif_id = ? ";

    //base query for WPP definitions of a product, date conditions are appended to it
    public static final String wppFormQuery = "select WPD_ENUM_KLI, WPD_ID_ZB_KLI, " +
            "WPD_ENUM_REP, WPD_ID_ZB_REP, WPF_ID_FORM, WPT_ID, WPD_ID, " +
            "WPD_DATA_DO, WPD_ENUM_STATUS from TOWAR3" +
            " join WPP_PRZEDMIOT on TO3_ID = WPZ_ID_OBIEKT" +
            " join WPP_DEF on WPD_ID = WPZ_ID_DEF" +
            " join WPP_ETAP on WPT_ID_DEF = WPD_ID" +
            " join WPP_ETAP_FORM on WPF_ID_ETAP = WPT_ID" +
            " where WPD_AKTYW = 1 " + //row active
            "and TO3_ID = ? " + //product id
            "and WPT_SLO_TYP = ? " +          //EPAT characteristic
            "and WPT_AKTYW = 1 ";                    //row active


    /**
     * When true, the query drops its end-date bound, so definitions that ended before the filter
     * range are listed too.
     */
    private boolean showAll = false;

    private RecyclerView listView;
    private MultilineRecyclerAdapter adapter;

    /**
     * Limits the automatic load to the first onStart of this instance, so coming back from
     * WppElementListScreen does not reload the list.
     */
    private boolean firstStart = true;

    /**
     * Written by GetListTask on its worker thread as well as by onCreate and the setters; a null
     * pair means today is used.
     */
    private String filterDateFrom;
    private String filterDateTo;
    private boolean filterByStock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiline_list_layout);
        Bundle extras = getIntent().getExtras();
        // Without extras all three filters keep their defaults: dates null (later replaced by
        // today) and stock filtering off.
        if (extras != null) {
            filterDateFrom = extras.getString(WPP_FILTER_DATE_FROM);
            filterDateTo = extras.getString(WPP_FILTER_DATE_TO);
            filterByStock = extras.getBoolean(WPP_FILTER_BY_STOCK);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.wpp_list_title));
        }
        // Only the layout manager is set here; the adapter is attached in
        // GetListTask.onPostExecute once the data is loaded.
        listView = (RecyclerView)findViewById(R.id.multiline_list);
        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(linearLayoutManager);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The flag is cleared before the task starts, so a later onStart never queues a second
        // load.
        if (firstStart) {
            firstStart = false;
            new GetListTask().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wpp_list_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible, offering the opposite of the current showAll
        // state.
        menu.findItem(R.id.wpp_hide_outdated).setVisible(showAll);
        menu.findItem(R.id.wpp_show_outdated).setVisible(!showAll);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Each toggle starts a new GetListTask, which builds a fresh adapter with the new
            // showAll value.
            case R.id.wpp_hide_outdated:
                showAll = false;
                new GetListTask().execute();
                break;
            case R.id.wpp_show_outdated:
                showAll = true;
                new GetListTask().execute();
                break;
        }
        return true;
    }

    private class GetListTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled in doInBackground and read in onPostExecute; it stays null when the dictionary id
         * is not found.
         */
        private List<MultilineRowItem> tempList;
        /**
         * Largest number of field lines in any row, passed to the adapter constructor.
         */
        int maxRows = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // Without this dictionary id nothing is queried and only an error is logged.
            String charSlo = getWppCharacteristicSloId();
            if(charSlo != null) {
                SimpleDateFormat sdfSql = new SimpleDateFormat("yyyy-MM-dd");
                String today = sdfSql.format(new Date());

                //If search data is null then we set both values to today
                if(filterDateFrom == null && filterDateTo == null){
                    filterDateFrom = today;
                    filterDateTo = today;
                }
                else{ //If not null then check that DateFrom is not later than DateTo
                    try {
                        Date dateFrom = sdfSql.parse(filterDateFrom);
                        Date dateTo = sdfSql.parse(filterDateTo);
                        // A reversed range is collapsed to the single day filterDateFrom.
                        if(dateFrom.compareTo(dateTo) > 0) filterDateTo = filterDateFrom;
                    } catch (ParseException e) {
                        filterDateFrom = today;
                        filterDateTo = today;
                    }
                }

                // A missing product extra gives 0.
                int productId = getIntent().getIntExtra("pl_sellero_sfa_wpp_product_id", 0);
                String productIdStr = "" + productId;

                String query;
                String[] args;

                //Depending on filtering by stock or by date we create a specific query
                Log.i(TAG, "doInBackground: FILTERBYSTOCK " + filterByStock);
                // The stock filter switches the date conditions from the definition dates (WPD_*)
                // to the stage dates (WPT_*).
                if(!filterByStock){
                    if(!showAll) {
                        // A row matches when its period overlaps the filter range: it starts no
                        // later than filterDateTo and ends no earlier than filterDateFrom, hence
                        // To is bound before From after the product and dictionary ids.
                        query = wppFormQuery +
                                "and WPD_DATA_OD <= ? " +
                                "and WPD_DATA_DO >= ? ";
                        args = new String[]{productIdStr, charSlo, filterDateTo, filterDateFrom};
                    }
                    else {
                        // Only the start bound is kept, so any row starting by filterDateTo
                        // matches regardless of its end date.
                        query = wppFormQuery +
                                "and WPD_DATA_OD <= ? ";
                        args = new String[]{productIdStr, charSlo, filterDateTo};
                    }
                }
                else{
                    if(!showAll) {
                        query = wppFormQuery +
                                "and WPT_DATA_OD <= ? " +
                                "and WPT_DATA_DO >= ? ";
                        args = new String[]{productIdStr, charSlo, filterDateTo, filterDateFrom};
                    }
                    else {
                        query = wppFormQuery +
                                "and WPT_DATA_OD <= ? ";
                        args = new String[]{productIdStr, charSlo, filterDateTo};
                    }
                }

                // The sort always uses the definition start date, newest first, then the name,
                // even when filtering by stage dates.
                String order = "order by WPD_DATA_OD desc, WPD_NAZWA";

                query = query + order;
                System.out.println(query + " " + today + "  " + productIdStr + " " + charSlo);
                // Columns are read by index below: 0–1 for the customer check, 2–3 for the rep
                // check, 4 form id, 5 stage id, 6 definition id, 7 definition end date, 8 status.
                Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, args);
                tempList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // A row is skipped unless both the customer check (with the customer_id extra)
                    // and the rep check accept it.
                    if(GroupMembershipUtils.checkAllowedCustomers(getIntent().getStringExtra("customer_id"), cursor.getInt(0), cursor.getString(1))
                            && GroupMembershipUtils.checkAllowedRep(cursor.getInt(2), cursor.getString(3))) {
                        MultilineRowItem item = getRowItem(cursor.getString(4), cursor.getString(6), cursor.getString(5));
                        item.itemId = cursor.getInt(6);
                        // Works as a plain string comparison because both sides are yyyy-MM-dd; a
                        // definition ending today still counts as active.
                        item.isActive =  today.compareTo(cursor.getString(7)) <= 0;
                        item.type = MultilineRowItem.getType(cursor.getString(8));
                        tempList.add(item);
                        // Each MultilineRowItem is built from its form fields, so rows can differ
                        // in line count; the maximum is kept for the adapter.
                        if(item.rowTexts.size() > maxRows) {
                            maxRows = item.rowTexts.size();
                        }
                    }
                }
                cursor.close();
            }
            else {
                Bpower2Logs.Companion.e("WppListScreen", "slo_id for characteristic epat not found");
            }
            return null;
        }

        /**
         * Builds one text line "label: value" for each field of the form idForm, in cursor order,
         * resolving each value through getWppValue.
         */
        private MultilineRowItem getRowItem(final String idForm, final String wppDefId, final String wppEtapId) {
            String query="select UIP_OPIS, UIP_BD_TABELA, UIP_BD_POLE, UIP_BD_NR, UTB_SLO_KATEG, " +
                    "UTB_ENUM_TYP, UTB_PRECYZJA from ui_formularz " +
                    "join ui_zakladka on uiz_id_form = uif_id " +
                    "join ui_grupa on uig_id_zakladka = uiz_id " +
                    "join ui_tabela on utl_id_grupa = uig_id " +
                    "join ui_tabela_uklad on utl_id = utu_id_tabela " +
                    "join ui_pole on utu_id_pole = uip_id " +
                    "join ui_typ_biz on utb_id = uip_id_typ_biz " +
                    "where uif_id = ? ";
            String[] args = {idForm};
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, args);
            MultilineRowItem item = new MultilineRowItem();
            while (cursor.moveToNext()) {
                int enumType = cursor.getInt(5);
                // Columns 1–4 give the source table, column, field number and dictionary category
                // for this field.
                String value = getWppValue(cursor.getString(1), cursor.getString(2), cursor.getInt(3), wppDefId, wppEtapId, cursor.getInt(4), enumType);
                int precyzja = cursor.getInt(6);
                //decimal values are cut to the configured precision
                if (enumType == 9 && value.contains(".")) {
                    // For example "12.3456" with precision 2 becomes "12.34", and ".5" becomes
                    // "0.5" through the empty integer part below.
                    String[] splited = value.split("\\.");
                    if (splited[1].length() > precyzja) {
                        splited[1] = splited[1].substring(0, precyzja);
                    }
                    if (splited[0].length() == 0) {
                        splited[0] = "0";
                    }
                    value = splited[0] + "." + splited[1];
                }
                item.rowTexts.add(cursor.getString(0) + ": " + value);
            }
            cursor.close();
            return item;
        }

        /**
         * Reads one value from the table and column named by the form configuration, choosing the
         * WHERE clause by table name, then tries to translate it into a display name.
         */
        private String getWppValue(final String table, final String column, final int nr, final String wppDefId, final String wppEtapId, final int sloKateg, final int enumType) {
            String query = "select " + column + " from " + table;
            // Stage fields are addressed by their number within the stage.
            if (table.equalsIgnoreCase("WPP_ETAP_POLE")) {
                query += " where WEP_NR = " + nr + " and WEP_ID_ETAP = " + wppEtapId;
            } else
                if (table.equalsIgnoreCase("WPP_DEF")) {
                    if (column.equalsIgnoreCase("WPD_ID_ZB_KLI")) {
                        // For the customer-set column the enum from WPD_ENUM_KLI is read too, and
                        // it replaces sloKateg below, which then selects the customer lookup for
                        // enum type 11.
                        query = "select " + column + ", WPD_ENUM_KLI from " + table;
                    }
                    query += " where WPD_ID = " + wppDefId;
                } else
                    if (table.equalsIgnoreCase("WPP_ETAP")) {
                        // Any other table gets no WHERE clause, so the first row of the whole
                        // table is used.
                        query += " where WPT_ID = " + wppEtapId;
                    }
            System.out.println("getWppValue " + query);
            String value="";
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
            int newSloKateg = sloKateg;
            // Without a row the value stays the empty string.
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
                if (cursor.getColumnCount() > 1) {
                    newSloKateg = cursor.getInt(1);
                }
            }
            cursor.close();
            String v = prepareDictionaryValue(enumType, value, newSloKateg);
            // When no lookup applies or it finds nothing, the raw stored value is shown.
            return v == null ? value : v;
        }

        /**
         * Maps the value to a name according to enumType, and returns null when the type has no
         * lookup or the lookup finds no row.
         */
        private String prepareDictionaryValue(final int enumType, final String value, final int sloKateg) {
            String query = null;
            String stringValue = null;
            // Each branch only picks a query that binds value as its single parameter; the shared
            // execution follows the chain.
            if(enumType == 6) {
                query = "select REJ_NAZWA from REJON where REJ_ID = ? order by REJ_NAZWA";
            }
            else
                if(enumType == 1 || enumType == 23) {
                    query = "select SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = " + sloKateg
                            + " and SLO_AKTYW = 1 and SLO_ID = ? ORDER BY SLO_SORT, SLO_NAZWA";
                }
                else
                    if(enumType == 10) {
                        //supervisor of the current rep, no query by value
                        String queryStandardAseta = "select rc.rep_imie, rc.rep_nazwisko from rep r left join rep rc on r.rep_id_szef = rc.rep_id where r.rep_id = " + SFARuntime.getInstance().getSfaPersistence().getRepId(true);
                        // Enum type 10 ignores value and shows the current rep's supervisor as
                        // "surname first-name".
                        Hashtable<String, String> aseta = SFARuntime.getInstance().getSfaDb().selectRowQuery(queryStandardAseta, null);
                        stringValue = aseta.get("rep_nazwisko") + " " + aseta.get("rep_imie");
                    }
                    else
                        if(enumType == 18) {
                            query = "select CEN_NAZWA from CENTRALA where CEN_ID = ? order by CEN_NAZWA";
                        }
                        else
                            if(enumType == 19) {
                                query = "select PLA_NAZWA from PLATNIK where PLA_IS_DELETED = 0 and PLA_ID = ? order by PLA_NAZWA";
                            }
                            else
                                if(enumType == 11) {
                                     // Here sloKateg carries the customer enum from getWppValue;
                                     // an unknown enum yields the all-customers label instead of a
                                     // lookup.
                                     query = getCustomerQuery(sloKateg);
                                     if (query == null) {
                                         return getString(R.string.all_customers_label);
                                     }

                                }
            // Runs whichever single-parameter query was chosen and takes the first column of the
            // first row.
            if(query != null) {
                Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{""+value});
                if (cursor.moveToFirst()) {
                    stringValue = cursor.getString(0);
                }
                cursor.close();
            }
            return stringValue;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread; a new adapter replaces any earlier one on each load.
            adapter = new MultilineRecyclerAdapter(maxRows);
            adapter.setData(tempList);
            adapter.setColorSelector(new NewWppItemColorSetter());
            adapter.setOnRowClickListener(new OnRowClickListener());
            listView.setAdapter(adapter);
        }


        /**
         * Picks the name lookup for a customer group (1), profile (2) or single customer (3); any
         * other value returns null.
         */
        private String getCustomerQuery(int customerDictType){
            switch (customerDictType) {
                case 1:
                    return "select GK_NAZWA from GRUPA_KLIENT where GK_ID = ?";
                case 2:
                    return "select PRF_NAZWA from PROFIL where PRF_ID = ?";
                case 3:
                    return "select KLI_NAZWA from KLIENT where KLI_ID = ?";
            }
            return null;
        }
    }

    private class OnRowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The clicked view's adapter position selects the item, whose itemId holds the
            // definition id.
            MultilineRowItem item = adapter.getItem(listView.getChildAdapterPosition(v));
            Intent intent = new Intent(WppListScreen.this, WppElementListScreen.class);
            intent.putExtra("wpp_list_fragment_wpp_id", item.itemId + "");
            intent.putExtra("customer_id", getIntent().getStringExtra("customer_id"));
            // Passes the row's inactive state as the outdated flag, computed from the end date at
            // load time.
            intent.putExtra("wpp_list_fragment_wpp_def_outdated", !item.isActive);
            startActivity(intent);

        }
    }

    /**
     * Returns the SLO_ID of the first dictionary entry in category 369 with slo_num1 = 1, or null
     * when there is none.
     */
    public static String getWppCharacteristicSloId() {
        String sloId = null;
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select SLO_ID from slownik where slo_id_kateg = 369 and slo_num1=1", null);
        if (cursor.moveToFirst()) {
            sloId  = cursor.getString(0);
        }
        cursor.close();
        return sloId;
    }

    /**
     * Like the other setters, this only changes the field; it is used the next time a GetListTask
     * runs.
     */
    public void setFilterDateFrom(String filterDateFrom) {
        this.filterDateFrom = filterDateFrom;
    }

    public void setFilterDateTo(String filterDateTo) {
        this.filterDateTo = filterDateTo;
    }

    public void setFilterByStock(boolean filterByStock) {
        this.filterByStock = filterByStock;
    }

}
