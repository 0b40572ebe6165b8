/*
 * Checks that every asset recorded for the dependency's customer appears among the values of
 * chosen form fields. It loads the customer's asset rows in PLR_ID order and collects the values
 * of fields whose ids come from dependency.argString. Each row whose key is found is removed; if
 * any rows remain they are thrown inside AssetNotIncludedException, otherwise zero is returned.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.AssetNotIncludedException;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckAllAssetsIncludedNow extends SfiFunction {

	public CheckAllAssetsIncludedNow(SimpleFormItem currentItem,
			SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String argString)
			throws SfiFunctionParsingException, DependancyException {

		// all assets from db by customer
		// all asset numbers from form to remove from assetsFromDb
		List<String[]> dbAssets = getAllAssetsFromDb();
		List<String> formAssets = getAssetsFromForm(getDependency().argString);

		Iterator<String[]> i = dbAssets.iterator();
		while (i.hasNext()) {
			String[] dbAsset = i.next();
			// A row with an empty key is never removed, so it stays in the list under a
			// placeholder label and always causes the exception.
			if (isDbValueEmpty(dbAsset[0])) {
				dbAsset[0] = SFARuntime.getInstance().getAppContext()
						.getString(R.string.empty_label_with_brackets);
			} else {
				if (formAssets.contains(dbAsset[0])) {
					i.remove();
				}
			}
		}

		if (dbAssets.size() > 0)
			throw new AssetNotIncludedException(dbAssets);

		return BigDecimal.valueOf(0);
	}

	private boolean isDbValueEmpty(String value) {
		return value == null || value.equalsIgnoreCase("null")
				|| value.length() == 0;
	}

	private List<String> getAssetsFromForm(String fieldIdsString) {
		List<SimpleFormItem> itemsWithValues = new ArrayList<>();
		// Example: "12, 15,x" yields the fields with ids 12 and 15; "x" fails to parse and is
		// skipped, as is any id whose lookup throws.
		String[] fieldIds = fieldIdsString.split(",");
		for (String fieldId : fieldIds) {
			try {
				itemsWithValues.addAll(getCurrentItem().getNewFormAccesss()
						.getFieldsById(Integer.parseInt(fieldId.trim())));
			} catch (Exception ex) {
				// ids that cannot be resolved are skipped
			}
		}
		List<String> assetsFromVisit = new ArrayList<>();
		for (SimpleFormItem item : itemsWithValues) {
			// Row keys are matched to these values by exact string equality, so any difference in
			// case or whitespace counts as missing.
			assetsFromVisit.add(item.getValue());
		}
		return assetsFromVisit;
	}

	private List<String[]> getAllAssetsFromDb() {
		List<String[]> resultAssets = new ArrayList<>();

		String[] assetNums;
		String[] assets;

		Cursor cursor = SFARuntime
				.getInstance()
				.getSfaDb()
				.getReadableDatabase()
				.rawQuery(
						"select PLR_TEKST1, PLR_TEKST2 from PLAN_REALIZACJA "
								+ "where PLR_ID_KLIENT = ? "
								+ "and PLR_SLO_TYP = 2813 and PLR_SLO_PODTYP = 2866 order by PLR_ID",
						new String[] { getDependency().customerId });

		try {
		while (cursor.moveToNext()) {
			// Each row becomes a fixed four-slot array holding the key and the first three
			// semicolon-separated fields of PLR_TEKST2, padded with the placeholder label. Further
			// fields are dropped, so "A;B" gives [key, A, B, placeholder].
			assetNums = new String[4];
			assetNums[0] = cursor.getString(0);
			assets = cursor.isNull(1) ? new String[0] : cursor.getString(1).split(";");

			for (int i = 0; i < assetNums.length - 1; i++) {
				if (i < assets.length) {
					assetNums[i + 1] = assets[i];
				} else {
					assetNums[i + 1] = SFARuntime.getInstance().getAppContext()
							.getString(R.string.empty_label_with_brackets);
				}
			}
			resultAssets.add(assetNums);
		}

		} finally {
			// Closing in finally releases the cursor even when reading a row throws.
			cursor.close();
		}
		return resultAssets;
	}

	private List<String[]> mapToList(Map<String,String[]> map) {
		List list = new ArrayList<String[]>();
		String[] element;
		for (Map.Entry<String,String[]> entry : map.entrySet()) {
			element = new String[4];
			element[0] = entry.getKey();
			System.arraycopy(entry.getValue(), 0, element, 1, 3);
			list.add(element);
		}
		return list;
	}
}
