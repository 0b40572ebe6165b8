/*
 * Pre-fills the current item with a stored QR code when the view is created. getQrCode runs a
 * SQLite query over PLAN_REALIZACJA rows for the client, ordered by PLR_TEKST1. executeFunction
 * stores a non-empty result as argString and schedules setFieldValueOnStartAppNamespace(). It can
 * also lock the item. It returns zero.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;

import java.math.BigDecimal;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class FindAssetQrCode extends SfiFunction {

	public FindAssetQrCode(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String context) throws SfiFunctionParsingException, DependancyException {
		String[] args = context.split(",\\s*");
		// args[0] is a 1-based position among the client's matching rows.
		String assetNum = getQrCode(args[0], "" + currentItem.getNewFormAccesss().getClientWithAssetId());
		if(assetNum != null && !assetNum.equalsIgnoreCase("null") && assetNum.length() > 0) {
			getDependency().argString = assetNum;
            getDependency().actionOnViewCreated = "setFieldValueOnStartAppNamespace()";
            if(args.length > 1 && args[1].equals("1")) {
            	currentItem.setEditable(false);
            }
		}
		return BigDecimal.valueOf(0);
	}
	
	/**
	 * Returns the PLR_TEKST1 text of the rn-th matching row, or "" if there is no such row or the
	 * read fails. For example, rn "2" gives offset 1, which is the second row in order.
	 */
	public static String getQrCode(String rn, String clientId) {
		int n=0;
		// A non-numeric rn leaves n at 0, so the first row is used.
		try{n=Integer.parseInt(rn)-1;}catch(Exception e){};
		String query = 
				"select PLR_TEKST1 from PLAN_REALIZACJA where PLR_ID_KLIENT = ? and PLR_SLO_TYP = 2813 and PLR_SLO_PODTYP = 2866 order by PLR_TEKST1 limit 1 offset " + n;
		// The client id is passed as a bound parameter. Only the integer n is concatenated into
		// the query text.
		Cursor ct = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{clientId});
		String result = "";
		// An empty cursor leaves the result as "". The cursor is closed before returning.
		if (ct.moveToFirst()) {
			try {
				result = ct.getString(0);
			} catch (Exception e) {
			}			
		}
		ct.close();
		return result;
	}
}
