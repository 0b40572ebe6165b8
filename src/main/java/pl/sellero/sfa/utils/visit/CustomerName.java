/*
 * Looks up a customer's name in KLIENT by the id given at construction, querying again on every
 * getCustomerName call.
 */
package pl.sellero.sfa.utils.visit;

import android.database.Cursor;

import pl.sellero.sfa.SFARuntime;

public class CustomerName {

    private String customerID;
    private String customerName;
    public CustomerName(String id)
    {
        this.customerID =id;
    }
    public String getCustomerName()
    {
        // a null id never matches a customer
        if (customerID == null) {
            return customerName;
        }
        String detailsQuery = "select KLI_NAZWA from KLIENT where KLI_ID = ?";
        Cursor  cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(detailsQuery, new String[]{customerID});
        // When no row matches, the previously fetched name is kept, and that is null if none was
        // ever found.
        if(cursor.moveToFirst()) {
            customerName = cursor.getString(0);
        }
        cursor.close();
    return customerName;
    }

}
