/*
 * Callback that receives calculated product-info rows as item arrays.
 */
package pl.sellero.sfa.data;

import java.util.Vector;

public interface ProdInfoZSDecoderListener {
	void calculationsResult(Vector<MerchandiseList.ProdInfoFormItem[]> calculatedData);
}
