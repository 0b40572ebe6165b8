/*
 * Shows a form for recording a workday in DZIENPRACY: up to two activity and day-share pairs, a
 * counter value and a note. On first start, GetAdapters loads two SLOWNIK lists (categories 16 and
 * 18) off the UI thread, each with a blank entry at index 0, then fills the four spinners and, in
 * modes 1 to 3, preselects values from the existing row; mode 4 instead shows one read-only row
 * from AUDYT_DZIEN. Saving validates the spinners, requires the two day values to sum to 1, may
 * stop to ask about location, then startSaving builds SimpleFormItem values and runs FormSaveTask.
 * FormSaveTask reports back through savingResult and newRowSaved. Spinner positions index straight
 * into activities and days, so both vectors must be loaded before saving.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.LocationManagerParams;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.data.SFALocationManagerListener;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.screens.PresenceScreen;
import pl.sellero.sfa.screens.SubordinateList;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class PresenceFormFragment extends Fragment implements View.OnClickListener, FormSaveTaskListener,
        AdapterView.OnItemSelectedListener, SFALocationManagerListener, DialogFactoryListener {

    /**
     * Dialog id passed to getYesNoAlertDialog in onClick and matched in dialogButtonPressed, so
     * the answer to the location prompt is told apart from other dialogs.
     */
    public static final int TURN_ON_LOCATION_MANAGER_DIALOD_ID = 176234;

    /**
     * Request code for the SubordinateList screen; onActivityResult closes this screen on any
     * result with this code.
     */
    public static final int PICK_SUBREP_REQUEST = 34522;

    /**
     * Column name to text for the DZIENPRACY row being edited, with null columns stored as "" so
     * later equals and setText calls never see null; filled only in modes 1 to 3 when the row
     * exists.
     */
    private Hashtable<String, String> valuesSavedBefore;

    /**
     * Null when the host activity is not a PresenceScreen; the close paths then fall back to
     * mActivity.finish().
     */
    private PresenceScreen presenceScreen;

    private Button saveButton;

    private Button cancelButton;

    private Activity mActivity;

    private Spinner activity1Activity;

    private Spinner activity1Days;

    private Spinner activity2Activity;

    private Spinner activity2Days;

    private EditText distance;

    private EditText note;

    /**
     * Each entry is {SLO_ID, SLO_NAZWA} from category 16; index 0 is the blank {"", ""} entry, so
     * spinner position 0 means no activity chosen.
     */
    private Vector<String[]> activities;

    /**
     * Each entry is {SLO_ID, SLO_NAZWA} from category 18, with the same blank entry at index 0;
     * onClick parses the names as numbers, so they must hold decimal text.
     */
    private Vector<String[]> days;

    private PresenceHandler presenceHandler;

    /**
     * Stays -1 without arguments; a missing key in the arguments gives 0 instead, and startSaving
     * treats any value of 0 or below as a request for a new id.
     */
    private int workdayId = -1;

    /**
     * Chooses the flow: 0 adds creation fields and inserts, 1 and 2 edit, 3 edits with inputs
     * locked, 4 shows an AUDYT_DZIEN row read-only.
     */
    private int visitMode = -1;

    /**
     * Keeps the loading in onStart to one run per fragment instance, although onStart runs again
     * each time the fragment becomes visible.
     */
    boolean firstStart = true;

    private AlertDialog infoDialog;

    private ProgressDialog progressDialog;

    /**
     * Rebuilt on each startSaving call; addFormItem adds nothing while it is null.
     */
    private Vector<SimpleFormItem> dataForSaving;

    /**
     * The logged rep, read when the fragment is made.
     */
    private final String userId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

    TextView dateTextView;

    /**
     * Kept across onCreateView calls so the spinners, their adapters and their listeners are
     * reused instead of rebuilt.
     */
    private View fragmentView = null;

    /**
     * Spinner positions restored from saved state, in the order activity1Activity,
     * activity2Activity, activity1Days, activity2Days; GetAdapters applies them last, so they
     * override the preselection read from the database.
     */
    private int[] savedSelections = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
        if (context instanceof PresenceScreen) {
            presenceScreen = (PresenceScreen) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 for a missing key, so arguments without these keys give mode
            // 0 and id 0.
            workdayId = args.getInt("workday_id");
            visitMode = args.getInt("visit_mode");
        }

        if (savedInstanceState != null) {
            // Reads back the four positions written in onSaveInstanceState, using the same keys.
            savedSelections = new int[4];

            savedSelections[0] = savedInstanceState.getInt("activity1Activity");
            savedSelections[1] = savedInstanceState.getInt("activity2Activity");
            savedSelections[2] = savedInstanceState.getInt("activity1Days");
            savedSelections[3] = savedInstanceState.getInt("activity2Days");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the views only the first time; later calls return the cached view
        // unchanged.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.presence_present_form, container, false);

            activity1Activity = (Spinner) fragmentView.findViewById(R.id.presenceActivity1ActivitySelect);
            activity1Days = (Spinner) fragmentView.findViewById(R.id.presenceActivity1DaysSelect);
            // Only the first pair gets the selection listener, because onItemSelected enables or
            // disables the second pair from the first pair's state.
            activity1Activity.setOnItemSelectedListener(this);
            activity1Days.setOnItemSelectedListener(this);

            activity2Activity = (Spinner) fragmentView.findViewById(R.id.presenceActivity2ActivitySelect);
            activity2Days = (Spinner) fragmentView.findViewById(R.id.presenceActivity2DaysSelect);

            distance = (EditText) fragmentView.findViewById(R.id.presenceDistanceCounterEditText);
            note = (EditText) fragmentView.findViewById(R.id.presenceNoteEditText);

            saveButton = (Button) fragmentView.findViewById(R.id.presenceSubmitButton);
            cancelButton = (Button) fragmentView.findViewById(R.id.presenceCancelButton);

            // Modes 3 and 4 lock every input and hide both buttons, so no save can start from
            // these modes.
            if (visitMode == 3 || visitMode == 4) {
                activity1Activity.setEnabled(false);
                activity1Days.setEnabled(false);
                activity2Activity.setEnabled(false);
                activity2Days.setEnabled(false);
                distance.setEnabled(false);
                note.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }

            SimpleDateFormat sdfActual = new SimpleDateFormat("dd MMMM yyyy");
            dateTextView = (TextView) fragmentView.findViewById(R.id.presenceCurrentDateLabel);
            // Shows today's date first; the code below, or mode 4 in onStart, may replace it.
            dateTextView.setText(sdfActual.format(Calendar.getInstance().getTime()));


            presenceHandler = new PresenceHandler();

            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");

            // When isValidOperationalState returns 0, the label shows element 2 of
            // getLastModifiedDay, parsed as yyyy-MM-dd. A null array or a parse failure is caught
            // and ignored, so today's date stays.
            if(presenceHandler.isValidOperationalState() == 0){
                String[] ds = presenceHandler.getLastModifiedDay();
                try {
                    Bpower2Logs.Companion.i(PresenceFormFragment.class.getSimpleName(), ds[2]);
                    dateTextView.setText(sdfActual.format(f.parse(ds[2])));
                }catch (Exception e){

                }
            }

            saveButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

        }

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (firstStart) {
            firstStart = false;

            // Modes other than 4 load the lists in the background. Mode 4 reads one audit row on
            // the UI thread, fills only the first pair with single-item adapters holding the two
            // SLOWNIK names, and shows ADZ_DATA as raw text in the date label.
            if (visitMode != 4) {
                new GetAdapters().execute();
            } else {
                SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                // Joins SLOWNIK twice, once for ADZ_SLO_TYP and once for ADZ_ILOSC, so the query
                // returns the display names instead of ids.
                Cursor crs = db.rawQuery("select ADZ_DATA, s1.SLO_NAZWA, s2.SLO_NAZWA from AUDYT_DZIEN join SLOWNIK s1 on s1.SLO_ID = ADZ_SLO_TYP join SLOWNIK s2 on s2.SLO_ID = ADZ_ILOSC where ADZ_ID = ?",
                        new String[]{"" + workdayId});
                if (crs.moveToFirst()) {
                    activity1Activity.setAdapter(new ArrayAdapter<String>(mActivity,
                            R.layout.presence_combobox_row, R.id.presenceTextViewItem, new String[]{crs.getString(1)}));
                    activity1Days.setAdapter(new ArrayAdapter<String>(mActivity,
                            R.layout.presence_combobox_row, R.id.presenceTextViewItem, new String[]{crs.getString(2)}));

                    dateTextView.setText(crs.getString(0));
                }
                crs.close();
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores positions only after the views exist; without this check a save before
        // onCreateView would dereference null spinners.
        if (activity1Activity != null) {
            outState.putInt("activity1Activity", activity1Activity.getSelectedItemPosition());
            outState.putInt("activity2Activity", activity2Activity.getSelectedItemPosition());
            outState.putInt("activity1Days", activity1Days.getSelectedItemPosition());
            outState.putInt("activity2Days", activity2Days.getSelectedItemPosition());
        }
    }

    /**
     * doInBackground fills the fragment fields activities, days and valuesSavedBefore, which
     * onPostExecute then reads on the UI thread. The String result is the counter text to show, or
     * null when there is none.
     */
    public class GetAdapters extends AsyncTask<Void, Void, String> {
        /**
         * True only when the edited row has DZP_OBECNOSC equal to "1"; the saved values are
         * preselected only in that case.
         */
        private boolean fillFields = false;

        @Override
        protected String doInBackground(Void... params) {
            String ret = null;

            activities = new Vector<String[]>();

            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor crs = db.rawQuery("select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = 16 and SLO_AKTYW = 1 order by SLO_SORT, SLO_NAZWA", null);
            // Blank entry at index 0 so that position 0 on a spinner means nothing chosen.
            activities.add(new String[]{"", ""});

            if (crs.getCount() > 0) {
                while (crs.moveToNext()) {
                    String[] item = new String[2];
                    item[0] = crs.getString(0);
                    item[1] = crs.getString(1);
                    activities.add(item);
                }
            }
            crs.close();

            days = new Vector<String[]>();

            crs = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select SLO_ID, SLO_NAZWA from SLOWNIK where SLO_ID_KATEG = 18 and SLO_AKTYW = 1 order by SLO_SORT, SLO_NAZWA", null);
            days.add(new String[]{"", ""});

            if (crs.getCount() > 0) {
                while (crs.moveToNext()) {
                    String[] item = new String[2];
                    item[0] = crs.getString(0);
                    item[1] = crs.getString(1);

                    days.add(item);
                }
            }
            crs.close();


            // Modes 1 to 3 load the existing row. Column 8 of the select list is DZP_OBECNOSC and
            // column 4 is DZP_LICZNIK1.
            if (visitMode == 1 ||
                    visitMode == 2 ||
                    visitMode == 3) {

                String sql = "select DZP_SLO_TYP, DZP_ILOSC, DZP_SLO_TYP1, DZP_ILOSC1, DZP_LICZNIK1, DZP_LICZNIK2, DZP_KONIEC, DZP_NOTATKA, DZP_OBECNOSC, DZP_POCZATEK from " +
                        "DZIENPRACY where DZP_ID = " + workdayId;
                Cursor workdayCrs = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);

                if (workdayCrs.moveToFirst()) {
                    if ("1".equals(workdayCrs.getString(8))) {
                        fillFields = true;
                    }

                    valuesSavedBefore = new Hashtable<String, String>();
                    // Copies every selected column by name, so onPostExecute can look values up by
                    // column name instead of by index.
                    for (int i = 0, I = workdayCrs.getColumnCount(); i < I; i++) {
                        if (!workdayCrs.isNull(i)) {
                            valuesSavedBefore.put(workdayCrs.getColumnName(i), workdayCrs.getString(i));
                        } else {
                            valuesSavedBefore.put(workdayCrs.getColumnName(i), "");
                        }
                    }

                    // Returns DZP_LICZNIK1, which is null when the column is null; in that case
                    // the distance field is not set here.
                    ret = workdayCrs.getString(4);
                }

                workdayCrs.close();

            } else {

                // Mode 0 starts the counter from getLicznik2 of the last modified day. Without
                // such a day the result stays null and the field stays empty; any mode outside 0
                // to 3 also returns null.
                if (visitMode == 0) {
                    presenceHandler = new PresenceHandler();
                    String[] lastOpenDay = presenceHandler.getLastModifiedDay();

                    if (lastOpenDay != null) {
                        ret = String.valueOf(presenceHandler.getLicznik2(lastOpenDay));
                    }
                }
            }

            return ret;
        }

        @Override
        protected void onPostExecute(String result) {

            // Skips all view work once the host is gone or closing, because the task may finish
            // after the screen has been left.
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }

            if (result != null) {
                // setDistanceText turns any text that is not an integer into "0".
                setDistanceText(result);
            }

            // The spinners show only the names, so a spinner position equals the vector index of
            // the matching {id, name} entry.
            String[] items = new String[activities.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = activities.get(i)[1];
            }

            String[] items2 = new String[days.size()];
            for (int i = 0; i < items2.length; i++) {
                items2[i] = days.get(i)[1];
            }

            // Both activity spinners share one item array, and both day spinners share the other,
            // so the same position means the same entry on either spinner of a kind.
            activity1Activity.setAdapter(new ArrayAdapter<String>(mActivity,
                    R.layout.presence_combobox_row, R.id.presenceTextViewItem, items));
            activity2Activity.setAdapter(new ArrayAdapter<String>(mActivity,
                    R.layout.presence_combobox_row, R.id.presenceTextViewItem, items));
            activity1Days.setAdapter(new ArrayAdapter<String>(mActivity,
                    R.layout.presence_combobox_row, R.id.presenceTextViewItem, items2));
            activity2Days.setAdapter(new ArrayAdapter<String>(mActivity,
                    R.layout.presence_combobox_row, R.id.presenceTextViewItem, items2));


            // Finds each saved SLO_ID in the lists. An id with no match leaves position 0, the
            // blank entry, and a repeated id selects its last match. Example: DZP_SLO_TYP "12"
            // with activities.get(3)[0] equal to "12" gives e0 = 3.
            if ((visitMode == 1 || visitMode == 2 || visitMode == 3) && fillFields) {
                int e0 = 0;
                int e1 = 0;

                for (int i = 0; i < items.length; i++) {
                    if (activities.get(i)[0].equals(valuesSavedBefore.get("DZP_SLO_TYP"))) {
                        e0 = i;
                    }
                    if (activities.get(i)[0].equals(valuesSavedBefore.get("DZP_SLO_TYP1"))) {
                        e1 = i;
                    }
                }

                int d0 = 0;
                int d1 = 0;

                for (int i = 0; i < items2.length; i++) {
                    if (days.get(i)[0].equals(valuesSavedBefore.get("DZP_ILOSC"))) {
                        d0 = i;
                    }
                    if (days.get(i)[0].equals(valuesSavedBefore.get("DZP_ILOSC1"))) {
                        d1 = i;
                    }
                }

                activity1Activity.setSelection(e0);
                activity2Activity.setSelection(e1);
                activity1Days.setSelection(d0);
                activity2Days.setSelection(d1);

                // Saved DZP_LICZNIK1 text that is empty or not an integer shows as 0.
                int distanceValue = 0;
                try {
                    distanceValue = Integer.parseInt(valuesSavedBefore.get("DZP_LICZNIK1"));
                } catch (Exception e) {

                }

                distance.setText("" + distanceValue);
                note.setText(valuesSavedBefore.get("DZP_NOTATKA"));
            }

            // Applied after the database preselection so that the positions the user chose before
            // recreation win.
            if (savedSelections != null) {
                activity1Activity.setSelection(savedSelections[0]);
                activity2Activity.setSelection(savedSelections[1]);
                activity1Days.setSelection(savedSelections[2]);
                activity2Days.setSelection(savedSelections[3]);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Closes the screen; the save branch below cannot run for the same view.
        if (v == cancelButton) {
            if (presenceScreen != null) {
                presenceScreen.finishScreen();
            } else {
                mActivity.finish();
            }
        }

        if (v == saveButton) {

            // One builder serves every validation message; each failed check shows its message and
            // returns before any saving.
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            // Only checks that the field is not empty; the text is not checked to be numeric here.
            if (distance.getText().length() == 0) {
                builder.setMessage(R.string.presence_absent_no_distance_error);
                infoDialog = builder.create();
                infoDialog.show();
                return;
            }

            if (activity1Activity.getSelectedItemPosition() == 0 && activity2Activity.getSelectedItemPosition() == 0) {
                builder.setMessage(R.string.presence_absent_no_activity_selected_error);
                infoDialog = builder.create();
                infoDialog.show();
                return;
            }

            // An activity chosen without a day value fails, for either pair.
            if ((activity1Activity.getSelectedItemPosition() > 0 && activity1Days.getSelectedItemPosition() == 0) ||
                    (activity2Activity.getSelectedItemPosition() > 0 && activity2Days.getSelectedItemPosition() == 0)) {
                builder.setMessage(R.string.presence_absent_no_days_for_selected_activity_error);
                infoDialog = builder.create();
                infoDialog.show();
                return;
            }

            // A day value chosen without an activity fails, for either pair.
            if ((activity1Activity.getSelectedItemPosition() == 0 && activity1Days.getSelectedItemPosition() > 0) ||
                    (activity2Activity.getSelectedItemPosition() == 0 && activity2Days.getSelectedItemPosition() > 0)) {
                builder.setMessage(R.string.presence_absent_no_activity_for_selected_days_error);
                infoDialog = builder.create();
                infoDialog.show();
                return;
            }

            double day0use = 0;
            // The chosen day names are parsed as numbers, and the blank entry counts as 0.
            // Example: 0.5 and 0.5 sum to 1 and pass; 0.5 alone fails; 1 with the blank entry
            // passes.
            day0use = (Integer.valueOf(activity1Days.getSelectedItemPosition()) != null && !days.get(activity1Days.getSelectedItemPosition())[1].equals("")) ? Double.parseDouble(days.get(activity1Days.getSelectedItemPosition())[1]) : 0;
            double day1use = 0;
            day1use = (!days.get(activity2Days.getSelectedItemPosition())[1].equals("")) ? Double.parseDouble(days.get(activity2Days.getSelectedItemPosition())[1]) : 0;

            if ((day0use + day1use) != 1) {
                builder.setMessage(R.string.presence_absent_days_not_sum_to_1_error);
                infoDialog = builder.create();
                infoDialog.show();
                return;
            }

            // The tip is shown when gps_location_show_tip_on_working_day_start is 1, which is also
            // its default. If that key is 0 and gps_location_get_on_event_1 is 1,
            // gps_location_show_tip_on_every_event decides instead.
            int showGpsDialog = SysRegistryUtils.getInstance().getRegistryValue("gps_location_show_tip_on_working_day_start", 1);

            if (showGpsDialog == 0 && SysRegistryUtils.getInstance().getRegistryValue("gps_location_get_on_event_1", 0) == 1) {
                showGpsDialog = SysRegistryUtils.getInstance().getRegistryValue("gps_location_show_tip_on_every_event", 1);
            }

            // When location is needed but the location tool is off, saving stops here. If the
            // permission check passes the user gets a yes or no prompt, and dialogButtonPressed
            // continues from the answer.
            if (showGpsDialog == 1 && SFARuntime.getInstance().getSfaLocationManager().isLocationNeeded()) {
                if (!SFARuntime.getInstance().getSfaLocationManager().isLocationToolEnabled(mActivity)) {
                    if (PermissionManager.checkGpsPermission(mActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)) {
                        DialogFactory.getYesNoAlertDialog(mActivity, getString(R.string.message_location_enable), TURN_ON_LOCATION_MANAGER_DIALOD_ID, this).show();
                    }
                    return;
                }
            }

            startSaving(true);
        }
    }

    private void startSaving(boolean showWait) {
        // An existing workday keeps its id. Otherwise the next id is drawn from the range for
        // action "2" on DZIENPRACY, and 0 means the range is used up.
        int id = workdayId;
        String action = String.valueOf(2);

        if (workdayId <= 0) {
            id = DatabaseUtils.getInstance().getNextRangeId(action, "DZIENPRACY");
        }

        if (id == 0) {
            DialogFactory.getAlertDialog(mActivity, getString(R.string.message_id_range_max)).show();
            return;
        }

        // On the first pass the location event is stored first, with this fragment as listener.
        // Saving stops if the permission check or storeLocationEvent returns false; continueAction
        // then re-enters with showWait false, which skips this step.
        if (showWait && (!PermissionManager.checkGpsPermission(mActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE) ||
                !SFARuntime.getInstance().getSfaLocationManager().storeLocationEvent(mActivity, 1, id, this, new LocationManagerParams()))) {
            return;
        }


        // Canceled in savingResult, which therefore needs this dialog to exist when FormSaveTask
        // reports back.
        progressDialog = ProgressDialog.show(mActivity, "", getString(R.string.message_please_wait), true);

        dataForSaving = new Vector<>();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        GregorianCalendar gc = new GregorianCalendar();

        // Date and time come from the same GregorianCalendar instant, so DZP_DATA and DZP_POCZATEK
        // match.
        String dateStr = sdf.format(gc.getTime());

        sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        String timeStr = sdf.format(gc.getTime());

        // Ids of the second pair, with the blank entry replaced by the text "null".
        String val0 = activities.get(activity2Activity.getSelectedItemPosition())[0];
        if (val0.equals("")) val0 = "null";

        String val1 = days.get(activity2Days.getSelectedItemPosition())[0];
        if (val1.equals("")) val1 = "null";

        // Picking the same activity on both pairs saves it once, with DZP_ILOSC set to
        // days.get(1)[0], the first entry after the blank one. Example: both at position 2 give
        // DZP_SLO_TYP equal to activities.get(2)[0].
        boolean sameActivities = activity1Activity.getSelectedItemPosition() == activity2Activity.getSelectedItemPosition();

        // Mode 0 adds the fields of a new row: the logged rep, today's date, the start time and a
        // DZP_LICZNIK2 of 0.
        if (visitMode == 0) {
            addFormItem(dataForSaving, 2, "DZP_ID_REP", userId);
            addFormItem(dataForSaving, 7, "DZP_DATA", dateStr);
            addFormItem(dataForSaving, 8, "DZP_POCZATEK", timeStr);
            addFormItem(dataForSaving, 7, "DZP_DATA_OD", dateStr);
            addFormItem(dataForSaving, 2, "DZP_LICZNIK2", "0");
        } else if (visitMode == 1 || visitMode == 2) {
            addFormItem(dataForSaving, 2, "DZP_LICZNIK1", distance.getText().toString());
        }

        if (sameActivities) {
            addFormItem(dataForSaving, 2, "DZP_SLO_TYP", activities.get(activity1Activity.getSelectedItemPosition())[0]);
            addFormItem(dataForSaving, 2, "DZP_SLO_TYP1", "null");
            addFormItem(dataForSaving, 2, "DZP_ILOSC", days.get(1)[0]);
            addFormItem(dataForSaving, 2, "DZP_ILOSC1", "null");
        } else {
            // When the first activity is blank, the second pair moves into the first columns and
            // the second columns get "null".
            if (activities.get(activity1Activity.getSelectedItemPosition())[0].equals("")) {
                addFormItem(dataForSaving, 2, "DZP_SLO_TYP", val0);
                addFormItem(dataForSaving, 2, "DZP_SLO_TYP1", "null");
                addFormItem(dataForSaving, 2, "DZP_ILOSC", val1);
                addFormItem(dataForSaving, 2, "DZP_ILOSC1", "null");

            } else {
                addFormItem(dataForSaving, 2, "DZP_SLO_TYP", activities.get(activity1Activity.getSelectedItemPosition())[0]);
                addFormItem(dataForSaving, 2, "DZP_SLO_TYP1", val0);
                addFormItem(dataForSaving, 2, "DZP_ILOSC", days.get(activity1Days.getSelectedItemPosition())[0]);
                addFormItem(dataForSaving, 2, "DZP_ILOSC1", val1);
            }
        }

        // Fields written in every mode that can save; the type codes 2, 4, 7 and 8 are passed
        // through to FormSaveTask unchanged.
        addFormItem(dataForSaving, 2, "DZP_OBECNOSC", "1");
        addFormItem(dataForSaving, 7, "DZP_DATA_DO", dateStr);
        addFormItem(dataForSaving, 2, "DZP_LICZNIK1", distance.getText().toString().trim());
        addFormItem(dataForSaving, 4, "DZP_NOTATKA", note.getText().toString());
        addFormItem(dataForSaving, 4, "DZP_NR_REJESTR", "0");
        addFormItem(dataForSaving, 4, "DZP_NUM1", "0");
        addFormItem(dataForSaving, 4, "DZP_NUM2", "0");
        addFormItem(dataForSaving, 4, "DZP_ZAKONCZONY", "0");

        SimpleDateFormat debugSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        // Logs each field name with its value before the save starts.
        for(int i = 0; i < dataForSaving.size(); i++){
            Bpower2Logs.Companion.i(dataForSaving.get(i).getFieldName(), dataForSaving.get(i).getValue());
        }

        // Mode 0 adds the two DZP_KONIEC fields after the log loop and runs FormSaveTask with 1
        // and 2. Other modes pass 0 and workdayId, so in mode 0 the id computed above is used only
        // for the location event.
        if (visitMode == 0) {
            addFormItem(dataForSaving, 7, "DZP_KONIEC", "00:00:00");
            addFormItem(dataForSaving, 7, "DZP_KONIEC_AUTO", "1900-01-01 00:00:00");
            new FormSaveTask(this, 1, 2, "DZIENPRACY", "DZP_ID").execute(dataForSaving);
        } else {
            new FormSaveTask(this, 0, workdayId, "DZIENPRACY", "DZP_ID").execute(dataForSaving);
        }
    }

    /**
     * Each item is tagged with table DZIENPRACY; the null check on dataForSaving stops items being
     * added when startSaving has not created the list.
     */
    private void addFormItem(Vector<SimpleFormItem> list, int type, String fieldName, String value) {
        if (dataForSaving == null) return;

        SimpleFormItem item = new SimpleFormItem();
        item.setValue(value);
        item.setType(type);
        item.setTableName("DZIENPRACY");
        item.setFieldName(fieldName);

        list.add(item);
    }

    @Override
    public void savingResult(int resultCode) {

        // Sets both registry flags whatever the result code is.
        SysRegistryUtils.getInstance().setQuickDPCFDialogActivation(true);
        SysRegistryUtils.getInstance().setActivateMessagesScreen(true);

        progressDialog.cancel();

        if (resultCode == FormSaveTask.RESULT_OK) {

            // When isKosMode is on and getSubRepId returns an empty string, the user is asked to
            // pick a subordinate instead of the screen closing.
            boolean zwolniony = SFARuntime.getInstance().getSfaPersistence().isKosMode() &&
                    SFARuntime.getInstance().getSfaPersistence().getSubRepId(new PresenceHandler()).length() == 0 ? true : false;

            if (zwolniony) {
                DialogFactoryListener listener = new DialogFactoryListener() {
                    @Override
                    public void dialogButtonPressed(int dialogID, int which) {
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            // The result returns through onActivityResult, which then closes the
                            // screen; a negative answer leaves the form open.
                            startActivityForResult(new Intent(mActivity, SubordinateList.class), PICK_SUBREP_REQUEST);
                        }
                    }
                };

                DialogFactory.getYesNoAlertDialog(mActivity, getString(R.string.register_workday_no_subordinate), 1, listener).show();

            } else {
                Toast.makeText(mActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();

                if (presenceScreen != null) {
                    presenceScreen.finishScreen();
                } else {
                    mActivity.finish();
                }
            }
        } else if (resultCode == FormSaveTask.RESULT_LIMIT_ERROR || resultCode == FormSaveTask.RESULT_PRIMARY_KEY_EXISTS) {
            showInfoDialog();
        } else {
            Toast.makeText(mActivity, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void showInfoDialog() {
        // Not cancelable, so only the OK button dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.message_id_range_max)
                .setCancelable(false).setPositiveButton(getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setDistanceText(String s) {
        // Text that does not parse as an integer shows as 0. Example: "12.5" or " 7" both give
        // "0", while "125" gives "125".
        int i = 0;

        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {

        }

        distance.setText("" + i);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // The second pair is enabled only when both spinners of the first pair are past the blank
        // entry and the mode is not 3. It is disabled again as soon as either of them returns to
        // position 0, but its selection is not cleared.
        if (activity1Activity.getSelectedItemPosition() > 0 && activity1Days.getSelectedItemPosition() > 0 &&
                visitMode != 3) {
            activity2Activity.setEnabled(true);
            activity2Days.setEnabled(true);
        }

        if (activity1Activity.getSelectedItemPosition() == 0 || activity1Days.getSelectedItemPosition() == 0) {
            activity2Activity.setEnabled(false);
            activity2Days.setEnabled(false);
        }
    }

    @Override
    public void newRowSaved(int newID) {
        // Ensures that a new DZIENPRACY id has one matching X_DZIENPRACY row: an existing row is
        // left alone, and ids of 0 or below are ignored.
        if (newID > 0) {
            String sql = "select XD_ID_DZIEN from X_DZIENPRACY where XD_ID_DZIEN = ?";
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor crs = db.rawQuery(sql, new String[]{"" + newID});
            if (crs.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("XD_ID_DZIEN", newID);
                DatabaseUtils.getInstance().saveToTableWithoutRange("X_DZIENPRACY", values, new String[]{"XD_ID_DZIEN"});
            }
            crs.close();
        }
    }

    @Override
    public void continueAction(LocationManagerParams lmp) {
        // Called back after the location event is handled; resumes saving without storing the
        // location again.
        startSaving(false);
    }

    @Override
    public void dialogButtonPressed(int dialogID, int which) {

        if (dialogID == TURN_ON_LOCATION_MANAGER_DIALOD_ID) {
            // -1 is DialogInterface.BUTTON_POSITIVE, which opens the location settings without
            // saving. Any other answer saves anyway, still passing through the location step of
            // startSaving.
            if (which == -1) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else {
                startSaving(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for the subordinate picker closes the screen; resultCode and data are not
        // read.
        if (requestCode == PICK_SUBREP_REQUEST) {
            if (presenceScreen != null) {
                presenceScreen.finishScreen();
            } else {
                mActivity.finish();
            }
        }
    }
}
