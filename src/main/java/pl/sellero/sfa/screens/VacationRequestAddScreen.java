/*
 * Lets the user pick a vacation type and a from/to date, then inserts one row into the request
 * table. Types are loaded from the dictionary table by a background task started in onStart,
 * unless they were restored from saved state. The spinner shows each type's name (index 1), and
 * saving maps the selected position back to its id (index 0). Both dates are kept only as
 * yyyy-MM-dd text on their buttons, and one shared date picker uses a flag to know which button to
 * update. Saving checks the date order, asks for confirmation, builds form items and hands them to
 * FormSaveTask, whose savingResult callback ends the flow; the options menu opens an inner dialog
 * that starts the absence report for a chosen range.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;

public class VacationRequestAddScreen extends BaseActivity implements View.OnClickListener, FormSaveTaskListener,
        DatePickerDialog.OnDateSetListener
{
    private static final String TAG                     = "VacationRequestAddScreen";

    /**
     * Constants for accessing saved instance bundle
     */
    public static final String  VACATION_TYPES_VECTOR   = "sfa_vacation_types_vector";
    /**
     * Holds three strings: the spinner position as text, the from date and the to date;
     * onSaveInstanceState writes them and onCreate reads them back in that same order.
     */
    public static final String  VACATION_REQUEST_DATA   = "sfa_vacation_request_data";
    /**
     * Restored VACATION_REQUEST_DATA array: index 0 is the type position, 1 the from date, 2 the
     * to date.
     */
    private String[]            buffer;

    /**
     * Each element is {SLO_ID, SLO_NAZWA}; null means not loaded yet, which makes onStart launch
     * GetVacationRequestsTypes.
     */
    private Vector<String[]>    vacationTypes           = null;
    public static final String  VACATION_TABLE_NAME     = "URLOP_WNIOSEK";
    /**
     * Passed to FormSaveTask together with the table name and the key column URW_ID when the
     * insert is made.
     */
    public static final int VACATION_TABLE_RANGE    = 128;

    private TextView            creationTime;
    private Button              saveButton, cancelButton;
    /**
     * Read once at construction from the "rep_id" persistence key, defaulting to ""; used as the
     * author column and to look up the superior.
     */
    public final String         userId;
    private Spinner             vacationType;
    private Button              dateFrom;
    private Button              dateTo;

    /**
     * Recreated on every startSaving call; addFormItem appends to it, so it must exist before any
     * item is added.
     */
    private Vector<SimpleFormItem> formItems;
    private ProgressDialog         progressDialog;
    private AlertDialog            vacationRequestsListDialog;
    private DatePickerDialog datePicker;
    /**
     * True when the picker was opened from dateFrom and false for dateTo; onDateSet reads it to
     * decide which button gets the chosen date.
     */
    private boolean setFromDateButtonText = false;

    /**
     * Holds whichever dialog was shown last; each new dialog replaces the reference.
     */
    private AlertDialog infoDialog;

    public VacationRequestAddScreen()
    {
        super();
        SFARuntime sfaPr = SFARuntime.getInstance();
        userId = sfaPr.getSfaPersistence().getString("rep_id", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vacation_request_form);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.vacation_add_screen_title));

        creationTime = (TextView) findViewById(R.id.vacation_request_creation_date);
        dateFrom = (Button) findViewById(R.id.vacationRequestDateFromButton);
        dateTo = (Button) findViewById(R.id.vacationRequestDateToButton);
        saveButton = (Button) findViewById(R.id.vacationRequestSubmitButton);
        cancelButton = (Button) findViewById(R.id.vacationRequestCancelButton);
        vacationType = (Spinner) findViewById(R.id.vacationRequestTypeSelect);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        dateFrom.setOnClickListener(this);
        dateTo.setOnClickListener(this);

        // One Calendar snapshot, so the creation time, both default dates and the picker's
        // starting day all come from the same instant.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        datePicker = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));

        // startSaving later reads this text as URW_DATA_UTW, so the saved creation time is when
        // the screen was created, not when it was saved; it is not in the bundle, so recreation
        // resets it.
        creationTime.setText(sdfTime.format(calendar.getTime()));
        dateFrom.setText(sdf.format(calendar.getTime()));
        dateTo.setText(sdf.format(calendar.getTime()));

        // After recreation, the saved dates overwrite the defaults set just above.
        if (savedInstanceState != null)
        {
            try
            {
                vacationTypes = (Vector<String[]>) savedInstanceState.getSerializable(VACATION_TYPES_VECTOR);

            } catch (ClassCastException e)
            {
                // the restored bundle may hold the types as an ArrayList instead of a Vector
                ArrayList<String[]> list = (ArrayList<String[]>) savedInstanceState.getSerializable(VACATION_TYPES_VECTOR);
                vacationTypes = new Vector<String[]>(list);
            }

            // The position is applied only when the types were restored too, because the spinner
            // needs its adapter before setSelection can pick an item.
            buffer = savedInstanceState.getStringArray(VACATION_REQUEST_DATA);
            if (vacationTypes != null)
            {
                setVacationTypes();
                // The position was stored as text, so "2" selects the third type.
                vacationType.setSelection(Integer.parseInt(buffer[0].trim()));
            }
            dateFrom.setText(buffer[1]);
            dateTo.setText(buffer[2]);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Skips the reload when the types came back from the bundle; a first start, or a saved
        // null vector, triggers the load.
        if (vacationTypes == null)
        {
            new GetVacationRequestsTypes().execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The position is turned into text by concatenation, for example 0 becomes "0", and parsed
        // back in onCreate.
        savedInstanceState.putStringArray(VACATION_REQUEST_DATA, new String[] { vacationType.getSelectedItemPosition() + "",
            dateFrom.getText().toString(), dateTo.getText().toString() });
        // May store null when the types had not loaded yet; the restore then leaves them null and
        // onStart loads them again.
        savedInstanceState.putSerializable(VACATION_TYPES_VECTOR, vacationTypes);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Spinner position i matches index i in vacationTypes, and startSaving relies on that to turn
     * the selection into an SLO_ID.
     */
    public void setVacationTypes()
    {
        String types[] = new String[vacationTypes.size()];

        for (int i = 0; i < types.length; ++i)
        {
            types[i] = vacationTypes.get(i)[1];
        }

        vacationType.setAdapter(new ArrayAdapter<String>(this, R.layout.vacation_request_combobox_row,
            R.id.vacationTypeTextViewItem, types));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vacation_form_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the absence report item is handled here; every item still goes to super.
        if (item.getItemId() == R.id.vacationAbsenceReport)
        {
            DateSelectorsPicker pickerDialog = new DateSelectorsPicker(VacationRequestAddScreen.this);
            pickerDialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs only after the user confirms: it checks the selection, shows progress, looks up the
     * superior, builds the column values and starts the asynchronous insert.
     */
    private void startSaving()
    {
        int typePosition = vacationType.getSelectedItemPosition();
        // Covers types still loading or an empty spinner (position -1); the user gets a failure
        // toast, and no progress dialog or task is started.
        if (vacationTypes == null || typePosition < 0 || typePosition >= vacationTypes.size())
        {
            Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        String saveMessage = getString(R.string.message_saving);
        // Dismissed in savingResult whatever the outcome.
        progressDialog = ProgressDialog.show(this, "", saveMessage, true);
        formItems = new Vector<SimpleFormItem>();

        String bossId = "";
        // The superior's REP_ID is looked up for the author; bossId stays "" when no row matches.
        String query = "select REP_ID_SZEF from REP where REP_ID = ? limit 1";
        Cursor result = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[] { userId });
        if (result.getCount() > 0)
        {
            result.moveToFirst();
            bossId = result.getString(0);
        }
        result.close();

        // The initial status comes from the registry, with the given fallback used when the key is
        // absent.
        String initialStatus = SysRegistryUtils.getInstance().getStringRegistryValue("holiday_request_default_status", "2742");

        // The visible flag is true for the four values the user sees on the form and false for the
        // ones derived here.
        addFormItem("URW_ID_AUTOR", false, userId);
        addFormItem("URW_ID_ZATW", false, bossId);
        addFormItem("URW_DATA_UTW", true, creationTime.getText().toString().trim());
        // Converts the spinner position into the dictionary id stored in the row.
        addFormItem("URW_SLO_TYP", true, vacationTypes.get(vacationType.getSelectedItemPosition())[0]);
        addFormItem("URW_DATA_OD", true, dateFrom.getText().toString().trim());
        addFormItem("URW_DATA_DO", true, dateTo.getText().toString().trim());
        addFormItem("URW_SLO_STATUS", false, initialStatus);
        addFormItem("URW_NUM1", false, "0");
        addFormItem("URW_NUM2", false, "0");

        // This activity is passed as the listener, so the outcome arrives in savingResult.
        new FormSaveTask(this, FormSaveTask.MAKE_INSERT, VACATION_TABLE_RANGE, VACATION_TABLE_NAME, "URW_ID")
                .execute(formItems);
    }

    /**
     * Every item is tagged with VACATION_TABLE_NAME; call only after startSaving has created
     * formItems.
     */
    private void addFormItem(String name, boolean visible, String val)
    {
        SimpleFormItem item = new SimpleFormItem();
        item.setVisible(visible);
        item.setTableName(VACATION_TABLE_NAME);
        item.setFieldName(name);
        item.setValue(val);
        formItems.add(item);
    }

    @Override
    public void onClick(View v)
    {
        // Save flow: reject a from date later than the to date, then ask for confirmation;
        // answering No asks whether to discard changes, and Yes there closes the screen.
        if (v == saveButton)
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            // This OK button is used only by the date-order error dialog; the Yes button set
            // further down replaces it for the confirmation.
            dialogBuilder.setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                }
            });
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                // Parsed with the same pattern onDateSet writes; equal dates pass because after()
                // is strict.
                Date from = sdf.parse(dateFrom.getText().toString().trim());
                Date to = sdf.parse(dateTo.getText().toString().trim());

                if (from.after(to))
                {
                    dialogBuilder.setMessage(R.string.vacation_request_add_date_diff_error);
                    infoDialog = dialogBuilder.create();
                    infoDialog.show();
                    return;
                }
            } catch (ParseException e)
            {
                // If either text does not parse, the order check is skipped and the confirmation
                // dialog is still shown.
                e.printStackTrace();
            }

            // The same builder is reused, so setting a new message and positive button replaces
            // the OK setup above.
            dialogBuilder.setMessage(R.string.vacation_request_add_before_save_message);
            dialogBuilder.setPositiveButton(R.string.button_yes_label, new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int which)
               {
                   startSaving();
               }
            });

            // Captured because inside the anonymous listeners this refers to the listener, not the
            // activity.
            final Context ctx = this;
            dialogBuilder.setNegativeButton(R.string.button_no_label, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    // Second question: Yes finishes the activity without saving, No dismisses it
                    // and leaves the form as it was.
                    AlertDialog.Builder builder = new AlertDialog.Builder((Activity)ctx);
                    builder.setMessage(R.string.vacation_request_add_cancel_changes_question);
                    builder.setPositiveButton(R.string.button_yes_label, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            ((Activity)ctx).finish();
                        }
                    });
                    builder.setNegativeButton(R.string.button_no_label, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    infoDialog = builder.create();
                    infoDialog.show();
                }
            });

            infoDialog = dialogBuilder.create();
            infoDialog.show();

        } else if (v == cancelButton)
        {
            // Leaves without any confirmation or save.
            finish();

        } else if (v == vacationType)
        {
            vacationRequestsListDialog.show();

        } else if (v == dateFrom)
        {
            // The flag must be set before the shared picker is shown, because onDateSet reads it
            // when the user confirms.
            setFromDateButtonText = true;
            datePicker.show();

        } else if (v == dateTo)
        {
            setFromDateButtonText = false;
            datePicker.show();
        }
    }

    @Override
    public void savingResult(int result)
    {
        // Dismissed first so the progress dialog closes in every branch below.
        progressDialog.dismiss();

        if (result == FormSaveTask.RESULT_OK)
        {
            Toast msg = Toast.makeText(this, R.string.message_form_save_ok, Toast.LENGTH_SHORT);
            msg.show();
            finish();

        } else if (result == FormSaveTask.RESULT_LIMIT_ERROR)
        {
            // ID range exhausted
            showInfoDialog();

        } else
        {
            // Unspecified saving error-> user notification
            Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void showInfoDialog()
    {
        AlertDialog dialog = DialogFactory.getAlertDialog(this, getString(R.string.message_id_range_max));
        dialog.show();
    }

    @Override
    public void newRowSaved(int rowId)
    {
        // nothing to do when a single row is saved
    }

    /**
     * Zero-pads the picker's values to yyyy-MM-dd; the month is 0-based, so monthOfYear 2 becomes
     * "03", and dayOfMonth 5 becomes "05".
     */
    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        String month;
        String day;
        if ((monthOfYear + 1) < 10)
        {
            month = "0" + (monthOfYear + 1);
        } else month = (monthOfYear +1) + "";

        if (dayOfMonth < 10)
        {
            day = "0" + dayOfMonth;
        } else day = dayOfMonth +"";

        if (setFromDateButtonText)
        {
            dateFrom.setText(year + "-" + month + "-" + day);
        } else
        {
            dateTo.setText(year + "-" + month + "-" + day);
        }
    }

    /**
     * Dialog that starts from the form's current dates, lets the user change them with two pickers
     * of its own, and on Generate opens VacationAbsenceReportScreen with "date_from" and "date_to"
     * extras in yyyy-MM-dd text.
     */
    private class DateSelectorsPicker extends Dialog implements View.OnClickListener, DatePickerDialog.OnDateSetListener
    {
        private Context ctx;
        private Button dateStart;
        private Button dateEnd;
        private Button generate;
        private Button cancel;
        private boolean setStartDate;
        private DatePickerDialog datePickerFrom;
        private DatePickerDialog datePickerTo;


        public DateSelectorsPicker(Context context)
        {
            super(context);
            this.ctx = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.vacation_date_selectors_dialog);
            setTitle(VacationRequestAddScreen.this.getResources().getString(R.string.vacation_select_dates_title));

            WindowManager.LayoutParams params = getWindow().getAttributes();
            // A width of 280 density-independent units converted to pixels, for example 560 px at
            // density 2.0.
            params.width = (int) (280 * ctx.getResources().getDisplayMetrics().density);
            getWindow().setAttributes(params);

            dateStart = (Button) findViewById(R.id.vacation_absence_report_date_from_button);
            dateEnd = (Button) findViewById(R.id.vacation_absence_report_date_to_button);
            generate = (Button) findViewById(R.id.vacation_absence_report_generate_button);
            cancel = (Button) findViewById(R.id.vacation_absence_report_cancel_button);

            Calendar calendar = Calendar.getInstance();
            // Both pickers open on today rather than on the dates shown, and both report to this
            // dialog, which uses setStartDate to choose the target button.
            datePickerFrom = new DatePickerDialog(ctx, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            datePickerTo = new DatePickerDialog(ctx, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            // Copies the outer form's dates as the starting range for the report.
            dateStart.setText(dateFrom.getText().toString().trim());
            dateEnd.setText(dateTo.getText().toString().trim());

            dateStart.setOnClickListener(this);
            dateEnd.setOnClickListener(this);
            generate.setOnClickListener(this);
            cancel.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            if (v == cancel)
            {
                this.cancel();
            } else if (v == dateStart)
            {
                setStartDate = true;
                datePickerFrom.show();
            } else if (v == dateEnd)
            {
                setStartDate = false;
                datePickerTo.show();
            } else if (v == generate)
            {
                Intent startReportIntent = new Intent(ctx, VacationAbsenceReportScreen.class);
                startReportIntent.putExtra("date_from", dateStart.getText().toString());
                startReportIntent.putExtra("date_to", dateEnd.getText().toString());
                // The dialog is closed before the report activity is started.
                this.cancel();
                VacationRequestAddScreen.this.startActivity(startReportIntent);
            }
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            String month = (monthOfYear + 1) + "";
            String day = dayOfMonth + "";

            // Same zero-padding as the outer onDateSet, for example month 9 becomes "09".
            if ((monthOfYear + 1) < 10) month = "0" + month;
            if (dayOfMonth < 10) day = "0" + day;

            if (setStartDate)
            {
                dateStart.setText(year + "-" + month + "-" + day);
            } else
            {
                dateEnd.setText(year + "-" + month + "-" + day);
            }

        }
    }

    /**
     * @brief Asynchronous vacation types data get task
     *
     */
    public class GetVacationRequestsTypes extends AsyncTask<Void, Void, Void>
    {
        /**
         * Filled on the background thread and handed to the outer field only in onPostExecute.
         */
        private Vector<String[]> loadedTypes;

        @Override
        protected Void doInBackground(Void... params)
        {
            // The vector is filled on the background thread, then assigned and the spinner is
            // rebuilt from it in onPostExecute on the UI thread.
            loadedTypes = new Vector<String[]>();

            // Ordered by SLO_SORT, and that order becomes the spinner order and the position-to-id
            // mapping.
            Cursor vacationTypesCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = 86 order by SLO_SORT", null);

            while (vacationTypesCursor.moveToNext())
            {
                String[] vacationType = { vacationTypesCursor.getString(0), vacationTypesCursor.getString(1) };
                loadedTypes.add(vacationType);
            }

            vacationTypesCursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the UI thread, so the outer field and the spinner adapter change together.
            vacationTypes = loadedTypes;
            setVacationTypes();
        }

    }

}
