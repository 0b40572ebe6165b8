/*
 * Collects, during a synchronization, which new records arrived so the app can report them, and
 * turns those notes into per-category counts. Sync code calls clear() and then the add methods as
 * rows come in. The count getters later read the collections, some directly and some by querying
 * the local database to keep only items that concern the current rep. The single shared instance
 * holds all state, so notes from one run stay until the next clear(), and areNewItems() combines
 * every counter into one yes/no answer.
 */
package pl.sellero.sfa.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import pl.sellero.sfa.SFARuntime;

public class SyncNoticeManager
{
    /**
     * Created eagerly when the class loads, so getInstance() never returns null and every caller
     * shares the same collections.
     */
    private static SyncNoticeManager instance = new SyncNoticeManager();

    /**
     * Only changed through setHasDataToShow; nothing in this class derives it from the collected
     * counts.
     */
    private boolean hasDataToShow;

    /**
     * This and most other collections stay null until clear() runs. Their add methods need clear()
     * first or they throw NullPointerException, while the getters treat null as zero.
     */
    private List<String> newClientsList;

    private List<String> newProductsList;

    /**
     * Maps a rep id to how many new work plans arrived for that rep; the sales and DPCF plan maps
     * below count the same way.
     */
    private Map<String, Integer> newWorkPlansMap;

    private Map<String, Integer> newSalesPlanMap;

    private Map<String, Integer> newDpcfPlanMap;

    /**
     * Form ids from addOldForm, looked up in UI_NAZWA_PRZYPISANIE by getFormsCount.
     */
    List<Integer> oldFormsList;

    /**
     * Form ids from addNewForm, looked up in UI_PRZYPISANIE by getFormsCount.
     */
    List<Integer> newFormsList;

    private List<Integer> newMessagesList;

    /**
     * Keyed by the document number passed to addMagDoc, holding how many times that number was
     * added.
     */
    private Map<String, Integer> newMagDocsMap;

    /**
     * Ids passed to addClientSalePlan; only their count is used, added to the rep's plans in
     * getSalePlanCounter.
     */
    List<Integer> clientSalesPlans;

    /**
     * Creates only the message list and the warehouse document map, so addMessage and addMagDoc
     * work before the first clear() while the other add methods do not.
     */
    private SyncNoticeManager()
    {
        hasDataToShow = false;
        newMessagesList = new ArrayList<>();
        newMagDocsMap = new HashMap<>(  );
    }

    public static SyncNoticeManager getInstance()
    {
        return instance;
    }

    /**
     * Replaces every collection with an empty one, dropping all notes from the previous run;
     * hasDataToShow is left as it was.
     */
    public void clear()
    {
        newClientsList = new ArrayList<>();
        newProductsList = new ArrayList<>();
        newWorkPlansMap = new HashMap<>();
        newSalesPlanMap = new HashMap<>();
        newDpcfPlanMap = new HashMap<>();
        oldFormsList = new ArrayList<>();
        newFormsList = new ArrayList<>();
        newMessagesList = new ArrayList<>();
        newMagDocsMap = new HashMap<>(  );
        clientSalesPlans = new ArrayList<>( );
    }

    public void addMessage(int messageId)
    {
        newMessagesList.add( messageId );
    }

    /**
     * Repeats of the same number are counted: adding "D1" twice leaves D1 mapped to 2.
     */
    public void addMagDoc(String docNo)
    {
        Integer counter = newMagDocsMap.get( docNo );
        counter = counter == null ? 1 : ++counter;
        newMagDocsMap.put( docNo, counter );
    }

    public int getMagDocCounter(String docType)
    {
        return newMagDocsMap == null ? 0 : ( newMagDocsMap.get( docType ) == null ? 0 : newMagDocsMap.get( docType ) );
    }

    public void addClient(String clientId)
    {
        newClientsList.add( clientId );
    }

    /**
     * Returns true only for the listed table names and false for any other; the chosen setting
     * name matters only in being non-null. A null tableName makes the string switch throw
     * NullPointerException.
     */
    public static boolean shouldMakeNoticeForTable( String tableName )
    {
        String settingName;
        switch( tableName )
        {
            case "KLIENT":
                settingName = "new_objects_list_show_customers";
                break;
            case "TOWAR3":
                settingName = "new_objects_list_show_products";
                break;
            case "TRASA_NAZWA":
                settingName = "new_objects_list_show_work_plans";
                break;
            case "DOKUMENT_MAG":
                settingName = "new_objects_list_show_incoming_wh_docs";
                break;
            case "PLAN_SPRZEDAZY_REP":
            case "PLAN_SPRZEDAZY_KLI":
                settingName = "new_objects_list_show_sales_plans";
                break;
            case "PLAN_DEF":
                settingName = "new_objects_list_show_dpcf_plans";
                break;
            case "UI_FORMULARZ":
            case "UI_NAZWA":
                settingName = "new_objects_list_show_form";
                break;
            case "SMS":
                settingName = "new_objects_list_show_messages";
                break;
            default:
                settingName = null;
        }
        return settingName != null;
    }

    public boolean isHasDataToShow()
    {
        return hasDataToShow;
    }

    public void setHasDataToShow(boolean hasDataToShow)
    {
        this.hasDataToShow = hasDataToShow;
    }

    public int getRepMessageCount()
    {
        int msgCount = 0;
        if( newMessagesList == null )
        {
            return 0;
        }

        final int size = newMessagesList.size();
        if( size > 0 )
        {
            // Counts only the noted message ids that are addressed to the current rep through
            // SMS_REP, with one placeholder per id so the ids go in as bound arguments.
            StringBuilder query = new StringBuilder( "select count(SMS_ID) from SMS join SMS_REP on SMS_REP.SMSR_ID_SMS = SMS.SMS_ID where SMSR_ID_REP = ? and SMS_ID in(" );

            // Slot 0 holds the rep id for SMSR_ID_REP and slots 1..size hold the message ids in
            // list order. For ids [5, 7] the arguments are [rep, "5", "7"] and the list text ends
            // up as "in(?, ? ) ".
            String[] selectionArgs = new String[size + 1];
            selectionArgs[0] = SFARuntime.getInstance().getSfaPersistence().getRepId( false );
            for( int i = 0; i < size; ++i )
            {
                selectionArgs[i + 1] = "" + newMessagesList.get( i );
                query.append( "?, " );
            }
            // drop the trailing comma
            query.deleteCharAt( query.length() - 2 );
            query.append( ") " );
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery( query.toString(), selectionArgs );
            // An empty result leaves the count at zero.
            if( cursor.moveToFirst() )
            {
                msgCount = cursor.getInt( 0 );
            }
            cursor.close();
        }
        return msgCount;

    }

    public int getNewClientCount()
    {
        if( newClientsList == null )
        {
            return 0;
        }

        int count = 0;

        // A client counts only when its id maps to true in the customers-to-show table. Ids absent
        // from it or mapped to false are skipped, and an id noted twice counts twice.
        Hashtable<String, Boolean> customersToShow = CustomersList.getInstance().getCustomersToShow();
        for( String clientExId : newClientsList )
        {
            if( customersToShow.get( clientExId ) != null && customersToShow.get( clientExId ) )
            {
                ++count;
            }
        }

        return count;
    }

    public int getNewProductsCount()
    {
        return newProductsList == null ? 0 : newProductsList.size();
    }

    public void addNewProduct( String productId )
    {
        newProductsList.add( productId );
    }

    /**
     * Each call adds one for the rep: a first call stores 1, and later calls increment it.
     */
    public void addNewWorkPlan(String repId)
    {
        Integer newVal = newWorkPlansMap.get( repId );
        newVal = newVal != null ? ++newVal : 1;
        newWorkPlansMap.put( repId, newVal );
    }

    public int getWorkPlanCounter(String repId)
    {
        return newWorkPlansMap == null ? 0 : ( newWorkPlansMap.get( repId ) == null ? 0 : newWorkPlansMap.get( repId ) );
    }

    public void addNewSalePlan(String repId)
    {
        Integer newVal = newSalesPlanMap.get( repId );
        newVal = newVal != null ? ++newVal : 1;
        newSalesPlanMap.put( repId, newVal );
    }

    public int getSalePlanCounter(String repId)
    {
        // The rep's own plans and the client plan ids are summed and halved with integer division:
        // 3 rep plans plus 2 client plans give 5 / 2 = 2.
        int repSalePlans = newSalesPlanMap == null ? 0 : ( newSalesPlanMap.get( repId ) == null ? 0 : newSalesPlanMap.get( repId ) );
        return (repSalePlans + (clientSalesPlans == null ? 0 : clientSalesPlans.size())) / 2;
    }

    public void addNewDpcfPlan(String repId)
    {
        Integer newVal = newDpcfPlanMap.get( repId );
        newVal = newVal != null ? ++newVal : 1;
        newDpcfPlanMap.put( repId, newVal );
    }

    public int getDpcfPlanCounter(String repId)
    {
        return newDpcfPlanMap == null ? 0 : ( newDpcfPlanMap.get( repId ) == null ? 0 : newDpcfPlanMap.get( repId ) );
    }

    public void addOldForm(int formId)
    {
        oldFormsList.add( formId );
    }

    public void addNewForm(int formId)
    {
        newFormsList.add( formId );
    }

    public void addClientSalePlan( int zbId)
    {
        clientSalesPlans.add( zbId );
    }

    public int getFormsCount()
    {
        // Both form lists are created together by clear(), so checking one tells whether clear()
        // has run.
        if( oldFormsList == null)
        {
            return 0;
        }
        int newFormsCount = 0;

        // Ids are joined as "3, 8, " and the last two characters are cut, giving "in (3, 8)". Each
        // active assignment row accepted by checkAllowedRep adds one, so a form with several
        // accepted rows counts several times.
        if( oldFormsList.size() > 0 )
        {
            StringBuilder oldFormsString = new StringBuilder();
            for(int formZb : oldFormsList)
            {
                oldFormsString.append( formZb ).append( ", " );
            }
            String repFormsQuery = "select UNP_ENUM_REP, UNP_ID_ZB_REP from UI_NAZWA_PRZYPISANIE where UNP_ID_UIN in (" + oldFormsString.substring(0, oldFormsString.length() -2 ) + ")" +
                    " and UNP_AKTYW = 1";
            Cursor newFormsCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(repFormsQuery, null);
            while( newFormsCursor.moveToNext() )
            {
                if(GroupMembershipUtils.checkAllowedRep(newFormsCursor.getInt( 0 ), newFormsCursor.getString( 1 )))
                {
                    ++newFormsCount;
                }
            }
            newFormsCursor.close();
        }
        // Same counting against UI_PRZYPISANIE for forms from addNewForm; the totals of both
        // queries are added.
        if( newFormsList.size() > 0 )
        {
            StringBuilder newFormsNoPlanString = new StringBuilder( );
            for(int formId : newFormsList)
            {
                newFormsNoPlanString.append( formId ).append( ", " );
            }
            String repNewFormsQuery = "select UIS_ENUM_REP, UIS_ID_ZB_REP from UI_PRZYPISANIE where UIS_AKTYW = 1 and UIS_ID_FORM " +
                    "in (" + newFormsNoPlanString.substring(0, newFormsNoPlanString.length() -2 ) + ")";
            Cursor newFormsCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(repNewFormsQuery, null);
            while( newFormsCursor.moveToNext() )
            {
                if(GroupMembershipUtils.checkAllowedRep(newFormsCursor.getInt( 0 ), newFormsCursor.getString( 1 )))
                {
                    ++newFormsCount;
                }
            }
            newFormsCursor.close();
        }

        return newFormsCount;
    }

    public boolean areNewItems()
    {
        // One rep id is read up front and used for every per-rep counter.
        final String repId = SFARuntime.getInstance().getSfaPersistence().getRepId( false );

        // The || chain stops at the first non-zero counter, so the database queries in
        // getFormsCount and getRepMessageCount run only when every earlier count is zero.
        return getNewClientCount() != 0
                || getNewProductsCount() != 0
                || getWorkPlanCounter( repId ) != 0
                || getSalePlanCounter( repId ) != 0
                || getDpcfPlanCounter( repId ) != 0
                || getFormsCount() != 0
                || getMagDocCounter( repId ) != 0
                || getRepMessageCount() != 0;
    }
}
