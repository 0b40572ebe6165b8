/*
 * Lists the current rep's plan definitions of one plan type, limited to one start date or to the
 * current month. The arguments are read in onCreate. Each onStart runs a background task that
 * queries PLAN_DEF, then does per-plan lookups to build seven-column string rows in finalVector
 * and sorts them. onPostExecute gives that same vector to the list adapter and closes the progress
 * dialog. A tap opens DPCFDetailsScreen for the plan at the tapped position. onCreate must run
 * before the task because the task reads operationalMode, DPCFPlanDate and progressDialog.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.screens.DPCFDetailsScreen;

public class DPCFListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String EMPTY_VALUE = "";

    /**
     * Plan type ids used in the PLD_SLO_TYP filter, indexed by operationalMode minus one, so modes
     * 1 to 4 pick these entries in order.
     */
    private static final int[] SLO_PLAN_IDS = {2811, 2812, 2813, 2814};

    private Activity parentActivity;

    private DPCFPlanAdapter DPCFPlanAdapter;

    /**
     * Rows shown by the list: 0 subtype name, 1 subject name(s), 2 plan value, 3 segment name, 4
     * plan id, 5 mismatch flag "0"/"1", 6 status. Each load replaces it with a new instance, and
     * onItemClick indexes it by list position.
     */
    private Vector<String[]> finalVector;

    private ProgressDialog progressDialog;

    /**
     * Blocks a second tap from starting the details screen twice; onStop clears it so taps work
     * again after returning.
     */
    private boolean isDpcfScreenStarting = false;

    private View fragmentView;

    private int operationalMode;

    private String DPCFPlanDate;

    /**
     * Read once when the fragment object is built and concatenated straight into the PLAN_DEF
     * query.
     */
    private final String userId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);

    private ListView DPCFPlanListView;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
    }

    /**
     * Sets the defaults (mode -1, empty date), then replaces them with the "dpcf_plan_mode" and
     * "dpcf_plan_date" arguments if present. Finally it creates and shows the progress dialog that
     * the first load dismisses.
     */
    public void onCreate(Bundle b) {
        super.onCreate(b);

        DPCFPlanDate = EMPTY_VALUE;
        operationalMode = -1;

        Bundle bundle = getArguments();
        if (bundle != null) {
            operationalMode = bundle.getInt("dpcf_plan_mode");
            // The task compares this with the text "null", not a null reference, to choose the
            // current-month filter instead of an exact start date.
            DPCFPlanDate = bundle.getString("dpcf_plan_date");
        }

        // The dialog is indeterminate; onPreExecute shows it again before every later reload.
        progressDialog = ProgressDialog.show(parentActivity, EMPTY_VALUE, getString(R.string.message_please_wait), true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view, list and adapter are built only on the first call; later calls return the same
        // view, so the adapter keeps its data.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.messages_list, container, false);
            DPCFPlanListView = fragmentView.findViewById(R.id.messagesListView);
            DPCFPlanAdapter = new DPCFPlanAdapter(this);
            DPCFPlanListView.setAdapter(DPCFPlanAdapter);
            DPCFPlanListView.setOnItemClickListener(this);
        }

        return fragmentView;
    }

    public void onStart() {
        super.onStart();
        // A new task instance is needed each time because an AsyncTask can be executed only once.
        // The list therefore reloads every time the fragment starts.
        new GetSalesPlanList().execute();
    }

    public void onStop() {
        super.onStop();
        isDpcfScreenStarting = false;
    }

    /**
     * The plan id comes from the row view's tag, which getView set from column 4. The status comes
     * from column 6 of the row at the same position. It is parsed to an int and sent only when the
     * left join found a status.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (!isDpcfScreenStarting) {
            isDpcfScreenStarting = true;
            String DPCFPlanId = String.valueOf(view.getTag(R.string.tag_DPCF_id));
            Intent intent = new Intent(parentActivity, DPCFDetailsScreen.class);
            intent.putExtra("dpcf_plan_id", DPCFPlanId);
            // position indexes finalVector directly. This works because onPostExecute hands the
            // adapter this same sorted instance. Column 6 comes from a left join and is passed only
            // when it is not null.
            String planStatus = finalVector.get(position)[6];
            if (planStatus != null) {
                intent.putExtra("dpcf_plan_status", Integer.parseInt(planStatus));
            }
            startActivity(intent);
        }
    }

    /**
     * Holds the shown rows and builds one sales_plan_row view per row. getItem and getItemId carry
     * no data; the fragment reads rows through finalVector and the view tag.
     */
    private class DPCFPlanAdapter extends BaseAdapter {

        private Vector<String[]> DPCFPlanVector;

        private DPCFListFragment screen;

        public DPCFPlanAdapter(DPCFListFragment screen) {
            DPCFPlanVector = new Vector<>();
            this.screen = screen;
        }

        public int getCount() {
            return DPCFPlanVector.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Stores the caller's vector itself; the caller must call notifyDataSetChanged afterwards,
         * as onPostExecute does.
         */
        public void setData(Vector<String[]> data) {
            DPCFPlanVector = data;
        }

        public View getView(int position, View returnedView, ViewGroup parent) {

            View v = returnedView;

            if (v == null) {
                LayoutInflater inflater = parentActivity.getLayoutInflater();
                // Recycled views are reused as they are; every field and colour below is set
                // again, so old values do not leak into a new row.
                v = inflater.inflate(R.layout.sales_plan_row, null);
            }

            if (DPCFPlanVector.size() > 0) {

                TextView title = v.findViewById(R.id.salesPlanRowTitleTextView);
                title.setText(DPCFPlanVector.get(position)[0]);

                // Joins segment, subject and value; for example segment "brak", subject "X" and
                // value "100" give "brak, X, 100". The subject part is skipped when null.
                String dateAndDuration = DPCFPlanVector.get(position)[3] + ", ";
                if (DPCFPlanVector.get(position)[1] != null) {
                    dateAndDuration += DPCFPlanVector.get(position)[1] + ", ";
                }
                dateAndDuration += DPCFPlanVector.get(position)[2];

                TextView date = v.findViewById(R.id.salesPlanRowDateTextView);
                date.setText(dateAndDuration);

                // plans whose client values don't add up to the plan value are shown in red
                if (DPCFPlanVector.get(position)[5].equals("1")) {
                    title.setTextColor(Color.RED);
                    date.setTextColor(Color.RED);
                } else {
                    title.setTextColor(Color.BLACK);
                    date.setTextColor(Color.BLACK);
                }

                // The plan id is stored under the tag key that onItemClick reads.
                v.setTag(R.string.tag_DPCF_id, DPCFPlanVector.get(position)[4]);
            }

            return v;
        }
    }

    /**
     * Orders rows by subtype name, then by subject name when the subtype names are equal. For
     * example ["A","Z"] sorts before ["B","A"], and ["A","B"] sorts before ["A","C"].
     */
    private class DpcfPlanComparator implements Comparator<String[]> {

        public int compare(String[] arg0, String[] arg1) {

            int result;

            if (arg0[0].equals(arg1[0])) {
                result = arg0[1].compareTo(arg1[1]);
            } else {
                result = arg0[0].compareTo(arg1[0]);
            }

            return result;
        }
    }

    /**
     * Loads and assembles the plan rows off the UI thread, then publishes them to the adapter on
     * the UI thread.
     */
    public class GetSalesPlanList extends AsyncTask<Void, Void, Void> {

        private Vector<String[]> plansDef;

        private Vector<String[]> segmentVector;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A fresh finalVector is made here, so the adapter keeps showing the previous instance
            // until onPostExecute swaps it in.
            plansDef = new Vector<>();
            segmentVector = new Vector<>();
            finalVector = new Vector<>();

            // plansDef columns: 0 id, 1 subtype dictionary id, 2 subject type, 3 subject id, 4
            // plan value, 5 status number from the joined dictionary row, which is null when no
            // row matches.
            String query = "select PLD_ID, PLD_SLO_PODTYP, PLD_ENUM_PRZEDMIOT, PLD_ID_PRZEDMIOT, PLD_WARTOSC, SLO_NUM1 from PLAN_DEF " +
                    "left join SLOWNIK on PLAN_DEF.PLD_SLO_STATUS = SLOWNIK.SLO_ID " +
                    "where PLD_ID_WYKONAWCA = " + userId + " and PLD_SLO_TYP = " + SLO_PLAN_IDS[operationalMode - 1];

            String[] queryArgs = null;
            // With an explicit date the match is exact and the date is a bound parameter.
            // Otherwise a prefix LIKE on the yyyy-MM of the current month matches any start date
            // in that month.
            if (!DPCFPlanDate.equals("null")) {
                query += " and PLD_DATA_OD = ?";
                queryArgs = new String[]{DPCFPlanDate};
            } else {
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
                String strDate = sdf.format(c.getTime());

                query += " and PLD_DATA_OD like '" + strDate + "%'";
            }

            // This order is replaced by the name sort at the end of doInBackground.
            query += " order by PLD_DATA_OD";

            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = db.rawQuery(query, queryArgs);

            while (cursor.moveToNext()) {
                String[] planDef = new String[6];
                planDef[0] = cursor.getString(0);
                planDef[1] = cursor.getString(1);
                planDef[2] = cursor.getString(2);
                planDef[3] = cursor.getString(3);
                planDef[4] = cursor.getString(4);
                planDef[5] = cursor.getString(5);

                plansDef.add(planDef);
            }
            cursor.close();

            // With "limit 1" and the placeholder for empty results, each plan adds exactly one
            // segment entry, so segmentVector index i matches plansDef index i.
            for (String[] plan : plansDef) {
                query = "select PLPR_ID, PLPR_POLE_WARTOSC from PLAN_DEF_PROFIL where PLPR_ID_PLAN_DEF = " + plan[0] + " and PLPR_POLE_OPERATOR = '=' and PLPR_POLE_NR = 488200665 limit 1";
                db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                cursor = db.rawQuery(query, null);

                // plans without a segment get a placeholder entry so indexes stay aligned with plansDef
                if (cursor.getCount() == 0) {
                    segmentVector.add(new String[]{"-1", "brak"});
                }

                while (cursor.moveToNext()) {
                    segmentVector.add(new String[]{cursor.getString(0), cursor.getString(1)});
                }

                cursor.close();
            }

            // Builds one display row per plan. Each row needs several single-value lookups:
            // subtype name, subject name, segment name and the sum of client values.
            for (int i = 0; i < plansDef.size(); i++) {
                String[] finalVectorPart = new String[7];

                query = "select SLO_NAZWA from SLOWNIK where SLO_ID = " + plansDef.get(i)[1];
                db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                cursor = db.rawQuery(query, null);

                if (cursor.moveToFirst()) {
                    finalVectorPart[0] = cursor.getString(0);
                } else {
                    finalVectorPart[0] = EMPTY_VALUE;
                }

                cursor.close();
                // The subject name stays empty when the subject type matches no case below or the
                // lookup finds no row.
                finalVectorPart[1] = EMPTY_VALUE;

                // Subject type picks the lookup table: 1 to 3 the product tables, 4 the
                // dictionary, 5 the product group table. Type 99 joins several subjects from
                // PLAN_DEF_PT.
                switch (Integer.parseInt(plansDef.get(i)[2])) {
                    case 1:

                        query = "select TO1_NAZWA from TOWAR1 where TO1_ID = " + plansDef.get(i)[3];
                        db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                        cursor = db.rawQuery(query, null);

                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            finalVectorPart[1] = cursor.getString(0);
                        }

                        cursor.close();
                        break;

                    case 2:

                        query = "select TO2_NAZWA from TOWAR2 where TO2_ID = " + plansDef.get(i)[3];
                        db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                        cursor = db.rawQuery(query, null);

                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            finalVectorPart[1] = cursor.getString(0);
                        }

                        cursor.close();
                        break;

                    case 3:

                        query = "select TO3_NAZWA from TOWAR3 where TO3_ID = " + plansDef.get(i)[3];
                        db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                        cursor = db.rawQuery(query, null);

                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            finalVectorPart[1] = cursor.getString(0);
                        }

                        cursor.close();
                        break;

                    case 4:

                        query = "select SLO_NAZWA from SLOWNIK where SLO_ID = " + plansDef.get(i)[3];
                        db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                        cursor = db.rawQuery(query, null);

                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            finalVectorPart[1] = cursor.getString(0);
                        }

                        cursor.close();
                        break;

                    case 5:

                        query = "select GT3_NAZWA from GRUPA_T3 where GT3_ID = " + plansDef.get(i)[3];
                        db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                        cursor = db.rawQuery(query, null);

                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            finalVectorPart[1] = cursor.getString(0);
                        }

                        cursor.close();
                        break;
                    case 99:

                        finalVectorPart[1] = loadMultipleSubjectNames(plansDef.get(i)[0]);
                        break;
                }

                finalVectorPart[2] = plansDef.get(i)[4];

                // A placeholder segment shows its own text; otherwise the stored value is a
                // dictionary id resolved to its name, or empty if missing.
                if (segmentVector.get(i)[0].equals("-1")) {
                    finalVectorPart[3] = segmentVector.get(i)[1];
                } else {
                    query = "select SLO_NAZWA from SLOWNIK where SLO_ID = " + segmentVector.get(i)[1];
                    db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                    cursor = db.rawQuery(query, null);

                    if (cursor.moveToFirst()) {
                        finalVectorPart[3] = cursor.getString(0);
                    } else {
                        finalVectorPart[3] = EMPTY_VALUE;
                    }

                    cursor.close();
                }

                finalVectorPart[4] = plansDef.get(i)[0];

                // Adds up all client values of this plan; with no client rows the sum stays 0.
                query = "select PLKL_WARTOSC from PLAN_DEF_KLIENT where PLKL_ID_PLAN_DEF = " + plansDef.get(i)[0];
                db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                cursor = db.rawQuery(query, null);

                double sum = 0;
                while (cursor.moveToNext()) {
                    sum += cursor.getDouble(0);
                }
                cursor.close();

                // When the registry flag is on, the row is flagged "1" if the client sum differs
                // from the plan value by at least 0.000001. For example, plan 100 with clients 60
                // and 40 gives "0"; clients 60 and 30 give "1" and the row turns red.
                if (SysRegistryUtils.getInstance().getBooleanRegistryValue("plan_def_pokaz_roznice_plan_klient", 0)) {
                    if (Math.abs(sum - Double.parseDouble(plansDef.get(i)[4])) < 0.000001) {
                        finalVectorPart[5] = "0";
                    } else {
                        finalVectorPart[5] = "1";
                    }
                } else {
                    finalVectorPart[5] = "0";
                }

                finalVectorPart[6] = plansDef.get(i)[5];

                finalVector.add(finalVectorPart);
            }

            // Final order is by subtype name, then subject name, not by date.
            Collections.sort(finalVector, new DpcfPlanComparator());
            return null;
        }

        /**
         * Called with a plan definition id. Resolves each subject row of that plan in PLAN_DEF_PT
         * to its NAZWA from the table given by the subject type, then sorts the names and joins
         * them with ", ". For example names "B" and "A" give "A, B". Subjects whose lookup finds
         * no row add nothing.
         */
        private String loadMultipleSubjectNames(String sloId) {
            SQLiteDatabase db;
            Cursor subjectCursor;
            SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = database
                    .rawQuery(
                            "select PLDT_ENUM_PRZEDMIOT, PLDT_ID_PRZEDMIOT, PLDT_ID from PLAN_DEF_PT where PLDT_ID_PLAN_DEF = ?",
                            new String[]{sloId});
            List<String> subjectNames = new ArrayList<>();
            while (cursor.moveToNext()) {
                String query;
                String tableName = "";
                String primaryKeyFiledName = "";
                switch (cursor.getInt(0)) {
                    case 1:
                        tableName = "TOWAR1";
                        primaryKeyFiledName = "TO1_";
                        break;
                    case 2:
                        tableName = "TOWAR2";
                        primaryKeyFiledName = "TO2_";
                        break;
                    case 3:
                        tableName = "TOWAR3";
                        primaryKeyFiledName = "TO3_";
                        break;
                    case 4:
                        tableName = "SLOWNIK";
                        primaryKeyFiledName = "SLO_";
                        break;
                    case 5:
                        tableName = "GRUPA_T3";
                        primaryKeyFiledName = "GT3_";
                        break;
                }

                // unknown subject types have no table to take a name from
                if (tableName.isEmpty()) {
                    continue;
                }

                // Column names are built from the prefix, e.g. type 2 gives "select TO2_NAZWA,
                // TO2_OPIS from TOWAR2 where TO2_ID = …".
                query = "select " + primaryKeyFiledName + "NAZWA, " + primaryKeyFiledName + "OPIS from " + tableName
                        + " where " + primaryKeyFiledName + "ID = " + cursor.getString(1) + " limit 1";

                db = SFARuntime.getInstance().getSfaDb()
                        .getReadableDatabase();
                subjectCursor = db.rawQuery(query, null);

                if (subjectCursor.moveToFirst()) {
                    subjectNames.add(subjectCursor.getString(0));
                }
                subjectCursor.close();
            }
            cursor.close();
            Collections.sort(subjectNames);
            StringBuilder sb = new StringBuilder();
            for (String s : subjectNames) {
                sb.append(s).append(", ");
            }
            // Cuts the trailing ", " separator; with no names found the builder is empty and the
            // empty value is returned.
            if (sb.length() >= 2)
                return sb.substring(0, sb.length() - 2);
            else return EMPTY_VALUE;
        }

        /**
         * Runs on the UI thread. The rows are published and the dialog dismissed only while the
         * activity is still alive. A toast reports an empty result.
         */
        @Override
        protected void onPostExecute(Void result) {

            if (parentActivity != null && !parentActivity.isFinishing()) {

                DPCFPlanAdapter.setData(finalVector);
                DPCFPlanAdapter.notifyDataSetChanged();

                progressDialog.dismiss();

                if (DPCFPlanAdapter.getCount() == 0) {
                    Toast.makeText(parentActivity, R.string.no_DPCF_plans_text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
