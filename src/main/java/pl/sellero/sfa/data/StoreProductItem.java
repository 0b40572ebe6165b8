/*
 * Mutable holder for one stock position: product id, batch number, amount and stock type, all
 * ints. The constructor sets all four values together, and each setter changes a single value.
 */
package pl.sellero.sfa.data;

public class StoreProductItem {
	
	private int prodID;
	private int batchNum;
	private int amount;
	private int stockType;
	
	
	public StoreProductItem(int prodid, int batchnum, int amount, int stockType){
		this.prodID = prodid;
		this.batchNum = batchnum;
		this.amount = amount;
		this.stockType = stockType;
	}
	
	public int getProductId() {
		return prodID;
	}
	public void setProductid(int prodID) {
		this.prodID = prodID;
	}
	
	public int getBatchNumber() {
		return batchNum;
	}
	public void setBatchNumber(int batchNum) {
		this.batchNum = batchNum;
	}
	public int getAmount() {
		return amount;
	}
	public void setAmount(int amount) {
		this.amount = amount;
	}
	public int getStockType() {
		return stockType;
	}
	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

}
