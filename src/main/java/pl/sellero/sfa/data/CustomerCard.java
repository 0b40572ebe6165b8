/*
 * Named card type that holds an ordered vector of field descriptors, with a lookup for whether a
 * given field number appears among them.
 */
package pl.sellero.sfa.data;

import java.util.Vector;

public class CustomerCard
{
	
	private String type;
	private Vector<CustomerCardItem> customerCardItems;
	
	public CustomerCard(String type, Vector<CustomerCardItem> customerCardItems)
	{
		this.type = type;
		this.customerCardItems = customerCardItems;
	}
	
	public String getType()
	{
		return this.type;
	}
	
	public Vector<CustomerCardItem> getCustomerCardItems()
	{
		return this.customerCardItems;
	}

	/**
	 * Scans the items in order, comparing each one's UIP_BD_NR value with nrBdField. It stops at
	 * the first match and returns false for an empty card.
	 */
	public boolean isFieldExistsInCard(String nrBdField) {

		boolean result = false;
		for(int i = 0; i < customerCardItems.size(); i++) {
			final String value = customerCardItems.get(i).getFieldValue(CustomerCardItem.BD_NR);
			if(value.equals(nrBdField)) {
				result = true;
				break;
			}
		}
		return result;
	}
}
