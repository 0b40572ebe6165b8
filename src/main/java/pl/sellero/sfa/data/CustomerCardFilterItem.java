/*
 * Immutable pair linking a customer card field descriptor with a CustomerFormItem held as its
 * filter form item.
 */
package pl.sellero.sfa.data;

public class CustomerCardFilterItem
{
	
	private CustomerCardItem customerCardItem;
	private CustomerFormItem filterFormItem;
	
	public CustomerCardFilterItem(CustomerCardItem customerCardItem, CustomerFormItem filterFormItem)
	{
		this.customerCardItem = customerCardItem;
		this.filterFormItem = filterFormItem;
	}
	
	public CustomerCardItem getCustomerCardItem()
	{
		return this.customerCardItem;
	}
	
	public CustomerFormItem getFilterFormItem()
	{
		return this.filterFormItem;
	}
	
}
