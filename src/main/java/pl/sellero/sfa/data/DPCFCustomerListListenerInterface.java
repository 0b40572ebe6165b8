package pl.sellero.sfa.data;

import java.util.List;

/**
 * Callbacks for a customer list that edits one shared value per customer and reports customers
 * added to or removed from the selection.
 */
public interface DPCFCustomerListListenerInterface {

	/**
	 * Get value for specific customer
	 * @param customerId
	 * @return value
	 */
	public String getCustomerValue(String customerId);
	
	/**
	 * Set common value for selected customers
	 * @param customersIds
	 * @param value
	 */
	public void setCustomersValue(List<String> customersIds, String value);
	
	/**
	 * Common action for added selected customers
	 * @param customersIds
	 */
	public void addedCustomersIds(List<String> customersIds);
	
	/**
	 * Common action for deleted selected customers
	 * @param customersIds
	 */
	public void deletedCustomersIds(List<String> customersIds);
}
