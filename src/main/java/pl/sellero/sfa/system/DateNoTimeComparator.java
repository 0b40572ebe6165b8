/*
 * Compares two dates by calendar day only, ignoring time of day. It checks year first, then month,
 * then day of month. The Date overload converts both values to Calendars in the default time zone
 * and delegates. The sign shows the order, and the magnitude is the gap in the first field that
 * differs.
 */
package pl.sellero.sfa.system;

import java.util.Calendar;
import java.util.Date;

public class DateNoTimeComparator {

    public static int compare(Calendar date1, Calendar date2) {
        int dateA, dateB,result;
        //compare year, month, day
        if (date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR)) {
            dateA = date1.get(Calendar.YEAR);
            dateB = date2.get(Calendar.YEAR);
        } else if (date1.get(Calendar.MONTH) != date2.get(Calendar.MONTH)) {
            dateA = date1.get(Calendar.MONTH);
            dateB = date2.get(Calendar.MONTH);
        } else {
            dateA = date1.get(Calendar.DAY_OF_MONTH);
            dateB = date2.get(Calendar.DAY_OF_MONTH);
        }
        // For example, the same year with months 2 and 0 (March and January) gives 2, and the same
        // month with days 5 and 12 gives -7. Equal days give 0, and the result is not normalized
        // to -1 or 1.
        result = dateA - dateB;
        return result;
    }

    public static int compare(Date date1, Date date2){
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTime(date1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date2);

        return DateNoTimeComparator.compare(calendar1, calendar2);
    }
}
