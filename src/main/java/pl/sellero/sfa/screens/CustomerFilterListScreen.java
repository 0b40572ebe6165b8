/*
 * Hosts a customer filter fragment in a single frame, passing it the intent extras as arguments.
 * The fragment is created only when the fragment manager holds none under its tag. Back presses go
 * to the fragment's finishFilterScreen instead of the default finish.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.CustomerFilterFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class CustomerFilterListScreen extends BaseActivity {

    private CustomerFilterFragment fragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_form);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.filters_title_bar));


        // Looking up by tag reuses a fragment the manager restored after recreation, so a second
        // copy is not added on top of it.
        fragment = (CustomerFilterFragment) getSupportFragmentManager().findFragmentByTag("customer_filter_fragment");
        if (fragment == null) {
            fragment = new CustomerFilterFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_frame, fragment, "customer_filter_fragment").commitAllowingStateLoss();
        }

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so leaving the screen depends on the fragment.
        fragment.finishFilterScreen();
    }

}
