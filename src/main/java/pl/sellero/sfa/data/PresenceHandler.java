/*
 * Loads a representative's work-day records and classifies whether work may proceed. The
 * constructor takes the rep id stored in persistence and reads the row for the given date into
 * currentDay and the latest earlier row into lastModifiedDay, both as raw column strings. The
 * other methods then read fixed column positions from those arrays: 0 is the id, 3 presence, 6 and
 * 7 start and end time, 9 the finished flag, and 15 and 16 the counters. isValidOperationalState
 * turns the two rows into a state code, and the isWorkDayRegistered overloads reduce that code to
 * a yes/no answer. The nested ErrorHandler singleton shows errors.
 */
package pl.sellero.sfa.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class PresenceHandler implements pl.sellero.sfa.common.PresenceHandler
{

    public final static int PRESENCE_NOT_REGISTERED              = 1;
    public final static int VALID_OPERATIONAL_STATE              = 2;
    public final static int CURRENT_DAY_NOT_FINNISHED            = 3;
    public final static int PREVIOUS_DAY_NOT_FINNISHED           = 0;
    public final static int REGULAR_FINALIZATION_PROCEDURE       = 4;
    public final static int SHUT_DOWN                            = 5;

    /**
     * Stays null when no row matches, which is how the state logic tells that the day was not
     * registered.
     */
    private String []       currentDay;
    private String []       lastModifiedDay;
    private String          idToOperate;
    private Calendar        cal;

    public PresenceHandler()
    {
        this(new Date());
    }

    public PresenceHandler(Date day)
    {
        try
        {
            cal = Calendar.getInstance();
            SimpleDateFormat sdparam2 = new SimpleDateFormat("yyyy-MM-dd");
            String[] args = new String[]{SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""),
                    sdparam2.format(day)};

            String sSQL = "select * from DZIENPRACY where DZP_ID_REP = ? and DZP_DATA = ?";

            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sSQL, args);

            // If several rows match, each overwrites the array, so the last row returned is kept.
            while (c.moveToNext())
            {
                currentDay = new String[c.getColumnCount()];
                for (int i = 0; i < currentDay.length; i++)
                {
                    currentDay[i] = c.getString(i);
                }
            }

            c.close();

            // Reuses the same two arguments; the strict less-than with descending order and limit
            // 1 picks the nearest earlier day.
            sSQL = "select * from DZIENPRACY where DZP_ID_REP = ? and DZP_DATA < ? order by DZP_DATA desc limit 1";
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sSQL, args);

            while (c.moveToNext())
            {
                lastModifiedDay = new String[c.getColumnCount()];
                for (int i = 0; i < lastModifiedDay.length; i++)
                {
                    lastModifiedDay[i] = c.getString(i);
                }
            }
            c.close();
        }
        catch (Exception e)
        {
            // On any failure the day arrays keep whatever was read so far; the message goes to the
            // dialog handler, or to the log if that handler was never created.
            try
            {
                ErrorHandler.getInstance().handle(e.getMessage());
            }
            catch (ErrorHandlerNotInitializedException ehnie)
            {
                Bpower2Logs.Companion.e(PresenceHandler.class.getSimpleName(), ehnie.getMessage());
            }
        }

    }

    public boolean isFinnished(String[] day)
    {
        // Column 9 holds the finished flag; only the exact string "1" counts, and a null value
        // there throws.
        if (day[9].equals("1"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isPresent(String[] day)
    {
        // Column 3 holds the presence flag, compared the same way.
        if (day[3].equals("1"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public String[] getCurrentDay()
    {
        return currentDay;
    }

    public String[] getLastModifiedDay()
    {
        return lastModifiedDay;
    }

    public int isValidOperationalState()
    {
        idToOperate = null;
        // if currentDay is null it means that an operator actually did not registered his presence for this day
        if (currentDay != null)
        {
            // it is not finnished, return CURRENT_DAY_NOT_FINNISHED
            if (!isFinnished(currentDay))
            {
                return CURRENT_DAY_NOT_FINNISHED;
            }
            else
            {
                // or it is finnished, return REGULAR_FINALIZATION_PROCEDURE
                return REGULAR_FINALIZATION_PROCEDURE;
            }
        }
        else
        {
            // if currentWorkingDay is null and lastModifiedDay is not null it means, that an operator actually did not
            // registered the current day
            if (lastModifiedDay != null)
            {
                // last modified day is not finnished, return PREVIOUS_DAY_NOT_FINNISHED
                if (!isFinnished(lastModifiedDay))
                {
                    // Example: with no row for today and "0" in column 9 of the earlier row, the
                    // result is PREVIOUS_DAY_NOT_FINNISHED; with "1" there, control falls through
                    // to PRESENCE_NOT_REGISTERED.
                    return PREVIOUS_DAY_NOT_FINNISHED;
                }
            }
        }
        // if we reached here we register a presence for a new day
        return PRESENCE_NOT_REGISTERED;
    }

    public String getIdToOperate()
    {
        // Prefers today's row and falls back to the latest earlier row, so the id may belong to a
        // previous day.
        if (currentDay != null)
        {
            this.idToOperate = currentDay[0];
        }
        else if (lastModifiedDay != null)
        {
            this.idToOperate = lastModifiedDay[0];
        }
        else
        {
            this.idToOperate = null;
        }
        return idToOperate;
    }

    public String getEndOfWorkTime(String[] day)
    {
        return day[7];
    }

    public String getStartOfWorkTime(String[] day)
    {
        return day[6];
    }

    public String getCounter(String[] day)
    {
        // -1 marks a failed parse, so "12" gives "12", while "abc", null or a stored "-1" all give
        // an empty string.
        int rs = -1;
        try
        {
            rs = Integer.parseInt(day[15]);
        }
        catch (Exception e)
        {
        }
        if (rs != -1)
        {
            return rs + "";
        }
        else
        {
            return "";
        }
    }

    @Override
    public boolean isWorkDayRegistered()
    {
        int state = isValidOperationalState();

        // Only an open day for today counts as registered; a finished day yields
        // REGULAR_FINALIZATION_PROCEDURE and is rejected.
        if (state == CURRENT_DAY_NOT_FINNISHED || state == VALID_OPERATIONAL_STATE)
        {
            return true;
        }
        return false;
    }

    public boolean isWorkDayRegistered(Activity context)
    {
        int state = isValidOperationalState();

        if (state == CURRENT_DAY_NOT_FINNISHED || state == VALID_OPERATIONAL_STATE)
        {
            return true;
        }
        // A null activity gives the same answer without showing the warning dialog.
        if (context != null)
        {
            DialogFactory.getAlertDialog(context, context.getString(R.string.presence_not_registered_warning)).show();
        }

        return false;
    }

    public void finnishWorkDay(String licznik1, String licznik2)
    {
    }

    public int getLicznik1(String[] day)
    {
        // Unparseable or missing values in column 15 give 0 instead of an exception.
        int result = 0;
        try
        {

            result = Integer.parseInt(day[15]);
        }
        catch (Exception e)
        {
        }
        return result;

    }

    public int getLicznik2(String[] day)
    {
        int result = 0;
        try
        {

            result = Integer.parseInt(day[16]);
        }
        catch (Exception e)
        {
        }
        return result;
    }

    // handles all types of errors
    public static class ErrorHandler
    {
        public static synchronized ErrorHandler getInstance() throws ErrorHandlerNotInitializedException
        {
            // createInstance must have run first, otherwise callers get the checked exception that
            // the constructor above catches.
            if (instance == null) throw new ErrorHandlerNotInitializedException("Instance did not initialize correctly");

            return instance;
        }

        public static synchronized ErrorHandler createInstance(Context ctx)
        {
            // Later calls keep the first context; any new context passed in is ignored.
            if (instance == null)
            {
                instance = new ErrorHandler(ctx);
            }
            return instance;
        }

        public void handle(String errorMessage)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.generic_error) + "\n" + errorMessage).setCancelable(false).setPositiveButton("OK",
                    new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            // Confirming the dialog ends the whole process, so every handled error
                            // is fatal.
                            System.exit(0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        private Context              context;
        private static ErrorHandler instance;

        private ErrorHandler(Context ctx)
        {
            context = ctx;
        }

    }

}
