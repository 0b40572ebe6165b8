/*
 * Looks up a customer's most recent visit dated before today in the local database, together with
 * that visit's note text if it has one.
 */
package pl.sellero.sfa.functions.note;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.note.NoteData;

public class NoteHelper {


    /**
     * Returns null for a null or empty id or when no earlier visit exists; because of the left
     * join, a visit without a note still yields NoteData with a null text, built from the text,
     * day and visit id in that order.
     */
    public static NoteData getNoteData(String customerId) {
        if (customerId == null || customerId.isEmpty()){
            return null;
        }

        NoteData result = null;
        // latest visit before today for the customer, with its note if any
        String queryString = "select NTK_TXT, WIZ_DZIEN, WIZ_ID from WIZYTA left join NOTATKA on NTK_ID_WIZYTA = WIZ_ID where WIZ_ID_KLIENT = ? AND WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1";
        Cursor query = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery(queryString, new String[]{customerId, new SimpleDateFormat("yyyy-MM-dd").format(new Date())});
        if (query.moveToFirst()) {
            result = new NoteData(query.getString(0), query.getString(1), query.getInt(2));
        }
        query.close();

        return result;
    }

    @Override
    public String toString() {
        return "NoteHelper()";
    }
}
