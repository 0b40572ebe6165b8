/*
 * Provides a form for creating an absence period, or for showing and editing an existing one. The
 * caller passes DAY_ID (0 means a new record) and IS_EDITABLE in the intent. onCreate wires the
 * views, builds two date pickers set to today, fills the reason spinner and, for a nonzero id,
 * loads the stored record. The pickers report through onDateSet into selectedStartDate and
 * selectedEndDate. On save, onClick checks that both dates are set, a reason is chosen, the start
 * is not after the end and no overlapping period exists. It then inserts through saveAbsenceDay or
 * updates through updateAbsenceDay; both close the screen.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DatabaseUtils;

public class AbsenceEditFormScreen extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /** Value contains boolean parameter informing if presence day is editable.*/
    public static final String IS_EDITABLE = "absence_edit_form_screen_is_editable";

    /** Value contains id of edited presence day, if present. */
    public static final String DAY_ID = "absence_edit_form_screen_day_id";


    /**
     * 0 marks a new record; any other value makes onCreate load the record and makes save update
     * it instead of inserting.
     */
    private int dayId = 0;
    /**
     * When false, the inputs are disabled and saveButton and cancelButton stay null, so onClick
     * never reaches the save or cancel branches.
     */
    private boolean isEditable = false;

    /** List of absence reasons ids. */
    private List<Integer> spinnerValues;

    private TextView absenceDateView;
    private Spinner absenceReason;
    private Button dateStartBtn;
    private Button dateReturnBtn;
    private EditText noteEditText;
    private Button saveButton;
    private Button cancelButton;

    private DatePickerDialog dateStartPicker;
    private DatePickerDialog dateEndPicker;

    /**
     * Held as yyyy-MM-dd text, null until picked or loaded. This fixed-width format lets the SQL
     * in periodDataExist compare the dates as plain strings.
     */
    private String selectedStartDate;
    private String selectedEndDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.absence_edit_form);

        // action bar elements
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);

        Intent intent = getIntent();
        dayId = intent.getIntExtra(DAY_ID, 0);
        isEditable = intent.getBooleanExtra(IS_EDITABLE, false);

        absenceDateView = findViewById(R.id.absence_date_label);
        absenceReason = findViewById(R.id.absence_reason_spinner);

        dateStartBtn = findViewById(R.id.absence_beginning_date_picker);
        dateStartBtn.setOnClickListener(this);
        dateReturnBtn = findViewById(R.id.absence_end_date_picker);
        dateReturnBtn.setOnClickListener(this);

        noteEditText = findViewById(R.id.absence_note_edittext);
        if(isEditable){
            findViewById(R.id.absence_form_buttons_layout).setVisibility(View.VISIBLE);
            saveButton = findViewById(R.id.absence_ok_button);
            saveButton.setOnClickListener(this);
            cancelButton = findViewById(R.id.absence_cancel_button);
            cancelButton.setOnClickListener(this);
        }else{
            absenceReason.setEnabled(false);
            dateStartBtn.setEnabled(false);
            dateReturnBtn.setEnabled(false);
            noteEditText.setEnabled(false);
        }

        Calendar calendar = Calendar.getInstance();
        // Both pickers open on today's date and share this activity as listener; onDateSet tells
        // them apart by their DatePicker views.
        dateStartPicker = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        dateEndPicker = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        loadSpinnerValue();

        // A new record shows today's date in the label, and saveAbsenceDay later stores that text
        // as ADZ_DATA.
        if(dayId != 0){
            loadAbsenceDayData();
        }else{
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
            absenceDateView.setText(isoFormat.format(calendar.getTime()));
        }
    }

    /**
     * When editable, spinnerStrings and spinnerValues are filled in step, so a spinner position
     * maps directly to a reason id. Position 0 is a placeholder with id 0. When not editable, the
     * adapter starts empty, and setReasonSpinnerValue later replaces it with the stored reason
     * only.
     */
    private void loadSpinnerValue(){
        List<String> spinnerStrings = new ArrayList<>();
        if(isEditable) {
            spinnerValues = new ArrayList<>();
            String sql;
            // first item on list is empty
            spinnerStrings.add("--brak--");
            spinnerValues.add(0);
            sql = "select SLO_NAZWA, SLO_ID from SLOWNIK where SLO_ID_KATEG = 366";
            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);
            while (c.moveToNext()) {
                spinnerStrings.add(c.getString(0));
                spinnerValues.add(c.getInt(1));
            }
            c.close();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                spinnerStrings);

        adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        absenceReason.setAdapter(adapter);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based, as GregorianCalendar expects, so the value is passed
        // on unchanged.
        Calendar calendar = new GregorianCalendar(year, month, day, 0, 0, 0);
        SimpleDateFormat simpleDateFormat;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if(view == dateStartPicker.getDatePicker()){
            selectedStartDate = simpleDateFormat.format(calendar.getTime());
            dateStartBtn.setText(selectedStartDate);
        }else if(view == dateEndPicker.getDatePicker()){
            selectedEndDate = simpleDateFormat.format(calendar.getTime());
            dateReturnBtn.setText(selectedEndDate);
        }
    }

    /**
     * True when another type-1 entry by the same author for the same rep has a range overlapping
     * the selected start to end range. The current dayId is excluded so an edited
     * record does not match itself.
     */
    private boolean periodDataExist(){
        String sql, authorId, rep_id;
        // A stored range [OD, DO] overlaps the chosen [start, end] when OD <= end and DO >= start.
        // Both tests are inclusive, so a period that ends on the day the new one starts counts as
        // overlapping.
        sql = "select ADZ_ID from AUDYT_DZIEN where ADZ_ID != ? and ADZ_DATA_OD <= ? and ADZ_DATA_DO >= ? and ADZ_ID_AUTOR = ? " +
                "and ADZ_ID_REP = ?  and ADZ_ENUM_TYP = 1";
        // The author id comes from getRepId(false) and the rep id from getRepId(true), the same
        // pair saveAbsenceDay writes, so records created by this form are matched.
        authorId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);
        rep_id = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, new String[]{
                dayId + "", selectedEndDate, selectedStartDate, authorId, rep_id});
        boolean dataExist = c.moveToFirst();
        c.close();
        return dataExist;
    }

    @Override
    public void onClick(View view) {

        if(view == dateStartBtn){
            dateStartPicker.show();
        }else if(view == dateReturnBtn){
            dateEndPicker.show();
        }else if(view == cancelButton){
            finish();
        }else if(view == saveButton){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // An unset date is detected only by the button still showing its placeholder label;
            // loading a record replaces that text with the stored dates, so loaded dates pass this
            // check.
            if(dateStartBtn.getText().equals(getString(R.string.presence_calendar_button_label))){
                builder.setMessage(R.string.no_absence_start_date);
                builder.create().show();

            }else if(dateReturnBtn.getText().equals(getString(R.string.presence_calendar_button_label))){
                builder.setMessage(R.string.no_absence_end_date);
                builder.create().show();

            }else if(absenceReason.getSelectedItemPosition() == 0){
                builder.setMessage(R.string.presence_absent_no_absence_reason_selected_error);
                builder.create().show();

            }else{
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                boolean wrongOrder = false;
                // If parsing fails, wrongOrder stays false and validation goes on to the overlap
                // check.
                try{
                    Date start = df.parse(selectedStartDate);
                    Date end = df.parse(selectedEndDate);
                    // Equal dates are accepted; only a start strictly after the end is rejected.
                    wrongOrder = start.after(end);
                }catch(Exception e){
                }

                if(wrongOrder){
                    builder.setMessage(R.string.start_date_greater_than_end_date_warning);
                    builder.create().show();
                }else if(periodDataExist()){
                    builder.setMessage(R.string.absence_overlapped_periods);
                    builder.create().show();
                }else{
                    if(dayId == 0){
                        saveAbsenceDay();
                    }else{
                        updateAbsenceDay();
                    }
                }
            }
        }
    }

    /**
     * When editable, selects the position whose id matches; if none matches, the spinner stays on
     * the placeholder, which save then rejects. Otherwise the spinner gets a one-item adapter
     * holding the stored reason's name, or no items if that id has no SLOWNIK row.
     */
    private void setReasonSpinnerValue(int id){
        if(isEditable) {
            for (int i = 0; i < spinnerValues.size(); i++) {
                if (spinnerValues.get(i)== id) {
                    absenceReason.setSelection(i);
                    return;
                }
            }
        }else {
            List<String> spinnerStrings = new ArrayList<>();
            String sql = "select SLO_NAZWA from SLOWNIK where SLO_ID = " + id;
            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);
            if (c.moveToFirst()) {
                spinnerStrings.add(c.getString(0));
            }
            c.close();

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item,
                    spinnerStrings);

            absenceReason.setAdapter(adapter);
            absenceReason.setSelection(0);
        }
    }

    /**
     * On a parse failure, such as a null string, the picker silently keeps today's date.
     */
    private void setDatePickerValue(DatePicker datePicker, String strDate){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try{
            Date date = df.parse(strDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }catch(Exception e){
        }
    }

    /**
     * Reads AUDYT_DZIEN first and falls back to DZIENPRACY with the same id only when no absence
     * row exists. The chosen dates are then pushed both into the pickers and onto the buttons, so
     * the save checks and a reopened picker agree.
     */
    private void loadAbsenceDayData(){
        String sql;
        boolean isAbsence = false;
        Cursor c;
        sql = "select ADZ_DATA, ADZ_SLO_TYP, ADZ_DATA_OD, ADZ_DATA_DO, ADZ_NOTATKA from AUDYT_DZIEN where ADZ_ID = ?";
        c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, new String[]{"" + dayId});
        if(c.moveToFirst()){
            absenceDateView.setText(c.getString(0));
            setReasonSpinnerValue(c.getInt(1));
            selectedStartDate = c.getString(2);
            selectedEndDate = c.getString(3);
            noteEditText.setText(c.getString(4));
            isAbsence = true;
        }
        c.close();

        if(!isAbsence){
            sql = "select DZP_DATA, DZP_SLO_TYP, DZP_DATA_OD, DZP_DATA_DO, DZP_NOTATKA from DZIENPRACY where DZP_ID = ?";
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, new String[]{"" + dayId});
            if(c.moveToFirst()){
                absenceDateView.setText(c.getString(0));
                setReasonSpinnerValue(c.getInt(1));
                selectedStartDate = c.getString(2);
                selectedEndDate = c.getString(3);
                noteEditText.setText(c.getString(4));
            }
            c.close();
        }

        setDatePickerValue(dateStartPicker.getDatePicker(), selectedStartDate);
        dateStartBtn.setText(selectedStartDate);
        setDatePickerValue(dateEndPicker.getDatePicker(), selectedEndDate);
        dateReturnBtn.setText(selectedEndDate);
    }

    private void saveAbsenceDay(){
        // These stay 0 if parsing fails, which gives a zero duration and a stored day count of 1.
        long startDate = 0;
        long endDate = 0;

        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try{
            Date start = df.parse(selectedStartDate);
            Date end = df.parse(selectedEndDate);
            startDate = start.getTime();
            endDate = end.getTime();
        }catch(Exception e){
        }

        // The current clock time, with milliseconds, is stored as ADZ_POCZATEK.
        GregorianCalendar calendar = new GregorianCalendar();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        String time = timeFormat.format(calendar.getTime());

        long duration = endDate-startDate;
        // Floating division lets Math.round absorb a daylight-saving hour, so a 47-hour span counts
        // as 2 days. The increment makes the count inclusive: start and end two days apart gives 2 + 1 =
        // 3.
        int aduration = (int) Math.round(duration/86400000d);
        aduration++;

        int startTime = 0;
        int endTime = 0;

        ContentValues cv = new ContentValues();
        cv.put("ADZ_ID_AUTOR", SFARuntime.getInstance().getSfaPersistence().getRepId(false));
        cv.put("ADZ_ID_REP", SFARuntime.getInstance().getSfaPersistence().getRepId(true));
        // The selected position is translated to its reason id through the parallel spinnerValues
        // list; onClick has already rejected position 0.
        cv.put("ADZ_SLO_TYP", spinnerValues.get(absenceReason.getSelectedItemPosition()));
        cv.put("ADZ_DATA_OD", selectedStartDate);
        cv.put("ADZ_DATA_DO", selectedEndDate);
        cv.put("ADZ_NOTATKA", noteEditText.getText().toString());
        cv.put("ADZ_DATA", absenceDateView.getText().toString());
        cv.put("ADZ_ENUM_TYP", 1);
        cv.put("ADZ_ILOSC", aduration);
        cv.put("ADZ_POCZATEK", time);
        cv.put("ADZ_KONIEC", "00:00:00");
        cv.put("ADZ_KONIEC_AUTO", "1900-01-01 00:00:00");
        cv.put("ADZ_NUM1", startTime);
        cv.put("ADZ_NUM2", endTime);
        cv.put("ADZ_KONIEC_AUTO", "1900-01-01 00:00:00");
        // ADZ_ID is named as the key column and is not set in cv, so the new record's id is left
        // to this helper.
        DatabaseUtils.getInstance().saveToTableWithRange("161", "AUDYT_DZIEN", cv, "ADZ_ID");

        finish();
    }

    private void updateAbsenceDay(){
        // The reason, the range, the note and the day count change; the stored ADZ_DATA is
        // kept as it is.
        ContentValues cv = new ContentValues();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try{
            // Uses the same inclusive day count as saveAbsenceDay. If parsing fails, ADZ_ILOSC is
            // left out of cv and the stored count is kept.
            cv.put("ADZ_ILOSC", (int) Math.round((df.parse(selectedEndDate).getTime() - df.parse(selectedStartDate).getTime())/86400000d) + 1);
        }catch(Exception e){
        }
        cv.put("ADZ_SLO_TYP", spinnerValues.get(absenceReason.getSelectedItemPosition()));
        cv.put("ADZ_DATA_OD", selectedStartDate);
        cv.put("ADZ_DATA_DO", selectedEndDate);
        cv.put("ADZ_NOTATKA", noteEditText.getText().toString());
        // Matches on ADZ_ID alone; the author and rep columns written at insert are left as they
        // are.
        SFARuntime.getInstance().getSfaDb().getWritableDatabase().update("AUDYT_DZIEN", cv, "ADZ_ID = ?",
                new String[]{"" + dayId});

        // Runs after the local update, with the same id and key column, so the changed row is the
        // one passed on.
        DatabaseUtils.getInstance().updateDataForUpload(dayId, "AUDYT_DZIEN", "ADZ_ID");
        finish();
    }
}
