/*
 * Looks up asset data stored as semicolon-separated text in PLAN_REALIZACJA rows and copies one
 * field of it into a form item. The two public QR setters take the lookup key from the trigger
 * item's value, optionally narrow the search to one customer, then write the chosen column into
 * the target item, refresh its view and may disable it. A missing row or column raises
 * AssetNotFoundException. A separate lookup returns the customer's n-th asset, ordering by
 * PLR_TEKST1.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.AssetNotFoundException;
import pl.sellero.sfa.presentation.newform.FormUtils;

public class AssetsUtils {

	public static void setCustomerAssetDataFromQr(int columnIndex,
			SimpleFormItem triggerItem, SimpleFormItem targetItem,
			String customerId, boolean disableTargetItems)
			throws AssetNotFoundException {
		// Unlike setAssetDataFromQr, a null or empty customer id is rejected here before the
		// customer filter is dropped.
		boolean isAssetIdValid = customerId != null && customerId.length() > 0;
		if (!isAssetIdValid) {
			throw new AssetNotFoundException(
					SFARuntime.getInstance().getAppContext()
							.getString(R.string.asset_not_found_ex_msg));
		}

		setAssetData(columnIndex, triggerItem, targetItem, customerId,
				disableTargetItems);
	}

	public static void setAssetDataFromQr(int columnIndex,
			SimpleFormItem triggerItem, SimpleFormItem targetItem,
			boolean disableTargetItems) throws AssetNotFoundException {

		setAssetData(columnIndex, triggerItem, targetItem, null,
				disableTargetItems);
	}

	private static void setAssetData(int columnIndex,
			SimpleFormItem triggerItem, SimpleFormItem targetItem,
			String customerId, boolean disableTargetItems)
			throws AssetNotFoundException {

		String tekst2FromDb = loadAssetDataFromQr(triggerItem.getValue(),
				columnIndex, customerId);
		// Null covers both cases: no matching row, and a column index past the end of the split
		// text.
		boolean isDbValueValid = tekst2FromDb != null;

		if (!isDbValueValid) {
			throw new AssetNotFoundException(
					SFARuntime.getInstance().getAppContext()
							.getString(R.string.asset_not_found_ex_msg));
		}

		targetItem.setNewValue(tekst2FromDb);
		FormUtils.updateFormView(targetItem);
		if (disableTargetItems)
			targetItem.getFormView().setEnabled(false);
	}

	private static String loadAssetDataFromQr(String qrValue, int columnIndex,
			String customerId) {
		String res;

		String query = "select PLR_TEKST2 from PLAN_REALIZACJA "
				+ "where PLR_TEKST1 = ? and PLR_SLO_TYP = 2813 and "
				+ "PLR_SLO_PODTYP = 2866 ";
		String[] queryArgs = new String[] { qrValue };
		if (customerId != null) {
			// The customer condition is appended only when an id is given, and the argument array
			// grows to fill the extra placeholder.
			query += "and PLR_ID_KLIENT = ?";
			queryArgs = new String[] { qrValue, customerId };
		}

		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
				.rawQuery(query, queryArgs);

		if (cursor.moveToFirst()) {
			try {
				// For stored text "A;B;C" and columnIndex 1 the result is "B". An out-of-range
				// index or a null column falls into the catch and yields null.
				res = cursor.getString(0).split(";")[columnIndex];
			} catch (Exception ex) {
				res = null;
			}
		} else {
			res = null;
		}

		cursor.close();

		return res;
	}

	public static String getAssetNumberByCustomer(String assetNumberOfCustomer,
			int columnIndex, String customerId) {
		int assetNumber;
		try {
			// The caller's number is one-based and becomes a zero-based offset, so "3" gives
			// offset 2. Unparsable input falls back to the first asset.
			assetNumber = Integer.parseInt(assetNumberOfCustomer) - 1;
		} catch (Exception ex) {
			assetNumber = 0;
		}

		String res;

		String query = "select PLR_TEKST2 from PLAN_REALIZACJA "
				+ "where PLR_ID_KLIENT = ? and PLR_SLO_TYP = 2813 and "
				+ "PLR_SLO_PODTYP = 2866 order by PLR_TEKST1 limit 1 offset "
				+ assetNumber;

		Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
				.rawQuery(query, new String[] { customerId });

		if (cursor.moveToFirst()) {
			try {
				res = cursor.getString(0).split(";")[columnIndex];
			} catch (Exception ex) {
				res = "";
			}
		} else {
			res = "";
		}

		cursor.close();

		return res;
	}
}
