/*
 * Shows the details of one earlier visit. The visit id comes from the launching intent. Each
 * onStart redraws the subtitle bar and runs GetDetailsTask, which reads the visit row and the
 * newest GPS position for two type values. When the customer check passes, it also reads the
 * customer's coordinates from two form fields and works out the distances. The task writes its
 * results into activity fields and the task's own fields, and onPostExecute then puts them into
 * the text views on the UI thread. showLocationOnMap reads the same activity fields, so pressing
 * the map button before the task has run sends their initial values.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomerFormUtils;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.LocationManagerUtils;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class KosDetailsScreen extends BaseActivity {

    private TextView startTime;
    private TextView visitStart;
    private TextView visitEnd;
    private TextView visitDuration;
    private TextView customerLocationX;
    private TextView customerLocationY;
    private TextView startDistance;
    private TextView endDistance;
    /**
     * Read once in onCreate and bound as the first argument of all three queries in
     * GetDetailsTask.
     */
    private String visitId;

    /**
     * Customer coordinate text as stored in the customer form fields; null here makes
     * onPostExecute show the no-data label for both coordinates.
     */
    private String customerLocationXStr;
    private String customerLocationYStr;
    private String startDistanceStr;
    private String endDistanceStr;

    /**
     * Latest start and end GPS coordinates; 0 means no row was found, and a distance is only
     * computed when both values of a pair are non-zero. They are never reset, so a later run with
     * no matching row keeps the values from an earlier run.
     */
    private double startLocXVal = 0;
    private double startLocYVal = 0;
    private double endLocXVal = 0;
    private double endLocYVal = 0;

    private Button showOnMapBtn;

    /**
     * Unit label appended after every formatted distance, for example "1.5" plus the label.
     */
    private String distanceSufix;
    private ImageView subRepBar;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.kos_details_layout);

        ActionBar actBar = getSupportActionBar();
        actBar.setDisplayUseLogoEnabled(true);
        actBar.setDisplayShowHomeEnabled(true);
        actBar.setIcon(R.drawable.ic_launcher);

        startTime = findViewById(R.id.details_start_time);
        visitStart = findViewById(R.id.details_visit_start);
        visitEnd = findViewById(R.id.details_visit_end);
        visitDuration = findViewById(R.id.details_visit_duration);
        customerLocationX = findViewById(R.id.details_customer_location_x);
        customerLocationY = findViewById(R.id.details_customer_location_y);
        startDistance = findViewById(R.id.details_visit_distance_from_customer_start);
        endDistance = findViewById(R.id.details_visit_distance_from_customer_end);

        showOnMapBtn = findViewById(R.id.show_location_on_map);
        showOnMapBtn.setOnClickListener(v -> showLocationOnMap());
        // getExtras() is used without a check, so this screen must be started with an intent that
        // carries extras.
        visitId = getIntent().getExtras().getString("visit_prev_visit_id");

        subRepBar = findViewById(R.id.sub_rep_bar);

        distanceSufix = getString(R.string.km_label);
    }

    protected void onStart() {
        super.onStart();
        drawSubtitleBar();
        // A fresh task instance is needed each time, because an AsyncTask can be executed only
        // once; returning to the screen reloads everything from the database.
        new GetDetailsTask().execute();
    }

    private void drawSubtitleBar() {
        SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
    }

    private void showLocationOnMap() {

        Intent intent = new Intent(this, MapScreen.class);
        // Each extra is sent as "x, y" text; the doubles use Double.toString, so 52.1 and 21.0
        // become "52.1, 21.0".
        intent.putExtra("customer_location", customerLocationXStr + ", " + customerLocationYStr);
        intent.putExtra("start_location", startLocXVal + ", " + startLocYVal);
        intent.putExtra("end_location", endLocXVal + ", " + endLocYVal);
        startActivity(intent);
    }

    private class GetDetailsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Column positions 0 to 4 of this select are the indexes read by the cursor getters in
         * doInBackground.
         */
        private String detailsQuery = "select WIZ_ID_KLIENT, WIZ_GODZ, WIZ_CZAS_OD, WIZ_CZAS_DO, WIZ_CZAS_SEK from WIZYTA WHERE WIZ_ID = ?";
        /**
         * Returns only the newest row, by PGS_CZAS_ZDARZ, for the given object id and type value.
         */
        private String locationQuery = "select PGS_X, PGS_Y from POZYCJA_GPS WHERE PGS_ID_OBIEKT = ? and PGS_ENUM_TYP = ? order by PGS_CZAS_ZDARZ desc limit 1";

        private String customerId;
        private String startTimeStr = null;
        private String visitStartStr = null;
        private String visitEndStr = null;
        private String visitDurationStr;


        protected Void doInBackground(Void... voids) {

            // Every displayed string starts as the no-data label, so any value that is missing or
            // fails to parse keeps that label.
            startTimeStr = visitStartStr = visitEndStr = visitDurationStr = startDistanceStr = endDistanceStr = getString(R.string.no_details_data);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(detailsQuery, new String[]{visitId});

            if (cursor.moveToFirst()) {

                customerId = cursor.getString(0);

                // One ParseException ends the whole block, so a start time that does not parse
                // also leaves the visit start and end at the no-data label.
                try {
                    String startTimeTmp = cursor.getString(1);
                    if (startTimeTmp != null) {
                        // The parse-then-format round trip rewrites the value in the given
                        // pattern; parse(String) reads from the start of the text, so extra text
                        // after a matching prefix is dropped.
                        startTimeStr = timeFormat.format(timeFormat.parse(startTimeTmp));
                    }
                    String startWizTmp = cursor.getString(2);
                    if (startWizTmp != null) {
                        visitStartStr = dateFormat.format(dateFormat.parse(startWizTmp));
                    }
                    String endWizTmp = cursor.getString(3);
                    if (endWizTmp != null) {
                        visitEndStr = dateFormat.format(dateFormat.parse(endWizTmp));
                    }
                } catch(ParseException pe) {
                    //leave default values
                }

                // Seconds are turned into milliseconds and formatted as a time of day in GMT, so
                // 3725 s becomes 3725000 ms and shows as "01:01:05". Only the time of day is
                // shown, so 90000 s appears as "01:00:00".
                int visitDurationInt = cursor.getInt(4) * 1000;
                SimpleDateFormat durationFormatter = new SimpleDateFormat("HH:mm:ss");
                durationFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                // With no visit row, the duration keeps the no-data label and customerId stays
                // null for the status check below.
                visitDurationStr = durationFormatter.format(visitDurationInt);
            }
            cursor.close();

            /*** LOCATION FOR START ***/
            cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(locationQuery, new String[]{visitId, "3"});
            // The same query runs again with type value "4" below; each query fills its own pair
            // of fields only when a row exists.
            if (cursor.moveToFirst()) {
                startLocXVal = cursor.getDouble(0);
                startLocYVal = cursor.getDouble(1);
            }
            cursor.close();

            /*** LOCATION FOR END ***/
            cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(locationQuery, new String[]{visitId, "4"});
            if (cursor.moveToFirst()) {
                endLocXVal = cursor.getDouble(0);
                endLocYVal = cursor.getDouble(1);
            }
            cursor.close();

            // customerId is passed as it is, including null when the visit row was not found.
            boolean isKos = CustomerFormUtils.checkCustomerStatus(customerId);
            if (isKos) {

                // Registry keys give the form field numbers that hold the coordinates; the second
                // argument is used when the key is not set.
                String coordXFieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_coord_x_field_no", "144");
                String coordYFieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_coord_y_field_no", "143");

                CustomerFormItem coordXItem = CustomersList.getInstance().getCustomerFormItem(customerId, coordXFieldNo);
                CustomerFormItem coordYItem = CustomersList.getInstance().getCustomerFormItem(customerId, coordYFieldNo);
                double xVal;
                double yVal;
                try {
                    // The strings are stored before parsing, so a non-numeric value is still shown
                    // as text while both distances stay at the no-data label. A missing form item
                    // throws NullPointerException, which is caught here.
                    customerLocationXStr = coordXItem.getValue();
                    customerLocationYStr = coordYItem.getValue();

                    xVal = Double.parseDouble(coordXItem.getValue());
                    yVal = Double.parseDouble(coordYItem.getValue());
                } catch (NumberFormatException | NullPointerException e) {
                    // leave the distances at the no-data label
                    return null;
                }

                // Up to three decimals with trailing zeros dropped, so 1.23456 becomes "1.235" and
                // 2.0 becomes "2".
                NumberFormat format = new DecimalFormat("#.###");

                // A zero in either coordinate counts as no recorded position, and this distance is
                // then skipped.
                if (startLocXVal != 0.0d && startLocYVal != 0.0d) {
                    double startDistanceVal = LocationManagerUtils.calculateDistance(new double[]{xVal, yVal}, new double[]{startLocXVal, startLocYVal});
                    startDistanceStr = format.format(startDistanceVal) + " " + distanceSufix;
                }

                if (endLocXVal != 0.0d && endLocYVal != 0.0d) {
                    double endDistanceVal = LocationManagerUtils.calculateDistance(new double[]{xVal, yVal}, new double[]{endLocXVal, endLocYVal});
                    endDistanceStr = format.format(endDistanceVal) + " " + distanceSufix;
                }


            } else {
                // Signals onPostExecute to show the no-data label in both coordinate views.
                customerLocationXStr = null;
            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground; this is the only place where the task
         * touches views.
         */
        protected void onPostExecute(Void param) {

            startTime.setText(getString(R.string.visit_kos_details_start_time) + ": " + startTimeStr);
            visitStart.setText(getString(R.string.visit_kos_details_visit_start) + ": " + visitStartStr);
            visitEnd.setText(getString(R.string.visit_kos_details_visit_end) + ": " + visitEndStr);
            visitDuration.setText(getString(R.string.visit_kos_details_visit_duration) + ": " + visitDurationStr);

            // Only X is checked, and the Y text is replaced together with it.
            if (customerLocationXStr == null) {
                customerLocationXStr = getString(R.string.no_details_data);
                customerLocationYStr = getString(R.string.no_details_data);
            }

            customerLocationX.setText(customerLocationXStr);
            customerLocationY.setText(customerLocationYStr);
            startDistance.setText(getString(R.string.visit_kos_detail_distance_start_label) + " " + startDistanceStr);
            endDistance.setText(getString(R.string.visit_kos_detail_distance_start_label) + " " + endDistanceStr);
        }
    }
}
