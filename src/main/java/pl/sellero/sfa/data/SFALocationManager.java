/*
 * Records device positions for business events into the local POZYCJA_GPS table, driven by
 * per-event registry flags. enableSfaLocationManager registers this object for platform location
 * updates. onLocationChanged and checkLastKnownLocation keep currentLat, currentLon and
 * lastLocationUpdateTime, which getLocation and storeLocationEvent test against a registry expiry
 * window. When no fresh position exists, storeLocationEvent either returns without a row, asks the
 * user to wait behind a progress dialog that a later fix or a timeout ends, or writes a
 * resignation row through the reason dialog. The pending caller lives in
 * currentListener/currentListenerParams and is cleared after each continueAction call, while
 * waitingEvent/waitingObjectId/waitingAct carry a waited-for event until the main-thread handler
 * stores it.
 */
package pl.sellero.sfa.data;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.fragments.VisitFormListFragment;
import pl.sellero.sfa.screens.LocationManagerReasonDialog;
import pl.sellero.sfa.screens.LocationManagerReasonDialog.ReasonDialogListener;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Klasa odpowiadajÄ…ca za zapis pozycji GPS
 */
public class SFALocationManager implements LocationListener, ReasonDialogListener, DialogFactoryListener {

    private static final String TAG = "SFALocationManager";
    private Context appContext;
    /**
     * Event codes are appended to registry keys such as "gps_location_get_on_event_" + code and
     * are written as PGS_ENUM_TYP.
     */
    public final static int EVENT_WORKDAY_START = 1;
    public final static int EVENT_WORKDAY_END = 2;
    public final static int EVENT_VISIT_START = 3;
    public final static int EVENT_VISIT_END = 4;
    public final static int EVENT_CUSTOMER_LOCATION = 5;

    /**
     * checkLocationNeeded scans only these codes, so a new event constant must also be added here
     * to count.
     */
    private int[] eventsList = new int[]{EVENT_WORKDAY_START, EVENT_WORKDAY_END, EVENT_VISIT_START, EVENT_VISIT_END,
            EVENT_CUSTOMER_LOCATION};

    /**
     * Null means updates are not registered. enableSfaLocationManager treats non-null as "already
     * started", and disableSfaLocationManager resets it.
     */
    private LocationManager locationManager = null;
    private boolean isLocationNeeded = false;
    /**
     * Only checkIfProviderEnabled sets this to true, and only isLocationToolEnabled(Activity)
     * clears it before rechecking.
     */
    private boolean isLocationToolEnabled = false;
    /**
     * A coordinate equal to 0 doubles as "no position": getLocation and storeLocationEvent reject
     * it, and storeEvenatAsResign zeroes both before writing.
     */
    private double currentLat = 0.00;
    private double currentLon = 0.00;
    /**
     * Milliseconds of the last accepted fix; -1 means none yet, and saveLocationData then writes a
     * fixed placeholder GPS time.
     */
    private long lastLocationUpdateTime = -1;
    private static final int LOCATION_STATUS_CORRECT = 1;
    private static final int LOCATION_STATUS_INTERRUPTED = 4;

    /**
     * Values of the "gps_location_source" registry entry, which defaults to GPS when absent.
     */
    private static final int LOCATION_SOURCE_BOTH = 0;
    private static final int LOCATION_SOURCE_GPS = 1;
    private static final int LOCATION_SOURCE_NETWORK = 2;

    /**
     * The caller waiting for a result. Every path that calls continueAction on it clears both
     * fields afterwards, so each request is answered at most once.
     */
    private SFALocationManagerListener currentListener;
    private LocationManagerParams currentListenerParams;
    /**
     * onLocationChanged signals the handler only while this dialog is showing, and
     * storeCurrentWaitingEvent cancels it after storing.
     */
    private ProgressDialog alertWaitForLocation;

    /**
     * Runs storeCurrentWaitingEvent on the main looper, so its database writes and dialogs happen
     * on the UI thread whatever thread delivers the fix.
     */
    private Handler listenerHandler;
    /**
     * Set by the Yes answer in showWaitForLocationQuestion and read by storeCurrentWaitingEvent
     * once a fix arrives.
     */
    private int waitingEvent = 0;
    private int waitingObjectId = 0;
    private Activity waitingAct;
    /**
     * Dialog ids compared in dialogButtonPressed to decide which follow-up runs.
     */
    private static final int INFO_DIALOG_ID = 100;
    private static final int GPS_INFO_DIALOG_ID = 101;
    public static final int REQUEST_GPS_PERMISSION_LOCATION_ENABLE = 301;
    private GpdDlgCloseVisitListener visitListener;

    /**
     * Replaced on every storeLocationEvent call, possibly with null. checkVisitStartEvent uses it
     * to open a visit for EVENT_VISIT_START.
     */
    private VisitFormListFragment visitList;

    /**
     * Konstruktor
     *
     * @param appContext contekst aplikacji
     */
    public SFALocationManager(Context appContext) {
        this.appContext = appContext;
        // The message content is ignored; any message sent here stores the pending waiting event.
        listenerHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                storeCurrentWaitingEvent();
            }
        };
    }

    /**
     * Metoda zwracajaca informacje czy obsluga GPS jest konieczna
     *
     * @return true jezeli na jakims zdarzeniu ma byc zapisywana pozycja GPS
     */
    public boolean isLocationNeeded() {
        // Stays false until checkLocationNeeded finds a flagged event; nothing in this class sets
        // it back to false.
        return isLocationNeeded;
    }

    /**
     * Metoda pozwalajaca sprawdzic czy usluga GPS/Network jest uruchomiona
     * @param act
     * @return true jezeli przynajmniej jedna z uslug GPS jest uruchomiona
     */
    public boolean isLocationToolEnabled(Activity act){
        // The flag is cleared first so the result reflects only this check. Without location
        // permission, locationManager stays null and the method returns false.
        isLocationToolEnabled = false;
        enableSfaLocationManager(act);
        checkIfProviderEnabled();
        return isLocationToolEnabled;
    }

    /**
     * Metoda sprawdzajaca czy obsluga GPS jest konieczna
     */
    public void checkLocationNeeded() {
        int eventVal;
        // Stops at the first event whose registry flag equals 1. The registry default is 0, so
        // unset entries never enable location handling.
        for (int i = 0; i < eventsList.length; i++) {
            eventVal = SysRegistryUtils.getInstance().getRegistryValue("gps_location_get_on_event_" + eventsList[i], 0);
            if (eventVal == 1) {
                isLocationNeeded = true;
                break;
            }
        }
    }

    /**
     * Metoda uruchamiajaca listenera GPS
     */
    public boolean enableSfaLocationManager(Activity act) {
        // Makes the call idempotent: a running manager is not registered twice. This is why
        // restartSfaLocationManager must disable first.
        if (locationManager != null) {
            return true;
        }
        boolean permissionGranted = ContextCompat.checkSelfPermission(act,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;

        if(permissionGranted){
            // Source values outside 0..2 match no case below, so no provider is registered and the
            // provider check leaves the flag unchanged.
            int locationSource = SysRegistryUtils.getInstance().getRegistryValue("gps_location_source", LOCATION_SOURCE_GPS);
            // The registry value is in seconds and defaults to 10, giving 10000 ms between
            // updates. A minimum distance of 0 means movement does not gate updates.
            int locationRefreshTimeMS = SysRegistryUtils.getInstance().getRegistryValue("gps_location_refresh_time_secs", 10) * 1000;

            if (locationManager == null) {
                locationManager = (LocationManager) appContext.getSystemService(android.content.Context.LOCATION_SERVICE);
            }
            switch (locationSource) {
                case LOCATION_SOURCE_BOTH:
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationRefreshTimeMS, 0, this);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationRefreshTimeMS, 0, this);
                    break;
                case LOCATION_SOURCE_GPS:
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationRefreshTimeMS, 0, this);
                    break;
                case LOCATION_SOURCE_NETWORK:
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationRefreshTimeMS, 0, this);
                    break;
            }
            // Refreshes isLocationToolEnabled as soon as listening starts, using the same source
            // setting.
            checkIfProviderEnabled();
        }
        // False only when permission is missing. locationManager then stays null, and the methods
        // that check it skip their work.
        return permissionGranted;
    }

    /**
     * Metoda zatrzymujaca listenera GPS
     */
    public void disableSfaLocationManager(Activity act) {
        // Unregistering also requires the permission. When it is no longer granted, nothing is
        // removed and locationManager stays set.
        if (locationManager != null && ContextCompat.checkSelfPermission(act,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    /**
     * Metoda do restartowania listenera GPS
     */
    public void restartSfaLocationManager(Activity act) {
        // Disable must come first, otherwise enable returns early on the still-set manager and the
        // new registry settings are not applied.
        disableSfaLocationManager(act);
        enableSfaLocationManager(act);
    }

    /**
     * Metoda zwracajaca pozycje urzadzenia lub wartosci null
     *
     * @return tablica zawierajaca pozycje lub wartosci null
     */
    public double[] getLocation() {
        // Refreshes the cached fields from providers' last known fixes when the current one is
        // missing or expired.
        checkLastKnownLocation();

        long locationExpirationTimeMS = 0;
        if (lastLocationUpdateTime > 0) {
            // Default 300 s becomes 300000 ms, and 0 disables expiry. With a fix at time T, a call
            // at T+200000 returns it, while a call at T+400000 returns null.
            locationExpirationTimeMS = SysRegistryUtils.getInstance().getRegistryValue("gps_location_expiration_time_secs", 300) * 1000;
            if (locationExpirationTimeMS == 0 || (System.currentTimeMillis() - lastLocationUpdateTime) <= locationExpirationTimeMS) {
                // A fix with either coordinate exactly 0 is treated as missing and yields null.
                if (currentLat != 0.00 && currentLon != 0.00) {
                    return new double[]{currentLat, currentLon};
                }
            }
        }
        return null;
    }

    /**
     * Metoda ustawiajaca informacje o dostepnosci usÅ‚ugi GPS
     */
    private void checkIfProviderEnabled() {
        // Does nothing before enableSfaLocationManager has created the manager.
        if (locationManager != null) {
            int locationSource = SysRegistryUtils.getInstance().getRegistryValue("gps_location_source", LOCATION_SOURCE_GPS);
            switch (locationSource) {
                case LOCATION_SOURCE_BOTH:
                    // For the combined source, either provider being on is enough.
                    if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))) {
                        isLocationToolEnabled = true;
                    }
                    break;
                case LOCATION_SOURCE_GPS:
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        isLocationToolEnabled = true;
                    }
                    break;
                case LOCATION_SOURCE_NETWORK:
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        isLocationToolEnabled = true;
                    }
                    break;
            }
        }
    }

    /**
     * Wykonuje sprawdzenie i ewentualnie odnotowanie zdarzenia GPS. Tryb: normalny.
     * @param fAct activity
     * @param eventType rodzaj zdarzenia
     * @param objectId identyfikator obiektu (w zaleznosci od zdarzenia: identyfikator klienta, wizyty etc.)
     * @param listener listener "powiadamiany" o wynikach operacji
     * @param params parametry
     * @return
     */
    public boolean storeLocationEvent(Activity fAct, int eventType, final int objectId,
                                      final SFALocationManagerListener listener, final LocationManagerParams params) {
        // Defaults to checkOnce = true, so the once-on-success registry rule applies.
        return storeLocationEvent(fAct,eventType,objectId,listener,params,true);
    }

    /**
     * Wykonuje sprawdzenie i ewentualnie odnotowanie zdarzenia GPS
     * @param fAct activity
     * @param eventType rodzaj zdarzenia
     * @param objectId identyfikator obiektu (w zaleznosci od zdarzenia: identyfikator klienta, wizyty etc.)
     * @param fListener listener "powiadamiany" o wynikach operacji
     * @param fParam parametry
     * @param checkOnce tryb: true = z ograniczeniem, false = bez ograniczeni
     * @return
     */
    public boolean storeLocationEvent(Activity fAct, int eventType, final int objectId, final SFALocationManagerListener fListener,
                                      final LocationManagerParams fParam, final boolean checkOnce) {
        // Without a visit list, checkVisitStartEvent leaves the object id unchanged, so no visit
        // is opened here.
        return storeLocationEvent(fAct, eventType, objectId, fListener, fParam,checkOnce, null);
    }


    /**
     * Central flow. It returns true when nothing needs recording, when a save fails, or when a
     * non-mandatory event is skipped. It returns false when the outcome is delivered later through
     * the listener or a dialog. Example: the event flag is 0, so only listening starts and the
     * result is true.
     */
    public boolean storeLocationEvent(final Activity fAct, final int eventType, final int locObjectId, final SFALocationManagerListener fListener,
                                      final LocationManagerParams fParam, final boolean checkOnce, final VisitFormListFragment visitList) {
        // Overwrites the stored list on every call; passing null stops visit creation for later
        // waits and resignations.
        this.visitList = visitList;
        int objectId = locObjectId;

        enableSfaLocationManager(fAct);

        int eventVal = SysRegistryUtils.getInstance().getRegistryValue("gps_location_get_on_event_" + eventType, 0);

        if (eventVal == 1) {
            // Records when checkOnce is false, objectId is 0, the once-on-success flag is not 1,
            // or no earlier correct row exists. Example: checkOnce true, objectId 42, flag 1 and
            // an earlier correct row exist, so the method returns true without a row.
            if((!checkOnce) || (objectId == 0 || (SysRegistryUtils.getInstance().getRegistryValue("gps_location_once_on_success_event_" + eventType, 0) != 1)
                    || !previousCorrectLocationExists(eventType, objectId))){

                Bpower2Logs.Companion.i(TAG,"storeLocationEvent lastLocationUpdateTime:"+lastLocationUpdateTime);

                // askQuestion becomes false only for a fresh, non-zero fix; result becomes true
                // only when saving fails.
                boolean askQuestion = true;
                boolean result = false;
                checkLastKnownLocation();

                if (lastLocationUpdateTime > 0) {
                    // Same expiry rule as getLocation. Here the multiplication is done in long.
                    long locationExpirationTimeMS = SysRegistryUtils.getInstance().getRegistryValue("gps_location_expiration_time_secs", 300) * 1000L;
                    if ((locationExpirationTimeMS == 0 || (System.currentTimeMillis() - lastLocationUpdateTime) <= locationExpirationTimeMS)) {
                        if (currentLat != 0.00 && currentLon != 0.00) {
                            askQuestion = false;
                        }
                    }
                    Bpower2Logs.Companion.i(TAG,"storeLocationEvent objectId:"+objectId);
                    // In read-only mode, the listener already held in currentListener is answered
                    // with LOCATION_READ, not fListener. objectId is zeroed so no row is written.
                    if(askQuestion == false){
                        if (fParam != null && fParam.getSecondaryEvent() == LocationManagerParams.SECONDARY_EVENT_READ_GPS) {
                            if(currentListener != null) {
                                currentListenerParams.setResult(LocationManagerParams.LOCATION_READ);
                                currentListener.continueAction(currentListenerParams);
                                currentListener = null;
                                currentListenerParams = null;
                            }
                            objectId = 0;
                        }else {
                            // For a visit start this may swap the customer id for the newly opened
                            // visit's id.
                            objectId = checkVisitStartEvent(fAct, eventType, objectId);
                        }

                        // An id of 0 writes nothing and leaves result false, so the caller gets no
                        // callback from this branch.
                        if(objectId != 0) {
                            int locationStatus = 0;
                            int resignType = 0;
                            // The status id is the first slo_id in slownik category 334 with
                            // slo_num1 = 1, or 0 if there is no such row.
                            String locationStatusD1 = "Select slo_id from slownik where slo_id_kateg = 334 and slo_num1 = 1";

                            SQLiteDatabase sfaDBlogs = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                            Cursor locationStatusCursor = sfaDBlogs.rawQuery(locationStatusD1, null);
                            if(locationStatusCursor.moveToFirst()){
                                locationStatus = locationStatusCursor.getInt(0);
                            }
                            locationStatusCursor.close();

                            // The reason id is read the same way from category 335 with slo_num2 =
                            // 1, and stays 0 when absent.
                            locationStatusD1 = "Select slo_id from slownik where slo_id_kateg = 335 and slo_num2 = 1";
                            locationStatusCursor = sfaDBlogs.rawQuery(locationStatusD1, null);
                            if(locationStatusCursor.moveToFirst()){
                                resignType = locationStatusCursor.getInt(0);
                            }
                            locationStatusCursor.close();

                            // Returns "lat, lon" on success and null on failure. It also copies
                            // the coordinates into fParam when fParam is given.
                            String position = saveLocationData(eventType, objectId, locationStatus, resignType, "",fParam);

                            // fParam must be non-null here because setParamAction is called on it.
                            // The listener is kept so the info dialog flow can answer it later.
                            if (position != null) {
                                currentListener = fListener;
                                currentListenerParams = fParam;
                                currentListenerParams.setParamAction(eventType);
                                currentListenerParams.setResult(LocationManagerParams.LOCATION_SAVED_RESULT);
                                // Either shows the coordinates dialog, whose button press answers
                                // the listener, or answers the listener directly, depending on the
                                // report flag.
                                showInfoDialog(fAct, position, eventType);
                            } else {
                                result = true;
                            }
                        }
                    }
                }

                // Also reached when no fix time was ever recorded, because the freshness block
                // above is then skipped.
                if (askQuestion == true) {
                    // Registry default 0 makes events non-mandatory: a missing position does not
                    // block them.
                    if (SysRegistryUtils.getInstance().getRegistryValue("gps_location_mandatory_event_" + eventType, 0) == 0) {

                        if (fParam != null && fParam.getSecondaryEvent() == LocationManagerParams.SECONDARY_EVENT_READ_GPS) {
                            // 1 asks a yes/no question whose Yes opens the visit and continues
                            // without distance; 2 only warns; any other value shows nothing.
                            int customerDistanceWarning = SysRegistryUtils.getInstance().getRegistryValue("gps_location_customer_to_visit_distance",  0);
                            if (customerDistanceWarning == 1) {
                                AlertDialog customerDistanceDlg = DialogFactory.getYesNoAlertDialog(fAct, fAct.getString(R.string.can_not_count_distance_to_client_question),1234,
                                        new DialogFactoryListener(){

                                            @Override
                                            public void dialogButtonPressed(int dialogId, int whichButton) {
                                                if (whichButton == AlertDialog.BUTTON_POSITIVE) {
                                                    checkVisitStartEvent(fAct, EVENT_VISIT_START, 0);
                                                    fParam.setSecondaryEvent(0);
                                                    fParam.setParamAction(EVENT_VISIT_START);
                                                    fListener.continueAction(fParam);
                                                }

                                            }

                                        });
                                customerDistanceDlg.show();
                            } else if (customerDistanceWarning == 2) {
                                AlertDialog customerDistanceDlg = DialogFactory.getAlertDialog(fAct, fAct.getString(R.string.can_not_count_distance_to_client_warning));
                                customerDistanceDlg.show();

                            }
                        } else {
                            // A non-mandatory event without a position writes no row. Only a
                            // pending visit start is told the dialog closed, and the caller
                            // proceeds on true.
                            showInfoDialog();
                            return true;
                        }
                    } else {
                        // A mandatory event must wait for a fix or a stated reason; fParam must be
                        // non-null because setParamAction is called on it.
                        currentListener = fListener;
                        currentListenerParams = fParam;
                        currentListenerParams.setParamAction(eventType);
                        showWaitForLocationQuestion(fAct, eventType, objectId);
                    }
                }
                // False unless a save failed, since the waiting and dialog paths report through
                // the listener instead.
                return result;
            }
        }
        // Reached when the event is not configured for GPS or already has a correct row.
        return true;
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * android.location.LocationListener#onLocationChanged(android.location.Location
     * )
     */
    public void onLocationChanged(Location location) {
        Bpower2Logs.Companion.i(TAG,"onLocationChanged: " +location.getProvider()+" :: "+location.getLatitude()+" "+location.getLongitude());
        // Every fix updates the cache, even when nothing is waiting, so later getLocation calls
        // can use it.
        currentLat = location.getLatitude();
        currentLon = location.getLongitude();
        lastLocationUpdateTime = System.currentTimeMillis();
        if (alertWaitForLocation != null && alertWaitForLocation.isShowing()) {
            // Sends an empty message so storing happens on the main looper, and only while a wait
            // dialog is showing.
            listenerHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Metoda do sprawdzania aktualnej pozycji
     */
    private void checkLastKnownLocation() {
        long locationExpirationTimeMS = 0;
        // Runs only with a registered manager and fine-location permission; otherwise the cached
        // fields are left as they are.
        if (locationManager != null && ContextCompat.checkSelfPermission(SFARuntime.getInstance().getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            locationExpirationTimeMS = SysRegistryUtils.getInstance().getRegistryValue("gps_location_expiration_time_secs", 300) * 1000L;
            // Queries providers only when there is no fix yet or the current one has expired; a
            // fresh fix is kept.
            if (lastLocationUpdateTime <= 0 || (!(locationExpirationTimeMS == 0 || (System.currentTimeMillis() - lastLocationUpdateTime) <= locationExpirationTimeMS))) {
                // The floor is "now minus the expiration window", so cached fixes older than the
                // window are ignored. With expiration 0 fixes never expire, so the floor is 0 and
                // any cached fix counts.
                long bestLocationTime = locationExpirationTimeMS == 0 ? 0 : System.currentTimeMillis() - locationExpirationTimeMS;
                Location currentUserLocation = null;
                // Picks the newest cached fix across all providers at or after the floor. Example:
                // floor T-300000, GPS fix at T-100000 and network fix at T-50000 gives the network
                // fix. With equal times, the later provider wins.
                List<String> providers = locationManager.getAllProviders();
                for (String provider : providers) {
                    Location locationProvidredLocation = locationManager.getLastKnownLocation(provider);
                    if (locationProvidredLocation != null) {
                        long locationTime = locationProvidredLocation.getTime();
                        if (locationTime >= bestLocationTime) {
                            bestLocationTime = locationTime;
                            currentUserLocation = locationProvidredLocation;
                        }
                    }
                }
                if (currentUserLocation != null) {
                    currentLat = currentUserLocation.getLatitude();
                    currentLon = currentUserLocation.getLongitude();
                    // Stores the fix's own timestamp, not the current time, so expiry counts from
                    // when the fix was taken.
                    lastLocationUpdateTime = bestLocationTime;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.location.LocationListener#onStatusChanged(java.lang.String,
     * int, android.os.Bundle)
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.location.LocationListener#onProviderEnabled(java.lang.String
     * )
     */
    public void onProviderEnabled(String provider) {
        // Provider changes re-run the check, which can only raise the enabled flag.
        checkIfProviderEnabled();

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.location.LocationListener#onProviderDisabled(java.lang.String
     * )
     */
    public void onProviderDisabled(String provider) {
        checkIfProviderEnabled();
    }

    /**
     * Metoda rozpoczynajaca zapis pozycji GPS kiedy to aktywnosc komunuje sie z biblioteka GPS
     */
    public void waitForLocationExternalRequest(final Activity act, final LocationManagerParams params, final SFALocationManagerListener listener) {

        System.err.println("waitForLocationExternalRequest start");
        // Starts listening before the question so a fix can arrive while the user answers.
        enableSfaLocationManager(act);

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(act);

        // Yes takes over the listener and params. Clearing waitingObjectId keeps
        // storeCurrentWaitingEvent from writing a row for an earlier object when the fix arrives.
        builder.setMessage(R.string.message_wait_for_location).setCancelable(false).setPositiveButton(act.getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
                currentListenerParams = params;
                waitingObjectId = 0;
                currentListener = listener;
                // The progress dialog is shown before the provider check so the settings question
                // appears above it.
                showWaitForLocationProgress(act);
                if (!isLocationToolEnabled(act)){
                    showLocationEnableQuestion(act);
                }
            }
        }).setNegativeButton(act.getString(R.string.button_no_label), new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Metoda wyswietlajaca progressDialog informujacy uzytkownika o pobieraniu pozycji GPS
     *
     */
    private void showWaitForLocationProgress(Activity act) {
        // Variant without an event: the interrupt button only dismisses, and no timeout is
        // scheduled.
        alertWaitForLocation = new ProgressDialog(act);
        alertWaitForLocation.setMessage(act.getString(R.string.message_waiting_for_location));
        alertWaitForLocation.setCancelable(false);
        alertWaitForLocation.setButton(act.getString(R.string.button_interrupt_label), new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        alertWaitForLocation.show();
        // Normally a no-op, because enableSfaLocationManager returns early when already listening.
        enableSfaLocationManager(act);
    }

    /**
     * Metoda pytajaca uzytkownika o pobieranie pozycji GPS
     * @param act
     * @param event
     * @param objectId
     */
    private void showWaitForLocationQuestion(final Activity act, final int event, final int objectId) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(act);

        builder.setMessage(R.string.message_wait_for_location).setCancelable(false)
                .setPositiveButton(act.getString(R.string.button_yes_label), (dialog, id) -> {
                    dialog.cancel();
                    // Stored before waiting starts so storeCurrentWaitingEvent knows what to save
                    // when the handler fires.
                    waitingEvent = event;
                    waitingObjectId = objectId;
                    waitingAct = act;
                    showWaitForLocationProgress(act,event, objectId);
                    if (!isLocationToolEnabled(act)){
                        showLocationEnableQuestion(act);
                    }
                })
                .setNegativeButton(act.getString(R.string.button_no_label), (dialog, id) -> {
                    String sql;
                    // No on a non-mandatory event writes a resignation with the default reason id.
                    // On a mandatory event it either reports LOCATION_NOT_READ in read mode or
                    // asks for a reason.
                    if (SysRegistryUtils.getInstance().getRegistryValue("gps_location_mandatory_event_" + event, 0) == 0) {
                        dialog.cancel();
                        sql = "Select slo_id from slownik where slo_id_kateg = 335 and slo_num2 = 1";
                        SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                        int liquidationResignId = 0;
                        Cursor liquidationResignCursor = database.rawQuery(sql, null);
                        if (liquidationResignCursor.moveToFirst()) {
                            liquidationResignId = liquidationResignCursor.getInt(0);
                        }
                        liquidationResignCursor.close();
                        storeEvenatAsResign(act, event, checkVisitStartEvent(act, event, objectId), liquidationResignId, "");

                    } else {
                        // Relies on currentListenerParams and currentListener set by the mandatory
                        // branch of storeLocationEvent.
                        if (currentListenerParams.getSecondaryEvent() == LocationManagerParams.SECONDARY_EVENT_READ_GPS) {
                            currentListenerParams.setResult(LocationManagerParams.LOCATION_NOT_READ);
                            currentListener.continueAction(currentListenerParams);
                            currentListener = null;
                            currentListenerParams = null;
                        } else {

                            // The reason dialog calls reasonDialogClosed with the chosen reason,
                            // event and objectId, which writes the resignation row.
                            new LocationManagerReasonDialog(act,
                                    this, event, objectId, act.getString(R.string.location_manager_reason_for_no_coordinates)).show();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Metoda wyswietlajaca progressDialog informujacy uzytkownika o pobieraniu pozycji GPS i ustawiajaca liste wyboru
     * powodow zatrzymania zapisu pozycji GPS
     *
     * @param event       zdarzenie dla ktorego pobierana jest pozycja
     * @param objectId id obiektu na ktorym wykonywane jest zdarzenie
     */
    private void showWaitForLocationProgress(final Activity act, final int event, final int objectId) {
        alertWaitForLocation = new ProgressDialog(act);
        alertWaitForLocation.setMessage(act.getString(R.string.message_waiting_for_location));
        alertWaitForLocation.setCancelable(false);
        // Needed inside the anonymous Runnable below, where this would mean the Runnable.
        final SFALocationManager reasonDialogListener = this;
        // Interrupting follows the same rules as answering No in showWaitForLocationQuestion:
        // resignation for non-mandatory events, otherwise a callback or the reason dialog.
        alertWaitForLocation.setButton(act.getString(R.string.button_interrupt_label), (dialog, id) -> {
            String sql;
            if (SysRegistryUtils.getInstance().getRegistryValue("gps_location_mandatory_event_" + event, 0) == 0) {

                sql = "Select slo_id from slownik where slo_id_kateg = 335 and slo_num2 = 1";
                SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                int liquidationResignId = 0;
                Cursor liquidationResignCursor = database.rawQuery(sql, null);
                if (liquidationResignCursor.moveToFirst()) {
                    liquidationResignId = liquidationResignCursor.getInt(0);
                }
                liquidationResignCursor.close();
                storeEvenatAsResign(act, event, checkVisitStartEvent(act, event, objectId), liquidationResignId, "");

            } else {
                if (currentListenerParams.getSecondaryEvent() == LocationManagerParams.SECONDARY_EVENT_READ_GPS) {
                    currentListenerParams.setResult(LocationManagerParams.LOCATION_NOT_READ);
                    currentListener.continueAction(currentListenerParams);
                    currentListener = null;
                    currentListenerParams = null;
                } else {

                    (new LocationManagerReasonDialog(act, reasonDialogListener, event, objectId,
                            act.getString(R.string.location_manager_reason_for_no_coordinates))).show();
                }
            }
        });

        alertWaitForLocation.show();
        enableSfaLocationManager(act);
        // Registry value in seconds, default 0 meaning no timeout. Example: 30 gives 30000 ms
        // before the timeout reason dialog appears.
        int waitingTimeout = SysRegistryUtils.getInstance().getRegistryValue("gps_location_read_timeout", 0) * 1000;
        if (waitingTimeout > 0) {
            // Handler() binds to the calling thread's looper, which is the UI thread when this
            // runs from a dialog click.
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Acts only if nothing closed the dialog first. An arriving fix cancels it
                    // through storeCurrentWaitingEvent.
                    if (alertWaitForLocation.isShowing()) {
                        alertWaitForLocation.dismiss();
                        (new LocationManagerReasonDialog(act, reasonDialogListener, event, objectId,
                                act.getString(R.string.location_manager_timeout_reason))).show();
                    }
                }
            };

            // Any dismissal, including cancel after a fix or the interrupt button, removes the
            // pending timeout so the reason dialog cannot appear late.
            alertWaitForLocation.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    handler.removeCallbacks(r);
                }
            });

            handler.postDelayed(r, waitingTimeout);
        }
    }

    /**
     * Metoda pokazujaca dialog z wyborem powodu braku wspolrzednych
     * @param activity
     * @param sfaLocationManager listener dialogu powodu
     * @param event
     * @param i
     * @param fListener
     * @param fParam
     */
    public void showResonDialog(final Activity activity, final ReasonDialogListener sfaLocationManager, final int event,
                                final int i,final SFALocationManagerListener fListener, LocationManagerParams fParam) {
        // Keeps the caller so storeEvenatAsResign can answer it with NO_LOCATION_REASON_SAVED
        // after the reason is chosen.
        currentListener = fListener;
        currentListenerParams = fParam;

        new LocationManagerReasonDialog(activity, sfaLocationManager, event, i, activity.getString(R.string.location_manager_reason_for_no_coordinates)).show();
    }

    /**
     * Metoda odnotowujaca zdarzenie GPS
     *
     * @param event         zdarzenie dla ktorego pobierana jest pozycja
     * @param objectId      id obiektu na ktorym wykonywane jest zdarzenie
     * @param resignReason  id powodu ze zdarzenie nie zakonczylo sie powodzeniem
     * @param resignComment komentarz do oderowania zdarzenia
     */
    private void storeEvenatAsResign(final Activity act, final int event, final int objectId, int resignReason,
                                     final String resignComment) {

        // An id of 0 writes nothing and leaves the listener unanswered.
        int objectIdToSave = checkVisitStartEvent(act, event, objectId);

        if (objectIdToSave != 0) {
            // The resignation row records 0,0, and getLocation returns null afterwards until a new
            // fix replaces these values.
            currentLat = 0;
            currentLon = 0;
            int locationStatus = 0;
            // Status id from slownik category 334 with slo_num1 = 4, or 0 when there is no such
            // row.
            String locationStatusD1 = "Select slo_id from slownik where slo_id_kateg = 334 and slo_num1 = 4";

            SQLiteDatabase sfaDBlogs = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor locationStatusCursor = sfaDBlogs.rawQuery(locationStatusD1, null);
            if (locationStatusCursor.moveToFirst()) {
                locationStatus = locationStatusCursor.getInt(0);
            }
            locationStatusCursor.close();
            // Params are null, so the resignation coordinates are not copied to the caller.
            saveLocationData(event, objectIdToSave, locationStatus, resignReason, resignComment, null);
            // currentListenerParams must be set whenever currentListener is, because setResult is
            // called on it.
            if (currentListener != null) {
                currentListenerParams.setResult(LocationManagerParams.NO_LOCATION_REASON_SAVED);
                currentListener.continueAction(currentListenerParams);
                currentListener = null;
                currentListenerParams = null;
            }
        }
    }

    /**
     * Metoda zapisujaca zdarzenie zapisu pozycji GPS w przypadku jezeli zdarzie to nastapilo z wykorzystaniem
     * zapisu odnotowania pozycji wywolywanego wlasnoreecznie przez uzytkownika w momencie kiedy nie udalo sie
     * pozyskac pozycji urzadzenia.
     */
    private void storeCurrentWaitingEvent() {
        // Read-only requests are answered with LOCATION_READ and write no row. Any other request
        // is mapped through checkVisitStartEvent to find the id to store.
        if (currentListenerParams != null && currentListenerParams.getSecondaryEvent() == LocationManagerParams.SECONDARY_EVENT_READ_GPS) {
            if (currentListener != null) {
                waitingObjectId = 0;
                currentListenerParams.setResult(LocationManagerParams.LOCATION_READ);
                currentListener.continueAction(currentListenerParams);
                currentListener = null;
                currentListenerParams = null;
            }
        } else {
            waitingObjectId = checkVisitStartEvent(waitingAct, waitingEvent, waitingObjectId);
        }


        // Same default status and reason lookup as storeLocationEvent, then one row for the
        // waiting event.
        if (waitingObjectId != 0) {
            int locationStatus = 0;
            int resignReason = 0;
            String locationStatusD1 = "Select slo_id from slownik where slo_id_kateg = 334 and slo_num1 = 1";
            SQLiteDatabase sfaDBlogs = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor locationStatusCursor = sfaDBlogs.rawQuery(locationStatusD1, null);
            if (locationStatusCursor.moveToFirst()) {
                locationStatus = locationStatusCursor.getInt(0);
            }
            locationStatusCursor.close();
            locationStatusD1 = "Select slo_id from slownik where slo_id_kateg = 335 and slo_num2 = 1";
            locationStatusCursor = sfaDBlogs.rawQuery(locationStatusD1, null);
            if (locationStatusCursor.moveToFirst()) {
                resignReason = locationStatusCursor.getInt(0);
            }
            locationStatusCursor.close();
            String position = saveLocationData(waitingEvent, waitingObjectId, locationStatus, resignReason, "",null);

            if (position != null) {
                // The info dialog appears only after a successful save; a failed save shows
                // nothing.
                showInfoDialog(waitingAct, position, waitingEvent);
            }
        }
        // Closing the wait dialog also fires its dismiss listener, which cancels any pending
        // timeout.
        if (alertWaitForLocation != null && alertWaitForLocation.isShowing()) {
            alertWaitForLocation.cancel();
        }
    }

    /**
     * Metoda sprawdzajaca dostepnosc zdarzenia wizyta i zwracajaca identyfikator obiektu biznesowego w
     * zaleznosci od zdarzenia.
     *
     * @param act       Activty wywolujaca.
     * @param event     zdarzenie GPS.
     * @param objectId  Id obiektu biznesowego mozliwo Id klienta.
     * @return  Jezeli zdarzenie to wizyta to identyfikator wizyty do zapisu pozycji GPS w przeciwym wypdajku zwracane
     * jest ID klienta.
     */
    private int checkVisitStartEvent(final Activity act, final int event, final int objectId) {
        // Only EVENT_VISIT_START with a visit list changes the id, and only when
        // startNewVisitForToday returns 0. Any other case, or an exception, returns objectId
        // unchanged.
        int objectIdToStore = objectId;
        try {
            if (event == EVENT_VISIT_START) {
                if (visitList != null) {
                    if (visitList.startNewVisitForToday() == 0) {
                        objectIdToStore = visitList.getCurrentVisitId();
                    }
                }
            }
        } catch (Exception e) {
            // bledy przy zakladaniu wizyty sa pomijane
        }

        return objectIdToStore;
    }

    /**
     * Metoda pokazujaca dialog informacyjny z uzytkownikiem
     *
     * @param activty   Activity wywolywane
     * @param position  pozycja geograficzna urzadzenia
     * @param event     zdarzenie z ktorym byla zapisywana pozycja
     */
    private void showInfoDialog(final Activity activty, final String position, final int event) {
        System.err.println("showInfoDialog");
        // Flag 1 shows the coordinates. The listener is then answered from dialogButtonPressed via
        // INFO_DIALOG_ID instead of here.
        int reportEvent = SysRegistryUtils.getInstance().getRegistryValue("gps_location_report_on_success_event_" + event, 0);
        if (reportEvent == 1) {
            // "[COORDS]" in the label is replaced by the "lat, lon" string from saveLocationData.
            AlertDialog infoDlg = DialogFactory.getAlertDialog(activty, SFARuntime.getInstance().getAppContext().getString(R.string.location_coordinates_store_label).replace("[COORDS]", position), INFO_DIALOG_ID, this);

            infoDlg.show();
        } else {
            // Without the report flag, the caller continues at once with its params as already
            // set.
            if (currentListener != null) {
                currentListener.continueAction(currentListenerParams);
                currentListener = null;
                currentListenerParams = null;
            }
        }
    }

    /**
     * Metoda pokazujaca dialog informacyjny z uzytkownikiem
     *
     */
    private void showInfoDialog() {

        // STARTING_VISIT is a Boolean, so it is null-checked before unboxing.
        if (VisitFormListFragment.STARTING_VISIT != null) {
            if (VisitFormListFragment.STARTING_VISIT) {
                // The task does no work in the background; onPostExecute runs on the main thread,
                // so the visit listener is called after the current call returns.
                DummyTask task = new DummyTask();
                task.closeVisitListener = visitListener;
                task.execute();
            }
        }
    }

    /**
     * Static so it holds no reference to the manager; the listener is handed over through its
     * field.
     */
    private static class DummyTask extends AsyncTask<Void, Void, Void> {

        GpdDlgCloseVisitListener closeVisitListener;

        @Override
        protected void onPostExecute(Void result) {
            if (closeVisitListener != null) {
                closeVisitListener.onGpsDialogClose();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

    }

    /**
     * Called when a GPS dialog closes, from dialogButtonPressed or DummyTask, so a visit start can
     * proceed.
     */
    public interface GpdDlgCloseVisitListener {
        void onGpsDialogClose();
    }

    /**
     * Metoda zapisujaca zmiane lokalizacji i zwracaca pozycje w postaci Stringa
     *
     * @param event                 zdarzenie GPS
     * @param objectId              id obiektu na ktorym wykonywane jest zdarzenie
     * @param locationStatus        status zapisu
     * @param locationReason        powod w przypadku gdy zapis nie powiodl sie
     * @param locationReasonComment komantarz dla powodu
     * @param locationParams parametry zdarzenia do zwrocenia do Activity
     * @return informacje o pozycji w postaci Stringa
     */
    private String saveLocationData(final int event, final int objectId, final int locationStatus, final int locationReason,
                                    final String locationReasonComment, LocationManagerParams locationParams) {

        // Coordinates are written as strings, and the rep id comes from persistence with "" as
        // default.
        ContentValues contentValues = new ContentValues();
        contentValues.put("PGS_ENUM_TYP", event);
        contentValues.put("PGS_ID_OBIEKT", objectId);
        contentValues.put("PGS_ID_REP", SFARuntime.getInstance().getSfaPersistence().getString("rep_id", ""));
        contentValues.put("PGS_X", String.valueOf(currentLat));
        if(locationParams != null){
            // Copies the coordinates into the caller's params so it can read what was stored.
            locationParams.setCoordX(""+currentLat);
        }
        contentValues.put("PGS_Y", String.valueOf(currentLon));
        if(locationParams != null){
            locationParams.setCoordY(""+currentLon);
        }

        // Both times are formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (lastLocationUpdateTime > 0) {
            contentValues.put("PGS_CZAS_GPS", sdf.format(new Date(lastLocationUpdateTime)));
        } else {
            // Placeholder time used when no fix was ever received.
            contentValues.put("PGS_CZAS_GPS", "1900-01-01 00:00:00");
        }
        contentValues.put("PGS_SLO_STATUS", locationStatus);
        contentValues.put("PGS_CZAS_ZDARZ", sdf.format(new Date(System.currentTimeMillis())));
        contentValues.put("PGS_SLO_POWOD", locationReason);
        contentValues.put("PGS_UWAGI", locationReasonComment);

        // A result of 1 counts as saved; any other value makes this method return null.
        int resultSave = DatabaseUtils.getInstance().saveToTableWithRange("140", "POZYCJA_GPS", contentValues,
                "PGS_ID");

        if (resultSave == 1) {
            // Example: lat 52.1 and lon 21.0 give "52.1, 21.0".
            return String.valueOf(currentLat) + ", " + String.valueOf(currentLon);
        } else {
            return null;
        }
    }

    /**
     * Metoda sprawdzajaca czy poprzednie zdarzenie GPS zakonczylo sie powodzeniem.
     *
     * @param event     zdarzenie GPS
     * @param objectId  id obiektu biznesowego
     * @return true jezeli istnieje wczesniejszy rekord z pozycja w przeciwnym wypadku false
     */
    private boolean previousCorrectLocationExists(int event, int objectId) {
        // Reads the status id as a string so it can be bound as a query argument below.
        String correctLocationStyatuss = "Select slo_id from slownik where slo_id_kateg = 334 and slo_num1 = 1";
        SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String correctLocationStyatus = "";
        Cursor liquidationResignCursor = database.rawQuery(correctLocationStyatuss, null);
        if (liquidationResignCursor.moveToFirst()) {
            correctLocationStyatus = liquidationResignCursor.getString(0);
        }
        liquidationResignCursor.close();
        String[] selectionArgs = new String[]{String.valueOf(event), String.valueOf(objectId), correctLocationStyatus};

        // Only whether a matching row exists matters; the row's contents are not read.
        Cursor geoLocationCursor = database.rawQuery("select * from POZYCJA_GPS where PGS_ENUM_TYP = ? AND "
                + "PGS_ID_OBIEKT = ? AND PGS_SLO_STATUS = ? ORDER BY PGS_TIMESTAMP DESC", selectionArgs);
        boolean result = geoLocationCursor.moveToFirst();
        geoLocationCursor.close();
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * pl.sellero.sfa.screens.LocationManagerReasonDialog.ReasonDialogListener
     * #reasonDialogClosed(android.app.Activity, int, java.lang.String, int,
     * int)
     */
    public void reasonDialogClosed(Activity act, int liquidationResignId, String resignComment, int event, int objectId) {

        // The reason dialog hands back the event and object id it was opened with, so the
        // resignation goes to the same object.
        storeEvenatAsResign(act, event, objectId, liquidationResignId, resignComment);
    }

    /**
     * dialogButtonPressed clears the listener after one call, so it must be set again for each
     * use.
     */
    public void setVisitListener(GpdDlgCloseVisitListener visitListener) {
        this.visitListener = visitListener;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * pl.sellero.sfa.system.DialogFactoryListener
     * #dialogButtonPressed(int, int)
     */
    public void dialogButtonPressed(int dialogId, int whichButton) {
        // Any button of the info dialog answers the pending caller and then the visit listener,
        // each at most once.
        if (dialogId == INFO_DIALOG_ID) {
            if (currentListener != null) {
                currentListener.continueAction(currentListenerParams);
                currentListener = null;
                currentListenerParams = null;
            }

            if(null != visitListener)
            {
                visitListener.onGpsDialogClose();
                visitListener = null;
            }
        }

        // Only the visit listener is notified for this id; the pending caller is left as it is.
        if (dialogId == GPS_INFO_DIALOG_ID) {
            if(null != visitListener)
            {
                visitListener.onGpsDialogClose();
                visitListener = null;
            }
        }
    }

    /**
     * Offers the system location settings when no selected provider is enabled.
     */
    private void showLocationEnableQuestion(final Activity act) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(act);
        builder.setMessage(R.string.message_location_enable).setCancelable(false)
                .setPositiveButton(act.getString(R.string.button_yes_label), (dialog, id) -> {
                    dialog.cancel();
                    goToLocationSettingsScreen(act);
                })
                .setNegativeButton(act.getString(R.string.button_no_label), (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void goToLocationSettingsScreen(Activity act) {
        // Does not wait for a result. A provider enabled there reaches this class through
        // onProviderEnabled.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        act.startActivity(intent);
    }

    /**
     * -1 until the first fix is accepted.
     */
    public long getLastLocationUpdateTime() {
        return lastLocationUpdateTime;
    }
}
