/*
 * Declares checks for showing a customer's visit list or blocking visits, plus the blocked
 * message.
 */
package pl.sellero.sfa.system;

public interface VisitListBlockInterface {

	boolean isShowListForThisCustomer();

	boolean isBlockVisitForDeletedCustomers();

	String getBlockedMessage();
}
