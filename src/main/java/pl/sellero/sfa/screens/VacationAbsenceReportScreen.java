/*
 * Shows a table of the logged-in rep's absence entries between two dates passed as intent extras.
 * All the work happens once, in onCreate. The date texts are shown as given, and the rep's first
 * and last name are read from REP. Then each DZIENPRACY row with DZP_OBECNOSC = 0 whose
 * DZP_DATA_OD and DZP_DATA_DO fall inside the range is added as a row built by newTableRow.
 */
package pl.sellero.sfa.screens;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class VacationAbsenceReportScreen extends BaseActivity {
    /**
     * Resolved when each screen instance is created, so it follows the rep logged in at that time.
     */
    private final String userId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
    /**
     * Extra keys the caller uses to pass the range bounds as strings; the values are bound
     * unchanged into the range check on DZP_DATA_OD and DZP_DATA_DO.
     */
    public static final String DATE_FROM = "date_from";
    public static final String DATE_TO = "date_to";
    private TableLayout dataTable;
    private TextView employee;
    private TextView dateFrom;
    private TextView dateTo;
    private String dateFromText, dateToText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vacation_absence_report);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);
        ab.setTitle(getString(R.string.app_name) + " - " + getString(R.string.vacation_absence_report_screen_label));

        dataTable = findViewById(R.id.vacationAbsenceReportTable);
        employee = findViewById(R.id.vacationAbsenceReportEmployee);
        dateFrom = findViewById(R.id.vacationAbsenceReportFromDate);
        dateTo = findViewById(R.id.vacationAbsenceReportToDate);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            dateFromText = extras.getString(DATE_FROM);
            dateToText = extras.getString(DATE_TO);
        }

        // Without extras both fields stay null, and the labels show no text. String.valueOf below
        // then turns each null into the text "null" for the query.
        dateFrom.setText(dateFromText);
        dateTo.setText(dateToText);

        String queryEmployee = "select REP_IMIE, REP_NAZWISKO from REP where REP_ID = " + userId;
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(queryEmployee, null);

        // When no REP row matches, the employee label keeps its layout text.
        if(c.getCount()>0) {
            c.moveToFirst();
            employee.setText(c.getString(0) + " " + c.getString(1));
        }
        c.close();

        // dates are bound as arguments instead of being concatenated into the SQL
        String query = "select DZP_DATA, SLO_NAZWA, DZP_ILOSC, DZP_DATA_OD, DZP_DATA_DO from DZIENPRACY join SLOWNIK on DZIENPRACY.DZP_SLO_TYP = SLOWNIK.SLO_ID" +
                " where DZP_OBECNOSC = 0 and DZP_ID_REP = " + userId + " and DZP_DATA_OD >= ? and DZP_DATA_DO <= ?";

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query,
                new String[]{String.valueOf(dateFromText), String.valueOf(dateToText)});

        // The cursor is moved to the first row before the do-while so the loop body can read it.
        // An empty result adds nothing to the table.
        if(cursor.getCount()>0){
            cursor.moveToFirst();

            do {
                Bpower2Logs.Companion.i("nowy wiersz", "ok");
                // The five cells keep the select order: DZP_DATA, SLO_NAZWA, DZP_ILOSC,
                // DZP_DATA_OD, DZP_DATA_DO.
                String[] absenceFields = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)};
                TableRow tr = newTableRow(absenceFields);
                dataTable.addView(tr);
            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Builds one row of white cells, one per field, in array order. The row's black background
     * shows through the 1-pixel margin around each cell, drawing the grid lines between the cells
     * and around the row.
     */
    public TableRow newTableRow(String[] fields){
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        tr.setBackgroundColor(Color.BLACK);

        for(int i=0; i<fields.length;i++) {
            TextView textView = new TextView(this);
            TableRow.LayoutParams rowLayout = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            rowLayout.setMargins(1,1,1,1);
            textView.setBackgroundColor(Color.WHITE);
            textView.setTextColor(Color.BLACK);
            textView.setPadding(5, 5, 5, 5);
            textView.setLayoutParams(rowLayout);
            textView.setText(fields[i]);
            tr.addView(textView);
        }

        return tr;
    }
}
