/*
 * Mutable holder that pairs a product id with a barcode and a batch id. The count, expiry date,
 * stock amount, direction and name are added later through setters.
 */
package pl.sellero.sfa.data;

public class BarcodeProduct
{
	String barcode;
	int barcodeCount;
	String batchId;
	String productId;
	String expirDate;
	int magAmount;
	int moveDirection;
	String productName;

	
	/**
	 * Sets only the three identifying values, in the order product id, barcode, batch id. Count,
	 * amount and direction stay 0, and expiry date and name stay null until their setters run.
	 */
	public BarcodeProduct(String ProductID, String Barcode, String BatchID)
	{
		this.barcode = Barcode;
		this.batchId = BatchID;
		this.productId = ProductID;
	}
	
	public String getBarcode()
	{
		return barcode;
	}
	
	public String getBatchId()
	{
		return batchId;
	}
	
	public String getProductId()
	{
		return productId;
	}


	public int getBarcodeCount()
	{
		return barcodeCount;
	}


	public void setBarcodeCount(int barcodeCount)
	{
		this.barcodeCount = barcodeCount;
	}


	public String getExpirDate()
	{
		return expirDate;
	}


	public void setExpirDate(String expirDate)
	{
		this.expirDate = expirDate;
	}


	public int getMagAmount()
	{
		return magAmount;
	}


	public void setMagAmount(int magAmount)
	{
		this.magAmount = magAmount;
	}


	public int getMoveDirection()
	{
		return moveDirection;
	}


	public void setMoveDirection(int moveDirection)
	{
		this.moveDirection = moveDirection;
	}


	public String getProductName() {
		return productName;
	}


	public void setProductName(String productName) {
		this.productName = productName;
	}
}
