/*
 * Hosts the customer list fragment and keeps a reference to it for back presses and forwarded
 * permission results. The fragment gets the intent extras as arguments. Each time the activity
 * becomes visible, it asks SynchronizationSchedule to check for a scheduled sync.
 */
package pl.sellero.sfa.screens;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.customerlist.CustomersListFragment;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.SynchronizationSchedule;

public class CustomerListActivity extends BaseActivity {

    private CustomersListFragment fragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_form);
        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
        }

        // A new fragment is always constructed. On first creation it is added to the frame. After
        // recreation the manager has already restored the previous one, so the field is switched
        // to that restored instance. If the frame holds something else, the field keeps the new
        // instance that was never added.
        fragment = new CustomersListFragment();
        fragment.setArguments(getIntent().getExtras());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_frame, fragment).commitAllowingStateLoss();
        } else {
            final Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_main_frame);
            if (restored instanceof CustomersListFragment) {
                fragment = (CustomersListFragment) restored;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so this check repeats each time and not
        // only on creation.
        SynchronizationSchedule.checkScheduledSync(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity does not finish here by itself.
        if (fragment != null) {
            fragment.finishCustomerListScreen();
        }
    }

    /**
     * Only the GPS permission request code is handled. A grant is forwarded to the fragment and a denial shows a
     * dialog. Empty results, such as an interrupted request, do nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            // location permission request
            case SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE:
                // Only the first result is inspected, so a request for several permissions is
                // decided by the first one.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    PermissionManager.showNoGpsPermissionDialog(this);
                }
                break;
        }

    }
}
