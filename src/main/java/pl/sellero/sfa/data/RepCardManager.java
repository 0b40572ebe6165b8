/*
 * Builds, once per instance, the list of form fields shown on the sales rep's card, then evaluates
 * profile filters against their values. The constructor reads the field layout rows for the main
 * active form of kind 13 into CustomerCardItem objects. It then loads the REP row for the stored
 * rep_id and lets CustomerFormBuilderTask turn each row into a CustomerFormItem.
 * isUserFullFillGivenProfileFilters looks up each filter's field among those items through
 * checkProfile. clean drops the instance so the next getInstance rebuilds everything from the
 * database.
 */
package pl.sellero.sfa.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.system.CustomerFormBuilderTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class RepCardManager {

    private static final String TAG = RepCardManager.class.getSimpleName();
    /**
     * Null until the first getInstance call, and null again after clean.
     */
    private static RepCardManager instance = null;
    
    /**
     * Walks field, table layout, table, group, tab and form and keeps only fields of the active
     * main form whose kind is 13; ordering by uip_sort keeps the card items in the form's field
     * order.
     */
    private String formBuildQuery = "select ui_pole.*, ui_typ_biz.*, "
            + "ui_formularz.uif_id, ui_formularz.uif_glowny "
            + "from ui_pole "
            + "join ui_typ_biz on utb_id = uip_id_typ_biz "
            + "join ui_tabela_uklad on utu_id_pole = uip_id "
            + "join ui_tabela on utl_id = utu_id_tabela "
            + "join ui_grupa on uig_id = utl_id_grupa "
            + "join ui_zakladka on uiz_id = uig_id_zakladka "
            + "join ui_formularz on uif_id = uiz_id_form "
            + "where uif_rodzaj = 13 and "
            + "UIF_GLOWNY = 1 and "
            + "UIF_AKTYW = 1 "
            + "order by uip_sort";
    
    /**
     * Filled only by the constructor; checkProfile scans it in order and uses the first item whose
     * UIP_BD_NR equals the filter index.
     */
    private Vector<CustomerFormItem> repFormItems;
    
    private RepCardManager(){
        Bpower2Logs.Companion.i(TAG, "RepCardManager start");
        repFormItems = new Vector<>();
        
        // The same rep id is used to select the REP row and is also passed to the builder for
        // every item.
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        
        Vector<CustomerCardItem> customerFrmItems = new Vector<CustomerCardItem>();
        
        Cursor customerFormCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(formBuildQuery, null);
        // An empty result makes moveToFirst return false, which leaves the list empty; the cursor
        // is still closed below.
        if (customerFormCursor.moveToFirst()) {
            while (!customerFormCursor.isAfterLast()) {

                CustomerCardItem currentCustomerCardItem = new CustomerCardItem();

                // Each column value is stored under its own column name; the builder reads these
                // keys later.
                currentCustomerCardItem.setFieldValue("UIP_ID",
                        customerFormCursor.getString(customerFormCursor.getColumnIndex("UIP_ID")));
                currentCustomerCardItem.setFieldValue("UIP_NAZWA",
                        customerFormCursor.getString(customerFormCursor.getColumnIndex("UIP_NAZWA")));
                currentCustomerCardItem.setFieldValue("UIP_BD_TABELA",
                        customerFormCursor.getString(customerFormCursor.getColumnIndex("UIP_BD_TABELA")));
                currentCustomerCardItem.setFieldValue("UIP_BD_POLE",
                        customerFormCursor.getString(customerFormCursor.getColumnIndex("UIP_BD_POLE")));
                currentCustomerCardItem.setFieldValue("UIP_BD_NR",
                        customerFormCursor.getString(customerFormCursor.getColumnIndex("UIP_BD_NR")));
                currentCustomerCardItem.setFieldValue("UTB_ENUM_TYP",
                        customerFormCursor.getString(customerFormCursor.getColumnIndex("UTB_ENUM_TYP")));
                currentCustomerCardItem.setFieldValue("UIP_EDYT",
                        customerFormCursor.getString(customerFormCursor.getColumnIndex("UIP_EDYT")));
                currentCustomerCardItem.setFieldValue("UIP_AKTYW",
                        customerFormCursor.getString(customerFormCursor.getColumnIndex("UIP_AKTYW")));
                currentCustomerCardItem.setFieldValue("UIP_OBOW",
                        customerFormCursor.getString(customerFormCursor.getColumnIndex("UIP_OBOW")));
                currentCustomerCardItem.setFieldValue("UIF_GLOWNY",
                        customerFormCursor.getString(customerFormCursor
                                .getColumnIndex("UIF_GLOWNY")));
                currentCustomerCardItem
                        .setFieldValue("UTB_SQL", customerFormCursor.getString(customerFormCursor
                                .getColumnIndex("UTB_SQL")));
                currentCustomerCardItem
                        .setFieldValue("UTB_SLO_KATEG", customerFormCursor.getString(customerFormCursor
                                .getColumnIndex("UTB_SLO_KATEG")));
                
                currentCustomerCardItem
                        .setFieldValue("UTB_DLUGOSC", customerFormCursor.getString(customerFormCursor
                                .getColumnIndex("UTB_DLUGOSC")));

                customerFrmItems.add(currentCustomerCardItem);

                customerFormCursor.moveToNext();
            }
        }
        customerFormCursor.close();

        Bpower2Logs.Companion.i(TAG, "build REP card, size:" + customerFrmItems.size());

        String selectQuery = "select * from REP where REP_ID = " + repId;
        Hashtable<String, String> customerTableRecords = SFARuntime.getInstance().getSfaDb()
                .selectRowQuery(selectQuery, null);
        // A single empty table is created here and handed to the builder for every item.
        Hashtable<String, String> enums = new Hashtable<String, String>();

        CustomerFormBuilderTask task = new CustomerFormBuilderTask();

        for (int i = 0; i < customerFrmItems.size(); i++) {
            CustomerFormItem currItem = task.buildCustomerFormItem(customerFrmItems.get(i),
                    repId, customerTableRecords, enums, false);
            
            // Items the builder rejects by returning null are dropped, so the second logged size
            // can be smaller than the first.
            if (currItem != null) {
                repFormItems.add(currItem);
            }
        }
        
        Bpower2Logs.Companion.i(TAG, "build REP card form, size:" + repFormItems.size());
    }
    
    public static RepCardManager getInstance(){
        if(instance == null){
            instance = new RepCardManager();
        }
        
        return instance;
    }
    
    /**
     * Clearing the instance is the only way to pick up a changed rep_id or form definition,
     * because the constructor runs only once per instance.
     */
    public static void clean(){
        instance = null;
    }
    
    /**
     * Evaluates the filters as an OR of AND-groups, with AND binding tighter. The first filter
     * opens a group, each later "I" filter folds into the last group, and each "LUB" filter opens
     * a new group; the first filter's connector is not consulted. Example: A(true) I B(false) LUB
     * C(true) gives [true], then [false], then [false, true], so the result is true. A null or
     * empty list returns true.
     */
    public boolean isUserFullFillGivenProfileFilters(List<ProfileFilterItem> pfl) {
        boolean result = true;

        if (pfl != null && pfl.size() > 0) {
            List<Boolean> filterResults = new ArrayList<>();

            for (int index = 0; index < pfl.size(); index++) {
                ProfileFilterItem item = pfl.get(index);
                boolean checkProfileResult = checkProfile(item);

                if (index == 0) {
                    filterResults.add(checkProfileResult);
                } else {
                    // A filter with a connector that is neither "I" nor "LUB" is still checked,
                    // but its result is never recorded.
                    if (item.getFieldsOperatorValue().equals(ProfileFilterItem.FIELDS_OPERATOR_AND)) {
                        if (checkProfileResult && filterResults.get(filterResults.size() - 1)) {
                            // OK
                        } else {
                            filterResults.set(filterResults.size() - 1, false);
                        }
                    }

                    if (item.getFieldsOperatorValue().equals(ProfileFilterItem.FIELDS_OPERATOR_OR)) {
                        filterResults.add(checkProfileResult);
                    }
                }
            }

            // Once filters exist the answer starts as false, and a single true group is enough to
            // turn it true.
            result = false;

            for (int i = 0; i < filterResults.size(); i++) {
                if (filterResults.get(i)){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
    
    /**
     * When no form item carries the filter's index the result is false even for "<>", so a filter
     * on an unknown field never passes.
     */
    private boolean checkProfile(ProfileFilterItem item){
        boolean result = false;
        
        for(int i=0; i<repFormItems.size(); i++){
            if(repFormItems.get(i).getUipBdNr().equals(item.getUipIndex())){
                result = item.checkValue(repFormItems.get(i).getValue());
                break;
            }
        }
        
        return result;
    }
}
