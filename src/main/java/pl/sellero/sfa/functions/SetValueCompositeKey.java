/*
 * Reads one column value by a four-column composite key and writes it into the current item.
 * Arguments have the form table, (k1, k2, k3, k4), (v1, v2, v3, v4), column. The two
 * parseParametersString overloads fill the fields below, and any $VisitID$ value is replaced with
 * the visitId set beforehand through setVisitId.
 */
package pl.sellero.sfa.functions;

import android.content.Context;
import android.database.Cursor;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;

import timber.log.Timber;

public class SetValueCompositeKey extends SfiFunction {

	private String tableName;
	private String valueColumnName;
	/**
	 * These hold the raw text of the first and second parenthesised lists. Each must split into at
	 * least four parts, or the indexing below throws.
	 */
	private String compositeKey;
	private String compositeKeyValue;

	private Context context;
	/**
	 * Substituted for $VisitID$. If it was never set, the text null goes into the query.
	 */
	private Long visitId;
	public static final String TAG = SetValueCompositeKey.class.getSimpleName();

	public void setContext(Context context) {
		this.context = context;
	}

	public void setVisitId(Long visitId) {
		this.visitId = visitId;
	}

	public SetValueCompositeKey(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}
	
	@Override
	public BigDecimal executeFunction(String args) throws SfiFunctionParsingException,
			DependancyException {

		Timber.tag(TAG).i("Args: %s", args);

		this.parseParametersString(args);
		// The array overload takes the first and last parts of the whole comma split, so the table
		// must come first and the value column last.
		this.parseParametersString(args.split(","));
		Timber.tag(TAG).i("VisitId : %s", visitId);
		Timber.tag(TAG).i("tableName : %s", tableName);
		Timber.tag(TAG).i("valueColumnName : %s", valueColumnName);
		Timber.tag(TAG).i("compositeKey : %s", compositeKey);

		String[] compositeKeyExploded = compositeKey.split(",");
		Timber.tag(TAG).i("compositeKeyExploded : %s, %s, %s, %s", compositeKeyExploded[0].trim(), compositeKeyExploded[1].trim(), compositeKeyExploded[2].trim(), compositeKeyExploded[3].trim());

		Timber.tag(TAG).i("compositeKeyValue : %s", compositeKeyValue);
		String[] compositeKeyValueExploded = compositeKeyValue.split(",");
		Timber.tag(TAG).i("compositeKeyValueExploded : %s, %s, %s, %s", compositeKeyValueExploded[0].trim(), compositeKeyValueExploded[1].trim(), compositeKeyValueExploded[2].trim(), compositeKeyValueExploded[3].trim());

		SfaDatabase sfaDb = SFARuntime.getInstance().getSfaDb();
		// Only four key pairs are used. With keys a, b, c, d, values $VisitID$, 1, 2, 3 and
		// visitId 42, the query is SELECT col FROM T WHERE a = 42 AND b = 1 AND c = 2 AND d = 3.
		String query = String.format("SELECT %s FROM %s WHERE %s = %s AND %s = %s AND %s = %s AND %s = %s",
				valueColumnName,
				tableName,
				compositeKeyExploded[0].trim(),
				compositeKeyValueExploded[0].trim().equalsIgnoreCase("$VisitID$") ? String.valueOf(visitId) : compositeKeyValueExploded[0].trim(),
				compositeKeyExploded[1].trim(),
				compositeKeyValueExploded[1].trim().equalsIgnoreCase("$VisitID$") ? String.valueOf(visitId) : compositeKeyValueExploded[1].trim(),
				compositeKeyExploded[2].trim(),
				compositeKeyValueExploded[2].trim().equalsIgnoreCase("$VisitID$") ? String.valueOf(visitId) : compositeKeyValueExploded[2].trim(),
				compositeKeyExploded[3].trim(),
				compositeKeyValueExploded[3].trim().equalsIgnoreCase("$VisitID$") ? String.valueOf(visitId) : compositeKeyValueExploded[3].trim());
		Timber.tag(TAG).i("Executing query: %s", query);

		Cursor c = sfaDb.getReadableDatabase().rawQuery(query, new String[0]);
		if (c.moveToFirst()) {
			String readValue = c.getString(0);
			Timber.tag(TAG).i("readValue : %s", readValue);

			// A SQL NULL or the text null becomes "0.00". With no row, the item keeps its value.
			currentItem.setNewValue(readValue == null || readValue.equalsIgnoreCase("null") ? "0.00" : readValue);

			FormUtils.updateFormView(currentItem);
			}

		c.close();
		// Returns null; the function's only effect is the item update.
		return null;
	}

	/**
	 * The first parenthesised match of letters, digits, underscores, spaces, commas or dollar
	 * signs fills compositeKey, and the second fills compositeKeyValue. A missing match leaves the
	 * previous value.
	 */
	private void parseParametersString(String parametersString){
		Pattern valuesPattern = Pattern.compile("\\(([A-Za-z_ ,0-9\\$]+)\\)");
		Matcher valueMatcher = valuesPattern.matcher(parametersString);
		if(valueMatcher.find()){
			compositeKey = valueMatcher.group(1);
		}
		if(valueMatcher.find()){
			compositeKeyValue = valueMatcher.group(1);
		}
	}

	private void parseParametersString(String[] parametersArray){
		tableName = parametersArray[0].trim();
		valueColumnName = parametersArray[parametersArray.length-1].trim();
	}
}
