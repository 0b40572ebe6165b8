/*
 * Shows a grey hint label under a form field, with a message chosen by comparing the field's
 * numeric value against threshold and range rows read from the repository tables. Rows are
 * filtered by form and field in SQL, then by customer, rep and condition code in Java. The
 * synchronous and asynchronous entry points apply the same rules; an empty value hides the label,
 * creating a hidden one first if none exists, so later calls can just toggle visibility.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.utils.RxUtils;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ShowValueDependantLabelNow extends SfiFunction {

	/**
	 * Only rows whose RLW_SLO_WARUNEK equals this value are kept by readRepoData.
	 */
	private static final int DEPENDANT_LABEL_SLO_ID = 10926;

    public ShowValueDependantLabelNow(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
    public BigDecimal executeFunction(String args)
			throws SfiFunctionParsingException, DependancyException {
		// For an empty value, a hidden label is created only if none exists yet.
		// An existing label is hidden.
		if (currentItem.getValue()!= null && currentItem.getValue().length()>0) {
			List<String[]> list = readRepoData(dependency.dependentFormId,
					dependency.customerId, currentItem.getFieldNum()+"", null);
			addHintLabel(currentItem, list);
		} else {
			// hide hint label
			if (currentItem.getHintTextView() == null) {
            	addHintLabel(currentItem, View.GONE);
            } else {
            	currentItem.getHintTextView().setVisibility(View.GONE);
            }
		}

		return BigDecimal.ZERO;
	}

	@Override
	public Completable executeFunctionAsync(String args) {
				// A non-empty value reads the rows inside a Single composed with
				// RxUtils.applySingleSchedulers, and the label is updated in flatMapCompletable.
				// The empty-value path runs at once and returns an already completed Completable.
				if (currentItem.getValue()!= null && currentItem.getValue().length()>0) {
					return getLimits()
							.compose(RxUtils.applySingleSchedulers())
							.flatMapCompletable(limits -> {
								addHintLabel(currentItem, limits);
								return Completable.complete();
							});
				} else {
					// hide hint label
					if (currentItem.getHintTextView() == null) {
						addHintLabel(currentItem, View.GONE);
					} else {
						currentItem.getHintTextView().setVisibility(View.GONE);
					}
				}
		return Completable.complete();
	}


	private Single<List<String[]>> getLimits() {
		return Single.fromCallable(() -> ShowValueDependantLabelNow.readRepoData(dependency.dependentFormId,
				dependency.customerId, currentItem.getFieldNum() + "", null));
	}

	/**
	 * Does nothing when the item has no form view. The new TextView is stored on the item as its
	 * hint view, so later calls reuse it instead of adding another label.
	 */
	private static void addHintLabel(SimpleFormItem sfi, int visibility) {
    	if (sfi.getFormView()==null) return;
    	TextView dependentLabel;
    	dependentLabel=new TextView(SFARuntime.getInstance().getAppContext());
    	dependentLabel.setPadding(0, 0, 0, 10);
    	dependentLabel.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.lightGrey));
    	dependentLabel.setVisibility(visibility);
    	sfi.setHintTextView(dependentLabel);
		sfi.addLabelView(dependentLabel, true);
    }

    /**
     * Creates the label on first use, or makes an existing one visible, then sets the chosen
     * message.
     */
    public static void addHintLabel(SimpleFormItem sfi, List<String[]> data) {
    	if (sfi.getFormView()==null) return;
    	String message=getMessageForValue(sfi.getValue(),data);
		if (message==null) return;
    	if (sfi.getHintTextView()==null) {
			addHintLabel(sfi, View.VISIBLE);
		} else {
			sfi.getHintTextView().setVisibility(View.VISIBLE);
		}
		sfi.getHintTextView().setText(message);
    }

	/**
	 * Each row is [value, text1, text2]. A row with value "-1" matches when the field value is at
	 * least text1; a row with a null text1 matches when the field value is at most its value; any
	 * other row matches the inclusive range from value to text1. The loop never breaks, so the
	 * last matching row in SQL sort order wins. Example: rows {"10","20","mid"} and
	 * {"-1","50","high"} give "high" for 55 and "mid" for 15.
	 */
	public static String getMessageForValue(String valueText,List<String[]> data) {
    	String message="";
    	try {
			// An empty field counts as 0; text that cannot be parsed, or a null value, throws here
			// and leaves the message "".
			BigDecimal value=valueText.isEmpty()?new BigDecimal(0):new BigDecimal(valueText);
			for (String[] row: data) {
	    		if (row[0].equals("-1")) { // threshold stored in TEKST1, message in TEKST2
	    			if (value.compareTo(new BigDecimal(row[1]))>=0) {
						message=row[2];
					}
	    			continue;
	    		}
	        	if (row[1]==null || row[1].equalsIgnoreCase("null")) {
					if (value.compareTo(new BigDecimal(row[0]))<=0) {
						message=row[2];
					}
	        		continue;
	        	}
	        	BigDecimal from=new BigDecimal(row[0]);
				BigDecimal to=new BigDecimal(row[1]);
				if (value.compareTo(from)>=0 && value.compareTo(to)<=0) {
					message=row[2];
				}
	    	}
		} catch (Exception e) {
			// A bad number in a later row keeps the message already chosen by earlier rows.
			Bpower2Logs.Companion.e(ShowValueDependantLabelNow.class.getSimpleName(), e.getMessage());
		}
    	return message;
    }


    /**
     * reads repo data for a form field, filtered by allowed customer and rep
     */
    public static List<String[]> readRepoData(String formId, String customerId,String key1,String key2) {
    	String SQL="select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP, RWG_WARTOSC, RWG_TEKST1, RWG_TEKST2, RLW_SLO_WARUNEK from REPO_PRZYPISANIE "
    			+"join REPOZYTORIUM on RTM_ID = RTP_ID_REPO "
    			+"join REPO_ELEMENT on RTM_ID = RTL_ID_REPO "
    			+"join REPO_ELEMENT_WARUNEK on RLW_ID_RTL = RTL_ID "
    			+"join REPO_ELEMENT_WARUNEK_UI on RWG_ID_RLW = RLW_ID "
				+"where RTM_ENUM_TYP = 3 and RTL_ENUM_TYP = 6 "
    			+"and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') "
    			+"and RTP_AKTYW = 1 and RTM_AKTYW = 1 and RTL_AKTYW = 1 "
    			+"and RWG_ENUM_FORM = 2 "
				+"and RWG_ID_FORM = ? and RWG_ID_POLE = ? ";
		SQL+="order by RTP_SORT, RTM_SORT, RTL_SORT, RLW_SORT";
    	List<String[]> result=new ArrayList<>();
    	// Only the form id and key1 (the field number) are bound; the customer is checked in Java
    	// below.
    	String[] params=new String[]{formId,key1};
    	Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(SQL, params);
    	while (c.moveToNext()) {
	    	// Rows whose customer or rep groups do not allow the current customer and rep are
	    	// skipped.
	    	if (!GroupMembershipUtils.checkAllowedCustomers(customerId,c.getInt(0),c.getString(1))) continue;
			if (!GroupMembershipUtils.checkAllowedRep(c.getInt(2),c.getString(3))) continue;
			if (c.getInt(7)!=DEPENDANT_LABEL_SLO_ID) continue;
	    	// Keeps RWG_WARTOSC, RWG_TEKST1 and RWG_TEKST2 in that order, which is the row layout
	    	// getMessageForValue expects.
	    	result.add(new String[]{c.getString(4),c.getString(5),c.getString(6)}); // value, m1, m2
    	}
    	c.close();
    	return result;
    }
}
