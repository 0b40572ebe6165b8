/*
 * Answers questions about one customer against the visit lists read through VisitFromDB. Every
 * check calls getDataFromDB first, so each answer comes from a fresh read.
 */
package pl.sellero.sfa.data;

import pl.sellero.sfa.utils.visit.VisitFromDB;

public class VisitManagerHelper {
    private String customerId;
    private VisitFromDB visitFromDB;

    public VisitManagerHelper(String customerId) {
        this.customerId = customerId;
        visitFromDB = new VisitFromDB();
    }

    public boolean isCustomerOnList() {
        visitFromDB.getDataFromDB();
        return visitFromDB.getVisIdCustomer().contains(customerId);
    }

    /**
     * True when the list is empty or its last customer id equals this customer; for example, ids
     * ["5", "7"] with customer "7" gives true.
     */
    public boolean isCustomerOnLastPosition() {
        visitFromDB.getDataFromDB();
        int size = visitFromDB.getVisIdCustomer().size();
        if ((size > 0) && (visitFromDB.getVisIdCustomer().get(size - 1).equals(customerId))) {
            return true;
        } else if (size == 0) {
            return true;
        }
        return false;
    }

    /**
     * An empty list counts as done; otherwise the visit is done only when the last finish flag is
     * exactly "1".
     */
    public boolean isLastPositionVisitDone() {
        visitFromDB.getDataFromDB();
        int size = visitFromDB.getVisIsFinish().size();
        if ((size > 0) && (visitFromDB.getVisIsFinish().get(size - 1).equals("1"))) {
            return true;
        } else if (size == 0) {
            return true;
        }
        return false;
    }
}
