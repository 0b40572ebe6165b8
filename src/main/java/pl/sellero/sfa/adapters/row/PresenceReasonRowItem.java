/*
 * Holds one person's presence choice and reason codes, with an absence end date that defaults to
 * the moment of construction. The date is converted to and from yyyy-MM-dd text.
 */
package pl.sellero.sfa.adapters.row;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PresenceReasonRowItem {

    public String name;
    public boolean isPresent = false;
    public int repId;
    public String reason = "0";
    public int dayId = 0;
    public int periodId = 0;
    public Date absenceEndDate = new Date();
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public String getAbsenceEndString() {
        return sdf.format(absenceEndDate);
    }

    /**
     * An unparsable string is swallowed and leaves absenceEndDate at its previous value.
     */
    public void setAbsenceDateFromString(String dateString) {
        try {
            absenceEndDate = sdf.parse(dateString);
        } catch (ParseException e) {}
    }
}
