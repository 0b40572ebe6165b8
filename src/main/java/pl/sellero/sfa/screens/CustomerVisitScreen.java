/*
 * Hosts the visit form list fragment and answers VisitListBlockInterface by delegating each query
 * to a CustomersListManager built from the "customer_id" string extra. Back presses are routed to
 * the fragment's closeScreenForMerchant. Returning from the report request shows the fragment's
 * current dialog message again.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.VisitFormListFragment;
import pl.sellero.sfa.system.CustomersListManager;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.VisitListBlockInterface;

public class CustomerVisitScreen extends AppCompatActivity implements VisitListBlockInterface {

    private VisitFormListFragment fragment;
    private CustomersListManager customersListManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_fragment_form_layout);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);

        // After recreation the fragment restored in the frame is reused. The cast requires that
        // frame to hold a VisitFormListFragment, or it throws ClassCastException.
        if (savedInstanceState != null) {
            fragment = (VisitFormListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main_frame);
        }
        // On first creation, or when nothing was restored, a new fragment is added with the intent
        // extras as arguments.
        if (fragment == null) {
            fragment = new VisitFormListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_frame, fragment).commitAllowingStateLoss();
        }
        // The manager is rebuilt on every onCreate, including recreation. A missing extra passes
        // null as the customer id.
        final String customerId = getIntent().getStringExtra("customer_id");
        customersListManager = new CustomersListManager(customerId);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so closing the screen depends on the fragment.
        fragment.closeScreenForMerchant();
    }

    /**
     * These interface answers read the manager created in onCreate, so they need onCreate to have
     * run first.
     */
    @Override
    public boolean isShowListForThisCustomer() {
        return customersListManager.isShowListForThisCustomer();
    }

    @Override
    public boolean isBlockVisitForDeletedCustomers() {
        return customersListManager.isBlockVisitForDeletedCustomers();
    }

    @Override
    public String getBlockedMessage() {
        return customersListManager.getBlockedMessage();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the report request is handled, and resultCode and data are not read. The dialog manager's
        // current message is shown again if a manager exists.
        if (requestCode == SfaDialogManager.REPORT_REQUEST)
            if (fragment.getSfaDialogManager() != null) {
                fragment.getSfaDialogManager().showCurrentMessage();
            }

    }
}
