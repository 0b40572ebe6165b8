/*
 * Hosts ContractConditionDetailsFragment in fragment_main_frame with the action bar titled for
 * condition details. The activity's intent extras become the fragment's arguments. After
 * recreation, the fragment the manager restored is reused instead of adding a second one.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.ContractConditionDetailsFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class ContractConditionScreen extends BaseActivity {

    private ContractConditionDetailsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_form);
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        
        actionBar.setTitle(getString(R.string.app_name) + " - "
        		+ getString(R.string.condition_details_label));
        
        // The lookup runs only on recreation; on a first launch the field is still null, so a new
        // fragment is added.
        if (savedInstanceState != null) {
            fragment = (ContractConditionDetailsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_main_frame);
        }
        if (fragment == null) {
            fragment = new ContractConditionDetailsFragment();
            
            // The fragment gets its input only from these extras, so callers must put the
            // condition data into the intent.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_main_frame, fragment)
                    .commitAllowingStateLoss();
        }
    }
}
