/*
 * Shows one contract in a two-tab screen. The contract id comes from the intent, defaulting to 0,
 * and is put into a single Bundle that both tabs receive as fragment arguments. The first tab
 * hosts ContractDetailsFragment and the second hosts ContractConditionsListFragment. setupTab is a
 * separate way to add a tab with a custom half-screen-wide indicator view and an Intent as its
 * content.
 */
package pl.sellero.sfa.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTabHost;

import pl.sellero.sfa.R;
import pl.sellero.sfa.fragments.ContractConditionsListFragment;
import pl.sellero.sfa.fragments.ContractDetailsFragment;

public class ContractScreen extends AppCompatActivity {

    /**
     * Serves both as the intent extra key read in onCreate and as the argument key under which
     * each tab fragment receives the id.
     */
    public static final String CONTRACT_ID = "contract_details_contract_id";
    private FragmentTabHost tabHost;
    private int contractId;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tabhost_layout);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.contract_details_label));

        // setup binds the fragment manager and the android.R.id.tabcontent container that tab
        // fragments are placed in, so it has to run before any addTab call.
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // A missing extra yields 0, which is passed on to the fragments unchanged.
        contractId = getIntent().getIntExtra(CONTRACT_ID, 0);

        // The same Bundle instance is handed to both tabs.
        Bundle mArgs = new Bundle();
        mArgs.putInt(CONTRACT_ID, contractId);

        // The label string serves as both the tab's tag and its indicator text.
        tabHost.addTab(tabHost.newTabSpec(getString(R.string.dpcf_details_basic_data_label)).setIndicator(getString(R.string.dpcf_details_basic_data_label)), ContractDetailsFragment.class,
                mArgs);

        tabHost.addTab(tabHost.newTabSpec(getString(R.string.conditions_label)).setIndicator(getString(R.string.conditions_label)), ContractConditionsListFragment.class,
                mArgs);
    }

    private void setupTab(final String tabname, final Intent intent) {
        final View tabview = LayoutInflater.from(this).inflate(R.layout.customized_tabs_layout, null);
        ((TextView) tabview.findViewById(R.id.tabsText)).setText(tabname);
        // For example, a display 1080 px wide gives each custom tab a width of 540 px.
        final int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        tabview.setLayoutParams(new ViewGroup.LayoutParams(screenWidth / 2, ViewGroup.LayoutParams.WRAP_CONTENT));
        final TabHost.TabSpec tabSpace = tabHost.newTabSpec(tabname);
        tabSpace.setIndicator(tabview);
        tabSpace.setContent(intent);
        tabHost.addTab(tabSpace);

    }

}
