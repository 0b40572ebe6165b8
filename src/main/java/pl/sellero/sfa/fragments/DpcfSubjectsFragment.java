/*
 * Shows the subjects of one plan definition as stacked text rows inside a LinearLayout, using the
 * id passed in the "dpcf_plan_id" argument. onCreateView inflates the layout and calls
 * loadSubjects. For each PLAN_DEF_PT row, loadSubjects turns the type code into a label and into
 * the table that holds the item's name and description. It then sorts the subjects by name and
 * writes a name, type and description row for each, followed by the subject's customer filter
 * conditions. Every row is built by addRow with parentActivity as its context, so onAttach must
 * have stored an Activity and mainLayout must be set before loadSubjects runs.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerFilterItem;
import pl.sellero.sfa.data.CustomersList;

public class DpcfSubjectsFragment extends Fragment {
    private Activity parentActivity;
    private LinearLayout mainLayout;
    private String dpcfId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept, because addRow uses it to create every row's views.
        if(context instanceof Activity) {
            parentActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // This id is bound as the only parameter of the PLAN_DEF_PT query in loadSubjects.
        dpcfId = args.getString("dpcf_plan_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dpcf_subjects, container, false);
        mainLayout = v.findViewById(R.id.dpcf_subject_main_layout);
        // mainLayout is reassigned just above, so each call here fills the freshly inflated view
        // rather than an older one.
        loadSubjects();
        return v;
    }

    public void loadSubjects() {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        // Column 0 is the type code, column 1 the id of the item in that type's table, and column
        // 2 (PLDT_ID) the subject id used later for the filter lookup.
        Cursor c = db.rawQuery("select PLDT_ENUM_PRZEDMIOT, PLDT_ID_PRZEDMIOT, PLDT_ID from PLAN_DEF_PT where PLDT_ID_PLAN_DEF = ?", new String[]{dpcfId});
        List<Subject> subjects = new ArrayList<>();
        while (c.moveToNext()) {
            Subject s = new Subject();
            s.subjectId = c.getInt(2);
            int type = c.getInt(0);
            // Type codes 1 to 5 pick a label; any other code leaves typeRow[1] null, so the type
            // row shows no value.
            switch (type) {
                case 1:
                    s.typeRow[1] = getString(R.string.sales_plan_details_producer_label);
                    break;
                case 2:
                    s.typeRow[1] = getString(R.string.sales_plan_details_brand_label);
                    break;
                case 3:
                    s.typeRow[1] = getString(R.string.dpcf_basic_data_product_label);
                    break;
                case 4:
                    s.typeRow[1] = getString(R.string.dpcf_basic_data_dictionary_label);
                    break;
                case 5:
                    s.typeRow[1] = getString(R.string.dpcf_basic_data_sku_group_label);
                    break;
            }
            s.typeRow[0] = getString(R.string.dpcf_basic_data_item_type_label);
            String tableName;
            String prefix;
            // The same codes choose the item table and its column prefix; for example, code 3
            // gives TOWAR3 with TO3_NAZWA, TO3_OPIS and TO3_ID. An unknown code gives an empty
            // table name, which skips the lookup below.
            switch (type) {
                case 1:
                    tableName = "TOWAR1";
                    prefix = "TO1_";
                    break;
                case 2:
                    tableName = "TOWAR2";
                    prefix = "TO2_";
                    break;
                case 3:
                    tableName = "TOWAR3";
                    prefix = "TO3_";
                    break;
                case 4:
                    tableName = "SLOWNIK";
                    prefix = "SLO_";
                    break;
                case 5:
                    tableName = "GRUPA_T3";
                    prefix = "GT3_";
                    break;
                default:
                    tableName = "";
                    prefix = "";
            }
            // The item id is written into the text of the query; for code 4 and item id 7 this
            // builds "select SLO_NAZWA, SLO_OPIS from SLOWNIK where SLO_ID = 7 limit 1".
            String q2 = "select " + prefix + "NAZWA, " + prefix + "OPIS from " + tableName + " where " + prefix + "ID = " + c.getString(1) + " limit 1";
            Cursor c2 = tableName.isEmpty() ? null : SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(q2, null);
            // If the type is unknown or no item row matches, the name and description values fall
            // back to empty strings.
            if (c2 != null && c2.getCount() > 0) {
                c2.moveToFirst();
                s.nameRow[0] = getString(R.string.dpcf_basic_data_item_label);
                s.nameRow[1] = c2.getString(0);
                // A null description, or one stored as the literal text "null", is shown as empty.
                s.descriptionRow = new String[]{getString(R.string.dpcf_basic_data_item_description_label), c2.getString(1) == null ? "" : c2.getString(1).equals("null") ? "" : c2.getString(1)};
            } else {
                s.nameRow[0] = getString(R.string.dpcf_basic_data_item_label);
                s.nameRow[1] = "";
                s.descriptionRow = new String[]{getString(R.string.dpcf_basic_data_item_description_label), ""};
            }
            if (c2 != null) {
                c2.close();
            }
            // The name is copied before the colons are added to the labels; Subject.compareTo uses
            // it as the sort key.
            s.name = s.nameRow[1];
            s.nameRow[0] = s.nameRow[0] + ":";
            s.descriptionRow[0] = s.descriptionRow[0] + ":";
            s.typeRow[0] = s.typeRow[0] + ":";
            subjects.add(s);
        }
        c.close();
        Collections.sort(subjects);
        for (Subject s : subjects) {
            // Font sizes rank the rows: 16 for the name, 14 for the type and description, and 12
            // for the filter lines and the separator.
            addRow(s.nameRow, 16);
            addRow(s.typeRow, 14);
            addRow(s.descriptionRow, 14);
            // Filter conditions are looked up by PLDT_ID; a null table means the subject has none.
            Hashtable<String, CustomerFilterItem> profiles = CustomersList.getInstance().getExtraFilter(s.subjectId);
            List<SubjectProfile> profileList = new ArrayList<>();
            if (profiles != null) {
                for (Map.Entry<String, CustomerFilterItem> profile : profiles.entrySet()) {
                    SubjectProfile sp = new SubjectProfile();
                    CustomerFilterItem item = profile.getValue();
                    // The condition's display name comes from the filter item with the same ccId,
                    // read from its UIP_NAZWA field.
                    sp.name = CustomersList.getInstance().getFilterItems().get(item.getCcId()).getCustomerCardItem().getFieldValue("UIP_NAZWA");
                    // The operator text is taken from filterDPCFOperators at the item's operator
                    // position.
                    sp.operator = CustomerFilterItem.filterDPCFOperators[item.getOperatorIdPosition()];
                    SQLiteDatabase db2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                    // The condition value is treated as a SLOWNIK id. If nothing matches, sp.value
                    // stays null and the row prints it as the text "null".
                    Cursor cProfile = db2.rawQuery("select slo_nazwa from slownik where slo_id = ?", new String[]{item.getValue()});
                    if (cProfile.moveToFirst()) {
                        sp.value = cProfile.getString(0);
                    }
                    cProfile.close();
                    profileList.add(sp);
                }
            }
            // Conditions are ordered by field name, then by value.
            Collections.sort(profileList);
            for (SubjectProfile sp : profileList) {
                addRow(sp.name + " " + sp.operator + " " + sp.value, 12);
            }
            // An empty row separates one subject's block from the next.
            addRow("", 12);
        }
    }

    /**
     * Adds a single-column line: one TextView wrapped in its own LinearLayout and appended to
     * mainLayout. fontSize is in scaled pixels.
     */
    public void addRow(String text, float fontSize) {
        LinearLayout ll = new LinearLayout(parentActivity);
        TextView nameCol = new TextView(parentActivity);
        nameCol.setTextColor(Color.BLACK);
        nameCol.setText(text);
        nameCol.setPadding(6, 3, 15, 3);
        nameCol.setTextSize(fontSize);
        ll.addView(nameCol);
        mainLayout.addView(ll);
    }

    /**
     * Adds a label/value line from a two-element array, with the label in text[0] and the value in
     * text[1]; a null array adds nothing.
     */
    public void addRow(String[] text, float fontSize) {
        if (text != null) {
            LinearLayout ll = new LinearLayout(parentActivity);
            TextView nameCol = new TextView(parentActivity);
            nameCol.setTextColor(Color.BLACK);
            nameCol.setText(text[0]);
            nameCol.setPadding(6, 3, 15, 3);
            nameCol.setTextSize(fontSize);
            TextView valueCol = new TextView(parentActivity);
            valueCol.setTextColor(Color.BLACK);
            valueCol.setText(text[1]);
            valueCol.setPadding(0, 0, 6, 0);
            valueCol.setTextSize(fontSize);
            ll.addView(nameCol);
            ll.addView(valueCol);
            mainLayout.addView(ll);
        }
    }

    /**
     * Holds one filter condition line. Conditions sort by name, and then by value with null values
     * placed first.
     */
    private class SubjectProfile implements Comparable<SubjectProfile> {
        public String name;
        public String operator;
        public String value;

        @Override
        public int compareTo(SubjectProfile another) {
            if (another == this) {
                return 0;
            }
            if (another == null) {
                return 1;
            }
            int i = name.compareTo(another.name);
            if (i != 0) {
                return i;
            }
            // Two null values compare as equal, and a null value sorts before any non-null one.
            if (value == null) {
                return another.value == null ? 0 : -1;
            }
            return another.value == null ? 1 : value.compareTo(another.value);
        }
    }

    /**
     * Holds the three label/value rows and the filter lookup id of one plan subject; subjects are
     * ordered by name alone.
     */
    private class Subject implements Comparable<Subject>{
        public String name;
        public String[] nameRow = new String[2];
        public String[] typeRow = new String[2];
        public String[] descriptionRow = new String[2];
        public int subjectId;
        @Override
        public int compareTo(Subject another) {
            if (another == this) {
                return 0;
            }
            if (another == null) {
                return 1;
            }
            return name.compareTo(another.name);
        }
    }
}
