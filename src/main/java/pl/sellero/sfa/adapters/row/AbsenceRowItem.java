package pl.sellero.sfa.adapters.row;

import java.util.Date;

/**
 * Sorts by dateStart, newest first, and ties fall back to ascending secondRow. An item without
 * absenceDate is placed before an item that has one.
 */
public class AbsenceRowItem extends TripleRowItem implements Comparable<AbsenceRowItem>{

    public static final int ABSENCE_TYPE_VACATION = 1;
    public static final int ABSENCE_TYPE_ABSENT_DAY = 2;
    public static final int ABSENCE_TYPE_KOS_ABSENCE = 3;

    public Date absenceDate;
    public boolean isPresent;
    public int absenceType;
    public Date dateStart;

    @Override
    public int compareTo(AbsenceRowItem otherItem) {
        // no absence date - do not sort
        if (this.absenceDate == null) {
            return (otherItem.absenceDate == null) ? 0 : -1;
        }
        if (otherItem.absenceDate  == null) {
            return 1;
        }

        // dateStart and secondRow must be non-null here.
        int result = otherItem.dateStart.compareTo(this.dateStart);
        return (result == 0) ? this.secondRow.compareTo(otherItem.secondRow) : result;

    }
}
