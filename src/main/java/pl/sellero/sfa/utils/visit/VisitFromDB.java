/*
 * Loads today's started visits for the current rep from WIZYTA into four lists, ordered by start
 * time. The lists are filled row by row, so index i in each one refers to the same visit.
 * getDataFromDB must run before the getters; until then they return null.
 */
package pl.sellero.sfa.utils.visit;

import android.database.Cursor;

import java.util.ArrayList;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

//this class will query database and fill fetched data into ArrayLists
public class VisitFromDB {
    /**
     * Position in the array from PresenceHandler.getCurrentDay whose value is compared with
     * WIZ_DZIEN.
     */
    private static final Integer DATE_PART_DAY = 2;
    private String detailsQuery;
    private ArrayList id;
    private ArrayList visIdCustomer;
    private ArrayList visDay;
    private ArrayList visIsFinish;
    /**
     * Evaluated once when the object is constructed, so the rep id is fixed for the instance's
     * lifetime.
     */
    private  String visRepId =  SFARuntime.getInstance().getSfaPersistence().getRepId(true);
    public void getDataFromDB() {
        //We want today data
        PresenceHandler presenceHandler =new PresenceHandler();
        String[] currentDateDetails = presenceHandler.getCurrentDay();
        // Excludes visits whose start time is SQL NULL or the literal text 'null', i.e. those not
        // yet started.
        detailsQuery = "select WIZ_ID, WIZ_ID_REP, WIZ_ID_KLIENT, WIZ_DZIEN, WIZ_ZAKONCZONA from WIZYTA WHERE WIZ_ID_REP ="
                + visRepId + " AND (WIZ_CZAS_OD IS NOT NULL AND WIZ_CZAS_OD <>'null') AND WIZ_DZIEN ='"
                + currentDateDetails[DATE_PART_DAY] + "' ORDER BY WIZ_CZAS_OD";

        Cursor cursor = SFARuntime.getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(detailsQuery, null);
        // Recreated on every call, so loading again replaces earlier results instead of appending
        // to them.
        id = new ArrayList<>();
        visIdCustomer = new ArrayList<>();
        visDay = new ArrayList<>();
        visIsFinish = new ArrayList<>();
        while(cursor.moveToNext()) {

            try {
                id.add(cursor.getString(0));
                visIdCustomer.add(cursor.getString(2));
                visDay.add(cursor.getString(3));
                visIsFinish.add(cursor.getString(4));

            } catch (Exception ex)
            {
               // A failing row is logged and the loop moves on to the next row.
               Bpower2Logs.Companion.i(VisitFromDB.class.getSimpleName(), ex.getMessage());
            }
        }
        cursor.close();
    }
    /**
     * Returns the live list itself, so changes made by a caller show up here too.
     */
    public ArrayList getId()
    {
        return id;
    }
    public ArrayList getVisIdCustomer()
    {
        return visIdCustomer;
    }
    public ArrayList getVisDay()
    {
        return visDay;
    }
    public ArrayList getVisIsFinish()
    {
        return visIsFinish;
    }



}
