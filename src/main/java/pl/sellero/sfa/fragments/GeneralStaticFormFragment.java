/*
 * Base class for read-only detail forms. It inflates the contract_details layout once, exposes its
 * table and its OK and Cancel buttons to subclasses, and calls the subclass's loadData on every
 * onStart. Subclasses fill the table through addRow, which appends a name/value TableRow. They
 * should call clearLayout first if rows from an earlier start must not remain. addRow creates
 * views with parentActivity, which is set in onAttach.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.sellero.sfa.R;

public abstract class GeneralStaticFormFragment extends Fragment{
    protected Activity parentActivity;
    protected TableLayout detailsTable;
    protected LinearLayout buttonBar;
    protected Button okButton;
    protected Button cancelButton;
    private View fragmentView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.parentActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so later calls return the same view and detailsTable, with
        // the rows it already holds.
        if(fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.contract_details, container, false);
            detailsTable = (TableLayout) fragmentView.findViewById(R.id.contract_details_data_table);
            buttonBar = (LinearLayout) fragmentView.findViewById(R.id.button_bar);
            okButton = (Button) buttonBar.findViewById(R.id.accept_button);
            cancelButton = (Button) buttonBar.findViewById(R.id.cancel_button);
        }
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadData runs on every start, not only the first one, so rows pile up unless the
        // subclass clears the table.
        loadData();
    }

    protected abstract void loadData();

    protected void clearLayout() {
        detailsTable.removeAllViews();
    }

    protected View addRow(String name, String value) {
        return addRow(name, value, false);
    }

    protected View addRow(String name, String value, boolean isClick) {
        TableRow tr = new TableRow(parentActivity);
        TextView nameCol = new TextView(parentActivity);
        nameCol.setTextColor(Color.BLACK);
        nameCol.setText(name);
        nameCol.setPadding(6, 3, 15, 3);
        // A null value, or "null" in any letter case, is shown as an empty string.
        if (value == null || value.compareToIgnoreCase("null") == 0) {
            value = "";
        }
        TextView valueCol = new TextView(parentActivity);
        // isClick only changes the styling to blue underlined text and attaches no listener; the
        // returned valueCol lets the caller add one.
        if (isClick) {
            valueCol.setTextColor(Color.BLUE);
            SpannableString content = new SpannableString(value);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            valueCol.setText(content);
        } else {
            valueCol.setTextColor(Color.BLACK);
            valueCol.setText(value);
        }
        valueCol.setPadding(0, 0, 6, 0);
        // Turning off horizontal scrolling lets long values wrap onto several lines inside the
        // table cell.
        valueCol.setHorizontallyScrolling(false);
        tr.addView(nameCol);
        tr.addView(valueCol);
        detailsTable.addView(tr);
        return valueCol;
    }
}
