/*
 * Hosts ContractsListFragment in fragment_main_frame and sets the title to the contract list
 * label. The intent extras are handed on as the fragment's arguments. A fragment already restored
 * by the manager is reused, so recreation does not add a duplicate.
 */
package pl.sellero.sfa.screens;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.ContractsListFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;

public class ContractListScreen extends BaseActivity {

    private ContractsListFragment fragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // The window title is set before the content view; the action bar title is set below to
        // the same text.
        this.setTitle(this.getString(R.string.app_name)
				+ " - " + getString(R.string.button_contractlist_label));
        
        this.setContentView(R.layout.activity_new_form);
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        
        actionBar.setTitle(getString(R.string.app_name) + " - "
        		+ getString(R.string.button_contractlist_label));
        
        // The lookup runs on every create; on a first launch it finds nothing, so a new fragment
        // is created.
        fragment = (ContractsListFragment) getSupportFragmentManager()
            .findFragmentById(R.id.fragment_main_frame);
        if (fragment == null) {
        fragment = new ContractsListFragment();
        
        // Whatever extras started this activity become the fragment's arguments unchanged.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_main_frame, fragment)
            .commitAllowingStateLoss();
        }
    }
}
