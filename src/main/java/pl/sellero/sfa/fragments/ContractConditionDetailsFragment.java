/*
 * Shows the details of one contract condition as label and value rows. onCreate reads the
 * condition id and three display strings from the arguments. loadData starts GetData once, which
 * reads the type, group and subgroup names, parameters and remarks for that id, then adds the rows
 * in a fixed order.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;

/**
 * Displays condition details.
 */
public class ContractConditionDetailsFragment extends GeneralStaticFormFragment {
	/**
	 * Argument keys; only the id is looked up, while value, condition and operator are shown as
	 * they are passed.
	 */
	public static final String CONDITION_ID = "contract_condition_details_condition_id";
	public static final String CONDITION_VALUE = "contract_condition_details_condition_value";
	public static final String CONDITION_CONDITION = "contract_condition_details_condition_condition";
	public static final String CONDITION_OPERATOR = "contract_condition_details_condition_operator";
	
	/**
	 * Values of RLW_ENUM_TYP.
	 */
	public static final int TYPE_MANDATORY = 1;
	public static final int TYPE_OPTIONAL = 2;

	private int conditionId;
	private String conditionCondition;
	private String conditionOperator;
	private String conditionValue;
	private boolean firstStart = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires arguments to be set; a missing id becomes 0.
		conditionId = getArguments().getInt(CONDITION_ID, 0);
		conditionValue = getArguments().getString(CONDITION_VALUE);
		conditionCondition = getArguments().getString(CONDITION_CONDITION);
		conditionOperator = getArguments().getString(CONDITION_OPERATOR);
	}
	
	@Override
	protected void loadData() {
		// Runs the query only on the first call for this instance.
		if (firstStart) {
			firstStart = false;
			new GetData(parentActivity).execute();
		}
	}
	
	private class GetData extends AsyncTask<Void, Void, Void> {

		protected ProgressDialog progressDialog;
		
		private Activity act;
		/**
		 * The activity supplies the progress dialog context and label strings.
		 */
		public GetData(Activity act) {
			this.act = act;
		}
		
		private String[] res;
		@Override
		protected void onPreExecute() {
			if (act != null && !act.isFinishing()) {
				progressDialog = new ProgressDialog(act);
				progressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Six slots: type, group name, subgroup name, parameter 1, parameter 2 and remarks.
			// They stay null when no row is found, and the inner joins drop a condition whose
			// group or subgroup has no dictionary entry.
			res = new String[6];
			
			SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			String sql = "select RLW_ENUM_TYP, s1.SLO_NAZWA, s2.SLO_NAZWA, RLW_PARAM1, RLW_PARAM2, RLW_UWAGI from REPO_ELEMENT_WARUNEK " +
				"join SLOWNIK s1 on s1.SLO_ID = RLW_SLO_GRUPA " +
				"join SLOWNIK s2 on s2.SLO_ID = RLW_SLO_PODGRUPA " +
				"where RLW_ID = ?";
			Cursor c = db.rawQuery(sql, new String[] {String.valueOf(conditionId)});
			// If several rows match, the last one's values are kept.
			while(c.moveToNext()) {				
				res[0] = c.getString(0);
				res[1] = c.getString(1);
				res[2] = c.getString(2);
				res[3] = c.getString(3);
				res[4] = c.getString(4);
				res[5] = c.getString(5);				
			}
			c.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			// res[0] holds a numeric string when a matching row with a type was found; otherwise the type is shown as optional.
			int typ = res[0] != null ? Integer.valueOf(res[0]) : TYPE_OPTIONAL;
			
			// Rows and dismissal are skipped when the activity is null or finishing.
			if(act != null && !act.isFinishing()) {
				if(typ == TYPE_MANDATORY)
					addRow(act.getString(R.string.type2_label), act.getString(R.string.mandatory_label));
				else addRow(act.getString(R.string.type2_label), act.getString(R.string.optional_label));
				addRow(act.getString(R.string.group_label), res[1]);
				addRow(act.getString(R.string.sub_group_label), res[2]);
				addRow(act.getString(R.string.condition_label), conditionCondition);
				addRow(act.getString(R.string.operator_label), conditionOperator);
				addRow(act.getString(R.string.value_label), conditionValue);
				addRow(act.getString(R.string.parametr_label) + " 1", res[3]);
				addRow(act.getString(R.string.parametr_label) + " 2", res[4]);
				addRow(act.getString(R.string.remarks_label), res[5]);
				
				progressDialog.dismiss();
			}
		}
	}
}
