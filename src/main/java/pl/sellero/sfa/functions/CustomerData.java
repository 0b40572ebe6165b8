/*
 * Builds a two-line customer label from KLIENT: name and id on the first line, then city, street
 * and house number. If no row matches, the parts stay empty and only the separators and the id
 * remain.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pl.sellero.sfa.SFARuntime;

public class CustomerData {
    public static String getCustomerData(String customerId) {
        String customerName = "";
        String customerCity = "";
        String customerStreet = "";
        String customerHouseNumber = "";

        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT KLI_NAZWA, KLI_MIEJSCOWOSC, KLI_ULICA, KLI_NRDOMU FROM KLIENT WHERE KLI_ID = ?", new String[] {customerId});
        if (cursor.moveToFirst()) {
            customerName = cursor.getString(cursor.getColumnIndex("KLI_NAZWA"));
            customerCity = cursor.getString(cursor.getColumnIndex("KLI_MIEJSCOWOSC"));
            customerStreet = cursor.getString(cursor.getColumnIndex("KLI_ULICA"));
            customerHouseNumber = cursor.getString(cursor.getColumnIndex("KLI_NRDOMU"));
        }
        cursor.close();

        // A null column value prints as the text "null", because Java string concatenation writes
        // null that way.
        return customerName + " (" + customerId + ")\n" + customerCity + ", " + customerStreet + " " + customerHouseNumber;
    }
}
