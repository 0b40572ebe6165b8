/*
 * Hosts two tabs, present and absent forms, for the current user's work day. onCreate asks
 * PresenceHandler for today's day record and derives a mode, a stored presence type and a workday
 * id. It passes the mode and id to both fragments in a shared Bundle and opens the tab matching
 * the stored presence. finishScreen does not close the activity directly: it runs the
 * start-of-work dialogs and finishes once the dialog manager reports them all shown. Activity
 * results from those dialogs resume the sequence.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.fragments.AbsenceFormFragment;
import pl.sellero.sfa.fragments.PresenceFormFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.SynchronizationSchedule;

/**
 * Main activity of presence part. Holding two tabs for present and absent
 * employees
 */
public class PresenceScreen extends BaseActivity {

    /**
     * Bundle keys read by the tab fragments.
     */
    public static final String WORKDAY_ID = "workday_id";
    public static final String VISIT_MODE = "visit_mode";
    public static final String DZIENPRACY_TABLE_NAME = "DZIENPRACY";
    public static final int DZIENPRACY_TABLE_RANGE = 2;
    /**
     * onCreate sets only NEW_PRESENCE_MODE, EDIT_BEFORE_END_MODE and EDIT_AFTER_END_MODE.
     */
    public static final int NEW_PRESENCE_MODE = 0;
    public static final int EDIT_BEFORE_END_MODE = 1;
    public static final int EDIT_AFTER_END_MODE = 2;
    public static final int VIEW_MODE = 3;
    public static final int AUDIT_MODE = 4;
    public static final int PRESENCE_NOTE_MAX_LENGTH = 80;

    private FragmentTabHost tabHost;

    private int mode;
    private int visitIdValue;
    private int type;
    private ProgressDialog progressDialog;
    private SfaDialogManager dialogManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tabhost_layout);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        bar.setIcon(R.drawable.ic_launcher);
        bar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.presence_screen_title));

        // Shown and cancelled within the same onCreate on the main thread.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);

        // With no day record the id stays -1, which is nonzero and so is still put into the Bundle
        // as WORKDAY_ID.
        visitIdValue = -1;
        mode = NEW_PRESENCE_MODE;
        PresenceHandler handler = new PresenceHandler();

        String[] day = handler.getCurrentDay();
        if (day != null) {
            boolean isFinnished = handler.isFinnished(day);

            if (isFinnished) {
                mode = EDIT_AFTER_END_MODE;
            } else {
                mode = EDIT_BEFORE_END_MODE;
            }

            boolean isPresent = handler.isPresent(day);

            if (isPresent) {
                type = 1;
            } else {
                type = 0;
            }

            // A null id becomes 0, which leaves WORKDAY_ID out of the Bundle.
            String visitIdStr = handler.getIdToOperate();
            if (visitIdStr != null) {
                visitIdValue = Integer.parseInt(visitIdStr);
            } else {
                visitIdValue = 0;
            }

        }

        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Both tabs receive this same Bundle, so both fragments see the same mode and id.
        Bundle data = new Bundle();
        data.putInt(VISIT_MODE, mode);
        if (visitIdValue != 0) {
            data.putInt(WORKDAY_ID, visitIdValue);
        }

        // Adding tabs
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.presence_present_button_label))
                        .setIndicator(getString(R.string.presence_present_button_label)),
                PresenceFormFragment.class, data);

        tabHost.addTab(tabHost.newTabSpec(getString(R.string.presence_absent_button_label))
                        .setIndicator(getString(R.string.presence_absent_button_label)),
                AbsenceFormFragment.class, data);

        // In new mode the first tab added, present, stays selected; otherwise type 1 opens present
        // and type 0 opens absent.
        if (mode != NEW_PRESENCE_MODE) {
            if (type == 1) {
                tabHost.setCurrentTab(0);
            } else {
                tabHost.setCurrentTab(1);
            }
        }

        progressDialog.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only on creation.
        SynchronizationSchedule.checkScheduledSync(this);
    }

    /**
     * The activity closes only when the listener set in showSfaDialogs is called.
     */
    public void finishScreen() {
        showSfaDialogs();
    }


    private void showSfaDialogs() {
        dialogManager = new SfaDialogManager(this);
        final Activity act = this;
        dialogManager.setAllDialogsShowedListener(new SfaDialogManager.AllDialogsShowedListener() {
            @Override
            public void allDialogsShowed() {
                act.finish();
            }
        });
        dialogManager.showEventDialog(SfaDialogItem.DialogEvent.START_OF_WORK_EVENT, null, 0);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // dialogManager is assigned only in showSfaDialogs, so after the activity is recreated the
        // dialogs are started again from there.
        if (requestCode == SfaDialogManager.REPORT_REQUEST) {
            if (dialogManager == null) {
                showSfaDialogs();
            } else {
                dialogManager.showCurrentMessage();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE) {
            // Only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                PermissionManager.showNoGpsPermissionDialog(this);
            }
        }
    }
}
