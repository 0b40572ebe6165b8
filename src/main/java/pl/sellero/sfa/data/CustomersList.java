/*
 * Keeps one in-memory list of the current sales rep's customers, each stored as a form of field
 * items keyed by customer id, plus a visibility flag per customer. The constructor runs once
 * through getInstance. It loads the customers and their forms from SQLite, builds the filter
 * editor items, reads the saved filters and resolves the substitute-used status. clean drops the
 * instance, so the next getInstance reloads everything. The getCustomersToShow methods and
 * getSubstituteCustomers read the forms and flags and apply the active filter, an extra filter,
 * the backup filter or the substitute filter. A single registered listener receives the DPCF list
 * events.
 */
package pl.sellero.sfa.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.screens.CustomerFormScreen;
import pl.sellero.sfa.system.CustomerFormBuilderTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class CustomersList {
    private static final String TAG = "CustomersList";
    // Lista KOLEJNOSCI filtrow w edytorze filtra
    private Vector<String> customerCardsFiltersOrder;
    // Lista MOZLIWYCH filtrow w edytorze filtra
    private Hashtable<String, CustomerCardFilterItem> customerCardsFiltersItems;
    // Customers and their forms
    private Hashtable<String, Vector<CustomerFormItem>> customersForms;
    // Visibility customers
    private Hashtable<String, Boolean> customersToShow;
    // Aktualny filtr
    private Hashtable<String, CustomerFilterItem> activeFilter;
    // Special filters
    private Map<Integer, Hashtable<String, CustomerFilterItem>> extraFiltersMap;
    // This is backup of current active filter when we move to special filter
    private Hashtable<String, CustomerFilterItem> backupFilter;
    // Filters loaded from database
    private Hashtable<String, String> savedFilters;

    // Order of filters loaded from database
    private Vector<String> savedFiltersOrder;
    // Id of loaded filter
    private String currentFilterId = "";

    /**
     * Created on the first getInstance call and set back to null by clean, which forces a full
     * reload from the database on the next call.
     */
    private static CustomersList instance;

    /**
     * Only one listener is held; registering another replaces it, and the onDPCF methods do
     * nothing while it is null.
     */
    private DPCFCustomerListListenerInterface customerListListener;

    // filter for substitute customers
    private Hashtable<String, CustomerFilterItem> substituteFilters;

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private int numberOfCustomersOnScreen = 0;

    /**
     * Form field number whose value getCustomerStatus returns.
     */
    public static final String CUSTOMER_STATUS_UIP_BD_NR = "100588";
    public static final String CUSTOMER_CONFIRMED = "1004";
    public static final String CUSTOMER_STATUS_TO_CONFIRM = "1003";
    public static final String SUBSTITUTE_CLIENT_STATUS_SLO_KAT = "258"; //  "Status klienta wykorzystanego zastepczo"

    /**
     * Default status value that marks a customer as already used as a substitute; the constructor
     * replaces it when the dictionary holds a matching entry.
     */
    private String substituteClientUsed = "32";

    // GPS elements
    public final static String CUSTOMER_GPS_STATUS_SUCCESS_VALUE = "10";
    // END GPS elements

    private CustomersList() {
        Bpower2Logs.Companion.i(TAG, "CustomersList data start");

        // List of customers forms
        customersForms = new Hashtable<String, Vector<CustomerFormItem>>();

        // Tabel to store visibility status of each customer
        customersToShow = new Hashtable<String, Boolean>();

        customerCardsFiltersItems = new Hashtable<String, CustomerCardFilterItem>();
        customerCardsFiltersOrder = new Vector<String>();

        // getRepId(true) is tried first, and the stored rep_id preference is used when it returns
        // an empty string; the id is written straight into the SQL text below, so the queries
        // expect a numeric id.
        String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
        if (repId.length() == 0) {
            repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        }

        // The rep's specialisation decides which form configuration applies to customers; it is
        // read from the single returned row and spliced into the customer query.
        String sql = "select " +
                "REP_SLO_RODZAJ " + // "Specjalizacja"
                "from REP " +
                "where REP_ID = " + repId;
        Hashtable data = SFARuntime.getInstance().getSfaDb().selectRowQuery(sql, null);
        String customerFormSlowType = (String)data.get("rep_slo_rodzaj");

        // build all customers forms
        CustomerFormBuilderTask customerFormBuilder = new CustomerFormBuilderTask();

        // One row per customer assigned to this rep whose deletion flag is in the registry list
        // customers_list_show_status_enums (default "0") and whose type has a form configured for
        // the rep's specialisation; the second column is that form's id.
        String query =
                "select KLI_ID, UKK_ID_FORM " +
                        "from KLIENT k " +
                        "left join R1KLI_REP r on k.KLI_ID = r.R1KR_ID_KLIENT " +
                        "left join UI_KARTA_KONFIG UKK on k.KLI_SLO_TYP = ukk.UKK_SLO_TYP " +
                        "where KLI_IS_DELETED IN(" + SysRegistryUtils.getInstance().getStringRegistryValue("customers_list_show_status_enums", "0") + ") AND " +
                        "R1KR_ID_REP = " + repId + " AND " +
                        "UKK_SLO_STANOWISKO = " + customerFormSlowType;
        Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
        int counter = 0;   // In test mode only a small amount of customers is loaded

        String testMode = SFARuntime.getInstance().getAppContext().getString(R.string.TEST_MODE);

        // counter only grows when the TEST_MODE resource equals "1". In test mode at most 20
        // customers load; otherwise the limit is never reached. Example: with 50 matching rows,
        // test mode stops after 20 and normal mode loads all 50.
        while (cur.moveToNext() && (counter < 20)) {
            String clientId = cur.getString(0);
            Vector<CustomerFormItem> clientForm = customerFormBuilder.buildCustomerCardForm(clientId, cur.getString(1), null);
            // Each row overwrites this static, so after the loop it holds the form id of the last
            // customer read, or keeps its earlier value when no rows came back.
            CustomerFormScreen.FORM_ID = cur.getString(1);

            // Form and visibility flag are added together, so every customer flagged visible has a
            // form, which the filtering methods rely on.
            customersForms.put(clientId, clientForm);
            customersToShow.put(clientId, true);
            if (testMode.equals("1")) {
                counter++;
            }
        }
        cur.close();
        // load customer filters
        Vector<CustomerCardItem> customerCardsFilterFields = CustomerCardManager.getInstance().getCustomerCardsFilterFields();
        // One empty table is shared by all the filter item builds below.
        Hashtable<String, String> filterFieldValue = new Hashtable<String, String>();
        for (int fieldNumber = 0; fieldNumber < customerCardsFilterFields.size(); fieldNumber++) {
            String uipBdNr = customerCardsFilterFields.get(fieldNumber).getFieldValue("UIP_ID");
            CustomerFormItem customerFormItem = customerFormBuilder.buildCustomerFormItem(customerCardsFilterFields.get(fieldNumber),
                    null, null, filterFieldValue, true);
            // Fields for which the builder returns null get neither a filter item nor a place in
            // the order, so the order only lists keys present in customerCardsFiltersItems.
            if (customerFormItem != null) {
                customerCardsFiltersItems.put(uipBdNr, new CustomerCardFilterItem(customerCardsFilterFields.get(fieldNumber), customerFormItem));
                customerCardsFiltersOrder.add(uipBdNr);
            }
        }

        rebuildSavedFiltersList();

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                "SELECT SLO_ID FROM SLOWNIK WHERE SLO_ID_KATEG = " + SUBSTITUTE_CLIENT_STATUS_SLO_KAT + " AND SLO_NUM1 = 1", null);
        // The source is the category 258 dictionary entry with SLO_NUM1 = 1. Only the first
        // matching row is used; without one, the default substituteClientUsed stays.
        if (cursor.moveToFirst()) {
            substituteClientUsed = cursor.getString(0);
        }
        cursor.close();

        Bpower2Logs.Companion.i(TAG, "CustomersList data end");
    }
    public static CustomersList getInstance() {
        if(instance == null) {
            instance = new CustomersList();
        }
        return instance;
    }
    /**
     * Also clears the card manager's state; the next getInstance rebuilds every collection, and
     * references to the old ones are no longer updated.
     */
    public static void clean() {
        instance = null;
        CustomerCardManager.clean();
    }

    /**
     * Matches the field number case-insensitively and stops at the first match; returns "0" when
     * the customer has no form or the form lacks the field.
     */
    public String getCustomerStatus(String customerId) {
        String result = "0";

        Vector<CustomerFormItem> customerForm = customersForms.get(customerId);
        if (customerForm != null) {
            for (int i = 0; i < customerForm.size(); i++) {
                if (customerForm.get(i).getUipBdNr().equalsIgnoreCase(CUSTOMER_STATUS_UIP_BD_NR)) {
                    result = customerForm.get(i).getValue();
                    break;
                }
            }
        }
        Bpower2Logs.Companion.i(TAG, "Customer ID:"  + customerId + " status:" + result);
        return result;
    }
    /**
     * This loop does not break, so a form holding the same field number twice yields the last
     * item; null when the customer or field is absent.
     */
    public CustomerFormItem getCustomerFormItem(String customerId, String uipBdNr) {
        CustomerFormItem result = null;
        Vector<CustomerFormItem> customerForm = customersForms.get(customerId);

        if (customerForm != null) {
            for (int i = 0; i < customerForm.size(); i++) {
                if (customerForm.get(i).getUipBdNr().equalsIgnoreCase(uipBdNr)) {
                    result = customerForm.get(i);
                }
            }
        }
        return result;
    }
    /**
     * Callers cannot tell a missing customer or field from a stored value of "0".
     */
    public String getCustomerFieldValue(String customerId, String uipBdNr) {
        String result = "0";

        Vector<CustomerFormItem> customerForm = customersForms.get(customerId);
        if (customerForm != null) {
            for (int i = 0; i < customerForm.size(); i++) {
                if (customerForm.get(i).getUipBdNr().equalsIgnoreCase(uipBdNr)) {
                    result = customerForm.get(i).getValue();
                    break;
                }
            }
        }

        return result;
    }
    /**
     * Changes the first matching item in place, so later filtering sees the new value; an unknown
     * customer or field changes nothing and raises no error.
     */
    public void setCustomerFieldValue(String customerId, String uipBdNr, String newValue) {
        String result = "0";
        Vector<CustomerFormItem> customerForm = customersForms.get(customerId);
        if (customerForm != null) {
            for (int i = 0; i < customerForm.size(); i++) {
                if (customerForm.get(i).getUipBdNr().equalsIgnoreCase(uipBdNr)) {
                    customerForm.get(i).setValue(newValue);
                    break;
                }
            }
        }
        Bpower2Logs.Companion.i(TAG, "Customer ID:" + customerId + " fieldValue:" + result);
    }
    /**
     * Unlike the value getters, a null id or a customer without a form raises an exception instead
     * of giving a default.
     */
    public Vector<CustomerFormItem> getCustomerForm(String customerId) throws Exception {
        if (customerId != null && customersForms.get(customerId) != null) {
            return customersForms.get(customerId);
        } else {
            throw new Exception(CustomersList.class.getSimpleName() + ": getCustomerForm return null");
        }
    }

    /**
     * Picks customers that may replace unwantedCustomerId. Candidates, or all known customers when
     * the list is null, must be visible, differ from the unwanted id and pass the field rules
     * below, then the substitute filter. Field numbers and the age limit come from registry values
     * with the shown defaults.
     */
    public List<String> getSubstituteCustomers(List<String> customersToFilter, String unwantedCustomerId) {
        List<String> result = new ArrayList<>();

        if(customersToFilter == null) {
            customersToFilter = Collections.list(customersToShow.keys());
        }

        Enumeration<String> e = Collections.enumeration(customersToFilter);
        List<String> customers = Collections.list(e);
        String newCustomerStatusField = SysRegistryUtils.getInstance().getStringRegistryValue(
                "customer_card_new_customer_status_field_no", "100588");
        String exchangeCustomersStatusField = SysRegistryUtils.getInstance().getStringRegistryValue(
                "customer_card_exchange_status_field_no", "901");
        String exchangeCustomersSfaIdField = SysRegistryUtils.getInstance().getStringRegistryValue(
                "customer_card_exchange_sfaid_field_no", "902");
        int creationDateBack = SysRegistryUtils.getInstance().getRegistryValue(
                "customer_exchange_creation_date_days_back", 30);
        String creationDateField = SysRegistryUtils.getInstance().getStringRegistryValue(
                "customer_card_creation_date_field_no", "903");
        String objectToTransformField = SysRegistryUtils.getInstance().getStringRegistryValue(
                "customer_card_object_to_transform_field_no", "38700235");

        SysRegistryUtils.getInstance().getStringRegistryValue(
                "customer_card_exchange_filter_by_field_no", "301441");

        SysRegistryUtils.getInstance().getStringRegistryValue(
                "customer_card_agreement_to_sign_field_no", "0");
        String agreementSignedField = SysRegistryUtils.getInstance().getStringRegistryValue(
                "customer_card_agreement_signed_field_no", "0");

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        // Allowed statuses are the category 256 dictionary entries with SLO_NUM1 = 0; a status
        // field value outside this list rejects the customer.
        Cursor filterCSValuesCursor = db.rawQuery("select SLO_ID from slownik where SLO_NUM1 = 0 and SLO_ID_KATEG = 256", null);
        List<String> validFilterCSValues = new ArrayList<String>();
        while (filterCSValuesCursor.moveToNext()) {
            validFilterCSValues.add(filterCSValuesCursor.getString(0));
        }
        filterCSValuesCursor.close();
        Boolean unitOk;
        // When true, a candidate also needs "1" in the agreement-signed field; a form without that
        // field reads as "0" and is rejected.
        boolean checkAssetsInCC = CustomerFormUtils.checkAssetsInCC(unwantedCustomerId);
        for(String customerId : customers) {
            unitOk = true;

            if(checkAssetsInCC && !getInstance().getCustomerFieldValue(customerId, agreementSignedField).equals("1"))
                unitOk = false;

            // The flag is unboxed, so every candidate id must be a key of customersToShow. Each
            // form field is checked by the rule matching its number; rules whose field the form
            // lacks are never applied.
            if(customersToShow.get(customerId) && !customerId.equals(unwantedCustomerId) && unitOk) {
                for(CustomerFormItem customer : customersForms.get(customerId)) {
                    if(customer.getUipBdNr().equals(newCustomerStatusField)) {
                        if(!validFilterCSValues.contains(customer.getValue()))
                            unitOk = false;
                    }
                    else if(customer.getUipBdNr().equals(exchangeCustomersStatusField)) {
                        if(customer.getValue().equals(substituteClientUsed))
                            unitOk = false;
                    }
                    else if(customer.getUipBdNr().equals(exchangeCustomersSfaIdField)) {
                        // Any linked value other than "0" or empty rejects the customer.
                        if(!customer.getValue().equals("0") && !customer.getValue().equals(""))
                            unitOk = false;
                    }
                    else if(customer.getUipBdNr().equals(creationDateField)) {
                        Date parsed = null;
                        // The "yyy" pattern still parses a four-digit year; an unparsable value
                        // leaves parsed null and rejects the customer.
                        SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd");
                        try { parsed = format.parse(customer.getValue()); } catch (Exception ignored) { }

                        // Age counts whole days by integer division, and the customer passes while
                        // the age does not exceed creationDateBack. With the default 30, an age of
                        // 30 days plus some hours gives 30 - 30 = 0 and passes; 31 days gives -1
                        // and fails.
                        if(parsed == null || creationDateBack
                                - ((new Date().getTime() - parsed.getTime()) / (1000L * 60 * 60 * 24)) < 0)
                            unitOk = false;
                    }
                    else if(customer.getUipBdNr().equals(objectToTransformField)) {
                        if(!customer.getValue().equals("1"))
                            unitOk = false;
                    }
                    // The first failed rule ends the scan of this form.
                    if(!unitOk)
                        break;
                }
                if(unitOk)
                    result.add(customerId);
            }
        }

        // Survivors then pass through substituteFilters with the same column logic as the main
        // list; a null or empty substitute filter keeps them all.
        return getCustomersToShow(result, substituteFilters);
    }

    /**
     * Returns the live table, so a caller's changes affect every later filtering call.
     */
    public Hashtable<String, Boolean> getCustomersToShow() {
        return customersToShow;
    }

    public List<String> getCustomersToShow(List<String> customersToFilter) {
        return getCustomersToShow(customersToFilter, activeFilter);
    }

    /**
     * Keeps, in the given order, the visible candidates that pass filter; a null or empty filter
     * keeps every visible candidate. Items on one field number are ORed, and different field
     * numbers are ANDed.
     */
    public List<String> getCustomersToShow(List<String> customersToFilter, Hashtable<String, CustomerFilterItem> filter) {
        List<String> result = new ArrayList<>();
        if(customersToFilter == null) {
            customersToFilter = Collections.list(customersToShow.keys());
        }
        Enumeration<String> e = Collections.enumeration(customersToFilter);
        while (e.hasMoreElements()) {
            String index = e.nextElement();
            if (customersToShow.get(index)) {
                boolean skip = true;
                if (filter != null && filter.size() > 0) {
                    skip = false;
                    Vector<CustomerFormItem> customerForm = customersForms.get(index);
                    // per column: 1 if any filter on it is fulfilled, 0 otherwise
                    Hashtable<String, Integer> columns = new Hashtable<String, Integer>();
                    Enumeration<CustomerFilterItem> hashElements = filter.elements();
                    while (hashElements.hasMoreElements()) {
                        CustomerFilterItem filterItem = hashElements.nextElement();
                        // Copies the value entered in the filter's form item into the filter item
                        // before testing, so the shared filter objects are modified on every call.
                        filterItem.setValue(filterItem.getValueFormItem().getValue());
                        for (int i = 0; i < customerForm.size(); i++) {
                            if (customerForm.get(i).getUipBdNr().equals(filterItem.getValueFormItem().getUipBdNr())) {
                                if (filterItem.isValueFulFilCondition(customerForm.get(i).getValue())) {
                                    columns.put(filterItem.getValueFormItem().getUipBdNr(), 1);
                                } else {
                                    if (columns.get(filterItem.getValueFormItem().getUipBdNr()) == null) {
                                        columns.put(filterItem.getValueFormItem().getUipBdNr(), 0);
                                    }
                                }
                            }
                        }
                    }
                    // skip ends true only if every column is 1; a form containing none of the
                    // filtered fields leaves columns empty and the customer is dropped. Example:
                    // two items on field A, one failing and one passing, give A = 1; a failing
                    // item on B gives B = 0, so the customer is excluded.
                    Enumeration<Integer> hashVal = columns.elements();
                    while (hashVal.hasMoreElements()) {
                        if (hashVal.nextElement() == 0) {
                            skip = false;
                            break;
                        }
                        skip = true;
                    }
                }

                if (skip) {
                    result.add(index);
                }
            }
        }
        return result;
    }

    /**
     * True only when at least one item finds its field in the form and no matched item fails;
     * items whose field is absent are ignored, and a null or empty filter gives false. Here items
     * on the same field are ANDed, and the customer must have a form.
     */
    public boolean isCustomerFullFillGivenFilters(Hashtable<String, CustomerFilterItem> filter, String customerId) {
        boolean result = false;
        if(filter != null && filter.size() > 0) {
            Vector<CustomerFormItem> customerForm = customersForms.get(customerId);

            Enumeration<CustomerFilterItem> hashElements = filter.elements();
            while (hashElements.hasMoreElements()) {
                CustomerFilterItem filterItem = hashElements.nextElement();
                filterItem.setValue(filterItem.getValueFormItem().getValue());
                boolean failed = false;

                for (int i = 0; i < customerForm.size(); i++) {
                    if (customerForm.get(i).getUipBdNr().equals(filterItem.getValueFormItem().getUipBdNr())) {
                        if (!filterItem.isValueFulFilCondition(customerForm.get(i).getValue())) {
                            result = false;
                            failed = true;
                            break;
                        } else result = true;
                    }
                }
                if (failed) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Evaluated left to right: an "I" item is ANDed into the current group, a "LUB" item opens a
     * new group, and the customer passes if any group is true. Example: A, I B, LUB C gives (A and
     * B) or C. The first item's operator is ignored, later items with another operator do not
     * count, and a null or empty list passes.
     */
    public boolean isUserFullFillGivenProfileFilters(Vector<ProfileFilterItem> profileFilters, String customerId) {
        boolean result = true;
        if(profileFilters != null && profileFilters.size() > 0) {
            Vector<Boolean> results = new Vector<>();
            for (int i = 0; i < profileFilters.size(); i++) {
                ProfileFilterItem item = profileFilters.get(i);
                boolean check = checkProfile(item, customerId);
                if (i == 0) {
                    results.add(check);
                } else {
                    if (item.getFieldsOperatorValue().equals("I")) {
                        if (!(check && results.get(results.size() - 1))) {
                            results.setElementAt(false, results.size() - 1);
                        }
                    }
                    if (item.getFieldsOperatorValue().equals("LUB")) {
                        results.add(check);
                    }
                }
            }
            boolean done = false;
            for (int i = 0; i < results.size(); i++) {
                if (results.get(i)) {
                    result = true;
                    done = true;
                    break;
                }
            }
            if(!done)
                result = false;
        }
        return result;
    }
    /**
     * False, and logged, when the customer has no form; false when the form lacks the item's
     * field; otherwise the item's checkValue on the first matching field decides.
     */
    private boolean checkProfile(ProfileFilterItem item, String customerId) {
        boolean result = false;
        // get customerForm
        Vector<CustomerFormItem> customerForm = customersForms.get(customerId);
        if (customerForm != null) {
            // is uipindex in customerformitem?
            for (int i = 0; i < customerForm.size(); i++) {
                if (customerForm.get(i).getUipBdNr().equals(item.getUipIndex())) {
                    result = item.checkValue(customerForm.get(i).getValue());
                    break;
                }
            }
        } else {
            Bpower2Logs.Companion.e(TAG, "When checking customer profile customer forms were not found for customer with id " + customerId);
        }
        return result;
    }
    /**
     * Only sets flags and keeps the forms; an id without a form gains a false flag, so the
     * filtering methods skip it before reading any form.
     */
    public void hideCustomersById(ArrayList<String> customersIds) {
        for (int i = 0; i < customersIds.size(); i++) {
            customersToShow.put(customersIds.get(i), false);
        }
    }

    public void registerCustomListListener(DPCFCustomerListListenerInterface listListenerInterface) {
        this.customerListListener = listListenerInterface;
    }
    /**
     * Clears the slot only if this exact listener is held, so a late unregister cannot remove a
     * newer listener.
     */
    public void unregisterCustomListListener(DPCFCustomerListListenerInterface listListenerInterface) {
        if (this.customerListListener == listListenerInterface) {
            this.customerListListener = null;
        }
    }
    public void onDPCFListDeleted(ArrayList<String> customerIds) {
        if(customerListListener != null) {
            customerListListener.deletedCustomersIds(customerIds);
        }
    }

    public void onDPCFListAdded(ArrayList<String> customerIds) {
        if(customerListListener != null) {
            customerListListener.addedCustomersIds(customerIds);
        }
    }

    public void onDPCFListSet(List<String> customerIds, String value) {
        if(customerListListener != null) {
            customerListListener.setCustomersValue(customerIds, value);
        }
    }

    /**
     * Returns an empty string when no listener is registered.
     */
    public String getDPCFCustomerValue(String customerId) {
        if(customerListListener != null) {
            return customerListListener.getCustomerValue(customerId);
        }
        return "";
    }
    /**
     * These getters return the internal collections themselves, so callers see and cause later
     * changes.
     */
    public Hashtable<String, CustomerCardFilterItem> getFilterItems() {
        return customerCardsFiltersItems;
    }
    public Vector<String> getFiltersOrder() {
        return customerCardsFiltersOrder;
    }

    /**
     * rebuildSavedFiltersList replaces these objects, so an earlier reference keeps the old
     * contents.
     */
    public Hashtable<String, String> getSavedFilters() {
        return savedFilters;
    }
    public Vector<String> getSavedFiltersOrder() {
        return savedFiltersOrder;
    }


    public String getCurrentFilterId() {
        return currentFilterId;
    }
    /**
     * Only stored; nothing here loads the filter it names.
     */
    public void setCurrentFilterId(String currentFilterId) {
        this.currentFilterId = currentFilterId;
    }

    /**
     * Kept by reference, and getCustomersToShow writes into its items, so the caller's filter
     * objects change too.
     */
    public void setActiveListFilter(Hashtable<String, CustomerFilterItem> newFilter) {
        this.activeFilter = newFilter;
    }

    /**
     * extraFiltersMap starts null and only clearExtraFilters creates it, so that call must come
     * before this one, applyExtraFilter and getExtraFilter.
     */
    public void setExtraFilter(Integer filterId, Hashtable<String, CustomerFilterItem> newFilter) {
        extraFiltersMap.put(filterId, newFilter);
    }

    /**
     * Stores a reference, so later edits to the active filter's items also appear after
     * applyBackupFilter.
     */
    public void backUpFilter(){
        backupFilter = activeFilter;
    }

    /**
     * An unknown id sets the active filter to null, which getCustomersToShow treats as no
     * filtering.
     */
    public void applyExtraFilter(Integer filterIndex){
        activeFilter = extraFiltersMap.get(filterIndex);
    }

    public void applyBackupFilter(){
        activeFilter = backupFilter;
    }

    /**
     * Null until clearExtraFilters has run once.
     */
    public Set<Integer> getExtraFiltersIds(){
        return extraFiltersMap == null ? null : extraFiltersMap.keySet();
    }

    public Hashtable<String, CustomerFilterItem> getExtraFilter(Integer id){
        return extraFiltersMap.get(id);
    }

    /**
     * Creates the map on the first call and empties it on later ones.
     */
    public void clearExtraFilters(){
        if(extraFiltersMap != null){
            extraFiltersMap.clear();
        }
        else{
            extraFiltersMap = new HashMap<>();
        }
    }

    public Hashtable<String, CustomerFilterItem> getActiveListFilter() {
        return activeFilter;
    }

    public Hashtable<String, CustomerFilterItem> getSubstituteFilters() {
        return substituteFilters;
    }

    public void setSubstituteFilters(Hashtable<String, CustomerFilterItem> substituteFilters) {
        this.substituteFilters = substituteFilters;
    }

    public int getNumberOfCustomersOnScreen() {
        return numberOfCustomersOnScreen;
    }

    public void setNumberOfCustomersOnScreen(int customers) {
        this.numberOfCustomersOnScreen = customers;
    }

    /**
     * Uses only the stored rep_id preference, not getRepId. Each row maps its first column to its
     * third, ordered by FLT_NAZWA, into newly created collections.
     */
    public void rebuildSavedFiltersList() {
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        savedFilters = new Hashtable<String, String>();
        savedFiltersOrder = new Vector<>();

        String query = "select * from FILTR where FLT_ID_REP = ? order by FLT_NAZWA";
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{repId});

        while (cursor.moveToNext()) {
            savedFilters.put(cursor.getString(0), cursor.getString(2));
            savedFiltersOrder.add(cursor.getString(0));
        }

        cursor.close();
    }

    /**
     * Adds one customer by the same rep and specialisation rules as the constructor, without the
     * deletion-flag check. Nothing is added when no form configuration matches. An existing entry
     * for the id is replaced, and saved filters are reloaded afterwards.
     */
    public void addNewCustomerToList(String clientId){
        String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
        if (repId.length() == 0) {
            repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        }
        String sql =
                "select UKK_ID_FORM " +
                        "from KLIENT k " +
                        "left join R1KLI_REP r on k.KLI_ID = r.R1KR_ID_KLIENT " +
                        "left join UI_KARTA_KONFIG UKK on k.KLI_SLO_TYP = ukk.UKK_SLO_TYP " +
                        "where KLI_ID = ? AND " +
                        "UKK_SLO_STANOWISKO = (select REP_SLO_RODZAJ from REP where REP_ID = ?)";
        Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, new String[]{clientId, repId});

        if (cur.moveToFirst()) {
            CustomerFormBuilderTask customerFormBuilder = new CustomerFormBuilderTask();
            Vector<CustomerFormItem> clientForm = customerFormBuilder.buildCustomerCardForm(clientId, cur.getString(0), null);
            customersForms.put(clientId, clientForm);
            customersToShow.put(clientId, true);
        }
        cur.close();

        rebuildSavedFiltersList();
    }

    public String getSubstituteClientUsed() {
        return substituteClientUsed;
    }
}
