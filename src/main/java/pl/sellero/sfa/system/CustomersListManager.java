/*
 * Decides, for one customer id, whether the customer list may be shown and whether visits are
 * blocked by the customer's status, and builds the message shown when they are. Both decisions are
 * computed by prepareData on the first call to any public method and then cached in fields for the
 * life of the instance, so later database changes are not seen. The list check reads the
 * dictionary of blocked statuses and, for a blocked customer, today's journal entries; the visit
 * block compares KLI_IS_DELETED with a comma-separated registry setting.
 */
package pl.sellero.sfa.system;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.SysRegistryUtils;

/**
 * Klasa sprawdza czy na danym kliencie można wykonać wizytę oraz pozwala na wyświetlenie <br>
 * listy klientów (na podstawie uprawnień). <br>
 * Wykonuje dane zapytania tylko raz, a następnie podaje z pamięci.
 *
 */
public class CustomersListManager {

    private String customerId;

    private boolean showListForThisCustomer;
    private boolean blockVisitForDeletedCustomers;

    /**
     * Guards the cache: once true, neither query runs again for this instance.
     */
    private boolean isDataReady = false;

    public CustomersListManager( String customerId ) {

        this.customerId = customerId;
    }

    private boolean isCustomerStatusBlocked() {

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        // kategoria 256 - statusy klienta oznaczone jako blokowane (slo_num1 = 1)
        Cursor cur = db.rawQuery( "Select slo_id from slownik where slo_id_kateg = 256 and slo_num1 = 1", null );

        boolean isBlocked = false;
        String customerStatus = CustomersList.getInstance().getCustomerStatus( customerId );

        // Scans every blocked status id and stops at the first one equal to the customer's status
        // string.
        while ( cur.moveToNext() ) {

            if ( cur.getString( 0 ).equals( customerStatus ) ) {
                isBlocked = true;
                break;
            }
        }

        cur.close();

        return isBlocked;
    }

    private boolean showListForThisCustomer() {

        boolean showList = true;

        // Dla blokowanego klienta sprawdzamy, czy w dzienniku jest wpis z dzisiejsza data.
        if ( isCustomerStatusBlocked() ) {

            final String repId = SFARuntime.getInstance().getSfaPersistence().getRepId( true );

            // typ zdarzenia w dzienniku
            final String logType = "4";
            // The journal description must match exactly, e.g. customer "123" needs the text
            // "insert, 123".
            final String desc = "insert, " + customerId;

            // Today comes from the device clock as yyyy-MM-dd and is compared with date(DZN_DATA)
            // through the alias d.
            Date today = Calendar.getInstance().getTime();
            String strDzisiaj = new SimpleDateFormat( "yyyy-MM-dd" ).format( today );

            String[] params = new String[] { logType, repId, desc, strDzisiaj };

            String sql =
                "select date(DZN_DATA) as d from DZIENNIK where DZN_ZDARZENIE = ? and DZN_ID_REP = ? and DZN_OPIS = ? and d = ?";

            Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery( sql, params );

            // A blocked customer gets the list only if at least one matching entry exists today; a
            // customer that is not blocked always gets it.
            showList = cur.getCount() != 0;
            cur.close();
        }

        return showList;
    }

    private boolean blockVisitForDeletedCustomers() {

        String settings =
            SysRegistryUtils.getInstance().getStringRegistryValue( "visit_block_work_for_customer_status_enums", "" );

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        String sql = "select KLI_IS_DELETED from KLIENT where KLI_ID = ?";
        Cursor cur = db.rawQuery( sql, new String[] { customerId } );

        boolean isOnBlockedDeletedStatusList = false;

        // With no KLIENT row for the id, the visit is not blocked.
        if ( cur.moveToFirst() ) {
            String customerStatus = cur.getString( 0 );
            // Entries are not trimmed, so a setting "1, 2" holds " 2" and a status "2" does not
            // match.
            HashSet<String> statusList = new HashSet<>( Arrays.asList( settings.split( "," ) ) );
            isOnBlockedDeletedStatusList = statusList.contains( customerStatus );
        }

        cur.close();
        return isOnBlockedDeletedStatusList;
    }

    /**
     * Zwraca wiadomosc, ze nie mozna wejsc w wizyte z powodu aktualnego statusu klienta
     */
    public String getBlockedMessage() {

        prepareData();
        String result = "";

        // The else branch is taken whenever the status block is off, whatever the list check
        // returned.
        if ( blockVisitForDeletedCustomers ) {

            String caption = "";

            CustomerFormItem item = null;
            // Any exception while reading the form is only logged; item stays null and the caption
            // stays empty.
            try {
                for ( CustomerFormItem i : CustomersList.getInstance().getCustomerForm( customerId ) ) {

                    if ( i.getUipBdNr() == null ) {
                        continue;
                    }

                    if ( i.getUipBdNr().equals( "klientkli_is_deleted" ) ) {
                        item = i;
                        break;
                    }
                }
            }
            catch ( Exception e ) {
                Log.d( CustomersListManager.class.getSimpleName(), e.getMessage() );
            }

            if ( item != null && item.getSloValues() != null ) {

                // Starts from the raw stored value and swaps in the description (index 1) of the
                // first entry whose symbol (index 0) equals it.
                caption = item.getValue();

                for ( int i = 0; i < item.getSloValues().size(); i++ ) {

                    String slo_sym = item.getSloValues().get( i )[0];
                    String slo_opis = item.getSloValues().get( i )[1];

                    if ( item.getValue().equals( slo_sym ) ) {
                        caption = slo_opis;
                        break;
                    }
                }
            }

            String msg = SFARuntime.getInstance().getAppContext().getString( R.string.visit_blocked_for_deleted_client );
            // The caption is wrapped in double quotes before it replaces the [STATUS] placeholder.
            msg = msg.replace( "[STATUS]", "\"" + caption + "\"" );
            result = msg;

        } else {
            result = SFARuntime.getInstance().getAppContext().getString( R.string.visit_not_for_new_customer_message );
        }

        return result;
    }

    private void prepareData() {

        if ( !isDataReady ) {

            showListForThisCustomer = showListForThisCustomer();
            blockVisitForDeletedCustomers = blockVisitForDeletedCustomers();
            isDataReady = true;
        }
    }

    public boolean isShowListForThisCustomer() {

        prepareData();
        return showListForThisCustomer;
    }

    public boolean isBlockVisitForDeletedCustomers() {

        prepareData();
        return blockVisitForDeletedCustomers;
    }
}
