/*
 * Shows the logged-in rep's name and vacation balance. It reads REP and URLOP_SALDO again in each
 * onStart, so the figures follow the database whenever the screen becomes visible. Only the first
 * matching row of each query is used; with no match, the labels keep their layout text.
 */
package pl.sellero.sfa.screens;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;

public class VacationBalanceReportScreen extends AppCompatActivity {
    /**
     * Looked up when the screen instance is created, so it names the rep logged in at that time.
     */
    private final String userId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
    private TextView employee;
    private TextView lastUpdate;
    private TextView currentOverall;
    private TextView previuslyUnused;
    private TextView onDemand;
    private TextView childCare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vacation_balance_report);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);
        ab.setTitle(getString(R.string.app_name) + " - " + getString(R.string.vacation_balance_report_screen_label));

        employee = findViewById(R.id.vacationBalanceReportEmployee);
        lastUpdate = findViewById(R.id.vacationBalanceUpdateDateText);
        currentOverall = findViewById(R.id.vacationBalanceCurrentOverallText);
        previuslyUnused = findViewById(R.id.vacationBalancePreviuslyUnusedText);
        onDemand = findViewById(R.id.vacationBalanceOnDemandText);
        childCare = findViewById(R.id.vacationBalanceChildCareText);
    }

    @Override
    protected void onStart(){
        super.onStart();
        String queryEmloyee = "select REP_IMIE, REP_NAZWISKO from REP where REP_ID = " + userId;
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(queryEmloyee, null);
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            employee.setText(cursor.getString(0) + " " + cursor.getString(1));
        }
        cursor.close();

        String queryBalance = "select URS_DATA_AKT, URS_S_BIEZACE, URS_S_ZALEGLE, URS_S_NA_ZADANIE, URS_LIMIT_OPIEKI from URLOP_SALDO where URS_ID_REP = " + userId;
        cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(queryBalance, null);

        if(cursor.getCount()>0){
            cursor.moveToFirst();

            // Keeps the first 19 characters, so a value shaped like yyyy-MM-dd HH:mm:ss.SSS is
            // shown as yyyy-MM-dd HH:mm:ss; the column must hold at least that many characters.
            lastUpdate.setText(cursor.getString(0).substring(0, 19));
            // Each amount goes through Double, so a stored "10" is shown as "10.0 dni" and "2.5"
            // as "2.5 dni"; a non-numeric value makes parseDouble throw.
            currentOverall.setText(Double.parseDouble(cursor.getString(1))+ " dni");
            previuslyUnused.setText(Double.parseDouble(cursor.getString(2))+ " dni");
            onDemand.setText(Double.parseDouble(cursor.getString(3))+ " dni");
            childCare.setText(Double.parseDouble(cursor.getString(4))+ " dni");
        }

        cursor.close();
    }
}
